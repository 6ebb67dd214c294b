/*
 * Starts the main screen: for a signed-in user it saves the uid and starts the coin listener. Each
 * button press then swaps Home or the chat list into one fragment container.
 */
package com.belrelin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.belrelin.Util.FirebaseListener;
import com.belrelin.Util.SharedUtil;

/**
 * The start: Home for the signed-in user, and buttons to switch between Home and the chat list.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user nothing is stored and no listener starts, but Home is still
        // shown.
        if (user != null) {
            // What a sign-in hands on: the user's id for the screens that read it, and the coin count.
            SharedUtil.setDefaults("shared_userId", user.getUid(), getApplicationContext());
            FirebaseListener.startCoinListener(user.getUid());
        }

        findViewById(R.id.home_button).setOnClickListener(v -> show(new HomeFragment()));
        findViewById(R.id.chat_button).setOnClickListener(v -> show(new ChatFragment()));
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment that was showing.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace() drops the previous fragment and nothing goes on the back stack, so Back leaves
        // the activity; each press builds a new fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
