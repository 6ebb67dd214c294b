/*
 * Lists the signed-in user's matches from the Firebase Realtime Database as chat rows.
 * onCreateView binds the list and calls setLayout, which clears the unread flag and attaches a
 * live listener to the user's matches node. Each change rebuilds the adapter from the snapshot.
 * onDestroyView detaches that listener and the adapter, so no update reaches a destroyed view.
 */
package com.belrelin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belrelin.Chatkit.MessageAdapter;
import com.belrelin.Chatkit.MetaData;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment {

    private RecyclerView chatList;
    private TextView noMessage;
    private TextView title;
    private ImageView back;

    private FirebaseAuth mAuth;
    private DatabaseReference matchesRef;
    private ValueEventListener matchesListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        chatList = rootView.findViewById(R.id.rv_chat_list);
        noMessage = rootView.findViewById(R.id.tv_chat_noMessage);

        setLayout();

        return rootView;
    }

    private void setLayout(){
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser mUser = mAuth.getCurrentUser();

        // With no signed-in user nothing is attached and matchesRef stays null, which
        // onDestroyView checks.
        if (mUser == null) {
            return;
        }

        // Reset the unread message flag
        String userUid = mUser.getUid();
        // Opening the list counts as reading: false is written to totalUnreadCount.
        FirebaseDatabase.getInstance().getReference("Users/" + userUid +"/connections/totalUnreadCount").setValue(false);
        matchesRef = FirebaseDatabase.getInstance().getReference("Users/" + userUid + "/connections/matches");

        // Fires once with the current data and again on every change under matches, so new matches
        // appear while the screen is open.
        matchesListener = matchesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                List<MetaData> dataProfile = new ArrayList<>();
                // Each child is one match mapped to MetaData. Every change builds a new adapter
                // and layout manager in place of the old ones.
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    dataProfile.add(data.getValue(MetaData.class));
                }

                if (dataProfile.size() > 0) {
                    noMessage.setVisibility(View.GONE);

                    chatList.setAdapter(new MessageAdapter(getActivity(), dataProfile));


                    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    chatList.setLayoutManager(llm);
                } else {
                    // An empty node only shows the placeholder; any adapter from an earlier
                    // snapshot stays attached.
                    noMessage.setVisibility(View.VISIBLE);
                }
            }

            // Errors such as a denied read are ignored, and the list stays as it was.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /** The matches listener and the rows' user listeners end with the view that they fill. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (matchesRef != null) {
            matchesRef.removeEventListener(matchesListener);
        }
        chatList.setAdapter(null);
    }
}
