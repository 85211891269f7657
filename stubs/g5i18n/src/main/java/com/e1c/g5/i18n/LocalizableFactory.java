/*
 * Stand-in for com.e1c.g5.i18n.LocalizableFactory: it knows no other locale and always answers
 * with the default strings.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	/**
	 * Every method of the returned instance gives its {@link DefaultString} with each {i} replaced
	 * by argument i. The replacement is plain, so quotes in the message stay as written.
	 */
	public static <T> T create(Class<T> clazz) {
		return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
				(proxy, method, args) -> {
					String message = method.getAnnotation(DefaultString.class).value();
					for (int i = 0; args != null && i < args.length; i++) {
						message = message.replace("{" + i + "}", String.valueOf(args[i]));
					}
					return message;
				}));
	}
}
