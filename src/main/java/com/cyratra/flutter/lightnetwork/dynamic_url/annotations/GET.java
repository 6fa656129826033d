package com.cyratra.flutter.lightnetwork.dynamic_url.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation enforces each request to be delivered using the GET method.
 * The value passed to the annotation enforces the url to embed in it's value from the GET value parameter given to this annotation.
 * In addition the url's embedded will be bounded/replaced according to the consts defined in the method's arguments marked by the 'Path' annotation.<br />
 * <pre><code>
 * Example:<br />
 * 		•	@Path("appId") String appId<br />
 * 		•	@GET("config/{appId}/activation")<br />
 * </code></pre>
 * This example will inject the appId's value in {appId}'s region if exists.<br />
 * In case the GET annotation hasn't filled with value all the values from Path will be embedded through the query params <br />
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GET {
	/**
	 * This value will define the url of the method
	 * @return this method returns the value passed to the GET annotation
	 */
	String value() default "";
}
