/*
 * Runs every IConfigurationValidator registered through Spring factories against the final
 * environment. If any validator reports a problem, it fails with one SpringConfigurationException
 * listing them all. Validators read settings through a nested reader: single-property reads go to
 * the environment, while prefix queries walk the property sources and reject source kinds the
 * reader does not handle. Each error is keyed by a comma-separated list of property names. Before
 * the message is built, each name is tagged with the first property source that contains it, so
 * the message shows where the offending value comes from.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.config.spring.api.IConfigurationValidator;
import com.e1c.chassis.app.config.spring.api.IEffectiveConfigurationReader;
import com.e1c.chassis.app.config.spring.api.SpringConfigurationException;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.env.RandomValuePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.SpringFactoriesLoader;

class EffectiveSpringConfigurationValidator {

	/**
	 * Returns quietly when no validator is registered or none reports anything; otherwise it
	 * always throws. Errors that several validators report for the identical key string are
	 * gathered into one list, in validator order.
	 */
	void checkEffectiveSpringConfigurationAgainstModulesRestrictions(ConfigurableEnvironment environment) {
		// Validators are found through META-INF/spring.factories entries visible to this class's
		// class loader, so they need not be Spring beans.
		List<IConfigurationValidator> configurationValidators = SpringFactoriesLoader
				.loadFactories(IConfigurationValidator.class, getClass().getClassLoader());
		if (configurationValidators.isEmpty()) {
			return;
		}
		IEffectiveConfigurationReader configurationReader = new DefaultEffectiveConfigurationReader(environment);
		// Keys are compared as plain strings, so "a,b" and "a, b" from two validators form
		// separate entries here.
		HashMap<String, List<String>> propertyCsvToErrorsList = new HashMap<>();
		for (IConfigurationValidator validator : configurationValidators) {
			Map<String, String> nextPropertyCsvToError = validator.validateConfiguration(configurationReader);
			for (Map.Entry<String, String> propertyCsvToError : nextPropertyCsvToError.entrySet()) {
				if (!propertyCsvToErrorsList.containsKey(propertyCsvToError.getKey())) {
					propertyCsvToErrorsList.put(propertyCsvToError.getKey(), new ArrayList<>());
				}
				propertyCsvToErrorsList.get(propertyCsvToError.getKey()).add(propertyCsvToError.getValue());
			}
		}
		if (propertyCsvToErrorsList.isEmpty()) {
			return;
		}
		// Rewrites each key, e.g. "server.port, a.b" becomes "server.port (sourceX), a.b
		// (sourceY)", and keeps the error list; if any name is found in no source, the transform
		// throws instead.
		HashMap<String, List<String>> propertyWithDefiningPropertySourceCsvToErrorsList = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : propertyCsvToErrorsList.entrySet()) {
			propertyWithDefiningPropertySourceCsvToErrorsList.put(
					transformPropertyCsvToPropertyWithDefiningPropertySourceCsv(environment, entry.getKey()),
					entry.getValue());
		}
		// Each entry becomes a newline followed by text such as "a.b (src): must be set, too
		// small"; entries come in HashMap iteration order, which is unspecified.
		List<String> errorStrings = propertyWithDefiningPropertySourceCsvToErrorsList.entrySet().stream()
				.map(e -> "\n" + e.getKey() + ": " + String.join(", ", e.getValue())).collect(Collectors.toList());

		// Error message shows where each property comes from
		throw new SpringConfigurationException(IMessagesList.Messages.badConfiguration(String.join(", ", errorStrings)));
	}

	/**
	 * Splits the key on commas and trims each name. It rejects a null or empty key and any empty
	 * name, e.g. "a,,b" or "a, ". Names keep their original order in the result.
	 */
	private String transformPropertyCsvToPropertyWithDefiningPropertySourceCsv(ConfigurableEnvironment environment,
			String propertyNamesCsv) {
		GearsPreconditions.checkArgument(propertyNamesCsv != null && propertyNamesCsv.length() > 0,
				"Properties returned by com.e1c.chassis.app.config.spring.api.IConfigurationValidator must not be empty.");

		ArrayList<String> propertiesToFindSources = new ArrayList<>();
		for (String propertyName : propertyNamesCsv.split(",")) {
			propertyName = propertyName.trim();
			GearsPreconditions.checkArgument(propertyName.length() > 0,
					"Properties returned by com.e1c.chassis.app.config.spring.api.IConfigurationValidator must not be empty.");
			propertiesToFindSources.add(propertyName);
		}

		ArrayList<String> propertiesWithSources = new ArrayList<>(propertiesToFindSources.size());
		// The label lets the inner loop move straight to the next name once a source is found. A
		// name found in no checked source falls through to the exception below; a validator causes
		// this by reporting a property that no source holds.
		forProperties: for (String propertyName : propertiesToFindSources) {
			// The first source that contains the name is the one whose value the environment
			// returns, so it is reported as the defining source. The attached source, which holds
			// every property, is skipped.
			for (PropertySource<?> propertySource : environment.getPropertySources()) { // Property source order
																						// matters
				if (ConfigurationPropertySources.isAttachedConfigurationPropertySource(propertySource)) {
					continue;
				}
				if (propertySource.containsProperty(propertyName)) { // Simple override is also taken into account
					propertiesWithSources.add(propertyName + " (" + propertySource.getName() + ")");
					continue forProperties;
				}
			}
			// This should never happen
			throw new UnsupportedOperationException("Developer error: this method MUST have found property "
					+ propertyName);
		}
		return String.join(", ", propertiesWithSources);
	}

	/**
	 * Read-only view handed to validators. Single-property reads go through the environment, so
	 * placeholder resolution and type conversion apply; prefix queries inspect the raw property
	 * sources.
	 */
	private static final class DefaultEffectiveConfigurationReader implements IEffectiveConfigurationReader {

		private final ConfigurableEnvironment environment;

		DefaultEffectiveConfigurationReader(ConfigurableEnvironment environment) {
			this.environment = environment;
		}

		@Override
		public boolean containsProperty(String property) {
			GearsPreconditions.checkArgument(property != null, "property must not be null.");
			return environment.containsProperty(property);
		}

		@Override
		public @Nullable String getProperty(String property) {
			GearsPreconditions.checkArgument(property != null, "property must not be null.");
			return environment.getProperty(property);
		}

		@Override
		public @Nullable <T> T getProperty(String property, Class<T> clazz) {
			GearsPreconditions.checkArgument(property != null, "property must not be null.");
			GearsPreconditions.checkArgument(clazz != null, "clazz must not be null.");
			return environment.getProperty(property, clazz);
		}

		/**
		 * Returns true as soon as any name in any source starts with the prefix. An empty prefix
		 * matches every name, so any non-empty enumerable source, or the random source, makes it
		 * true.
		 */
		@Override
		public boolean containsPropertiesWithPrefix(String propertyPrefix) {
			MutablePropertySources propertySources = environment.getPropertySources();
			for (PropertySource<?> propertySource : propertySources) {
				// Enumerable sources list their names, so a matching name counts even if another
				// source overrides it.
				if (propertySource instanceof EnumerablePropertySource) {
					String[] propertyNames = ((EnumerablePropertySource<?>) propertySource).getPropertyNames();
					if (Arrays.stream(propertyNames).anyMatch(pn -> pn.startsWith(propertyPrefix))) {
						return true;
					}
				} else if (propertySource instanceof RandomValuePropertySource) {
					if ("random.int".startsWith(propertyPrefix)) {
						return true;
					}
					if ("random.long".startsWith(propertyPrefix)) {
						return true;
					}
					if ("random.uuid".startsWith(propertyPrefix)) {
						return true;
					}
				} else if (propertySource instanceof PropertySource.StubPropertySource
						&& SpringConfigurationConstants.SERVLET_CONFIG_INIT_PARAMS_PROPERTY_SOURCE_NAME.equals(propertySource.getName())) {
					// Stub property sources are used only to ensure that the other Spring Boot
					// property sources are behind them
					continue;
				} else if (propertySource instanceof PropertySource.StubPropertySource
						&& SpringConfigurationConstants.SERVLET_CONTEXT_INIT_PARAMS_PROPERTY_SOURCE_NAME.equals(propertySource.getName())) {
					// Stub property sources are used only to ensure that the other Spring Boot
					// property sources are behind them
					continue;
				} else if (ConfigurationPropertySources.isAttachedConfigurationPropertySource(propertySource)) {
					// SpringBoot's property readers that are already taken into account above, do
					// nothing here
					continue;
				} else {
					// Any other kind of source ends the query with this exception, so an answer is
					// returned only when every source was one of the handled kinds.
					throw new UnsupportedOperationException(
							"Developer error: check post conditions in com.e1c.chassis.app.config.spring.internal.PropertySourceEnvironmentPostProcessor. " //
									+ "PropertySource is " + propertySource);
				}
			}
			return false;
		}

		/**
		 * Collects each matching name with its value as a string. Sources are walked in precedence
		 * order and putIfAbsent keeps the first value seen, so a name present in two sources
		 * reports the higher source's value. Source kinds are handled, or rejected, as in the
		 * prefix check above.
		 */
		@Override
		public @Nonnull Map<String, String> getPropertiesWithPrefix(String propertyPrefix) {
			HashMap<String, String> foundProperties = new HashMap<>();

			MutablePropertySources propertySources = environment.getPropertySources();
			for (PropertySource<?> propertySource : propertySources) {
				if (propertySource instanceof EnumerablePropertySource) {
					String[] propertyNames = ((EnumerablePropertySource<?>) propertySource).getPropertyNames();
					List<String> matchingProperties = Arrays.stream(propertyNames)
							.filter(pn -> pn.startsWith(propertyPrefix)).collect(Collectors.toList());
					for (String matchingProperty : matchingProperties) {
						// The value is taken raw from the source, without placeholder resolution;
						// a null value is skipped, which leaves the name free for a later source.
						Object matchingPropertyValue = propertySource.getProperty(matchingProperty);
						if (matchingPropertyValue != null) {
							foundProperties.putIfAbsent(matchingProperty, matchingPropertyValue.toString());
						}
					}
				} else if (propertySource instanceof RandomValuePropertySource) {
					// Each read from the random source generates a fresh value, so this value
					// differs from any other read of the same key.
					if ("random.int".startsWith(propertyPrefix)) {
						foundProperties.putIfAbsent("random.int",
								propertySource.getProperty("random.int").toString());
					}
					if ("random.long".startsWith(propertyPrefix)) {
						foundProperties.putIfAbsent("random.long",
								propertySource.getProperty("random.long").toString());
					}
					if ("random.uuid".startsWith(propertyPrefix)) {
						foundProperties.putIfAbsent("random.uuid",
								propertySource.getProperty("random.uuid").toString());
					}
				} else if (propertySource instanceof PropertySource.StubPropertySource
						&& (SpringConfigurationConstants.SERVLET_CONFIG_INIT_PARAMS_PROPERTY_SOURCE_NAME.equals(propertySource.getName())
								|| SpringConfigurationConstants.SERVLET_CONTEXT_INIT_PARAMS_PROPERTY_SOURCE_NAME.equals(propertySource.getName()))) {
					// Stub property sources hold no properties
					continue;
				} else if (ConfigurationPropertySources.isAttachedConfigurationPropertySource(propertySource)) {
					// SpringBoot's property readers that are already taken into account above, do
					// nothing here
					continue;
				} else {
					throw new UnsupportedOperationException(
							"Developer error: check post conditions in "
									+ "PropertySourceEnvironmentPostProcessor. " //
									+ "PropertySource is " + propertySource);
				}
			}
			return foundProperties;
		}

	}

}
