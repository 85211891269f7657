/*
 * Gives configuration mappers access to files in the instance configuration directory, as text or
 * as a typed object. Text reads load the file and resolve placeholders against the Spring
 * environment. Typed reads go through a YAML configurator for the directory and can fall back to a
 * default bean.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.chassis.config.yaml.YamlConfiguratorFactory;
import com.e1c.chassis.gears.base.GearsStrings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.springframework.core.env.ConfigurableEnvironment;

class InstanceConfigReader implements IConfigurationReader {

	private final Path instanceConfigDir;
	private final ConfigurableEnvironment environment;

	InstanceConfigReader(Path instanceConfigDir, ConfigurableEnvironment environment) {
		this.instanceConfigDir = instanceConfigDir;
		this.environment = environment;
	}

	@Override
	public @Nullable String read(String name) {
		if (GearsStrings.isNullOrEmpty(name)) {
			return null;
		}
		Path resolvedFile = instanceConfigDir.resolve(name);
		if (Files.isRegularFile(resolvedFile)) {
			try {
				String rawConfiguration = readFileContents(resolvedFile);
				// Placeholders are resolved across the whole raw text using the environment's
				// current values.
				return environment.resolvePlaceholders(rawConfiguration);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (Exception e) {
				throw new UnsupportedOperationException(e);
			}
		}
		return null;
	}

	@Override
	public @Nonnull <T> T read(String name, Class<T> clazz, boolean defaultConfigIfNotExist) {
		IConfiguratorFactory factory = new YamlConfiguratorFactory(instanceConfigDir);
		IConfigurator<T> configurator = factory.getConfigurator(name, clazz);
		try {
			return configurator.getConfig();
		} catch (ConfigNotFoundException e) {
			// A default bean is built only when the caller allows it; otherwise the
			// ConfigNotFoundException propagates.
			if (defaultConfigIfNotExist) {
				return configurator.createJavaBean(clazz);
			}
			throw e;
		}
	}

	@SuppressWarnings("removal")
	private String readFileContents(Path resolvedFile) throws Exception {
		try {
			return AccessController.doPrivileged(
					(PrivilegedExceptionAction<String>) () -> Files.readString(resolvedFile));
		} catch (PrivilegedActionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		}
	}

}
