/*
 * Runtime-retained marker annotation for service method parameters; it carries no value of its
 * own.
 */
package com.cyratra.flutter.lightnetwork.dynamic_url.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface QueryMap {}
