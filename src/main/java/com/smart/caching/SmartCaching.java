package com.smart.caching;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smart.framework.SmartApplication;
import com.smart.framework.SmartApplicationConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SQLite cache of chat messages, phone book and app users. All instances share one process-wide
 * database (schema from SmartApplicationConfiguration.getDatabaseSQL()) and every operation is
 * serialised on one lock, so instances can be used from the UI thread and from worker threads at
 * once. Values are stored and returned as text.
 */
public class SmartCaching {

    private static final String TAG = "SmartCaching";

    private static final Object LOCK = new Object();

    private static DatabaseHelper helper;

    /**
     * Application the helper was opened for. A different application object (a new process under
     * test) gets a new helper.
     */
    private static Context helperContext;

    /**
     * Columns that identify a row per table. A row stored again with the same key updates the
     * stored one instead of adding a copy.
     */
    private static final Map<String, String[]> KEY_COLUMNS = new HashMap<>();

    static {
        KEY_COLUMNS.put("TBL_CHAT", new String[]{"messageSID"});
        KEY_COLUMNS.put("TBL_PHONEBOOK", new String[]{"id"});
        KEY_COLUMNS.put("USERS", new String[]{"countryCode", "mobileNo"});
    }

    private final Context context;

    public SmartCaching(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface OnResponseParsedListener {
        void onParsed(HashMap<String, ArrayList<ContentValues>> data);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final SmartApplicationConfiguration configuration;

        DatabaseHelper(Context context, SmartApplicationConfiguration configuration) {
            super(context, configuration.getDatabaseName(), null, configuration.getDatabaseVersion());
            this.configuration = configuration;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String[] statements = configuration.getDatabaseSQL().split(";");
            for (String statement : statements) {
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A cache only: it is rebuilt from the server.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
            try {
                while (cursor.moveToNext()) {
                    db.execSQL("DROP TABLE IF EXISTS " + quote(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
            onCreate(db);
        }
    }

    private SQLiteDatabase getDatabase() {
        if (helper == null || helperContext != context) {
            SmartApplicationConfiguration configuration = context instanceof SmartApplicationConfiguration
                    ? (SmartApplicationConfiguration) context : SmartApplication.REF_SMART_APPLICATION;
            helper = new DatabaseHelper(context, configuration);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Every row of the table; empty when the table is empty or missing.
     */
    public ArrayList<ContentValues> getDataFromCache(String table) {
        return getDataFromCache(table, "SELECT * FROM " + quote(table));
    }

    /**
     * Rows of the query, keyed by the cursor's column names (so aliases work), values as text.
     * Empty when there are no rows or the query fails.
     */
    public ArrayList<ContentValues> getDataFromCache(String table, String rawSql) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                cursor = getDatabase().rawQuery(rawSql, null);
                String[] columns = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    for (int i = 0; i < columns.length; i++) {
                        row.put(columns[i], cursor.isNull(i) ? null : cursor.getString(i));
                    }
                    rows.add(row);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Query failed on " + table + ": " + rawSql, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rows;
    }

    /**
     * Stores the rows in the table, keeping what is there. A row whose key (messageSID in TBL_CHAT,
     * id in TBL_PHONEBOOK, countryCode+mobileNo in USERS) is already stored updates that row. A
     * missing table is created, and a key the table lacks is added as a TEXT column. The flag is
     * not used (every caller passes false).
     */
    public void createOrInsertData(ArrayList<ContentValues> rows, boolean flag, String table) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                ensureColumns(db, table, rows);
                for (ContentValues row : rows) {
                    try {
                        upsert(db, table, row);
                    } catch (Throwable e) {
                        Log.e(TAG, "Row not stored in " + table + ": " + row, e);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                Log.e(TAG, "Insert into " + table + " failed", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    private void ensureColumns(SQLiteDatabase db, String table, ArrayList<ContentValues> rows) {
        Set<String> wanted = new HashSet<>();
        for (ContentValues row : rows) {
            wanted.addAll(row.keySet());
        }
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
            boolean first = true;
            for (String column : wanted) {
                if (!first) {
                    sql.append(", ");
                }
                sql.append(quote(column)).append(" TEXT");
                first = false;
            }
            sql.append(")");
            db.execSQL(sql.toString());
            return;
        }
        for (String column : wanted) {
            if (!existing.contains(column)) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " TEXT");
            }
        }
    }

    private void upsert(SQLiteDatabase db, String table, ContentValues row) {
        String[] keys = KEY_COLUMNS.get(table);
        if (keys != null) {
            String[] keyValues = new String[keys.length];
            StringBuilder where = new StringBuilder();
            boolean complete = true;
            for (int i = 0; i < keys.length; i++) {
                keyValues[i] = row.getAsString(keys[i]);
                if (keyValues[i] == null) {
                    complete = false;
                    break;
                }
                if (i > 0) {
                    where.append(" AND ");
                }
                where.append(quote(keys[i])).append("=?");
            }
            if (complete && db.update(table, row, where.toString(), keyValues) > 0) {
                return;
            }
        }
        db.insertOrThrow(table, null, row);
    }

    /**
     * Runs a DELETE statement.
     */
    public void deleteDataFromCache(String sql) {
        synchronized (LOCK) {
            getDatabase().execSQL(sql);
        }
    }

    /**
     * Runs a DELETE statement; failures (for example a missing table) are only logged.
     */
    public void deleteFromTable(String sql) {
        synchronized (LOCK) {
            try {
                getDatabase().execSQL(sql);
            } catch (Throwable e) {
                Log.e(TAG, "Delete failed: " + sql, e);
            }
        }
    }

    /**
     * Runs an UPDATE statement.
     */
    public void updateTable(String sql) {
        synchronized (LOCK) {
            getDatabase().execSQL(sql);
        }
    }

    /**
     * Stores each object of the array as a row of the table (JSON keys become columns, values
     * text; a USERS row is identified by countryCode+mobileNo), then calls the listener on the main
     * thread with table name -> the table's full content. The flag is not used (every caller
     * passes false).
     */
    public void cacheResponse(JSONArray array, final String table, boolean flag, final OnResponseParsedListener listener) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                ContentValues row = new ContentValues();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = object.opt(key);
                    row.put(key, value == null || value == JSONObject.NULL ? null : String.valueOf(value));
                }
                rows.add(row);
            }
        }
        createOrInsertData(rows, flag, table);

        final HashMap<String, ArrayList<ContentValues>> data = new HashMap<>();
        data.put(table, getDataFromCache(table));
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onParsed(data);
                }
            });
        }
    }
}
