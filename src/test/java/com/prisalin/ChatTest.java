/*
 * Robolectric tests drive the app's chat screens end to end while a second user, the peer, answers
 * through its own chat client in the same process. Most tests start with openChat. It signs the
 * peer up, registers the app's user, opens the chat from Contacts, and keeps the screen's
 * controller in chatScreen and the peer's copy of the channel in peerChannel. Steps then poll with
 * waitFor, because the chat service and the backend answer asynchronously. Helpers find rows by
 * the text they show, read popup menus from the newest window, and read status marks from drawable
 * resource ids. Microphone and PickablePhoneBook replace the device's recorder and contacts
 * provider.
 */
package com.prisalin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisalin.chat.ChatUtils;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 to 11 and the chat push: the app's user chats with a peer, a second user registered at
 * the backend whose chat client runs in this process.
 */
public class ChatTest extends AppTestBase {

    /** The peer's own view of the chat channel. */
    private Channel peerChannel;
    /** The chat screen that openChat opened, to pause and destroy it as Android would. */
    private ActivityController<O2ChatActivity> chatScreen;
    /** Every media player the app made, with its shadow. */
    private List<ShadowMediaPlayer> players;

    /**
     * Runs before each test, so each test gets a fresh player list. The 3000 is the length later
     * seen as the seek bar maximum, the sent voice duration and the time after which the tone
     * player ends.
     */
    @Before
    public void media() {
        players = mediaLasting(3000);
    }

    /**
     * Covers two ways into one chat: first a Contacts row, then, after going back, the Home row
     * that a new launch reaches through the splash screen.
     */
    @Test
    public void chatOpensFromContactsThenFromHomeRow() throws Exception {
        O2ChatActivity chat = openChat("5550006001", "5550006002");
        assertEquals("Bea Peer", ((TextView) chat.findViewById(R.id.txtName)).getText().toString());
        // The peer's channel must already be joined with exactly two members, the app's user and
        // the peer, once openChat returns.
        assertEquals(Channel.ChannelStatus.JOINED, peerChannel.getStatus());
        assertEquals(2, peerChannel.getMembers().getMembersList().size());
        peerSays("hi Ann");
        waitFor("received text", () -> visibleText(chat).contains("hi Ann"));
        click(chat, R.id.imgBack);

        // A new splash screen for an already registered user must lead to Home, where the channel
        // now has a row.
        O2HomeActivity home = next(Robolectric.buildActivity(O2SplashActivity.class).setup().get(), O2HomeActivity.class);
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        waitFor("home row", () -> row(rows, "Bea Peer") != null);
        row(rows, "Bea Peer").findViewById(R.id.frmMain).performClick();
        O2ChatActivity again = awaitNext(home, O2ChatActivity.class);
        assertEquals("Bea Peer", ((TextView) again.findViewById(R.id.txtName)).getText().toString());
        // The reopened screen shows the earlier message, so history comes from the channel and not
        // from the closed screen.
        waitFor("history", () -> visibleText(again).contains("hi Ann"));
    }

    /**
     * Follows one text through clock, sent and read marks, then the peer's typing indicator and a
     * received text with its tone.
     */
    @Test
    public void textIsSentMarkedReadAndReceivedWithTyping() throws Exception {
        O2ChatActivity chat = openChat("5550007001", "5550007002");
        sent(chat, "hello Bea");
        assertEquals(View.GONE, bubble(chat, "hello Bea").findViewById(R.id.txtRetry).getVisibility());
        // The tone is looked up by a raw resource uri built from the package name and resource id.
        // The same string is compared against each player's data source below.
        String tone = "android.resource://" + app.getPackageName() + "/raw/" + R.raw.o2_message_tone;
        assertFalse(playing(tone));

        // Once the peer marks everything consumed, the app's bubble must switch from the sent mark
        // to the read mark.
        peerChannel.getMessages().setAllMessagesConsumed();
        waitFor("read mark", () -> mark(bubble(chat, "hello Bea")) == R.drawable.o2_read);

        peerChannel.typing();
        waitFor("typing", () -> visibleText(chat).contains("typing.."));
        // Six seconds of main-looper time with no further typing must be enough for the indicator
        // to clear.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(visibleText(chat).contains("typing.."));

        peerSays("hi Ann");
        waitFor("received text", () -> visibleText(chat).contains("hi Ann"));
        assertTrue(playing(tone));
        // Three seconds matches the 3000 ms the players last, so every tone player must have
        // reached END by then.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue("tone released when it ends", players.stream().filter(p -> p.getDataSource().equals(DataSource.toDataSource(tone)))
                .allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    /**
     * Offline texts stay pending with a clock. Resend refuses while offline, and Delete drops a
     * pending text. Pending texts are sent once the network returns, without duplicates.
     */
    @Test
    public void unsentTextKeepsClockAndIsSentWhenTheNetworkReturnsOrDeleted() throws Exception {
        O2ChatActivity chat = openChat("5550007101", "5550007102");
        setOnline(false);
        send(chat, "first try");
        // While offline the bubble keeps the clock mark, which shows the text never reached the
        // chat service.
        assertEquals(R.drawable.o2_clock, mark(bubble(chat, "first try")));
        // The retry label opens the same menu that offers Resend and Delete for a pending text.
        bubble(chat, "first try").findViewById(R.id.txtRetry).performClick();
        menu("Resend");
        assertEquals("Waiting for connection", ShadowToast.getTextOfLatestToast());

        send(chat, "second try");
        bubble(chat, "second try").findViewById(R.id.txtRetry).performClick();
        menu("Delete");
        waitFor("deleted", () -> "Message Deleted".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("bubble gone", () -> row(chat.findViewById(R.id.recycler_view), "second try") == null);
        // Zero on the peer's side proves that neither pending text was sent before the network
        // came back.
        assertEquals(0, peerCount());

        setOnline(true);
        waitFor("sent when the network returns", () -> mark(bubble(chat, "first try")) == R.drawable.o2_sent);
        // Only first try arrives, since second try was deleted while pending.
        assertEquals(1, peerCount());

        // Texts sent in a row reach the peer once each, also after the chat opens again (it resends what is pending).
        for (int i = 0; i < 30; i++) {
            send(chat, "text " + i);
        }
        // 31 is first try plus the 30 numbered texts.
        waitFor("all sent", () -> peerCount() == 31);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A second chat screen with the same intent runs its own resend of pending texts. The
        // count staying at 31 shows nothing already delivered is sent again.
        Robolectric.buildActivity(O2ChatActivity.class, chat.getIntent()).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(31, peerCount());
    }

    /**
     * Asks the peer's channel for its message count and blocks on the callback through await, so
     * the count is what the chat service holds, not what the app shows.
     */
    private long peerCount() {
        return await((CallbackListener<Long> l) -> peerChannel.getMessagesCount(l));
    }

    /**
     * Sends one gallery image and one camera image, checks each upload lands under the backend's
     * files path, and opens the viewer.
     */
    @Test
    public void imageFromGalleryAndCameraIsUploadedSentAndViewed() throws Exception {
        O2ChatActivity chat = openChat("5550008001", "5550008002");
        installCameraAndGallery();
        click(chat, R.id.imgGallery);
        // The gallery result carries a file uri to a small JPEG written into the app's cache.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(new File(app.getCacheDir(), "picked.jpg")))));
        // The peer sees the image as a message whose type attribute is I.
        waitFor("image sent", () -> peerLast().optString("type").equals("I"));
        String url = peerLast().getJSONObject("msg").getString("url");
        assertTrue(url, url.startsWith(backendUrl() + "files/"));

        click(chat, R.id.imgGallery);
        // The camera case has no result data, so the JPEG is written first at the path the chat
        // reports from getImagePath.
        jpeg(new File(chat.getImagePath()));
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A url different from the first one is how the second image is told apart from the first.
        waitFor("camera image sent", () -> !peerLast().optJSONObject("msg").optString("url").equals(url));

        // The first visible own-image view in the chat list, found by polling.
        View image = waitForView(chat, R.id.relImageMe);
        image.performClick();
        O2ImageViewerActivity viewer = next(chat, O2ImageViewerActivity.class);
        assertEquals("Bea Peer", ((TextView) viewer.findViewById(R.id.txtName)).getText().toString());
        // The share button shows once the viewer has loaded the image.
        waitFor("image loaded", () -> viewer.findViewById(R.id.imgShare).getVisibility() == View.VISIBLE);
        // This device has no gallery to take the image: sharing says so.
        click(viewer, R.id.imgShare);
        assertEquals("Image could not be shared", ShadowToast.getTextOfLatestToast());
    }

    /**
     * An image shared from another app opens Home. Picking a chat there sends the image into that
     * chat.
     */
    @Test
    public void imageSharedFromAnotherAppGoesToTheChatPickedOnHome() throws Exception {
        O2ChatActivity chat = openChat("5550008101", "5550008102");
        peerSays("send me the photo");
        waitFor("received text", () -> visibleText(chat).contains("send me the photo"));
        click(chat, R.id.imgBack);

        // The shared image sits in the public Downloads folder and is passed as EXTRA_STREAM, as
        // other apps do with ACTION_SEND.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shared.jpg"))));
        // The manifest must route an image/jpeg ACTION_SEND to Home.
        assertEquals(O2HomeActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        O2HomeActivity home = Robolectric.buildActivity(O2HomeActivity.class, share).setup().get();
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        waitFor("home row", () -> row(rows, "Bea Peer") != null);
        row(rows, "Bea Peer").findViewById(R.id.frmMain).performClick();
        awaitNext(home, O2ChatActivity.class);
        // A short idle lets the newly opened chat start handling the shared image before polling
        // for the message.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("shared image sent", () -> peerLast().optString("type").equals("I"));
    }

    /**
     * Records about three seconds of voice, previews it, sends it, and plays it in the chat while
     * checking the seek bar and its cleanup.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteIsRecordedSentAndPlayedWithSeekBar() throws Exception {
        O2ChatActivity chat = openChat("5550009001", "5550009002");
        click(chat, R.id.imgAudio);
        // The request is kept so that the recorder's result can be handed back to the chat by hand
        // later.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        O2AudioRecordActivity recorder = Robolectric.buildActivity(O2AudioRecordActivity.class, request.intent).setup().get();
        View record = recorder.findViewById(R.id.imgRecord);
        record.performLongClick();
        // Three seconds between start and release keeps Microphone.stop clear of its one-second
        // failure.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        click(recorder, R.id.imgPlayPause);
        // The preview uses the newest player, which must be playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        click(recorder, R.id.txtSend);
        waitFor("upload", recorder::isFinishing);
        // The recorder's result code and intent are passed to the chat as if Android returned
        // them.
        shadowOf(chat).receiveResult(request.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        waitFor("voice sent", () -> peerLast().optString("type").equals("A"));
        // 3000 is the duration of the recorded audio as reported through mediaLasting.
        assertEquals("3000", peerLast().getJSONObject("msg").getString("duration"));
        int playersBefore = players.size();
        waitForView(chat, R.id.imgPlayPauseMe).performClick();
        // Playing in the chat must create a new player, after the download, and start it.
        waitFor("playback after the download", () -> players.size() > playersBefore
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = (View) waitForView(chat, R.id.lnrAudioMe).getParent();
        SeekBar seekBar = row.findViewById(R.id.seekBarMe);
        assertEquals(3000, seekBar.getMax());
        // After one second of playback the label reads 00:01.
        assertEquals("00:01", ((TextView) row.findViewById(R.id.txtDurationMe)).getText().toString());
        // A user seek to 500 ms followed by one more second of playback gives 500 + 1000 = 1500 on
        // the seek bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1500, seekBar.getProgress());
        // Destroying the screen as Android would must leave no pending progress callback on the
        // screen's handler.
        chatScreen.pause().stop().destroy();
        assertFalse("seek bar ticks after the screen is gone", ReflectionHelpers.<Handler>getField(chat, "mHandler")
                .hasCallbacks(ReflectionHelpers.getField(chat, "mRunnable")));
    }

    /**
     * A press released at once has no sound to stop. The recorder must still be released and the
     * screen must go back to offering recording.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void recordButtonReleasedAtOnceFreesTheMicrophoneAndOffersRecordingAgain() {
        O2AudioRecordActivity recorder = Robolectric.buildActivity(O2AudioRecordActivity.class).setup().get();
        View record = recorder.findViewById(R.id.imgRecord);
        record.performLongClick();
        // No time passes between start and release, so Microphone.stop sees 0 ms and throws.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Despite the failed stop, the app must have released the recorder it started.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.started.getState());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.imgPlayPause).getVisibility());
    }

    /**
     * The device's microphone: the recorder's output file gets sound data when it starts; stopped
     * within a second, before any sound is encoded, stop throws as a device's recorder does.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /** The recorder started last. */
        static Microphone started;
        /**
         * Uptime when start ran. Robolectric's paused looper advances it only when the tests idle.
         */
        private long startedAt;

        /**
         * super.start runs first so the shadow's state is started. The file is then written so
         * that the recorder's output file holds sound data.
         */
        @Implementation
        @Override
        protected void start() {
            super.start();
            started = this;
            startedAt = SystemClock.uptimeMillis();
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                // 2048 zero bytes are enough for the output file to be non-empty.
                out.write(new byte[2048]);
            } catch (Exception e) {
                // start declares no checked exception, so an IO failure is wrapped.
                throw new RuntimeException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            // super.stop runs before the check, so the shadow records the stop even when the
            // failure follows.
            super.stop();
            // Example: released right after start the gap is 0 and stop throws. After a
            // three-second idle the gap is 3000 and stop returns.
            if (SystemClock.uptimeMillis() - startedAt < 1000) {
                throw new RuntimeException("stop failed.");
            }
        }
    }

    /**
     * Sends a location and a contact card, opens the location in a map intent, and adds a received
     * card's contact, who then appears among the app's users.
     */
    @Test
    public void locationAndContactCardAreSentAndAReceivedCardIsAdded() throws Exception {
        O2ChatActivity chat = openChat("5550010001", "5550010002");
        // Registers the provider below under the contacts authority, so the app's contact lookups
        // read phoneBook.
        Robolectric.setupContentProvider(PickablePhoneBook.class, ContactsContract.AUTHORITY);
        click(chat, R.id.imgLocation);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 40.5).putExtra("longitude", -73.25)
                        .putExtra("name", "Pier 17").putExtra("address", "89 South St"));
        waitFor("location sent", () -> peerLast().optString("type").equals("L"));
        bubble(chat, "Pier 17").findViewById(R.id.relImageMe).performClick();
        // The map intent carries latitude and longitude after a comma and space, with the place
        // name in parentheses.
        assertEquals("geo:0,0?q=40.5, -73.25 (Pier 17)", shadowOf(chat).getNextStartedActivity().getDataString());

        phoneBook.add(new String[] {"77", "Dan Doe", "+1 555 010 0077"});
        click(chat, R.id.imgContact);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/77")));
        waitFor("card sent", () -> peerLast().optString("type").equals("C"));
        assertEquals("+1 555 010 0077", peerLast().getJSONObject("msg").getString("mobileNo"));
        assertTrue(shows(bubble(chat, "Dan Doe").findViewById(R.id.lnrContactMe), "+1 555 010 0077"));

        // Cal is signed up at the backend before the card arrives, so adding him can find an app
        // user.
        signUpAtBackend("5550010003", "Cal", "Peer", true);
        sendAsPeer(peerChannel, "Bea : sent you a Contact", new JSONObject().put("type", "C")
                .put("msg", new JSONObject().put("name", "Cal").put("mobileNo", "+15550010003")));
        // The received card is found by the number it shows.
        bubble(chat, "+15550010003").findViewById(R.id.txtAddContactOther).performClick();
        ShadowActivity.IntentForResult insert = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("+15550010003", insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Cal", insert.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The row stands for the contact the insert screen saved, before its uri is returned.
        phoneBook.add(new String[] {"78", "Cal", "+15550010003"});
        shadowOf(chat).receiveResult(insert.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/78")));
        // Polls the app's contact list until Cal's backend number appears in it.
        waitFor("Cal synced as an app user", () -> ChatUtils.getO2Contacts().stream()
                .anyMatch(c -> "5550010003".equals(c.getAsString("mobileNo"))));
    }

    /** The phone book as a contact picker reads it: one contact by its uri, or the phones of one contact. */
    public static class PickablePhoneBook extends PhoneBook {
        /**
         * Returns one contact row for a contact id, in the columns a picker reads, and leaves
         * every other query to PhoneBook.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment()
                    : selection != null && selection.startsWith(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? args[0] : null;
            // Queries with a projection or without an id go to PhoneBook unchanged.
            if (projection != null || id == null) {
                return super.query(uri, projection, selection, args, order);
            }
            // data1 holds the phone number, and has_phone_number is always 1 for a matched row.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number", "data1"});
            // phoneBook rows are id, name and number. peer rows use the mobile number as id, so
            // duplicates by id would each give a row.
            for (String[] row : phoneBook) {
                if (row[0].equals(id)) {
                    cursor.addRow(new Object[] {row[0], row[1], "1", row[2]});
                }
            }
            return cursor;
        }
    }

    /**
     * Copies a sent text to the clipboard, deletes it, and forwards another text to a second peer
     * picked on Home.
     */
    @Test
    public void messageIsCopiedDeletedAndForwardedToAnotherChat() throws Exception {
        ChatClient cal = peer("5550011003", "Cal");
        O2ChatActivity chat = openChat("5550011001", "5550011002");
        // A second channel from Cal to Ann, named from both users' ids.
        Channel calChannel = createPeerChannel(cal, "15550011003" + "15550011001", "OTOCal-Ann", null, "15550011001");
        // Cal's message gives Cal a row on Home for the forward to pick.
        sayAsPeer(calChannel, "Cal", "hey");

        sent(chat, "copy me");
        // A long press on a bubble opens the message menu.
        bubble(chat, "copy me").performLongClick();
        menu("Copy");
        assertEquals("Copied to Clipboard!", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        bubble(chat, "copy me").performLongClick();
        menu("Delete");
        waitFor("deleted", () -> row(chat.findViewById(R.id.recycler_view), "copy me") == null);

        sent(chat, "Ann meets at 10:30");
        bubble(chat, "Ann meets at 10:30").performLongClick();
        menu("Forward");
        O2HomeActivity home = next(chat, O2HomeActivity.class);
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        waitFor("Cal's row", () -> row(rows, "Cal Peer") != null);
        row(rows, "Cal Peer").findViewById(R.id.frmMain).performClick();
        awaitNext(home, O2ChatActivity.class);
        // The forwarded body is prefixed with the sender's first name and a colon, as the app
        // writes bodies.
        waitFor("forwarded", () -> {
            return lastMessage(calChannel).getMessageBody().equals("Ann : Ann meets at 10:30");
        });
    }

    /**
     * A push raises one notification with the peer's full name. Tapping it opens that chat and
     * clears the notification. Pushes for the open chat raise none, and group chats keep one
     * notification each.
     */
    @Test
    public void chatPushNotifiesAndOpensThatChat() throws Exception {
        ChatClient bea = peer("5550024002", "Bea");
        // Registration must reach Contacts before any push is delivered.
        awaitNext(registerInApp("5550024001", "Ann", "Test"), O2ContactActivity.class);
        String name = "15550024002" + "15550024001";
        Channel channel = createPeerChannel(bea, name, "OTOBea-Ann", null, "15550024001");
        sayAsPeer(channel, "Bea", "are you there?");

        push(channel, "Bea : are you there?");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bea Peer", shadowOf(notification).getContentTitle().toString());
        // The text is the body after the colon, leading space included: Bea : are you there? shows
        // as " are you there?".
        assertEquals(" are you there?", shadowOf(notification).getContentText().toString());

        // The notification's pending intent is opened as a tap would open it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        O2ChatActivity chat = Robolectric.buildActivity(O2ChatActivity.class, tap).setup().get();
        waitFor("message in the chat", () -> visibleText(chat).contains("are you there?"));
        assertEquals("Bea Peer", ((TextView) chat.findViewById(R.id.txtName)).getText().toString());
        // The connecting overlay is hidden once the chat is ready.
        assertEquals(View.GONE, chat.findViewById(R.id.rel_connecting).getVisibility());
        assertEquals(0, shadowOf(notifications).size());

        // A push for the chat on screen adds no notification.
        push(channel, "Bea : still there?");
        assertEquals(0, shadowOf(notifications).size());

        // Each other chat keeps its own notification, also when an older chat's message comes between.
        Channel trip = createPeerGroup(bea, "Bea", "Trip", "15550024001");
        Channel work = createPeerGroup(bea, "Bea", "Work", "15550024001");
        Channel gym = createPeerGroup(bea, "Bea", "Gym", "15550024001");
        push(trip, "Bea : one");
        push(work, "Bea : two");
        push(trip, "Bea : three");
        push(gym, "Bea : four");
        // Four pushes in three groups give three notifications: trip's third replaces its first.
        assertEquals(3, shadowOf(notifications).size());
    }

    /** Delivers the chat service's push for a new message in the channel. */
    private static void push(Channel channel, String body) {
        // The keys mirror the chat service's new-message push. The channel's unique name, sid and
        // creator tell the app which chat and sender to show.
        Map<String, String> data = new HashMap<>();
        data.put("twi_message_type", "twilio.channel.new_message");
        data.put("twi_body", body);
        data.put("channel_title", channel.getUniqueName());
        data.put("channel_sid", channel.getSid());
        data.put("author", channel.getCreatedBy());
        data.put("twi_sound", "default");
        deliverPush(data);
        // Idles so the push handling has finished before the caller asserts on notifications.
        idle();
    }

    /**
     * A gallery uri that cannot be read and a voice note that fails to upload each end in an error
     * toast. The recorder stays open with its timer, and the peer receives no message.
     */
    @Test
    public void failedImageAndVoiceUploadsAreReportedAndSendNothing() throws Exception {
        O2ChatActivity chat = openChat("5550008201", "5550008202");
        installCameraAndGallery();
        click(chat, R.id.imgGallery);
        // The content uri points at an image that does not exist.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.gallery/images/gone")));
        waitFor("image error", () -> "Image upload error".equals(ShadowToast.getTextOfLatestToast()));

        click(chat, R.id.imgAudio);
        O2AudioRecordActivity recorder = Robolectric.buildActivity(O2AudioRecordActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        View record = recorder.findViewById(R.id.imgRecord);
        record.performLongClick();
        // The press is released at once, so this recording is cut short as in the quick-release
        // test.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        click(recorder, R.id.txtSend);
        waitFor("voice error", () -> "Voice upload error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(recorder.isFinishing());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.txtTimer).getVisibility());
        // Zero proves neither failed upload produced a message.
        assertEquals(0, peerCount());
    }

    /**
     * The message menu depends on the message type: call logs offer only Delete, images add
     * Forward, and texts add Copy as well.
     */
    @Test
    public void messageMenuCopiesOnlyTextAndForwardsNoCallLog() throws Exception {
        O2ChatActivity chat = openChat("5550011101", "5550011102");
        // An image message whose file url is under the backend's files path.
        sendAsPeer(peerChannel, "Bea : sent you an Image", attributes("I", "url", backendUrl() + "files/none.jpg"));
        peerSays("plain words");
        // A call-log message as the app shows it, with the type set to ACUA.
        sendAsPeer(peerChannel, "Bea : Missed Voice call", attributes("ACUA", "channelName", peerChannel.getUniqueName()));

        bubble(chat, "Missed Voice Call").performLongClick();
        assertEquals(Collections.singletonList("Delete"), menuItems());
        bubble(chat, "plain words").performLongClick();
        assertEquals(Arrays.asList("Copy", "Forward", "Delete"), menuItems());
        waitForView(chat, R.id.relImageOther).performLongClick();
        assertEquals(Arrays.asList("Forward", "Delete"), menuItems());
    }

    /**
     * Puts the key both at the top level and inside msg, so the message carries it in both places.
     */
    private static JSONObject attributes(String type, String key, String value) throws Exception {
        return new JSONObject().put("type", type).put(key, value).put("msg", new JSONObject().put(key, value));
    }

    /** Opens the chat with a new peer from Contacts; the peer's view of it is peerChannel. */
    private O2ChatActivity openChat(String mobile, String peerMobile) throws Exception {
        // The peer must exist at the backend and in the phone book before the app user registers,
        // so Contacts can list it.
        ChatClient peer = peer(peerMobile, "Bea");
        O2ContactActivity contacts = awaitNext(registerInApp(mobile, "Ann", "Test"), O2ContactActivity.class);
        RecyclerView list = contacts.findViewById(R.id.recycler_view);
        waitFor("peer in contacts", () -> visibleText(contacts).contains("Bea Peer"));
        row(list, "Bea Peer").findViewById(R.id.frmMain).performClick();
        // The controller is kept so a test can pause, stop and destroy the screen in order.
        chatScreen = awaitNextScreen(contacts, O2ChatActivity.class);
        O2ChatActivity chat = chatScreen.get();
        // A second of main-looper time before the peer looks for the channel.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The channel's unique name is 1 plus each number: 5550006001 and 5550006002 give
        // 1555000600115550006002.
        peerChannel = await(l -> peer.getChannels().getChannel("1" + mobile + "1" + peerMobile, l));
        return chat;
    }

    private void peerSays(String text) throws Exception {
        // The peer writes as Bea, as openChat named it.
        sayAsPeer(peerChannel, "Bea", text);
    }

    private static void send(O2ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edtMessage)).setText(text);
        // The text is set before the click, since the send button reads the edit field.
        click(chat, R.id.imgSend);
    }

    /** Sends a text and waits until the chat service has it (the sent mark). */
    private static void sent(O2ChatActivity chat, String text) {
        // Waiting for the sent mark means the chat service holds the text before the test goes on.
        send(chat, text);
        waitFor("sent mark", () -> mark(bubble(chat, text)) == R.drawable.o2_sent);
    }

    /** Picks the item with this title in the popup menu on screen. */
    private static void menu(String title) {
        // Fails the test when no item shows this title.
        ListView list = popup();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), title)) {
                // Clicks through the list with position and id, as a user's tap does, then idles
                // so the action runs.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** The titles the popup menu on screen offers. */
    private static List<String> menuItems() {
        // Each item's title is the first TextView in its row, in menu order.
        List<String> titles = new ArrayList<>();
        ListView list = popup();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(firstViewOfType(list.getChildAt(i), TextView.class).getText().toString());
        }
        return titles;
    }

    /** The list of the newest popup window. */
    private static ListView popup() {
        // Idles first so a menu opened by the last click is attached as a window.
        idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        // Window roots are scanned newest first, so the most recent popup wins over older windows.
        for (int i = roots.length - 1; i >= 0; i--) {
            ListView list = firstViewOfType(WindowManagerGlobal.getInstance().getRootView(roots[i]), ListView.class);
            if (list != null) {
                return list;
            }
        }
        // Reached only when no window holds a list.
        throw new AssertionError("no popup menu");
    }

    private static File jpeg(File file) throws Exception {
        // The parent is created, as for the Downloads folder in the share test.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 bitmap compressed as JPEG at quality 90 gives a real, decodable image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The attributes of the newest message the peer can read. */
    private JSONObject peerLast() {
        Message last = lastMessage(peerChannel);
        // With no messages yet this is an empty object, so optString gives an empty string and
        // polling goes on instead of failing.
        return last == null ? new JSONObject() : last.getAttributes();
    }

    /** The first chat row in which this view is shown. */
    private static View waitForView(O2ChatActivity chat, int id) {
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // A one-element array carries the match out of the lambda.
        View[] found = new View[1];
        waitFor("view " + id, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View view = list.getChildAt(i).findViewById(id);
                // Only views shown on screen count, so rows that hide this view are skipped.
                if (view.isShown()) {
                    found[0] = view;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The chat row that shows this text. */
    private static View bubble(O2ChatActivity chat, String text) {
        View[] found = new View[1];
        // Polls until a row shows this text, then returns that row.
        waitFor("bubble " + text, () -> (found[0] = row(chat.findViewById(R.id.recycler_view), text)) != null);
        return found[0];
    }

    private static View row(RecyclerView list, String text) {
        // Only rows currently laid out in the list are searched, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // null means no laid-out row shows the text.
        return null;
    }

    private static boolean shows(View view, String text) {
        // Anything not VISIBLE hides its whole subtree from the match.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A substring match, so "hi Ann" also matches a longer text that contains it.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // The search goes depth first through all children of a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The drawable resource of a bubble's own status mark (clock, sent or read). */
    private static int mark(View bubble) {
        // Compares the resource the status image was created from, so the clock, sent and read
        // marks can be told apart.
        return shadowOf(((ImageView) bubble.findViewById(R.id.imgClockMe)).getDrawable()).getCreatedFromResId();
    }

    /** Whether a player of this source has been started. */
    private boolean playing(String source) {
        for (ShadowMediaPlayer player : players) {
            // A matching source alone is not enough: that player must also be started.
            if (player.getDataSource().equals(DataSource.toDataSource(source)) && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** Signs the peer up at the backend, puts it in the phone book and logs its chat client in. */
    private ChatClient peer(String mobile, String firstName) throws Exception {
        // The peer is a backend user with last name Peer, so rows show the first name followed by
        // Peer.
        signUpAtBackend(mobile, firstName, "Peer", true);
        // The phone book row uses the mobile number as id and stores the number with +1 in front.
        phoneBook.add(new String[] {mobile, firstName + " Peer", "+1" + mobile});
        // The peer's chat identity is 1 followed by the mobile number, as in the channel names.
        return chatClient("1" + mobile);
    }
}
