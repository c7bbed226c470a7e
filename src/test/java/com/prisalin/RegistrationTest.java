package com.prisalin;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalin.chat.ChatManager;
import com.smart.framework.SmartApplication;
import com.sun.net.httpserver.HttpServer;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: register a new number, log in again with it, and the login, code and signup errors. */
public class RegistrationTest extends AppTestBase {

    @Test
    public void newNumberRegistersWithGalleryPhotoAndLandsOnHome() throws Exception {
        O2CodeVerificationActivity code = openCodeScreen("5550001001");
        O2SignupActivity signup = confirmCode(code, backend.lastOtp("1", "5550001001"), O2SignupActivity.class);

        pickFromGallery(signup, jpeg());
        O2HomeActivity home = signUp(signup, "Ann", "Lee").get();

        assertEquals("Ann", pref("firstName"));
        assertTrue(pref("userAvatar"), pref("userAvatar").startsWith(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "files/"));
        byte[] avatar = download(pref("userAvatar"));
        assertTrue("the photo went up as a JPEG", avatar.length > 2 && (avatar[0] & 0xff) == 0xFF && (avatar[1] & 0xff) == 0xD8);
        // No chats yet: Home opens the contacts by itself.
        awaitNext(home, O2ContactActivity.class);
    }

    @Test
    public void sameNumberLogsInAgainAfterReinstallAndGetsProfileAndChatsBack() throws Exception {
        O2CodeVerificationActivity code = openCodeScreen("5550002001");
        O2HomeActivity first = signUp(confirmCode(code, backend.lastOtp("1", "5550002001"), O2SignupActivity.class), "Cid", "Ray").get();
        // Home opens the contacts (no chats yet); the user then leaves the app.
        waitFor("the contacts", () -> shadowOf(first).peekNextStartedActivity() != null);
        while (shadowOf(first).getNextStartedActivity() != null) {
            idle();
        }
        clearAppData();

        // Meanwhile a contact writes to this user from their own phone.
        phoneBook.add(new String[]{"7", "Bob Peer", "+1 555 000 2901"});
        peerSends("15550002901", "Bob", "15550002001", "Hello again");

        code = openCodeScreen("5550002001");
        O2HomeActivity home = confirmCode(code, backend.lastOtp("1", "5550002001"), O2HomeActivity.class);
        assertEquals("Cid", pref("firstName"));
        assertEquals("Ray", pref("lastName"));
        waitFor("the earlier chat on Home", () -> visibleText(home).contains("Bob Peer") && visibleText(home).contains("Hello again"));

        // The next start from the launcher goes straight to Home.
        O2SplashActivity splash = Robolectric.buildActivity(O2SplashActivity.class).setup().get();
        next(splash, O2HomeActivity.class);
    }

    @Test
    public void loginCodeAndSignupErrorsShowTheirMessages() {
        O2LoginActivity login = openLogin();
        EditText number = login.findViewById(R.id.edtPhoneNo);
        click(login, R.id.btnConfirm);
        assertEquals("Please enter your Cell Number", ShadowToast.getTextOfLatestToast());
        number.setText("0123");
        assertEquals("123", number.getText().toString());
        click(login, R.id.btnConfirm);
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());

        O2CodeVerificationActivity code = confirmNumber(login, "5550003001");
        OtpView otp = code.findViewById(R.id.otp_view);
        TextView timer = code.findViewById(R.id.txtTimer);
        typeCode(code, "123");
        click(code, R.id.btnConfirm);
        assertTrue(visibleText(code).contains("Incomplete Verification Code."));

        String sent = backend.lastOtp("1", "5550003001");
        otp.setOTP(String.format(Locale.ROOT, "%04d", (Integer.parseInt(sent) + 1) % 10000));
        click(code, R.id.btnConfirm);
        waitFor("the wrong-code toast", () -> "Invalid code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Correcting it: the first box emptied, then delete pressed in it; it keeps the focus.
        EditText first = code.findViewById(R.id.otp_one_edit_text);
        first.requestFocus();
        first.setText("");
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(first.hasFocus());

        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(View.GONE, timer.getVisibility());
        click(code, R.id.btnResend);
        waitFor("the timer to restart", () -> timer.getVisibility() == View.VISIBLE);
        assertNotEquals(sent, backend.lastOtp("1", "5550003001"));
        // Five seconds into a countdown that started again from a minute.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:5[45]"));

        O2SignupActivity signup = confirmCode(code, backend.lastOtp("1", "5550003001"), O2SignupActivity.class);
        click(signup, R.id.btnNext);
        assertTrue(visibleText(signup).contains("First Name can't be blank."));
        ((EditText) signup.findViewById(R.id.edtFirstName)).setText("Dee");
        ((EditText) signup.findViewById(R.id.edtLastName)).setText("  ");
        click(signup, R.id.btnNext);
        assertTrue(visibleText(signup).contains("Last Name can't be blank."));
    }

    @Test
    public void unreachableBackendClosesTheSpinnerAndStaysOnLogin() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = "http://127.0.0.1:" + closedPort + "/o2/ws/index.php/";
        O2LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.edtPhoneNo)).setText("5550005001");
        click(login, R.id.btnConfirm);
        tapYes();
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor("the spinner to close", () -> !spinner.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", pref("mobileno"));
    }

    @Test
    public void aCodeViewWithoutItsInputTypeTakesDigitsACodeAndADeleteBeforeAnyFocus() {
        OtpView otp = new OtpView(openLogin());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) otp.findViewById(R.id.otp_one_edit_text)).getInputType());
        otp.simulateDeletePress();
        otp.setOTP("1234");
        assertEquals("1234", otp.getOTP());
    }

    @Test
    public void answersMissingAFieldEndTheWaitOnTheCodeAndSignupScreens() throws Exception {
        O2CodeVerificationActivity code = openCodeScreen("5550006001");
        AtomicReference<String> data = new AtomicReference<>("{\"firstName\":\"Eve\"}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"data\":" + data.get() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // A known account's answer without its last name.
            ((OtpView) code.findViewById(R.id.otp_view)).setOTP("1234");
            awaitWaitEnds(code, R.id.btnConfirm);
            data.set("{\"firstName\":\"\"}");
            O2SignupActivity signup = confirmCode(code, "1234", O2SignupActivity.class);
            ((EditText) signup.findViewById(R.id.edtFirstName)).setText("Eve");
            ((EditText) signup.findViewById(R.id.edtLastName)).setText("Ray");
            // The signup answer without the avatar address; then a whole one, whose contact sync
            // answer has no contacts.
            data.set("{\"firstName\":\"Eve\"}");
            awaitWaitEnds(signup, R.id.btnNext);
            data.set("{\"firstName\":\"Eve\",\"lastName\":\"Ray\",\"mobileNo\":\"5550006001\",\"countryCode\":\"1\",\"avatarURL\":\"\",\"userID\":\"9\"}");
            awaitWaitEnds(signup, R.id.btnNext);
            assertTrue(visibleText(signup).contains("We are facing some problem. Please try again."));
        } finally {
            server.stop(0);
        }
    }

    /** Taps the button and waits for the loading dialog it brings up to close. */
    private static void awaitWaitEnds(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        waitFor("the wait to end", () -> !wait.isShowing());
    }

    /** Types the digits one by one into the code boxes, as the keyboard does. */
    private static void typeCode(Activity code, String digits) {
        int[] boxes = {R.id.otp_one_edit_text, R.id.otp_two_edit_text, R.id.otp_three_edit_text, R.id.otp_four_edit_text};
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) code.findViewById(boxes[i])).append(digits.substring(i, i + 1));
        }
    }

    /** Taps the photo, takes the gallery in the chooser (camera or gallery), and picks an image there. */
    private void pickFromGallery(O2SignupActivity signup, byte[] image) {
        installCameraAndGallery();

        ImageView photo = signup.findViewById(R.id.imgProfilePic);
        Object placeholder = photo.getDrawable();
        click(signup, R.id.imgProfilePic);
        Intent chooser = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://media/external/images/media/41");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(signup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the picked photo on screen", () -> photo.getDrawable() != placeholder);
    }

    /** A small photo as a camera stores it. */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** What a reinstall leaves: no preferences and no chat client (the login wipes the cached tables). */
    private static void clearAppData() {
        SmartApplication.get().getBasicClient().shutdown();
        SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().edit().clear().commit();
        ChatManager.getInstanceFresh();
        idle();
    }

    /** Another user, on their own phone, opens a one-to-one chat with `to` and sends a text. */
    private void peerSends(String from, String firstName, String to, String text) throws Exception {
        ChatClient client = chatClient(from);
        Channel channel = createPeerChannel(client, from + to, "OTO" + firstName + "-" + to, new JSONObject(), to);
        sendAsPeer(channel, firstName + " : " + text, new JSONObject().put("type", "T").put("msg", new JSONObject().put("text", text))
                .put("o2ID", "O2ID" + System.currentTimeMillis()).put("icon", ""));
        client.shutdown();
    }

    private static String pref(String key) {
        return SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString(key, "");
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void splashWaitsForTheSettingsPageWhenAPermissionWasDeniedBefore() {
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS, true);
        O2SplashActivity splash = Robolectric.buildActivity(O2SplashActivity.class).setup().get();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(settings, shadowOf(splash).getNextStartedActivity());

        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        next(splash, O2LoginActivity.class);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS, false);
    }
}
