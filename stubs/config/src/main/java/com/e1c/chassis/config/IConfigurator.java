/*
 * Stand-in for com.e1c.chassis.config.IConfigurator.
 */
package com.e1c.chassis.config;

public interface IConfigurator<T> {

	/**
	 * Reads the configuration; throws {@link ConfigNotFoundException} when it does not exist.
	 */
	T getConfig();

	/**
	 * A new configuration bean of the given class, with its defaults.
	 */
	T createJavaBean(Class<T> clazz);
}
