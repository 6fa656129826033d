package com.cyratra.flutter.lightnetwork.dynamic_url.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The purpose of this annotation is to specify a request that should be report as a tracked header.
 * This annotation can be place on the GET and POST methods' annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TrackHeader
{
	/**
	 * TrackHeader's header key name to be recorded e.g. X-Request-Id.
	 *
	 * @return The key
	 */
	String headerReadKey() default "x-" + "TrackHeader";

	/**
	 * The group to be associated with the tracked header (e.g. 'Trc - Log Requests'.).
	 * If no value is set the group will be defaulted to 'Global'
	 *
	 * @return The group the key will be associated with
	 */
	String group() default "Global";
}
