/*
 * Lists the phone book with contacts that match an O2 contact by phone number placed first. It
 * offers an SMS invite for the other contacts, and opens chat, video or voice call screens for
 * matched contacts through ChatManager. Rows flow from ChatUtils' phone book into processContacts,
 * which tags matches and reorders rows on a background task, and then into the contacts field that
 * the RecyclerView adapter reads directly. A search toolbar, swapped in with a circular reveal on
 * API 21 and above, filters the phone book through applySearch on each query change. Saving a new
 * contact in the system editor starts a sync: the phone book is re-cached and uploaded to the
 * server, the users it returns become the O2 contacts, and the list is rebuilt.
 */
package com.prisalin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.prisalin.chat.ChatManager;
import com.prisalin.chat.ChatUtils;
import com.smart.caching.SmartCaching;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the O2CoreMaster hooks getLayoutID, initComponents, prepareViews, setActionListeners
 * and manageAppBar. prepareViews depends on the views looked up in initComponents, so that hook
 * has to run first.
 */
public class O2ContactActivity extends O2CoreMaster {

    private ImageView                               imgBack;
    private ImageView                               imgSearch;
    private LinearLayout                            lnrNewGroup;
    private LinearLayout                            lnrAddContact;
    private RecyclerView                            recyclerView;

    /**
     * The adapter reads the contacts field directly, so every reassignment of that field is
     * followed by notifyDataSetChanged.
     */
    private RecyclerViewAdapter                     recyclerViewAdapter;
    private LinearLayoutManager                     layoutManager;

    /**
     * AQuery helper bound to this activity, used by the adapter to load avatar images.
     */
    private AQuery                                  aQuery;
    private SmartCaching                            smartCaching;

    /**
     * Rows the list currently shows, indexed by adapter position. It is null until prepareViews
     * assigns it, and is later replaced by applySearch, by a finished processContacts task and
     * after a contact sync.
     */
    private ArrayList<ContentValues>                contacts;
    /**
     * Scratch lists filled by each processContacts task, one for rows matched to an O2 contact and
     * one for the rest. Only that task touches them.
     */
    private ArrayList<ContentValues>                o2contacts = new ArrayList<>();
    private ArrayList<ContentValues>                phoneContacts = new ArrayList<>();




    //region O_CONTACT ACTIVITY VARIABLE
    private static final int                    INSERT_CONTACT_REQUEST = 10;
    /**
     * INSERT_CONTACT_REQUEST tags the contact-editor launch so onActivityResult can recognise its
     * result. This extra, set to true, asks the contacts editor to return as soon as the new
     * contact is saved.
     */
    public static final String                  INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";
    /**
     * The normal toolbar and the search toolbar are swapped by visibility, so the search toolbar
     * replaces the normal one while a search is open.
     */
    Toolbar                                     toolbar;
    Toolbar                                     searchtollbar;
    /**
     * Menu inflated onto the search toolbar in setSearchToolbar. initSearchView reads the
     * SearchView from it, so it must be set first.
     */
    Menu search_menu;
    //endregion


    @Override
    public int getLayoutID() {
        return R.layout.o2_contacts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only looks up views and creates the AQuery helper; nothing is populated yet, and these
     * fields stay null until this runs.
     */
    @Override
    public void initComponents() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgSearch = (ImageView) findViewById(R.id.imgSearch);
        lnrNewGroup = (LinearLayout) findViewById(R.id.lnrNewGroup);
        lnrAddContact = (LinearLayout) findViewById(R.id.lnrAddContact);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        aQuery = new AQuery(this);


    }

    /**
     * Left empty: the toolbars come from this screen's layout and are handled in setSearchToolbar
     * and the listeners below.
     */
    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle drawerToggle) {

    }

    /**
     * Attaches the adapter before contacts is assigned; getItemCount returns 0 while the field is
     * null, so the list starts out empty. The phone-book rows are then handed to processContacts,
     * which reorders them off the main thread and notifies the adapter when done.
     */
    @Override
    public void prepareViews() {

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Tells the RecyclerView that adapter changes never alter its own size, so updates need no
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        contacts = ChatUtils.getPhoneBookContacts();

        processContacts(contacts);

        // Also assigns item_search, which the search button's listener uses.
        setSearchToolbar();


    }

    @Override
    public void setActionListeners() {

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Hides the main toolbar and brings in the search toolbar. On API 21+, where
        // ViewAnimationUtils has circular reveals, this is animated; on older versions it is a
        // plain visibility change. The search item is then expanded so the query field opens at
        // once.
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toolbar.setVisibility(View.GONE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Arguments: the reveal is centred one action button from the right edge, an
                    // overflow button is present, and the view is being shown.
                    circleReveal(R.id.searchtoolbar,1,true,true);

                } else {
                    searchtollbar.setVisibility(View.VISIBLE);
                }

                // item_search is set only when setSearchToolbar found the search toolbar;
                // otherwise it is null here.
                item_search.expandActionView();

            }
        });

        // Opens the system contact editor to insert a new contact. The result comes back to
        // onActivityResult under INSERT_CONTACT_REQUEST and, when a contact was saved, triggers
        // syncContact.
        lnrAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //-- Create new contact
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
                startActivityForResult(intent, INSERT_CONTACT_REQUEST);
                // Passing zero for both animations suppresses the transition between activities.
                overridePendingTransition(0, 0);

            }
        });

        lnrNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(O2ContactActivity.this, O2SelectContactActivity.class);
                // Passes NEW_GROUP under the IN_FROM key so the select-contact screen opens in its
                // new-group mode.
                intent.putExtra("IN_FROM", O2SelectContactActivity.NEW_GROUP);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // Keeps the keyboard hidden whenever the screen returns to the front, even if a field
            // had focus. Any failure here is only logged.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    //region METHOD TO CHECK WHETHER CURRENT CONTACT IS O2 CONTACT OR NOT
    private ContentValues getMatchContact(String number) {

        // Finds the O2 contact for a phone-book number field, which may hold several numbers
        // separated by commas. Each number is compared, in order, with countryCode plus mobileNo
        // of every O2 contact, and the first match wins; for "111,222", all O2 contacts are tried
        // against "111" before any is tried against "222". Returns null for a null or blank
        // number, when there are no O2 contacts, when nothing matches, or when anything throws.
        try {

            if (number == null || number.trim().length() <= 0) {
                return null;
            }

            if (ChatUtils.getO2Contacts() == null || ChatUtils.getO2Contacts().size() <= 0) {
                return null;
            }

            String[] arrNumber = number.split(",");

            for (int i = 0; i < arrNumber.length; i++) {

                for (int j = 0; j < ChatUtils.getO2Contacts().size(); j++) {

                    // The O2 number is stored in two fields; joined, they give the full number
                    // that processContacts also stores as the row's identity.
                    String cNumber = ChatUtils.getO2Contacts().get(j).getAsString("countryCode") +
                            ChatUtils.getO2Contacts().get(j).getAsString("mobileNo");

                    // PhoneNumberUtils.compare tolerates formatting differences such as spaces and
                    // dashes, so the phone-book formatting need not match the server's exactly.
                    if (PhoneNumberUtils.compare(arrNumber[i], cNumber)) {
                        return ChatUtils.getO2Contacts().get(j);
                    }

                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
    //endregion


    //region O_CONTACT SEARCHVIEW CODE
    public void setSearchToolbar() {

        // Wires the search toolbar: inflates its menu, makes its navigation icon close the search,
        // and makes collapsing the search item hide the toolbar again. If the layout has no
        // searchtoolbar, nothing is wired and item_search stays null.
        searchtollbar = (Toolbar) findViewById(R.id.searchtoolbar);

        if (searchtollbar != null) {

            searchtollbar.inflateMenu(R.menu.menu_search);  // Inflate the menu over the existing toolbar
            search_menu = searchtollbar.getMenu();
            searchtollbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Closes with the reverse reveal; circleReveal's end listener then shows the
                    // main toolbar and hides this one.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        circleReveal(R.id.searchtoolbar,1,true,false);
                    } else {
                        searchtollbar.setVisibility(View.GONE);
                        toolbar.setVisibility(View.VISIBLE);
                    }

                }
            });

            item_search = search_menu.findItem(R.id.action_filter_search);
            MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the expand go ahead.
                    return (true);
                }

                // Returning true lets the collapse go ahead; the toolbar swap mirrors the
                // navigation icon's handler.
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        circleReveal(R.id.searchtoolbar,1,true,false);
                    } else {
                        toolbar.setVisibility(View.VISIBLE);
                        searchtollbar.setVisibility(View.GONE);
                    }

                    return (true);
                }
            });

            initSearchView();

        } else
            Log.d("toolbar", "setSearchToolbar: NULL");
    }

    MenuItem item_search;

    /**
     * Styles the SearchView held by the search menu item and routes every query change and submit
     * to applySearch. search_menu must already be inflated.
     */
    public void initSearchView() {

        final SearchView searchView = (SearchView) search_menu.findItem(R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchClose.setImageResource(R.drawable.ic_close);

        // search_src_text is the SearchView's own query field. It is looked up twice below: once
        // as an EditText for styling, and once as an AutoCompleteTextView for the cursor.
        EditText searchPlate = (EditText) searchView.findViewById(R.id.search_src_text);

        searchPlate.setTypeface(SmartApplication.REF_SMART_APPLICATION.FONT);
        searchPlate.setHint("Search..");
        searchPlate.setHintTextColor(getResources().getColor(R.color.o2TextColor1));
        searchPlate.setTextColor(getResources().getColor(R.color.white));

        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // TextView keeps its cursor drawable in the private field mCursorDrawableRes, which is
        // reached here by reflection. If the field is absent or inaccessible on a platform
        // version, the exception is logged and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }


        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    /**
                     * Called when the user submits the query. This could be due to
                     * a key press on the keyboard or due to pressing a submit
                     * button. The listener can override the standard behavior by
                     * returning true to indicate that it has handled the submit
                     * request. Otherwise return false to let the SearchView handle
                     * the submission by launching any associated intent.
                     *
                     * @param query the query text that is to be submitted
                     * @return true if the query has been handled by the listener, false
                     * to let the SearchView perform the default action.
                     */
                    @Override
                    public boolean onQueryTextSubmit(String query) {


                        callSearch(query);
                        searchView.clearFocus();
                        return true;
                    }

                    /**
                     * Called when the query text is changed by the user.
                     *
                     * @param newText the new content of the query text field.
                     * @return false if the SearchView should perform the default action
                     * of showing any suggestions if available, true if the action was
                     * handled by the listener.
                     */
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters on every keystroke, so each change starts a new processContacts
                        // task; the serial executor runs these tasks in order.
                        callSearch(newText);
                        return true;
                    }

                    // Both callbacks go through here, so submitting and typing filter the same
                    // way.
                    public void callSearch(String query) {
                        Log.i("query", "" + query);
                        applySearch(query);
                    }

                });


    }

    /**
     * Animates a view open or closed as a circle centred near its right edge, at the action button
     * given by posFromRight. The centre x is the view width, minus posFromRight button widths less
     * half a button, minus the overflow width when containsOverflow is set. For example, width
     * 1000 px, button 100 px, overflow 80 px and posFromRight 1 give 1000 - 50 - 80 = 870. That x
     * is also the radius, growing from 0 when showing and shrinking to 0 when hiding, over 220 ms.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void circleReveal(int viewID, int posFromRight, boolean containsOverflow, final boolean isShow) {

        final View myView = findViewById(viewID);

        int width = myView.getWidth();

        if (posFromRight > 0)
            width -= (posFromRight * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2);
        if (containsOverflow)
            width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);

        int cx = width;
        int cy = myView.getHeight() / 2;

        Animator anim;
        if (isShow)
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, (float) width);
        else
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, (float) width, 0);

        anim.setDuration(220);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the hide case needs cleanup: once the circle has closed, it puts the main
                // toolbar back and removes the search toolbar, so the view stays on screen while
                // the animation runs.
                if (!isShow) {
                    super.onAnimationEnd(animation);
                    toolbar.setVisibility(View.VISIBLE);
                    myView.setVisibility(View.GONE);

                }
            }
        });

        // make the view visible and start the animation
        if (isShow)
            myView.setVisibility(View.VISIBLE);

        // start the animation
        anim.start();

    }

    /**
     * While the search toolbar is showing, back closes the search instead of leaving the screen.
     * Once the search toolbar is hidden, back falls through to the default handling.
     */
    @Override
    public void onBackPressed() {

        if (searchtollbar.getVisibility() == View.VISIBLE) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                circleReveal(R.id.searchtoolbar,1,true,false);
            } else {
                searchtollbar.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
            // Collapsing clears the query, so the list shows every contact again.
            item_search.collapseActionView();

        } else
            super.onBackPressed();

    }

    /**
     * An empty query restores the full phone-book list. Otherwise a row is kept when its name
     * contains the trimmed query, ignoring case, or when its numberFiltered contains the query as
     * typed; " ann" keeps "Joanna", and "555" keeps any row whose filtered number holds those
     * digits. The unordered result is shown at once, and processContacts then moves O2 matches to
     * the front. A row with a null name or number throws inside the try, which is only logged, and
     * contacts keeps its previous rows.
     */
    private void applySearch(String query) {
        try {

            if (query.length() <= 0) {
                // This is a new list holding the same row objects, so the tags processContacts
                // writes also land on the rows ChatUtils holds.
                contacts = new ArrayList<>(ChatUtils.getPhoneBookContacts());
                recyclerViewAdapter.notifyDataSetChanged();
                processContacts(contacts);
                return;
            }

            ArrayList<ContentValues> filteredContacts = new ArrayList<>();

            for (int i = 0; i < ChatUtils.getPhoneBookContacts().size(); i++) {

                String name = ChatUtils.getPhoneBookContacts().get(i).getAsString("name");

                if (name.toLowerCase().contains(query.trim().toLowerCase()) || ChatUtils.getPhoneBookContacts().get(i).getAsString("numberFiltered").contains(query)) {
                    filteredContacts.add(ChatUtils.getPhoneBookContacts().get(i));
                }

            }

            contacts = filteredContacts;
            recyclerViewAdapter.notifyDataSetChanged();
            processContacts(contacts);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on a background thread and splits the given rows into O2 matches and plain phone
     * contacts, then stores them in the contacts field, O2 matches first, each group in its
     * incoming order. Example: [A (no match), B (match), C (no match)] becomes [B, A, C]. The
     * field is set and the adapter notified on the main thread in onPostExecute. The tasks run one
     * at a time, as they share the o2contacts and phoneContacts lists.
     */
    private void processContacts(final ArrayList<ContentValues> contacts){

        new AsyncTask<Void, Void, ArrayList<ContentValues>>() {
            @Override
            protected ArrayList<ContentValues> doInBackground(Void... params) {

                try {


                    ArrayList<ContentValues> finalContacts = new ArrayList<>();

                    // The same two lists serve every run, so they are emptied here before
                    // refilling.
                    o2contacts.clear();
                    phoneContacts.clear();

                    for (int i = 0; i < contacts.size(); i++) {

                        // The match reads ChatUtils' current O2 contacts, so a run started before
                        // uploadContacts replaces them sorts rows against the earlier set.
                        ContentValues contentValues = getMatchContact(contacts.get(i).getAsString("numberOriginal"));

                        if (contentValues != null) {

                            // The tags are written onto the row objects themselves. identity is
                            // the O2 contact's full number, which the adapter shows and passes to
                            // findChannel, and avatarURL feeds the profile image.
                            contacts.get(i).put("isO2Contact", "1");
                            contacts.get(i).put("identity", contentValues.getAsString("countryCode") + contentValues.getAsString("mobileNo"));
                            contacts.get(i).put("avatarURL", contentValues.getAsString("avatarURL"));
                            o2contacts.add(contacts.get(i));

                        } else {

                            phoneContacts.add(contacts.get(i));

                        }

                    }

                    finalContacts.addAll(o2contacts);
                    finalContacts.addAll(phoneContacts);

                    // The list is handed on only when the loop finishes; if any exception is
                    // thrown, the list shown stays as it was.
                    return finalContacts;

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<ContentValues> finalContacts) {
                super.onPostExecute(finalContacts);

                if (finalContacts != null)
                    O2ContactActivity.this.contacts = finalContacts;
                recyclerViewAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    /**
     * Only the contact-editor request is handled. A saved contact, meaning RESULT_OK with a
     * content URI, starts a full sync; a null data intent throws, and the catch only logs it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case INSERT_CONTACT_REQUEST:

                try {

                    if (resultCode == RESULT_OK) {
                        if (data.getData() != null) {
                            syncContact();
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                break;

        }

    }

    /**
     * Shows the loading dialog and asks ChatUtils for the phone book. The Person-list callback
     * turns each person into a row with id, name, numberFiltered and numberOriginal, the keys that
     * applySearch, processContacts and the adapter read. It stores those rows in the TBL_PHONEBOOK
     * cache table, then reloads ChatUtils' phone book from that table. The string callback hands
     * the serialized contacts and the timestamp on to uploadContacts.
     */
    private void syncContact() {

        SmartUtils.showLoadingDialog(this);

        ChatUtils.getContacts(this, new ChatUtils.PhoneBookListener() {
            @Override
            public void onContactLoaded(List<Person> contacts, String result) {

                if (contacts != null && contacts.size() > 0) {

                    ArrayList<ContentValues> cList = new ArrayList<>();

                    for (int i = 0; i < contacts.size(); i++) {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("id", contacts.get(i).getId());
                        contentValues.put("name", contacts.get(i).getName());
                        contentValues.put("numberFiltered", contacts.get(i).getPhoneNum());
                        contentValues.put("numberOriginal", contacts.get(i).getPhoneNumOriginal());
                        cList.add(contentValues);
                    }

                    try {

                        SmartCaching smartCaching = new SmartCaching(O2ContactActivity.this);
                        smartCaching.createOrInsertData(cList, false, "TBL_PHONEBOOK");

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                }

                // Runs even when there were no rows or the cache write failed, so ChatUtils gets
                // whatever the table currently holds.
                try {

                    SmartCaching smartCaching = new SmartCaching(O2ContactActivity.this);
                    ChatUtils.setPhoneBookContacts(smartCaching.getDataFromCache("TBL_PHONEBOOK"));

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onContactLoaded(String contacts, String lastUpdatedTimestamp) {
                uploadContacts(contacts, lastUpdatedTimestamp);
            }
        });

    }

    /**
     * Posts the contacts to the server as task syncContacts, with userID, the contacts string and
     * lastUpdatedTimestamp. On a 200 response, the data.contacts array is parsed and cached under
     * USERS. The parsed USERS rows then become ChatUtils' O2 contacts, the sync time is saved and
     * the list is rebuilt.
     */
    private void uploadContacts(String contact, String lastUpdatedTimestamp) {

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestMap = new HashMap<>();
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "sendOTP");
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);

        JSONObject params = new JSONObject();

        if(!lastUpdatedTimestamp.equals("0")){
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(Long.parseLong(lastUpdatedTimestamp));
            DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
        }

        try {

            params.put("task", "syncContacts");

            JSONObject taskData = new JSONObject();
            // A failure while filling taskData is swallowed, and the request goes out with
            // whatever keys were put so far. userID falls back to an empty string when none is
            // stored.
            try {

                taskData.put("userID", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userID", ""));
                taskData.put("contacts", contact);
                taskData.put("lastUpdatedTimestamp", lastUpdatedTimestamp);

            } catch (Throwable e) {
            }

            params.put("taskData", taskData);

        } catch (JSONException e) {
            e.printStackTrace();
        }



        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        requestMap.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isOldResponse, int statusCode) {

                // Only status 200 is acted on; any other status leaves the list as it is.
                if (statusCode == 200) {
                    try {

                        SmartCaching smartCaching = new SmartCaching(O2ContactActivity.this);
                        smartCaching.cacheResponse(response.getJSONObject("data").getJSONArray("contacts"), "USERS", false, new SmartCaching.OnResponseParsedListener() {
                            @Override
                            public void onParsed(HashMap<String, ArrayList<ContentValues>> data) {
                                try {

                                    SmartUtils.hideLoadingDialog();

                                    // Stored as milliseconds since the epoch, written as a string.
                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("lastContactSyncTimeStamp", String.valueOf(System.currentTimeMillis()));

                                    // Must come before the processContacts call below, because
                                    // getMatchContact reads these O2 contacts to tag rows.
                                    ChatUtils.setO2Contacts(data.get("USERS"));

                                    // The rebuild is posted to the main thread whichever thread
                                    // onParsed runs on, because adapter updates must happen there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            contacts = ChatUtils.getPhoneBookContacts();
                                            processContacts(contacts);
                                            // Shows the reloaded rows in their raw order at once;
                                            // the task's onPostExecute reorders them later.
                                            recyclerViewAdapter.notifyDataSetChanged();

                                        }
                                    });

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }

            // Empty: a failed request changes neither the list nor the stored contacts.
            @Override
            public void onResponseError() {

            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueueMultipart(requestMap, null, "", true);

    }

    /**
     * Opens the default SMS composer addressed to the number through an smsto: URI, with an
     * invitation to the app prefilled through the sms_body extra.
     */
    private void sendSMS(String number){

        Uri uri = Uri .parse("smsto:" + number);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", "Let's do a group Video call and chat on O Dark Mode app! it works from anywhere. You can download here : http://app-download.example");
        startActivity(sendIntent);
        overridePendingTransition(0, 0);

    }

    /**
     * Renders contacts rows as swipeable items. O2 rows show their identity, an avatar and a logo
     * that toggles the swipe layout, and tapping the row, video or voice area opens a channel.
     * Other rows show their first number and an invite button that opens the SMS composer, and
     * their swipe is locked.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Swipe helper, keyed in this adapter by each row's numberOriginal for its bind, lock,
         * unlock, open and close calls.
         */
        private final ViewBinderHelper binderHelper = new ViewBinderHelper();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_contact_list_item2, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);

            // Asks the helper to allow only one open item at a time.
            binderHelper.setOpenOnlyOne(true);

            return viewHolder;
        }

        /**
         * Resets what a recycled holder may still carry from its last row (invite button, logo,
         * placeholder image) before filling it. Click listeners are set again on each bind so that
         * each one closes over the current row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;

                final ContentValues row = contacts.get(position);

                viewHolder.btnInvite.setVisibility(View.GONE);
                viewHolder.imgLogo.setVisibility(View.GONE);

                viewHolder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);

                // Only rows that processContacts tagged with isO2Contact "1" count as O2 rows;
                // untagged rows lack the key, hence the containsKey check.
                if(row.containsKey("isO2Contact") && row.getAsString("isO2Contact").equals("1")){
                    viewHolder.txtName.setText(row.getAsString("name"));
                    viewHolder.txtPhoneNumber.setText(row.getAsString("identity"));



                    // AQuery loads the avatar with memory and file caching and the device width as
                    // target width. The callback puts the placeholder back when the download
                    // yields no bitmap.
                    aQuery.id(viewHolder.imgProfilePic).image(row.getAsString("avatarURL"), true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            super.callback(url, iv, bm, status);
                            if (bm == null) {
                                viewHolder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                            }
                        }
                    });

                    viewHolder.btnInvite.setVisibility(View.GONE);
                    viewHolder.imgLogo.setVisibility(View.VISIBLE);

                    binderHelper.unlockSwipe(row.getAsString("numberOriginal"));

                } else {

                    viewHolder.txtName.setText(row.getAsString("name"));
                    // numberOriginal may list several numbers separated by commas; only the first
                    // is shown and used for the invite.
                    viewHolder.txtPhoneNumber.setText(row.getAsString("numberOriginal").split(",")[0]);

                    viewHolder.btnInvite.setVisibility(View.VISIBLE);
                    viewHolder.imgLogo.setVisibility(View.GONE);

                    // Swipe is locked for non-O2 rows; their call buttons would do nothing anyway,
                    // because the handlers below check isO2Contact.
                    binderHelper.lockSwipe(row.getAsString("numberOriginal"));

                }

                viewHolder.btnInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        sendSMS(row.getAsString("numberOriginal").split(",")[0]);

                    }
                });

                viewHolder.imgLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The logo toggles this row's swipe layout between open and closed.
                        if (viewHolder.swipe_layout.isOpened())
                            binderHelper.closeLayout(row.getAsString("numberOriginal"));
                        else
                            binderHelper.openLayout(row.getAsString("numberOriginal"));

                    }
                });

                viewHolder.frmMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(row.containsKey("isO2Contact") && row.getAsString("isO2Contact").equals("1")){
                            // The row is disabled while findChannel runs, so repeated taps cannot
                            // start several lookups. It is re-enabled only on error, because
                            // success finishes the activity.
                            viewHolder.frmMain.setEnabled(false);
                            viewHolder.frmMain.setClickable(false);

                            SmartUtils.showLoadingDialog(O2ContactActivity.this);

                            // Looks up the chat channel for the contact's identity. On success the
                            // chat screen opens and this screen closes; on error the message
                            // appears in a snackbar.
                            ChatManager.getInstance().findChannel(row.getAsString("identity"), true, new StatusListener() {
                                @Override
                                public void onSuccess() {

                                    SmartUtils.hideLoadingDialog();

                                    Intent intent = new Intent(O2ContactActivity.this, O2ChatActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);

                                    finish();

                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);

                                    viewHolder.frmMain.setEnabled(true);
                                    viewHolder.frmMain.setClickable(true);

                                    SmartUtils.hideLoadingDialog();
                                    SmartUtils.showSnackBar(O2ContactActivity.this, errorInfo.toString(), Snackbar.LENGTH_LONG);
                                }
                            });
                        }

                    }
                });

                // Same flow as the row tap, but success opens the outgoing video call screen.
                viewHolder.relVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(row.containsKey("isO2Contact") && row.getAsString("isO2Contact").equals("1")){
                            viewHolder.relVideoCall.setEnabled(false);
                            viewHolder.relVideoCall.setClickable(false);

                            SmartUtils.showLoadingDialog(O2ContactActivity.this);

                            ChatManager.getInstance().findChannel(row.getAsString("identity"), true, new StatusListener() {
                                @Override
                                public void onSuccess() {

                                    SmartUtils.hideLoadingDialog();

                                    Intent intent = new Intent(O2ContactActivity.this, O2VideoOutgoingActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);

                                    finish();

                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);

                                    viewHolder.relVideoCall.setEnabled(true);
                                    viewHolder.relVideoCall.setClickable(true);

                                    SmartUtils.hideLoadingDialog();
                                    SmartUtils.showSnackBar(O2ContactActivity.this, errorInfo.toString(), Snackbar.LENGTH_LONG);
                                }
                            });
                        }
                    }
                });

                // Same flow as the row tap, but success opens the outgoing voice call screen.
                viewHolder.relVoiceCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(row.containsKey("isO2Contact") && row.getAsString("isO2Contact").equals("1")){

                            viewHolder.relVoiceCall.setEnabled(false);
                            viewHolder.relVoiceCall.setClickable(false);

                            SmartUtils.showLoadingDialog(O2ContactActivity.this);

                            ChatManager.getInstance().findChannel(row.getAsString("identity"), true, new StatusListener() {
                                @Override
                                public void onSuccess() {

                                    SmartUtils.hideLoadingDialog();

                                    Intent intent = new Intent(O2ContactActivity.this, O2AudioOutgoingActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);

                                    finish();

                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);

                                    viewHolder.relVoiceCall.setEnabled(true);
                                    viewHolder.relVoiceCall.setClickable(true);

                                    SmartUtils.hideLoadingDialog();
                                    SmartUtils.showSnackBar(O2ContactActivity.this, errorInfo.toString(), Snackbar.LENGTH_LONG);
                                }
                            });
                        }

                    }
                });

                // Binds the swipe layout under the row's numberOriginal, the same key used by the
                // lock, unlock, open and close calls above.
                binderHelper.bind(viewHolder.swipe_layout, row.getAsString("numberOriginal"));
            }
        }

        @Override
        public int getItemCount() {
            // contacts is assigned in prepareViews only after the adapter is attached, so the list
            // counts as empty until then.
            return (null != contacts ? contacts.size() : 0);
        }

        /**
         * Holds the item's subviews, looked up once per inflated item so that binding does not
         * search the view tree again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private View view;
            private FrameLayout frmMain;
            private SwipeRevealLayout swipe_layout;
            private RelativeLayout relVoiceCall;
            private RelativeLayout relVideoCall;
            private RoundedImageView imgProfilePic;
            private SmartTextView txtName;
            private SmartTextView txtTime;
            private SmartTextView txtPhoneNumber;
            private SmartButton btnInvite;
            private ImageView imgLogo;

            public ViewHolder(View itemView) {
                super(itemView);

                view = itemView;
                frmMain = (FrameLayout) itemView.findViewById(R.id.frmMain);
                swipe_layout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_layout);
                relVoiceCall = (RelativeLayout) itemView.findViewById(R.id.relVoiceCall);
                relVideoCall = (RelativeLayout) itemView.findViewById(R.id.relVideoCall);
                imgProfilePic = (RoundedImageView) itemView.findViewById(R.id.imgProfilePic);
                txtName = (SmartTextView) itemView.findViewById(R.id.txtName);
                txtTime = (SmartTextView) itemView.findViewById(R.id.txtTime);
                txtPhoneNumber = (SmartTextView) itemView.findViewById(R.id.txtPhoneNumber);
                btnInvite = (SmartButton) itemView.findViewById(R.id.btnInvite);
                imgLogo = (ImageView) itemView.findViewById(R.id.imgLogo);

            }
        }
    }

}
