/*
 * Holds callbacks in a static list until drainActions has been called at least twice. The counter
 * is never reset, so every call from the second onward runs any callbacks queued so far, in list
 * order, and then clears them, all under the shared lock.
 */
package ai.solsavia.code;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PendingActions {
    public static final Object lock = new Object();
    public static final AtomicInteger readyCount = new AtomicInteger(0);
    public static final CopyOnWriteArrayList<Function0<Unit>> actions = new CopyOnWriteArrayList<>();

    public static final class Trigger {
        // 第二次调用起执行并清空待处理的操作
        public static void drainActions(Trigger trigger) {
            synchronized (PendingActions.lock) {
                PendingActions.readyCount.incrementAndGet();
                boolean ready = PendingActions.readyCount.get() >= 2;
                if (ready && !PendingActions.actions.isEmpty()) {
                    for (Function0<Unit> action : PendingActions.actions) {
                        // Each callback runs while the lock is held.
                        action.invoke();
                    }
                    PendingActions.actions.clear();
                }
            }
        }
    }

    public static final Trigger trigger = new Trigger();
}
