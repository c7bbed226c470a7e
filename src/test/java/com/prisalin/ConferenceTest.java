/*
 * Robolectric tests that drive the app's group audio and video conference screens end to end. Each
 * test signs peers up at the backend with registerPeer, which also adds them to the phone book,
 * and then registers the app's own user. A conference is then started from the Home menu, a group
 * chat, a push or an invitation bubble. Peers enter the room through joinRoom, whose Room objects
 * collect in peerRooms until leavePeers disconnects them after every test. Since chat, push and
 * room events arrive asynchronously, checks poll with waitFor. Lists are laid out at a fixed size
 * by rows so that their child views exist.
 */
package com.prisalin;

import android.Manifest;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalin.chat.ChatManager;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Message;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * Jobs 17 to 19: audio and video conferences. The app's user registers through the app; the other
 * users sign up at the backend and take part as clients of the chat and video stand-ins.
 */
public class ConferenceTest extends AppTestBase {

    /**
     * Rooms joined by peers in the current test. joinRoom adds to it and leavePeers empties none
     * of it, so each test starts with a new instance holding an empty list.
     */
    private final List<Room> peerRooms = new ArrayList<>();

    /** The ringback and ringtone the screens play are sounds this device can play. */
    @Before
    public void knowSounds() {
        mediaLasting(30000);
    }

    /**
     * Runs after every test, passing or failing, so that no peer is left connected to a room that
     * a later test reuses by name.
     */
    @After
    public void leavePeers() {
        for (Room room : peerRooms) {
            room.disconnect();
        }
        // Runs the queued main-looper work, so the app's callbacks for the disconnects are
        // delivered before teardown.
        idle();
    }

    /** Job 17: Home menu, Group Video, two contacts; they get the push and the chat invitation, then join. */
    @Test
    public void videoConferenceFromHomeMenu() throws Exception {
        String bob = registerPeer("5550120002", "Bob");
        String cat = registerPeer("5550120003", "Cat");
        // The app user registers after both peers already exist, so both are in the phone book and
        // at the backend when the contact list loads.
        O2HomeActivity home = registerInApp("5550120001", "Ann", "Lee");

        click(home, R.id.imgMore);
        // Item 0 of the Home popup is Group Video. unreachableInviteesShowNotReachable picks item
        // 1, which leads to the audio conference screen.
        chooseMenuItem(0);
        O2SelectContactActivity select = awaitStarted(O2SelectContactActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("two contacts", () -> list.getAdapter().getItemCount() == 2);
        // A tap on a row selects that contact, so the loop picks both peers in list order.
        for (View row : rows(list)) {
            row.performClick();
        }
        click(select, R.id.imgAction);
        ActivityController<O2VideoConferenceActivity> screen = awaitStartedScreen(O2VideoConferenceActivity.class);
        O2VideoConferenceActivity conference = screen.get();

        // Any invitee gets the same push, so reading it from the second peer is enough to get the
        // room name.
        JSONObject push = awaitPush(cat);
        assertEquals("cvideo", push.getString("callType"));
        // toIdentity lists the picked identities comma-joined in selection order, here "bob,cat".
        assertEquals(bob + "," + cat, push.getString("toIdentity"));
        String room = push.getString("roomName");
        // The chat invitation lands in the one-to-one channel named by the app user's identity
        // followed by the peer's. awaitLastMessage returns only once the peer client has joined
        // it.
        JSONObject invitation = awaitLastMessage(chatClient(bob), "15550120001" + bob);
        assertEquals("CVC", invitation.getString("type"));
        assertEquals(room, invitation.getJSONObject("msg").getString("roomName"));

        joinRoom(bob, room, LocalAudioTrack.create(app, true), true);
        joinRoom(cat, room, LocalAudioTrack.create(app, true), true);
        // A hidden info panel on a tile means that participant's video is being shown.
        waitFor("both tiles show video", () -> conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.GONE
                && conference.findViewById(R.id.lnrCallInfo2).getVisibility() == View.GONE);
        assertEquals("Bob", text(conference, R.id.txtName1));
        assertEquals("Cat", text(conference, R.id.txtName2));

        // Tapping the first participant tile opens the full view, whose video toggle is then
        // switched off.
        click(conference, R.id.relParticipant1);
        click(conference, R.id.imgVideoOnOffFull);
        assertEquals(R.drawable.o2_video_off, icon(conference, R.id.imgVideoOnOffFull));
        // A pause and resume cycle must not add a renderer. Afterwards the local track is drawn
        // into the thumbnail alone and only once, so a duplicate or a leftover full-view renderer
        // fails the singleton comparison.
        screen.pause().resume();
        assertEquals(Collections.singletonList(conference.findViewById(R.id.thumbnail_video_view)),
                ((LocalVideoTrack) getField(conference, "localVideoTrack")).getRenderers());
    }

    /** Job 18: the voice icon of a group chat calls the other members; statuses follow them, network loss shows the controls. */
    @Test
    public void audioConferenceFromGroupChat() throws Exception {
        // The app user's identity: the registered mobile with a leading 1. It is needed before
        // registration to make the group and the channel names.
        String ann = "15550120101";
        String bob = registerPeer("5550120102", "Bob");
        String cat = registerPeer("5550120103", "Cat");
        // The first peer creates the group that includes the app user and the second peer, so it
        // shows on Home once the app user registers.
        createPeerGroup(chatClient(bob), "Bob", "Trip", ann, cat);
        O2HomeActivity home = registerInApp("5550120101", "Ann", "Lee");

        O2ChatActivity chat = openChat(home, "Trip");
        click(chat, R.id.imgVoiceCall);
        O2AudioConferenceActivity conference = awaitStarted(O2AudioConferenceActivity.class);
        JSONObject push = awaitPush(bob);
        assertEquals("caudio", push.getString("callType"));
        assertEquals(bob + "," + cat, push.getString("toIdentity"));
        String room = push.getString("roomName");
        // The voice invitation type is CAC and the video one CVC, checked in the second peer's
        // one-to-one channel.
        assertEquals("CAC", awaitLastMessage(chatClient(cat), ann + cat).getString("type"));
        RecyclerView grid = conference.findViewById(R.id.recycler_view_selected);
        // statuses gives "name status|" per tile. Before anyone joins, both tiles read Not
        // Connected.
        assertEquals("Bob Not Connected|Cat Not Connected|", statuses(grid));

        // The second peer's audio track is kept so the test can later mute it without leaving the
        // room.
        LocalAudioTrack catAudio = LocalAudioTrack.create(app, true);
        joinRoom(bob, room, LocalAudioTrack.create(app, true), false);
        Room catRoom = joinRoom(cat, room, catAudio, false);
        waitFor("both connected", () -> statuses(grid).equals("Bob Connected|Cat Connected|"));
        assertEquals(R.drawable.o2_speaker_on, icon(conference, R.id.imgSpeakerOnOff));
        // Disabling a published track must show as Muted on that tile, while the other tile stays
        // Connected.
        catAudio.enable(false);
        waitFor("Cat muted", () -> statuses(grid).equals("Bob Connected|Cat Muted|"));
        catRoom.disconnect();
        waitFor("Cat gone", () -> statuses(grid).equals("Bob Connected|Cat Disconnected|"));

        View controls = conference.findViewById(R.id.lnrCallOptions);
        // After seven idle seconds on the main looper the call controls have hidden themselves.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.GONE, controls.getVisibility());
        // Losing the network brings the controls back at once, with no extra idling.
        setOnline(false);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /** Job 19: a conference push rings with the caller's name; Accept joins the caller's room. */
    @Test
    public void conferencePushAcceptedJoinsTheRoom() throws Exception {
        String ann = "15550120201";
        String bob = registerPeer("5550120202", "Bob");
        String cat = registerPeer("5550120203", "Cat");
        registerInApp("5550120201", "Ann", "Lee");
        // The first peer's room is kept, so the test can disconnect it later and watch its tile
        // change.
        Room bobRoom = joinRoom(bob, "roomaccept", LocalAudioTrack.create(app, true), true);
        joinRoom(cat, "roomaccept", LocalAudioTrack.create(app, true), true);

        // The caller is given only by number, yet the picker must show the name stored for that
        // number in the phone book.
        O2ConferencePickerActivity picker = conferencePush("cvideo", "roomaccept", "1-5550120202", ann + "," + cat);
        assertTrue(visibleText(picker).contains("Group Video Invitation\n"));
        assertTrue(visibleText(picker).contains("Bob\n"));
        click(picker, R.id.imgAccept);
        O2VideoConferenceActivity conference = awaitStarted(O2VideoConferenceActivity.class);
        // Accepting both starts the video screen and finishes the picker.
        assertTrue(picker.isFinishing());

        waitFor("both tiles show video", () -> conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.GONE
                && conference.findViewById(R.id.lnrCallInfo2).getVisibility() == View.GONE);
        assertEquals("Bob", text(conference, R.id.txtName1));
        bobRoom.disconnect();
        // When the first peer leaves, its tile shows Disconnected and its info panel comes back
        // over the video.
        waitFor("Bob disconnected", () -> "Disconnected".equals(text(conference, R.id.txtStatus1))
                && conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.VISIBLE);
    }

    /** Reject and the 60 s timeout close the invitation, and a later invitation still rings. */
    @Test
    public void rejectedOrUnansweredInvitationLetsLaterOnesRing() throws Exception {
        String ann = "15550120301";
        registerPeer("5550120302", "Bob");
        registerInApp("5550120301", "Ann", "Lee");

        O2ConferencePickerActivity picker = conferencePush("caudio", "roomreject", "1-5550120302", ann);
        assertTrue(visibleText(picker).contains("Group Audio Invitation\n"));
        click(picker, R.id.imgReject);
        assertTrue(picker.isFinishing());
        // Rejecting must clear the running-call flag. If it stayed set, later invitations would
        // not open a picker.
        assertFalse(ChatManager.IS_CALL_RUNNING);

        O2ConferencePickerActivity unanswered = conferencePush("caudio", "roomwait", "1-5550120302", ann);
        // Sixty idle seconds with no answer close the picker on their own.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(unanswered.isFinishing());

        // The third push must still open a picker, which conferencePush waits for. That wait is
        // the check that a later invitation rings.
        conferencePush("cvideo", "roomlater", "1-5550120302", ann);
    }

    /** Join on an invitation bubble in a 1:1 chat enters the room named in it, listing its contacts (written with a dash or a plus). */
    @Test
    public void joinFromInvitationMessage() throws Exception {
        String ann = "15550120401";
        String bob = registerPeer("5550120402", "Bob");
        String cat = registerPeer("5550120403", "Cat");
        // The channel name puts the peer's identity first, the reverse of the order the app uses
        // when it sends an invitation itself.
        Channel oneToOne = createPeerChannel(chatClient(bob), bob + ann, "OTOBob-Ann", new JSONObject().put("topic", "chat"), ann);
        // The contacts list mixes three forms: a dashed number for the inviter, the bare identity
        // of the app user and a plus-prefixed identity for the second peer.
        sendAsPeer(oneToOne, "Bob : Voice Conference Invitation", new JSONObject().put("type", "CAC")
                .put("msg", new JSONObject().put("text", "Voice Conference Invitation").put("roomName", "roomjoin")
                        .put("contacts", "1-5550120402," + ann + ",+" + cat)).put("icon", ""));
        // Only the first peer joins the room, so the second must stay Not Connected on the grid.
        joinRoom(bob, "roomjoin", LocalAudioTrack.create(app, true), false);
        O2HomeActivity home = registerInApp("5550120401", "Ann", "Lee");

        O2ChatActivity chat = openChat(home, "Bob");
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // A one-element array lets the polling lambda hand the found view back to the test.
        View[] join = new View[1];
        waitFor("invitation bubble", () -> (join[0] = visibleIn(rows(messages), R.id.txtConferenceJoinOther)) != null);
        assertTrue(visibleText(chat).contains("Group Audio Invitation\n"));
        join[0].performClick();
        O2AudioConferenceActivity conference = awaitStarted(O2AudioConferenceActivity.class);

        RecyclerView grid = conference.findViewById(R.id.recycler_view_selected);
        // The grid lists both contacts from the invitation and leaves out the app user. The
        // plus-prefixed contact still appears under its name.
        waitFor("Bob connected", () -> statuses(grid).equals("Bob Connected|Cat Not Connected|"));
    }

    /** A video invitation that lists a contact with a plus shows that participant's video. */
    @Test
    public void videoContactWithPlusShowsTheirVideo() throws Exception {
        String ann = "15550120801";
        String bob = registerPeer("5550120802", "Bob");
        String cat = registerPeer("5550120803", "Cat");
        registerInApp("5550120801", "Ann", "Lee");
        joinRoom(bob, "roomplus", LocalAudioTrack.create(app, true), true);
        joinRoom(cat, "roomplus", LocalAudioTrack.create(app, true), true);
        click(conferencePush("cvideo", "roomplus", bob, ann + ",+" + cat), R.id.imgAccept);
        O2VideoConferenceActivity conference = awaitStarted(O2VideoConferenceActivity.class);
        waitFor("both tiles show video", () -> conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.GONE
                && conference.findViewById(R.id.lnrCallInfo2).getVisibility() == View.GONE);
    }

    /** Closing a connected conference screen gives the audio mode back; a denied permission is asked again with a reason. */
    @Test
    public void conferenceScreensRestoreAudioAndAskAgainForPermissions() throws Exception {
        String ann = "15550120901";
        String bob = registerPeer("5550120902", "Bob");
        registerInApp("5550120901", "Ann", "Lee");
        joinRoom(bob, "roomleave", LocalAudioTrack.create(app, true), true);
        // The same flow runs for the audio and the video screen, both joining the one room the
        // peer is in.
        for (String type : new String[] {"caudio", "cvideo"}) {
            click(conferencePush(type, "roomleave", bob, ann), R.id.imgAccept);
            Class<? extends O2CoreMaster> kind = type.equals("caudio") ? O2AudioConferenceActivity.class : O2VideoConferenceActivity.class;
            ActivityController<?> screen = awaitStartedScreen(kind);
            AudioManager audio = screen.get().getSystemService(AudioManager.class);
            waitFor("in the call", () -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
            // A full lifecycle teardown, then idle, so that all release work has run before the
            // audio mode is read.
            screen.pause().stop().destroy();
            idle();
            // The call type is the assertion message, so a failure names the screen that left the
            // mode in communication.
            assertEquals(type, AudioManager.MODE_NORMAL, audio.getMode());
        }

        // A voice conference asks for nothing when only the camera is denied.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Camera permission is denied here, but a voice conference must not request any
        // permission.
        click(conferencePush("caudio", "roomcam", bob, ann), R.id.imgAccept);
        ActivityController<O2AudioConferenceActivity> noCamera = awaitStartedScreen(O2AudioConferenceActivity.class);
        assertNull(shadowOf(noCamera.get()).getLastRequestedPermission());
        noCamera.pause().stop().destroy();

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone denied and a rationale wanted, each screen shows a reason toast and
        // asks again. The camera is still denied from before, so the video text names both.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        click(conferencePush("caudio", "roomask", bob, ann), R.id.imgAccept);
        ActivityController<O2AudioConferenceActivity> audioScreen = awaitStartedScreen(O2AudioConferenceActivity.class);
        assertEquals("The call needs the microphone", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(audioScreen.get()).getLastRequestedPermission());
        audioScreen.pause().stop().destroy();
        click(conferencePush("cvideo", "roomask", bob, ann), R.id.imgAccept);
        O2VideoConferenceActivity video = awaitStarted(O2VideoConferenceActivity.class);
        assertEquals("The call needs the camera and microphone", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(video).getLastRequestedPermission());
    }

    /** Group Video needs a pick and takes at most three; a fourth pick is refused with a message. */
    @Test
    public void videoPicksAreOneToThree() throws Exception {
        String[] peers = {registerPeer("5550120602", "Bob"), registerPeer("5550120603", "Cat"),
                registerPeer("5550120604", "Dan"), registerPeer("5550120605", "Eve")};
        O2HomeActivity home = registerInApp("5550120601", "Ann", "Lee");
        click(home, R.id.imgMore);
        chooseMenuItem(0);
        O2SelectContactActivity select = awaitStarted(O2SelectContactActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("four contacts", () -> list.getAdapter().getItemCount() == 4);

        // Earlier launches are cleared, so the next check sees only what a tap on the action with
        // no pick starts, which must be nothing.
        shadowOf(app).clearNextStartedActivities();
        click(select, R.id.imgAction);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Four taps: the first three are accepted and the fourth brings the refusal toast.
        for (int i = 0; i < 4; i++) {
            rows(list).get(i).performClick();
        }
        assertEquals("Max 4 users allowed. Try audio call", ShadowToast.getTextOfLatestToast());
        click(select, R.id.imgAction);
        O2VideoConferenceActivity conference = awaitStarted(O2VideoConferenceActivity.class);
        // IN_CONTACTS holds only the first three identities, comma-joined, showing that the
        // refused fourth pick was not added.
        assertEquals(peers[0] + "," + peers[1] + "," + peers[2], conference.getIntent().getStringExtra("IN_CONTACTS"));
    }

    /** When no invitee can get the push, the backend answers non-200 and the screen says "Not Reachable". */
    @Test
    public void unreachableInviteesShowNotReachable() throws Exception {
        // Passing false signs this user up without a device token, so the backend cannot push to
        // them. Their phone book row is therefore added by hand.
        signUpAtBackend("5550120502", "Dan", "", false);
        phoneBook.add(new String[] {"1", "Dan", "+15550120502"});
        O2HomeActivity home = registerInApp("5550120501", "Ann", "Lee");

        click(home, R.id.imgMore);
        // Item 1 of the Home popup leads through contact selection to the audio conference screen.
        chooseMenuItem(1);
        O2SelectContactActivity select = awaitStarted(O2SelectContactActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("Dan listed", () -> list.getAdapter().getItemCount() == 1);
        rows(list).get(0).performClick();
        click(select, R.id.imgAction);
        O2AudioConferenceActivity conference = awaitStarted(O2AudioConferenceActivity.class);
        // The backend's non-200 answer to the invite must show up on the screen as Not Reachable.
        waitFor("Not Reachable", () -> visibleText(conference).contains("Not Reachable\n"));
    }

    /** Signs another user up at the backend, with a device token, and puts the number in the phone book. */
    private String registerPeer(String mobile, String name) throws Exception {
        String identity = signUpAtBackend(mobile, name, "", true);
        // The row id is the next one-based position. For example, the first peer in an empty book
        // gets "1", with name and number "+1" plus the mobile.
        phoneBook.add(new String[] {String.valueOf(phoneBook.size() + 1), name, "+1" + mobile});
        return identity;
    }

    /** Taps an item of the popup menu that is showing. */
    private void chooseMenuItem(int position) {
        // The first ListView inside the popup window that opened last.
        ListView menu = firstViewOfType(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        // performItemClick needs a row view, so one is built from the adapter. The position is
        // also passed as the item id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    /** The row views a list shows, after laying it out. */
    private static List<View> rows(RecyclerView list) {
        // Measuring and laying out at a fixed 1080 by 5000 pixels makes the RecyclerView create
        // child views for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Returns the first view with this id that is shown in any of the rows, or null if none is.
     * isShown also requires every ancestor to be visible.
     */
    private static View visibleIn(List<View> rows, int id) {
        for (View row : rows) {
            View view = row.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** "name status|" for each tile of the audio conference grid. */
    private static String statuses(RecyclerView grid) {
        StringBuilder text = new StringBuilder();
        // The order follows the grid's child order, so the expected strings depend on how the
        // adapter orders participants.
        for (View row : rows(grid)) {
            text.append(((TextView) row.findViewById(R.id.txtName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.txtStatus)).getText()).append('|');
        }
        return text.toString();
    }

    /** Taps the Home row of the chat that shows this name and returns the chat screen. */
    private O2ChatActivity openChat(O2HomeActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        View[] row = new View[1];
        waitFor("chat " + name + " on Home", () -> {
            for (View view : rows(list)) {
                TextView title = view.findViewById(R.id.txtName);
                // contentEquals compares styled text by its characters. The loop does not break,
                // so the last matching row wins.
                if (title != null && name.contentEquals(title.getText())) {
                    row[0] = view;
                }
            }
            return row[0] != null;
        });
        // The click goes to the row's frmMain child, not to the row itself.
        row[0].findViewById(R.id.frmMain).performClick();
        return awaitStarted(O2ChatActivity.class);
    }

    /** Delivers a conference push to the app as FCM would and returns the invitation screen it opens. */
    private O2ConferencePickerActivity conferencePush(String callType, String room, String from, String to) {
        Map<String, String> data = new HashMap<>();
        data.put("callType", callType);
        data.put("roomName", room);
        data.put("fromIdentity", from);
        data.put("toIdentity", to);
        // deliverPush hands the data map to the app as a received message. The picker it opens is
        // awaited and returned.
        deliverPush(data);
        return awaitStarted(O2ConferencePickerActivity.class);
    }

    /** The attributes of the last message of a channel, once the client is a member and it has one. */
    private JSONObject awaitLastMessage(ChatClient client, String channelName) {
        JSONObject[] found = new JSONObject[1];
        waitFor("message in " + channelName, () -> {
            // Each poll sends a new channel lookup. Its callbacks may fill the slot on a later
            // poll, so the loop repeats until they have.
            client.getChannels().getChannel(channelName, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    channel.getMessages().getLastMessages(1, new CallbackListener<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            // A message counts only if the channel has one and the client has
                            // already joined it. Otherwise the poll keeps going.
                            if (!messages.isEmpty() && channel.getStatus() == Channel.ChannelStatus.JOINED) {
                                found[0] = messages.get(0).getAttributes();
                            }
                        }
                    });
                }
            });
            return found[0] != null;
        });
        return found[0];
    }

    /** Joins the room as another client, publishing audio (and camera video) as the app does. */
    private Room joinRoom(String identity, String roomName, LocalAudioTrack audio, boolean video) throws Exception {
        // A null video track means audio only. The listener ignores events, because the state is
        // polled below.
        Room room = Video.connect(app, peerRoomOptions(identity, roomName, audio, video ? frontCamera() : null), new Room.Listener() {
            @Override
            public void onConnected(Room room) {
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
            }

            @Override
            public void onParticipantConnected(Room room, Participant participant) {
            }

            @Override
            public void onParticipantDisconnected(Room room, Participant participant) {
            }

            @Override
            public void onRecordingStarted(Room room) {
            }

            @Override
            public void onRecordingStopped(Room room) {
            }
        });
        // The room is recorded before the wait, so leavePeers disconnects it even if connecting
        // times out.
        peerRooms.add(room);
        waitFor(identity + " in the room", () -> room.getState() == RoomState.CONNECTED);
        return room;
    }
}
