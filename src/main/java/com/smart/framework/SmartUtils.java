package com.smart.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.prisalin.Person;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens: loading dialog, toasts and snack bars, the confirm dialog,
 * the phone book reader and the stored network state.
 */
public final class SmartUtils {

    /**
     * The one loading dialog on screen, or null. Only touched on the main thread.
     */
    private static ProgressDialog loadingDialog;

    /**
     * Last state read by setNetworkStateAvailability.
     */
    private static volatile boolean networkAvailable = true;

    private SmartUtils() {
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showLoadingDialog(Context context) {
        showLoadingDialog(context, "Please wait...");
    }

    /**
     * Shows a modal progress dialog. A dialog that is already up is replaced (or only gets the new
     * message when it belongs to the same screen), so dialogs never stack.
     */
    public static void showLoadingDialog(final Context context, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing() && loadingDialog.getContext() == context) {
                        loadingDialog.setMessage(message);
                        return;
                    }
                    dismissLoadingDialog();
                    if (context instanceof Activity && ((Activity) context).isFinishing()) {
                        return;
                    }
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setMessage(message);
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Closes the loading dialog. Does nothing when none is showing; may be called from any thread.
     */
    public static void hideLoadingDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
    }

    private static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            loadingDialog = null;
        }
    }

    public static void ting(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Snack bar on the activity's content view. duration is a Snackbar duration
     * (LENGTH_SHORT -1, LENGTH_LONG 0, LENGTH_INDEFINITE -2, or milliseconds).
     */
    public static void showSnackBar(Activity activity, String message, int duration) {
        View view = activity.findViewById(android.R.id.content);
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        Snackbar.make(view, message, duration).show();
    }

    /**
     * Two-button dialog: the positive button calls PositiveMethod, the negative one NegativeMethod.
     */
    public static void getConfirmDialog(Context context, String title, String message, String positiveText,
                                        String negativeText, boolean cancelable, final AlertMagnatic alertMagnatic) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertMagnatic.PositiveMethod(dialog, which);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertMagnatic.NegativeMethod(dialog, which);
            }
        });
        builder.show();
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts the intent as the root of a new task and finishes the caller. The start happens
     * inside this call, so the caller can override the transition right after.
     */
    public static void clearActivityStack(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * "Just now", "5 mins ago", "3 hours ago", "Yesterday"; anything older is the date in the
     * given pattern.
     */
    public static String calculateTimesAgo(long millis, String pattern) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < 0) {
            diff = 0;
        }
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return "Just now";
        }
        if (diff < DateUtils.HOUR_IN_MILLIS) {
            long minutes = diff / DateUtils.MINUTE_IN_MILLIS;
            return minutes + (minutes == 1 ? " min ago" : " mins ago");
        }
        if (diff < DateUtils.DAY_IN_MILLIS) {
            long hours = diff / DateUtils.HOUR_IN_MILLIS;
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        if (diff < 2 * DateUtils.DAY_IN_MILLIS) {
            return "Yesterday";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A national number (country code picked separately, leading 0 already stripped): digits only,
     * 6 to 14 of them.
     */
    public static boolean isValidMobile(String number) {
        return number != null && number.matches("[0-9]{6,14}");
    }

    /**
     * Phone-book contacts with a number, changed since sinceMillis ("0" means all). One Person per
     * contact with all its numbers. Never null: an unreadable phone book gives what was read so far.
     * Runs on a background thread.
     */
    public static List<Person> getContactList(Activity activity, String sinceMillis) {
        Map<String, Person> people = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (sinceMillis != null && !sinceMillis.equals("0") && sinceMillis.length() > 0) {
                selection = ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
                selectionArgs = new String[]{sinceMillis};
            }
            ContentResolver resolver = activity.getContentResolver();
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (id == null) {
                        continue;
                    }
                    Person person = people.get(id);
                    if (person == null) {
                        person = new Person();
                        person.setId(id);
                        String name = cursor.getString(1);
                        person.setName(name == null ? "" : name);
                        people.put(id, person);
                    }
                    person.setPhoneNum(cursor.getString(2));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(people.values());
    }

    /**
     * Reads the connectivity state and stores it for isNetworkAvailable().
     */
    public static void setNetworkStateAvailability(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            networkAvailable = networkInfo != null && networkInfo.isConnected();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }
}
