/**
 * Stand-in for the com.e1c.chassis.config module: the configurator types that the plug-in uses.
 */
module com.e1c.chassis.config {
	exports com.e1c.chassis.config;
}
