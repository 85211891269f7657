package com.e1c.chassis.app.config.spring.api;

import com.e1c.annotations.Nullable;

public interface IPropertyAdditivityStrategy {

	/**
	 * Mappers with a higher priority run first.
	 */
	int priority();

	/**
	 * The value that the environment gets for key, from the value it already has, if any, and the
	 * value the mapper proposes.
	 */
	@Nullable
	Object merge(String key, @Nullable Object existing, @Nullable Object proposed);
}
