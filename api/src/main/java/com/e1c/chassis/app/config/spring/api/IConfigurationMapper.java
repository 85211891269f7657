package com.e1c.chassis.app.config.spring.api;

import java.util.List;

/**
 * Turns configuration files of the instance configuration directory into properties of the
 * environment. Mappers run highest priority first.
 */
public interface IConfigurationMapper {

	/**
	 * How this mapper's values are merged with those already in the environment, and its priority.
	 */
	IPropertyAdditivityStrategy additivity();

	/**
	 * Each mapped configuration becomes one property source named "<mapper class>-<name>".
	 */
	List<MappedConfiguration> map(IConfigurationReader reader);
}
