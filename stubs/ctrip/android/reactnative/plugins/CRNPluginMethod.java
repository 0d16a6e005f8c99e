/* Stand-in for the host app's ctrip.android.reactnative.plugins.CRNPluginMethod (not part of this module): marks a plug-in method and names it for React Native pages. */
package ctrip.android.reactnative.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CRNPluginMethod {
    String value();
}
