package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

/**
 * Checks the effective configuration at start-up.
 */
public interface IConfigurationValidator {

	/**
	 * Errors found, each keyed by the comma-separated names of the properties it concerns; an empty
	 * map when there are none. Every named property must be defined in the environment.
	 */
	Map<String, String> validateConfiguration(IEffectiveConfigurationReader reader);
}
