// Stand-in for the support library's @Keep annotation: it only marks code that a shrinker must keep.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
