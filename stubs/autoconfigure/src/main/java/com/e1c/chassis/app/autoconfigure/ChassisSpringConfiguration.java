/*
 * Stand-in for com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration.
 */
package com.e1c.chassis.app.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AliasFor;

/**
 * A Spring configuration whose bean name is the value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Configuration
public @interface ChassisSpringConfiguration {

	@AliasFor(annotation = Configuration.class, attribute = "value")
	String value();
}
