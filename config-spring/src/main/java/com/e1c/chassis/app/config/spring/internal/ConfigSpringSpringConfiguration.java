/*
 * Registers, as a chassis Spring configuration, a bean built from the Environment; Spring calls
 * the bean's initialize method after creating it.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

@ChassisSpringConfiguration("chassis.app.config.spring.Configuration")
class ConfigSpringSpringConfiguration {

	/**
	 * Being static, this factory method can be invoked without first creating an instance of the
	 * enclosing configuration class.
	 */
	@Bean(name = "chassis.PropertySourceAnnotationBeanFactoryPostProcessor", initMethod = "initialize")
	static PropertySourceAnnotationBeanFactoryPostProcessor propertySourceAnnotationBeanFactoryPostProcessor(
			Environment environment) {
		return new PropertySourceAnnotationBeanFactoryPostProcessor(environment);
	}

}
