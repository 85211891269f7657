/*
 * Works out which configuration files inside the instance config directory feed the environment,
 * and in what order. It first rejects an environment that carries a SPRING_APPLICATION_JSON or
 * JNDI property source. It then fills a fresh ApplicationPropertiesLoadContext from
 * spring.config.additional-location, spring.config.location, spring.config.name and the profiles,
 * each read from the property or its environment-variable form, and finally turns that context
 * into a list. Listed locations that do not exist are skipped, while existing ones outside the
 * config directory are rejected; profile and base files are taken only when present on disk.
 */
package com.e1c.chassis.app.config.spring.internal;

import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.DEFAULT_PROPERTY_FILE_NAME;
import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.SPRING_CONFIG_ADDITIONAL_LOCATION_ENV_VAR;
import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.SPRING_CONFIG_ADDITIONAL_LOCATION_PARAM;
import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.SPRING_CONFIG_LOCATION_ENV_VAR;
import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.SPRING_CONFIG_LOCATION_PARAM;
import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.SPRING_CONFIG_NAME_ENV_VAR;
import static com.e1c.chassis.app.config.spring.internal.SpringConfigurationConstants.SPRING_CONFIG_NAME_PARAM;

import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.base.GearsStrings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.jndi.JndiPropertySource;

/**
 * Keeps no state between calls; all intermediate results live in the context created for each
 * call.
 */
class SpringConfigurationFilesTotalOrderCreator {

    /**
     * Each find step fills its own context fields, and the list is built last from all of them.
     */
    List<Path> createSpringConfigurationFilesTotalOrder(ConfigurableEnvironment environment, Path instanceConfigDir) {
        GearsPreconditions.checkArgument(
                !isSpringApplicationJsonPropertySourcePresents(environment),
                IMessagesList.Messages.springApplicationJsonForbidden(instanceConfigDir)
        );
        GearsPreconditions.checkArgument(
                !isJndiPropertySourcePresents(environment),
                IMessagesList.Messages.jndiPropertySourceForbidden(instanceConfigDir)
        );

        ApplicationPropertiesLoadContext context = new ApplicationPropertiesLoadContext();
        findSpringConfigAdditionalLocation(environment, instanceConfigDir, context);
        findSpringConfigLocation(environment, instanceConfigDir, context);
        findSpringConfigName(environment, context);
        findActiveProfiles(environment, context);
        return createConfigurationFilesTotalOrder(context);
    }

    private boolean isJndiPropertySourcePresents(ConfigurableEnvironment environment) {
        MutablePropertySources propertySources = environment.getPropertySources();
        for (PropertySource<?> propertySource : propertySources) {
            if (propertySource instanceof JndiPropertySource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matched by source name, in both the property spelling and the environment-variable spelling.
     */
    private boolean isSpringApplicationJsonPropertySourcePresents(ConfigurableEnvironment environment) {
        return environment.getPropertySources().contains("spring.application.json")
                || environment.getPropertySources().contains("SPRING_APPLICATION_JSON");
    }

    /**
     * Only regular files whose parent is the config directory are accepted from this setting. A
     * directory entry, or a file anywhere else, is rejected with a message quoting the whole
     * setting value.
     */
    private void findSpringConfigAdditionalLocation(ConfigurableEnvironment environment, Path instanceConfigDir, ApplicationPropertiesLoadContext context) {
        String additionalSpringConfigLocationValue = environment.getProperty(SPRING_CONFIG_ADDITIONAL_LOCATION_PARAM);
        if (GearsStrings.isNullOrEmpty(additionalSpringConfigLocationValue)) {
            additionalSpringConfigLocationValue = environment.getProperty(SPRING_CONFIG_ADDITIONAL_LOCATION_ENV_VAR);
        }

        if (!GearsStrings.isNullOrEmpty(additionalSpringConfigLocationValue)) {
            // Split on commas without trimming, so a space after a comma becomes part of the next
            // path. Arrays.asList is backed by the array, which lets Collections.reverse work on
            // it in place.
            List<String> additionalSpringConfigLocationValues = Arrays.asList(additionalSpringConfigLocationValue.split(
                    SpringConfigurationConstants.LOCATIONS_SEPARATOR));

            // Reversed so the last listed entry comes first: a.properties,b.properties yields
            // b.properties, then a.properties.
            Collections.reverse(additionalSpringConfigLocationValues);

            for (String nextAdditionalSpringConfigLocationValue : additionalSpringConfigLocationValues) {
                Path nextAdditionalSpringConfigLocationPath = Paths.get(nextAdditionalSpringConfigLocationValue);
                if (!Files.exists(nextAdditionalSpringConfigLocationPath)) {
                    continue;
                }

                try {
                    // The absolute form is needed because a bare name such as a.properties has no
                    // parent.
                    if (Files.isRegularFile(nextAdditionalSpringConfigLocationPath)
                         && Files.isSameFile(nextAdditionalSpringConfigLocationPath.toAbsolutePath().getParent(), instanceConfigDir)) {
                        context.additionalConfigurationFiles.add(nextAdditionalSpringConfigLocationPath);
                    } else {
                        // Rejects the entry through the preconditions helper by passing a false
                        // condition.
                        GearsPreconditions.checkArgument(
                                false,
                                IMessagesList.Messages.wrongAdditionalSpringConfigLocationFile(
                                        additionalSpringConfigLocationValue,
                                        instanceConfigDir
                                )
                        );
                    }
                } catch (IOException e) {
                    // IOException from isSameFile is rethrown unchecked; this happens, for
                    // example, when the config directory does not exist.
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * Without any location value, name-based files are looked up in the config directory. With a
     * value, only an entry that is the config directory itself and is written with a trailing
     * slash sets that directory, for example /opt/app/config/. The same path without the slash is
     * neither a matching directory nor a file, so it is rejected. If the value lists only files,
     * the directory stays null and no profile or base files are added.
     */
    private void findSpringConfigLocation(ConfigurableEnvironment environment, Path instanceConfigDir, ApplicationPropertiesLoadContext context) {
        String springConfigLocationValue = environment.getProperty(SPRING_CONFIG_LOCATION_PARAM);
        if (GearsStrings.isNullOrEmpty(springConfigLocationValue)) {
            springConfigLocationValue = environment.getProperty(SPRING_CONFIG_LOCATION_ENV_VAR);
        }

        if (!GearsStrings.isNullOrEmpty(springConfigLocationValue)) {
            // Same splitting and reversal rules as for the additional location.
            List<String> springConfigLocationValues = Arrays.asList(springConfigLocationValue.split(SpringConfigurationConstants.LOCATIONS_SEPARATOR));

            Collections.reverse(springConfigLocationValues);

            for (String nextSpringConfigLocationValue : springConfigLocationValues) {
                Path nextSpringConfigLocationPath = Paths.get(nextSpringConfigLocationValue);
                if (!Files.exists(nextSpringConfigLocationPath)) {
                    continue;
                }

                try {
                    if (Files.isDirectory(nextSpringConfigLocationPath)
                            && Files.isSameFile(instanceConfigDir, nextSpringConfigLocationPath)
                            && nextSpringConfigLocationValue.endsWith("/")) {
                        context.configurationFilesDirectory = nextSpringConfigLocationPath;
                    } else if (Files.isRegularFile(nextSpringConfigLocationPath)
                            && Files.isSameFile(nextSpringConfigLocationPath.toAbsolutePath().getParent(), instanceConfigDir)) {
                        context.configurationFiles.add(nextSpringConfigLocationPath);
                    } else {
                        GearsPreconditions.checkArgument(
                                false,
                                IMessagesList.Messages.wrongSpringConfigLocationFile(
                                        springConfigLocationValue,
                                        instanceConfigDir
                                )
                        );
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        } else {
            // файлы свойств находятся в config/ папке
            context.configurationFilesDirectory = instanceConfigDir;
        }
    }

    private void findSpringConfigName(ConfigurableEnvironment environment, ApplicationPropertiesLoadContext context) {
        // The name is taken from the property, then from the environment variable, then defaults
        // to application.
        context.springConfigName = environment.getProperty(SPRING_CONFIG_NAME_PARAM);
        if (GearsStrings.isNullOrEmpty(context.springConfigName)) {
            context.springConfigName = environment.getProperty(SPRING_CONFIG_NAME_ENV_VAR);
        }

        if (GearsStrings.isNullOrEmpty(context.springConfigName)) {
            context.springConfigName = DEFAULT_PROPERTY_FILE_NAME;
        }
    }

    private void findActiveProfiles(ConfigurableEnvironment environment, ApplicationPropertiesLoadContext context) {
        // Falls back to the default profiles when none is active; the profile order decides the
        // order of the profile files.
        context.activeProfiles = environment.getActiveProfiles();
        if (context.activeProfiles == null || context.activeProfiles.length == 0) {
            context.activeProfiles = environment.getDefaultProfiles();
        }
    }

    /**
     * The order is additional-location files, then for each profile in turn its .properties, .xml,
     * .yml and .yaml files, then files named in spring.config.location, then the base files in the
     * same extension order. Example: name application, active profile dev, a config directory
     * holding application.yml and application-dev.properties, and additional location
     * config/extra.properties give extra.properties, application-dev.properties, application.yml.
     * No de-duplication is done, so a file named in spring.config.location that is also found by
     * name appears twice.
     */
    private List<Path> createConfigurationFilesTotalOrder(ApplicationPropertiesLoadContext context) {
        List<Path> configurationFilesTotalOrder = new ArrayList<>();

        // файлы, указанные через spring.config.additional-location
        configurationFilesTotalOrder.addAll(context.additionalConfigurationFiles);

        // существующие профильные файлы для каждого активного профиля
        if (context.configurationFilesDirectory != null) {
            // For profiles dev and prod, all dev files come before any prod file.
            for (String activeProfile : context.activeProfiles) {
                addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + "-" + activeProfile + ".properties"));
                addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + "-" + activeProfile + ".xml"));
                addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + "-" + activeProfile + ".yml"));
                addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + "-" + activeProfile + ".yaml"));
            }
        }

        // файлы, которые добавлены через явное указание локаций spring.config.location
        configurationFilesTotalOrder.addAll(context.configurationFiles);

        if (context.configurationFilesDirectory != null) {
            addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + ".properties"));
            addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + ".xml"));
            addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + ".yml"));
            addPathToListIfExists(configurationFilesTotalOrder, context.configurationFilesDirectory.resolve(context.springConfigName + ".yaml"));
        }

        return configurationFilesTotalOrder;
    }

    /**
     * Only existing paths are added, so name-based lookups never fail on a missing file.
     */
    private void addPathToListIfExists(List<Path> list, Path path) {
        if (Files.exists(path)) {
            list.add(path);
        }
    }

    /**
     * Mutable holder for one call, filled by the find steps.
     */
    private static final class ApplicationPropertiesLoadContext {
        List<Path> additionalConfigurationFiles = new ArrayList<>();
        List<Path> configurationFiles = new ArrayList<>();
        /**
         * Null until findSpringConfigLocation sets it; stays null when spring.config.location
         * lists only files.
         */
        Path configurationFilesDirectory = null;
        String springConfigName = null;
        /**
         * Empty by default, so the profile loop is safe even if no profile is found.
         */
        String[] activeProfiles = new String[0];
    }

}
