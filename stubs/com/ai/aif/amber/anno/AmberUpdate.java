// Stand-in for the Amber config center client's annotation (the library is not served by any
// registry): marks a listener for the named config entry. The config center is not rebuilt.
package com.ai.aif.amber.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AmberUpdate {
    String value();
}
