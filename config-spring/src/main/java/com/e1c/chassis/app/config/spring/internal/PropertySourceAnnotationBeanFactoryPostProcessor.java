/*
 * Rejects beans whose @PropertySource or @PropertySources locations do not name files directly
 * inside the instance root's config directory. Bean definitions with annotation metadata are
 * checked in postProcessBeanFactory, before any bean exists. The names of all other definitions
 * are remembered, and those beans are checked later in postProcessBeforeInitialization by
 * reflection on their class; CGLIB proxies among them only get a warning. initialize() has to run
 * before either hook, because it builds the validator that both hooks share.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.base.GearsStrings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;

@Order(Ordered.HIGHEST_PRECEDENCE)
class PropertySourceAnnotationBeanFactoryPostProcessor implements BeanFactoryPostProcessor, BeanPostProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertySourceAnnotationBeanFactoryPostProcessor.class);

    private static final String INSTANCE_ROOT_PARAM = "instance.root";
    private static final String INSTANCE_ROOT_CONFIG_DIR = "config";

    private Environment environment;
    private Path instanceRootConfigPath;
    /**
     * Names of bean definitions that were not AnnotatedBeanDefinition when the factory was
     * post-processed. postProcessBeforeInitialization checks only beans named here, so each bean
     * goes through exactly one of the two checks.
     */
    private Set<String> notProcessedByBeanFactoryPostProcessorBeans = new HashSet<>();
    private PropertySourcesValidator propertySourcesValidator;

    PropertySourceAnnotationBeanFactoryPostProcessor(Environment environment) {
        this.environment = environment;
    }

    /**
     * Reads instance.root and resolves its config subdirectory to an absolute path; for example,
     * instance.root=/opt/app gives /opt/app/config, and a relative root is resolved against the
     * working directory. Fails when the property is missing or empty.
     */
    void initialize() {
        String instanceDirString = environment.getProperty(INSTANCE_ROOT_PARAM);
        GearsPreconditions.checkArgument(!GearsStrings.isNullOrEmpty(instanceDirString),
                "${instance.root} must be accessible through the environment.");
        instanceRootConfigPath = Paths.get(instanceDirString, INSTANCE_ROOT_CONFIG_DIR).toAbsolutePath();
        propertySourcesValidator = new PropertySourcesValidator(environment, instanceRootConfigPath);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        for (String beanDefinitionName : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanDefinitionName);
            // Annotation metadata lets the check run on the definition before the class is
            // instantiated.
            if (beanDefinition instanceof AnnotatedBeanDefinition) {
                propertySourcesValidator.checkValidPropertySourcesOrNone(
                        beanDefinitionName,
                        (AnnotatedBeanDefinition) beanDefinition
                );
            } else {
                notProcessedByBeanFactoryPostProcessorBeans.add(beanDefinitionName);
            }
        }
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Beans already validated from their definition pass through unchanged, as do beans that
        // had no definition when the factory was processed.
        if (!notProcessedByBeanFactoryPostProcessorBeans.contains(beanName)) {
            return bean;
        }

        // для CGLIB-прокси проверка не выполняется, выводится только предупреждение
        if (AopUtils.isCglibProxy(bean)) {
            LOGGER.warn(IMessagesList.Messages.cannotCheckPropertySourcesCglibProxy(beanName));
        } else {
            // The class-level annotations are read by reflection from the bean's runtime class.
            propertySourcesValidator.checkValidPropertySourcesOrNone(
                    beanName,
                    bean.getClass()
            );
        }

        return bean;
    }

}
