/*
 * Runtime-retained marker for activity classes; DeepLinkAnnotator reads it by reflection to build
 * routes.
 */
package io.jalvato.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that opens deep links with the given paths, for example @DeepLink("/product").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeepLink {

    String[] value();
}
