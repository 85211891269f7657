/**
 * Stand-in for the com.e1c.chassis.gears module: the precondition and string helpers that the
 * plug-in uses.
 */
module com.e1c.chassis.gears {
	exports com.e1c.chassis.gears.base;
}
