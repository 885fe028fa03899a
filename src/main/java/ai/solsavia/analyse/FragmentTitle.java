package ai.solsavia.analyse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Title used as "#title" of the annotated Fragment, in place of its host Activity's title.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FragmentTitle {
    /**
     * Optional; the annotation can be used without a title, which leaves it empty.
     */
    String title() default "";
}
