/*
 * Exercises Home, Contacts, user info and profile under Robolectric, with peers signed up at the
 * backend and acting through their own chat clients. Most tests register Ann with register(),
 * which keeps Home's controller in homeScreen so tests can pause and resume Home around the
 * screens it opens. Conversations are seeded with conversation(), and rows() re-lays out the list
 * on each poll until the row texts match exactly. Tests that point DOMAIN_NAME at an address with
 * no server, or clear the active network, put both back in finally blocks so later steps reach the
 * real backend.
 */
package com.prisalin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalin.chat.ChatManager;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.twilio.chat.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, contacts, user info and profile (jobs 4, 5, 12, 13, 22, 23 and the Home part of 24). */
public class HomeAndContactsTest extends AppTestBase {

    /** Home as the last register() left it, to pause and resume it as Android would. */
    private ActivityController<O2HomeActivity> homeScreen;

    @Test
    public void contactsListAppUsersFirstAndOthersWithInvite() throws Exception {
        // The final true argument marks Bob as a real app user; the Bob and Cy sign-ups in
        // GroupsTest pass false.
        signUpAtBackend("5550080101", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Zed Smith", "555-008-9999"});
        // Bob is stored with a country code and dashes, yet he is listed as an app user, so his
        // number is matched despite the formatting.
        phoneBook.add(new String[] {"2", "Bob Peer", "+1 555-008-0101"});
        O2HomeActivity home = register("5550080100", "Ann");

        O2ContactActivity contacts = awaitNext(home, O2ContactActivity.class);
        // Bob is listed before Zed even though Zed was added first: app users come first.
        List<View> rows = rows(contacts, R.id.txtName, "Bob Peer", "Zed Smith");
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.imgLogo).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.btnInvite).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.btnInvite).getVisibility());
    }

    @Test
    public void inviteOpensTheSmsAppWithTheDownloadLink() throws Exception {
        phoneBook.add(new String[] {"1", "Zed Smith", "555-008-9998"});
        O2HomeActivity home = register("5550080200", "Ann");
        O2ContactActivity contacts = awaitNext(home, O2ContactActivity.class);

        rows(contacts, R.id.txtName, "Zed Smith").get(0).findViewById(R.id.btnInvite).performClick();
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number is passed exactly as stored in the phone book, dashes included.
        assertEquals("smsto:555-008-9998", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://app-download.example"));
    }

    @Test
    public void searchFromHomeOpensTheChatAtTheMatch() throws Exception {
        String bob = signUpAtBackend("5550080301", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550080301"});
        String[] texts = new String[30];
        for (int i = 0; i < texts.length; i++) {
            // Index 0 gets the searched text and 1 to 29 get Note 1 to Note 29, so the match is
            // the oldest of 30 messages.
            texts[i] = i == 0 ? "Lunch at noon?" : "Note " + i;
        }
        conversation(bob, "15550080300", texts);
        O2HomeActivity home = register("5550080300", "Ann");
        onlyRow(home);

        click(home, R.id.imgSearch);
        ((SearchView) home.item_search.getActionView()).setQuery("NOON", false);
        View row = rows(home, R.id.txtMessage, "Bob Peer : Lunch at noon?").get(0);

        row.findViewById(R.id.frmMain).performClick();
        O2ChatActivity chat = awaitNext(home, O2ChatActivity.class);
        // The main looper is advanced one second on each poll so delayed scrolling runs. Showing
        // the match while Note 29, the newest message, is absent proves the chat opened at the
        // match, not at the end.
        waitFor("the chat at the match", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return visibleText(chat).contains("Lunch at noon?");
        });
        assertFalse(visibleText(chat).contains("Note 29"));
    }

    @Test
    public void swipingAHomeRowDeletesTheConversation() throws Exception {
        String bob = signUpAtBackend("5550080401", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550080401"});
        conversation(bob, "15550080400", "Hello Ann");
        O2HomeActivity home = register("5550080400", "Ann");
        View row = onlyRow(home);

        swipeLeft(row);
        assertTrue(((SwipeRevealLayout) row).isOpened());
        row.findViewById(R.id.relDeleteChat).performClick();
        tapYes();
        waitFor("the deleted toast", () -> "Chat deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // With no texts given, rows waits until the list is empty.
        rows(home, R.id.txtName);
    }

    @Test
    public void blockAndUnblockFromUserInfo() throws Exception {
        String bob = signUpAtBackend("5550080501", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550080501"});
        Channel channel = conversation(bob, "15550080500", "Hello Ann");
        O2HomeActivity home = register("5550080500", "Ann");

        onlyRow(home).findViewById(R.id.frmMain).performClick();
        ActivityController<O2ChatActivity> chatScreen = awaitNextScreen(home, O2ChatActivity.class);
        O2ChatActivity chat = chatScreen.get();
        click(chat, R.id.imgProfilePic);
        // The chat is paused as Android does when another screen covers it, and resumed when the
        // user returns.
        chatScreen.pause();
        O2UserInfoActivity info = awaitNext(chat, O2UserInfoActivity.class);
        // The info screen's own content is searched through its decor view.
        assertEquals(bob, text(info.getWindow().getDecorView(), R.id.txtPhoneNumber));
        TextView button = info.findViewById(R.id.btnBLock);
        assertEquals("BLOCK", button.getText().toString());

        button.performClick();
        tapYes();
        waitFor("the blocked toast", () -> "Bob Peer has been blocked.".equals(ShadowToast.getTextOfLatestToast()));
        // blockInfo holds the blocker's identity, a dash, then the blocked one: Ann first here,
        // while a block by Bob puts Bob first.
        assertEquals("15550080500-" + bob, channel.getAttributes().getString("blockInfo"));
        waitFor("UNBLOCK", () -> "UNBLOCK".equals(button.getText().toString()));
        click(info, R.id.imgBack);
        chatScreen.resume();
        assertTrue(visibleText(chat).contains("You blocked this user"));
        // Blocking also hides the voice call button in the chat.
        assertEquals(View.GONE, chat.findViewById(R.id.imgVoiceCall).getVisibility());

        click(chat, R.id.imgProfilePic);
        info = awaitNext(chat, O2UserInfoActivity.class);
        click(info, R.id.btnBLock);
        tapYes();
        waitFor("the unblocked toast", () -> "Bob Peer has been unblocked.".equals(ShadowToast.getTextOfLatestToast()));
        // Unblocking stores an empty string rather than removing the key.
        assertEquals("", channel.getAttributes().getString("blockInfo"));
        // The button is looked up again on the new info screen opened by this second tap.
        TextView unblocked = info.findViewById(R.id.btnBLock);
        waitFor("BLOCK", () -> "BLOCK".equals(unblocked.getText().toString()));
    }

    @Test
    public void profileEditSaveNewAvatarOnHomeAndLogout() throws Exception {
        O2HomeActivity home = register("5550080600", "Ann");
        ImageView avatar = home.findViewById(R.id.imgProfilePic);
        Drawable before = avatar.getDrawable();
        // The picked photo is 16 px wide, so the avatar must not already be 16 px wide for the
        // later check to prove a change.
        assertTrue(before == null || before.getIntrinsicWidth() != 16);
        click(home, R.id.imgProfilePic);
        O2ProfileActivity profile = next(home, O2ProfileActivity.class);
        // Home is paused while the profile covers it, so the resume below runs its refresh.
        homeScreen.pause();
        assertEquals("Version 1.0", text(profile, R.id.txtVersion));

        ((EditText) profile.findViewById(R.id.edtFirstName)).setText("Annie");
        pickPictureFromGallery(profile, R.id.imgProfilePic, 16, 16);
        click(profile, R.id.btnSave);
        waitFor("the saved toast", () -> "Profile Updated Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences prefs = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences();
        assertEquals("Annie", prefs.getString("firstName", ""));
        // The avatar must point at an uploaded file under the backend's files path.
        assertTrue(prefs.getString("userAvatar", "").startsWith(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "files/"));

        click(profile, R.id.imgBack);
        homeScreen.resume();
        // The picked photo is 16 px wide; the avatar shown before was not it.
        waitFor("the new avatar on Home", () -> avatar.getDrawable() != before && avatar.getDrawable().getIntrinsicWidth() == 16);

        click(home, R.id.imgProfilePic);
        profile = next(home, O2ProfileActivity.class);
        click(profile, R.id.imgLogout);
        tapYes();
        // peek leaves the intent in place for next() to take as the login screen, and the
        // clear-task flag removes the screens behind it.
        assertTrue((shadowOf(profile).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        next(profile, O2LoginActivity.class);
        // The default x would come back for a missing key, so the empty result shows logout stored
        // an empty name.
        assertEquals("", prefs.getString("firstName", "x"));
        // Logout also drops the chat client.
        assertNull(SmartApplication.get().getBasicClient().getChatClient());
    }

    @Test
    public void contactJoinPushNotifiesAndOpensHome() throws Exception {
        register("5550080700", "Ann");
        Map<String, String> data = new HashMap<>();
        data.put("type", "contactjoin");
        data.put("data", "Bob Peer joined O2");
        deliverPush(data);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The join push is posted under notification id 5000.
        Notification notification = shadowOf(notifications).getNotification(5000);
        assertEquals("Bob Peer joined O2", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(O2HomeActivity.class.getName(), open.getComponent().getClassName());
        // Opening Home from the notification's intent clears that notification.
        Robolectric.buildActivity(O2HomeActivity.class, open).setup();
        assertNull(shadowOf(notifications).getNotification(5000));
    }

    @Test
    public void homeShowsRetryOfflineAndConnectsWhenTheNetworkReturns() throws Exception {
        register("5550080800", "Ann");
        // The app is closed; it is opened again from the launcher with no network: the connectivity
        // service reports none and no server can be reached.
        homeScreen.pause().stop().destroy();
        SmartApplication.get().getBasicClient().shutdown();
        ChatManager.getInstanceFresh();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast tells the app's connectivity listeners that the network is gone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String domain = SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME;
        SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = "http://127.0.0.1:1/o2/ws/index.php/";
        O2HomeActivity home;
        try {
            home = next(Robolectric.buildActivity(O2SplashActivity.class).setup().get(), O2HomeActivity.class);
            View retry = home.findViewById(R.id.txtReTry);
            // Retry shows at once, before the failed login ends, and stays visible after the
            // loader goes.
            assertEquals(View.VISIBLE, retry.getVisibility());
            waitFor("the login error", () -> home.findViewById(R.id.img_home_loader).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, retry.getVisibility());
        } finally {
            // The domain and network are put back even if the offline checks fail, and the
            // broadcast lets the app see the network again.
            SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = domain;
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        click(home, R.id.txtReTry);
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_home_loader).getVisibility());
        // Half a second of main looper time lets the retry's login start before the poll.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor("Retry to go", () -> home.findViewById(R.id.txtReTry).getVisibility() == View.GONE);
        assertNotNull(SmartApplication.get().getBasicClient().getChatClient());
        // The network check reads the restored active network.
        assertTrue(SmartUtils.isNetworkAvailable());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void contactsSearchByNameOrDigitsAndAddingAContactSyncsIt() throws Exception {
        signUpAtBackend("5550080901", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Zed Smith", "555-008-9997"});
        phoneBook.add(new String[] {"2", "Bob Peer", "15550080901"});
        phoneBook.add(new String[] {"3", "Amy Stone", "555-008-9996"});
        O2HomeActivity home = register("5550080900", "Ann");
        O2ContactActivity contacts = awaitNext(home, O2ContactActivity.class);
        // Order is app users first, then the others in phone-book order: Zed before Amy.
        rows(contacts, R.id.txtName, "Bob Peer", "Zed Smith", "Amy Stone");

        click(contacts, R.id.imgSearch);
        SearchView search = (SearchView) contacts.item_search.getActionView();
        // Leading spaces and mixed case still match, so the query is trimmed and compared without
        // case; only Amy Stone contains sto.
        search.setQuery("  sTo", false);
        // Before the background sort ends, the list already shows only the match.
        assertEquals(Arrays.asList("Amy Stone"), shownNow(contacts));
        rows(contacts, R.id.txtName, "Amy Stone");
        // Digits match numbers: 15550080901 holds 0809, while Zed's 5550089997 and Amy's
        // 5550089996 do not.
        search.setQuery("0809", false);
        rows(contacts, R.id.txtName, "Bob Peer");
        search.setQuery("", false);
        rows(contacts, R.id.txtName, "Bob Peer", "Zed Smith", "Amy Stone");

        // The user adds a contact who has just joined; the contacts app returns the saved contact.
        signUpAtBackend("5550080902", "Cal", "Peer", true);
        click(contacts, R.id.lnrAddContact);
        ShadowActivity.IntentForResult insert = shadowOf(contacts).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
        // The new contact is in the phone book before the contacts app's result arrives, so
        // handling the result finds it.
        phoneBook.add(new String[] {"4", "Cal Peer", "15550080902"});
        shadowOf(contacts).receiveResult(insert.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/4")));
        // Cal is now an app user and lands among them, second after Bob, with the app-user logo
        // shown.
        List<View> rows = rows(contacts, R.id.txtName, "Bob Peer", "Cal Peer", "Zed Smith", "Amy Stone");
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.imgLogo).getVisibility());
    }

    @Test
    public void homeSearchWithoutMatchShowsNoRowAndBackClosesTheSearchFirst() throws Exception {
        String bob = signUpAtBackend("5550081001", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550081001"});
        conversation(bob, "15550081000", "Hello Ann");
        O2HomeActivity home = register("5550081000", "Ann");
        onlyRow(home);

        click(home, R.id.imgSearch);
        ((SearchView) home.item_search.getActionView()).setQuery("nothing like it", false);
        // A query with no match leaves the list empty.
        rows(home, R.id.txtName);

        // The first back press only closes the search; the idle lets the list refill.
        home.onBackPressed();
        idle();
        assertFalse(home.isFinishing());
        rows(home, R.id.txtName, "Bob Peer");
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aPeerBlockIsShownInUserInfoAndRefusesHomeCalls() throws Exception {
        String bob = signUpAtBackend("5550081101", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550081101"});
        Channel channel = conversation(bob, "15550081100", "Hello Ann");
        // Bob's identity first means Bob blocked Ann.
        done(l -> channel.setAttributes(new JSONObject().put("blockInfo", bob + "-15550081100"), l));
        O2HomeActivity home = register("5550081100", "Ann");

        View row = onlyRow(home);
        swipeLeft(row);
        row.findViewById(R.id.relVoiceCall).performClick();
        waitFor("the refusal", () -> "This user blocked you.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused call starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        row.findViewById(R.id.frmMain).performClick();
        O2ChatActivity chat = awaitNext(home, O2ChatActivity.class);
        assertTrue(visibleText(chat).contains("This user blocked you."));
        click(chat, R.id.imgProfilePic);
        O2UserInfoActivity info = awaitNext(chat, O2UserInfoActivity.class);
        TextView button = info.findViewById(R.id.btnBLock);
        assertEquals("Bob Peer blocked you.", button.getText().toString());
        // The button shows who blocked whom and cannot be pressed.
        assertFalse(button.isEnabled());

        done(l -> channel.setAttributes(new JSONObject().put("blockInfo", ""), l));
        // Clearing the attribute reaches the open info screen without reopening it.
        waitFor("the unblock to show", () -> "BLOCK".equals(button.getText().toString()) && button.isEnabled());
    }

    @Test
    public void profileSaveNeedsNamesAndAChangeAndKeepsTheProfileOnFailure() throws Exception {
        O2HomeActivity home = register("5550081200", "Ann");
        click(home, R.id.imgProfilePic);
        O2ProfileActivity profile = next(home, O2ProfileActivity.class);
        EditText first = profile.findViewById(R.id.edtFirstName);
        EditText last = profile.findViewById(R.id.edtLastName);

        first.setText(" ");
        click(profile, R.id.btnSave);
        // A first name of only a space counts as blank.
        assertEquals("First Name can't be blank.", ShadowToast.getTextOfLatestToast());
        first.setText("Ann");
        last.setText("");
        click(profile, R.id.btnSave);
        assertEquals("Last Name can't be blank.", ShadowToast.getTextOfLatestToast());
        // Unchanged names and no new photo: nothing is sent, so no loading dialog comes up.
        last.setText(" Lee ");
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(profile, R.id.btnSave);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A changed name with no server to reach: the wait ends and the stored profile stays.
        first.setText("Annie");
        String domain = SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME;
        SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = "http://127.0.0.1:1/o2/ws/index.php/";
        try {
            profile.findViewById(R.id.btnSave).performClick();
            // The dialog is read right after the tap, while the request to the address with no
            // server is still pending.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait instanceof ProgressDialog && wait.isShowing());
            waitFor("the wait to end", () -> !wait.isShowing());
        } finally {
            SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = domain;
        }
        // The failed save leaves the stored first name as it was.
        assertEquals("Ann", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", ""));
    }

    @Test
    public void aDeletedConversationLeavesSearchAndReturnsWithTheNextMessage() throws Exception {
        String bob = signUpAtBackend("5550081301", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550081301"});
        Channel channel = conversation(bob, "15550081300", "Hello Ann");
        O2HomeActivity home = register("5550081300", "Ann");
        View row = onlyRow(home);
        swipeLeft(row);
        row.findViewById(R.id.relDeleteChat).performClick();
        tapYes();
        rows(home, R.id.txtName);

        click(home, R.id.imgSearch);
        ((SearchView) home.item_search.getActionView()).setQuery("Hello", false);
        // The deleted conversation is also absent from search results.
        rows(home, R.id.txtName);
        home.onBackPressed();

        // A new message from Bob brings the row back with its text.
        sayAsPeer(channel, "Bob", "Are you there?");
        rows(home, R.id.txtMessage, "Bob Peer : Are you there?");
    }

    @Test
    public void contactsShowTheLastQueryTypedQuickly() throws Exception {
        signUpAtBackend("5550081401", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "15550081401"});
        phoneBook.add(new String[] {"2", "Amy Stone", "555-008-9995"});
        // i from 10 to 29 adds 20 app users numbered 5550081410 to 5550081429.
        for (int i = 10; i < 30; i++) {
            signUpAtBackend("55500814" + i, "Peer", "" + i, false);
            phoneBook.add(new String[] {"" + i, "Peer " + i, "155500814" + i});
        }
        // i from 100 to 699 adds 600 other contacts, 555-009-0100 to 555-009-0699, so each search
        // takes long enough to overlap the next.
        for (int i = 100; i < 700; i++) {
            phoneBook.add(new String[] {"" + i, "Zed " + i, "555-009-0" + i});
        }
        O2ContactActivity contacts = awaitNext(register("5550081400", "Ann"), O2ContactActivity.class);
        waitFor("the sorted list", () -> shownNow(contacts).indexOf("Bob Peer") == 0);

        click(contacts, R.id.imgSearch);
        SearchView search = (SearchView) contacts.item_search.getActionView();
        // Two queries are typed back to back, so the z search can still be running when amy
        // starts.
        search.setQuery("z", false);
        search.setQuery("amy", false);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The background pool must drain before the idle posts the searches' results; only the
        // last query's list may remain.
        waitFor("the searches", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
        assertEquals(Arrays.asList("Amy Stone"), shownNow(contacts));
    }

    @Test
    public void aPeerWhoseIdentityHoldsOursOpensFromHome() throws Exception {
        // Bob's identity 155500815001 begins with Ann's, 15550081500.
        String bob = signUpAtBackend("55500815001", "Bob", "Peer", true);
        phoneBook.add(new String[] {"1", "Bob Peer", "155500815001"});
        conversation(bob, "15550081500", "Hello Ann");
        O2HomeActivity home = register("5550081500", "Ann");
        waitFor("the row", () -> visibleText(home).contains("Hello Ann"));
        // Drops the Contacts screen that Home may have opened by itself.
        shadowOf(home).clearNextStartedActivities();

        RecyclerView list = home.findViewById(R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.frmMain).performClick();
        awaitNext(home, O2ChatActivity.class);
        // The channel opened is Bob's identity followed by Ann's, as conversation() names it.
        assertEquals(bob + "15550081500", ChatManager.getInstance().getCurrentChannel());
    }

    @Test
    public void anImageSharedFromTheAppsOwnFilesIsNotCopiedToPictures() throws Exception {
        register("5550081600", "Ann");
        File own = new File(app.getFilesDir(), "own.jpg");
        Files.write(own.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A missing folder counts as empty, so the lists can be compared either way.
        List<String> before = pictures.list() == null ? new ArrayList<>() : Arrays.asList(pictures.list());

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
        Robolectric.buildActivity(O2HomeActivity.class, share).setup();
        // Sharing a file from the app's own storage leaves the Pictures folder unchanged.
        assertEquals(before, pictures.list() == null ? new ArrayList<>() : Arrays.asList(pictures.list()));
    }

    // ---- helpers ----

    /** Registers the number as a user does, from the launcher to Home, and waits for the chat login. */
    private O2HomeActivity register(String mobileNo, String firstName) {
        homeScreen = registerInAppScreen(mobileNo, firstName, "Lee");
        O2HomeActivity home = homeScreen.get();
        // The loader going away marks the end of the chat login.
        waitFor("chat login", () -> home.findViewById(R.id.img_home_loader).getVisibility() == View.GONE);
        return home;
    }

    /** The peer opens a one-to-one channel with `me`, named as the app names it, and sends the texts, each at a later time. */
    private Channel conversation(String peer, String me, String... texts) throws Exception {
        // The unique name is peer followed by me, with a fixed friendly name, empty attributes and
        // me as the other member.
        Channel channel = createPeerChannel(chatClient(peer), peer + me, "OTOBob-Ann", new JSONObject(), me);
        for (String text : texts) {
            sayAsPeer(channel, "Bob", text);
            // A 2 ms pause gives each message a later time, so their order is fixed.
            Thread.sleep(2);
        }
        return channel;
    }

    /** Waits until the screen's list shows rows whose `id` views read `texts`, in order; returns them. */
    private static List<View> rows(Activity activity, int id, String... texts) {
        // The list is always the screen's recycler_view; id picks the label inside each row.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // Rows and texts are rebuilt on each poll, and the whole list must equal texts, so extra
        // rows also fail; empty texts wait for an empty list.
        waitFor(Arrays.toString(texts), () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            rows.clear();
            shown.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
                shown.add(text(list.getChildAt(i), id));
            }
            return shown.equals(Arrays.asList(texts));
        });
        return rows;
    }

    /** Lays the screen's list out once, without running what is due on the main thread; returns the names shown. */
    private static List<String> shownNow(Activity activity) {
        // Unlike rows, nothing is polled, so this shows the list exactly as it stands.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(text(list.getChildAt(i), R.id.txtName));
        }
        return shown;
    }

    /** Home's one conversation row; a Contacts screen that Home opened by itself is left unopened. */
    private static View onlyRow(O2HomeActivity home) {
        View row = rows(home, R.id.txtName, "Bob Peer").get(0);
        // Clearing drops the Contacts screen, so a test's next started screen is what it taps.
        shadowOf(home).clearNextStartedActivities();
        return row;
    }

    /** Drags the row from its right part to the left, as a finger does. */
    private static void swipeLeft(View row) {
        long time = SystemClock.uptimeMillis();
        // The touch stays at half the row's height.
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 440, y, 0));
        // Moves run from x 420 down to 100 in steps of 40, nine moves 10 ms apart, after a press
        // at 440.
        for (int x = 420; x >= 100; x -= 40) {
            time += 10;
            row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 100, y, 0));
        // The idle lets the reveal animation settle before the row's state is checked.
        idle();
    }
}
