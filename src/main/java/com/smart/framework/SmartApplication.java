package com.smart.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalin.R;
import com.prisalin.chat.BasicChatClient;
import com.twilio.chat.ErrorInfo;

import java.io.File;

/**
 * The app's Application. It holds the process-wide references the screens and services use: the
 * backend address, the app font, the single preferences file and the one chat client. It also
 * supplies the configuration (database schema, storage folder) the framework classes read.
 */
public class SmartApplication extends Application implements SmartApplicationConfiguration {

    private static final String TAG = "SmartApplication";

    /**
     * Set first thing in onCreate, before any Activity, Service or ChatManager runs.
     */
    public static SmartApplication REF_SMART_APPLICATION;

    /**
     * The single web-service endpoint; every request and the token URLs start with it.
     */
    public String DOMAIN_NAME;

    /**
     * The app font. Smart* views apply it themselves; other views get it by hand.
     */
    public Typeface FONT;

    private BasicChatClient basicClient;

    private Handler mainHandler;

    public static SmartApplication get() {
        return REF_SMART_APPLICATION;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        REF_SMART_APPLICATION = this;
        mainHandler = new Handler(Looper.getMainLooper());

        DOMAIN_NAME = getDomain();
        FONT = loadFont(getFontName());
        SmartUtils.setNetworkStateAvailability(this);

        basicClient = new BasicChatClient(this);
    }

    private Typeface loadFont(String fontName) {
        if (fontName != null && fontName.length() > 0) {
            try {
                return Typeface.createFromAsset(getAssets(), fontName);
            } catch (Throwable e) {
                Log.e(TAG, "Font " + fontName + " could not be loaded", e);
            }
        }
        return Typeface.DEFAULT;
    }

    /**
     * Gives a Smart* text view the app font once it is set, keeping the text style from XML (bold,
     * italic).
     */
    public static void applyFont(TextView view) {
        if (REF_SMART_APPLICATION != null && REF_SMART_APPLICATION.FONT != null) {
            Typeface current = view.getTypeface();
            view.setTypeface(REF_SMART_APPLICATION.FONT, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }

    public BasicChatClient getBasicClient() {
        return basicClient;
    }

    /**
     * The one preferences file of the app. Writers and readers all go through it.
     */
    public SharedPreferences readSharedPreferences() {
        return getSharedPreferences(getAppName(), Context.MODE_PRIVATE);
    }

    /**
     * A null key (for example a channel name that is not known yet) is ignored.
     */
    public void writeSharedPreferences(String key, String value) {
        if (key == null) {
            return;
        }
        readSharedPreferences().edit().putString(key, value).apply();
    }

    public void writeSharedPreferences(String key, int value) {
        if (key == null) {
            return;
        }
        readSharedPreferences().edit().putInt(key, value).apply();
    }

    public void writeSharedPreferences(String key, boolean value) {
        if (key == null) {
            return;
        }
        readSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * May be called from chat callbacks on any thread, so the toast is posted to the main looper.
     */
    public void showToast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SmartApplication.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showError(String message, ErrorInfo errorInfo) {
        String text = message;
        if (errorInfo != null) {
            text = message + ": " + errorInfo.getMessage() + " (" + errorInfo.getCode() + ")";
        }
        Log.e(TAG, text);
        showToast(text);
    }

    // ---------------------------------------------------------------------------------------------
    // SmartApplicationConfiguration

    @Override
    public boolean IsSharedPreferenceEnabled() {
        return true;
    }

    @Override
    public boolean isSharedPrefrenceEnable() {
        return true;
    }

    /**
     * The cache tables, one statement per ";". Every value is stored as text. The unique keys let
     * SmartCaching update a row that is stored again instead of adding a copy.
     */
    @Override
    public String getDatabaseSQL() {
        return "CREATE TABLE IF NOT EXISTS TBL_CHAT (channelSID TEXT, channelUniqueName TEXT, channelFriendlyName TEXT, "
                + "message TEXT, type TEXT, messageOriginal TEXT, icon TEXT, messageSID TEXT UNIQUE, timestamp TEXT, "
                + "status TEXT, userName TEXT, userID TEXT, attribute TEXT, msgIndex TEXT);"
                + "CREATE TABLE IF NOT EXISTS TBL_PHONEBOOK (id TEXT UNIQUE, name TEXT, numberFiltered TEXT, numberOriginal TEXT);"
                + "CREATE TABLE IF NOT EXISTS USERS (countryCode TEXT, mobileNo TEXT, avatarURL TEXT, UNIQUE (countryCode, mobileNo));"
                + "CREATE TABLE IF NOT EXISTS TBL_CHANNELS (channelSID TEXT, channelUniqueName TEXT, channelFriendlyName TEXT)";
    }

    @Override
    public String getDatabaseName() {
        return "o2cache.db";
    }

    @Override
    public int getDatabaseVersion() {
        return 1;
    }

    @Override
    public String getCrashHandlerFileName() {
        return "";
    }

    @Override
    public String getGCMVersion() {
        return "";
    }

    @Override
    public String getGCMProjectId() {
        return "";
    }

    @Override
    public String getGCMID() {
        return "";
    }

    @Override
    public String getSecurityKey() {
        return "";
    }

    @Override
    public String getDomain() {
        return getString(R.string.domain_name);
    }

    @Override
    public boolean isCrashHandlerEnable() {
        return false;
    }

    @Override
    public boolean isDBEnable() {
        return true;
    }

    @Override
    public boolean isHttpAccessAllow() {
        return true;
    }

    @Override
    public boolean shouldStoreAppDataInExternalStorage() {
        return true;
    }

    @Override
    public boolean isDebugOn() {
        return true;
    }

    @Override
    public int getDefaultImageResource() {
        return R.drawable.o2_profile_pic;
    }

    @Override
    public String getBoldFontName() {
        return null;
    }

    /**
     * No font file ships with the app, so FONT stays Typeface.DEFAULT. Naming an asset here (for
     * example "fonts/app.ttf") makes it the app font.
     */
    @Override
    public String getFontName() {
        return null;
    }

    @Override
    public String getAppName() {
        return "O2";
    }

    @Override
    public String getFacebookAppID() {
        return "";
    }

    @Override
    public String getMapAPIKey() {
        return "";
    }

    @Override
    public String getTwitterConsumerKey() {
        return "";
    }

    @Override
    public String getTwitterSecretKey() {
        return "";
    }

    /**
     * A folder for app files such as camera captures: under the app's external files folder when
     * that is wanted and mounted, otherwise under its internal files folder. It is created if
     * missing.
     */
    @Override
    public String getAppMetadataStoragePath(Context context, String folderName) {
        File dir = null;
        if (shouldStoreAppDataInExternalStorage()) {
            dir = context.getExternalFilesDir(folderName);
        }
        if (dir == null) {
            dir = new File(context.getFilesDir(), folderName);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
