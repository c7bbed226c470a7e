package com.smart.framework;

/**
 * Soft keyboard visibility callbacks, registered with SmartSuperMaster.setKeyboardStateListener.
 * Both run on the UI thread.
 */
public interface KeyboardStateListener {

    void onkeyboardOpen();

    void onKeyboardClose();
}
