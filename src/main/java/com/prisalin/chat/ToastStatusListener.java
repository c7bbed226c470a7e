/*
 * Shows a Twilio chat call's result as a toast: okText on success, or errorText with the error
 * details on failure.
 */
package com.prisalin.chat;

import com.smart.framework.SmartApplication;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

public class ToastStatusListener extends StatusListener {
    /**
     * Both texts are fixed at construction, so each listener instance reports one operation.
     */
    private final String okText;
    private final String errorText;

    public ToastStatusListener(String okText, String errorText) {
        this.okText = okText;
        this.errorText = errorText;
    }

    @Override
    public void onSuccess() {
        SmartApplication.get().showToast(okText);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        SmartApplication.get().showError(errorText, errorInfo);
    }
}
