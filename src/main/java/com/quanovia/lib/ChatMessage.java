/*
 * Carries one chat line in three public string fields, which Gson writes and reads as JSON keys of
 * the same names; encode and decode are the two directions of that round trip.
 */
package com.quanovia.lib;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * One chat line between phones, sent as Gson JSON text. An empty toPeerId addresses the server.
 */
public class ChatMessage {
    /**
     * A single Gson instance is shared by every encode and decode.
     */
    private static final Gson GSON = new Gson();

    public String userPeerId;
    public String toPeerId;
    public String message;

    public ChatMessage(String userPeerId, String toPeerId, String message) {
        this.userPeerId = userPeerId;
        this.toPeerId = toPeerId;
        this.message = message;
    }

    public String encode() {
        return GSON.toJson(this);
    }

    /**
     * Throws JsonSyntaxException for text that is not such a message.
     */
    public static ChatMessage decode(String text) {
        // Keys absent from the JSON leave their fields null rather than failing.
        ChatMessage chatMessage = GSON.fromJson(text, ChatMessage.class);
        // Gson gives null for blank text, which is no message either.
        if (chatMessage == null) {
            throw new JsonSyntaxException("not a chat message: " + text);
        }
        return chatMessage;
    }
}
