/*
 * Stand-in for com.e1c.chassis.config.IConfiguratorFactory.
 */
package com.e1c.chassis.config;

public interface IConfiguratorFactory {

	/**
	 * The configurator of the configuration called name, read as an instance of clazz.
	 */
	<T> IConfigurator<T> getConfigurator(String name, Class<T> clazz);
}
