/*
 * Stand-in for com.e1c.g5.i18n.DefaultString.
 */
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The message that a method of a {@link Localizable} interface returns; {0}, {1} stand for its
 * arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {

	String value();
}
