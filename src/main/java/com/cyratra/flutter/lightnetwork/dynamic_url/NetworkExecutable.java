/*
 * Turns a service interface into a runtime proxy whose calls become request objects. create wraps
 * the interface in a java.lang.reflect.Proxy, and each call to one of its own methods yields a new
 * DynamicRequest holding the shared HttpManager, the called Method, the base URL (null with the
 * one-argument constructor) and the call's arguments.
 */
package com.cyratra.flutter.lightnetwork.dynamic_url;

import com.cyratra.flutter.lightnetwork.protocols.http.HttpManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NetworkExecutable
{
	private static final String TAG = "NetworkExecutable";
	private String mBaseUrl;
	private HttpManager mHttpManager;

	public NetworkExecutable(HttpManager httpManager) {
		this(httpManager, null);
	}

	public NetworkExecutable(HttpManager httpManager, String baseUrl) {
		this.mHttpManager = httpManager;
		this.mBaseUrl = baseUrl;
	}

	@SuppressWarnings("unchecked")
	public <T> T create(Class<T> service) {
		Class<?>[] interfaces = new Class<?>[]{ service };

		Object newProxyInstance = Proxy.newProxyInstance(service.getClassLoader(), interfaces, new InvocationHandler() {
			@Override
			public Object invoke(Object o, Method method, Object[] objects) throws Throwable {

				// If the method is a method from Object then defer to normal invocation.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, objects);
				}

				// The proxy hands back this object, so each interface method must declare a return
				// type that accepts a DynamicRequest.
				return new DynamicRequest(mHttpManager, method, mBaseUrl, objects);
			}
		});

		return (T) newProxyInstance;
	}
}
