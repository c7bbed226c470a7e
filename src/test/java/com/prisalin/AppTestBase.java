package com.prisalin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalin.chat.ChatManager;
import com.smart.framework.SmartApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: from the launcher, against the backend stand-in on this machine
 * (the port of the domain setting) and the in-process chat and video stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static BackendServer backend;
    /** Phone-book rows (id, name, number) that the contacts provider below serves. */
    static final List<String[]> phoneBook = new ArrayList<>();

    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (backend == null) {
            backend = BackendServer.start(Uri.parse(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME).getPort());
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        phoneBook.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        ChatManager.IS_CALL_RUNNING = false;
        ChatManager.getInstanceFresh();
        // FileProvider caches its roots statically; each test has its own file system.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopChat() {
        SmartApplication.get().getBasicClient().shutdown();
        idle();
    }

    /** Runs what is due on the main thread, then lets background work (HTTP, pools) go on. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that `from` started, created and resumed as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until `from` starts an activity, and starts it. */
    protected static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return next(from, type);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /** All text that a person sees on the screen. */
    protected static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            text.append('[').append(((TextView) view).getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The device's phone book, as ContactsContract serves it to the app. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : phoneBook) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) || column.equals("_id") ? row[0]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[1]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[2] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
