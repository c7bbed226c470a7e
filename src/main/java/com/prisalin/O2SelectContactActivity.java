/*
 * Lets the user pick phone-book contacts who match a registered O2 contact, then hands the picks
 * to group creation, group editing or an audio or video conference, depending on the "IN_FROM"
 * mode. Setup reads the mode and the existing members, builds the matched list through
 * processContacts and binds two adapters. The main adapter shows the `contacts` list, and the
 * horizontal adapter shows `selectedContacts`. Both read and write the shared `selectionState` map
 * and go through addRemoveToSelectedContact, so the checkboxes and the chip strip stay in step. A
 * search toolbar is animated over the main toolbar and refilters `contacts` on every keystroke.
 */
package com.prisalin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prisalin.chat.ChatUtils;
import com.smart.caching.SmartCaching;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartCheckBox;
import com.smart.customviews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class O2SelectContactActivity extends O2CoreMaster {
	
	private ImageView imgBack, imgAction, imgSearch;
	private RecyclerView recyclerView, recycler_view_selected;
	private RecyclerViewAdapter recyclerViewAdapter;
	private RecyclerViewAdapterSelected recyclerViewAdapterSelected;
	private LinearLayoutManager layoutManager, layoutManagerSelected;
	/**
	 * `contacts` is the list the main adapter shows and is replaced on every search; `o2contacts`
	 * is cleared and refilled by processContacts; `selectedContacts` holds the picked rows in tap
	 * order and feeds the horizontal strip.
	 */
	private ArrayList<ContentValues> contacts, o2contacts = new ArrayList<ContentValues>(), selectedContacts = new ArrayList<ContentValues>();
	/**
	 * Keyed by the "identity" string, so a pick survives searches that rebuild `contacts`; a key
	 * mapped to false counts the same as an absent key.
	 */
	private HashMap<String, Boolean> selectionState = new HashMap<String, Boolean>();
	private SmartTextView txtTitle;
	private LinearLayout lnrSelected;
	Toolbar toolbar;

	private AQuery aQuery;
	private SmartCaching smartCaching;

	/**
	 * Mode taken from the "IN_FROM" extra; the default 0 matches none of the four mode constants,
	 * which leaves the title unchanged and makes the action button do nothing.
	 */
	int IN_FROM;
	/**
	 * Comma-joined identities of the current members, read only in EDIT_GROUP mode to hide people
	 * already in the group.
	 */
	String IN_CONTACTS;
	
	private static final int INSERT_CONTACT_REQUEST = 10;
	public static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED =
		"finishActivityOnSaveCompleted";

	/**
	 * The four modes set the title, the action icon, the selection limit and where the selection
	 * is sent.
	 */
	public static final int NEW_GROUP = 11;
	public static final int EDIT_GROUP = 12;
	public static final int VIDEO_CONFERENCE = 13;
	public static final int AUDIO_CONFERENCE = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutID() {
		return R.layout.o2_select_contacts;
	}
	
	@Override
	public void initComponents() {

		// Both extras must be read here because prepareViews and the click handlers branch on
		// them.
		IN_FROM = getIntent().getIntExtra("IN_FROM", 0);
		IN_CONTACTS = getIntent().getStringExtra("IN_CONTACTS");

		txtTitle = (SmartTextView) findViewById(R.id.txtTitle);
		recycler_view_selected = (RecyclerView) findViewById(R.id.recycler_view_selected);
		lnrSelected = (LinearLayout) findViewById(R.id.lnrSelected);
		imgAction = (ImageView) findViewById(R.id.imgAction);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		
		aQuery = new AQuery(this);
	}

	@Override
	public void prepareViews() {

		if(IN_FROM == NEW_GROUP) {
			txtTitle.setText("New Group");
		} else if(IN_FROM == EDIT_GROUP) {
			txtTitle.setText("Add Participants");
		} else if(IN_FROM == VIDEO_CONFERENCE) {
			txtTitle.setText("Group Video");
			imgAction.setImageResource(R.drawable.o2_video_icon);
		} else if(IN_FROM == AUDIO_CONFERENCE) {
			txtTitle.setText("Group Audio");
			imgAction.setImageResource(R.drawable.o2_call);
		}
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerViewAdapter = new RecyclerViewAdapter();

		// Loads the full phone book; processContacts then narrows it to O2 matches and stores the
		// result in the `contacts` field, which is why the adapter is attached only after this
		// call.
		contacts = ChatUtils.getPhoneBookContacts();

		processContacts(contacts);

		recyclerView.setAdapter(recyclerViewAdapter);

		layoutManagerSelected = new LinearLayoutManager(this);
		layoutManagerSelected.setOrientation(LinearLayoutManager.HORIZONTAL);
		// The selected strip starts empty; lnrSelected is shown only once
		// addRemoveToSelectedContact sees at least one pick.
		recycler_view_selected.setHasFixedSize(true);
		recycler_view_selected.setLayoutManager(layoutManagerSelected);
		recyclerViewAdapterSelected = new RecyclerViewAdapterSelected();
		recycler_view_selected.setAdapter(recyclerViewAdapterSelected);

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
		
		imgSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the main toolbar first so the search toolbar can take its place; on
				// Lollipop and later it is revealed with a circular animation, and earlier
				// versions simply switch visibility.
				toolbar.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					circleReveal(R.id.searchtoolbar,1,true,true);
				} else {
					searchtollbar.setVisibility(View.VISIBLE);
				}
				// Expanding the action view puts focus in the SearchView, so the user can type at
				// once.
				item_search.expandActionView();
			}
		});

		imgAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Edit mode returns the comma-joined identities to the caller through setResult;
				// this also happens with nothing picked, in which case the string is empty.
				if(IN_FROM == EDIT_GROUP) {
					Intent intent = new Intent();
					intent.putExtra("IN_SELECTED", getSelectedContacts());
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else if (IN_FROM == NEW_GROUP) {
					// New-group mode needs at least one pick and starts the create screen without
					// finishing, so the user can come back and change the selection.
					if (selectedContacts != null && selectedContacts.size() > 0) {
						Intent intent = new Intent(O2SelectContactActivity.this, O2CreateGroupActivity.class);
						intent.putExtra("IN_SELECTED", selectedContacts);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
				} else if (IN_FROM == VIDEO_CONFERENCE) {
					// Conference modes also pass the identity string as "IN_CONTACTS" and finish
					// this screen, so back navigation skips the picker.
					if (selectedContacts != null && selectedContacts.size() > 0) {
						Intent intent = new Intent(O2SelectContactActivity.this, O2VideoConferenceActivity.class);
						intent.putExtra("IN_SELECTED", selectedContacts);
						intent.putExtra("IN_CONTACTS", getSelectedContacts());
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				} else if (IN_FROM == AUDIO_CONFERENCE) {
					if (selectedContacts != null && selectedContacts.size() > 0) {
						Intent intent = new Intent(O2SelectContactActivity.this, O2AudioConferenceActivity.class);
						intent.putExtra("IN_SELECTED", selectedContacts);
						intent.putExtra("IN_CONTACTS", getSelectedContacts());
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns the first O2 contact whose countryCode plus mobileNo matches one of the
	 * comma-separated numbers in `phone`, trying the numbers in order, each against the whole O2
	 * list. PhoneNumberUtils.compare tolerates formatting differences, so "+44 20 7946 0000" can
	 * match a stored country code "+44" plus number "2079460000". Blank input, an empty O2 list,
	 * no match or any exception all give null.
	 */
	private ContentValues getMatchContact(String phone) {
		try{
			if(phone == null || phone.trim().length() <= 0) {
				return null;
			}
			if(ChatUtils.getO2Contacts() != null && ChatUtils.getO2Contacts().size() > 0) {

				String[] split = phone.split(",");

				for(int i =0; i < split.length; i++) {
					for(int a = 0; a < ChatUtils.getO2Contacts().size(); a++) {
						String toCompare = ChatUtils.getO2Contacts().get(a).getAsString("countryCode") + ChatUtils.getO2Contacts().get(a).getAsString("mobileNo");

						if(PhoneNumberUtils.compare(split[i], toCompare)) {
							return ChatUtils.getO2Contacts().get(a);
						}
					}
				}
			}
		} catch (Throwable e){
			e.printStackTrace();
		}

		return null;
	}

	MenuItem item_search;
	Menu search_menu;
	Toolbar searchtollbar;

	/**
	 * Wires the search toolbar: the back arrow and collapsing the search item both run the hide
	 * animation. If the toolbar view is missing, only a log line is written, and item_search and
	 * search_menu stay null.
	 */
	public void setSearchToolbar() {
		searchtollbar = (Toolbar) findViewById(R.id.searchtoolbar);
		if (searchtollbar != null) {
			searchtollbar.inflateMenu(R.menu.menu_search);
			search_menu=searchtollbar.getMenu();

			searchtollbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						circleReveal(R.id.searchtoolbar,1,true,false);
					} else {
						searchtollbar.setVisibility(View.GONE);
						toolbar.setVisibility(View.VISIBLE);
					}
				}
			});

			item_search = search_menu.findItem(R.id.action_filter_search);

			MenuItemCompat.setOnActionExpandListener(item_search,
				new MenuItemCompat.OnActionExpandListener() {
					// Collapsing also happens through onBackPressed, so hiding is done here once
					// for both routes as well as from the navigation arrow.
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							circleReveal(R.id.searchtoolbar,1,true,false);
						} else {
							toolbar.setVisibility(View.VISIBLE);
							searchtollbar.setVisibility(View.GONE);
						}

						return true; // Return true to collapse action view
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true; // Return true to expand action view
					}
				});

			initSearchView();

		} else
			Log.d("toolbar", "setSearchToolbar: NULL");

	}

	/**
	 * Styles the SearchView and sends every query change and submit to applySearch; it depends on
	 * search_menu being set by setSearchToolbar.
	 */
	public void initSearchView()
	{
		final SearchView searchView =
			(SearchView) search_menu.findItem(R.id.action_filter_search).getActionView();

		// Enable/Disable Submit button in the keyboard

		searchView.setSubmitButtonEnabled(false);

		// Change search close button image

		ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
		closeButton.setImageResource(R.drawable.ic_close);

		// set hint and the text colors

		EditText txtSearch = ((EditText)searchView.findViewById(R.id.search_src_text));
		txtSearch.setTypeface(SmartApplication.REF_SMART_APPLICATION.FONT);
		txtSearch.setHint("Search..");
		txtSearch.setHintTextColor(getResources().getColor(R.color.o2TextColor1));
		txtSearch.setTextColor(getResources().getColor(R.color.white));

		// set the cursor

		AutoCompleteTextView searchTextView =
			(AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
		try {
			// mCursorDrawableRes is a private TextView field with no public setter before newer
			// APIs, so reflection is used; if the field is missing, the exception is printed and
			// the default cursor stays.
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor); // sets the cursor drawable resource of the search text
		} catch (Exception e) {
			e.printStackTrace();
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {

				callSearch(s);
				// On submit, only the keyboard focus is dropped, because the list was already
				// filtered as the text changed.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {

				callSearch(s);
				return true;
			}

			public void callSearch(String query) {

				Log.i("query", "" + query);

				applySearch(query);
			}

		});

	}


	/**
	 * Animates the view as a circle centred at (width, height / 2), which is meant to sit under
	 * the search icon: growing from radius 0 to `width` to show it, shrinking back to 0 to hide
	 * it. On hide, the end listener restores the main toolbar and sets the view to GONE.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void circleReveal(int viewID, int posFromRight, boolean containsOverflow, final boolean isShow)
	{
		final View myView = findViewById(viewID);

		int width = myView.getWidth();

		// Moves the centre left by posFromRight button widths minus half a button, then by the
		// overflow width. For example, a 1080 px view with a 48 px button and a 36 px overflow
		// gives 1080 - (48 - 24) - 36 = 1020.
		if(posFromRight>0)
			width -= (posFromRight * getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material)) - (getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2);
		if(containsOverflow)
			width -= getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material);

		int cx = width;
		int cy = myView.getHeight() / 2;

		Animator anim;
		if(isShow)
			anim = android.view.ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, (float) width);
		else
			anim = android.view.ViewAnimationUtils.createCircularReveal(myView, cx, cy, (float) width, 0);

		anim.setDuration(220);

		// make the view invisible when the animation is done
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(!isShow)
				{
					super.onAnimationEnd(animation);
					toolbar.setVisibility(View.VISIBLE);
					myView.setVisibility(View.GONE);
				}
			}
		});

		// make the view visible and start the animation
		if(isShow)myView.setVisibility(View.VISIBLE);

		// start the animation
		anim.start();


	}

	/**
	 * An empty query rebuilds the list from a new copy of the full phone book. Otherwise it keeps
	 * entries whose lowercased name contains the trimmed, lowercased query, or whose
	 * "numberFiltered" contains the raw query. Either way processContacts then keeps only O2
	 * matches before the adapter is refreshed.
	 */
	private void applySearch(String query) {
		try {
			if(query.length() <= 0) {
				contacts = new ArrayList<>(ChatUtils.getPhoneBookContacts());

				processContacts(contacts);

				recyclerViewAdapter.notifyDataSetChanged();
				return;
			}

			ArrayList<ContentValues> temp = new ArrayList<>();
			for (int i = 0; i < ChatUtils.getPhoneBookContacts().size(); i++) {
				if (ChatUtils.getPhoneBookContacts().get(i).getAsString("name").toLowerCase()
					.contains(query.trim().toLowerCase())
					|| ChatUtils.getPhoneBookContacts().get(i).getAsString("numberFiltered")
					.contains(query)) {
					temp.add(ChatUtils.getPhoneBookContacts().get(i));
				}
			}

			// `contacts` is replaced only after the whole loop succeeds, so an exception while
			// matching leaves the previous list on screen.
			contacts = temp;
			processContacts(contacts);

			recyclerViewAdapter.notifyDataSetChanged();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// While the search toolbar is up, Back closes search instead of leaving the screen.
		if (searchtollbar.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				circleReveal(R.id.searchtoolbar,1,true,false);
			} else {
				searchtollbar.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);
			}
			// Collapsing clears the query, so the list shows every contact again.
			item_search.collapseActionView();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void manageAppBar(ActionBar supportActionBar, Toolbar toolbar, ActionBarDrawerToggle toggle) {
	}

	/**
	 * Lists the `contacts` rows with a checkbox. A tap toggles the pick in both `selectionState`
	 * and `selectedContacts`.
	 */
	private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_select_contact_list_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof ViewHolder) {
				final ViewHolder viewHolder = (ViewHolder) holder;
				final ContentValues row = contacts.get(position);
				// The placeholder is set before the AQuery load, so a recycled row never shows the
				// previous contact's avatar while the new one loads.
				viewHolder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);

				viewHolder.txtName.setText(row.getAsString("name"));
				viewHolder.txtPhoneNumber.setText(row.getAsString("identity"));

				aQuery.id(viewHolder.imgProfilePic).image(row.getAsString("avatarURL"), true, true, getDeviceWidth(), 0);

				// Checked state is always taken from `selectionState` by identity, never from the
				// view, so recycled rows and rows rebuilt by a search show the right box.
				if(selectionState.containsKey(row.getAsString("identity")) && selectionState.get(row.getAsString("identity"))){
					viewHolder.chkContact.setChecked(true);
				} else {
					viewHolder.chkContact.setChecked(false);
				}

				viewHolder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(selectionState.containsKey(row.getAsString("identity")) && selectionState.get(row.getAsString("identity"))){
							selectionState.put(row.getAsString("identity"), false);
							addRemoveToSelectedContact(row, true);
						} else {
							if (IN_FROM == VIDEO_CONFERENCE) {
								// Video mode accepts at most three picks: with three already
								// selected, the fourth tap shows a message and changes nothing.
								if (selectedContacts.size() >= 3) {
									SmartUtils.ting(O2SelectContactActivity.this, "Max 4 users allowed. Try audio call");
								} else {
									selectionState.put(row.getAsString("identity"), true);
									addRemoveToSelectedContact(row, false);
								}
							} else if(IN_FROM == AUDIO_CONFERENCE) {
								// Audio mode stops at nine picks in the same way.
								if (selectedContacts.size() >= 9) {
									SmartUtils.ting(O2SelectContactActivity.this, "Max 10 user allowed.");
								} else {
									selectionState.put(row.getAsString("identity"), true);
									addRemoveToSelectedContact(row, false);
								}
							} else {
								selectionState.put(row.getAsString("identity"), true);
								addRemoveToSelectedContact(row, false);
							}
						}
						// Redraws the whole list so this row's checkbox reflects the new
						// `selectionState` entry.
						recyclerViewAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return contacts != null ? contacts.size() : 0;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			private View view;
			private RoundedImageView imgProfilePic;
			private SmartTextView txtName;
			private SmartTextView txtTime;
			private SmartTextView txtPhoneNumber;
			private SmartCheckBox chkContact;
			public ViewHolder(View view) {
				super(view);
				this.view = view;

				imgProfilePic = (RoundedImageView) view.findViewById(R.id.imgProfilePic);
				txtName = (SmartTextView) view.findViewById(R.id.txtName);
				txtTime = (SmartTextView) view.findViewById(R.id.txtTime);
				txtPhoneNumber = (SmartTextView) view.findViewById(R.id.txtPhoneNumber);
				chkContact = (SmartCheckBox) view.findViewById(R.id.chkContact);
			}
		}
	}

	/**
	 * Keeps only entries with an O2 match and writes "isO2Contact", "identity" (country code plus
	 * mobile number) and "avatarURL" into those ContentValues in place. The parameter shadows the
	 * field, and the result is stored in `this.contacts` at the end. In EDIT_GROUP mode, an entry
	 * whose identity appears anywhere inside IN_CONTACTS is skipped, as a substring match on the
	 * joined string. If an exception is thrown, the exception is printed and `this.contacts` keeps
	 * its previous value.
	 */
	private void processContacts(ArrayList<ContentValues> contacts) {
		try {
			ArrayList<ContentValues> toReturnContacts = new ArrayList<>();

			o2contacts.clear();

			for (int i = 0; i < contacts.size(); i++) {

				ContentValues matchContact = getMatchContact(contacts.get(i).getAsString("numberOriginal"));

				if (matchContact != null) {

					if(IN_FROM != EDIT_GROUP || !IN_CONTACTS.contains(matchContact.getAsString("countryCode") + matchContact.getAsString("mobileNo"))) {
						contacts.get(i).put("isO2Contact", "1");
						contacts.get(i).put("identity", matchContact.getAsString("countryCode") + matchContact.getAsString("mobileNo"));
						contacts.get(i).put("avatarURL", matchContact.getAsString("avatarURL"));
						o2contacts.add(contacts.get(i));
					}
				}
			}

			toReturnContacts.addAll(o2contacts);

			this.contacts = toReturnContacts;
		} catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Removal drops the first selected row with the same identity, so it works even when `content`
	 * is a different object than the one added, for example after a search. Adding does no
	 * duplicate check; the callers add only when `selectionState` says the identity is not picked.
	 */
	private void addRemoveToSelectedContact(ContentValues content, boolean isRemove) {
		if(isRemove) {
			for(int i = 0; i < selectedContacts.size(); i++){
				if(selectedContacts.get(i).getAsString("identity").equals(content.getAsString("identity"))){
					selectedContacts.remove(i);
					break;
				}
			}
		} else {
			selectedContacts.add(content);
		}
		// The strip is shown and refreshed while anything is picked, and hidden once the selection
		// is empty.
		if(selectedContacts.size() > 0) {
			lnrSelected.setVisibility(View.VISIBLE);
			recyclerViewAdapterSelected.notifyDataSetChanged();
		} else {
			lnrSelected.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins the picked identities with commas in selection order; for example, "911111" and
	 * "922222" give "911111,922222". An empty selection returns the empty string, which avoids
	 * calling substring on a zero-length string.
	 */
	private String getSelectedContacts(){
		String toReturn = "";
		for(int i=0; i < selectedContacts.size(); i++) {
			toReturn += selectedContacts.get(i).getAsString("identity") + ",";
		}
		if (toReturn.length() == 0) {
			return toReturn;
		}
		return toReturn.substring(0, toReturn.length() -1);
	}

	/**
	 * Shows the picked contacts as a horizontal strip. The remove icon clears the pick in
	 * `selectionState` and `selectedContacts`, then refreshes the main list so its checkbox is
	 * unchecked.
	 */
	private class RecyclerViewAdapterSelected extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.o2_selected_contact_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof ViewHolder) {
				final ViewHolder viewHolder = (ViewHolder) holder;
				final ContentValues row = selectedContacts.get(position);
				viewHolder.imgProfilePic.setImageResource(R.drawable.o2_profile_pic);

				viewHolder.txtName.setText(row.getAsString("name"));

				aQuery.id(viewHolder.imgProfilePic).image(row.getAsString("avatarURL"), true, true, getDeviceWidth(), 0);

				viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectionState.put(row.getAsString("identity"), false);
						addRemoveToSelectedContact(row, true);
						// Only the main list is notified here; the strip itself is refreshed by
						// addRemoveToSelectedContact while picks remain.
						recyclerViewAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return selectedContacts != null ? selectedContacts.size() : 0;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			private View view;
			private RoundedImageView imgProfilePic;
			private SmartTextView txtName;
			private ImageView imgRemove;
			public ViewHolder(View view) {
				super(view);
				this.view = view;

				imgProfilePic = (RoundedImageView) view.findViewById(R.id.imgProfilePic);
				txtName = (SmartTextView) view.findViewById(R.id.txtName);
				imgRemove = (ImageView) view.findViewById(R.id.imgRemove);
			}
		}
	}
}
