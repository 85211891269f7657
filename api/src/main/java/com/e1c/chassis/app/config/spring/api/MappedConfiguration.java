/*
 * Pairs a configuration name with the properties proposed for it. The map is stored and returned
 * as given, with no copy, so later changes to it show through.
 */
package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

/**
 * Properties that a mapper proposes for one named configuration.
 */
public class MappedConfiguration {

	private final String name;
	private final Map<String, Object> properties;

	public MappedConfiguration(String name, Map<String, Object> properties) {
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
