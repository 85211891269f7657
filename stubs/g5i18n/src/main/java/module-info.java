/**
 * Stand-in for the com.e1c.g5i18n module: localizable message interfaces that answer with their
 * default strings.
 */
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}
