/**
 * Declares the module's dependencies and opens its internal package to the Spring modules and the
 * i18n module, which need reflective access to its classes.
 */
module com.e1c.chassis.app.config.spring {

	requires transitive com.e1c.chassis.app.config.spring.api;
	requires transitive com.e1c.annotations;
	requires com.e1c.chassis.app.autoconfigure;

	requires com.e1c.chassis.config;
	requires com.e1c.chassis.config.yaml;

	requires com.e1c.g5i18n;

	// For spring factories
	requires transitive spring.context;

	// Spring requires package scanning
	opens com.e1c.chassis.app.config.spring.internal
			to spring.context, spring.beans, spring.core, com.e1c.g5i18n;

	requires spring.aop;
	requires org.slf4j;
	requires com.e1c.chassis.gears;
}
