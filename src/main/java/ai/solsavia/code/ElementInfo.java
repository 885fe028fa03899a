/*
 * A serializable holder of an element's id, content, type and path. The View passed to the
 * constructor is not stored, so only the four strings are kept.
 */
package ai.solsavia.code;

import android.view.View;

import java.io.Serializable;

public class ElementInfo implements Serializable {
    public String elementId;
    public String elementContent;
    public String elementType;
    public String elementPath;

    public ElementInfo(View viewReference, String elementId, String elementContent, String elementType, String elementPath) {
        this.elementId = elementId;
        this.elementContent = elementContent;
        this.elementType = elementType;
        this.elementPath = elementPath;
    }
}
