/**
 * Stand-in for the com.e1c.annotations module: the nullness annotations that the plug-in uses.
 */
module com.e1c.annotations {
	exports com.e1c.annotations;
}
