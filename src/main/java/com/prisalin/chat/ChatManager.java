/*
 * Runs one chat session on the shared chat client: it logs in, pages through the user's channels,
 * joins them one after another and keeps a local TBL_CHAT table in step with the server. Channel
 * and client events reach the shared ChannelListener and the ChatClientListener methods, are
 * written to the table on background tasks, and then refresh the cached recent-chat and
 * ongoing-chat lists that screens hear about through their listeners. Outgoing messages are stored
 * first under a local messageSID beginning with "O2ID"; the server copy deletes that row, and rows
 * still carrying the prefix are resent. The channelsFounded map, currentChannel and the identity
 * are shared by lookups, queries and callbacks, and server lookups need channelsObject, which a
 * finished login sets.
 */
package com.prisalin.chat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.prisalin.O2ChatActivity;
import com.prisalin.O2CoreMaster;
import com.prisalin.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.smart.caching.SmartCaching;
import com.smart.framework.Constants;
import com.smart.framework.SmartApplication;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager implements Constants,ChatClientListener {

    private final static Logger logger = Logger.getLogger(ChatManager.class);


    public static boolean IS_CALL_RUNNING=false;
    /**
     * The shared instance. getInstance creates it on first use and getInstanceFresh replaces it,
     * so code holding an older reference keeps working on the old state.
     */
    private static ChatManager chatManager;
    private InitialisationListener initialisationListener;
    private ConnectionStateListener connectionStateListener;
    private OnGoingChatListener onGoingChatListener;
    private RecentChatListener recentChatListener;
    /**
     * Unique name to ChannelModel for channels listed by the server but not yet in channelsFounded
     * when they were loaded. loadAllChannels clears and refills it, the channel event handlers add
     * to it, and joinAllChannels walks its values by index.
     */
    private Map<String,ChannelModel> channels =new HashMap<>();
    /**
     * Unique name to joined Channel. This is the map that lookups, history sync, catch-up and
     * resending read. channelFound and joinAllChannels add entries; channel deletion and the
     * removal of our own member take them out.
     */
    public Map<String,Channel> channelsFounded =new HashMap<>();
    /**
     * Set from the chat client after each login and in loadAllChannels, and null before the first
     * login finishes. Every server-side channel lookup goes through it.
     */
    private Channels channelsObject;
    /**
     * The last channel passed to channelFound. getActiveChannel falls back to it when
     * currentChannel has no entry in channelsFounded.
     */
    private Channel activeChannel;
    /**
     * Cached by getIdentity. It stays empty, and is rebuilt on each call, until the phone
     * preferences are filled.
     */
    private String identity;
    /**
     * SID and unique name of the chat shown on screen. currentChannel is the name that the
     * ongoing-chat queries filter on, and each query returns early while it is null or empty.
     */
    public String currentChannelID;
    public String currentChannel;
    /**
     * Token URL for the login call. It is rebuilt only when the client has no identity yet;
     * otherwise the URL from the previous build is reused.
     */
    private String url;
    /**
     * Snapshot of the channels map taken when the last page is loaded, and only when that map is
     * non-empty. syncChatHistory and checkUnconsumedMessages walk it by index, so they cover the
     * channels that were new at the last load.
     */
    private ArrayList<ChannelModel> usersChannel=new ArrayList<>();
    /**
     * Replaced as a whole by background queries. Screens read it after RecentChatListener or
     * OnGoingChatListener fires, which happens on the main thread once the assignment has
     * finished.
     */
    private ArrayList<ContentValues> recentChat=new ArrayList<>();
    private ArrayList<ContentValues> onGoingChat=new ArrayList<>();
    private BasicChatClient.LoginListener loginListener;
    private BasicChatClient basicClient;
    /**
     * Index into usersChannel for syncChatHistory. Only incrementing code touches it here, so a
     * later sync goes on from where the previous one stopped.
     */
    int syncCounter=0;
    /**
     * Needed to play the message tone and to tell whether the chat screen is in front. While it is
     * null, incoming messages are still stored but play no sound.
     */
    private Activity currentActivity;
    private MediaPlayer player;
    /**
     * Created once by startPingTimer and cancelled in finalize.
     */
    private Timer timer;
    /**
     * Add-only list of listeners that receive typing events and the removal of our own member from
     * any joined channel. The setter ignores null.
     */
    private ArrayList<ChannelListener> clientChannelListener =new ArrayList<>();
    /**
     * Receives onChannelUpdated for channels whose unique name does not start with "GRP".
     */
    private ChatClientListener blockChannelListener;
    /**
     * Becomes true when an initialise chain has joined its channels, or at once for a new user.
     * Only initialiseWithExistingUser waits for the history sync before setting it.
     */
    private boolean isTokenGenerated=false;


    /**
     * The listener passed to the most recent logIn call. globalLoginListener reads it at callback
     * time, so a second logIn before the first login finishes takes over the callbacks.
     */
    private BasicChatClient.LoginListener localLoginListener;


    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Private, so every instance comes from getInstance or getInstanceFresh. It picks up whatever
     * chat wrapper the application holds at that moment; the login callbacks fetch it again.
     */
    private ChatManager(){
        basicClient=SmartApplication.get().getBasicClient();
    }

    public String getIdentity(){
        // The identity is the countryCode preference followed directly by the mobileno preference,
        // with no separator. getOtherIdentity and every channel name built here depend on this
        // exact form.
        if(identity==null||identity.length()<=0)
            identity=SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("countryCode", "")+SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("mobileno", "");
        return identity;
    }
    public String getCurrentChannel() {
        return currentChannel;
    }

    /**
     * The other party's identity in a one-to-one channel unique name, which joins the creator's
     * identity and the other's. Our identity is cut from the end or, failing that, from the start,
     * never from inside the other's (a "+" starts each identity, so the end only ever holds ours
     * when the other created the channel).
     */
    public String getOtherIdentity(String channelUniqueName) {
        // Example with our identity "+22": the name "+11+22" ends with ours and gives "+11";
        // "+22+11" starts with ours and gives "+11". A group name such as "GRP+22" followed by
        // digits matches neither test and comes back whole.
        String identity = getIdentity();
        if (channelUniqueName.endsWith(identity))
            return channelUniqueName.substring(0, channelUniqueName.length() - identity.length());
        return channelUniqueName.startsWith(identity) ? channelUniqueName.substring(identity.length()) : channelUniqueName;
    }

    public void setCurrentChannel(String currentChannel) {
        this.currentChannel = currentChannel;
        // Switching channels reloads the newest 50 rows of the new channel, so the chat screen's
        // list follows the switch without a separate call.
        updateOnGoingChat();
    }


    public ChatClientListener getBlockChannelListener() {
        return blockChannelListener;
    }

    public void setBlockChannelListener(ChatClientListener blockChannelListener) {
        this.blockChannelListener = blockChannelListener;
    }


    public ConnectionStateListener getConnectionStateListener() {
        return connectionStateListener;
    }

    public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    public InitialisationListener getInitialisationListener() {
        return initialisationListener;
    }

    public void setInitialisationListener(InitialisationListener initialisationListener) {
        this.initialisationListener = initialisationListener;
    }

    public boolean isTokenGenerated() {
        return isTokenGenerated;
    }

    public BasicChatClient.LoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(BasicChatClient.LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public ArrayList<ContentValues> getOnGoingChat() {
        return onGoingChat;
    }

    public void setOnGoingChat(ArrayList<ContentValues> onGoingChat) {
        this.onGoingChat = onGoingChat;
    }

    public ArrayList<ContentValues> getRecentChat() {
        return recentChat;
    }

    public void setRecentChat(ArrayList<ContentValues> recentChat) {
        this.recentChat = recentChat;
    }

    public OnGoingChatListener getOnGoingChatListener() {
        return onGoingChatListener;
    }

    public void setOnGoingChatListener(OnGoingChatListener onGoingChatListener) {
        this.onGoingChatListener = onGoingChatListener;
    }

    public RecentChatListener getRecentChatListener() {
        return recentChatListener;
    }

    public void setRecentChatListener(RecentChatListener recentChatListener) {
        this.recentChatListener = recentChatListener;
    }

    public ArrayList<ChannelListener> getClientChannelListener() {
        return clientChannelListener;
    }

    public void setClientChannelListener(ChannelListener clientChannelListener) {
        if(clientChannelListener!=null)
            this.clientChannelListener.add(clientChannelListener);
    }

    public Channel getActiveChannel() {
        try {
            // The channelsFounded entry is preferred because channelFound and joinAllChannels
            // store the newest object there; activeChannel covers a current channel that was never
            // stored, and any exception also falls back to it.
            return channelsFounded.get(currentChannel)!=null?channelsFounded.get(currentChannel):activeChannel;
        }catch (Throwable e){
            e.printStackTrace();
            return activeChannel;
        }
    }

    public static ChatManager getInstance() {
        // Lazy creation on first call. The ping timer's task also reaches the instance through
        // this method.
        if(chatManager==null) {
            chatManager = new ChatManager();
        }
        return chatManager;
    }

    public static ChatManager getInstanceFresh() {
            // Replaces the shared instance unconditionally. The new one starts with empty maps, no
            // listeners and no timer; the old instance's timer keeps firing, and its task reaches
            // the new instance through getInstance.
            chatManager = new ChatManager();
        return chatManager;
    }


    /**
     * Full start for a known user: log in, load and join every channel, copy each new channel's
     * full history into the table, then report success. Login errors and logouts go only to the
     * login listener; initialisationListener hears only about the success.
     */
    public void initialiseWithExistingUser(InitialisationListener initialisationListener){
        this.initialisationListener=initialisationListener;

        logIn(new BasicChatClient.LoginListener() {
            @Override
            public void onLoginStarted() {
                if(getLoginListener()!=null)
                    getLoginListener().onLoginStarted();
            }

            @Override
            public void onLoginFinished() {
                basicClient=SmartApplication.get().getBasicClient();
                // Setting this on every login routes client events into this class even when the
                // wrapper now holds a new ChatClient. The channelsObject refresh below has the
                // same reason.
                basicClient.getChatClient().setListener(ChatManager.this);
                channelsObject=basicClient.getChatClient().getChannels();
                loadAllChannels(new ChannelLoadListener() {
                    @Override
                    public void onChannelLoaded() {
                        joinAllChannels(0, new ChannelJoinListener() {
                            @Override
                            public void onChannelJoined() {
                                // syncChatHistory walks usersChannel from syncCounter and ends by
                                // loading the recent-chat cache before calling back.
                                syncChatHistory(new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        isTokenGenerated=true;

                                        // This name resolves to the method's parameter, which
                                        // hides the field inside the anonymous class, so a later
                                        // setInitialisationListener call does not redirect this
                                        // callback.
                                        initialisationListener.onInitialisationComplete(true);
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onLoginError(String errorMessage) {
                if(getLoginListener()!=null)
                    getLoginListener().onLoginError(errorMessage);
            }

            @Override
            public void onLogoutFinished() {
                if(getLoginListener()!=null)
                    getLoginListener().onLogoutFinished();
            }
        });
    }


    /**
     * Start for a freshly registered user. It does no channel loading or joining, marks the token
     * as soon as login finishes, and reports the result to both listeners. Errors and logouts
     * report false.
     */
    public void initialiseWithNewUser(InitialisationListener initialisationListener){
        this.initialisationListener=initialisationListener;

        logIn(new BasicChatClient.LoginListener() {
            @Override
            public void onLoginStarted() {
                if(getLoginListener()!=null)
                    getLoginListener().onLoginStarted();
            }

            @Override
            public void onLoginFinished() {
                // No channels are joined in this path, so channelsFounded stays empty until
                // findChannel, findGroup or a client channel event fills it.
                isTokenGenerated=true;
                basicClient=SmartApplication.get().getBasicClient();
                basicClient.getChatClient().setListener(ChatManager.this);
                channelsObject=basicClient.getChatClient().getChannels();
                if (getLoginListener() != null)
                    getLoginListener().onLoginFinished();
                if(getInitialisationListener()!=null)
                    getInitialisationListener().onInitialisationComplete(true);
            }

            @Override
            public void onLoginError(String errorMessage) {
                if (getLoginListener() != null)
                    getLoginListener().onLoginError(errorMessage);
                if(getInitialisationListener()!=null)
                    getInitialisationListener().onInitialisationComplete(false);
            }

            @Override
            public void onLogoutFinished() {
                if (getLoginListener() != null)
                    getLoginListener().onLogoutFinished();
                if(getInitialisationListener()!=null)
                    getInitialisationListener().onInitialisationComplete(false);
            }
        });
        // Starts at once without waiting for login. It reads only the local table, so it runs in
        // parallel with the network steps.
        loadRecentChat();

    }





    /**
     * General start: log in, load and join the channels, then catch up on messages missed while
     * away and refresh the recent-chat list. The login listener hears onLoginFinished only after
     * the join walk ends, not when the raw login completes.
     */
    public void initialise() {
        if(channelsFounded==null&&channelsFounded.size()<=0){
            isTokenGenerated=false;
        }
        logIn(new BasicChatClient.LoginListener() {
            @Override
            public void onLoginStarted() {
                if(getLoginListener()!=null)
                    getLoginListener().onLoginStarted();
            }

            @Override
            public void onLoginFinished() {
                basicClient=SmartApplication.get().getBasicClient();

                basicClient.getChatClient().setListener(ChatManager.this);
                channelsObject=basicClient.getChatClient().getChannels();
                loadAllChannels(new ChannelLoadListener() {
                    @Override
                    public void onChannelLoaded() {
                        joinAllChannels(0, new ChannelJoinListener() {
                            @Override
                            public void onChannelJoined() {
                                // Set before the catch-up runs, so screens can start work while
                                // missing messages are still being fetched.
                                isTokenGenerated=true;

                                if (getLoginListener() != null)
                                    getLoginListener().onLoginFinished();

                                // Walks usersChannel from index 0. Each channel compares the
                                // newest stored msgIndex with the server's last index and fetches
                                // only the gap.
                                checkUnconsumedMessages(0, new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        // The recent-chat refresh follows the catch-up, so the
                                        // list shows the newest fetched messages and counts.
                                        updateRecentChat();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onLoginError(String errorMessage) {
                if (getLoginListener() != null)
                    getLoginListener().onLoginError(errorMessage);
            }

            @Override
            public void onLogoutFinished() {
                if (getLoginListener() != null)
                    getLoginListener().onLogoutFinished();
            }
        });
        loadRecentChat();
    }


    /**
     * Start from a push about one channel. After login, two chains run in parallel: a quick
     * catch-up of the named channel, and the full load, join and catch-up of all channels. Both
     * end by refreshing the ongoing chat.
     */
    public void initialiseFromNotification(final String channelID) {
        if(channelsFounded==null&&channelsFounded.size()<=0){
            isTokenGenerated=false;
        }
        // A per-channel flag keyed "PBR" plus the given string. It is set before login and cleared
        // only when the quick catch-up of that channel reports success.
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("PBR"+channelID,true);

        logIn(new BasicChatClient.LoginListener() {
            @Override
            public void onLoginStarted() {
                if(getLoginListener()!=null)
                    getLoginListener().onLoginStarted();
            }

            @Override
            public void onLoginFinished() {
                basicClient=SmartApplication.get().getBasicClient();

                basicClient.getChatClient().setListener(ChatManager.this);
                channelsObject=basicClient.getChatClient().getChannels();
                // Runs a synchronous query on the callback's thread and fills onGoingChat with the
                // current channel's full history, oldest first and without a limit. The other
                // ongoing-chat queries here return newest first.
                setOnGoingChat();
                // The string goes to getChatCount as a unique name and to
                // channelsObject.getChannel, which takes a SID or a unique name. The local count
                // matches only when the caller passes the unique name.
                checkUnconsumedMessages(channelID, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        // The flag is cleared only on this success path; the single-channel
                        // catch-up reports success on most of its failures as well.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("PBR"+channelID,false);
                        updateOnGoingChat();
                    }
                });
                // The full join runs alongside the quick catch-up above. Channels that the quick
                // path already found through channelFound are in channelsFounded and are skipped
                // by the join walk.
                loadAllChannels(new ChannelLoadListener() {
                    @Override
                    public void onChannelLoaded() {
                        joinAllChannels(0, new ChannelJoinListener() {
                            @Override
                            public void onChannelJoined() {
                                isTokenGenerated=true;
                                if (getLoginListener() != null)
                                    getLoginListener().onLoginFinished();

                                checkUnconsumedMessages(0, new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        updateOnGoingChat();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onLoginError(String errorMessage) {
                if (getLoginListener() != null)
                    getLoginListener().onLoginError(errorMessage);
            }

            @Override
            public void onLogoutFinished() {
                if (getLoginListener() != null)
                    getLoginListener().onLogoutFinished();
            }
        });
        loadRecentChat();
    }




    /**
     * Logs in only when the profile has a first name. Without one, no login starts and the given
     * listener is never called. In every case it starts the ping timer and checks for a push
     * token.
     */
    private void logIn(BasicChatClient.LoginListener localLoginListener) {
        try {

            // Stored before login starts, so globalLoginListener can forward the result to this
            // caller.
            this.localLoginListener=localLoginListener;

            startPingTimer();
            // The non-empty firstName preference is the only sign checked here that the user
            // finished registration.
            if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "").length() > 0)
                {
                    // When the client already has an identity, the URL from the earlier build is
                    // passed again without rebuilding.
                    if(basicClient.getChatClient()==null||basicClient.getChatClient().getMyIdentity()==null){
                        // Uri.Builder percent-encodes the value, so an identity "+22" becomes
                        // "token/?identity=%2B22" after the domain.
                        url=Uri.parse(SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME + "token/").buildUpon()
                                .appendQueryParameter("identity", getIdentity())
                                .build().toString();
                    }
                    // The shared forwarding listener is passed instead of the local one, so all
                    // logIn calls go through one object that reads localLoginListener when the
                    // callback fires.
                    SmartApplication.get().getBasicClient().login(getIdentity(), url, globalLoginListener);
                }

            // Runs after the login request whether or not a login was started, and starts
            // RegistrationIntentService while the wrapper's fcmToken is null or empty.
            if (SmartApplication.get().getBasicClient().fcmToken == null || SmartApplication.get().getBasicClient().fcmToken.length() <= 0) {
                Intent intent = new Intent(SmartApplication.REF_SMART_APPLICATION, RegistrationIntentService.class);
                SmartApplication.REF_SMART_APPLICATION.startService(intent);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Forwards every login callback to whichever local listener is current at that moment; with
     * none set, the callback is dropped.
     */
    BasicChatClient.LoginListener globalLoginListener=new BasicChatClient.LoginListener() {
        @Override
        public void onLoginStarted() {
            if(localLoginListener!=null)
                localLoginListener.onLoginStarted();
        }

        @Override
        public void onLoginFinished() {
            if(localLoginListener!=null)
                localLoginListener.onLoginFinished();
        }

        @Override
        public void onLoginError(String errorMessage) {
            if (localLoginListener != null)
                localLoginListener.onLoginError(errorMessage);
        }

        @Override
        public void onLogoutFinished() {
            if (localLoginListener != null)
                localLoginListener.onLogoutFinished();
        }
    };


    /**
     * Makes the given channel the current one: records its SID and name, stores it in
     * channelsFounded, attaches the message listener and reloads the ongoing chat before calling
     * back. A null callback is allowed and is skipped.
     */
    private void channelFound(Channel activeChannel,StatusListener callback) {

        // Also kept in activeChannel, so getActiveChannel still has this object if the map entry
        // is later removed.
        this.activeChannel=activeChannel;
        currentChannelID =activeChannel.getSid();
        currentChannel =activeChannel.getUniqueName();
        // Stored under the unique name, which is the key findChannel, findGroup and getChannel
        // look up before asking the server.
        channelsFounded.put(activeChannel.getUniqueName(),activeChannel);
        addChatListeners(activeChannel);
        // currentChannel was already set above; this call is needed for the updateOnGoingChat
        // reload it triggers.
        setCurrentChannel(activeChannel.getUniqueName());
        if(callback!=null)
            callback.onSuccess();
    }



    /**
     * One-to-one lookup by the other party's identity. Both possible unique names are tried, first
     * in channelsFounded and then on the server, joining when needed. If neither exists, a channel
     * is created when createChannel is true; otherwise the listener gets error 108.
     */
    public void findChannel(final String toIdentity, final boolean createChannel,final StatusListener listener) {
        try {
            // With no chat client yet, it logs in first and runs the same search inside the login
            // callback. Login errors in that branch are not passed on to the listener.
            if (SmartApplication.get().getBasicClient().getChatClient() == null) {
                getInstance();
                logIn(new BasicChatClient.LoginListener() {
                    @Override
                    public void onLoginStarted() {

                    }

                    @Override
                    public void onLoginFinished() {
                        try {

                            basicClient = SmartApplication.get().getBasicClient();
                            basicClient.getChatClient().setListener(ChatManager.this);
                            channelsObject = basicClient.getChatClient().getChannels();

                            // Example with our identity "+22" and other "+11": firstName is
                            // "+11+22", a channel the other side created, and secondName is
                            // "+22+11", the form createNewChannel uses for channels we create.
                            final String firstName = toIdentity + getIdentity();
                            final String secondName = getIdentity() + toIdentity;


                            // Cached channels are taken without a server round trip; channelFound
                            // still reattaches the listener and makes the channel current.
                            if (channelsFounded.containsKey(firstName))
                                channelFound(channelsFounded.get(firstName), listener);
                            else {
                                if (channelsFounded.containsKey(secondName))
                                    channelFound(channelsFounded.get(secondName), listener);
                                else {

                                    // The server lookup for the first name; its error path then
                                    // tries the second name, and only if both fail does creation
                                    // or error 108 follow.
                                    channelsObject.getChannel(firstName, new CallbackListener<Channel>() {
                                        @Override
                                        public void onSuccess(final Channel channel) {

                                            // Unjoined channels are joined first, so the message
                                            // listener that channelFound attaches receives events;
                                            // join errors go straight to the listener.
                                            if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                                                channel.join(new StatusListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        channelFound(channel, listener);
                                                    }

                                                    @Override
                                                    public void onError(ErrorInfo errorInfo) {
                                                        super.onError(errorInfo);

                                                        listener.onError(errorInfo);
                                                    }
                                                });
                                            } else
                                                channelFound(channel, listener);
                                        }

                                        @Override
                                        public void onError(ErrorInfo errorInfo) {
                                            super.onError(errorInfo);
                                            // Reached when the first name is not found on the
                                            // server; the second name follows the same
                                            // join-then-found steps.
                                            channelsObject.getChannel(secondName, new CallbackListener<Channel>() {
                                                @Override
                                                public void onSuccess(final Channel channel) {

                                                    if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                                                        channel.join(new StatusListener() {
                                                            @Override
                                                            public void onSuccess() {
                                                                channelFound(channel, listener);
                                                            }

                                                            @Override
                                                            public void onError(ErrorInfo errorInfo) {
                                                                super.onError(errorInfo);

                                                                listener.onError(errorInfo);
                                                            }
                                                        });
                                                    } else
                                                        channelFound(channel, listener);
                                                }

                                                @Override
                                                public void onError(ErrorInfo errorInfo) {
                                                    super.onError(errorInfo);

                                                    // Creation happens only when the caller asked for
                                                    // it; createNewChannel itself refuses when the local
                                                    // table already holds rows for either name.
                                                    if (createChannel)
                                                        createNewChannel(toIdentity, listener);
                                                    else
                                                        listener.onError(new ErrorInfo(108, ""));
                                                }
                                            });

                                        }
                                    });

                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoginError(String errorMessage) {

                    }

                    @Override
                    public void onLogoutFinished() {

                    }

                });

            } else {

                try {

                    // Same search as the logged-out branch above, run directly because
                    // channelsObject is expected to be set by an earlier login.
                    final String firstName = toIdentity + getIdentity();
                    final String secondName = getIdentity() + toIdentity;

                    if (channelsFounded.containsKey(firstName))
                        channelFound(channelsFounded.get(firstName), listener);
                    else {
                        if (channelsFounded.containsKey(secondName))
                            channelFound(channelsFounded.get(secondName), listener);
                        else {
                            channelsObject.getChannel(firstName, new CallbackListener<Channel>() {
                                @Override
                                public void onSuccess(final Channel channel) {

                                    if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                                        channel.join(new StatusListener() {
                                            @Override
                                            public void onSuccess() {
                                                channelFound(channel, listener);
                                            }

                                            @Override
                                            public void onError(ErrorInfo errorInfo) {
                                                super.onError(errorInfo);
                                                listener.onError(errorInfo);
                                            }
                                        });
                                    } else
                                        channelFound(channel, listener);
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    channelsObject.getChannel(secondName, new CallbackListener<Channel>() {
                                        @Override
                                        public void onSuccess(final Channel channel) {

                                            if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                                                channel.join(new StatusListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        channelFound(channel, listener);
                                                    }

                                                    @Override
                                                    public void onError(ErrorInfo errorInfo) {
                                                        super.onError(errorInfo);
                                                        listener.onError(errorInfo);
                                                    }
                                                });
                                            } else
                                                channelFound(channel, listener);
                                        }

                                        @Override
                                        public void onError(ErrorInfo errorInfo) {
                                            super.onError(errorInfo);

                                            if (createChannel)
                                                createNewChannel(toIdentity, listener);
                                            else
                                                listener.onError(new ErrorInfo(108, ""));
                                        }
                                    });
                                }
                            });
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }catch (Throwable e) {
            // Exceptions thrown synchronously anywhere in the method end as error 108; failures
            // inside server callbacks are reported through their own onError paths.
            listener.onError(new ErrorInfo(108, ""));
            e.printStackTrace();
        }

    }

    /**
     * Group lookup by exact unique name: cache first, then the server, joining when needed. Before
     * any login channelsObject is null, so the call throws inside the try and the listener gets
     * error 108.
     */
    public void findGroup(final String currentChannel,final StatusListener listener) {
        try {
            // Set before the lookup, so currentChannel already names the group while the server
            // call is pending and stays set if the lookup fails.
            this.currentChannel = currentChannel;
            if (channelsFounded.containsKey(currentChannel)) {
                channelFound(channelsFounded.get(currentChannel), listener);
            }
            else {
                // Groups have one fixed unique name, so there is no second name to try and no
                // creation step.
                channelsObject.getChannel(currentChannel, new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(final Channel channel) {

                        if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                            channel.join(new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    channelFound(channel, listener);
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    listener.onError(errorInfo);
                                }
                            });
                        } else
                            channelFound(channel, listener);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);

                        listener.onError(errorInfo);
                    }
                });
            }
        } catch (Throwable e) {
            // Synchronous exceptions, such as channelsObject still being null, end here as error
            // 108.
            listener.onError(new ErrorInfo(108, ""));
            e.printStackTrace();
        }

    }

    
    /**
     * Creates a private one-to-one channel named our identity followed by the other's, joins it,
     * fetches it again by SID and makes it current. Error 108 is returned when the local table
     * already shows a chat under either name.
     */
    private void createNewChannel(String toIdentity,final StatusListener listener) {

        try {
            // The check reads only the local table, so a chat with stored rows is refused even
            // when the server has no such channel.
            if(isChannelExists(toIdentity)){
                listener.onError(new ErrorInfo(108, ""));
                return;
            }
            // nextInt(50) gives 0 to 49, which is appended to the topic attribute.
            int random = new Random().nextInt(50);
            JSONObject userAttributes = new JSONObject();
            try {
                userAttributes.put("topic", "testing channel creation with options " + random);
            } catch (JSONException e) {
                logger.e("JSON exception", e);
            }
            // Example: with firstName "A" and a contact name "B" for the other identity, the
            // friendly name is "OTOA-B". When no contact name matches, the raw identity is used
            // instead of "B".
            SmartApplication.get().getBasicClient().getChatClient().getChannels()
                    .channelBuilder()
                    .withFriendlyName("OTO" + SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "")+"-"+getUserNameFromChannel(toIdentity))
                    .withUniqueName(getIdentity() + toIdentity)
                    .withType(Channel.ChannelType.PRIVATE)
                    .withAttributes(userAttributes)
                    .build(new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(final Channel newChannel) {

                            newChannel.join(new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    // The channel is fetched again by SID after joining, and that
                                    // object, rather than the builder's result, is passed to
                                    // channelFound.
                                    channelsObject.getChannel(newChannel.getSid(), new CallbackListener<Channel>() {
                                        @Override
                                        public void onSuccess(Channel channel) {
                                            channelFound(channel, listener);
                                        }

                                        @Override
                                        public void onError(ErrorInfo errorInfo) {
                                            super.onError(errorInfo);
                                            listener.onError(errorInfo);
                                        }
                                    });
                                }


                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    listener.onError(errorInfo);
                                }
                            });
                            logger.d("Successfully created a channel with options.");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            logger.e("Error creating a channel");
                            listener.onError(errorInfo);
                        }
                    });
        } catch (Throwable e) {
            listener.onError(new ErrorInfo(108, ""));
            e.printStackTrace();
        }

    }

    /**
     * Same creation steps as the other overload, but every outcome goes to onChannelFound, with
     * null for refusal, creation failure, join failure or fetch failure. Unlike the other
     * overload, it does not make the channel current.
     */
    private void createNewChannel(String toIdentity,final FindChannelListener listener) {

        try {
            // An existing local chat gives null, so sendInvitation, the caller through getChannel,
            // sends nothing in that case.
            if(isChannelExists(toIdentity)){
                listener.onChannelFound(null);
                return;
            }
            int random = new Random().nextInt(50);
            JSONObject userAttributes = new JSONObject();
            try {
                userAttributes.put("topic", "testing channel creation with options " + random);
            } catch (JSONException e) {
                logger.e("JSON exception", e);
            }
            SmartApplication.get().getBasicClient().getChatClient().getChannels()
                    .channelBuilder()
                    .withFriendlyName("OTO" + SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "")+"-"+getUserNameFromChannel(toIdentity))
                    .withUniqueName(getIdentity() + toIdentity)
                    .withType(Channel.ChannelType.PRIVATE)
                    .withAttributes(userAttributes)
                    .build(new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(final Channel newChannel) {

                            newChannel.join(new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    // The invitee must be a member to see the invitation; no chat screen adds it here.
                                    newChannel.getMembers().addByIdentity(toIdentity, new StatusListener() {
                                        @Override
                                        public void onSuccess() {
                                        }
                                    });
                                    // The fetch runs alongside the member add and does not wait
                                    // for it, so the listener can get the channel before the
                                    // invitee is a member.
                                    channelsObject.getChannel(newChannel.getSid(), new CallbackListener<Channel>() {
                                        @Override
                                        public void onSuccess(Channel channel) {
                                            listener.onChannelFound(channel);
                                        }

                                        @Override
                                        public void onError(ErrorInfo errorInfo) {
                                            super.onError(errorInfo);

                                            listener.onChannelFound(null);
                                        }
                                    });
                                }


                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    listener.onChannelFound(null);
                                }
                            });
                            logger.d("Successfully created a channel with options.");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            logger.e("Error creating a channel");
                            listener.onChannelFound(null);
                        }
                    });
        } catch (Throwable e) {
            listener.onChannelFound(null);
            e.printStackTrace();
        }

    }




    /**
     * Attaches the shared message listener to a channel and copies a group's name and icon into
     * the table. Each of the three steps has its own catch, so one failing step does not stop the
     * others.
     */
    private void addChatListeners(Channel channel){
        try {
            // When the given object has the active channel's SID, it replaces activeChannel, so
            // later calls use the newest object.
            if(getActiveChannel()!=null&&getActiveChannel().getSid().equals(channel.getSid()))
                this.activeChannel=channel;
            // The same listener object is used for every channel; handlers tell channels apart
            // through message.getChannel() or member.getChannel().
            channel.addListener(listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // The "GRP" prefix that createGroup puts on group unique names is the only test for a
            // group here.
            if(channel.getUniqueName().startsWith("GRP"))
                updateGroupName(channel.getFriendlyName(),channel.getUniqueName());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {

                // A group without a groupIcon attribute makes getString throw, and the icon update
                // is skipped through the catch.
                if(channel.getUniqueName().startsWith("GRP"))
                    updateGroupIcon(channel.getAttributes().getString("groupIcon"),channel.getUniqueName());
            }catch (Throwable e){
                e.printStackTrace();
        }
    }


    /**
     * Shared by every joined channel. It stores incoming messages, keeps unread counts and
     * delivery status, and forwards typing and removal events to the registered client listeners.
     */
    ChannelListener listener = new ChannelListener() {

        @Override
        public void onMessageAdded(final Message message) {

            // Every message is stored, our own included, so the server copy of a message we sent
            // can delete its local "O2ID" row.
            storeMessage(message);
            // The sound, the unread counter and the read mark apply only to messages written by
            // someone else.
            if(!message.getAuthor().equals(getIdentity())){
                try {

                    // The empty catch ignores a missing activity or player, so failing to play the
                    // tone has no other effect.
                    Uri myUri = Uri.parse("android.resource://" + currentActivity.getPackageName() + "/raw/" + R.raw.o2_message_tone);
                    player = MediaPlayer.create(currentActivity, myUri);
                    player.setOnCompletionListener(O2CoreMaster.RELEASE_WHEN_DONE);
                    player.start();
                }catch (Exception e){
                }
                try {
                    // The unread count is kept in preferences under the channel's unique name and
                    // rises by one per message, for example 2 to 3. checkUnconsumedMessages later
                    // overwrites it with a fresh count.
                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(message.getChannel().getUniqueName(),SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getInt(message.getChannel().getUniqueName(),0)+1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    // Only when the chat screen is in front and showing this channel is the whole
                    // channel marked consumed on the server. The counter above has already been
                    // raised by then.
                    if(getCurrentActivity() instanceof O2ChatActivity)
                    if(currentChannel.equals(message.getChannel().getUniqueName())){
                        getActiveChannel().getMessages().setAllMessagesConsumed();
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }


        }

        @Override
        public void onMessageUpdated(final Message message, Message.UpdateReason updateReason) {

        }

        @Override
        public void onMessageDeleted(final Message message) {

        }

        @Override
        public void onMemberAdded(final Member member) {

        }

        @Override
        public void onMemberUpdated(final Member member, Member.UpdateReason updateReason) {
            // Member updates, such as another member's consumed index moving, update the delivery
            // status of stored rows.
            updateMessageDeliveryStatus(member);

        }

        @Override
        public void onMemberDeleted(Member member) {
            try {
                    // Only our own removal counts: the channel is dropped from channelsFounded and
                    // the client listeners are told. Removal of other members is ignored here.
                    if(member.getIdentity().equals(getIdentity())){
                        channelsFounded.remove(member.getChannel().getUniqueName());
                        for (int i = 0; i < getClientChannelListener().size(); i++) {
                            if(getClientChannelListener().get(i)!=null)
                                getClientChannelListener().get(i).onMemberDeleted(member);
                        }
                    }


            }catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onTypingStarted(Member member) {
            // Typing events are not stored; they go to every registered client listener, skipping
            // null entries.
            for (int i = 0; i < getClientChannelListener().size(); i++) {
                if(getClientChannelListener().get(i)!=null)
                    getClientChannelListener().get(i).onTypingStarted(member);
            }

        }

        @Override
        public void onTypingEnded(Member member) {

            for (int i = 0; i < getClientChannelListener().size(); i++) {
                if(getClientChannelListener().get(i)!=null)
                    getClientChannelListener().get(i).onTypingEnded(member);
            }
        }

        @Override
        public void onSynchronizationChanged(Channel channel) {

        }
    };



    /**
     * Rebuilds the channels map from the server's list of the user's channels, page by page, and
     * calls the listener once paging ends or a step throws. Failures are passed on as a normal
     * load, so the callers' chains go on to the join walk.
     */
    private void loadAllChannels(final ChannelLoadListener channelLoadListener) {

        try{
            if(channels==null)
                channelLoadListener.onChannelLoaded();

            if(basicClient==null||basicClient.getChatClient()==null)
                channelLoadListener.onChannelLoaded();
            channelsObject=basicClient.getChatClient().getChannels();
            // Cleared before paging, so only channels in the current server list can reach the
            // join walk and the usersChannel snapshot.
            channels.clear();
            // Only the success callback is given; the first page arrives through it and
            // getChannelsPage does the rest.
            channelsObject.getUserChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
                @Override
                public void onSuccess(Paginator<ChannelDescriptor> channelDescriptorPaginator) {
                    getChannelsPage(channelDescriptorPaginator,channelLoadListener);
                }
            });

        }catch (Throwable e){
            e.printStackTrace();
            channelLoadListener.onChannelLoaded();
        }
    }


    /**
     * Adds one page to the channels map and asks for the next page until none is left, then takes
     * the usersChannel snapshot and calls back. Each page is handled in the server callback, so
     * the pages are processed one after another.
     */
    private void getChannelsPage(Paginator<ChannelDescriptor> channelDescriptorPaginator,final ChannelLoadListener channelLoadListener) {
        try {
            for (ChannelDescriptor channelDescriptor :
                    channelDescriptorPaginator.getItems()) {
                // Channels already in channelsFounded are left out, so a later initialise joins
                // and syncs only channels that are new since the last load.
                if(!channelsFounded.containsKey(channelDescriptor.getUniqueName()))
                    channels.put(channelDescriptor.getUniqueName(), new ChannelModel(channelDescriptor));
            }
            Log.e("HASNEXTPAGE",String.valueOf(channelDescriptorPaginator.getItems().size()));
            Log.e("HASNEXTPAGE",channelDescriptorPaginator.hasNextPage()?"YES":"NO");
            // Recursion through requestNextPage; the listener is called only on the last page or
            // when an exception escapes.
            if(channelDescriptorPaginator.hasNextPage())
                channelDescriptorPaginator.requestNextPage(new CallbackListener<Paginator<ChannelDescriptor>>() {
                    @Override
                    public void onSuccess(Paginator<ChannelDescriptor> channelDescriptorPaginator) {
                        getChannelsPage(channelDescriptorPaginator,channelLoadListener);
                    }
                });
            else{
                // If every listed channel was already joined, the map is empty and usersChannel
                // keeps its earlier contents, so catch-up and sync walk the previous list again.
                if(channels.size()>0)
                    usersChannel = new ArrayList<>(channels.values());
                channelLoadListener.onChannelLoaded();}
        }catch (Throwable e){
            e.printStackTrace();
            channelLoadListener.onChannelLoaded();
        }
    }


    public interface ChannelLoadListener{
        void onChannelLoaded();
    }


    // Joins the loaded channels one by one; running past the last index ends the chain via the catch.
    private void joinAllChannels(final int pos,final ChannelJoinListener channelJoinListener) {
        try {
            final ChannelModel channel=new ArrayList<>(channels.values()).get(pos);
            // Channels already found are skipped straight to the next index without a server call.
            if(!channelsFounded.containsKey(channel.getUniqueName()))
            channel.getChannel(new CallbackListener<Channel>() {
                @Override
                public void onSuccess(final Channel channelObj) {
                    if (channelObj.getStatus() != Channel.ChannelStatus.JOINED) {
                        channelObj.join(new StatusListener() {
                            @Override
                            public void onSuccess() {
                                    channelsFounded.put(channelObj.getUniqueName(),channelObj);
                                    addChatListeners(channelObj);
                                    joinAllChannels(pos+1, channelJoinListener);
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                // A failed join still gets listeners but is not put into
                                // channelsFounded, so the history sync and catch-up, which look
                                // channels up there, pass over it through their catches.
                                super.onError(errorInfo);

                                    addChatListeners(channelObj);
                                    joinAllChannels(pos+1, channelJoinListener);
                            }
                        });
                    } else {
                        // Channels already joined on the server are stored and get listeners
                        // without another join call.
                        channelsFounded.put(channelObj.getUniqueName(),channelObj);
                        addChatListeners(channelObj);
                        joinAllChannels(pos+1, channelJoinListener);
                    }

                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    // A channel whose descriptor cannot give a Channel is skipped, and the walk
                    // goes on.
                    joinAllChannels(pos+1, channelJoinListener);

                }
            });
            else
                joinAllChannels(pos+1, channelJoinListener);
        }catch (Exception e) {
            e.printStackTrace();
            channelJoinListener.onChannelJoined();
        }
    }

    public interface ChannelJoinListener{
        void onChannelJoined();
    }


    /**
     * Walks usersChannel from syncCounter, storing one channel's history per step. Running past
     * the end throws, and the catch loads the recent chat and reports success; an empty list ends
     * at once the same way.
     */
    public void syncChatHistory(final StatusListener listener) {
        try {

            // The per-channel step reports success even when it fails, so one bad channel never
            // stops the walk.
            syncChatHistory(usersChannel.get(syncCounter), new StatusListener() {
                @Override
                public void onSuccess() {
                    syncCounter++;
                    syncChatHistory(listener);
                }
            });
        }catch (Exception e){
            // This catch is the normal end of the walk, so loadRecentChat runs once after all
            // channels have been stored.
            e.printStackTrace();
            loadRecentChat();
            listener.onSuccess();
        }
    }


    /**
     * Copies a joined channel's entire server history into the table in one request. A channel
     * missing from channelsFounded throws, and the catch moves the walk on.
     */
    private void syncChatHistory(final ChannelModel channel,final StatusListener listener) {
        try{
           // The join walk puts only successfully joined channels into channelsFounded, so only
           // those reach the fetch below.
           final Channel channelModel=channelsFounded.get(channel.getUniqueName());
            channelModel.getMessagesCount(new CallbackListener<Long>() {
                @Override
                public void onSuccess(Long count) {
                    // A null or zero count stores nothing and goes straight on to the next
                    // channel.
                    if(count!=null&&count>0){
                        try{
                        // Example: a count of 37 asks for the last 37 messages, the whole history,
                        // which storeMessage then writes in one batch.
                        channelModel.getMessages().getLastMessages( count.intValue(), new CallbackListener<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {

                                storeMessage(messages, new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        listener.onSuccess();
                                    }
                                });
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                super.onError(errorInfo);
                                listener.onSuccess();
                            }
                        });
                        }catch(Exception e){
                            e.printStackTrace();
                            listener.onSuccess();
                        }
                    }else
                        listener.onSuccess();
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    listener.onSuccess();
                }
            });
        } catch (Exception e) {
            listener.onSuccess();
        }

    }


    /**
     * Catch-up for the channel at pos in usersChannel: compares the newest stored msgIndex with
     * the server's last message index, fetches and stores only the gap, resets the unread count
     * and moves to pos + 1. Running past the end throws, and the catch reports success.
     */
    public void checkUnconsumedMessages(final int pos,final StatusListener listener) {
        try {
            // pos equal to the list size throws here, which sends the walk to the outer catch and
            // the final onSuccess.
            final ChannelModel channel = usersChannel.get(pos);
            getChatCount(channel.getUniqueName(), new CallbackListener<Long>() {
                @Override
                public void onSuccess(final Long dbChatCount) {

                    try {
                        final Channel channelModel = channelsFounded.get(channel.getUniqueName());

                        // One message is enough to read the server's newest index without fetching
                        // the history.
                        channelModel.getMessages().getLastMessages(1, new CallbackListener<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {

                                try {
                                    final Message messageServer = messages.get(0);
                                    // Example: newest stored msgIndex 40 and server index 45 give
                                    // a gap of 5, so the last 5 messages (41 to 45) are fetched. A
                                    // server index of 0 counts as 1, so a first message with no
                                    // stored row (-1) still gives a gap.
                                    Long serverChatCount = messageServer.getMessageIndex() > 0 ? messageServer.getMessageIndex() : 1;

                                    Long diff = serverChatCount - dbChatCount;

                                    // Negative gaps, where the table is ahead of the server, count
                                    // as zero, and nothing is fetched.
                                    final Long updateCount = (diff <= 0 ? 0 : diff);

                                    // Pending local rows of this channel are resent before any
                                    // fetch, whether or not a gap exists.
                                    resendPendingMessages(channelModel.getUniqueName());
                                    if (updateCount > 0) {
                                        try {
                                            channelModel.getMessages().getLastMessages(updateCount.intValue(), new CallbackListener<List<Message>>() {
                                                @Override
                                                public void onSuccess(List<Message> messagesServer) {

                                                    // The fetched messages are stored without waiting;
                                                    // the walk moves on while they are written in the
                                                    // background.
                                                    storeMessage(messagesServer, null);
                                                    int count = 0;
                                                    for (int i = 0; i < messagesServer.size(); i++) {
                                                        if (!messagesServer.get(i).getAuthor().equals(getIdentity()))
                                                            count++;
                                                    }
                                                    // The unread count is replaced, not added to: of 5
                                                    // fetched messages with 2 written by us, the
                                                    // preference becomes 3.
                                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(channelModel.getUniqueName(), count);
                                                    checkUnconsumedMessages(pos + 1, listener);
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            checkUnconsumedMessages(pos + 1, listener);
                                        }
                                    } else
                                        checkUnconsumedMessages(pos + 1, listener);
                                } catch (Throwable e) {
                                    // A channel with no messages throws at get(0), and this catch
                                    // moves the walk on to the next channel.
                                    checkUnconsumedMessages(pos + 1, listener);
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                super.onError(errorInfo);
                                checkUnconsumedMessages(pos + 1, listener);
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        checkUnconsumedMessages(pos + 1, listener);
                    }
                }
            });
        }catch (Exception e) {
            listener.onSuccess();
        }

    }

    /**
     * Single-channel catch-up used by initialiseFromNotification. It fetches the channel from the
     * server, joins it even if it is already joined, then runs the same gap fetch as the indexed
     * walk and reports success on most of its failures.
     */
    public void checkUnconsumedMessages(final String channelID,final StatusListener listener) {

        try {
            getChatCount(channelID, new CallbackListener<Long>() {
                @Override
                public void onSuccess(final Long dbChatCount) {
                    try {

                        // The server is asked even when the channel is cached in channelsFounded.
                        channelsObject.getChannel(channelID, new CallbackListener<Channel>() {
                            @Override
                            public void onSuccess(final Channel channelModel) {


                                // The join result is not checked for status; only its success path
                                // continues, so a failing join leaves the listener waiting.
                                channelModel.join(new StatusListener() {
                                    @Override
                                    public void onSuccess() {

                                        try {
                                            // When this is the chat on screen, channelFound
                                            // refreshes the current state with the freshly joined
                                            // object.
                                            if (channelModel.getUniqueName().equals(getCurrentChannel()))
                                                channelFound(channelModel, null);
                                        }catch (Throwable e){
                                            e.printStackTrace();
                                        }
                                        channelModel.getMessages().getLastMessages(1, new CallbackListener<List<Message>>() {
                                            @Override
                                            public void onSuccess(List<Message> messages) {

                                                // A call push can name a channel with no messages yet.
                                                if (messages.isEmpty()) { listener.onSuccess(); return; }
                                                final Message messageServer = messages.get(0);
                                                // Same gap rule as the indexed walk: index 0 counts
                                                // as 1, and a gap at or below zero fetches nothing.
                                                Long serverChatCount = messageServer.getMessageIndex() > 0 ? messageServer.getMessageIndex() : 1;
                                                Long diff = serverChatCount - dbChatCount;

                                                final Long updateCount = (diff <= 0 ? 0 : diff);
                                               try {
                                                    resendPendingMessages(channelModel.getUniqueName());


                                                   if (updateCount > 0) {
                                                        try {
                                                            channelModel.getMessages().getLastMessages(updateCount.intValue(), new CallbackListener<List<Message>>() {
                                                                @Override
                                                                public void onSuccess(List<Message> messagesServer) {

                                                                    storeMessage(messagesServer, null);
                                                                    int count = 0;
                                                                    for (int i = 0; i < messagesServer.size(); i++) {
                                                                        if (!messagesServer.get(i).getAuthor().equals(getIdentity()))
                                                                            count++;
                                                                    }
                                                                    // The unread count is overwritten with the number of
                                                                    // fetched messages written by others, the same rule
                                                                    // as in the indexed walk.
                                                                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(channelModel.getUniqueName(), count);
                                                                    listener.onSuccess();
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            listener.onSuccess();
                                                        }
                                                    } else
                                                        listener.onSuccess();
                                                }catch (Throwable e){
                                                    e.printStackTrace();
                                                    listener.onSuccess();
                                                }

                                            }

                                            @Override
                                            public void onError(ErrorInfo errorInfo) {
                                                super.onError(errorInfo);
                                                listener.onSuccess();
                                            }
                                        });

                                    }
                                });


                            }

                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        listener.onSuccess();
                    }
                }
            });
        }catch (Exception e) {
            listener.onSuccess();
        }

    }

    /**
     * A channel joined elsewhere, such as after an invite, is added to the channels map and the
     * join walk is rerun. Channels already found are skipped, so the rerun only makes server calls
     * for new ones.
     */
    @Override
    public void onChannelJoined(Channel channel) {
        logger.d("Received onChannelJoined callback for channel |" + channel.getFriendlyName() + "|");

        // Channels already in channelsFounded are ignored, which keeps repeated events for a
        // joined channel from starting more walks.
        if(!channelsFounded.containsKey(channel.getUniqueName())) {
            addChatListeners(channel);
            final ChannelModel channelModel = new ChannelModel(channel);
            channels.put(channel.getUniqueName(), channelModel);
            // The walk restarts at 0 but skips every channel already in channelsFounded.
            joinAllChannels(0, new ChannelJoinListener() {
                @Override
                public void onChannelJoined() {
                    // checkUnconsumedMessages walks usersChannel, the snapshot from the last load,
                    // not the channels map updated here.
                    checkUnconsumedMessages(0, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            updateRecentChat();
                        }
                    });
                }
            });
        }

    }

    /**
     * Same handling as onChannelJoined: unknown channels get listeners, join the channels map and
     * start a new join walk followed by catch-up.
     */
    @Override
    public void onChannelAdded(Channel channel) {
        if(!channelsFounded.containsKey(channel.getUniqueName())) {
            addChatListeners(channel);
            final ChannelModel channelModel = new ChannelModel(channel);
            channels.put(channel.getUniqueName(), channelModel);
            joinAllChannels(0, new ChannelJoinListener() {
                @Override
                public void onChannelJoined() {
                    checkUnconsumedMessages(0, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            updateRecentChat();
                        }
                    });
                }
            });
        }
        logger.d("Received onChannelAdd callback for channel |" + channel.getFriendlyName() + "|");

    }

    /**
     * Keeps the current channel object fresh, picks up unknown channels like onChannelAdded, and
     * copies group name or icon changes into the table. Updates to one-to-one channels go to
     * blockChannelListener instead.
     */
    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
        try {
            // The update's object replaces the current one through channelFound, which also
            // reloads the ongoing chat.
            if (channel.getUniqueName().equals(getCurrentChannel()))
                channelFound(channel, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(!channelsFounded.containsKey(channel.getUniqueName())) {
            addChatListeners(channel);
            final ChannelModel channelModel = new ChannelModel(channel);
            channels.put(channel.getUniqueName(), channelModel);
            joinAllChannels(0, new ChannelJoinListener() {
                @Override
                public void onChannelJoined() {
                    checkUnconsumedMessages(0, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            updateRecentChat();
                        }
                    });
                }
            });
        }

        try {

            // Only ATTRIBUTES and FRIENDLY_NAME updates touch the table for groups; other update
            // reasons for groups change nothing further.
            if(channel.getUniqueName().startsWith("GRP")) {
                // A missing groupIcon attribute throws inside getString and is caught, leaving the
                // stored icon unchanged.
                if(updateReason==Channel.UpdateReason.ATTRIBUTES)
                    updateGroupIcon(channel.getAttributes().getString("groupIcon"),channel.getUniqueName());
                else if(updateReason==Channel.UpdateReason.FRIENDLY_NAME)
                    updateGroupName(channel.getFriendlyName(),channel.getUniqueName());
            }else  if(blockChannelListener!=null)
                    blockChannelListener.onChannelUpdated(channel,updateReason);

        }catch (Throwable e){
            e.printStackTrace();
        }



        logger.d("Received onChannelChange callback for channel |" + channel.getFriendlyName() + "| with reason " + updateReason.toString());
    }

    /**
     * Only the in-memory entry is dropped; the channel's rows stay in TBL_CHAT and still show in
     * the recent-chat list.
     */
    @Override
    public void onChannelDeleted(Channel channel) {
        try {
               // Removing the entry makes later lookups for this name go back to the server.
               channelsFounded.remove(channel.getUniqueName());
        }catch (Throwable e) {
            e.printStackTrace();
        }
        logger.d("Received onChannelDelete callback for channel |" + channel.getFriendlyName() + "|");
    }

    @Override
    public void onChannelSynchronizationChange(Channel channel) {
        logger.e("Received onChannelSynchronizationChange callback for channel |" + channel.getFriendlyName() + "| with new status " + channel.getStatus().toString());
    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
        logger.e("Received onClientSynchronization callback " + synchronizationStatus.toString());
    }

    @Override
    public void onChannelInvited(Channel channel) {

    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
        logger.e("Received onUserUpdated callback for " + updateReason.toString());
    }

    @Override
    public void onUserSubscribed(User user) {
        logger.e("Received onUserSubscribed callback");

    }

    @Override
    public void onUserUnsubscribed(User user) {
        logger.e("Received onUserUnsubscribed callback");
    }

    @Override
    public void onNotification(String channel, String s) {
        logger.d("Received new push notification");
        SmartApplication.get().showToast("Received new push notification");
    }

    @Override
    public void onNotificationSubscribed() {
        logger.d("Subscribed to push notifications");
        SmartApplication.get().showToast("Subscribed to push notifications");
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
        logger.d("Failed to subscribe to push notifications");
        SmartApplication.get().showError("Failed to subscribe to push notifications", errorInfo);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        SmartApplication.get().showError("Received error", errorInfo);
    }

    /**
     * Every connection change notifies the listener and tries to resend pending rows; sending
     * happens only in the CONNECTED state, which resendMessages checks row by row.
     */
    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
        SmartApplication.get().showToast("Transport state changed to " + connectionState.toString());


        if(connectionStateListener!=null)
            connectionStateListener.onConnectionStateChange();

        // On states other than CONNECTED, each row's send reports error 108 to an empty listener,
        // and the rows stay pending for the next change.
        resendAllMessages();


    }

    private void resendAllMessages() {
        // Iterates a copy of the keys, so channelsFounded may change while the loop runs without
        // breaking it.
        for (String channelUniqueName : new ArrayList<>(channelsFounded.keySet()))
            resendMessages(channelUniqueName);
    }


    /**
     * Refreshes the recent-chat list on the thread pool and notifies RecentChatListener on the
     * main thread when the query has finished.
     */
    public void updateRecentChat() {
        try {


            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        try {
                            // Groups rows by channelSID and keeps, for each channel, the row whose
                            // timestamp is not below the channel's largest one, provided it is
                            // ours and its status is not '5'; count(*) counts all of the channel's
                            // rows. Channels come newest first.
                            recentChat = smartCaching.getDataFromCache("TBL_CHAT", "SELECT TBL_CHAT.*, count(*) as 'count' FROM TBL_CHAT GROUP BY channelSID HAVING userID='" + getIdentity() + "' AND status <>'5' AND cast(timestamp as number) >= max(cast (timestamp as number))  ORDER BY cast (timestamp as number) desc");

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);
                    // Fires even when the query threw, in which case recentChat still holds the
                    // previous list.
                    if (getRecentChatListener() != null)
                        getRecentChatListener().onRecentChatUpdated();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    /**
     * Turns one server message into a TBL_CHAT row, deletes the local pending row carrying the
     * same o2ID, inserts the new row and then refreshes both lists.
     */
    public void storeMessage(final Message channelMessage){
        try {

            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            final ArrayList<ContentValues> message = new ArrayList<ContentValues>();
            // SERIAL_EXECUTOR puts single-message stores and local pending inserts in one queue,
            // so a pending row queued before its echo is inserted before the echo's delete runs.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        ContentValues rowData = new ContentValues();
                        // The row keeps the channel's SID, unique name and friendly name, since
                        // the recent-chat query groups by SID and the ongoing-chat queries filter
                        // by unique name.
                        rowData.put("channelSID", channelMessage.getChannelSid());
                        rowData.put("channelUniqueName", channelMessage.getChannel().getUniqueName());
                        rowData.put("channelFriendlyName", channelMessage.getChannel().getFriendlyName());
                        rowData.put("message", channelMessage.getMessageBody());
                        try {
                            // Messages without attributes for type, msg.text or icon get "T", ""
                            // and "" through the catches, so every row has these columns.
                            rowData.put("type", channelMessage.getAttributes().getString("type"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            rowData.put("type", "T");
                        }
                        try {
                            rowData.put("messageOriginal", channelMessage.getAttributes().getJSONObject("msg").getString("text"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            rowData.put("messageOriginal", "");
                        }
                        try {
                            rowData.put("icon", channelMessage.getAttributes().getString("icon"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            rowData.put("icon", "");
                        }
                        rowData.put("messageSID", channelMessage.getSid());
                        // The timestamp is stored as milliseconds in a string; queries cast it to
                        // a number to sort.
                        rowData.put("timestamp",""+channelMessage.getTimeStampAsDate().getTime());
                        rowData.put("status", "0");
                        rowData.put("userName", channelMessage.getAuthor());
                        // userID records the local owner of the row, our identity, while userName
                        // records the message's author.
                        rowData.put("userID", getIdentity());
                        rowData.put("attribute", channelMessage.getAttributes().toString());
                        rowData.put("msgIndex", "" + channelMessage.getMessageIndex());
                        message.add(rowData);
                        try {
                            // Example: sendMessage stored a row with messageSID "O2ID123" and the
                            // attribute o2ID "O2ID123"; the server copy deletes that row here, and
                            // its insert replaces it under the server SID. Messages without o2ID
                            // throw inside the try, and nothing is deleted.
                            smartCaching.deleteDataFromCache("DELETE FROM TBL_CHAT WHERE messageSID='" + String.valueOf(channelMessage.getAttributes().getString("o2ID")).replace("'", "''") + "'");
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                        try {
                            // The insert happens after the delete, so a server copy never sits
                            // beside its own pending row once both steps run.
                            smartCaching.createOrInsertData(message, false, "TBL_CHAT");
                        }catch (Throwable e){
                            e.printStackTrace();
                        }


                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);
                    // Both lists are refreshed on the main thread after the insert, even when the
                    // insert threw.
                    updateRecentChat();
                    updateOnGoingChat();


                }
            } .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a prepared row exactly as given, on the serial executor that single server messages
     * also use, then refreshes both lists. sendMessage and sendInvitation use it for pending rows.
     */
    public void storeMessage(final ContentValues message){
        try {

            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            final ArrayList<ContentValues> msg = new ArrayList<ContentValues>();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        try {
                            msg.add(message);
                            try {
                                smartCaching.createOrInsertData(msg, false, "TBL_CHAT");
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);
                    updateRecentChat();
                    updateOnGoingChat();


                }
            } .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch form used by the history sync and the catch-ups. A null or empty list calls the
     * listener at once; otherwise all rows are inserted in one call, and the listener runs before
     * the list refreshes. A null listener is allowed.
     */
    private void storeMessage(final List<Message> channelMessage, final StatusListener listener){
        try {
            // The early return keeps the walks moving for channels with nothing to store, without
            // starting a task.
            if(channelMessage==null||channelMessage.size()<=0){
                if(listener!=null)
                    listener.onSuccess();
                return;
            }
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            final ArrayList<ContentValues> message = new ArrayList<ContentValues>();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Rows are built in list order, and each message's pending row is deleted
                        // as its row is built, before the single insert.
                        for (int i = 0; i < channelMessage.size(); i++) {
                            Message msg = channelMessage.get(i);
                            ContentValues rowData = new ContentValues();
                            rowData.put("channelSID", msg.getChannelSid());
                            rowData.put("channelUniqueName", msg.getChannel().getUniqueName());
                            rowData.put("channelFriendlyName", msg.getChannel().getFriendlyName());
                            rowData.put("message", msg.getMessageBody());
                            try {
                                rowData.put("type", msg.getAttributes().getString("type"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                rowData.put("type", "T");
                            }
                            try {
                                rowData.put("messageOriginal", msg.getAttributes().getJSONObject("msg").getString("text"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                rowData.put("messageOriginal", "");
                            }
                            try {
                                rowData.put("icon", msg.getAttributes().getString("icon"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                rowData.put("icon", "");
                            }
                            rowData.put("messageSID", msg.getSid());
                            rowData.put("timestamp",""+msg.getTimeStampAsDate().getTime());
                            rowData.put("status", "0");
                            rowData.put("userName", msg.getAuthor());
                            rowData.put("userID", getIdentity());
                            rowData.put("attribute", msg.getAttributes().toString());
                            rowData.put("msgIndex", "" + msg.getMessageIndex());
                            message.add(rowData);

                            try {
                                // The same o2ID cleanup as the single-message form, run once per
                                // message.
                                smartCaching.deleteDataFromCache("DELETE FROM TBL_CHAT WHERE messageSID='" + String.valueOf(msg.getAttributes().getString("o2ID")).replace("'", "''") + "'");
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                        try {
                            // One insert call covers the whole batch.
                            smartCaching.createOrInsertData(message, false, "TBL_CHAT");
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);

                    // Runs on the main thread after the batch insert, so the next history-sync
                    // step starts only after this channel's rows are written.
                    if(listener!=null)
                        listener.onSuccess();
                    updateOnGoingChat();
                    updateRecentChat();



                }
            } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void resendPendingMessages(String channelUniqueName){

        resendMessages(channelUniqueName);

    }

    /**
     * Sends one stored row again, only while connected. The stored attribute JSON still holds the
     * row's o2ID, so the server copy deletes the pending row when stored. Any failure, including a
     * channel missing from channelsFounded, reports error 108.
     */
    public void resendMessages(String channelUniqueName, ContentValues values, final StatusListener listener) {
        try {
            // Not connected means error 108 at once, with nothing sent and the row left pending.
            if (SmartApplication.get().getBasicClient().getChatClient().getConnectionState() == ChatClient.ConnectionState.CONNECTED) {
                // The channel must already be in channelsFounded; an unknown name throws, and the
                // catch reports error 108.
                Messages messageObject = channelsFounded.get(channelUniqueName).getMessages();
                Message.Options messageOptions = Message.options();
                // The attribute column holds the JSON string built at send time, for example one
                // with type "T" and o2ID "O2ID123", and it is parsed back unchanged.
                JSONObject userAttributes = new JSONObject(values.getAsString("attribute"));
                // The stored body already has the "name : text" form, so it is sent as is.
                String body = values.getAsString("message");
                messageOptions.withAttributes(userAttributes).withBody(body);
                messageObject.sendMessage(messageOptions, new CallbackListener<Message>() {
                    @Override
                    public void onSuccess(Message message) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        listener.onError(errorInfo);
                    }
                });
            } else
                listener.onError(new ErrorInfo(108, ""));
        }catch (Throwable e){
            e.printStackTrace();
            listener.onError(new ErrorInfo(108, ""));
        }
    }


    public interface ChatHistoryListener{
        void onChatHistoryLoaded();
    }


    /**
     * Same recent-chat query as updateRecentChat, but it only fills the cache and notifies no
     * listener. The initialise paths and the end of the history sync use it.
     */
    private void loadRecentChat() {
        try {

            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        try {

                            // The result replaces recentChat on a background thread; code reading
                            // the field before the task ends sees the older list.
                            recentChat = smartCaching.getDataFromCache("TBL_CHAT", "SELECT TBL_CHAT.*, count(*) as 'count' FROM TBL_CHAT GROUP BY channelSID HAVING userID='" + getIdentity() + "' AND status <>'5' AND cast(timestamp as number) >= max(cast (timestamp as number))  ORDER BY cast (timestamp as number) desc");

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages back through the current channel's rows, 50 at a time and newest first. Example:
     * offset 50 returns rows 51 to 100. Without a current channel it returns before anything runs
     * and never calls the listener.
     */
    public void getOnGoingChat(final int offset,final OnGoingChatListenerWithOffset listener) {
        if(currentChannel==null||currentChannel.length()<=0)
            return;
        try {

            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, ArrayList<ContentValues>>() {
                @Override
                protected ArrayList<ContentValues> doInBackground(Void... params) {
                    try {
                        try {
                            // Rows with status '5' are left out, and the timestamp is cast so that
                            // string timestamps sort as numbers.
                            return smartCaching.getDataFromCache("TBL_CHAT", "SELECT * FROM TBL_CHAT WHERE channelUniqueName='" + currentChannel + "' AND status <>'5' ORDER BY cast(timestamp as number) DESC LIMIT 50 OFFSET "+offset);

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(ArrayList<ContentValues> contentValues) {
                    super.onPostExecute(contentValues);
                    // A failed query hands null to the listener.
                    if(listener!=null)
                        listener.onGoingChatUpdated(contentValues);

                }
            } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Here the argument is a row count: the newest offset rows are returned from the start, for
     * example 120 gives the newest 120 rows.
     */
    public void getOnGoingChatForIndex(final int offset,final OnGoingChatListenerWithOffset listener) {
        if(currentChannel==null||currentChannel.length()<=0)
            return;
        try {

            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, ArrayList<ContentValues>>() {
                @Override
                protected ArrayList<ContentValues> doInBackground(Void... params) {
                    try {
                        try {
                            // Same filter and order as getOnGoingChat; only LIMIT and OFFSET
                            // differ.
                            return smartCaching.getDataFromCache("TBL_CHAT", "SELECT * FROM TBL_CHAT WHERE channelUniqueName='" + currentChannel + "' AND status <>'5' ORDER BY cast(timestamp as number) DESC LIMIT "+offset+" OFFSET 0");

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(ArrayList<ContentValues> contentValues) {
                    super.onPostExecute(contentValues);
                    if(listener!=null)
                        listener.onGoingChatUpdated(contentValues);

                }
            } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces onGoingChat with the newest 50 rows of the current channel and notifies
     * OnGoingChatListener on the main thread. Many store and update paths call it, so the listener
     * fires often.
     */
    public void updateOnGoingChat() {
        if(currentChannel==null||currentChannel.length()<=0)
            return;

        try {

            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        try {
                            // Newest first, like getOnGoingChat's first page, but written to the
                            // field instead of passed to a listener.
                            onGoingChat = smartCaching.getDataFromCache("TBL_CHAT", "SELECT * FROM TBL_CHAT WHERE channelUniqueName='" + currentChannel + "' AND status <>'5' ORDER BY cast(timestamp as number) DESC LIMIT 50");

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void contentValues) {
                    super.onPostExecute(contentValues);
                    if(getOnGoingChatListener()!=null)
                        getOnGoingChatListener().onGoingChatUpdated();

                }
            } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronous and without a limit: fills onGoingChat with the current channel's whole history,
     * oldest first. It returns early without a current channel.
     */
    private void setOnGoingChat() {
        if(currentChannel==null||currentChannel.length()<=0)
            return;
        try {
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
                try {

                    // The ascending order here is the reverse of updateOnGoingChat's, so the
                    // list's order depends on which of the two ran last.
                    onGoingChat = smartCaching.getDataFromCache("TBL_CHAT","SELECT * FROM TBL_CHAT WHERE channelUniqueName='"+currentChannel+"' AND status <>'5' ORDER BY cast(timestamp as number)");

                } catch (Throwable e) {
                    e.printStackTrace();
                }

        }catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Finds the msgIndex of the newest stored server message of a channel and passes it to the
     * callback on the main thread. The catch-up walks compare it with the server's last index to
     * size the gap.
     */
    private void getChatCount(String channelUniqueName,final CallbackListener<Long> callbackListener){
        try {
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    try {
                        try {
                            // Rows whose messageSID starts with "O2ID" are skipped because their
                            // msgIndex is "0". Rows of every status count, so cleared messages are
                            // not fetched again.
                            return smartCaching.getDataFromCache("TBL_CHAT", "SELECT * FROM TBL_CHAT WHERE channelUniqueName='" + channelUniqueName+"' AND messageSID not like ('O2ID%') ORDER BY cast(timestamp as number) DESC LIMIT 1").get(0).getAsLong("msgIndex");

                        } catch (Throwable e) {
                            e.printStackTrace();
                            // No stored message: one below the first index (0), so all are loaded.
                            return -1l;
                        }

                    }catch (Throwable e){
                        e.printStackTrace();
                        // A failure outside the query gives 0, which is the same value a stored
                        // message with index 0 would give.
                        return 0l;
                    }
                }
                @Override
                protected void onPostExecute(Long count) {
                    super.onPostExecute(count);
                    // The callback runs on the main thread, which is where the catch-up then makes
                    // its server calls.
                    callbackListener.onSuccess(count);


                }
            } .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Throwable e) {
            e.printStackTrace();
        }


    }


    public interface OnGoingChatListener {
        void onGoingChatUpdated();
    }

    public interface OnGoingChatListenerWithOffset {
        void onGoingChatUpdated(ArrayList<ContentValues> chats);
    }

    public interface RecentChatListener {
        void onRecentChatUpdated();
    }


    /**
     * Display name of the other party in a one-to-one channel: the matched contact name for the
     * identity cut from the unique name, or the bare identity when the match throws. A null name
     * gives "".
     */
    public String getUserNameFromChannel(String channelUniqueName) {
        try {
            if(channelUniqueName==null)
                return "";
            try {
                // trim removes spaces around the identity before the contact match.
                return ChatUtils.getMatchContactName(getOtherIdentity(channelUniqueName).trim());
            }catch (Exception e){
                e.printStackTrace();
                // This fallback is used only when the match throws, not when it returns no name.
                return getOtherIdentity(channelUniqueName).trim();
            }
        }catch (Throwable e) {
        e.printStackTrace();

        }
        return "";
    }

    /**
     * Contact image for the other party in a one-to-one channel, looked up by the identity cut
     * from the unique name. Exceptions give "".
     */
    public String getUserImageFromChannel(String channelUniqueName) {
        try {
            return ChatUtils.getO2ContactsImages().get(getOtherIdentity(channelUniqueName).trim());
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Reads the groupIcon attribute of a found channel. A channel missing from channelsFounded or
     * without the attribute gives "".
     */
    public String getGroupImageFromChannel(String channelUniqueName) {
        try {
            return channelsFounded.get(channelUniqueName).getAttributes().getString("groupIcon");
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Formats the other party's number as country code, a hyphen and the rest. A stored contact is
     * matched first; otherwise the country code comes from libphonenumber. The result is null when
     * parsing fails.
     */
    public String getToIdentity(String channelUniqueName) {
            String phoneno = getOtherIdentity(channelUniqueName).trim();
            ArrayList<ContentValues> contacts=ChatUtils.getO2Contacts();
        // A leading "+" is added when missing, so both the contact comparison and the parse see
        // international form.
        if(!phoneno.startsWith("+"))
                phoneno="+"+phoneno;
            for (int i = 0; i < contacts.size(); i++) {
                // Contacts store countryCode and mobileNo apart; their joined form is compared,
                // and the hyphen goes between them in the result.
                if((contacts.get(i).getAsString("countryCode")+contacts.get(i).getAsString("mobileNo")).equals(phoneno))
                    return contacts.get(i).getAsString("countryCode")+"-"+contacts.get(i).getAsString("mobileNo");
            }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {

            // With an empty region the parser accepts only numbers starting with "+", which the
            // step above ensures.
            String countryCode = "+" + phoneUtil.parse(phoneno, "").getCountryCode();

            // Example: "+1" followed by seven digits gives country code 1, and the result is "+1-"
            // followed by the seven digits.
            return phoneno.replace(countryCode,countryCode+"-");


        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return null;

    }


    /**
     * Synchronous form of the recent-chat query: it runs on the caller's thread, stores the result
     * in recentChat and returns it, or null on failure.
     */
    public ArrayList<ContentValues> getChat() {
        try {
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            // Same grouping and filters as updateRecentChat.
            recentChat=smartCaching.getDataFromCache("TBL_CHAT","SELECT TBL_CHAT.*, count(*) as 'count' FROM TBL_CHAT GROUP BY channelSID HAVING userID='"+getIdentity()+"' AND status <>'5' AND cast(timestamp as number) >= max(cast (timestamp as number))  ORDER BY cast (timestamp as number) desc");
            return recentChat;
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Stops the ping timer when the instance is collected. A timer that was never started throws
     * inside the try, and super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            timer.cancel();
            timer=null;
        }catch (Exception e){
            e.printStackTrace();
        }
        super.finalize();

    }

    /**
     * Starts one timer per instance, created only while timer is null, so repeated logins do not
     * add timers.
     */
    private void startPingTimer(){
        try {
            if(timer==null){
                timer=new Timer();
                // The task runs on the Timer's own thread, first after 1000 ms and then every 5000
                // ms, and calls ping on whatever instance getInstance returns at that moment.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        getInstance().ping();
                    }
                },1000L,5000L);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a private group, joins it, adds every listed member one by one and finally posts a
     * "Group Created" message. members is a comma-separated list of identities and is also saved
     * as a channel attribute.
     */
    public void createGroup(String conversationTitle, final String members,final String imageURL, final StatusListener listener) {

        try {
            JSONObject userAttributes = new JSONObject();
            try {
                // The full member list and the icon, "" when imageURL is null, are saved as
                // channel attributes; getGroupImageFromChannel and addChatListeners later read
                // groupIcon.
                userAttributes.put("members", members);
                userAttributes.put("groupIcon", imageURL==null?"":imageURL);

            } catch (JSONException e) {
                logger.e("JSON exception", e);
            }

            // The unique name is "GRP", then our identity, then the millisecond clock; the "GRP"
            // prefix is how the rest of this class tells groups apart.
            SmartApplication.get().getBasicClient().getChatClient().getChannels()
                    .channelBuilder()
                    .withFriendlyName(conversationTitle)
                    .withUniqueName("GRP"+getIdentity()+System.currentTimeMillis())
                    .withType(Channel.ChannelType.PRIVATE)
                    .withAttributes(userAttributes)
                    .build(new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(final Channel newChannel) {

                            newChannel.join(new StatusListener() {
                                @Override
                                public void onSuccess() {

                                    // members.split(",") does not trim, so a list such as "+11,
                                    // +33" passes " +33" with its leading space as an identity.
                                    addMembers(newChannel,members.split(","),members,imageURL,0,true,listener);


                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);

                                    listener.onError(errorInfo);
                                }
                            });
                            logger.d("Successfully created a channel with options.");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            logger.e("Error creating a channel");
                            listener.onError(errorInfo);
                        }
                    });
        } catch (Throwable e) {
            listener.onError(new ErrorInfo(108, ""));
            e.printStackTrace();
        }
    }

    /**
     * Adds members[pos], then recurses with pos + 1. The first failed add reports its error and
     * stops the chain. Running past the last index leads to the announcement message.
     */
    public void addMembers(final Channel newChannel, final String[] members, final String localMembers,final String imageURL,final int pos,final boolean createGroup,final StatusListener listener) {
       try {
        // Each add waits for the previous one to succeed, so members are added in list order.
        newChannel.getMembers().addByIdentity(members[pos],new StatusListener(){
            @Override
            public void onSuccess() {

                addMembers(newChannel,members,localMembers,imageURL,pos+1,createGroup,listener);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);

                // Members added before the failure stay in the channel.
                listener.onError(errorInfo);

            }
        });
    }catch (Exception e){
        // Running past the last member means all members were added; announce it in the channel.
        if(e instanceof ArrayIndexOutOfBoundsException){
           try {
               String fullName = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "");
               String txtFull = fullName + " : ";
               JSONObject userAttributes = new JSONObject();
               // createGroup picks the announcement: type "GC" with the text "Group Created", or
               // type "MA" with "New Member Added" and the member list.
               String msg=createGroup?"Group Created":"New Member Added";
               JSONObject improvedMessage = new JSONObject();
               if(createGroup) {
                   userAttributes.put("type", "GC");
                   improvedMessage.put("text", msg);
               }
               else {
                   userAttributes.put("type", "MA");
                   improvedMessage.put("text", msg);
                   improvedMessage.put("members", localMembers);
               }
               userAttributes.put("msg", improvedMessage);
               userAttributes.put("icon", imageURL);
               try {
                   // The announcement is sent only while connected; otherwise nothing is sent
                   // here.
                   if (SmartApplication.get().getBasicClient().getChatClient().getConnectionState() == ChatClient.ConnectionState.CONNECTED) {

                       newChannel.getMessages().sendMessage(
                           Message.options().withAttributes(userAttributes).withBody(txtFull + msg),
                           new CallbackListener<Message>() {
                               @Override
                               public void onSuccess(Message message) {
                                   // Both the success and the error of the announcement make the
                                   // group current and report success, since the group and its
                                   // members already exist by then.
                                   channelFound(newChannel, null);
                                   listener.onSuccess();
                               }

                               @Override
                               public void onError(ErrorInfo errorInfo) {
                                   super.onError(errorInfo);
                                   // A failed announcement still counts as success for the caller.
                                   channelFound(newChannel, null);
                                   listener.onSuccess();


                               }
                           });
                   }
               } catch (Throwable e1) {
                   e1.printStackTrace();
               }
           }catch(Throwable e1){
               e1.printStackTrace();
               listener.onError(new ErrorInfo(108, ""));
           }
        }else
            listener.onError(new ErrorInfo(108, ""));
        // Exceptions other than running past the end report error 108 before this trace is
        // printed.
        e.printStackTrace();}

    }

    /**
     * True when the local table has any row under either one-to-one name. It reads the identity
     * field directly, so it relies on getIdentity having filled it, which the name building in its
     * callers does.
     */
    private boolean isChannelExists(String toIdentity) {
        String channelID1=toIdentity+identity;
        String channelID2=identity+toIdentity;
        try {


            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            // Only local rows count; a channel that exists on the server but has no stored
            // messages gives false.
            ArrayList<ContentValues> data = smartCaching.getDataFromCache("TBL_CHAT", "SELECT * FROM TBL_CHAT WHERE channelUniqueName IN ('" + channelID1 + "', '" + channelID2 + "') LIMIT 1");

            return data != null && data.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Looks up a phonebook entry by exact name and returns its id as a long. Quotes in the name
     * are doubled for the query.
     */
    public long getContactID(String name) {

        try {
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            // Only the first matching row is used when several share the name.
            ArrayList<ContentValues> tempData = smartCaching.getDataFromCache("TBL_PHONEBOOK", "SELECT * FROM TBL_PHONEBOOK WHERE name='" + String.valueOf(name).replace("'", "''") + "'");
            if(tempData!=null&&tempData.size()>0){
                return Long.parseLong(tempData.get(0).getAsString("id"));
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        // -1 means no match, or an id that could not be parsed.
        return -1;
    }



    public void ping(){
    }



    /**
     * Hides a chat by setting status '5' on all its rows, which the listing queries leave out.
     * getChatCount ignores status, so the hidden messages are not fetched again by catch-up.
     */
    public void clearChat(final String channelID, final StatusListener listener) {
        try {
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {

                        try {
                           // The channel is matched by unique name, so channelID must be the
                           // unique name.
                           String query="UPDATE TBL_CHAT SET status ='5' WHERE channelUniqueName = '"+channelID+"'";
                            smartCaching.updateTable(query);
                            return true;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean  results) {
                    super.onPostExecute(results);
                    updateRecentChat();
                    updateOnGoingChat();
                    // Both lists refresh before the listener hears the result; a failed update
                    // reports error 108.
                    if(results)
                        listener.onSuccess();
                    else
                        listener.onError(new ErrorInfo(108,""));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks our stored messages in a channel as consumed by another member, up to that member's
     * last consumed index. Updates about our own member are ignored.
     */
    public void updateMessageDeliveryStatus(final Member member) {
        try {
            // Our own consumed index says nothing about what the other party has read.
            if(member.getIdentity().equals(getIdentity()))
                return;

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
                    // The index is read on the background thread, when the task runs, not when the
                    // event arrived.
                    Long messageIndex = member.getLastConsumedMessageIndex();
                    try {
                        // Example: another member's consumed index of 12 sets status '2' on that
                        // channel's rows with msgIndex 12 or less, leaving rows with status '5'
                        // alone.
                        String query="UPDATE TBL_CHAT SET status ='2' WHERE channelUniqueName = '"+String.valueOf(member.getChannel().getUniqueName()).replace("'", "''")+"' AND cast(msgIndex as number)<= "+messageIndex+" AND status <>'5'";
                        smartCaching.updateTable(query);
                        return true;

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    updateOnGoingChat();

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a group's new friendly name into every stored row of the channel, then refreshes both
     * lists so the recent-chat entry shows it.
     */
    public void updateGroupName(final String newGroupName,final String channelID) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);

                    // Single quotes in both values are doubled so that the name stays one SQL
                    // string.
                    String query="UPDATE TBL_CHAT SET channelFriendlyName ='"+String.valueOf(newGroupName).replace("'", "''")+"' WHERE channelUniqueName = '"+String.valueOf(channelID).replace("'", "''")+"' ";
                    smartCaching.updateTable(query);
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                updateRecentChat();
                updateOnGoingChat();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Writes a group's new icon into every stored row of the channel and refreshes both lists.
     */
    public void updateGroupIcon(final String newIcon, final String channelID) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);

                    // Quotes are doubled as in updateGroupName; a null icon is stored as the text
                    // "null" through String.valueOf.
                    String query="UPDATE TBL_CHAT SET icon ='"+String.valueOf(newIcon).replace("'", "''")+"' WHERE channelUniqueName = '"+String.valueOf(channelID).replace("'", "''")+"' ";
                    smartCaching.updateTable(query);
                    updateRecentChat();
                    updateOnGoingChat();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                updateRecentChat();
                updateOnGoingChat();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Sets status '6' on all rows of the channel. The listing queries filter only status '5', so
     * these rows still show.
     */
    public void updateGroupLeft(final String channelID) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
                    // channelID is compared with the unique name column.
                    String query="UPDATE TBL_CHAT SET status ='6' WHERE channelUniqueName = '"+channelID+"' ";
                    smartCaching.updateTable(query);
                    updateRecentChat();
                    updateOnGoingChat();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                updateRecentChat();
                updateOnGoingChat();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets status '7' on all rows of the channel. As with '6', the listing queries still return
     * these rows.
     */
    public void updateGroupDelete(final String channelID) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
                    // channelID is compared with the unique name column.
                    String query="UPDATE TBL_CHAT SET status ='7' WHERE channelUniqueName = '"+channelID+"' ";
                    smartCaching.updateTable(query);
                    updateRecentChat();
                    updateOnGoingChat();
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                updateRecentChat();
                updateOnGoingChat();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts a call-rejected message to the named channel once it shows up in channelsFounded. The
     * wait runs on the thread pool, and the message is built and sent on the main thread.
     */
    public void declineCall(final String channelName,final String callType) {
        try {
            new AsyncTask<Void, Void, Channel>() {
                @Override
                protected Channel doInBackground(Void... params) {
                    Channel currenChannelTemp=null;
                    try {
                        // Waits until the channel has been found and joined, checking every 100 ms,
                        // for as long as the incoming call screen rings (60 s).
                        long giveUpAt = System.currentTimeMillis() + 60000;
                        // If the channel never appears within the wait, null reaches onPostExecute
                        // and sendMessage's catch drops the message.
                        while (currenChannelTemp==null && System.currentTimeMillis() < giveUpAt){
                            try {
                                Thread.sleep(100);
                                if (channelsFounded.containsKey(channelName))
                                    currenChannelTemp = channelsFounded.get(channelName);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        return currenChannelTemp;

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Channel currentChannelTemp) {
                    super.onPostExecute(currentChannelTemp);
                    try {
                        JSONObject msg = new JSONObject();
                        JSONObject improvedMessage = new JSONObject();
                        // "V" gives type "VCR" and a video text; any other call type gives "ACR"
                        // and a voice text.
                        msg.put("type",callType.equals("V")?"VCR":"ACR");
                        msg.put("channelName", channelName);
                        improvedMessage.put("text",callType.equals("V")?"Video Call Rejected":"Voice Call Rejected");
                        msg.put("msg",improvedMessage);
                        // The rejection goes through sendMessage, so it is stored first as a
                        // pending row and sent only while connected.
                        sendMessage(currentChannelTemp, callType.equals("V")?"Video Call Rejected":"Voice Call Rejected", msg);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores an outgoing message locally as pending and sends it if connected. The local row and
     * the server message share the id "O2ID" plus the current milliseconds, which later lets the
     * server copy replace the row and lets resending find it.
     */
    private void sendMessage(Channel channel,String message,JSONObject userAttributes) {

        try {
            final ContentValues rowData = new ContentValues();
            final long currentTimeMillis = System.currentTimeMillis();
            // Example: a clock of 123 gives "O2ID123" both in the attribute and in the row's
            // messageSID below.
            userAttributes.put("o2ID", "O2ID" + currentTimeMillis);
            String chatImage="";
            // Groups use their groupIcon attribute, which stays "" when missing; one-to-one chats
            // use our userAvatar preference.
            if(channel.getUniqueName().startsWith("GRP")) {
                try {
                    chatImage=channel.getAttributes().getString("groupIcon");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else
                chatImage=SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar","");
            userAttributes.put("icon", chatImage);
            String fullName=SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "");
            // Example: firstName "A" and the message "Hi" give the body "A : Hi", stored and sent
            // alike.
            String txtFull=fullName+" : "+message;


            rowData.put("channelSID", channel.getSid());
            rowData.put("channelUniqueName", channel.getUniqueName());
            rowData.put("channelFriendlyName", channel.getFriendlyName());
            rowData.put("message", txtFull);
            try {
                rowData.put("type", userAttributes.getString("type"));
            }catch (Exception e){
                e.printStackTrace();
                rowData.put("type", "T");
            }
            rowData.put("messageOriginal","");
            rowData.put("messageSID", "O2ID"+currentTimeMillis);
            rowData.put("timestamp",""+currentTimeMillis);
            rowData.put("status", "0");
            rowData.put("userName", getIdentity());
            rowData.put("userID", getIdentity());
            rowData.put("attribute", userAttributes.toString());
            // msgIndex "0" and the "O2ID" messageSID keep this row out of getChatCount until the
            // server copy replaces it.
            rowData.put("msgIndex", "0");
            rowData.put("icon", chatImage);
            // The row is stored before sending, so the message appears at once and survives a
            // failed or skipped send for resending.
            storeMessage(rowData);
try {


    // Offline sends stop here; the pending row is resent on a later connection change or catch-up.
    if (SmartApplication.get().getBasicClient().getChatClient().getConnectionState() == ChatClient.ConnectionState.CONNECTED) {

        Messages messageObject = channel.getMessages();
        Message.Options messageOptions = Message.options().withAttributes(userAttributes).withBody(txtFull);
        messageObject.sendMessage(messageOptions, new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {

            }
        });

    }
}catch (Throwable e){
    e.printStackTrace();
}
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Sends a conference invitation to each contact's one-to-one channel, creating a channel when
     * none exists. The message carries the room name and the member list.
     */
    public void sendConferenceInvitation(final ArrayList<ContentValues> contacts,final String members,String conferenceName,String callType) {
        try {
            String msg=callType.equalsIgnoreCase("V")?"Video Conference Invitation":"Voice Conference Invitation";
            // "V" in either case gives type "CVC" and the video text; anything else gives "CAC"
            // and the voice text.
            String type=callType.equalsIgnoreCase("V")?"CVC":"CAC";

                JSONObject userAttributes = new JSONObject();
                JSONObject improvedMessage = new JSONObject();

            userAttributes.put("type", type);
            improvedMessage.put("text",msg);
            improvedMessage.put("roomName",conferenceName);
            improvedMessage.put("contacts",members);
            userAttributes.put("msg", improvedMessage);

            // Every contact is given the same attributes object, into which sendInvitation writes
            // its own o2ID and icon before storing and sending.
            for (int i = 0; i < contacts.size(); i++) {

                // Each contact row must carry its identity under the "identity" key.
                sendInvitation(contacts.get(i).getAsString("identity"),msg,userAttributes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Same store-then-send steps as sendMessage, but the channel comes from getChannel, which may
     * create it. A null channel sends nothing.
     */
    private void sendInvitation(String toIdentity,final String message,final JSONObject userAttributes) {

        try {

            // getChannel answers through the listener, so the message is built only once a channel
            // has been found, joined or created.
            getChannel(toIdentity, new FindChannelListener() {
                @Override
                public void onChannelFound(final Channel channel) {
                    try{
                        // Null means lookup, join or creation failed, or a local chat under either
                        // name blocked creation.
                        if (channel != null) {
                            try {
                                final ContentValues rowData = new ContentValues();
                                final long currentTimeMillis = System.currentTimeMillis();
                                userAttributes.put("o2ID", "O2ID" + currentTimeMillis);
                                String chatImage="";
                                if(channel.getUniqueName().startsWith("GRP")) {
                                    try {
                                        chatImage=channel.getAttributes().getString("groupIcon");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                else
                                    chatImage=SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userAvatar","");
                                userAttributes.put("icon", chatImage);
                                String fullName=SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firstName", "");
                                String txtFull=fullName+" : "+message;


                                rowData.put("channelSID", channel.getSid());
                                rowData.put("channelUniqueName", channel.getUniqueName());
                                rowData.put("channelFriendlyName", channel.getFriendlyName());
                                rowData.put("message", txtFull);
                                try {
                                    rowData.put("type", userAttributes.getString("type"));
                                }catch (Exception e){
                                    e.printStackTrace();
                                    rowData.put("type", "T");
                                }
                                rowData.put("messageOriginal","");
                                rowData.put("messageSID", "O2ID"+currentTimeMillis);
                                rowData.put("timestamp",""+currentTimeMillis);
                                rowData.put("status", "0");
                                rowData.put("userName", getIdentity());
                                rowData.put("userID", getIdentity());
                                rowData.put("attribute", userAttributes.toString());
                                rowData.put("msgIndex", "0");
                                rowData.put("icon", chatImage);
                                storeMessage(rowData);
                                try {


                            if (SmartApplication.get().getBasicClient().getChatClient().getConnectionState() == ChatClient.ConnectionState.CONNECTED) {
                                        Messages messageObject = channel.getMessages();
                                        Message.Options messageOptions = Message.options().withAttributes(userAttributes).withBody(txtFull);
                                        messageObject.sendMessage(messageOptions, new CallbackListener<Message>() {
                                            @Override
                                            public void onSuccess(Message message) {

                                            }
                                        });
                                    }
                                }catch (Throwable e){
                                    e.printStackTrace();
                                }
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }catch(Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Callback form of findChannel's search, used for invitations. It does not make the channel
     * current or store it in channelsFounded, and when neither name exists on the server it always
     * tries to create the channel.
     */
    private void getChannel(final String toIdentity,final FindChannelListener listener) {
        try {


            final String firstName = toIdentity + getIdentity();
            final String secondName = getIdentity() + toIdentity;
            // Same name order as findChannel: the other party's identity first, then ours first.
            if (channelsFounded.containsKey(firstName)) {
                listener.onChannelFound(channelsFounded.get(firstName));
            } else {
                if (channelsFounded.containsKey(secondName))
                {
                    listener.onChannelFound(channelsFounded.get(secondName));
                }
                else {

                    channelsObject.getChannel(firstName, new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(final Channel channel) {

                            if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                                channel.join(new StatusListener() {
                                    @Override
                                    public void onSuccess() {
                                        listener.onChannelFound(channel);
                                    }

                                    @Override
                                    public void onError(ErrorInfo errorInfo) {
                                        super.onError(errorInfo);
                                        listener.onChannelFound(null);
                                    }
                                });
                            } else
                                listener.onChannelFound(channel);
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            channelsObject.getChannel(secondName, new CallbackListener<Channel>() {
                                @Override
                                public void onSuccess(final Channel channel) {

                                    if (channel.getStatus() != Channel.ChannelStatus.JOINED) {
                                        channel.join(new StatusListener() {
                                            @Override
                                            public void onSuccess() {
                                                listener.onChannelFound(channel);
                                            }

                                            @Override
                                            public void onError(ErrorInfo errorInfo) {
                                                super.onError(errorInfo);

                                                listener.onChannelFound(null);
                                            }
                                        });
                                    } else
                                        listener.onChannelFound(channel);
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);

                                    // No createChannel flag here; the FindChannelListener overload
                                    // of createNewChannel reports null on refusal or failure.
                                    createNewChannel(toIdentity,listener);

                                }
                            });

                        }
                    });

                }

            }
        }catch (Throwable e){
            try {

                e.printStackTrace();
                listener.onChannelFound(null);
            }catch (Throwable e1){
                listener.onChannelFound(null);
                e1.printStackTrace();
            }
        }

    }

    /**
     * Hides one message by its messageSID, setting status '5' and the timestamp to '0'. The zero
     * timestamp takes the row out of the newest position the recent-chat query compares against.
     */
    public void deleteMessage(final String messageSID, final StatusListener listener) {
        try {
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {

                        try {
                           // The messageSID may be a server SID or a local "O2ID" id, since both
                           // kinds are stored in that column.
                           String query="UPDATE TBL_CHAT SET status ='5',timestamp='0' WHERE messageSID = '"+messageSID+"'";
                            smartCaching.updateTable(query);
                            return true;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean  results) {
                    super.onPostExecute(results);
                    updateRecentChat();
                    updateOnGoingChat();
                    if(results)
                        listener.onSuccess();
                    else
                        listener.onError(new ErrorInfo(108,""));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous text search over stored text messages, matching anywhere in messageOriginal.
     * Quotes are doubled, and % or _ in the search text act as LIKE wildcards. Returns null on
     * failure.
     */
    public ArrayList<ContentValues> searchContent(String searchString){
        try{
            final SmartCaching smartCaching = new SmartCaching(SmartApplication.REF_SMART_APPLICATION);
            try {

                // messageOriginal comes from the msg.text attribute, so pending rows saved by
                // sendMessage with "" match only after the server copy replaces them.
                return smartCaching.getDataFromCache("TBL_CHAT", "SELECT * FROM TBL_CHAT WHERE type='T' AND messageOriginal like '%" + String.valueOf(searchString).replace("'", "''") + "%' AND status <>'5' ");


            } catch (Throwable e) {
                e.printStackTrace();
            }
        }catch (Throwable e) {
            try {

                e.printStackTrace();
            }catch (Throwable e1){
                e1.printStackTrace();
            }

        }
        return null;
    }

    public void resendMessages(String channelUniqueName) {
        // Pending rows ("O2ID" messageSID) are sent again; the echo replaces each stored row.
        for (ContentValues row : new SmartCaching(SmartApplication.REF_SMART_APPLICATION).getDataFromCache("TBL_CHAT")) {
            // Runs on the caller's thread, reads TBL_CHAT through the one-argument
            // getDataFromCache and filters in memory, skipping rows with status '5'.
            if (channelUniqueName.equals(row.getAsString("channelUniqueName")) && row.getAsString("messageSID").startsWith("O2ID")
                    && !"5".equals(row.getAsString("status")))
                resendMessages(channelUniqueName, row, new StatusListener() {
                    // Failures are ignored; a row that fails stays pending and is tried again on
                    // the next connection change or catch-up.
                    @Override
                    public void onSuccess() {
                    }
                });
        }
    }



    public interface ConnectionStateListener{
        void onConnectionStateChange();
    }

    /**
     * Receives true when an initialise path finished, false on login error or logout where a path
     * reports them.
     */
    public interface InitialisationListener{
    void onInitialisationComplete(boolean isSuccess);
    }

    /**
     * A null channel means none could be found, joined or created.
     */
    public interface FindChannelListener{
        void onChannelFound(Channel channel);
    }

}
