/*
 * Adds properties describing a clicked element to an event's properties. injectClickInfo gathers
 * the element id, content and type from the view, page info from the Activity and fragment, and
 * any JSONObject stored in the view's tag, all into a scratch object. Only keys that the caller's
 * object lacks are then copied over. A null view or a JSONException while gathering returns the
 * caller's object unchanged.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickInfoInjector {
    public static final String LOG_PREFIX = TagUtils.buildTag(ClickInfoInjector.class, new StringBuilder(), ": ");

    /**
     * 获取所有属性
     */
    public static JSONObject injectClickInfo(ClickEventContext eventContext, JSONObject properties,
                                             boolean disableTrackListItem) {
        if (eventContext.view == null) {
            return properties;
        }

        JSONObject clickProps;
        try {
            Context context = eventContext.view.getContext();

            clickProps = new JSONObject();

            // The id and content are added only when non-empty, while #element_type is always put.
            String viewId = ViewFragmentUtils.getElementId(eventContext.view);
            if (!TextUtils.isEmpty(viewId)) {
                clickProps.put("#element_id", viewId);
            }

            String content = ViewFragmentUtils.getElementContent(eventContext.view, false);
            if (!TextUtils.isEmpty(content)) {
                clickProps.put("#element_content", content);
            }
            clickProps.put("#element_type", ViewFragmentUtils.getElementType(eventContext.view));

            // 获取 Activity 属性
            Activity activity = eventContext.activity != null
                    ? eventContext.activity
                    : ViewFragmentUtils.findActivity(context, eventContext.view);

            // With no Activity found, page info is skipped, but the fragment lookup below still
            // runs with a null activity.
            if (activity != null) {
                JSONObject clickActivityProps = ActivityPropertyProvider.getActivityPageInfo(activity);
                JsonMerger.mergeInto(clickActivityProps, clickProps);
            }

            // 获取 Fragment 属性
            Object fragment = eventContext.fragment != null
                    ? eventContext.fragment
                    : FragmentValidator.resolveData(eventContext.view, activity);
            if (fragment != null) {
                // activity can be null here if a fragment was supplied but no Activity could be found.
                JSONObject clickFragmentProps = ActivityPropertyProvider.getFragmentPageInfo(activity, fragment);
                JsonMerger.mergeInto(clickFragmentProps, clickProps);
            }

            // 获取 View 标签属性
            JSONObject viewTagProperties = null;
            // A view can carry extra properties as a JSONObject under this tag id. A tag of any
            // other type is ignored.
            Object tagView = eventContext.view.getTag(R.id.em_analytics_tag_view_properties);
            if (tagView instanceof JSONObject) {
                viewTagProperties = (JSONObject) tagView;
            }
            if (viewTagProperties != null) {
                JsonMerger.mergeInto(viewTagProperties, clickProps);
            }
        } catch (JSONException ex) {
            DevLogKt.logW(LOG_PREFIX + "injectClickInfo error: " + ex.getMessage());
            return properties;
        }

        // 已存在的属性不覆盖
        try {
            // The caller's values win: if properties already has #element_id, for example, the
            // view's id is not copied.
            Iterator<String> keys = clickProps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (properties.has(key)) {
                    continue;
                }

                Object value = clickProps.get(key);
                // A Date is stored as epoch milliseconds via getTime.
                if (value instanceof Date) {
                    properties.put(key, ((Date) value).getTime());
                } else {
                    properties.put(key, value);
                }
            }
        } catch (Exception ignore) {
        }

        // A failure while copying leaves properties holding the keys copied before it.
        return properties;
    }
}
