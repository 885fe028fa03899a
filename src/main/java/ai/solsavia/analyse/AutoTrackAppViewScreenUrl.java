package ai.solsavia.analyse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Page url used as "#url" of the page-view event of the annotated Activity or Fragment.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoTrackAppViewScreenUrl {
    /**
     * Required, with no default, so every use of the annotation has to give a url.
     */
    String url();
}
