/*
 * Describes a view as an ElementInfo whose content and type path put the parent's values before
 * the child's own, using ViewFragmentUtils to describe each single element.
 */
package ai.solsavia.code;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewPathResolver {
    public static final String TAG = TagUtils.buildTag(ViewPathResolver.class, new StringBuilder(), ": ");

    /**
     * Holder-class singleton: INSTANCE is created when Holder is first used.
     */
    public static final class Holder {
        public static final ViewPathResolver INSTANCE = new ViewPathResolver();
    }

    public ElementInfo getViewInfo(View targetView) {
        ViewParent viewParent = targetView.getParent();
        View parentView = null;
        if (viewParent instanceof ViewGroup) {
            parentView = (View) viewParent;
        }

        // A view with no ViewGroup parent, such as a root view, is described on its own.
        if (parentView == null) {
            return ViewFragmentUtils.getViewElement(targetView, false);
        }

        StringBuilder content = new StringBuilder();
        StringBuilder typePath = new StringBuilder();

        ElementInfo parentInfo = ViewFragmentUtils.getViewElement(parentView, false);
        String parentId = "";
        if (parentInfo != null) {
            content.append(parentInfo.elementContent);
            typePath.append(parentInfo.elementType);
            parentId = parentInfo.elementId;
        }

        int childIndex = ((ViewGroup) parentView).indexOfChild(targetView);
        ElementInfo elementInfo = ViewFragmentUtils.getChildElement(targetView, childIndex, false);
        // Without child info the whole lookup fails, even when parent info exists.
        if (elementInfo == null) {
            return null;
        }
        // When the child type contains "-" and the parent has an id, the last "-" in the parent's
        // type path is replaced by that id before the child type is appended; "X-Y" with id "p"
        // becomes "XpY".
        if (!TextUtils.isEmpty(elementInfo.elementType) && elementInfo.elementType.contains("-") && !TextUtils.isEmpty(parentId)){
            int startIndex = typePath.lastIndexOf("-");
            if (startIndex != -1) {
                typePath.replace(startIndex, startIndex + 1, parentId);
            }
        }
        content.append(elementInfo.elementContent);
        typePath.append(elementInfo.elementType);

        // The id and path come from the child alone; only content and type path are combined.
        return new ElementInfo(targetView, elementInfo.elementId, content.toString(), typePath.toString(), elementInfo.elementPath);
    }
}
