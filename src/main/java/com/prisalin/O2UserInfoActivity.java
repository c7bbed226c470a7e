/*
 * Shows the peer of the current chat channel (name, number, photo). From here the user can close
 * the screen, start an outgoing voice or video call, or block and unblock the peer. Block state
 * lives in the active channel's "blockInfo" attribute: blockUnblock writes it, getStatus reads it
 * back, and updateStatus turns it into the block button's text, enabled state and a "0"/"1"/"2"
 * tag that the click handler parses. onResume refreshes the button and installs a channel listener
 * on ChatManager so that later channel updates refresh it again; onPause removes that listener.
 */
package com.prisalin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.prisalin.chat.ChatManager;
import com.smart.customviews.RoundedImageView;
import com.smart.customviews.SmartButton;
import com.smart.customviews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.SmartUtils;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class O2UserInfoActivity extends O2CoreMaster {
    private ImageView imgBack;
    private ImageView imgLogout;
    private GifImageView gifLoading;
    private RoundedImageView imgProfilePic;
    private SmartTextView txtName;
    private SmartTextView txtPhoneNumber;
    private ImageView imgVideoCall;
    private ImageView imgVoiceCall;
    private ImageView imgChaat;
    private SmartButton btnBLock;

    private AQuery aQuery;
    /**
     * Shared ChatManager instance, taken in initComponents. prepareViews, the block logic and the
     * lifecycle hooks all read channel data through it, so it must be assigned before they run.
     */
    private ChatManager chatManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void preOnCreate() {
        super.preOnCreate();
    }

    @Override
    public int getLayoutID() {
        return R.layout.o2_user_info;
    }

    @Override
    public void initComponents() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgLogout = (ImageView) findViewById(R.id.imgLogout);
        gifLoading = (GifImageView) findViewById(R.id.gifLoading);
        imgProfilePic = (RoundedImageView) findViewById(R.id.imgProfilePic);
        txtName = (SmartTextView) findViewById(R.id.txtName);
        txtPhoneNumber = (SmartTextView) findViewById(R.id.txtPhoneNumber);
        imgVideoCall = (ImageView) findViewById(R.id.imgVideoCall);
        imgVoiceCall = (ImageView) findViewById(R.id.imgVoiceCall);
        imgChaat = (ImageView) findViewById(R.id.imgChaat);
        btnBLock = (SmartButton) findViewById(R.id.btnBLock);

        aQuery = new AQuery(this);
        chatManager = ChatManager.getInstance();
    }

    /**
     * Peer display name, null until prepareViews sets it. It is reused in the block result
     * messages and in the "blocked you" button text.
     */
    String name;

    @Override
    public void prepareViews() {
        name = chatManager.getUserNameFromChannel(chatManager.getCurrentChannel());
        String image = chatManager.getUserImageFromChannel(chatManager.getCurrentChannel());
        // The peer's number is the channel name with the own identity cut from its end or start.
        // Example: channel "70017002" with identity "7001" gives "7002".
        String phone = chatManager.getOtherIdentity(chatManager.getCurrentChannel());
        txtPhoneNumber.setText(phone);
        txtName.setText(name);
        // A null or blank image URL goes straight to the default profile drawable, with no network
        // request.
        if (image != null && image.trim().length() > 0) {
            // AQuery loads the URL with memory and file caching on, a target width equal to the
            // device width, no fallback resource (0), and the callback below.
            aQuery.id(imgProfilePic).image(image, true, true, getDeviceWidth(), 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    super.callback(url, iv, bm, status);
                    // super.callback places the bitmap. When loading failed the bitmap is null, so
                    // the default picture is set instead.
                    if (bm == null)
                        imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
                }
            });
        } else
            imgProfilePic.setImageResource(R.drawable.o2_profile_pic);
    }

    @Override
    public void setActionListeners() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The chat icon only closes this screen, the same as the back arrow.
        imgChaat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both call buttons open the outgoing call screen without extras and switch with no
        // animation (0, 0). They then finish this activity, so back does not return here.
        imgVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(O2UserInfoActivity.this, O2VideoOutgoingActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();

            }
        });

        imgVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(O2UserInfoActivity.this, O2AudioOutgoingActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });


        btnBLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the state last written by updateStatus: "0" asks to block and "1"
                // asks to unblock. "2" matches no branch and does nothing; the button is also
                // disabled in that state.
                int currentStatus = Integer.parseInt(btnBLock.getTag().toString());
                if (currentStatus == 0) {
                    blockUnblock(true);
                } else if (currentStatus == 1) {
                    blockUnblock(false);
                }
            }
        });

    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle toggle) {

    }

    /**
     * Back only finishes the activity, without calling super.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Asks for confirmation, then writes the block state into the active channel's attributes; NO
     * does nothing. The button is not updated here. It changes when the listener set in onResume
     * receives onChannelUpdated and calls updateStatus.
     */
    private void blockUnblock(final boolean block) {
        String title = block ? "Block User" : "Unblock User";
        String msg = block ? "Are you sure to block this user?" : "Are you sure to unblock this user?";

        SmartUtils.getConfirmDialog(O2UserInfoActivity.this, title, msg, "YES", "NO", false, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id) {
                SmartUtils.showLoadingDialog(O2UserInfoActivity.this);
                try {
                    // The existing attributes object is edited and written back whole, so its
                    // other keys go along unchanged.
                    JSONObject jsonObject = ChatManager.getInstance().getActiveChannel().getAttributes();
                    if (block) {
                        // The blocked format is "<own identity>-<peer identity>", e.g. "7001-7002"
                        // when 7001 blocks 7002. Unblocking writes an empty string, which
                        // getStatus reads as status 0.
                        jsonObject.put("blockInfo", chatManager.getIdentity() + "-" + chatManager.getOtherIdentity(chatManager.getCurrentChannel()));
                    } else {
                        jsonObject.put("blockInfo", "");
                    }
                    // The write is asynchronous, and the loading dialog shown above is hidden only
                    // in onSuccess or onError.
                    ChatManager.getInstance().getActiveChannel().setAttributes(jsonObject, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            SmartUtils.hideLoadingDialog();
                            if (block)
                                SmartUtils.ting(O2UserInfoActivity.this, name + " has been blocked.");
                            else
                                SmartUtils.ting(O2UserInfoActivity.this, name + " has been unblocked.");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            SmartUtils.hideLoadingDialog();
                            // A failed write only hides the dialog and shows a generic message,
                            // leaving the button as it was.
                            SmartUtils.ting(O2UserInfoActivity.this, "Opps! Something went wrong.");
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });

    }

    // 0 = No One Blocked
    // 1 = Blocked by me
    // 2 = Blocked by Other Person
    private int getStatus() {
        try {
            JSONObject jsonObject = ChatManager.getInstance().getActiveChannel().getAttributes();
            String blockInfo = jsonObject.getString("blockInfo");
            // Only the part before the first "-" matters. A non-empty owner equal to our identity
            // means we blocked (1); any other owner means the peer did (2). For "7001-7002",
            // device 7001 gets 1 and device 7002 gets 2. An empty string splits to [""] and gives
            // 0.
            String[] info = blockInfo.split("-");
            if (info.length > 0 && info[0].length() > 0) {
                if (info[0].equals(chatManager.getIdentity())) {
                    return 1;
                } else {
                    return 2;
                }
            } else
                return 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The tag written here is the only state the block click handler reads, so it must stay in
     * step with the text.
     */
    private void updateStatus() {
        try {
            int status = getStatus();
            if (status == 0) {
                btnBLock.setEnabled(true);
                btnBLock.setTag("0");
                btnBLock.setText("BLOCK");
            } else if (status == 1) {
                btnBLock.setEnabled(true);
                btnBLock.setTag("1");
                btnBLock.setText("UNBLOCK");
            } else if (status == 2) {
                btnBLock.setEnabled(false);
                btnBLock.setTag("2");
                btnBLock.setText(name + " blocked you.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listener set in onResume, so channel updates reach this screen only between
        // resume and pause.
        chatManager.setBlockChannelListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored state on every resume, because no listener was installed while
        // paused.
        updateStatus();
        chatManager.setBlockChannelListener(new ChatClientListener() {
            @Override
            public void onChannelAdded(Channel channel) {

            }

            // Each channel update re-reads blockInfo, whichever field changed. The other callbacks
            // are left empty.
            @Override
            public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
                updateStatus();
            }

            @Override
            public void onChannelDeleted(Channel channel) {

            }

            @Override
            public void onChannelSynchronizationChange(Channel channel) {

            }

            @Override
            public void onError(ErrorInfo errorInfo) {

            }

            @Override
            public void onUserUpdated(User user, User.UpdateReason updateReason) {

            }

            @Override
            public void onUserSubscribed(User user) {

            }

            @Override
            public void onUserUnsubscribed(User user) {

            }

            @Override
            public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {

            }

            @Override
            public void onNotification(String s, String s1) {

            }

            @Override
            public void onNotificationSubscribed() {

            }

            @Override
            public void onNotificationFailed(ErrorInfo errorInfo) {

            }

            @Override
            public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {

            }

            @Override
            public void onChannelJoined(Channel channel) {

            }

            @Override
            public void onChannelInvited(Channel channel) {

            }
        });
    }

}
