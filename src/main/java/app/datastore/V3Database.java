/*
 * Drains the legacy store into one upload payload: getPayload reads the user table, then the event
 * table, through readAll, which deletes what it returned, so each row is handed out once.
 * getInstance is synchronized and keeps a single shared instance, but the constructor is public
 * too. The payload is encoded with HttpClient.encode, and the plain JSON text is returned when
 * encoding throws IOException.
 */
package app.datastore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.sdk.dataacqu.utils.HttpClient;
import com.zenratra.utils.LogUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The legacy store "easpro_data" of the V3 upload, with the same "user" and "event" tables as
 * DataCache. Every read removes the rows it returns.
 */
public class V3Database {

    public static V3Database instance;
    public final DataCache.DbHelper helper;

    public static synchronized V3Database getInstance(Context context) {
        if (instance == null) {
            instance = new V3Database(context);
        }
        return instance;
    }

    public V3Database(Context context) {
        helper = new DataCache.DbHelper(context, "easpro_data");
    }

    /**
     * All stored rows as {"u":[...],"e":[...]}, encoded like the V5 payload; null when both
     * tables are empty.
     */
    public synchronized String getPayload() {
        try {
            JSONArray users = readAll("user");
            JSONArray events = readAll("event");
            if (users.length() == 0 && events.length() == 0) {
                return null;
            }
            String text = new JSONObject().put("u", users).put("e", events).toString();
            try {
                return HttpClient.encode(text);
            } catch (IOException e) {
                return text;
            }
        } catch (Exception e) {
            LogUtils.e("v3 getPayload error:" + e.getMessage());
            return null;
        }
    }

    public final JSONArray readAll(String type) throws JSONException {
        JSONArray rows = new JSONArray();
        SQLiteDatabase database = helper.getWritableDatabase();
        String lastId = null;
        // Rows come in ascending __id order, so lastId ends as the largest id read, and the delete
        // below covers every returned row.
        Cursor c = database.rawQuery("SELECT __id, __data FROM " + type + " ORDER BY __id ASC", null);
        try {
            while (c.moveToNext()) {
                lastId = c.getString(0);
                rows.put(new JSONObject(c.getString(1)));
            }
        } finally {
            c.close();
        }
        // lastId stays null on an empty table, so nothing is deleted.
        if (lastId != null) {
            database.delete(type, "__id <= ?", new String[]{lastId});
        }
        return rows;
    }
}
