package com.cyratra.flutter.lightnetwork.dynamic_url.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be set on each of the body method's arguments in order to assure their value will
 * be embedded to the url given to the GET or POST methods annotation.<br />
 * Note: That in any scenarios where the GET OR POST methods wont be filled in the arguments will add itself as called Query Params.<br />
 * Example:<br />
 * <pre><code>
 * 		@Path("value1") String value1, String value2<br />
 * 		@POST("post/{value1}/1234")<br />
 * </code></pre>
 * The reasoning behind his example is that when performing the request the Path will identify that the URL defined by the
 * Post url expects to replace the {value1} message to the value given. All of the reset of the given argument's values will be added as query
 * params (when provided with value), In the example given <b>value2</b> will be added to query params either with the key "value2"
 * or with the supplied key if @Query was used.<br />
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Path {
	/**
	 * This value will define the name identifier to be placed in the url as inserted entry
	 * @return this method returns the value passed the Path annotation
	 */
	String value();
}
