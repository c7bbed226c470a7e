/*
 * Holds two string keys that record the token-registration state.
 */
package com.prisalin.chat;

public class FCMPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
