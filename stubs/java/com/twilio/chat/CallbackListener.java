/*
 * Stand-in for the chat SDK: CallbackListener hands the result of a chat operation to the caller.
 * onSuccess is abstract; onError does nothing unless a subclass overrides it.
 */
package com.twilio.chat;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
