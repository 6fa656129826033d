/*
 * Integer constants for the request method: GET, POST, or UNKNOWN.
 */
package com.cyratra.flutter.lightnetwork.dynamic_url.annotations;

public class REQUEST_TYPE
{

	public static final int UNKNOWN = -1;
	public static final int GET = 0;
	public static final int POST = 1;

}
