/*
 * Immutable data for one card of the stack: a user id, a name and an image URI, set once in the
 * constructor and read through getters.
 */
package com.belrelin.Cards;

import android.net.Uri;

/**
 * One card of the stack: a user who may be liked or skipped.
 */
public class cards {

    private String userId;
    private String name;
    private Uri profileImageUrl;

    public cards(String userId, String name, Uri profileImageUrl) {
        this.userId = userId;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Uri getProfileImageUrl() {
        return profileImageUrl;
    }
}
