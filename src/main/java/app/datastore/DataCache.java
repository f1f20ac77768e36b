/*
 * Keeps analytics records in a local SQLite store and turns them into upload payloads. saveData
 * inserts JSON rows into an "event" or "user" table as long as the row cap allows. buildPayload
 * calls readData for both tables. readData patches each record and deletes the rows it returned.
 * It then remembers the highest id it read, both in static fields and in CacheHolder, so later
 * reads start after that id. User records are merged per app id and data type through mergeProps,
 * and deleteExpired removes rows past a timestamp.
 */
package app.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import app.tracking.AppCache;
import app.tracking.SdkConfig;

import com.zenratra.sdk.dataacqu.utils.CacheHolder;
import com.zenratra.sdk.dataacqu.utils.HttpClient;
import com.zenratra.sdk.dataacqu.utils.StringUtils;
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager;
import com.zenratra.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCache {


    /**
     * Owns the SQLite file and its row cap, and every query in this class goes through it.
     */
    public DbHelper helper;
    /**
     * Highest event-table __id already handed out by readData, as a string. It is static, so every
     * instance shares it, and it is persisted under "yifan_even_lastId" so it survives restarts.
     */
    public static volatile String lastEventId;
    public static volatile String lastUserId;
    /**
     * Created lazily by getInstance. The public constructor can still build further instances, and
     * those share the static last ids.
     */
    public static DataCache instance = null;

    public static synchronized DataCache getInstance(Context context) {
        if (instance == null) {
            instance = new DataCache(context);
        }
        return instance;
    }

    /**
     * Restores the last ids from CacheHolder only when the statics are still null, so a second
     * instance does not overwrite values a read has already advanced.
     */
    public DataCache(Context context) {
        helper = new DbHelper(context, "easpro_data_five");
        if(lastEventId == null){
            lastEventId = CacheHolder.getCache().getString("yifan_even_lastId");
        }
        if(lastUserId == null){
            lastUserId = CacheHolder.getCache().getString("yifan_user_lastId");
        }
    }

    /**
     * Only readData synchronizes on this, so two reads cannot hand out or delete the same rows.
     */
    public Object lock = new Object();

    /**
     * Adds exactly through BigDecimal, e.g. "2.5" and "3" give "5.5". A string BigDecimal cannot
     * parse throws NumberFormatException.
     */
    public final String addNumbers(String s1, String s2) {
        BigDecimal first = new BigDecimal(s1);
        BigDecimal second = new BigDecimal(s2);
        return String.valueOf(first.add(second));
    }


    /**
     * Drops rows in both tables whose creattime, set from the synced clock in saveData, is at or
     * before the timestamp. On SQLite failure the whole database file is deleted, and the last ids
     * with it, as the new file numbers its rows from 1.
     */
    public void deleteExpired(long timestamp) {
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.delete("event", "creattime" + " <= " + timestamp, null);
            database.delete("user", "creattime" + " <= " + timestamp, null);
        } catch (SQLiteException e) {
            LogUtils.e("Could not clean timed-out records. Re-initializing database." + e.getMessage());
            helper.deleteDatabaseFile();
            lastEventId = lastUserId = null;
            CacheHolder.getCache().remove("yifan_even_lastId");
            CacheHolder.getCache().remove("yifan_user_lastId");
        }
    }

    public void deleteDatabase(Context context) {
        File dbFile = context.getDatabasePath("easpro_data");

        if (dbFile.exists()) {
            dbFile.delete();
        }
    }

    /**
     * Returns up to data_num rows of the table named by type, or all rows when data_num is -1. It
     * works as a consuming read: the rows it returns are deleted afterwards.
     */
    public JSONArray readData(String type, int data_num) {
        synchronized (lock) {
            JSONArray jsonArray = new JSONArray();
            // The clause is appended after ORDER BY, e.g. data_num 50 gives " LIMIT 50".
            String limit = data_num == -1 ? "" : " LIMIT " + data_num;
            SQLiteDatabase database = null;
            Cursor c = null;
            String last_id = null;
            try{
                database = helper.getReadableDatabase();

                //只读取上次已读编号之后的数据
                if(StringUtils.isNotEmpty(lastEventId) && type.equals("event")) {
                    // Starts after the remembered id, e.g. lastEventId "40" with rows 41..60
                    // selects only those rows, oldest first.
                    c = database.rawQuery("SELECT * FROM " + type + " WHERE __id > " + lastEventId + " ORDER BY __id ASC " + limit, null);
                }else if(StringUtils.isNotEmpty(lastUserId) && type.equals("user")){
                    c = database.rawQuery("SELECT * FROM " + type + " WHERE __id > " + lastUserId + " ORDER BY __id ASC " + limit, null);
                }else{
                    c = database.rawQuery("SELECT * FROM " + type + " ORDER BY __id ASC " + limit, null);
                }

                if (c != null) {
                    while (c.moveToNext()) {
                        String jsonString;
                        // Only the final row's id is kept. Because of the ascending order it is
                        // the largest id read, and it later bounds the delete.
                        if (c.isLast()) {
                            last_id = c.getString(c.getColumnIndex("__id"));
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonString = c.getString(c.getColumnIndex("__data"));
                            jsonObject = new JSONObject(jsonString);

                            String fid = jsonObject.optString("__fid");
                            // A missing __fid and the literal text "null" are both replaced with
                            // the install id of the configured app.
                            if(StringUtils.isEmpty(fid) || fid.equals("null")) {
                                jsonObject.put("__fid",
                                        AppCache.getInstance(SdkConfig.getInstance().appIdConfig).installId);
                            }

                            try {
                                if("user".equals(type)){
                                    JSONObject propListsObject = jsonObject.optJSONObject("props");
                                    // optJSONObject may return null here. The NullPointerException
                                    // that follows is caught below, and the record is kept without
                                    // a __reg change.
                                    if(propListsObject.has("__reg")) {
                                        String geo = propListsObject.getString("__reg");
                                        if (StringUtils.isEmpty(geo) || geo.equals("null")) {
                                            // Falls back to JSONObject.NULL when no geo country is
                                            // configured, so the key stays present with a null
                                            // value.
                                            propListsObject.put("__reg", StringUtils.isNotEmpty(SdkConfig.getInstance().geoCountry) ? SdkConfig.getInstance().geoCountry : JSONObject.NULL);
                                            jsonObject.put("props", propListsObject);
                                        }

                                    }else{
                                        LogUtils.d("this is user not has geo");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.d("chanager geo is exection:" + e.getLocalizedMessage());
                            }

                            // Time fields are rebuilt only for records marked with status 1, and
                            // only once the synced clock is available. Otherwise the record passes
                            // through with its stored time.
                            if(1 == jsonObject.optInt("__data_status") && TimeSyncManager.getInstance().synced) {
                                long old_time = jsonObject.optLong("elapsed_real_time");

                                long current_time = SystemClock.elapsedRealtime();

                                // The stored value is an elapsed-realtime reading. Values that are
                                // not below the current reading would give zero or negative age,
                                // so they are skipped.
                                if(old_time > 0 && old_time < current_time) {
                                    long age = SystemClock.elapsedRealtime() - old_time;
                                    // Example: stored 10,000, now 70,000, synced clock 5,000,000.
                                    // The age is 60,000, so the event time is 4,940,000 ms, and
                                    // __event_time gets 4,940 s.
                                    long timeMillis =  TimeSyncManager.getInstance().getCurrentTimeMillis() - age;

                                    jsonObject.put("__event_time", timeMillis/1000);
                                    jsonObject.put("__event_ms", timeMillis);

                                    // Status 3 marks the record as having its time recomputed.
                                    jsonObject.put("__data_status", 3);
                                }

                                //追加首次设备启动时间
                                if(jsonObject.has("__first_start_time")) {
                                    long first_start_time = jsonObject.optLong("__first_start_time");
                                    // A stored value of zero or less is replaced with the first
                                    // start time cached for the record's own __appid.
                                    if (first_start_time <= 0) {
                                        String appid = jsonObject.optString("__appid");
                                        jsonObject.put("__first_start_time", AppCache.getInstance(appid).firstStartTime);
                                    }
                                }
                                //追加当前设备的活跃天数
                                if("event".equals(type)){
                                    String appid = jsonObject.optString("__appid");
                                    AppCache appCache = AppCache.getInstance(appid);
                                    jsonObject.put("__activite_days", appCache.activeDays);

                                    LogUtils.e("TESTACTIV--当前修改了活跃天数"+appCache.activeDays);
                                }
                            }

                            //去掉本地记录的开机时间
                            jsonObject.remove("elapsed_real_time");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtils.e("parse json error:" + e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.e("parse json error:" + e.getMessage());
                        }
                        // A row whose __data did not parse is left out of the result. Its id can
                        // still be last_id, so it is deleted together with the rest.
                        if (jsonObject != null) {
                            jsonArray.put(jsonObject);
                        }
                    }
                }
            }catch (Exception e){
                LogUtils.e("getData Exception error:" + e.getMessage());
            }finally {
                if (c != null) {
                    c.close();
                }
                // Runs in finally, so rows up to last_id are removed even if building the array
                // failed midway. If no row was read, nothing is deleted and the last id is kept.
                if (last_id != null) {
                    try {
                        database = helper.getWritableDatabase();
                        database.delete(type, "__id <= " + last_id, null);
                    } catch (SQLiteException e) {
                        LogUtils.e("cleanData error:" + e.getMessage());
                    } catch (Exception e){
                        LogUtils.e("cleanData error:" + e.getMessage());
                    }finally {
                        // Advances the last id even when the delete failed. A failed delete leaves
                        // rows behind, and those rows are no longer selected because of the __id
                        // filter.
                        if(type.equals("event")){
                            LogUtils.d("Even事件 最后一条数据的编号：" + last_id);
                            lastEventId = last_id;
                            CacheHolder.getCache().putString("yifan_even_lastId", lastEventId);
                        }
                        if(type.equals("user")){
                            LogUtils.d("USER事件 最后一条数据的编号：" + last_id);
                            lastUserId = last_id;
                            CacheHolder.getCache().putString("yifan_user_lastId", lastUserId);
                        }
                    }
                }

            }
            return jsonArray;
        }
    }

    /**
     * 获取事件表中当前数量
     *
     * @return 返回事件表中当前数量
     */
    public int getEventCount() {
        // Stays -1 when the query fails, which callers can tell apart from an empty table (0).
        int count = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            String sql = "SELECT COUNT(*) FROM event";
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            LogUtils.e("getEventCount error:" + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Returns null when both arrays are empty. Otherwise it returns the HttpClient-encoded JSON,
     * or the plain JSON text if encoding throws IOException.
     */
    public String buildPayload() {
        // Reads all user rows with no limit, while events are capped at
        // SdkConfig.maxEventsPerBatch. Both reads delete what they return, so the payload must be
        // sent or the data is lost.
        JSONArray users = getMergedUserData();
        JSONArray events = readData("event", SdkConfig.maxEventsPerBatch);

        JSONObject object = new JSONObject();
        if ((users != null && users.length() != 0) || (events != null && events.length() != 0)) {
            try {
                // The arrays go under the keys "u" and "e". putOpt leaves out a key whose value is
                // null.
                object.putOpt("u", users);
                object.putOpt("e", events);
            } catch (JSONException e) {
                LogUtils.e("put error:" + e.getMessage());
            }
            String str = object.toString();
            LogUtils.d("get data:" + str);
            try {
                return HttpClient.encode(str);

            } catch (IOException e) {
                LogUtils.e("encode error:" + e.getMessage());
            }
            return str;
        } else {
            return null;
        }
    }


    /**
     * Collapses user records that share an app id and data type into one. The later record wins
     * its non-props fields, and its props are merged over the earlier ones.
     */
    public JSONArray getMergedUserData() {
        JSONArray data = readData("user", -1);

        Map<String, JSONObject> dataMap = new HashMap<>();
        int size = data.length();
        for (int i = 0; i < size; i++) {
            JSONObject object = data.optJSONObject(i);
            String appid = object.optString("__appid");
            String data_type = object.optString("__data_type");
            // The key is a plain concatenation, e.g. app "a" and type "user_set" give "auser_set".
            String key = appid + data_type;
            if (dataMap.containsKey(key)) {
                object = mergeProps(data_type, dataMap.get(key), object);
            }
            dataMap.put(key, object);
        }
        // HashMap values come back in no defined order, so the merged records do not keep their
        // original read order.
        return new JSONArray(dataMap.values());
    }


    public boolean databaseExists(Context context) {
        File dbFile = context.getDatabasePath("easpro_data");
        return dbFile.exists();
    }

    /**
     * Normalizes through BigDecimal first. Unparseable text returns false, and a result such as
     * "-12.5" must also match the pattern.
     */
    public final boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        String bigStr;
        try {
            bigStr = new BigDecimal(str).toString();
        } catch (Exception e) {
            return false;
        }

        Matcher isNum = pattern.matcher(bigStr);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Returns newJson carrying the merged props. user_setonce keeps existing keys. user_set
     * overwrites them. user_add sums numeric values and ignores non-numeric ones, so a number
     * replaces an earlier non-numeric value. For any other type, the earlier record's props are
     * kept as they are.
     */
    public final JSONObject mergeProps(String type, JSONObject oldJson, JSONObject newJson) {

        // The earlier record's props object is updated in place and then attached to newJson.
        JSONObject old_props = oldJson.optJSONObject("props");
        JSONObject new_props = newJson.optJSONObject("props");


        if (old_props == null) old_props = new JSONObject();
        if (new_props == null) new_props = new JSONObject();


        Iterator<String> it = new_props.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                Object obj = new_props.opt(key);
                if ("user_setonce".equals(type)) {
                    if (!old_props.has(key)) {
                        old_props.put(key, obj);
                    }
                } else if ("user_set".equals(type)) {
                    old_props.put(key, obj);
                } else if ("user_add".equals(type) && isNumeric(obj.toString())) {
                    if (old_props.has(key) && isNumeric(String.valueOf(old_props.get(key)))) {
                        // The sum is stored as a string, not a JSON number.
                        old_props.put(key, addNumbers(toAsciiDigits(String.valueOf(old_props.get(key))), toAsciiDigits(obj.toString())));
                    } else {
                        if (isNumeric(obj.toString())) {
                            old_props.put(key, toAsciiDigits(obj.toString()));
                        } else {
                            old_props.put(key, obj);
                        }
                    }
                }

            } catch (JSONException e) {

            }

        }
        try {
            // newJson is returned with only its props replaced, and its other fields are kept.
            newJson.put("props", old_props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newJson;
    }


    /**
     * Reads the single "data" table row. onCreate and the version-2 upgrade seed it with id 1 and
     * empty json. Returns null when no row has the id.
     */
    public String getJsonById(int id) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select json from data where id = ?",
                new String[] {"" + id});
        if (cursor.moveToFirst()) {
            String jsonStr = cursor.getString(cursor.getColumnIndex("json"));
            cursor.close();
            return jsonStr;
        }
        cursor.close();
        return null;
    }

    public void saveData(String type, JSONObject data) {

        // When the cap is reached, the new record is dropped and nothing in the tables is removed.
        if (!canStore()) {
            LogUtils.d("The data has reached the limit, oldest data will be deleted");
            return;
        }
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            String str = data.toString();
            ContentValues cv = new ContentValues();
            cv.put("__data", str);
            // creattime uses the synced clock, and deleteExpired compares against this value.
            cv.put("creattime", TimeSyncManager.getInstance().getCurrentTimeMillis());
            // The return value of insert is not checked, so a failed insert leaves only the log
            // line.
            database.insert(type, null, cv);


            LogUtils.d("save data:" + type + ":" + data);
        } catch (Exception e) {
            LogUtils.e("saveData error:" + e.getMessage());
        }

    }


    /**
     * Overwrites json for the given id in the "data" table. If no row has that id, nothing
     * changes.
     */
    public void updateJson(int id, String json) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        sqLiteDatabase.execSQL("update data set json=? where id=?",
                new String[]{json, "" + id});
    }


    /**
     * 把非数字字符串 转换为数字字符串
     */
    public final String toAsciiDigits(String s) {
        // Each char from 0x0660 to 0x0669 is replaced by its offset from 0x0660, written as a
        // decimal digit, e.g. 0x0663 becomes "3". All other chars are copied unchanged.
        StringBuffer sb = new StringBuffer();
        int cp;
        for (int i = 0; i < s.length(); i++) {
            cp = s.charAt(i);
            if (cp > 0x065F && cp < 0x066A) {
                cp -= 0x0660;
                sb.append(cp);
            } else {
                sb.append((char) cp);
            }
        }
        return sb.toString();
    }

    public final boolean canStore() {

        // Delegates to hasSpace, so the cap counts event and user rows together.
        return helper.hasSpace();
    }


    public static class DbHelper extends SQLiteOpenHelper {

        public final File dbFile;
        public final int maxRecords;

        public DbHelper(Context context,String dbName) {
            // Schema version 2. A file created at version 1 gets the "data" table through
            // onUpgrade.
            super(context, dbName, null, 2);
            dbFile = context.getDatabasePath(dbName);
            // A nonzero SdkConfig.maxRecordsOverride sets the row cap. Otherwise
            // SdkConfig.maxCacheSize is used.
            int config_max_count = SdkConfig.maxRecordsOverride;
            //未配置时使用默认上限
            if(config_max_count == 0){
                // The cap is read once, when the helper is constructed, so later changes to
                // SdkConfig do not affect an existing helper.
                maxRecords = SdkConfig.maxCacheSize;
            }else{
                maxRecords = config_max_count;
            }

        }

        public boolean hasSpace() {
            // A missing file counts as having space and skips the counts, which would otherwise
            // open and create it. Otherwise the combined count must stay below maxRecords.
            return !dbFile.exists() || countEvents()+countUsers() < maxRecords;
        }

        public int countEvents() {
            int result = 0;
            Cursor cursor = null;
            try {
                SQLiteDatabase database = getReadableDatabase();
                cursor = database.rawQuery("SELECT count(*) FROM event", null);
                while (cursor.moveToNext()) {
                    // The column is looked up by the literal name "count(*)", which must match the
                    // lowercase spelling in the query. A failed query returns 0.
                    result = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        public int countUsers() {
            int result = 0;
            Cursor cursor = null;
            try {
                SQLiteDatabase database = getReadableDatabase();
                cursor = database.rawQuery("SELECT count(*) FROM user", null);
                while (cursor.moveToNext()) {
                    // Mirrors countEvents for the user table. It also yields 0 on failure, which
                    // makes hasSpace more likely to allow inserts.
                    result = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }


        public void deleteDatabaseFile() {
            // Closes the open connection before removing the file, so the next getWritableDatabase
            // recreates the file through onCreate.
            close();
            dbFile.delete();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE " + "user" + " (" +
                            "__id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "creattime" + " INTEGER NOT NULL, " +
                            "__data TEXT NOT NULL DEFAULT ''" +
                            ")");

            db.execSQL(
                    "CREATE TABLE " + "event" + " (" +
                            "__id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "creattime" + " INTEGER NOT NULL, " +
                            "__data TEXT NOT NULL DEFAULT ''" +
                            ")");

            // Seeds row id 1 so that getJsonById and updateJson have a row to read and update.
            db.execSQL("create table data(id integer primary key,json text)");
            db.execSQL("insert into data values(?,?)", new String[]{"" + 1, ""});

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The data table is created here only when the new version is exactly 2, since version
            // 1 files lack it.
            if (newVersion == 2) {
                LogUtils.d("DBCachUtil onCreate 开始创建data表格 插入一条数据");
                db.execSQL("create table data(id integer primary key,json text)");
                db.execSQL("insert into data values(?,?)", new String[]{"" + 1, ""});
            }
        }

    }
}
