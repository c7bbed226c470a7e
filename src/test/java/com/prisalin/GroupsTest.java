/*
 * Drives the group screens under Robolectric. Ann is registered through the app, while Bob and Cy
 * are signed up at the backend, put in the phone book and act through their own chat clients. Each
 * test walks the screens by clicking views, taking the next started activity and polling
 * conditions with waitFor. It then checks both the screens and the channel state that Bob's client
 * sees: members, friendly name and attributes. The step helpers chain screens in the order the app
 * opens them, and row and textOf find list rows by the text they render.
 */
package com.prisalin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.framework.SmartApplication;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 21: create a group, and manage it from its group info screen. */
public class GroupsTest extends AppTestBase {

    @Test
    public void createGroupWithNameIconAndMembers() throws Exception {
        // Home opens Contacts by itself here because Ann has no chats yet. Each peer's chat client
        // in this file is reached by the registered number with a leading 1, so 5550020002 becomes
        // 15550020002.
        O2ContactActivity contacts = awaitNext(threeUsers("5550020001", "5550020002", "5550020003"), O2ContactActivity.class);
        ChatClient bob = chatClient("15550020002");

        // Two selected members plus Ann as creator give the three channel members asserted at the
        // end of the test.
        O2CreateGroupActivity create = selectMembers(contacts, "Bob", "Cy");
        pickPicture(create, R.id.imgGroupPic);
        // The picture's upload fails with no server to reach; the button comes back for a retry.
        ((EditText) create.findViewById(R.id.edtGroupName)).setText("Trip");
        // The real domain is kept so it can be put back; the swapped address has no server, so the
        // icon upload fails and the screen must re-enable its action button.
        String domain = SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME;
        SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = "http://127.0.0.1:1/o2/ws/index.php/";
        click(create, R.id.imgAction);
        waitFor("the button again", () -> create.findViewById(R.id.imgAction).isEnabled());
        // The domain is restored before the real creation, so the upload now succeeds and the icon
        // check below can compare against this same prefix.
        SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME = domain;
        // The picture picked earlier is still used here, so the retry path keeps the chosen icon.
        O2ChatActivity chat = createGroup(create, "Trip");

        // The screen text is passed as the assertion message, so a failure shows what the chat
        // actually displayed.
        assertTrue(visibleText(chat), visibleText(chat).contains("Group Created by you"));
        Channel group = groupNamed(bob, "Trip");
        // Ann plus Bob and Cy: 3 members.
        assertEquals(3, group.getMembers().getMembersList().size());
        // The icon stored in the channel attributes must be an uploaded file under the backend's
        // files path, not a local path.
        assertTrue(group.getAttributes().getString("groupIcon").startsWith(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "files/"));
    }

    @Test
    public void manageGroupAsMemberAndAsOwner() throws Exception {
        O2HomeActivity home = threeUsers("5550021001", "5550021002", "5550021003");
        ChatClient bob = chatClient("15550021002");
        // Bob creates Club with Ann's and Cy's identities, so Ann is a member but not the owner.
        Channel club = createPeerGroup(bob, "Bob", "Club", "15550021001", "15550021003");

        // Ann, a member of Bob's group, exits it.
        click(awaitNext(home, O2ContactActivity.class), R.id.imgBack);
        // The back press leaves the Contacts screen that Home opened on its own; the Club row only
        // shows once Bob's group reaches Ann's list.
        waitFor("the Club row", () -> visibleText(home).contains("Club"));
        row(home, R.id.recycler_view, "Club").findViewById(R.id.frmMain).performClick();
        O2ChatActivity clubChat = awaitNext(home, O2ChatActivity.class);
        // Waiting for the creation line makes sure the chat has loaded before its header is used.
        awaitText(clubChat, "Group Created by Bob");
        O2GroupInfoActivity clubInfo = groupInfo(clubChat);
        // The same button reads Exit Group for a member and Delete Group for the owner, as checked
        // near the end of this test.
        assertTrue(visibleText(clubInfo).contains("Exit Group"));
        click(clubInfo, R.id.btnExitDeleteGroup);
        tapYes();
        awaitToast("Group Left Successfully");
        // Leaving drops the member count from 3 to 2 on Bob's copy of the channel.
        assertEquals(2, club.getMembers().getMembersList().size());
        awaitText(clubChat, "you left the Group");
        awaitText(clubChat, "You left this group");
        // A left group's row no longer opens the chat; tapping it only shows a toast.
        row(home, R.id.recycler_view, "Club").findViewById(R.id.frmMain).performClick();
        awaitToast("You left this group");

        // Ann creates her own group with Bob and manages it as its owner.
        click(home, R.id.fabAddContactGroup);
        // The floating button leads to Contacts, from which selectMembers starts the new group
        // with Bob only.
        O2ChatActivity chat = createGroup(selectMembers(next(home, O2ContactActivity.class), "Bob"), "Trip");
        O2GroupInfoActivity info = groupInfo(chat);
        Channel trip = groupNamed(bob, "Trip");

        ((EditText) info.findViewById(R.id.edtGroupName)).setText("Trip 2");
        // The action icon on the info screen saves the edited subject.
        click(info, R.id.imgAction);
        awaitToast("Group Subject Updated successfully");
        // The rename is seen by Bob's client, not only on Ann's screen.
        assertEquals("Trip 2", trip.getFriendlyName());

        pickPicture(info, R.id.imgGroupPic);
        awaitToast("Group Icon Updated successfully");
        assertTrue(trip.getAttributes().getString("groupIcon").startsWith(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "files/"));

        // The member picker is started for a result. Robolectric does not run it, so the test
        // builds it from the same intent and then hands its result code and data back to the info
        // screen.
        click(info, R.id.imgAddContact);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        O2SelectContactActivity select = Robolectric.buildActivity(O2SelectContactActivity.class, pick).setup().get();
        // Bob is already a member, so only Cy is offered.
        assertTrue(visibleText(select).contains("Cy") && !visibleText(select).contains("Bob"));
        row(select, R.id.recycler_view, "Cy").performClick();
        click(select, R.id.imgAction);
        shadowOf(info).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        awaitToast("Member Added successfully");
        assertEquals(3, trip.getMembers().getMembersList().size());
        // Ann, Bob and the newly added Cy make 3 participants.
        assertEquals("Participants : 3", text(info, R.id.txtParticipantCount));
        awaitText(chat, "Cy added");

        // Both taps go to views inside Cy's row in the participants list, and the removal still
        // needs the confirmation below.
        View cy = row(info, R.id.recycler_view_selected, "Cy");
        cy.findViewById(R.id.imgLogo).performClick();
        cy.findViewById(R.id.relDelete).performClick();
        tapYes();
        // The expected text keeps the double space, since the toast is compared for exact
        // equality.
        awaitToast("Member removed  successfully");
        assertEquals(2, trip.getMembers().getMembersList().size());
        awaitText(chat, "Cy removed");

        assertTrue(visibleText(info).contains("Delete Group"));
        click(info, R.id.btnExitDeleteGroup);
        tapYes();
        awaitToast("Group Deleted Successfully");
        // Deleting the group finishes the info screen, and the chat behind it shows the deletion
        // line.
        assertTrue(info.isFinishing());
        awaitText(chat, "You deleted this group");
    }

    @Test
    public void aGroupNeedsANameAndAMember() throws Exception {
        O2ContactActivity contacts = awaitNext(threeUsers("5550022001", "5550022002", "5550022003"), O2ContactActivity.class);
        click(contacts, R.id.lnrNewGroup);
        O2SelectContactActivity select = next(contacts, O2SelectContactActivity.class);
        // Earlier screens are dropped, so the null check below sees only what this tap starts.
        clearStarted(select);
        click(select, R.id.imgAction);
        assertNull("nothing selected, nothing started", shadowOf(select).getNextStartedActivity());

        O2CreateGroupActivity create = selectMembers(contacts, "Bob");
        click(create, R.id.imgAction);
        assertEquals("Please enter group name", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edtGroupName)).setText("   ");
        click(create, R.id.imgAction);
        // A name of only spaces is refused with the same message as an empty one.
        assertEquals("Please enter group name", ShadowToast.getTextOfLatestToast());

        // Removing the only member brings the count to 0, so the name check passes and the member
        // check fails next.
        row(create, R.id.recycler_view_selected, "Bob").findViewById(R.id.imgRemove).performClick();
        assertTrue(visibleText(create).contains("Participants : 0"));
        ((EditText) create.findViewById(R.id.edtGroupName)).setText("Trip");
        click(create, R.id.imgAction);
        assertEquals("At least 1 contact must be selected.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void leftRemovedOrDeletedGroupsDoNotOpenFromHome() throws Exception {
        O2HomeActivity home = threeUsers("5550023001", "5550023002", "5550023003");
        ChatClient bob = chatClient("15550023002");
        Channel club = createPeerGroup(bob, "Bob", "Club", "15550023001", "15550023003");
        Channel band = createPeerGroup(bob, "Bob", "Band", "15550023001", "15550023003");
        click(awaitNext(home, O2ContactActivity.class), R.id.imgBack);

        // The MR message names the removed identity in its members field, and Home shows the text
        // Member Removed on the row.
        JSONObject removed = new JSONObject().put("type", "MR").put("msg", new JSONObject().put("text", "Member Removed").put("members", "15550023001"));
        // Sent before the removal, while Ann still belongs to Club, so her Home row receives it.
        sendAsPeer(club, "Bob : Member Removed", removed);
        // The result is not awaited here; the test waits on Home's rows instead.
        club.getMembers().remove(club.getMembers().getMember("15550023001"), new StatusListener() {
            @Override
            public void onSuccess() {
            }
        });
        sendAsPeer(band, "Bob : Group Deleted", new JSONObject().put("type", "GD").put("msg", new JSONObject().put("text", "Group Deleted")));
        band.destroy(new StatusListener() {
            @Override
            public void onSuccess() {
            }
        });

        waitFor("both rows", () -> visibleText(home).contains("Member Removed") && visibleText(home).contains("Group Deleted"));
        // Clearing makes the final null check cover only the two row taps.
        clearStarted(home);
        row(home, R.id.recycler_view, "Club").findViewById(R.id.frmMain).performClick();
        awaitToast("You are not a member of this group");
        row(home, R.id.recycler_view, "Band").findViewById(R.id.frmMain).performClick();
        awaitToast("Group was deleted");
        // Neither tap opened a chat.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---- steps ----

    /**
     * Registers Bob and Cy at the backend, puts them in the phone book, and registers Ann through
     * the app; returns her Home (which opens Contacts, as she has no chats yet).
     */
    private O2HomeActivity threeUsers(String ann, String bob, String cy) throws Exception {
        signUpAtBackend(bob, "Bob", "", false);
        signUpAtBackend(cy, "Cy", "", false);
        phoneBook.add(new String[] {"1", "Bob", bob});
        phoneBook.add(new String[] {"2", "Cy", cy});
        // Bob and Cy are signed up first, so registration finds them as app users in the phone
        // book.
        return registerInApp(ann, "Ann", "Lee");
    }

    /** Contacts -> New group -> tap each name -> the action icon. */
    private static O2CreateGroupActivity selectMembers(O2ContactActivity contacts, String... names) {
        click(contacts, R.id.lnrNewGroup);
        O2SelectContactActivity select = next(contacts, O2SelectContactActivity.class);
        for (String name : names) {
            row(select, R.id.recycler_view, name).performClick();
            // Idling after each tap lets the selection settle before the next row is tapped.
            idle();
        }
        click(select, R.id.imgAction);
        return next(select, O2CreateGroupActivity.class);
    }

    private static O2ChatActivity createGroup(O2CreateGroupActivity create, String name) {
        ((EditText) create.findViewById(R.id.edtGroupName)).setText(name);
        // Stale started screens are dropped, so the chat awaited next is the one this tap starts.
        clearStarted(create);
        click(create, R.id.imgAction);
        return awaitNext(create, O2ChatActivity.class);
    }

    /** The chat header opens the group info screen. */
    private static O2GroupInfoActivity groupInfo(O2ChatActivity chat) {
        click(chat, R.id.lnrHeader);
        return next(chat, O2GroupInfoActivity.class);
    }

    /** Forgets the screens started so far (the app keeps one list for all activities). */
    private static void clearStarted(Activity activity) {
        // getNextStartedActivity removes the entry it returns, so the empty loop drains the list
        // until it yields null.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop it
        }
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared, so an identical toast still showing from earlier
        // would pass at once.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void awaitText(Activity activity, String text) {
        waitFor(text, () -> visibleText(activity).contains(text));
    }

    /** Taps the picture view and picks a file from the gallery that the chooser offers. */
    private void pickPicture(Activity activity, int pictureView) throws Exception {
        // The gallery pick uses a 64 by 48 picture, and the returned chooser must be the very next
        // screen the activity started.
        Intent chooser = pickPictureFromGallery(activity, pictureView, 64, 48);
        assertEquals(chooser, shadowOf(activity).getNextStartedActivity());
    }

    /** The row of a list that shows this text. */
    private static View row(Activity activity, int list, String text) {
        RecyclerView recycler = activity.findViewById(list);
        // A fixed 1080 by 1920 layout makes the RecyclerView create its children; only rows that
        // fit are searched.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            // Matching is by substring on the first row found, so a text that appears in several
            // rows selects the topmost.
            if (textOf(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row " + text + " in " + visibleText(activity));
    }

    private static String textOf(View view) {
        // Depth first, each TextView's text is appended with a newline, and edit fields count too,
        // so a row's text covers all of its labels.
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    // ---- the other users ----

    /** The channel with this name among the client's channels. */
    private static Channel groupNamed(ChatClient client, String name) {
        // A one-slot array lets the callbacks set a result that the poll below reads.
        Channel[] group = new Channel[1];
        client.getChannels().getUserChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
            @Override
            public void onSuccess(Paginator<ChannelDescriptor> page) {
                // Only the items of the first page are looked at; if two channels share the name,
                // the last callback to arrive wins.
                for (ChannelDescriptor descriptor : page.getItems()) {
                    descriptor.getChannel(new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(Channel channel) {
                            if (name.equals(channel.getFriendlyName())) {
                                group[0] = channel;
                            }
                        }
                    });
                }
            }
        });
        waitFor("group " + name, () -> group[0] != null);
        return group[0];
    }
}
