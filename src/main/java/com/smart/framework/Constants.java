package com.smart.framework;

/**
 * Marker interface implemented by ChatManager, ChatUtils and FCMListenerService. It declares no
 * members: an abstract method would break those classes, and a NOTIFICATION_SERVICE field would
 * clash with the one FCMListenerService inherits from Context.
 */
public interface Constants {
}
