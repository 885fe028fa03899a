/*
 * Stores analytics events in a local database on a background save thread and uploads them in
 * batches on a separate send thread. saveEvent hands a TrackEvent to the save handler, which
 * writes it. The save handler then either asks the send worker to flush at once, when the stored
 * count reaches bulkSize, or schedules a flush after flushInterval milliseconds. The send handler
 * marks an id as in flight with a what=1 message, drops duplicate pending flushes, and repeatedly
 * reads, reports and deletes batches. Both threads lock on the shared database object, and
 * SendWorker.lock guards the checks on pending and in-flight send messages.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.SdkInitializer;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.SPUtils;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main stage to deal with events send to EmAnalytics
 */
public class CoreSettings {
    /**
     * Prefix prepended to every log message written by this class.
     */
    public static final String logTag = TagUtils.buildTag(CoreSettings.class, new StringBuilder(), ": ");

    public final EventDbAdapter database;
    public final SaveWorker saveWorker;
    public final SendWorker sendWorker;

    // How many events will be flush to EmAnalytics a single request
    public int bulkSize;
    // Milliseconds. for storage event interval send. [时间单位：毫秒] 数据存储本地延迟发送的时间间隔
    public int flushInterval;

    public CoreSettings() {
        Application application = ContextUtils.getApplication();

        // Missing or non-positive stored values fall back to defaults: 5 events per batch and 5000
        // ms before a delayed flush.
        bulkSize = SPUtils.getInt("flush_bulk_size", 0);
        if (bulkSize <= 0) bulkSize = 5;

        flushInterval = SPUtils.getInt("flush_bulk_interval", 0);
        if (flushInterval <= 0) flushInterval = 5000;

        // Each worker starts its own HandlerThread, so constructing this object starts two
        // threads.
        database = new EventDbAdapter(application);
        sendWorker = new SendWorker();
        saveWorker = new SaveWorker();
    }

    public void saveEvent(TrackEvent obj) {

        // When SDK initialisation ended with error code 403, the event is dropped after a warning,
        // so nothing is stored or sent.
        ErrorInfo value = SdkInitializer.SingletonHolder.INSTANCE.initResult;
        if (value != null && value.errorCode == 403) {
            SLogKt.sLogW(logTag + "save event `" + obj.eventId + "` return, " + value.errorMessage);
            return;
        }

        // Saving happens asynchronously on the save thread; this method returns before the event
        // is written.
        Message message = Message.obtain();
        message.what = 0;
        message.obj = obj;
        Handler handler = saveWorker.handler;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Internal Worker used to send an event string to server
     */
    public class SendWorker {
        /**
         * Guards the check-then-enqueue steps so post, save and the send handler agree on whether
         * an id has a flush pending (what=0) or in flight (what=1).
         */
        public final Object lock = new Object();
        public final Handler handler;

        public SendWorker() {
            HandlerThread thread = new HandlerThread("sendMessageWorker", 1);
            thread.start();
            //noinspection HandlerLeak
            handler = new SendHandler(thread.getLooper());
        }

        public class SendHandler extends Handler {
            public SendHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        String msgId = (String) msg.obj;
                        // The what=1 marker is queued behind the message being handled, so it
                        // stays pending for the whole flush and makes hasMessages(1, id) true.
                        // Other queued what=0 messages for the same id are removed so they don't
                        // start a second flush.
                        synchronized (lock) {
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = msg.obj;
                            handler.sendMessage(message);
                            removeMessages(0, msg.obj);
                        }

                        try {
                            // Runtime failures are logged and swallowed so the marker is still
                            // removed and the thread keeps running.
                            flush(SendWorker.this, msgId);
                        } catch (RuntimeException e) {
                            DevLogKt.logW(logTag + "Sending data to server failed due to unexpected exception: " + e.getMessage());
                            e.printStackTrace();
                        }

                        synchronized (lock) {
                            // Clearing the marker lets post and save queue new flushes for this id
                            // again.
                            removeMessages(1, msg.obj);
                        }

                        break;
                    // Sent by the save thread to cancel any pending, for example delayed, flush
                    // request for this id.
                    case 2:
                        String cdid = (String) msg.obj;
                        if (cdid == null) return;

                        synchronized (lock) {
                            removeMessages(0, msg.obj);
                        }
                        break;

                }
            }


        }

        /**
         * Drains stored events batch by batch: each pass reads up to bulkSize events, reports
         * them, and deletes them up to lastId when allowed. It loops while the delete returns a
         * positive count, so a return of 7 reads another batch and 0 ends it.
         */
        public void flush(SendWorker sendWorker, String cdid) {
            while (true) {
                String[] eventsData;

                int left = 0;
                synchronized (database) {
                    eventsData = database.readEventBatch(1, bulkSize);
                }

                // A null batch means there is nothing to send.
                if (eventsData == null) return;

                // The batch is a pair: the id of the last event read and the events serialized as
                // one JSON array string.
                String lastId = eventsData[0];
                String rawMessage = eventsData[1];
                boolean deleteEvents = false;

                String errorMessage = null;
                try {
                    JSONArray array;
                    try {
                        array = new JSONArray(rawMessage);
                    } catch (JSONException e) {
                        DevLogKt.logW(logTag + "The data is invalid: " + rawMessage); // 数据无效
                        // Rethrown so the outer catch marks the undecodable batch for deletion
                        // instead of keeping it.
                        throw e;
                    }

                    // The reporter's boolean decides whether this batch is removed from the
                    // database.
                    deleteEvents = EventReporter.SingletonHolder.INSTANCE.reportEvents(array);

                } catch (JSONException e) {
                    errorMessage = "Cannot post message due to JSONException, the data will be deleted";
                    deleteEvents = true; // 删除
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "Cannot post message to Server due to " + e.getMessage();
                } finally {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DevLogKt.logW(logTag + errorMessage);
                    }
                }

                if (deleteEvents) {
                    synchronized (database) {
                        left = database.deleteEventsUpTo(lastId, 1);
                    }
                    DevLogKt.logD(logTag + String.format(Locale.CHINA, "Events flushed. [left = %d]", left));
                }

                // Stops when nothing is left or when the batch was kept, since left is only
                // updated after a delete.
                if (left <= 0) {
                    break;
                }
            }
        }

        /**
         * Queues an immediate flush for msgId unless one is already in flight. A queued but not
         * yet started what=0 is not checked here, so duplicates can be queued; the send handler
         * collapses them with removeMessages.
         */
        public void post(String msgId) {
            synchronized (lock) {
                if (handler != null && !handler.hasMessages(1, msgId)) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = msgId;

                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Internal Worker used to save an event string to database
     */
    public class SaveWorker {
        public final Handler handler;

        public SaveWorker() {
            HandlerThread thread = new HandlerThread("saveMessageWorker", 1);
            thread.start();

            handler = new SaveHandler(thread.getLooper());

        }

        public class SaveHandler extends Handler {
            /**
             * Ids whose events are no longer saved; message what=1 adds an entry and what=3
             * removes one.
             */
            public final List<String> savedKeys = new ArrayList<>();

            @SuppressWarnings("HandlerLeak")
            public SaveHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        try {
                            if (msg.obj instanceof TrackEvent) {

                                TrackEvent event = (TrackEvent) msg.obj;
                                String key = event.cdid;
                                // Events whose cdid was recorded by a what=1 message are ignored.
                                if (savedKeys.contains(key))
                                    return;

                                JSONObject eventJson = event.toJson();

                                int eventCount;
                                synchronized (database) {
                                    // Failure is signalled by a negative count; otherwise the
                                    // count is compared with bulkSize to choose an immediate or a
                                    // delayed flush.
                                    eventCount = database.insertEvent(eventJson, 1);
                                }

                                if (eventCount < 0) {
                                    DevLogKt.logW(logTag + "Saving data to database failed."); // 保存数据到数据库失败
                                } else {
                                    DevLogKt.logD(logTag + "Data enqueued:\n" + eventJson.toString(4)); // 编队数据
                                }

                                // Runs even after a failed insert; a negative count is below
                                // bulkSize, so only a delayed flush is scheduled.
                                SaveWorker.this.save(key, eventCount);
                            }
                        } catch (Exception e) {
                            DevLogKt.logW(logTag + "Exception occurred while saving data to database: " + e.getMessage());//将数据保存到数据库时发生异常
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        String cdid = (String) msg.obj;
                        if (cdid == null) return;

                        // Ask the send worker to drop its pending delayed post for this key
                        if (!TextUtils.isEmpty(cdid)) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = cdid;
                            // Sent to the front of the queue so the cancellation runs ahead of
                            // other messages already waiting on the send thread.
                            sendWorker.handler.sendMessageAtFrontOfQueue(message);
                        }

                        // Drops any what=2 still queued here for this id and records the id so
                        // later saves of it are skipped.
                        synchronized (handler) {
                            handler.removeMessages(2, cdid);
                            savedKeys.add(cdid);
                        }

                        // 检查过期的数据
                        synchronized (database) {
                            database.clearEvents(1);
                        }

                        break;
                    case 2:
                        // Relays a flush request from the save thread to the send worker.
                        sendWorker.post((String) msg.obj);
                        break;
                    case 3:
                        // Lets events with this id be saved again.
                        savedKeys.remove((String) msg.obj);
                        break;
                }
            }
        }

        /**
         * Chooses when to flush. With bulkSize 5, a count of 5 or more posts an immediate flush,
         * while a count of 3 schedules one after flushInterval (5000 ms by default). The delayed
         * post is skipped if a flush for this id is already queued or running, so repeated saves
         * neither push the deadline back nor stack up flushes.
         */
        public void save(String cdid, int count) {
            if (count >= bulkSize) {
                sendWorker.post(cdid);
            } else {
                synchronized (sendWorker.lock) {
                    Handler sendHandler = sendWorker.handler;
                    if (sendHandler != null && !sendHandler.hasMessages(0, cdid) && !sendHandler.hasMessages(1, cdid)) {
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = cdid;
                        try {
                            sendHandler.sendMessageDelayed(message, flushInterval);
                        } catch (IllegalStateException e) {
                            DevLogKt.logW(logTag + "The app might be quiting: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Holder-class singleton: INSTANCE, and with it both worker threads, is created on first
     * access to this holder.
     */
    public static final class SingletonHolder {
        public static final CoreSettings INSTANCE = new CoreSettings();
    }
}
