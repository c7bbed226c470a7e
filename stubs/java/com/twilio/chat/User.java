/*
 * Stand-in for the chat SDK: User is only a callback parameter type of ChatClientListener. The
 * in-process chat service never reports user events.
 */
package com.twilio.chat;

public class User {

    // No user update is ever reported by the stand-in.
    public enum UpdateReason {
    }
}
