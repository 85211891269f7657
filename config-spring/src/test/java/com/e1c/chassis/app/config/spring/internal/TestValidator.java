/*
 * Reports each property under validated. whose effective value is exactly "bad", keyed by its full
 * name. Any other value, or no such property, gives an empty map.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.app.config.spring.api.IConfigurationValidator;
import com.e1c.chassis.app.config.spring.api.IEffectiveConfigurationReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Validator of the tests: a property under validated. must not be "bad".
 */
public class TestValidator implements IConfigurationValidator {

	@Override
	public Map<String, String> validateConfiguration(IEffectiveConfigurationReader reader) {
		Map<String, String> errors = new HashMap<>();
		reader.getPropertiesWithPrefix("validated.").forEach((name, value) -> {
			if ("bad".equals(value)) {
				errors.put(name, "must not be bad");
			}
		});
		return errors;
	}
}
