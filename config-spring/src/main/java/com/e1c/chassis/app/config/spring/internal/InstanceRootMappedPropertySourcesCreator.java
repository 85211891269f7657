/*
 * Turns the output of configuration mappers into Spring property sources. Mappers run from highest
 * to lowest additivity priority, and each reads instance files through an InstanceConfigReader.
 * For every mapped property, the mapper's additivity strategy merges the value already in the
 * environment with the proposed one. Each non-empty mapped configuration becomes its own
 * MapPropertySource.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.IPropertyAdditivityStrategy;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

class InstanceRootMappedPropertySourcesCreator {

	void loadMappedApplicationProperties(List<IConfigurationMapper> configurationMappers,
			ConfigurableEnvironment environment, Path instanceConfigDir) {
		if (configurationMappers.isEmpty()) {
			return;
		}

		List<IConfigurationMapper> mappers = new ArrayList<>(configurationMappers);
		// Sorts a copy by descending priority, e.g. priorities 1, 5, 3 run as 5, 3, 1; the sort is
		// stable, so equal priorities keep the caller's order.
		mappers.sort(Comparator.comparingInt(mapper -> -1 * mapper.additivity().priority()));

		IConfigurationReader configurationReader = new InstanceConfigReader(instanceConfigDir, environment);

		for (IConfigurationMapper configurationMapper : mappers) {
			IPropertyAdditivityStrategy additivity = configurationMapper.additivity();
			List<MappedConfiguration> mappedConfigurations = configurationMapper.map(configurationReader);
			for (MappedConfiguration mappedConfiguration : mappedConfigurations) {
				Map<String, Object> mappedConfigurationProperties = new LinkedHashMap<>();
				for (Map.Entry<String, Object> property : mappedConfiguration.getProperties().entrySet()) {
					Object proposed = property.getValue();
					// The existing value is looked up as the proposed value's class, so the
					// environment converts it to the same type; a null proposal uses Object.
					// Sources are added while mappers run, so a later mapper sees earlier mappers'
					// values as existing.
					Object existing = (proposed == null)
							? environment.getProperty(property.getKey(), Object.class)
							: environment.getProperty(property.getKey(), proposed.getClass());
					Object merged = additivity.merge(property.getKey(), existing, proposed);
					mappedConfigurationProperties.put(property.getKey(), merged);
				}

				if (!mappedConfigurationProperties.isEmpty()) {
					addNewPropertySource(environment, configurationMapper.getClass(), mappedConfiguration.getName(),
							mappedConfigurationProperties);
				}
			}
		}
	}

	private void addNewPropertySource(ConfigurableEnvironment environment,
			Class<? extends IConfigurationMapper> configurationMapperClass,
			String mappedConfigurationName,
			Map<String, Object> mappedConfigurationProperties) {
		MapPropertySource propertySource = new MapPropertySource(
				configurationMapperClass.getName() + "-" + mappedConfigurationName,
				mappedConfigurationProperties);
		MutablePropertySources propertySources = environment.getPropertySources();
		// Each new source goes directly before defaultProperties, behind the ones added earlier,
		// so earlier mappers win. Without defaultProperties, addFirst puts the newest source on
		// top instead.
		if (propertySources.contains(SpringConfigurationConstants.DEFAULT_PROPERTIES_PROPERTY_SOURCE_NAME)) {
			propertySources.addBefore(SpringConfigurationConstants.DEFAULT_PROPERTIES_PROPERTY_SOURCE_NAME, propertySource);
		} else {
			propertySources.addFirst(propertySource);
		}
	}
}
