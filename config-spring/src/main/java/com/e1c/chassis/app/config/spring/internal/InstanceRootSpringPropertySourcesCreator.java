/*
 * Replaces the property sources between random and defaultProperties with sources loaded from the
 * given instance configuration files. Files are read in list order. Each file's text has
 * placeholders resolved, is parsed by Spring Boot's properties or YAML loader according to its
 * extension, and is added as one composite source before defaultProperties, or last when that
 * source is absent. An earlier file therefore takes precedence over a later one.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.gears.base.GearsPreconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.InputStreamResource;

class InstanceRootSpringPropertySourcesCreator {

	void createInstanceRootConfigPropertySources(ConfigurableEnvironment environment,
			List<Path> configurationFilesTotalOrder) {
		// The random source anchors the removal below, so its absence is an illegal state.
		GearsPreconditions.checkState(environment.getPropertySources().contains("random"),
				"Environment must contain \"random\" property source.");

		// Remove all property sources after "random" up to "defaultProperties", if it exists.
		List<PropertySource<?>> sourcesToRemove = new ArrayList<>();
		// Example: sources [sys, env, random, a, b, defaultProperties, c] lose a and b; sources
		// before random, and from defaultProperties on, are kept.
		boolean addRestForRemoval = false;
		for (PropertySource<?> nextPropertySource : environment.getPropertySources()) {
			if (SpringConfigurationConstants.DEFAULT_PROPERTIES_PROPERTY_SOURCE_NAME.equals(nextPropertySource.getName())) {
				break;
			} else {
				if (addRestForRemoval) {
					sourcesToRemove.add(nextPropertySource);
				} else if ("random".equals(nextPropertySource.getName())) {
					addRestForRemoval = true;
				}
			}
		}
		for (PropertySource<?> propertySource : sourcesToRemove) {
			environment.getPropertySources().remove(propertySource.getName());
		}

		// An empty list still leaves the removal in effect.
		if (configurationFilesTotalOrder.isEmpty()) {
			return;
		}

		for (Path nextConfigurationFile : configurationFilesTotalOrder) {
			// Missing files are skipped without error.
			if (!Files.exists(nextConfigurationFile)) {
				continue;
			}

			List<PropertySource<?>> propertySources;
			// Extension checks are case-sensitive, so app.YML is rejected as unsupported.
			if (nextConfigurationFile.toString().endsWith(".properties")
					|| nextConfigurationFile.toString().endsWith(".xml")) {
				propertySources = loadProperties(environment, nextConfigurationFile);
			} else if (nextConfigurationFile.toString().endsWith(".yml")
					|| nextConfigurationFile.toString().endsWith(".yaml")) {
				propertySources = loadYaml(environment, nextConfigurationFile);
			} else {
				throw new UnsupportedOperationException(
						IMessagesList.Messages.unsupportedFileFormat(nextConfigurationFile));
			}

			if (propertySources.isEmpty()) {
				continue;
			}

			if (environment.getPropertySources().contains(SpringConfigurationConstants.DEFAULT_PROPERTIES_PROPERTY_SOURCE_NAME)) {
				environment.getPropertySources().addBefore(SpringConfigurationConstants.DEFAULT_PROPERTIES_PROPERTY_SOURCE_NAME,
						createCompositePropertySource(propertySources));
			} else {
				environment.getPropertySources().addLast(createCompositePropertySource(propertySources));
			}
		}
	}

	private List<PropertySource<?>> loadProperties(ConfigurableEnvironment environment, Path path) {
		try {
			// Decoded as UTF-8, with placeholders resolved in the raw text before parsing. They
			// resolve against the environment as it stands, which already includes files added
			// earlier in the list.
			String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			text = environment.resolvePlaceholders(text);
			PropertiesPropertySourceLoader loader = new PropertiesPropertySourceLoader();
			return loader.load(path.toString(), new FileNameAwareInputStreamResource(text, path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private List<PropertySource<?>> loadYaml(ConfigurableEnvironment environment, Path path) {
		try {
			String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			text = environment.resolvePlaceholders(text);
			YamlPropertySourceLoader loader = new YamlPropertySourceLoader();
			return loader.load(path.toString(), new FileNameAwareInputStreamResource(text, path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private CompositePropertySource createCompositePropertySource(List<PropertySource<?>> propertySources) {
		// Several sources from one file, such as multiple YAML documents, share one composite
		// named by joining their names with commas.
		String compositeName = propertySources.stream() //
				.map(PropertySource::getName) //
				.collect(Collectors.joining(","));
		CompositePropertySource compositePropertySource = new CompositePropertySource(compositeName);
		propertySources.forEach(compositePropertySource::addPropertySource);
		return compositePropertySource;
	}

	/**
	 * Reports the original path as the file name, which a plain InputStreamResource lacks; the
	 * properties loader uses it to recognise .xml files, while the stream holds the resolved text.
	 */
	private static class FileNameAwareInputStreamResource extends InputStreamResource {

		private final Path path;

		FileNameAwareInputStreamResource(String text, Path path) {
			super(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			this.path = path;
		}

		@Override
		public String getFilename() {
			return path.toString();
		}
	}

}
