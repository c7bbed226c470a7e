/*
 * Stand-in for the chat SDK: StatusListener reports the outcome of a chat operation that has no
 * result. onSuccess is abstract; onError does nothing unless a subclass overrides it.
 */
package com.twilio.chat;

public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
