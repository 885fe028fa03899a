/*
 * Fans fragment lifecycle notifications out to registered FragmentLifecycleListener objects.
 * Listeners live in one static CopyOnWriteArraySet shared by all methods. Each track or on method
 * posts a task to TaskExecutor.executor; that task first checks the object with
 * FragmentValidator.isValid, then calls the matching listener method on every listener. Dispatch
 * is therefore asynchronous: callers return at once, listeners run on the executor's thread, and
 * the set is read when the task runs, not when it is posted.
 */
package ai.solsavia.analyse.aop;

import ai.solsavia.code.TaskExecutor;
import ai.solsavia.code.FragmentLifecycleListener;
import ai.solsavia.code.FragmentValidator;

import android.os.Bundle;
import android.view.View;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 描述：SDK页面监控工具类
 */
public class FragmentTrackHelper {
    /**
     * Each loop walks a snapshot, so listeners can be added or removed while a task iterates.
     * Adding an equal listener twice keeps one entry, so it is notified once.
     */
    private static final Set<FragmentLifecycleListener> FRAGMENT_CALLBACKS = new CopyOnWriteArraySet<>();

    private FragmentTrackHelper() {

    }

    /**
     * Null is ignored, so the loops never call a method on a null entry.
     */
    public static void addFragmentCallbacks(FragmentLifecycleListener listener) {
        if (null != listener) {
            FRAGMENT_CALLBACKS.add(listener);
        }
    }

    /**
     * view and savedInstanceState are passed through unchecked; only the fragment object is
     * validated.
     */
    public static void onFragmentViewCreated(final Object fragmentObject, final View view, final Bundle savedInstanceState) {
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }

            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                // Each listener call is wrapped on its own, so an exception from one listener is
                // swallowed and the remaining listeners still receive the event.
                try {
                    listener.onViewCreated(fragmentObject, view, savedInstanceState);
                } catch (Exception e) {

                }
            }
        });
    }

    public static void removeFragmentCallbacks(FragmentLifecycleListener listener) {
        if (null != listener) {
            FRAGMENT_CALLBACKS.remove(listener);
        }
    }


    public static void trackFragmentPause(final Object fragmentObject) {
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }
            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onPaused(fragmentObject);
                } catch (Exception e) {

                }
            }
        });
    }

    public static void trackFragmentResume(final Object fragmentObject) {
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }
            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onResumed(fragmentObject);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * isVisibleToUser is captured by the lambda and read later on the executor thread.
     */
    public static void trackFragmentSetUserVisibleHint(final Object fragmentObject, boolean isVisibleToUser) {
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }
            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onVisibilityChanged(fragmentObject, isVisibleToUser);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Start is delivered to listeners as onCreated.
     */
    public static void trackFragmentStart(final Object fragmentObject) {
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }
            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onCreated(fragmentObject);
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Stop is delivered to listeners as onDestroyed.
     */
    public static void trackFragmentStop(final Object fragmentObject) {
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }

            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onDestroyed(fragmentObject);
                } catch (Exception e) {
                }
            }
        });

    }

    public static void trackOnHiddenChanged(final Object fragmentObject, final boolean hidden){
        TaskExecutor.executor.execute(() -> {
            if (!FragmentValidator.isValid(fragmentObject)) {
                return;
            }
            for (FragmentLifecycleListener listener : FRAGMENT_CALLBACKS) {
                try {
                    listener.onHiddenChanged(fragmentObject, hidden);
                } catch (Exception e) {
                }
            }
        });
    }

}
