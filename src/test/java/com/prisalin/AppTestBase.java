package com.prisalin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.prisalin.chat.ChatManager;
import com.prisalin.chat.FCMListenerService;
import com.smart.framework.SmartApplication;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
    /** Chat clients of other users that chatClient() logged in; they leave after each test. */
    private final List<ChatClient> peerChatClients = new ArrayList<>();
    /** The network that setOnline(false) took away, given back by setOnline(true). */
    private NetworkInfo savedNetwork;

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
        for (ChatClient peer : peerChatClients) {
            peer.shutdown();
        }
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
        return awaitNextScreen(from, type).get();
    }

    /** Waits until `from` starts a `type` screen and starts it; the controller pauses and resumes it. */
    protected static <T extends Activity> ActivityController<T> awaitNextScreen(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Waits until a `type` screen was started by anything (skipping any other screen), and starts it. */
    protected <T extends Activity> T awaitStarted(Class<T> type) {
        return awaitStartedScreen(type).get();
    }

    /** As awaitStarted, with the controller that pauses, resumes and destroys the screen. */
    protected <T extends Activity> ActivityController<T> awaitStartedScreen(Class<T> type) {
        return Robolectric.buildActivity(type, awaitStartedIntent(type)).setup();
    }

    /** Waits until a `type` screen was started by anything (skipping any other screen); returns its intent. */
    protected Intent awaitStartedIntent(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    /** Taps YES (the positive button) of the dialog on screen. */
    protected static void tapYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the TextView `id` within the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The drawable resource that the ImageView `id` shows. */
    protected static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The view itself or its first descendant (depth first) of this type, or null. */
    protected static <T extends View> T firstViewOfType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstViewOfType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    // ---- the app's own user registers through the app ----

    /** From the launcher to the Login screen (no user yet). */
    protected static O2LoginActivity openLogin() {
        return next(Robolectric.buildActivity(O2SplashActivity.class).setup().get(), O2LoginActivity.class);
    }

    /** From the launcher to the code screen for this number (country as the device gives it, +1). */
    protected static O2CodeVerificationActivity openCodeScreen(String mobileNo) {
        return confirmNumber(openLogin(), mobileNo);
    }

    /** Types the number on Login, taps Confirm and YES in the dialog; returns the code screen. */
    protected static O2CodeVerificationActivity confirmNumber(O2LoginActivity login, String mobileNo) {
        ((EditText) login.findViewById(R.id.edtPhoneNo)).setText(mobileNo);
        click(login, R.id.btnConfirm);
        tapYes();
        return awaitNext(login, O2CodeVerificationActivity.class);
    }

    /** Enters the code and taps Confirm; returns the screen that follows (Signup for a new user). */
    protected static <T extends Activity> T confirmCode(O2CodeVerificationActivity code, String otp, Class<T> then) {
        ((OtpView) code.findViewById(R.id.otp_view)).setOTP(otp);
        click(code, R.id.btnConfirm);
        return awaitNext(code, then);
    }

    /** Types the names on Signup and taps Next; returns Home's controller. */
    protected static ActivityController<O2HomeActivity> signUp(O2SignupActivity signup, String firstName, String lastName) {
        ((EditText) signup.findViewById(R.id.edtFirstName)).setText(firstName);
        ((EditText) signup.findViewById(R.id.edtLastName)).setText(lastName);
        click(signup, R.id.btnNext);
        return awaitNextScreen(signup, O2HomeActivity.class);
    }

    /** Registers the app's user as a person does: Splash, Login, YES, the code sent, Signup; returns Home. */
    protected O2HomeActivity registerInApp(String mobile, String firstName, String lastName) {
        return registerInAppScreen(mobile, firstName, lastName).get();
    }

    /** As registerInApp, with Home's controller, to pause and resume Home as Android would. */
    protected ActivityController<O2HomeActivity> registerInAppScreen(String mobile, String firstName, String lastName) {
        // A device has an Android ID; the app sends it as the device token until it has a push token.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-" + mobile);
        O2SignupActivity signup = confirmCode(openCodeScreen(mobile), backend.lastOtp("1", mobile), O2SignupActivity.class);
        return signUp(signup, firstName, lastName);
    }

    // ---- the backend over HTTP ----

    protected static String backendUrl() {
        return SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME;
    }

    /** Posts a task to the backend as the app does ({"task", "taskData"} as JSON); fails unless it answers 200. */
    protected static JSONObject postTask(String task, JSONObject taskData) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("task", task).put("taskData", taskData).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The body of a GET of this path under the backend's URL. */
    protected static String getFromBackend(String path) throws Exception {
        try (InputStream in = new URL(backendUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Signs another user up at the backend, as that user's own device would; with a device token
     * (so that pushes reach the user) when `reachable`. Returns the identity.
     */
    protected static String signUpAtBackend(String mobile, String firstName, String lastName, boolean reachable) throws Exception {
        JSONObject data = new JSONObject().put("countryCode", "1").put("mobileNo", mobile)
                .put("firstName", firstName).put("lastName", lastName);
        if (reachable) {
            data.put("deviceToken", "device-" + mobile);
        }
        postTask("signup", data);
        return "1" + mobile;
    }

    /** The payload of the push the backend sent to this identity, once it has sent one. */
    protected static JSONObject awaitPush(String identity) {
        waitFor("a push to " + identity, () -> backend.lastPush(identity) != null);
        return backend.lastPush(identity);
    }

    /** Hands the data to the app's FCM service as a push from FCM would. */
    protected static void deliverPush(Map<String, String> data) {
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    // ---- other users' chat clients ----

    /** A chat call that reports to the listener it is given. */
    protected interface ChatCall<L> {
        void start(L listener) throws Exception;
    }

    /** Runs a chat call and waits on the main looper for its result; a reported error fails the test. */
    protected static <T> T await(ChatCall<CallbackListener<T>> call) {
        Object[] result = new Object[1];
        try {
            call.start(new CallbackListener<T>() {
                @Override
                public void onSuccess(T value) {
                    result[0] = value;
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    result[0] = errorInfo;
                }
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        waitFor("chat result", () -> result[0] != null);
        assertTrue("chat error " + result[0], !(result[0] instanceof ErrorInfo));
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Runs a chat call that reports only success, and waits for it. */
    protected static void done(ChatCall<StatusListener> call) {
        await((CallbackListener<Boolean> l) -> call.start(new StatusListener() {
            @Override
            public void onSuccess() {
                l.onSuccess(true);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                l.onError(errorInfo);
            }
        }));
    }

    /** A chat client of that identity, logged in with a token from the backend; it leaves after the test. */
    protected ChatClient chatClient(String identity) throws Exception {
        String token = new JSONObject(getFromBackend("token/?identity=" + identity)).getString("token");
        ChatClient client = await(l -> ChatClient.create(app, token, new ChatClient.Properties(), l));
        peerChatClients.add(client);
        return client;
    }

    /** A private channel that the client creates and joins, with these members added, as the app builds one. */
    protected static Channel createPeerChannel(ChatClient client, String uniqueName, String friendlyName, JSONObject attributes,
                                               String... members) {
        Channel channel = await(l -> client.getChannels().channelBuilder().withUniqueName(uniqueName).withFriendlyName(friendlyName)
                .withType(Channel.ChannelType.PRIVATE).withAttributes(attributes).build(l));
        done(channel::join);
        for (String member : members) {
            done(l -> channel.getMembers().addByIdentity(member, l));
        }
        return channel;
    }

    /** A group that the client's user (first name `creator`) creates with these members, as the app does. */
    protected static Channel createPeerGroup(ChatClient client, String creator, String name, String... members) throws JSONException {
        Channel group = createPeerChannel(client, "GRP" + client.getMyIdentity() + System.currentTimeMillis(), name,
                new JSONObject().put("members", String.join(",", members)).put("groupIcon", ""), members);
        sendAsPeer(group, creator + " : Group Created", new JSONObject().put("type", "GC")
                .put("msg", new JSONObject().put("text", "Group Created")).put("icon", ""));
        return group;
    }

    /** A peer's client posts a message into the channel and waits until the chat service has it. */
    protected static Message sendAsPeer(Channel channel, String body, JSONObject attributes) {
        return await((CallbackListener<Message> l) -> channel.getMessages().sendMessage(
                Message.options().withBody(body).withAttributes(attributes), l));
    }

    /** A peer sends a text message into the channel as the app formats one. */
    protected static void sayAsPeer(Channel channel, String firstName, String text) throws JSONException {
        sendAsPeer(channel, firstName + " : " + text, new JSONObject().put("type", "T").put("msg", new JSONObject().put("text", text)));
    }

    /** The newest message of the channel as this client reads it, or null if it has none. */
    protected static Message lastMessage(Channel channel) {
        List<Message> last = await((CallbackListener<List<Message>> l) -> channel.getMessages().getLastMessages(1, l));
        return last.isEmpty() ? null : last.get(0);
    }

    // ---- other users' video clients ----

    /** The device's front camera as a video track. */
    protected LocalVideoTrack frontCamera() {
        return LocalVideoTrack.create(app, true, new CameraCapturer(app, CameraCapturer.CameraSource.FRONT_CAMERA));
    }

    /** How another user's video client connects to the room: a token from the backend, its audio and any video. */
    protected static ConnectOptions peerRoomOptions(String identity, String roomName, LocalAudioTrack audio, LocalVideoTrack video)
            throws Exception {
        String token = new JSONObject(getFromBackend("videoToken?identity=" + identity + "&roomName=" + roomName)).getString("token");
        ConnectOptions.Builder options = new ConnectOptions.Builder(token).roomName(roomName)
                .audioTracks(Collections.singletonList(audio));
        if (video != null) {
            options.videoTracks(Collections.singletonList(video));
        }
        return options.build();
    }

    // ---- the device ----

    /** Every media player the app makes plays a source this long; returns their shadows, in order of making. */
    protected static List<ShadowMediaPlayer> mediaLasting(int milliseconds) {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** Network loss or return, as the system announces it. */
    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (!online) {
            savedNetwork = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(online ? savedNetwork : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** An app on the device that handles this intent. */
    protected void installApp(Intent handles, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handles, info);
    }

    /** A camera app and a gallery app, as a device has. */
    protected void installCameraAndGallery() {
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        installApp(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery");
    }

    /**
     * Taps the picture view and picks, in the gallery app that the chooser offers, a JPEG of this
     * size; returns the chooser.
     */
    protected Intent pickPictureFromGallery(Activity activity, int pictureView, int width, int height) throws Exception {
        installApp(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery");
        File picture = new File(app.getCacheDir(), "picture.jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        click(activity, pictureView);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        return chooser;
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
