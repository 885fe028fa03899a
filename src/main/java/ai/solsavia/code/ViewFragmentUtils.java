package ai.solsavia.code;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Describes a clicked view for events: its Activity, id name, text content and element type, and
 * the ElementInfo pieces that ViewPathResolver joins into a path.
 */
public class ViewFragmentUtils {

    /**
     * Matched by name, so neither RecyclerView library has to be on the classpath.
     */
    private static final String[] RECYCLER_VIEW_CLASS_NAMES = {
            "androidx.recyclerview.widget.RecyclerView",
            "android.support.v7.widget.RecyclerView"
    };

    /**
     * Unwraps the context (ContextThemeWrapper, dialogs, ...) to its Activity; when the context
     * holds none, the context of the view's root is tried (views in popups and dialogs).
     */
    public static Activity findActivity(Context context, View view) {
        try {
            Activity activity = unwrapActivity(context);
            // The root's context is tried only when the given context yields no Activity.
            if (activity == null && view != null) {
                View rootView = view.getRootView();
                // A view that is its own root is not retried.
                if (rootView != null && rootView != view) {
                    activity = unwrapActivity(rootView.getContext());
                }
            }
            return activity;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The resource entry name of the view's id (e.g. "btn_login"), or null when the view has no id
     * or the id is not a resource.
     */
    public static String getElementId(View view) {
        // With no tag key, ViewPathUtils gives the id's entry name (generated ids have none).
        return view == null ? null : ViewPathUtils.getViewTag(view, View.NO_ID);
    }

    /**
     * The text a user sees on the view: its own text for a leaf, the texts of its descendants joined
     * by "-" for a container; the content description when there is no text. Never null.
     *
     * @param visibleOnly when true, views that are not VISIBLE contribute no text
     */
    public static String getElementContent(View view, boolean visibleOnly) {
        if (view == null) {
            return "";
        }
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String content;
        if (view instanceof ViewGroup) {
            StringBuilder builder = new StringBuilder();
            appendChildTexts(builder, (ViewGroup) view, visibleOnly);
            content = builder.toString();
            // A container whose children show no text falls back to its own content description.
            if (TextUtils.isEmpty(content)) {
                content = contentDescription(view);
            }
        } else {
            content = getViewText(view, visibleOnly);
        }
        return content;
    }

    /**
     * The platform widget class the view is, e.g. "Button" for a subclass of Button. Never null.
     */
    public static String getElementType(View view) {
        if (view == null) {
            return "";
        }
        Class<?> cls = view.getClass();
        // The prefix includes the dot, so androidx classes are passed over. For example, androidx
        // AppCompatButton gives "Button", the name of its android.widget parent.
        while (!cls.getName().startsWith("android.") && cls.getSuperclass() != null) {
            cls = cls.getSuperclass();
        }
        return cls.getSimpleName();
    }

    /**
     * The text shown by this one view (not its children), trimmed; "" when it shows none. The typed
     * text of an EditText is never read, only its hint.
     *
     * @param visibleOnly when true, a view that is not VISIBLE gives ""
     */
    public static String getViewText(View view, boolean visibleOnly) {
        if (view == null) {
            return "";
        }
        if (visibleOnly && view.getVisibility() != View.VISIBLE) {
            return "";
        }
        CharSequence text = null;
        try {
            if (view instanceof EditText) {
                text = ((EditText) view).getHint();
            } else if (view instanceof TextView) {
                text = ((TextView) view).getText();
            }
            if (TextUtils.isEmpty(text)) {
                text = view.getContentDescription();
            }
        } catch (Exception ignored) {
        }
        // Trimmed, so whitespace-only text gives "".
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Describes the view at its place in its parent; see getChildElement.
     */
    public static ElementInfo getViewElement(View view, boolean visibleOnly) {
        if (view == null) {
            return null;
        }
        // A view with no ViewGroup parent counts as index 0.
        int index = 0;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            index = ((ViewGroup) parent).indexOfChild(view);
        }
        return getChildElement(view, index, visibleOnly);
    }

    /**
     * Describes the view as the index-th child of its parent: elementId is its id name,
     * elementContent its text content, elementType one path step "/Type[index]" ("/Type[-]" for an
     * item of a list, whose position is not stable), elementPath the full class path from the root.
     */
    public static ElementInfo getChildElement(View view, int index, boolean visibleOnly) {
        if (view == null) {
            return null;
        }
        try {
            // Indices come from indexOfChild and start at 0. A TextView third in a LinearLayout
            // gives "/TextView[2]"; any item of a ListView gives "[-]".
            String position = isListItem(view) ? "-" : String.valueOf(index);
            String pathStep = "/" + getElementType(view) + "[" + position + "]";
            String elementPath = ViewPathUtils.buildViewPath(view, View.NO_ID);
            return new ElementInfo(view, getElementId(view), getElementContent(view, visibleOnly), pathStep, elementPath);
        } catch (Exception e) {
            return null;
        }
    }

    private static Activity unwrapActivity(Context context) {
        Context current = context;
        // Bounded, in case a wrapper returns itself as its base.
        for (int depth = 0; current != null && depth < 32; depth++) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            // A plain Context that is not a wrapper cannot lead to an Activity.
            if (!(current instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                return null;
            }
            current = base;
        }
        return null;
    }

    private static void appendChildTexts(StringBuilder builder, ViewGroup group, boolean visibleOnly) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            // With visibleOnly set, a hidden child also drops the texts of all its descendants.
            if (child == null || (visibleOnly && child.getVisibility() != View.VISIBLE)) {
                continue;
            }
            // Nested containers contribute their leaves' texts in order; a container's own content
            // description is not used here.
            if (child instanceof ViewGroup) {
                appendChildTexts(builder, (ViewGroup) child, visibleOnly);
            } else {
                String text = getViewText(child, visibleOnly);
                if (!TextUtils.isEmpty(text)) {
                    // The separator goes only between non-empty texts; for example, "OK" and
                    // "Cancel" give "OK-Cancel".
                    if (builder.length() > 0) {
                        builder.append("-");
                    }
                    builder.append(text);
                }
            }
        }
    }

    private static String contentDescription(View view) {
        CharSequence description = view.getContentDescription();
        return description == null ? "" : description.toString().trim();
    }

    private static boolean isListItem(View view) {
        ViewParent parent = view.getParent();
        // A parent that is an AdapterView (ListView, GridView, Spinner) or a RecyclerView marks
        // the view as a list item.
        return parent instanceof AdapterView || ReflectUtils.isInstanceOfAny(parent, RECYCLER_VIEW_CLASS_NAMES);
    }
}
