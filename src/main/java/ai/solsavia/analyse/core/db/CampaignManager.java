/*
 * Keeps campaign IDs and their expiry times in the "campaigns" table of the shared event database.
 * Callers can add or refresh a campaign, and can list the campaigns that have not yet expired.
 * Expiry is compared in Unix seconds, while create_time is stored in milliseconds. Each database
 * step locks on the EventDbAdapter object, and each method returns early, doing nothing or
 * returning null, when that adapter is not yet set.
 */
package ai.solsavia.analyse.core.db;

import ai.solsavia.code.CoreSettings;
import ai.solsavia.code.EventDbAdapter;
import ai.solsavia.common.log.DevLogKt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CampaignManager {

    public static CampaignManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private CampaignManager() {
    }

    /**
     * Returns the IDs of campaigns whose expiry is at or after the current second. It returns an
     * empty list when none match, and null when the adapter is missing, the query gives no cursor
     * or reading fails.
     */
    public List<Long> getValidCampaigns() {
        EventDbAdapter dbAdapter = CoreSettings.SingletonHolder.INSTANCE.database;
        if (dbAdapter == null) {
            return null;
        }
        // A campaign expiring in the current second still counts: with expiry 1000 and current
        // time 1000, the test 1000 >= 1000 matches.
        long currentTime = System.currentTimeMillis() / 1000L;
        synchronized (dbAdapter) {
            Cursor cursor = null;
            try {
                cursor = dbAdapter.dbHelper.getReadableDatabase()
                        .query("campaigns", null, "campaign_expire >= ?",
                                new String[]{String.valueOf(currentTime)}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                List<Long> campaigns = new ArrayList<>();
                while (cursor.moveToNext()) {
                    campaigns.add(cursor.getLong(cursor.getColumnIndexOrThrow("campaign_id")));
                }
                return campaigns;
            } catch (Throwable e) {
                DevLogKt.logW("DatabaseAdapter Error checking campaign existence", e);
            } finally {
                // The cursor is closed on every path, including the early return and the failure
                // path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 插入 Campaign 数据
     *
     * @param campaignId Campaign ID
     * @param campaignExpireTime 过期时间（秒）
     */
    public void insert(Long campaignId, long campaignExpireTime) {
        // Null, zero and negative IDs are rejected before the database is touched.
        if (campaignId == null || campaignId <= 0) {
            DevLogKt.logW("CampaignManager Error inserting campaign: invalid campaignId: " + campaignId);
            return;
        }

        long currentTime = System.currentTimeMillis() / 1000;
        // The boundary matches getValidCampaigns: expiry 1000 is accepted at current second 1000
        // and rejected at 1001.
        if (campaignExpireTime < currentTime) {
            DevLogKt.logW("CampaignManager Error inserting campaign: campaign expired: " + campaignId + ", expire time: " + campaignExpireTime + ", curr time: " + currentTime);
            return;
        }

        EventDbAdapter dbAdapter = CoreSettings.SingletonHolder.INSTANCE.database;
        if (dbAdapter == null) {
            return;
        }
        long id = campaignId;
        synchronized (dbAdapter) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Expired rows are purged first, using the same seconds unit as campaign_expire.
                dbAdapter.deleteExpiredCampaigns(currentTimeMillis / 1000L);
                SQLiteDatabase database = dbAdapter.dbHelper.getReadableDatabase();
                ContentValues values = new ContentValues();
                values.put("campaign_id", id);
                values.put("campaign_expire", campaignExpireTime);
                values.put("create_time", currentTimeMillis);
                // With CONFLICT_IGNORE, a clash with an existing row returns -1 instead of
                // throwing, and that -1 is the signal to update the row's expiry and create time.
                long rowId = database.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                int affected = 0;
                // 已存在时改为更新
                if (rowId == -1L) {
                    affected = database.update("campaigns", values, "campaign_id = ?",
                            new String[]{String.valueOf(id)});
                }
                DevLogKt.logW("DatabaseAdapter insert campaign success: " + id + ", row id: "
                        + rowId + ", affectedNum: " + affected);
            } catch (Throwable e) {
                DevLogKt.logW("DatabaseAdapter Error inserting campaign", e);
            }
        }
    }

    public static final class SingletonHolder {
        public static final CampaignManager INSTANCE = new CampaignManager();
    }
}
