/*
 * Marks views that look like keyboard keys. A view whose whole text is one ASCII letter or digit
 * is a candidate key. When one of its siblings, or a direct child of one of its parent's siblings,
 * is also a candidate, the shared container is tagged with a keyboard marker. markKeyboardView
 * checks the view's own siblings first and falls back to tagKeyboardSiblings one level up. An
 * existing marker makes both methods return true at once, so a container is scanned only until it
 * has been tagged.
 */
package ai.solsavia.code;

import ai.solsavia.sdk.code.R;

import android.view.View;
import android.view.ViewGroup;

import java.util.regex.Pattern;

/**
 * 键盘 View 检测器
 * 通过同级 View 是否显示单个字母或数字来判断 View 是否属于键盘，并在父容器上打标识
 */
public class KeyboardViewDetector {

    public static boolean markKeyboardView(View view) {
        // 当前View显示字母或数字时才可能是键盘按键
        String letterPattern = "^([A-Za-z]|[0-9])";
        boolean isAlreadyLetter = Pattern.matches(letterPattern, ViewFragmentUtils.getViewText(view, false));

        if (isAlreadyLetter) {
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) view.getParent();
                //原来被设置过标识，就直接跳过标识过程
                Object keyboardTag = parent.getTag(R.id.em_analytics_tag_view_keyboard);
                // A parent that is already marked means this row was identified earlier, so the
                // method reports true without scanning again.
                if (keyboardTag != null) {
                    //已经标识过了，不需要再次标识子View了
                    return true;
                }
                int index = parent.indexOfChild(view);
                int count = parent.getChildCount();
                // A parent with a single child has no siblings to compare, so the check moves one
                // level up instead.
                if (count > 1) {
                    boolean shouldSet = false;
                    int siblingIndex = 0;
                    while (siblingIndex < count) {
                        // The view itself is skipped, so a lone key cannot confirm itself. For
                        // example, with "Q" and "W" in one row, checking "Q" finds "W" and tags
                        // the row.
                        if (index != siblingIndex) {
                            View child = parent.getChildAt(siblingIndex);
                            String subText = ViewFragmentUtils.getViewText(child, false);
                            if (Pattern.matches(letterPattern, subText)) {
                                shouldSet = true;
                                break;
                            }
                        }
                        siblingIndex++;
                    }

                    if (shouldSet) {
                        //标识父容器
                        parent.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                        return true;
                    }
                }

                //同级没有，那就检测父容器的兄弟
                return tagKeyboardSiblings(parent);
            }
            // Reached when the parent is not a ViewGroup: the window root, or none when detached.
            // Such a view has no siblings to check, so the result is false.
            return view.getParent() instanceof View && tagKeyboardSiblings((View) view.getParent());
        }

        return false;
    }

    /**
     * 检测 view 的兄弟 View（兄弟为容器时检测其直接子 View）是否显示字母或数字，
     * 是则标识该兄弟与父容器
     *
     * @param view 需要检测兄弟的 View
     */
    public static boolean tagKeyboardSiblings(View view) {
        // A view whose parent is not a ViewGroup has no siblings, and the method falls through to
        // false.
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parentContent = (ViewGroup) view.getParent();
            //原来被设置过标识，就直接跳过标识过程
            Object keyboardTag = parentContent.getTag(R.id.em_analytics_tag_view_keyboard);
            if (keyboardTag != null) {
                //其他兄弟View已经被找到过了，不需要再次重复标识子View了
                return true;
            }
            int parentCount = parentContent.getChildCount();
            // At least one sibling is needed besides the view itself.
            if (parentCount > 1) {
                int blockTargetIndex = parentContent.indexOfChild(view);
                String letterPattern = "^([A-Za-z]|[0-9])";
                for (int index = 0; index < parentCount; index++) {
                    if (blockTargetIndex == index) {
                        continue;
                    }
                    View holderSibling = parentContent.getChildAt(index);
                    // A sibling that is already tagged, such as a row marked by an earlier call,
                    // ends the search with true and leaves the parent untagged.
                    if (holderSibling.getTag(R.id.em_analytics_tag_view_keyboard) != null) {
                        //兄弟View已经被标识过了
                        return true;
                    }
                    // A container sibling is judged by its direct children only. For example, a
                    // sibling row holding "1" and "2" gets the marker, and so does the common
                    // parent.
                    if (holderSibling instanceof ViewGroup) {
                        ViewGroup siblingGroup = (ViewGroup) holderSibling;
                        int siblingCount = siblingGroup.getChildCount();
                        boolean shouldMark = false;
                        for (int j = 0; j < siblingCount; j++) {
                            View child = siblingGroup.getChildAt(j);
                            String childText = ViewFragmentUtils.getViewText(child, false);
                            if (Pattern.matches(letterPattern, childText)) {
                                shouldMark = true;
                                break;
                            }
                        }
                        if (shouldMark) {
                            siblingGroup.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                            parentContent.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                            return true;
                        }
                    } else {
                        // A leaf sibling is judged by its own text, and on a match both it and the
                        // common parent are marked.
                        String siblingText = ViewFragmentUtils.getViewText(holderSibling, false);
                        boolean should = Pattern.matches(letterPattern, siblingText);
                        if (should) {
                            //标识兄弟View与父容器
                            holderSibling.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                            parentContent.setTag(R.id.em_analytics_tag_view_keyboard, "keyboard_tag");
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no sibling or sibling child looks like a key, or when there is nothing to
        // compare.
        return false;
    }
}
