package com.prisalin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.prisalin.chat.ChatManager;
import com.prisalin.chat.FCMListenerService;
import com.smart.framework.SmartApplication;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17 to 19: audio and video conferences. The app's user registers through the app; the other
 * users sign up at the backend and take part as clients of the chat and video stand-ins.
 */
public class ConferenceTest extends AppTestBase {

    private final List<Room> peerRooms = new ArrayList<>();
    private final List<ChatClient> peerChats = new ArrayList<>();
    private final StringBuffer out = new StringBuffer();
    private PrintStream stdout;

    /** The ringback and ringtone the screens play are sounds this device can play. */
    @Before
    public void knowSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void leavePeers() {
        for (Room room : peerRooms) {
            room.disconnect();
        }
        for (ChatClient client : peerChats) {
            client.shutdown();
        }
        if (stdout != null) {
            System.setOut(stdout);
        }
        idle();
    }

    /** Job 17: Home menu, Group Video, two contacts; they get the push and the chat invitation, then join. */
    @Test
    public void videoConferenceFromHomeMenu() throws Exception {
        String bob = registerPeer("5550120002", "Bob");
        String cat = registerPeer("5550120003", "Cat");
        O2HomeActivity home = registerApp("5550120001", "Ann");
        capturePushes();

        click(home, R.id.imgMore);
        chooseMenuItem(0);
        O2SelectContactActivity select = awaitStarted(O2SelectContactActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("two contacts", () -> list.getAdapter().getItemCount() == 2);
        for (View row : rows(list)) {
            row.performClick();
        }
        click(select, R.id.imgAction);
        O2VideoConferenceActivity conference = awaitStarted(O2VideoConferenceActivity.class);

        JSONObject push = awaitPush(cat);
        assertEquals("cvideo", push.getString("callType"));
        assertEquals(bob + "," + cat, push.getString("toIdentity"));
        String room = push.getString("roomName");
        JSONObject invitation = awaitLastMessage(chatClient(bob), "15550120001" + bob);
        assertEquals("CVC", invitation.getString("type"));
        assertEquals(room, invitation.getJSONObject("msg").getString("roomName"));

        joinRoom(bob, room, LocalAudioTrack.create(app, true), true);
        joinRoom(cat, room, LocalAudioTrack.create(app, true), true);
        waitFor("both tiles show video", () -> conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.GONE
                && conference.findViewById(R.id.lnrCallInfo2).getVisibility() == View.GONE);
        assertEquals("Bob", text(conference, R.id.txtName1));
        assertEquals("Cat", text(conference, R.id.txtName2));
    }

    /** Job 18: the voice icon of a group chat calls the other members; statuses follow them, network loss shows the controls. */
    @Test
    public void audioConferenceFromGroupChat() throws Exception {
        String ann = "15550120101";
        String bob = registerPeer("5550120102", "Bob");
        String cat = registerPeer("5550120103", "Cat");
        Channel group = peerChannel(chatClient(bob), "GRP" + bob + System.currentTimeMillis(), "Trip",
                new JSONObject().put("members", ann + "," + cat).put("groupIcon", ""), ann, cat);
        send(group, "Bob : Group Created", new JSONObject().put("type", "GC")
                .put("msg", new JSONObject().put("text", "Group Created")).put("icon", ""));
        O2HomeActivity home = registerApp("5550120101", "Ann");
        capturePushes();

        O2ChatActivity chat = openChat(home, "Trip");
        click(chat, R.id.imgVoiceCall);
        O2AudioConferenceActivity conference = awaitStarted(O2AudioConferenceActivity.class);
        JSONObject push = awaitPush(bob);
        assertEquals("caudio", push.getString("callType"));
        assertEquals(bob + "," + cat, push.getString("toIdentity"));
        String room = push.getString("roomName");
        assertEquals("CAC", awaitLastMessage(chatClient(cat), ann + cat).getString("type"));
        RecyclerView grid = conference.findViewById(R.id.recycler_view_selected);
        assertEquals("Bob Not Connected|Cat Not Connected|", statuses(grid));

        LocalAudioTrack catAudio = LocalAudioTrack.create(app, true);
        joinRoom(bob, room, LocalAudioTrack.create(app, true), false);
        Room catRoom = joinRoom(cat, room, catAudio, false);
        waitFor("both connected", () -> statuses(grid).equals("Bob Connected|Cat Connected|"));
        catAudio.enable(false);
        waitFor("Cat muted", () -> statuses(grid).equals("Bob Connected|Cat Muted|"));
        catRoom.disconnect();
        waitFor("Cat gone", () -> statuses(grid).equals("Bob Connected|Cat Disconnected|"));

        View controls = conference.findViewById(R.id.lnrCallOptions);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.GONE, controls.getVisibility());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /** Job 19: a conference push rings with the caller's name; Accept joins the caller's room. */
    @Test
    public void conferencePushAcceptedJoinsTheRoom() throws Exception {
        String ann = "15550120201";
        String bob = registerPeer("5550120202", "Bob");
        String cat = registerPeer("5550120203", "Cat");
        registerApp("5550120201", "Ann");
        Room bobRoom = joinRoom(bob, "roomaccept", LocalAudioTrack.create(app, true), true);
        joinRoom(cat, "roomaccept", LocalAudioTrack.create(app, true), true);

        O2ConferencePickerActivity picker = conferencePush("cvideo", "roomaccept", "1-5550120202", ann + "," + cat);
        assertTrue(visibleText(picker).contains("Group Video Invitation\n"));
        assertTrue(visibleText(picker).contains("Bob\n"));
        click(picker, R.id.imgAccept);
        O2VideoConferenceActivity conference = awaitStarted(O2VideoConferenceActivity.class);
        assertTrue(picker.isFinishing());

        waitFor("both tiles show video", () -> conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.GONE
                && conference.findViewById(R.id.lnrCallInfo2).getVisibility() == View.GONE);
        assertEquals("Bob", text(conference, R.id.txtName1));
        bobRoom.disconnect();
        waitFor("Bob disconnected", () -> "Disconnected".equals(text(conference, R.id.txtStatus1))
                && conference.findViewById(R.id.lnrCallInfo1).getVisibility() == View.VISIBLE);
    }

    /** Reject and the 60 s timeout close the invitation, and a later invitation still rings. */
    @Test
    public void rejectedOrUnansweredInvitationLetsLaterOnesRing() throws Exception {
        String ann = "15550120301";
        registerPeer("5550120302", "Bob");
        registerApp("5550120301", "Ann");

        O2ConferencePickerActivity picker = conferencePush("caudio", "roomreject", "1-5550120302", ann);
        assertTrue(visibleText(picker).contains("Group Audio Invitation\n"));
        click(picker, R.id.imgReject);
        assertTrue(picker.isFinishing());
        assertFalse(ChatManager.IS_CALL_RUNNING);

        O2ConferencePickerActivity unanswered = conferencePush("caudio", "roomwait", "1-5550120302", ann);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(unanswered.isFinishing());

        conferencePush("cvideo", "roomlater", "1-5550120302", ann);
    }

    /** Join on an invitation bubble in a 1:1 chat enters the room named in it, listing its contacts. */
    @Test
    public void joinFromInvitationMessage() throws Exception {
        String ann = "15550120401";
        String bob = registerPeer("5550120402", "Bob");
        String cat = registerPeer("5550120403", "Cat");
        Channel oneToOne = peerChannel(chatClient(bob), bob + ann, "OTOBob-Ann", new JSONObject().put("topic", "chat"), ann);
        send(oneToOne, "Bob : Voice Conference Invitation", new JSONObject().put("type", "CAC")
                .put("msg", new JSONObject().put("text", "Voice Conference Invitation").put("roomName", "roomjoin")
                        .put("contacts", bob + "," + ann + "," + cat)).put("icon", ""));
        joinRoom(bob, "roomjoin", LocalAudioTrack.create(app, true), false);
        O2HomeActivity home = registerApp("5550120401", "Ann");

        O2ChatActivity chat = openChat(home, "Bob");
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        View[] join = new View[1];
        waitFor("invitation bubble", () -> (join[0] = visibleIn(rows(messages), R.id.txtConferenceJoinOther)) != null);
        assertTrue(visibleText(chat).contains("Group Audio Invitation\n"));
        join[0].performClick();
        O2AudioConferenceActivity conference = awaitStarted(O2AudioConferenceActivity.class);

        RecyclerView grid = conference.findViewById(R.id.recycler_view_selected);
        waitFor("Bob connected", () -> statuses(grid).equals("Bob Connected|Cat Not Connected|"));
    }

    /** Group Video needs a pick and takes at most three; a fourth pick is refused with a message. */
    @Test
    public void videoPicksAreOneToThree() throws Exception {
        String[] peers = {registerPeer("5550120602", "Bob"), registerPeer("5550120603", "Cat"),
                registerPeer("5550120604", "Dan"), registerPeer("5550120605", "Eve")};
        O2HomeActivity home = registerApp("5550120601", "Ann");
        click(home, R.id.imgMore);
        chooseMenuItem(0);
        O2SelectContactActivity select = awaitStarted(O2SelectContactActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("four contacts", () -> list.getAdapter().getItemCount() == 4);

        shadowOf(app).clearNextStartedActivities();
        click(select, R.id.imgAction);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        for (int i = 0; i < 4; i++) {
            rows(list).get(i).performClick();
        }
        assertEquals("Max 4 users allowed. Try audio call", ShadowToast.getTextOfLatestToast());
        click(select, R.id.imgAction);
        O2VideoConferenceActivity conference = awaitStarted(O2VideoConferenceActivity.class);
        assertEquals(peers[0] + "," + peers[1] + "," + peers[2], conference.getIntent().getStringExtra("IN_CONTACTS"));
    }

    /** When no invitee can get the push, the backend answers non-200 and the screen says "Not Reachable". */
    @Test
    public void unreachableInviteesShowNotReachable() throws Exception {
        JSONObject noDevice = new JSONObject().put("countryCode", "1").put("mobileNo", "5550120502")
                .put("firstName", "Dan").put("lastName", "");
        post(new JSONObject().put("task", "signup").put("taskData", noDevice));
        phoneBook.add(new String[] {"1", "Dan", "+15550120502"});
        O2HomeActivity home = registerApp("5550120501", "Ann");

        click(home, R.id.imgMore);
        chooseMenuItem(1);
        O2SelectContactActivity select = awaitStarted(O2SelectContactActivity.class);
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor("Dan listed", () -> list.getAdapter().getItemCount() == 1);
        rows(list).get(0).performClick();
        click(select, R.id.imgAction);
        O2AudioConferenceActivity conference = awaitStarted(O2AudioConferenceActivity.class);
        waitFor("Not Reachable", () -> visibleText(conference).contains("Not Reachable\n"));
    }

    /** Registers the app's own user through the app as RegistrationTest does and returns Home. */
    private O2HomeActivity registerApp(String mobile, String name) {
        O2SplashActivity splash = Robolectric.buildActivity(O2SplashActivity.class).setup().get();
        O2LoginActivity login = next(splash, O2LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtPhoneNo)).setText(mobile);
        click(login, R.id.btnConfirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        O2CodeVerificationActivity code = awaitNext(login, O2CodeVerificationActivity.class);
        ((OtpView) code.findViewById(R.id.otp_view)).setOTP(backend.lastOtp("1", mobile));
        click(code, R.id.btnConfirm);
        O2SignupActivity signup = awaitNext(code, O2SignupActivity.class);
        ((EditText) signup.findViewById(R.id.edtFirstName)).setText(name);
        ((EditText) signup.findViewById(R.id.edtLastName)).setText("Lee");
        click(signup, R.id.btnNext);
        return awaitNext(signup, O2HomeActivity.class);
    }

    /** Signs another user up at the backend, with a device token, and puts the number in the phone book. */
    private String registerPeer(String mobile, String name) throws Exception {
        JSONObject taskData = new JSONObject().put("countryCode", "1").put("mobileNo", mobile)
                .put("firstName", name).put("lastName", "").put("deviceToken", "device-" + mobile);
        post(new JSONObject().put("task", "signup").put("taskData", taskData));
        phoneBook.add(new String[] {String.valueOf(phoneBook.size() + 1), name, "+1" + mobile});
        return "1" + mobile;
    }

    /** Waits until an activity of this type was started (skipping any other), and starts it. */
    private <T extends Activity> T awaitStarted(Class<T> type) {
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
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Taps an item of the popup menu that is showing. */
    private void chooseMenuItem(int position) {
        ListView menu = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The row views a list shows, after laying it out. */
    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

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
        for (View row : rows(grid)) {
            text.append(((TextView) row.findViewById(R.id.txtName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.txtStatus)).getText()).append('|');
        }
        return text.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the Home row of the chat that shows this name and returns the chat screen. */
    private O2ChatActivity openChat(O2HomeActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        View[] row = new View[1];
        waitFor("chat " + name + " on Home", () -> {
            for (View view : rows(list)) {
                TextView title = view.findViewById(R.id.txtName);
                if (title != null && name.contentEquals(title.getText())) {
                    row[0] = view;
                }
            }
            return row[0] != null;
        });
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
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        return awaitStarted(O2ConferencePickerActivity.class);
    }

    /** Keeps what the backend prints, so the test sees the pushes it would deliver. */
    private void capturePushes() {
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                out.append((char) b);
            }
        }, true));
    }

    private JSONObject awaitPush(String identity) throws Exception {
        String prefix = "PUSH " + identity + " ";
        waitFor("push to " + identity, () -> out.indexOf(prefix) >= 0 && out.indexOf("\n", out.indexOf(prefix)) > 0);
        int start = out.indexOf(prefix) + prefix.length();
        return new JSONObject(out.substring(start, out.indexOf("\n", start)));
    }

    /** The attributes of the last message of a channel, once the client is a member and it has one. */
    private JSONObject awaitLastMessage(ChatClient client, String channelName) {
        JSONObject[] found = new JSONObject[1];
        waitFor("message in " + channelName, () -> {
            client.getChannels().getChannel(channelName, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    channel.getMessages().getLastMessages(1, new CallbackListener<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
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

    private ChatClient chatClient(String identity) throws Exception {
        String token = new JSONObject(get("token/?identity=" + identity)).getString("token");
        ChatClient[] client = new ChatClient[1];
        ChatClient.create(app, token, new ChatClient.Properties(), new CallbackListener<ChatClient>() {
            @Override
            public void onSuccess(ChatClient result) {
                client[0] = result;
            }
        });
        waitFor("chat client " + identity, () -> client[0] != null);
        peerChats.add(client[0]);
        return client[0];
    }

    /** A private channel the client creates and joins, with these other members, as the app names them. */
    private Channel peerChannel(ChatClient client, String uniqueName, String friendlyName, JSONObject attributes,
                                String... members) {
        Channel[] channel = new Channel[1];
        boolean[] joined = new boolean[1];
        client.getChannels().channelBuilder().withUniqueName(uniqueName).withFriendlyName(friendlyName)
                .withType(Channel.ChannelType.PRIVATE).withAttributes(attributes).build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel created) {
                        channel[0] = created;
                        created.join(new StatusListener() {
                            @Override
                            public void onSuccess() {
                                joined[0] = true;
                            }
                        });
                    }
                });
        waitFor("channel " + uniqueName, () -> joined[0]);
        for (String member : members) {
            channel[0].getMembers().addByIdentity(member, new StatusListener() {
                @Override
                public void onSuccess() {
                }
            });
        }
        idle();
        return channel[0];
    }

    private static void send(Channel channel, String body, JSONObject attributes) {
        boolean[] sent = new boolean[1];
        channel.getMessages().sendMessage(Message.options().withBody(body).withAttributes(attributes),
                new CallbackListener<Message>() {
                    @Override
                    public void onSuccess(Message message) {
                        sent[0] = true;
                    }
                });
        waitFor("message sent", () -> sent[0]);
    }

    /** Joins the room as another client, publishing audio (and camera video) as the app does. */
    private Room joinRoom(String identity, String roomName, LocalAudioTrack audio, boolean video) throws Exception {
        String token = new JSONObject(get("videoToken?identity=" + identity + "&roomName=" + roomName)).getString("token");
        ConnectOptions.Builder options = new ConnectOptions.Builder(token).roomName(roomName)
                .audioTracks(Collections.singletonList(audio));
        if (video) {
            options.videoTracks(Collections.singletonList(LocalVideoTrack.create(app, true,
                    new CameraCapturer(app, CameraCapturer.CameraSource.FRONT_CAMERA))));
        }
        Room room = Video.connect(app, options.build(), new Room.Listener() {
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
        peerRooms.add(room);
        waitFor(identity + " in the room", () -> room.getState() == RoomState.CONNECTED);
        return room;
    }

    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(domain() + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void post(JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(domain()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private static String domain() {
        return SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME;
    }
}
