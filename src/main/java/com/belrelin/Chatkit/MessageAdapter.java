package com.belrelin.Chatkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.belrelin.ChatSessionActivity;
import com.belrelin.R;

import java.util.List;
import java.util.Map;

/**
 * Shows one chat row per MetaData, filling name and image from the Firebase node Users/<remoteId>.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MetaDataViewHolder> {
    Activity context;
    LayoutInflater inflater;
    List<MetaData> metaDataList;

    public MessageAdapter(Activity context, List<MetaData> metaDataList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.metaDataList = metaDataList;
    }

    @Override
    public MetaDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.message_item, parent, false);
        return new MetaDataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MetaDataViewHolder holder, int position) {
        holder.setData(metaDataList.get(position));
    }

    @Override
    public void onViewRecycled(MetaDataViewHolder holder) {
        holder.removeUserListener();
    }

    @Override
    public int getItemCount() {
        return metaDataList.size();
    }

    class MetaDataViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView lastMessage;
        ImageView userImage;
        Button badge;
        CardView card;
        View itemView;
        Uri remoteUri;
        MetaData metaData;
        ValueEventListener userListener;

        public MetaDataViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            userName = itemView.findViewById(R.id.tv_messageItem_userName);
            lastMessage = itemView.findViewById(R.id.tv_messageItem_lastMessage);
            userImage = itemView.findViewById(R.id.iv_messageItem_image);
            card = itemView.findViewById(R.id.cv_messageItem_card);
            badge = itemView.findViewById(R.id.bt_messageItem_badge);
            // Hidden until user data arrives with an unread count above zero.
            badge.setVisibility(View.GONE);
        }

        /** Stops filling the row from the user it was bound to before. */
        void removeUserListener() {
            if (userListener != null) {
                FirebaseDatabase.getInstance().getReference().child("Users")
                        .child(metaData.getRemoteId()).removeEventListener(userListener);
                userListener = null;
            }
        }

        public void setData (MetaData metaData) {
            removeUserListener();
            this.metaData = metaData;
            remoteUri = null;

            // With a null remoteId no lookup runs, and name, last message and badge are set only
            // inside the callback below.
            if (metaData.getRemoteId() != null) {
                userListener = FirebaseDatabase.getInstance().getReference().child("Users")
                        .child(metaData.getRemoteId())
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A missing or empty user node leaves the row as it is.
                                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                                    // The user node is read as a map of child keys to values.
                                    Map<String,Object> map = (Map<String,Object>) dataSnapshot.getValue();

                                    if (map.get("name") != null) {
                                        userName.setText(map.get("name").toString());
                                    }

                                    if (map.get("profileImageUrl") != null) {
                                        String ProfileImageUrl = map.get("profileImageUrl").toString();
                                        // The stored value is used as a Storage path and resolved
                                        // to a download URL asynchronously.
                                        FirebaseStorage.getInstance().getReference().child(ProfileImageUrl).getDownloadUrl()
                                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                    @Override
                                                    public void onSuccess(Uri uri) {
                                                        // Kept for the click intent; until the URL resolves
                                                        // it is null and the chat opens without an image.
                                                        remoteUri = uri;
                                                        // Loaded through the application context with a
                                                        // circular crop.
                                                        Glide.with(context.getApplicationContext()).load(uri).apply(RequestOptions.circleCropTransform()).into(userImage);
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception exception) {
                                                    }
                                                });
                                    }

                                    lastMessage.setText(metaData.getLastMessage());

                                    if (metaData.getUnreadCount() > 0) {
                                        // Concatenation turns the count into text.
                                        badge.setText("" + metaData.getUnreadCount());
                                        badge.setVisibility(View.VISIBLE);
                                    } else {
                                        badge.setVisibility(View.GONE);
                                    }

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            }

            // Set on every bind so a click reads this holder's current fields.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChatSessionActivity.class);
                    // Sends whatever name the row shows at click time.
                    intent.putExtra("remote_name", userName.getText().toString());

                    if (remoteUri != null)
                        intent.putExtra("remote_image", remoteUri.toString());

                    // Passed whole as an extra, so MetaData must be Serializable or Parcelable.
                    intent.putExtra("chatObject", metaData);
                    context.startActivity(intent);
                }
            });
        }
    }
}
