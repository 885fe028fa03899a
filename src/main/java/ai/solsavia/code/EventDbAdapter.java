/*
 * Keeps tracking events in a local SQLite database and reads them back in batches ordered by time.
 * EventDbHelper creates an events table with a creattime index and a campaigns table; it adds
 * campaigns on upgrade to version 2 and rebuilds both tables on downgrade. insertEvent stores each
 * event's JSON with a hash suffix. Once the events count reaches 100000, it first trims old rows
 * through readEventBatch and deleteEventsUpTo. readEventBatch drops rows whose suffix no longer
 * matches. Table names are resolved from an index through TableNames.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据表适配器
 */
public class EventDbAdapter {
    public static final String TAG = TagUtils.buildTag(EventDbAdapter.class, new StringBuilder(), ": ");
    /**
     * Every method gets its database from this one helper, which opens or creates the file on
     * demand.
     */
    public final EventDbHelper dbHelper;

    /**
     * 创建/打开埋点数据库.
     *
     * @param context 上下文.
     */
    public EventDbAdapter(Context context) {
        this(context, "emaevent.db");
    }

    /**
     * 创建/打开埋点数据库
     *
     * @param context      上下文.
     * @param databaseName DB file name.
     */
    public EventDbAdapter(Context context, String databaseName) {
        dbHelper = new EventDbHelper(context, databaseName);
    }

    /**
     * 收集的所有埋点数据表
     */
    public static class EventTable {
        /**
         * clickdata holds the event JSON followed by "#hash#" and its hashCode. creattime is the
         * insert time in epoch milliseconds and is the column readEventBatch orders by. token
         * defaults to an empty string.
         */
        public static final String CREATE_EVENTS_SQL =
                "CREATE TABLE IF NOT EXISTS " + "events" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "clickdata" + " TEXT NOT NULL, "
                        + "creattime" + " INTEGER NOT NULL, "
                        + "token" + " TEXT NOT NULL DEFAULT ''" + ")";

        //创建时间索引
        public static final String CREATE_TIME_INDEX_SQL =
                "CREATE INDEX IF NOT EXISTS time_idx ON " +
                        "events" + " (" + "creattime" + ");";
    }

    /**
     * campaign_expire is compared with a millisecond timestamp in deleteExpiredCampaigns.
     */
    public static class CampaignTable {
        public static final String CREATE_CAMPAIGNS_SQL =
                "CREATE TABLE IF NOT EXISTS " + "campaigns" +
                        " (" + "campaign_id" + " BIGINT PRIMARY KEY, "
                        + "campaign_expire" + " BIGINT, "
                        + "create_time" + " BIGINT, "
                        + "temp_1" + " TEXT, "
                        + "temp_2" + " TEXT" + ")";
    }

    public static class EventDbHelper extends SQLiteOpenHelper {
        public final File databaseFile;
        /**
         * Row cap that insertEvent checks against the count of the events table.
         */
        public final int maxRows;

        public EventDbHelper(Context context, String databaseName) {
            // Schema version 2: opening a version-1 file triggers onUpgrade, and opening a file
            // with a higher version triggers onDowngrade.
            super(context, databaseName, null, 2);
            this.databaseFile = context.getDatabasePath(databaseName);
            this.maxRows = 100000;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DevLogKt.logD(TAG + "Creating a new SDK events database");

            db.execSQL(EventTable.CREATE_EVENTS_SQL);
            db.execSQL(EventTable.CREATE_TIME_INDEX_SQL);
            db.execSQL(CampaignTable.CREATE_CAMPAIGNS_SQL);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // All stored events and campaigns are lost here; both tables are recreated empty by
            // onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + "events");
            db.execSQL("DROP TABLE IF EXISTS " + "campaigns");
            onCreate(db);//重新创建表
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DevLogKt.logD(TAG + "Database upgrading oldVersion: " + oldVersion + ", newVersion: " + newVersion);
            // Only the campaigns table is added, and rows in events are kept. IF NOT EXISTS makes
            // the statement harmless if the table is already there.
            if (newVersion >= 2) {
                db.execSQL(CampaignTable.CREATE_CAMPAIGNS_SQL);
            }
        }
    }

    /**
     * 添加一条新埋点数据
     * @param eventData 埋点数据
     * @param tableIndex 表
     * @return 当前表数据条数
     */
    public int insertEvent(JSONObject eventData, int tableIndex) {
        boolean safeToInsert = true;
        // Counting is skipped when no database file exists yet. A failed count is treated as 0, so
        // the insert still goes ahead.
        if (dbHelper.databaseFile.exists()) {
            Cursor c = null;
            int count = 0;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                c = db.rawQuery("SELECT count(*) FROM " + "events", null);
                if (c.moveToNext()) {
                    count = c.getInt(c.getColumnIndexOrThrow("count(*)"));
                }
            } catch (final Exception e) {
                count = 0;
                e.printStackTrace();
            } finally {
                if (null != c) {
                    c.close();
                }
            }
            if (count >= dbHelper.maxRows) {
                safeToInsert = false;
            }
        }

        //删除旧的
        if (!safeToInsert) {
            DevLogKt.logD(TAG + "The data has reached the limit, oldest data will be deleted");
            String oldestEventId = null;
            // readEventBatch returns the _id of the last of up to 100 oldest rows, and deleting
            // every _id up to it removes that whole batch. For example, with ids 1 to 100 it
            // deletes all hundred. If no row in the batch is valid it returns null and nothing is
            // inserted.
            final String[] eventsData = readEventBatch(tableIndex, 100);//删除前100条数据(最前面的)
            if (null == eventsData) {
                // -2 means no room could be made; -1, returned at the end, means the insert itself
                // failed with an SQLite error.
                return -2;
            }
            oldestEventId = eventsData[0];
            int quantityRemoved = deleteEventsUpTo(oldestEventId, 1);
            if (quantityRemoved <= 0) {
                return -2;
            }
        }
        String table = TableNames.getTableName(tableIndex);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            String jsonEvent = eventData.toString();
            // The suffix lets readEventBatch recompute String.hashCode of the JSON part. For
            // example, "{}" has hashCode 123*31+125 = 3938, so "{}#hash#3938" is stored.
            cv.put("clickdata", jsonEvent + "#hash#" + jsonEvent.hashCode());
            cv.put("creattime", System.currentTimeMillis());
            cv.put("token", "");
            db.insert(table, null, cv);
            String queryCountSql = "SELECT COUNT(*) FROM " + table;
            cursor = db.rawQuery(queryCountSql, null);
            cursor.moveToFirst();
            // The result is the table's row count after this insert, not the new row id.
            return cursor.getInt(0);
        } catch (SQLiteException e) {
            DevLogKt.logE(TAG + "could not add data to table " + table + ". Re-initializing database.", e);
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (final Exception e) {
                }
            }
        }
        return -1;
    }

    /**
     * 删除指定数据ID及以下的所有数据
     * @param eventID 指定ID
     * @param tableIndex 表索引下标
     * @return 删除后表中剩余的条数，失败时为-1
     */
    public int deleteEventsUpTo(String eventID, int tableIndex) {
        final String table = TableNames.getTableName(tableIndex);
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Removes every row whose _id is at or below eventID, not only that row.
            String whereClause = "_id <= ?";
            String[] whereArgs = new String[]{eventID};
            db.delete(table, whereClause, whereArgs);

            String queryCountSql = "SELECT COUNT(*) FROM " + table;
            cursor = db.rawQuery(queryCountSql, null);
            cursor.moveToFirst();
            // Returns how many rows remain; -1 is returned only when SQLite throws.
            count = cursor.getInt(0);
        } catch (final SQLiteException e) {
            DevLogKt.logE(TAG + "could not clean data from " + table, e);
            if (cursor != null) {
                cursor.close();
            }
            count = -1;
        } finally {
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (final Exception e) {
                }
            }
        }
        return count;
    }

    /**
     * 清空指定表数据
     * @param tableIndex 表索引下标
     */
    public void clearEvents(int tableIndex) {
        final String table = TableNames.getTableName(tableIndex);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row of the table.
            db.delete(table, null, null);
        } catch (final SQLiteException e) {
            DevLogKt.logE(TAG + "Could not clean records. Re-initializing database.", e);
        }
    }

    public final int deleteExpiredCampaigns(long currentTimeMillis) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows with a NULL campaign_expire never satisfy "<" in SQL, so they are kept.
            int count = db.delete("campaigns",
                    "campaign_expire" + " < ?",
                    new String[]{String.valueOf(currentTimeMillis)});
            DevLogKt.logW("DatabaseAdapter deleting expired campaigns count: " + count);
        } catch (Throwable err) {
            DevLogKt.logW("DatabaseAdapter Error deleting expired campaigns", err);
        }
        return 0;
    }

    /**
     * 从数据库中读取指定条数包含最小ID数据
     * @param tableIndex 表索引下标
     * @param limit 最大条数
     * @return 本批最后一条数据的ID与数据JSON数组，无有效数据时为null
     */
    public String[] readEventBatch(int tableIndex, int limit) {
        final String table = TableNames.getTableName(tableIndex);
        Cursor c = null;
        String lastId = null;
        String data = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // Oldest rows first, so the batch is the earliest `limit` rows by creation time.
            String sql = "SELECT * FROM " + table + " ORDER BY creattime ASC LIMIT ?";
            c = db.rawQuery(sql, new String[]{"" + limit});
            if (null != c) {
                JSONArray dataArray = new JSONArray();
                while (c.moveToNext()) {
                    // lastId comes from the final row read, even if that row's data is later
                    // skipped as invalid.
                    if (c.isLast()) {
                        lastId = c.getString(c.getColumnIndexOrThrow("_id"));
                    }
                    try {
                        String event = c.getString(c.getColumnIndexOrThrow("clickdata"));
                        if (!TextUtils.isEmpty(event)) {
                            // lastIndexOf splits at the final marker, so "#hash#" inside the JSON
                            // text cannot break the split. Rows without any marker are accepted
                            // unchecked.
                            int hashIndex = event.lastIndexOf("#hash#");//数据 +“#hash#”+数据的hashcode
                            if (hashIndex > -1) {//有校验码
                                String hash = event.substring(hashIndex).replaceFirst("#hash#", "");
                                event = event.substring(0, hashIndex);
                                // A row is skipped when its JSON or hash part is empty or the
                                // recomputed hashCode differs. For example, "{}#hash#3938" passes
                                // but "{}#hash#1" is dropped.
                                if(TextUtils.isEmpty(event) || TextUtils.isEmpty(hash) || !hash.equals(String.valueOf(event.hashCode()))){
                                    continue;//本条数据被篡改
                                }
                            }
                            dataArray.put(new JSONObject(event));
                        }
                    } catch (final JSONException e) {
                    }
                }
                if (dataArray.length() > 0) {
                    data = dataArray.toString();
                }
            }
        } catch (final SQLiteException e) {
            DevLogKt.logE(TAG + "Could not pull records out of database " + table, e);
            lastId = null;
            data = null;
        } finally {
            if (null != c) {
                c.close();
            }
        }

        // Returns null when the table is empty, when every row failed the checks, or when SQLite
        // threw.
        if (null == lastId || null == data) {
            return null;
        } else {
            return new String[]{lastId, data};
        }
    }
}
