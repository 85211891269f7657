/**
 * The API of the configuration plug-in: what applications implement to map and validate their
 * configuration.
 */
module com.e1c.chassis.app.config.spring.api {
	requires transitive com.e1c.annotations;

	exports com.e1c.chassis.app.config.spring.api;
}
