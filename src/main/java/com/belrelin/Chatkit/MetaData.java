/*
 * Value object for one match, passed between screens as a Serializable intent extra and read back
 * from the database through the no-argument constructor and the getters. The two-argument
 * constructor sets only the ids, leaving lastMessage null and unreadCount 0.
 */
package com.belrelin.Chatkit;

import java.io.Serializable;

/**
 * A match, as kept under Users/<uid>/connections/matches/<chatId>: the chat, the other user, the
 * chat's last message and how many messages the user has not read.
 */
public class MetaData implements Serializable {

    /**
     * Named like the keys of a stored match entry.
     */
    private String chatId;
    private String remoteId;
    private String lastMessage;
    private int unreadCount;

    /** For reading a match back from the database. */
    public MetaData() {
    }

    public MetaData(String chatId, String remoteId) {
        this.chatId = chatId;
        this.remoteId = remoteId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
