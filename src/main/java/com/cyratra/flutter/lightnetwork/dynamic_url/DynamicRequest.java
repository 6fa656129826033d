package com.cyratra.flutter.lightnetwork.dynamic_url;

import android.net.Uri;

import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Body;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.GET;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.POST;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Path;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Query;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.QueryMap;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.REQUEST_TYPE;
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.TrackHeader;
import com.cyratra.flutter.lightnetwork.protocols.http.HttpError;
import com.cyratra.flutter.lightnetwork.protocols.http.HttpManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request that one call on a NetworkExecutable proxy describes, built from the method's
 * annotations and the call's arguments. Nothing is sent until execute.
 */
public class DynamicRequest
{
	private final HttpManager mHttpManager;
	private final String mMethodName;
	private int mRequestType = REQUEST_TYPE.UNKNOWN;
	private final Uri.Builder mUrlBuilder;
	private Object mBody;
	private String mTrackHeadersKey;
	private String mTrackHeadersGroup;

	/**
	 * An annotation value that starts with http:// or https:// is the whole url; any other value is
	 * appended to baseUrl when one is given.
	 */
	public DynamicRequest(HttpManager httpManager, Method method, String baseUrl, Object[] args) {
		mHttpManager = httpManager;
		mMethodName = method.getName();
		String url = "";
		GET get = method.getAnnotation(GET.class);
		POST post = method.getAnnotation(POST.class);
		if (get != null) {
			mRequestType = REQUEST_TYPE.GET;
			url = get.value();
		} else if (post != null) {
			mRequestType = REQUEST_TYPE.POST;
			url = post.value();
		}
		TrackHeader trackHeader = method.getAnnotation(TrackHeader.class);
		if (trackHeader != null) {
			mTrackHeadersKey = trackHeader.headerReadKey();
			mTrackHeadersGroup = trackHeader.group();
		}

		// Path values go into their {name} region; a Path without one in the url is sent as a
		// query param, like Query. Null query values are left out.
		Map<String, Object> queryParams = new LinkedHashMap<>();
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		for (int i = 0; args != null && i < args.length; i++) {
			for (Annotation annotation : parameterAnnotations[i]) {
				if (annotation instanceof Path) {
					String region = "{" + ((Path) annotation).value() + "}";
					if (url.contains(region)) {
						url = url.replace(region, Uri.encode(String.valueOf(args[i])));
					} else {
						queryParams.put(((Path) annotation).value(), args[i]);
					}
				} else if (annotation instanceof Query) {
					queryParams.put(((Query) annotation).value(), args[i]);
				} else if (annotation instanceof QueryMap && args[i] != null) {
					for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
						queryParams.put(String.valueOf(entry.getKey()), entry.getValue());
					}
				} else if (annotation instanceof Body) {
					mBody = args[i];
				}
			}
		}

		if (baseUrl != null && !url.startsWith("http://") && !url.startsWith("https://")) {
			url = baseUrl + url;
		}
		mUrlBuilder = Uri.parse(url).buildUpon();
		for (Map.Entry<String, Object> queryParam : queryParams.entrySet()) {
			if (queryParam.getValue() != null) {
				mUrlBuilder.appendQueryParameter(queryParam.getKey(), String.valueOf(queryParam.getValue()));
			}
		}
	}

	/**
	 * Sends the request; the answer reaches networkResponse, which may be null, on the main thread.
	 * A method with neither GET nor POST sends nothing and gets an HttpError.
	 */
	public void execute(HttpManager.NetworkResponse networkResponse) {
		String url = mUrlBuilder.build().toString();
		if (mRequestType == REQUEST_TYPE.GET) {
			mHttpManager.get(url, null, mTrackHeadersKey, mTrackHeadersGroup, networkResponse);
		} else if (mRequestType == REQUEST_TYPE.POST) {
			mHttpManager.post(url, mBody, null, mTrackHeadersKey, mTrackHeadersGroup, networkResponse);
		} else if (networkResponse != null) {
			networkResponse.onError(new HttpError(mMethodName + " has no GET or POST annotation"));
		}
	}
}
