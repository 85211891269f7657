/*
 * Checks the locations named in @PropertySource and @PropertySources annotations, read either from
 * a bean definition's annotation metadata or from a class by reflection. Each location has its
 * placeholders resolved against the environment and must use the file: prefix. An existing file
 * must sit directly in the instance config directory, otherwise a SpringConfigurationException is
 * thrown; a file that does not exist is let through.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.app.config.spring.api.SpringConfigurationException;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

class PropertySourcesValidator {
    private static final String PROPERTY_SOURCE_SCHEME = "file:";

    private final Environment environment;
    private final Path instanceRootConfigPath;

    PropertySourcesValidator(Environment environment, Path instanceRootConfigPath) {
        this.environment = environment;
        this.instanceRootConfigPath = instanceRootConfigPath;
    }

    void checkValidPropertySourcesOrNone(String beanDefinitionName, AnnotatedBeanDefinition beanDefinition) {
        AnnotationMetadata metadata = beanDefinition.getMetadata();
        if (metadata.getAnnotationAttributes(PropertySources.class.getName()) != null) {
            Map<String, Object> propertySourcesAttributes = metadata.getAnnotationAttributes(PropertySources.class.getName());
            AnnotationAttributes[] annotationAttributes = (AnnotationAttributes[]) propertySourcesAttributes.get("value");
            if (annotationAttributes == null) {
                return;
            }

            for (AnnotationAttributes attributes : annotationAttributes) {
                Object values = attributes.get("value");
                if (values != null) {
                    GearsPreconditions.checkArgument(values instanceof String[], "@PropertySource value must be a string array.");

                    for (String value : (String[]) values) {
                        checkPropertySourceValue(beanDefinitionName, value);
                    }
                }
            }
        } else if (metadata.getAnnotationAttributes(PropertySource.class.getName()) != null) {
            Map<String, Object> annotationAttributes = metadata.getAnnotationAttributes(PropertySource.class.getName());
            if (annotationAttributes == null) {
                return;
            }
            Object values = annotationAttributes.get("value");
            if (values == null) {
                return;
            }

            GearsPreconditions.checkArgument(values instanceof String[], "@PropertySource value must be a string array.");

            for (String value : (String[]) values) {
                checkPropertySourceValue(beanDefinitionName, value);
            }
        }
    }

    void checkValidPropertySourcesOrNone(String beanDefinitionName, Class<?> clazz) {
        if (clazz.getAnnotation(PropertySources.class) != null) {
            for (PropertySource propertySource : clazz.getAnnotation(PropertySources.class).value()) {
                for (String value : propertySource.value()) {
                    checkPropertySourceValue(beanDefinitionName, value);
                }
            }
        } else if (clazz.getAnnotation(PropertySource.class) != null) {
            for (String value : clazz.getAnnotation(PropertySource.class).value()) {
                checkPropertySourceValue(beanDefinitionName, value);
            }
        }
    }

    /**
     * Example with instance.root=/opt/app: file:${instance.root}/config/db.properties resolves to
     * /opt/app/config/db.properties, whose parent is the config directory, so it passes.
     * file:/opt/app/config/sub/db.properties fails because its parent is sub.
     * classpath:db.properties fails for lacking the file: prefix. A file: path to a missing file
     * returns without error.
     */
    private void checkPropertySourceValue(String beanDefinitionName, String value) {
        // Placeholders that cannot be resolved are left in the text instead of causing a failure.
        String valueString = environment.resolvePlaceholders(value);

        try {
            if (valueString.startsWith(PROPERTY_SOURCE_SCHEME)) {
                Path valuePath = Paths.get(valueString.substring(PROPERTY_SOURCE_SCHEME.length())).toAbsolutePath();
                if (!Files.exists(valuePath)) {
                    return;
                }

                // isSameFile compares the actual files, so symbolic links and differently spelled
                // paths to the config directory still match. It can throw IOException when the
                // config directory does not exist.
                if (valuePath.getParent() != null && Files.isSameFile(valuePath.getParent(), instanceRootConfigPath)) {
                    // OK
                } else {
                    throw new SpringConfigurationException(
                            IMessagesList.Messages.wrongPropertySourceValue(
                                    beanDefinitionName,
                                    valueString,
                                    instanceRootConfigPath
                            )
                    );
                }
            } else {
                throw new SpringConfigurationException(IMessagesList.Messages.wrongPropertySourceValueNoFile(beanDefinitionName, valueString));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
