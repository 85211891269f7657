package com.e1c.chassis.app.config.spring.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.Map;

/**
 * Reads the environment as it stands once every configuration file and mapper is applied.
 */
public interface IEffectiveConfigurationReader {

	boolean containsProperty(String property);

	@Nullable
	String getProperty(String property);

	@Nullable
	<T> T getProperty(String property, Class<T> clazz);

	boolean containsPropertiesWithPrefix(String propertyPrefix);

	/**
	 * Every property whose name starts with the prefix, with its effective value as a string.
	 */
	@Nonnull
	Map<String, String> getPropertiesWithPrefix(String propertyPrefix);
}
