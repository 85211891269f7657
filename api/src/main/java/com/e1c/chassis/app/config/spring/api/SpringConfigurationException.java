package com.e1c.chassis.app.config.spring.api;

/**
 * The configuration breaks a rule of the plug-in or of a validator.
 */
public class SpringConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SpringConfigurationException(String message) {
		super(message);
	}
}
