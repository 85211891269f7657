/*
 * Holds the shared names of Spring Boot configuration properties, their environment-variable
 * spellings, and the property source names used in this package.
 */
package com.e1c.chassis.app.config.spring.internal;

final class SpringConfigurationConstants {
    /**
     * Each property is looked up first by its dotted name and then by its environment-variable
     * form.
     */
    static final String SPRING_CONFIG_ADDITIONAL_LOCATION_PARAM = "spring.config.additional-location";
    static final String SPRING_CONFIG_ADDITIONAL_LOCATION_ENV_VAR = "SPRING_CONFIG_ADDITIONAL_LOCATION";
    static final String SPRING_CONFIG_LOCATION_PARAM = "spring.config.location";
    static final String SPRING_CONFIG_LOCATION_ENV_VAR = "SPRING_CONFIG_LOCATION";
    static final String SPRING_CONFIG_NAME_PARAM = "spring.config.name";
    static final String SPRING_CONFIG_NAME_ENV_VAR = "SPRING_CONFIG_NAME";

    /**
     * Separates entries in the location values; entries are not trimmed.
     */
    static final String LOCATIONS_SEPARATOR = ",";

    static final String DEFAULT_PROPERTY_FILE_NAME = "application";

    static final String SERVLET_CONFIG_INIT_PARAMS_PROPERTY_SOURCE_NAME = "servletConfigInitParams";
    static final String SERVLET_CONTEXT_INIT_PARAMS_PROPERTY_SOURCE_NAME = "servletContextInitParams";
    static final String DEFAULT_PROPERTIES_PROPERTY_SOURCE_NAME = "defaultProperties";

    private SpringConfigurationConstants() {
    }
}
