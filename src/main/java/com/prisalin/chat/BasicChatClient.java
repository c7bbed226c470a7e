/*
 * Keeps login state on the main thread. login queues its listener and, unless a fetch for the same
 * identity is running, loads a JSON token from the URL with Ion. It then creates a ChatClient from
 * that token and swaps it in for any previous client. Success or failure drains the queued
 * listeners; results for an identity that is no longer pending are dropped, and a client created
 * for it is shut down. The FCM token is registered both after client creation and whenever it is
 * set, so either order works.
 */
package com.prisalin.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the app's one chat client. login fetches a chat token from the token URL, creates the
 * client with it and keeps it until shutdown. The FCM token is registered with the client once
 * both are known. Every LoginListener call is made on the main thread.
 */
public class BasicChatClient {

    private static final Logger logger = Logger.getLogger(BasicChatClient.class);

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ChatClient chatClient;
    /**
     * Listener of the most recent login call; only this one hears onLogoutFinished.
     */
    private LoginListener loginListener;
    // Identity whose token is being fetched, and the listeners waiting for that login.
    private String pendingIdentity;
    /**
     * Holds every listener queued since the last finish or failure, whatever identity it asked
     * for; all of them hear the outcome of the pending login.
     */
    private final List<LoginListener> pendingListeners = new ArrayList<>();

    public String fcmToken;

    public interface LoginListener {
        void onLoginStarted();

        void onLoginFinished();

        void onLoginError(String errorMessage);

        void onLogoutFinished();
    }

    public BasicChatClient(Context context) {
        this.context = context;
    }

    public ChatClient getChatClient() {
        return chatClient;
    }

    /**
     * Calls onLoginStarted, then onLoginFinished once a client for identity exists (at once when
     * it already does), or onLoginError. A second login for the identity whose token is being
     * fetched waits for that one.
     */
    public void login(final String identity, final String url, final LoginListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                loginListener = listener;
                listener.onLoginStarted();
                // Already logged in as this identity, so no token is fetched. A client for another
                // identity stays in use until the new one is created.
                if (chatClient != null && chatClient.getMyIdentity().equals(identity)) {
                    listener.onLoginFinished();
                    return;
                }
                pendingListeners.add(listener);
                // A second call for the identity being fetched only joins the queue.
                if (identity.equals(pendingIdentity)) {
                    return;
                }
                // Replacing the pending identity makes any result of an earlier fetch stale.
                pendingIdentity = identity;
                fetchTokenAndCreateClient(identity, url);
            }
        });
    }

    private void fetchTokenAndCreateClient(final String identity, String url) {
        try {
            Ion.with(context)
                    .load(url)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                loginFailed(identity, "Token request failed: " + e);
                                return;
                            }
                            String token;
                            try {
                                // Expects a JSON object with a string "token" member; a null
                                // result or a missing member throws here and is reported as a
                                // failure.
                                token = result.get("token").getAsString();
                            } catch (Exception e1) {
                                loginFailed(identity, "No token in the response: " + result);
                                return;
                            }
                            createClient(identity, token);
                        }
                    });
        } catch (Throwable e) {
            loginFailed(identity, "Token request failed: " + e);
        }
    }

    private void createClient(final String identity, String token) {
        ChatClient.create(context, token, new ChatClient.Properties(), new CallbackListener<ChatClient>() {
            @Override
            public void onSuccess(ChatClient client) {
                // Moved to the main thread, where login and loginFailed also change these fields.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Example: after shutdown pendingIdentity is null, so a client that
                        // finishes creating afterwards is shut down here.
                        if (!identity.equals(pendingIdentity)) {
                            // A later login for another identity replaced this one.
                            client.shutdown();
                            return;
                        }
                        if (chatClient != null) {
                            chatClient.shutdown();
                        }
                        chatClient = client;
                        // Each new client gets the FCM token; if it is not known yet, setFcmToken
                        // registers it later.
                        registerFcmToken();
                        loginFinished();
                    }
                });
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                loginFailed(identity, "Chat client creation failed: " + errorInfo);
            }
        });
    }

    private void loginFinished() {
        pendingIdentity = null;
        // Copied and cleared before calling out, so a listener that calls login again queues into
        // a fresh list rather than the one being iterated.
        List<LoginListener> listeners = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        for (LoginListener listener : listeners) {
            listener.onLoginFinished();
        }
    }

    private void loginFailed(final String identity, final String errorMessage) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A failure of a replaced or shut-down login is dropped without logging.
                if (!identity.equals(pendingIdentity)) {
                    return;
                }
                logger.e(errorMessage);
                pendingIdentity = null;
                List<LoginListener> listeners = new ArrayList<>(pendingListeners);
                pendingListeners.clear();
                for (LoginListener listener : listeners) {
                    listener.onLoginError(errorMessage);
                }
            }
        });
    }

    /** Keeps the device's FCM token and registers it with the client when logged in. */
    public void setFcmToken(String token) {
        fcmToken = token;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                registerFcmToken();
            }
        });
    }

    private void registerFcmToken() {
        // Returns quietly until both a client and a non-empty token exist; whichever arrives
        // second triggers the registration.
        if (chatClient == null || fcmToken == null || fcmToken.length() <= 0) {
            return;
        }
        chatClient.registerFCMToken(fcmToken, new StatusListener() {
            @Override
            public void onSuccess() {
                logger.d("FCM token registered with the chat client");
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                logger.e("FCM token registration failed: " + errorInfo);
            }
        });
    }

    public void unregisterFcmToken() {
        if (chatClient == null || fcmToken == null) {
            return;
        }
        chatClient.unregisterFCMToken(fcmToken, new StatusListener() {
            @Override
            public void onSuccess() {
                logger.d("FCM token unregistered from the chat client");
            }
        });
    }

    /** Shuts the client down and forgets it; the last login listener hears onLogoutFinished. */
    public void shutdown() {
        // Runs on the calling thread, unlike the main-thread paths above. Clearing pendingIdentity
        // also means a client still being created is shut down when it arrives.
        if (chatClient != null) {
            chatClient.shutdown();
            chatClient = null;
        }
        pendingIdentity = null;
        pendingListeners.clear();
        if (loginListener != null) {
            final LoginListener listener = loginListener;
            loginListener = null;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onLogoutFinished();
                }
            });
        }
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so login can call its listener before
        // returning; from other threads it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
