/*
 * Builds the instance-specific configuration of the environment at startup from the instance.root
 * property. It checks that the root directory exists, takes the ordered list of Spring
 * configuration files under its config subdirectory and turns them into property sources. It then
 * loads the configuration mappers registered through spring.factories, lets them add their
 * sources, and validates the effective configuration against module restrictions. The steps run in
 * this order because the mappers and the validator read an environment that already holds the
 * instance sources. A final check requires every property source to be of one of the kinds
 * accepted by hasOnlyEnumerablePropertySourcesOrWebEnvironmentStubs.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.base.GearsStrings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.RandomValuePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.SpringFactoriesLoader;

class PropertySourceEnvironmentPostProcessor implements EnvironmentPostProcessor {
    static final String INSTANCE_ROOT_PARAM = "instance.root";
    static final String INSTANCE_ROOT_CONFIG_DIR = "config";

    private SpringConfigurationFilesTotalOrderCreator configurationFilesTotalOrderCreator;
    private InstanceRootSpringPropertySourcesCreator springPropertySourcesCreator;
    private InstanceRootMappedPropertySourcesCreator mappedPropertySourcesCreator;
    private EffectiveSpringConfigurationValidator effectiveSpringConfigurationValidator;

    PropertySourceEnvironmentPostProcessor() {
        configurationFilesTotalOrderCreator = new SpringConfigurationFilesTotalOrderCreator();
        springPropertySourcesCreator = new InstanceRootSpringPropertySourcesCreator();
        mappedPropertySourcesCreator = new InstanceRootMappedPropertySourcesCreator();
        effectiveSpringConfigurationValidator = new EffectiveSpringConfigurationValidator();
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String instanceDirString = environment.getProperty(INSTANCE_ROOT_PARAM);
        // instance.root has to be present before any instance file is loaded, so it can only come
        // from sources that already exist, such as system properties.
        GearsPreconditions.checkState(!GearsStrings.isNullOrEmpty(instanceDirString),
                "instance.root must be defined in systemProperties but it is not.");
        // A relative value is resolved against the working directory by the isDirectory check
        // below.
        Path instanceDir = Paths.get(instanceDirString);
        GearsPreconditions.checkArgument(
                Files.isDirectory(instanceDir),
                IMessagesList.Messages.instanceDirNotFound(instanceDir)
        );

        // The config subdirectory itself is not checked for existence here.
        Path instanceConfigDir = instanceDir.resolve(INSTANCE_ROOT_CONFIG_DIR);

        // SpringConfigurationFilesTotalOrderCreator decides the whole list order. This step also
        // rejects JSON and JNDI sources and misplaced spring.config locations.
        List<Path> springConfigurationFilesTotalOrder = configurationFilesTotalOrderCreator.createSpringConfigurationFilesTotalOrder(environment, instanceConfigDir);
        springPropertySourcesCreator.createInstanceRootConfigPropertySources(
                environment,
                springConfigurationFilesTotalOrder
        );

        // Instantiates every implementation listed under the IConfigurationMapper key in
        // META-INF/spring.factories visible to this class loader, sorted by Spring's order rules.
        // The list is empty when none is registered.
        List<IConfigurationMapper> configurationMappers = SpringFactoriesLoader.loadFactories(
                IConfigurationMapper.class,
                getClass().getClassLoader()
        );

        mappedPropertySourcesCreator.loadMappedApplicationProperties(configurationMappers, environment, instanceConfigDir);
        effectiveSpringConfigurationValidator.checkEffectiveSpringConfigurationAgainstModulesRestrictions(environment);

        // Runs last so it sees the sources added by every step above, including those from the
        // mappers.
        GearsPreconditions.checkArgument(
                hasOnlyEnumerablePropertySourcesOrWebEnvironmentStubs(environment.getPropertySources()),
                "Unexpected situation: all property sources must be of type org.springframework.core.env.EnumerablePropertySource except \"random\"."
        );
    }

    /**
     * Returns false at the first source that matches none of the accepted kinds, and true for an
     * empty collection. Servlet stubs are accepted only under their two configured names, so a
     * stub with any other name fails the check.
     */
    private boolean hasOnlyEnumerablePropertySourcesOrWebEnvironmentStubs(MutablePropertySources propertySources) {
        for (PropertySource<?> propertySource : propertySources) {
            if ((propertySource instanceof EnumerablePropertySource)
                    || (propertySource instanceof RandomValuePropertySource)

                    // заглушки веб-окружения для параметров сервлета
                    || (propertySource instanceof PropertySource.StubPropertySource
                        && SpringConfigurationConstants.SERVLET_CONFIG_INIT_PARAMS_PROPERTY_SOURCE_NAME.equals(propertySource.getName()))
                    || (propertySource instanceof PropertySource.StubPropertySource
                        && SpringConfigurationConstants.SERVLET_CONTEXT_INIT_PARAMS_PROPERTY_SOURCE_NAME.equals(propertySource.getName()))

                    // присоединённый источник ConfigurationPropertySources
                    || ConfigurationPropertySources.isAttachedConfigurationPropertySource(propertySource)) {
                //OK
            } else {
                return false;
            }
        }
        return true;
    }
}
