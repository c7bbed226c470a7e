package com.smart.framework;

import android.content.DialogInterface;

/**
 * Button callbacks of the dialog built by SmartUtils.getConfirmDialog.
 */
public interface AlertMagnatic {

    void PositiveMethod(DialogInterface dialog, int id);

    void NegativeMethod(DialogInterface dialog, int id);
}
