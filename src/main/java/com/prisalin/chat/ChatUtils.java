/*
 * Holds process-wide static caches of app users and phone-book rows, and offers helpers that read
 * them. setO2Contacts stores the user list and rebuilds an avatar map keyed by country code plus
 * mobile number. getContacts reads the device contacts off the main thread and reports them to a
 * listener twice: first as Person objects, then as a joined number string. getMatchContactName
 * turns a number into a phone-book name. It needs setPhoneBookContacts to have been called first,
 * and otherwise returns the number unchanged.
 */
package com.prisalin.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.prisalin.Person;
import com.smart.framework.Constants;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatUtils implements Constants {

    /**
     * App users as rows with countryCode, mobileNo and avatarURL; null until setO2Contacts runs,
     * which callers use to mean the caches are not loaded.
     */
    private static ArrayList<ContentValues> o2Contacts;

    /**
     * Maps countryCode+mobileNo to avatarURL; for example "91" and "12345" give the key "9112345".
     * The last row with a given key wins.
     */
    private static HashMap<String, String> o2ContactsImages;

    /**
     * Phone-book rows, each holding a "name" and a comma-separated "numberOriginal";
     * getMatchContactName reads only these two.
     */
    private static ArrayList<ContentValues> phoneBookContacts;

    public static ArrayList<ContentValues> getO2Contacts() {
        return o2Contacts;
    }

    /**
     * The map is replaced before the loop, so a null list (size() throws, and the exception is
     * caught) leaves an empty map rather than the old one.
     */
    public static void setO2Contacts(ArrayList<ContentValues> o2Contacts) {
        try {
            ChatUtils.o2Contacts = o2Contacts;
            o2ContactsImages = new HashMap<String, String>();
            for (int i = 0; i < ChatUtils.o2Contacts.size(); i++) {
                o2ContactsImages.put(o2Contacts.get(i).getAsString("countryCode") + o2Contacts.get(i).getAsString("mobileNo"), o2Contacts.get(i).getAsString("avatarURL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<ContentValues> getPhoneBookContacts() {
        return phoneBookContacts;
    }

    public static void setPhoneBookContacts(ArrayList<ContentValues> phoneBookContacts) {
        ChatUtils.phoneBookContacts = phoneBookContacts;
    }

    public static HashMap<String,String> getO2ContactsImages() {
        return o2ContactsImages;
    }

    /**
     * Replaces the avatar map alone; the user list is not touched, so the two can drift apart.
     */
    public static void setO2ContactsImages(HashMap<String,String> o2ContactsImages) {
        ChatUtils.o2ContactsImages = o2ContactsImages;
    }

    /**
     * The last sync timestamp defaults to "0" when it has never been stored, and it is passed to
     * both callbacks. The List overload runs on the background thread, before the String overload
     * runs on the main thread.
     */
    public static void getContacts(final Activity context, final PhoneBookListener phoneBookListener) {
        try {
            final String timeStamp = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("lastContactSyncTimeStamp", "0");
            final AsyncTask<Void, Void, String> contactsAsyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        List<Person> contactList = SmartUtils.getContactList(context, timeStamp);
                        StringBuilder builder = new StringBuilder();
                        // Every number is followed by a comma, so two contacts "a" and "b" give
                        // "a,b,". No contacts gives "".
                        for (int i = 0; i < contactList.size(); i++) {
                            builder.append(contactList.get(i).getPhoneNum()).append(",");
                        }
                        phoneBookListener.onContactLoaded(contactList, timeStamp);
                        return builder.toString();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // On any failure the main-thread callback still fires, with "". If the failure
                    // came before the list callback, that callback never fires.
                    return "";
                }

                @Override
                protected void onPostExecute(String value) {
                    super.onPostExecute(value);
                    phoneBookListener.onContactLoaded(value, timeStamp);
                }
            };
            contactsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans rows in order and returns the name of the first row whose comma-separated numbers
     * loosely match contactNo under PhoneNumberUtils.compare. With no match, no cache or any
     * exception, it returns contactNo itself.
     */
    public static String getMatchContactName(String contactNo) {
        try {
            if (ChatUtils.getPhoneBookContacts() != null && ChatUtils.getPhoneBookContacts().size() > 0) {
                for (int i = 0; i < ChatUtils.getPhoneBookContacts().size(); i++) {
                    if (ChatUtils.getPhoneBookContacts().get(i).getAsString("numberOriginal").trim().length() > 0) {
                        String[] objects = ChatUtils.getPhoneBookContacts().get(i).getAsString("numberOriginal").split(",");
                        for (int j = 0; j < objects.length; j++) {
                            if (PhoneNumberUtils.compare(contactNo, objects[j])) {
                                return ChatUtils.getPhoneBookContacts().get(i).getAsString("name");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactNo;
    }

    /**
     * Receives the two results of getContacts; implementations must handle both overloads, and the
     * List one is not called on the main thread.
     */
    public interface PhoneBookListener {
        void onContactLoaded(String contacts, String timeStamp);

        void onContactLoaded(List<Person> contactList, String timeStamp);
    }
}
