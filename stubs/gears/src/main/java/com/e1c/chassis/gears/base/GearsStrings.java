/*
 * Stand-in for com.e1c.chassis.gears.base.GearsStrings.
 */
package com.e1c.chassis.gears.base;

public final class GearsStrings {

	private GearsStrings() {
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}
}
