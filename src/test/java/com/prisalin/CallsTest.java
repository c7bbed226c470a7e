/*
 * Robolectric scenarios drive the app's voice and video call screens end to end. One user
 * registers and opens a chat, then places or receives calls while a second party joins the same
 * video room through PeerRoom, which writes what it observes as strings that the assertions
 * search. Outgoing calls start from the chat's call buttons, and the push they send to the peer is
 * read back from the backend; incoming calls come from callFromPeer, which posts the call task and
 * delivers the resulting push to the app. Each scenario checks tones on the newest media player,
 * screen state, room events and call-log messages read by the peer's chat client. Screens are
 * destroyed through close only after they have finished themselves.
 */
package com.prisalin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalin.chat.ChatManager;
import com.smart.framework.SmartApplication;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Message;
import com.twilio.video.AudioTrack;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test uses its own pair of phone numbers, and that pair fixes the chat channel and the
 * identities the room events name.
 */
public class CallsTest extends AppTestBase {

    /** Every media player the app made, in order. */
    private List<ShadowMediaPlayer> players;

    /**
     * Reassigned before each test. lastPlayer reads its last element, so a tone assertion made
     * before any player exists fails with an index error.
     */
    @Before
    public void playableMedia() {
        players = mediaLasting(600000);
    }

    @Test
    public void voiceCallFromChatReachesPeerInSameRoom() throws Exception {
        String peer = signUpAtBackend("5550014001", "Bob", "Peer", true);
        ActivityController<O2ChatActivity> chat = openChat("5550014002", "5550014001", "Bob");

        // The outgoing screen plays the ringback tone at once, and the backend holds the push it
        // sent to the peer, which the test then inspects.
        click(chat.get(), R.id.imgVoiceCall);
        O2AudioOutgoingActivity call = awaitNext(chat.get(), O2AudioOutgoingActivity.class);
        assertTone(R.raw.o2_ringback);
        JSONObject push = awaitPush(peer);
        assertEquals("audio", push.getString("callType"));
        // Push identities carry a dash after the country digit, for example "1-5550014002". All
        // three values go into one string so a mismatch shows them together.
        assertEquals("1-5550014002 1-5550014001 " + ChatManager.getInstance().getCurrentChannel(),
                push.getString("fromIdentity") + " " + push.getString("toIdentity") + " " + push.getString("channelName"));

        // The peer joins the room named in the push with audio only (null video). The constructor
        // idles, so connection callbacks have already been recorded.
        PeerRoom room = new PeerRoom(peer, push.getString("roomName"), null);
        // The chronometer becoming visible is the screen's sign that the call was answered.
        waitFor("the call to be answered", () -> call.findViewById(R.id.chronometer1).getVisibility() == View.VISIBLE);
        assertTrue(visibleText(call).contains("Ongoing call"));
        // In the room the caller's identity has no dash: "15550014002", not the push form
        // "1-5550014002".
        assertTrue(room.events.contains("participant 15550014002"));
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(R.drawable.o2_speaker_on, icon(call, R.id.imgSpeakerOnOff));

        // Muting reaches the peer as "audio off" through PeerRoom's participant listener. Toggling
        // the speaker flips both the AudioManager state and the button icon.
        click(call, R.id.imgAudioOnOff);
        click(call, R.id.imgSpeakerOnOff);
        assertTrue(room.events.contains("audio off"));
        assertEquals(R.drawable.o2_mute, icon(call, R.id.imgAudioOnOff));
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(R.drawable.o2_speaker_mute, icon(call, R.id.imgSpeakerOnOff));

        // Hanging up must finish the screen, show the caller leaving the room and play the drop
        // tone. The peer must also see an "ACA" log whose duration attribute parses as a
        // non-negative number.
        click(call, R.id.imgCallCut);
        assertTrue(call.isFinishing());
        assertTrue(room.events.contains("left 15550014002"));
        assertEquals(R.raw.call_drops, lastPlayer().getSourceResId());
        assertTrue(Long.parseLong(awaitLog(peer, push.getString("channelName"), "ACA").getAttributes().getString("duration")) >= 0);
        // The pause and resume cycle lets the chat screen run its resume path again before its
        // text is searched for the call log.
        chat.pause().resume();
        waitFor("the call log in the chat", () -> visibleText(chat.get()).contains("Voice Call Answered"));
    }

    @Test
    public void videoCallFromChatShowsPeerVideoAndLocalThumbnail() throws Exception {
        String peer = signUpAtBackend("5550015001", "Cy", "Peer", true);
        O2ChatActivity chat = openChat("5550015002", "5550015001", "Cy").get();

        click(chat, R.id.imgVideoCall);
        ActivityController<O2VideoOutgoingActivity> screen = awaitNextScreen(chat, O2VideoOutgoingActivity.class);
        O2VideoOutgoingActivity call = screen.get();
        assertTone(R.raw.o2_ringback);
        JSONObject push = awaitPush(peer);
        assertEquals("video", push.getString("callType"));

        // Here the peer publishes a front camera track, so the caller's screen receives remote
        // video and hides the call info block.
        PeerRoom room = new PeerRoom(peer, push.getString("roomName"), frontCamera());
        waitFor("the peer's video", () -> call.findViewById(R.id.thumbnail_video_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, call.findViewById(R.id.lnrCallInfo).getVisibility());
        // The " with video" suffix is added by onParticipantConnected only when the caller already
        // has a video track at that moment.
        assertTrue(room.events.contains("participant 15550015002 with video"));

        // Switching the camera must not stop the call. Turning video off must then reach the peer
        // as "video off" and swap the icon.
        click(call, R.id.imgSwitchCamera);
        click(call, R.id.imgVideoOnOff);
        assertTrue(room.events.contains("video off"));
        assertEquals(R.drawable.o2_video_off, icon(call, R.id.imgVideoOnOff));
        // The peer disabling its own track is picked up by the caller only after idle runs the
        // pending callback; the caller then shows the preview-stopped text.
        room.video.enable(false);
        idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.txtVideoPreviewStopped).getVisibility());

        // Here the peer ends the call, so the caller's screen closes itself, and the log type for
        // an answered video call is "VCA".
        room.room.disconnect();
        waitFor("the call screen to close", call::isFinishing);
        awaitLog(peer, push.getString("channelName"), "VCA");
        close(screen);
        assertAudioRestored();
    }

    @Test
    public void callPushOpensIncomingScreenAndAcceptConnects() throws Exception {
        String peer = signUpAtBackend("5550016001", "Di", "Peer", true);
        openChat("5550016002", "5550016001", "Di");
        String channel = ChatManager.getInstance().getCurrentChannel();

        String roomName = callFromPeer("5550016001", "5550016002", "audio", channel);
        // This tone check compares the URI's last segment with the resource number, unlike
        // assertTone, which compares the full URI.
        ActivityController<O2AudioIncomingActivity> voice = awaitStartedScreen(O2AudioIncomingActivity.class);
        assertEquals(String.valueOf(R.raw.o2incomingtone), lastPlayer().getSourceUri().getLastPathSegment());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertTrue(visibleText(voice.get()).contains("Di Peer"));
        PeerRoom room = new PeerRoom(peer, roomName, null);
        // The room is joined before Accept, so the callee's connection shows up as a participant
        // event right away.
        click(voice.get(), R.id.imgAccept);
        waitFor("the voice call to connect", () -> voice.get().findViewById(R.id.chronometer1).getVisibility() == View.VISIBLE);
        assertTrue(room.events.contains("participant 15550016002"));
        assertEquals(R.drawable.o2_speaker_on, icon(voice.get(), R.id.imgSpeakerOnOff));
        click(voice.get(), R.id.imgCallCut);
        assertTrue(room.events.contains("left 15550016002"));
        room.room.disconnect();
        close(voice);

        // The screen's intent may carry the token: accepted before the token fetch answers, the call joins the room once.
        roomName = callFromPeer("5550016001", "5550016002", "audio", channel);
        PeerRoom caller = new PeerRoom(peer, roomName, null);
        // A fresh token is fetched from the backend and put into the intent, as if the push had
        // carried it.
        Intent intent = awaitStartedIntent(O2AudioIncomingActivity.class).putExtra("IN_ACCESSTOKEN",
                new JSONObject(getFromBackend("videoToken?identity=15550016002")).getString("token"));
        // Only create runs before Accept is clicked; the remaining lifecycle steps come after,
        // which reproduces an accept that lands before the screen's own token fetch finishes.
        ActivityController<O2AudioIncomingActivity> early = Robolectric.buildActivity(O2AudioIncomingActivity.class, intent).create();
        click(early.get(), R.id.imgAccept);
        early.start().postCreate(null).resume().visible();
        // The activity's IN_ACCESSTOKEN field differing from the intent extra shows that the fetch
        // answered and replaced it.
        waitFor("the token fetch", () -> !intent.getStringExtra("IN_ACCESSTOKEN").equals(early.get().IN_ACCESSTOKEN));
        idle();
        // Exactly one join is expected. The event list is the failure message, so a double join
        // shows its whole history.
        assertEquals(caller.events.toString(), 1, Collections.frequency(caller.events, "participant 15550016002"));
        caller.room.disconnect();
        idle();
        close(early);

        roomName = callFromPeer("5550016001", "5550016002", "video", channel);
        ActivityController<O2VideoIncomingActivity> video = awaitStartedScreen(O2VideoIncomingActivity.class);
        assertTone(R.raw.o2_video_ringtone);
        // The peer publishes video, so accepting must end with the thumbnail visible and the
        // on-call panel shown.
        room = new PeerRoom(peer, roomName, frontCamera());
        click(video.get(), R.id.imgAccept);
        waitFor("the caller's video", () -> video.get().findViewById(R.id.thumbnail_video_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.relOnCall).getVisibility());
        assertTrue(room.events.contains("participant 15550016002 with video"));
        // Disconnecting the peer must make the callee's screen finish itself after the looper
        // idles.
        room.room.disconnect();
        idle();
        assertTrue(video.get().isFinishing());
        close(video);
        assertAudioRestored();
    }

    @Test
    public void callerSeesNotReachableGivesUpAfterAMinuteAndClosesOnRejection() throws Exception {
        // The last argument differs from the other tests, and with it the outgoing screen reports
        // Not Reachable instead of connecting.
        String peer = signUpAtBackend("5550017001", "Eve", "Peer", false);
        ActivityController<O2ChatActivity> chat = openChat("5550017002", "5550017001", "Eve");
        String channel = ChatManager.getInstance().getCurrentChannel();

        click(chat.get(), R.id.imgVoiceCall);
        ActivityController<O2AudioOutgoingActivity> screen = awaitNextScreen(chat.get(), O2AudioOutgoingActivity.class);
        O2AudioOutgoingActivity voice = screen.get();
        waitFor("Not Reachable", () -> visibleText(voice).contains("Not Reachable"));
        // The 59-second then 1-second idles pin the give-up moment: the screen is still open at 59
        // s and finishing at 60 s.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(voice.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(voice.isFinishing());
        assertEquals(R.raw.call_drops, lastPlayer().getSourceResId());
        // The missed-call log carries type "ACUA" and a body of the caller's first name, " : ",
        // then "Missed Voice call".
        assertEquals("Ann : Missed Voice call", awaitLog(peer, channel, "ACUA").getMessageBody());
        close(screen);
        assertAudioRestored();

        chat.pause().resume();
        click(chat.get(), R.id.imgVideoCall);
        O2VideoOutgoingActivity video = awaitNext(chat.get(), O2VideoOutgoingActivity.class);
        // A chat push whose body ends in "Video Call Rejected" makes the open video screen toast
        // and finish.
        deliver(chatPush(channel, peer, "Eve : Video Call Rejected"));
        assertEquals("Call rejected", ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    @Test
    public void incomingCallIgnoredWhileBusyRejectedClosedByCallerTimedOutOrAnsweredTooLate() throws Exception {
        String peer = signUpAtBackend("5550018001", "Fay", "Peer", true);
        openChat("5550018002", "5550018001", "Fay");
        String channel = ChatManager.getInstance().getCurrentChannel();

        callFromPeer("5550018001", "5550018002", "video", channel);
        ActivityController<O2VideoIncomingActivity> video = awaitStartedScreen(O2VideoIncomingActivity.class);
        // A second call arriving while the video screen is open must start no incoming screen.
        // assertNoIncomingScreen drains every queued start to check this.
        callFromPeer("5550018001", "5550018002", "audio", channel);
        assertNoIncomingScreen();
        // Rejecting writes a "VCR" log to the channel, which the peer's chat client reads back.
        click(video.get(), R.id.imgReject);
        assertTrue(awaitLog(peer, channel, "VCR").getMessageBody().endsWith("Video Call Rejected"));
        close(video);

        callFromPeer("5550018001", "5550018002", "audio", channel);
        ActivityController<O2AudioIncomingActivity> voice = awaitStartedScreen(O2AudioIncomingActivity.class);
        // The call options are hidden while online and shown once the device goes offline.
        assertEquals(View.GONE, voice.get().findViewById(R.id.lnrCallOptions).getVisibility());
        setOnline(false);
        assertEquals(View.VISIBLE, voice.get().findViewById(R.id.lnrCallOptions).getVisibility());
        setOnline(true);
        // A missed-call chat push from the caller must close the ringing screen; close asserts
        // that it finished.
        deliver(chatPush(channel, peer, "Fay : Missed Voice call"));
        close(voice);

        callFromPeer("5550018001", "5550018002", "audio", channel);
        voice = awaitStartedScreen(O2AudioIncomingActivity.class);
        // With nothing else happening, 60 seconds of idling must end the ringing screen on its
        // own.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        close(voice);

        callFromPeer("5550018001", "5550018002", "audio", channel);
        voice = awaitStartedScreen(O2AudioIncomingActivity.class);
        // Accepting with no peer in the room must still end the screen once the caller is found to
        // be gone.
        click(voice.get(), R.id.imgAccept);
        ActivityController<O2AudioIncomingActivity> late = voice;
        waitFor("the screen to close when the caller is gone", () -> late.get().isFinishing());
        close(late);
        assertAudioRestored();
    }

    @Test
    public void callScreensAskAgainForPermissionsDeniedBeforeAndShareWhatIsGrantedLate() throws Exception {
        String peer = signUpAtBackend("5550019001", "Gil", "Peer", true);
        ActivityController<O2ChatActivity> chat = openChat("5550019002", "5550019001", "Gil");
        String channel = ChatManager.getInstance().getCurrentChannel();
        // The user denied camera and microphone once, so the system asks the app to say why it needs them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        click(chat.get(), R.id.imgVideoCall);
        ActivityController<O2VideoOutgoingActivity> video = awaitNextScreen(chat.get(), O2VideoOutgoingActivity.class);
        // The toast names what the video call lacks, while the call still goes out and pushes to
        // the peer.
        assertEquals("The call needs the camera and microphone", ShadowToast.getTextOfLatestToast());
        JSONObject push = awaitPush(peer);
        PeerRoom room = new PeerRoom(peer, push.getString("roomName"), null);
        // The caller joins the room before any permission is granted, so its tracks can only be
        // added later.
        waitFor("the caller in the room", () -> room.events.contains("participant 15550019002"));
        // Granting late must publish both tracks into the live room; the events list is printed if
        // either is missing.
        answerPermissions(video.get(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertTrue(room.events.toString(), room.events.containsAll(Arrays.asList("audio added", "video added")));
        click(video.get(), R.id.imgCallCut);
        close(video);

        // Permissions are denied again because answerPermissions granted them for the whole app.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        chat.pause().resume();
        click(chat.get(), R.id.imgVoiceCall);
        ActivityController<O2AudioOutgoingActivity> voice = awaitNextScreen(chat.get(), O2AudioOutgoingActivity.class);
        assertEquals("The call needs the microphone", ShadowToast.getTextOfLatestToast());
        // The first push is still stored, so the test waits until the stored push differs to learn
        // the second call's room.
        waitFor("the second call's push", () -> !push.toString().equals(String.valueOf(backend.lastPush(peer))));
        PeerRoom voiceRoom = new PeerRoom(peer, backend.lastPush(peer).getString("roomName"), null);
        waitFor("the caller in the room", () -> voiceRoom.events.contains("participant 15550019002"));
        answerPermissions(voice.get(), Manifest.permission.RECORD_AUDIO);
        assertTrue(voiceRoom.events.toString(), voiceRoom.events.contains("audio added"));
        click(voice.get(), R.id.imgCallCut);
        close(voice);

        // As callee: a voice call goes on with the microphone alone; a video call asks for both.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        callFromPeer("5550019001", "5550019002", "audio", channel);
        ActivityController<O2AudioIncomingActivity> incoming = awaitStartedScreen(O2AudioIncomingActivity.class);
        assertEquals("The call needs the microphone", ShadowToast.getTextOfLatestToast());
        answerPermissions(incoming.get(), Manifest.permission.RECORD_AUDIO);
        // After the grant the incoming screen stays open and can still be rejected normally.
        assertFalse(incoming.get().isFinishing());
        click(incoming.get(), R.id.imgReject);
        close(incoming);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        callFromPeer("5550019001", "5550019002", "video", channel);
        ActivityController<O2VideoIncomingActivity> incomingVideo = awaitStartedScreen(O2VideoIncomingActivity.class);
        assertEquals("The call needs the camera and microphone", ShadowToast.getTextOfLatestToast());
        answerPermissions(incomingVideo.get(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertFalse(incomingVideo.get().isFinishing());
        click(incomingVideo.get(), R.id.imgReject);
        close(incomingVideo);
    }

    // ---- helpers ----

    /** The user answers the screen's last permission request: these permissions granted, any other denied. */
    private void answerPermissions(Activity screen, String... granted) {
        // Fails if the screen never asked, so a missing request is reported before any result is
        // faked.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        // Granted at the application level first, so permission checks the screen makes after the
        // callback agree with the results passed to it.
        shadowOf(app).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Results follow the request's order. For a request of CAMERA then RECORD_AUDIO with
            // only RECORD_AUDIO granted, this gives DENIED then GRANTED.
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The result is delivered with the request's own code, then idle runs whatever the screen
        // posts in response.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws on an empty list; every caller expects the app to have made a player already.
        return players.get(players.size() - 1);
    }

    /** Asserts that the last player made plays, by its pinned number, the raw resource `name`. */
    private void assertTone(int id) throws Exception {
        // A non-negative first byte shows the raw resource exists and is not empty.
        assertTrue(app.getResources().openRawResource(id).read() >= 0);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/" + id, String.valueOf(lastPlayer().getSourceUri()));
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
    }

    /** A call screen that is gone has given the device's audio mode back. */
    private void assertAudioRestored() {
        // Idling first lets any release the closing screen posted run before the audio mode is
        // read.
        idle();
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
    }

    private static void assertNoIncomingScreen() {
        // The loop empties the queue of started activities. It passes when the queue is empty and
        // fails on the first component whose class name contains "Incoming".
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(intent.getComponent().getClassName().contains("Incoming"));
        }
    }

    /** The screen has finished itself; Android then destroys it. */
    private static void close(ActivityController<?> screen) {
        // The message names the screen's class, so a test that closes the wrong or still-open
        // screen says which one.
        assertTrue(screen.get().getClass().getSimpleName() + " is still open", screen.get().isFinishing());
        // Driving pause, stop and destroy by hand mirrors what the platform does after a finish.
        screen.pause().stop().destroy();
    }

    /** Registers `mobile` by driving the app with the peer in the phone book, then opens the chat with the peer from Contacts. */
    private ActivityController<O2ChatActivity> openChat(String mobile, String peerMobile, String peerName) {
        // The phone book row holds an id, the display name (first name plus " Peer") and the
        // number in "+1" form.
        phoneBook.add(new String[] {"1", peerName + " Peer", "+1" + peerMobile});
        O2HomeActivity home = registerInApp(mobile, "Ann", "Lee");
        O2ContactActivity contacts = awaitNext(home, O2ContactActivity.class);
        // Contacts may fill in after the screen opens, so the row is polled for; the click then
        // goes to the enclosing row with id frmMain, not to the text.
        waitFor("the peer in Contacts", () -> rowWithText(contacts.getWindow().getDecorView(), peerName + " Peer", R.id.frmMain) != null);
        rowWithText(contacts.getWindow().getDecorView(), peerName + " Peer", R.id.frmMain).performClick();
        return awaitNextScreen(contacts, O2ChatActivity.class);
    }

    /** The peer calls `mobile` as the app does: pushNotificationCall at the backend, whose push is then delivered. Returns the room. */
    private static String callFromPeer(String peerMobile, String mobile, String callType, String channel) throws Exception {
        // nanoTime keeps room names unique across calls in one test, so a new PeerRoom never joins
        // an old room.
        String roomName = "room" + System.nanoTime();
        // The request mirrors the app's call task; a status other than 200 fails the test before
        // any push is delivered.
        assertEquals(200, postTask("pushNotificationCall", new JSONObject().put("fromIdentity", "1-" + peerMobile).put("toIdentity", "1-" + mobile)
                .put("callType", callType).put("channelName", channel).put("channelID", "").put("roomName", roomName)).getInt("status"));
        // Pushes are looked up under the undashed identity, for example "15550016002" for mobile
        // "5550016002".
        deliver(backend.lastPush("1" + mobile));
        return roomName;
    }

    /** The push the chat service sends for a new message. */
    private static JSONObject chatPush(String channel, String author, String body) throws Exception {
        // Fields match a new-message push, with the channel as its title and the peer as author;
        // the body text decides what the call screens react to.
        return new JSONObject().put("twi_message_type", "twilio.channel.new_message").put("twi_body", body)
                .put("channel_title", channel).put("author", author).put("twi_sound", "default");
    }

    private static void deliver(JSONObject payload) throws Exception {
        // Every JSON value is read as a string, giving the flat string map that deliverPush takes;
        // idle then lets the app handle it.
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, payload.getString(key));
        }
        deliverPush(data);
        idle();
    }

    /** Waits until the newest message of the channel, as the peer's chat client reads it, is a call log of this type. */
    private Message awaitLog(String identity, String channelName, String type) throws Exception {
        // A separate chat client for the peer, so the log is read as the other side would see it.
        ChatClient client = chatClient(identity);
        Channel channel = await(l -> client.getChannels().getChannel(channelName, l));
        // A one-element array holds the match because the lambda cannot assign a local variable.
        Message[] last = new Message[1];
        waitFor("a " + type + " message", () -> {
            last[0] = lastMessage(channel);
            // Only the newest message is checked, so a later message in the channel hides an
            // earlier log.
            return last[0] != null && type.equals(last[0].getAttributes().optString("type"));
        });
        // The client is shut down once the wait succeeds, and the matched message is returned for
        // further checks.
        client.shutdown();
        return last[0];
    }

    /** The view with id `rowId` that holds a TextView showing `text`, or null. */
    private static View rowWithText(View view, String text, int rowId) {
        // contentEquals compares any CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // From a matching TextView the walk climbs parent views until one has rowId; parents
            // that are not views end the walk.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getId() == rowId) {
                    return v;
                }
            }
        }
        // Depth-first in child order, so the first matching row in layout order wins. A matching
        // text with no such ancestor does not stop the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = rowWithText(((ViewGroup) view).getChildAt(i), text, rowId);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The peer's video client in a room: records what it sees. */
    private static class PeerRoom implements Room.Listener, Participant.Listener {
        /**
         * Events are appended in callback order, one string each, for example "participant
         * 15550014002 with video" or "left 15550014002".
         */
        final List<String> events = new ArrayList<>();
        final Room room;
        final LocalVideoTrack video;

        /**
         * The peer always publishes an enabled audio track and publishes video only when a track
         * is passed. idle lets the connect callbacks run before the constructor returns.
         */
        PeerRoom(String identity, String roomName, LocalVideoTrack video) throws Exception {
            this.video = video;
            room = Video.connect(SmartApplication.REF_SMART_APPLICATION, peerRoomOptions(identity, roomName,
                    LocalAudioTrack.create(SmartApplication.REF_SMART_APPLICATION, true), video), this);
            idle();
        }

        @Override
        public void onConnected(Room room) {
            events.add("connected");
            // Participants already in the room get no connect callback, so they are recorded here.
            // This also attaches the track listener to them.
            for (Participant participant : room.getParticipants()) {
                onParticipantConnected(room, participant);
            }
        }

        @Override
        public void onConnectFailure(Room room, TwilioException e) {
            events.add("failed");
        }

        @Override
        public void onDisconnected(Room room, TwilioException e) {
            events.add("disconnected");
        }

        @Override
        public void onParticipantConnected(Room room, Participant participant) {
            // Setting this as the participant listener is what makes the track events below reach
            // the events list.
            participant.setListener(this);
            events.add("participant " + participant.getIdentity() + (participant.getVideoTracks().isEmpty() ? "" : " with video"));
        }

        @Override
        public void onParticipantDisconnected(Room room, Participant participant) {
            events.add("left " + participant.getIdentity());
        }

        /**
         * Recording is not part of any scenario, so these callbacks record nothing.
         */
        @Override
        public void onRecordingStarted(Room room) {
        }

        @Override
        public void onRecordingStopped(Room room) {
        }

        @Override
        public void onAudioTrackAdded(Participant participant, AudioTrack audioTrack) {
            events.add("audio added");
        }

        /**
         * Audio track removal is not asserted anywhere, so it is left out of the events.
         */
        @Override
        public void onAudioTrackRemoved(Participant participant, AudioTrack audioTrack) {
        }

        @Override
        public void onVideoTrackAdded(Participant participant, VideoTrack videoTrack) {
            events.add("video added");
        }

        @Override
        public void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack) {
            events.add("video removed");
        }

        @Override
        public void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack) {
            events.add("audio on");
        }

        @Override
        public void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack) {
            events.add("audio off");
        }

        @Override
        public void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack) {
            events.add("video on");
        }

        @Override
        public void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack) {
            events.add("video off");
        }
    }
}
