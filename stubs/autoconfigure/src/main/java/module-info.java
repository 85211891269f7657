/**
 * Stand-in for the com.e1c.chassis.app.autoconfigure module. It requires Spring transitively, so
 * that the build puts Spring's jars on the module path of the modules that require this one.
 */
module com.e1c.chassis.app.autoconfigure {
	requires transitive spring.context;
	requires transitive spring.beans;
	requires transitive spring.boot;
	requires spring.core;

	exports com.e1c.chassis.app.autoconfigure;
}
