/*
 * Helpers that describe views and activities: a view's index among its siblings and its tag, a
 * page title for an Activity, and a slash-separated path down to a view. buildViewPath walks up
 * through parents and calls findIndexAmongSiblings at each level; that method uses getViewTag. The
 * list is then reversed. getActivityTitle prefers an action bar title, then the Activity title,
 * then the manifest label. Most failures return -1 or null instead of throwing.
 */
package ai.solsavia.code;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class ViewPathUtils {
    /**
     * Counts, in child order, the siblings whose class or any superclass has the view's canonical
     * name, and returns the view's position among them. Example: children TextView, ImageView,
     * Button, then the view itself (a TextView) give 2, because Button extends TextView and
     * ImageView does not match.
     */
    public static int findIndexAmongSiblings(ViewParent parent, View view, int contentViewId){
        try {
            if (!(parent instanceof ViewGroup)) {
                return -1;
            }
            ViewGroup vp = (ViewGroup) parent;
            int index = 0;
            String viewTag = getViewTag(view, contentViewId);
            Class viewClass = view.getClass();
            String viewCanonicalName = viewClass.getCanonicalName();
            for (int i = 0; i < vp.getChildCount(); i++) {
                boolean isInstance = false;
                View brother = vp.getChildAt(i);
                Class brotherClass = brother.getClass();
                // 沿父类查找同类型控件，遇到无规范名的类时停止
                while (brotherClass.getCanonicalName() != null) {
                    if (brotherClass.getCanonicalName().equals(viewCanonicalName)) {
                        isInstance = true;
                        break;
                    } else if (brotherClass == Object.class) {
                        break;
                    }
                    brotherClass = brotherClass.getSuperclass();
                }

                if (isInstance) {
                    String brotherTag = getViewTag(brother, contentViewId);
                    // Only the view itself returns. Matching siblings before it advance the index.
                    if ((viewTag == null || viewTag.equals(brotherTag)) && brother == view) {
                        return index;
                    }
                    index++;
                }
            }

            // The result is -1 when the parent is not a ViewGroup or the view is not among its
            // children.
            return -1;

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    public static String getViewTag(View view, int contentViewId) {
        String tag = null;
        try {
            synchronized(ViewPathUtils.class) {
                // The cast makes a non-String tag throw, and the catch then returns null.
                tag = (String)view.getTag(contentViewId);
            }
        } catch (Exception e) {
            return tag;
        }

        try {
            if (TextUtils.isEmpty(tag)) {
                // If there is no tag, the id's resource entry name is used instead.
                if (view.getId() != View.NO_ID){
                    Resources resources = view.getContext().getResources();
                    // getResourceEntryName gives the name part of the id, such as submit_button.
                    // An unknown id throws, which is ignored, leaving the tag empty.
                    tag = resources.getResourceEntryName(view.getId());
                }
            }
        } catch (Exception e) {
        }

        return tag;
    }
    /**
     * 获取页面名称
     */
    public static String getActivityTitle(Activity activity){
        try {
            String activityTitle = null;
            if (!TextUtils.isEmpty(activity.getTitle())) {
                activityTitle = activity.getTitle().toString();
            }

            // A non-empty action bar title overrides the Activity's own title.
            String actionBarTitle = getActionBarTitle(activity);
            if (!TextUtils.isEmpty(actionBarTitle)) {
                activityTitle = actionBarTitle;
            }

            if (TextUtils.isEmpty(activityTitle)) {
                PackageManager packageManager = activity.getPackageManager();
                // Without a PackageManager, the still-empty title is returned.
                if (packageManager == null) {
                    return activityTitle;
                }
                // An unknown component makes getActivityInfo throw, and the outer catch returns
                // null.
                ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
                if (!TextUtils.isEmpty(activityInfo.loadLabel(packageManager))) {
                    activityTitle = activityInfo.loadLabel(packageManager).toString();
                }
            }

            return activityTitle;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Uses the framework action bar when present. Otherwise it looks up AppCompatActivity by name,
     * first from the support library and then from AndroidX, so neither library is needed at
     * compile time.
     */
    public static String getActionBarTitle(Activity activity){
        ActionBar actionBar = activity.getActionBar();
//        如果actionbar为显示状态，则直接取actionbar的title
        if (actionBar != null) {
            // A framework action bar with an empty title returns null without trying AppCompat.
            if (!TextUtils.isEmpty(actionBar.getTitle())) {
                return actionBar.getTitle().toString();
            }
        } else {
            Class<?> appCompatActivityClass = null;
            try {
                appCompatActivityClass = Class.forName("android.support.v7.app.AppCompatActivity");
            } catch (Throwable e) {
            }
            if (appCompatActivityClass == null) {
                try {
                    appCompatActivityClass = Class.forName("androidx.appcompat.app.AppCompatActivity");
                } catch (Throwable e) {
                }
            }
            try {
                if (appCompatActivityClass != null && appCompatActivityClass.isInstance(activity)) {
                    // getSupportActionBar and getTitle are called by reflection, and any failure
                    // there yields null.
                    Method method = activity.getClass().getMethod("getSupportActionBar");
                    Object supportActionBar = method.invoke(activity);
                    if (supportActionBar != null) {
                        method = supportActionBar.getClass().getMethod("getTitle");
                        CharSequence title = (CharSequence) method.invoke(supportActionBar);
                        if (title != null) {
                            return title.toString();
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * @param childView 当前触发View TextView
     * @param virtualId 唯一标记
     * @return 返回控件路径：类名[同类序号]，以 "/" 连接，不含最外层控件
     */
    public static String buildViewPath(View childView, int virtualId) {
        try {

            ArrayList<String> viewTag = new ArrayList<>();
            do {
                ViewParent vp = childView.getParent();
                // Each level records the class's canonical name and its sibling index, for example
                // android.widget.TextView[1] for the second matching child.
                int index = findIndexAmongSiblings(vp, childView, virtualId);
                viewTag.add(childView.getClass().getCanonicalName() + "[" + index + "]");
                // The walk stops at the first parent that is not a ViewGroup, so the topmost view
                // is the last entry, usually with index -1.
                if (!(vp instanceof ViewGroup)) {
                    break;
                }
                childView = (ViewGroup) vp;
            } while (childView instanceof ViewGroup);

            // After reversing, the outermost view is first, and the loop starting at 1 drops it.
            // For example, [Root[-1], LinearLayout[0], TextView[1]] becomes
            // LinearLayout[0]/TextView[1]. A view with no parent yields an empty string.
            Collections.reverse(viewTag);

            StringBuilder viewPath = new StringBuilder();
            // 设置View的path
            for (int i = 1; i < viewTag.size(); i++) {
                viewPath.append(viewTag.get(i));
                if (i != viewTag.size() - 1) {
                    viewPath.append("/");
                }
            }
            return viewPath.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
