/*
 * Stand-in for com.e1c.chassis.config.yaml.YamlConfiguratorFactory: SnakeYAML reads the files.
 */
package com.e1c.chassis.config.yaml;

import com.e1c.chassis.config.ConfigNotFoundException;
import com.e1c.chassis.config.IConfigurator;
import com.e1c.chassis.config.IConfiguratorFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.yaml.snakeyaml.Yaml;

/**
 * Configurators whose configuration called name is the YAML file name in the given directory.
 */
public class YamlConfiguratorFactory implements IConfiguratorFactory {

	private final Path directory;

	public YamlConfiguratorFactory(Path directory) {
		this.directory = directory;
	}

	@Override
	public <T> IConfigurator<T> getConfigurator(String name, Class<T> clazz) {
		Path file = directory.resolve(name);
		return new IConfigurator<T>() {

			@Override
			public T getConfig() {
				if (!Files.isRegularFile(file)) {
					throw new ConfigNotFoundException("Configuration file \"" + file + "\" does not exist.");
				}
				try (Reader reader = Files.newBufferedReader(file)) {
					return new Yaml().loadAs(reader, clazz);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public T createJavaBean(Class<T> beanClass) {
				try {
					return beanClass.getDeclaredConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | InvocationTargetException
						| NoSuchMethodException e) {
					throw new IllegalArgumentException("Can not create " + beanClass.getName(), e);
				}
			}
		};
	}
}
