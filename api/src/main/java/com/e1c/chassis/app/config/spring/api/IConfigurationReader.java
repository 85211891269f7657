package com.e1c.chassis.app.config.spring.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

/**
 * Reads files of the instance configuration directory by their names.
 */
public interface IConfigurationReader {

	/**
	 * The file's text with its ${...} placeholders resolved, or null when there is no such file.
	 */
	@Nullable
	String read(String name);

	/**
	 * The YAML file read as an instance of clazz. When the file does not exist, a new instance is
	 * returned if defaultConfigIfNotExist is set; otherwise the configurator's exception is thrown.
	 */
	@Nonnull
	<T> T read(String name, Class<T> clazz, boolean defaultConfigIfNotExist);
}
