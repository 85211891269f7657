/*
 * Declares the localizable messages used when instance configuration is rejected or reported; each
 * method's text comes from its DefaultString, and the numbered placeholders refer to the method's
 * parameters in declaration order.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
interface IMessagesList {

	/**
	 * Shared instance created by LocalizableFactory from this interface; callers write
	 * IMessagesList.Messages.someMessage(args).
	 */
	@SuppressWarnings("javadoc")
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString(
			"SPRING_APPLICATION_JSON environment variable must not be used. "
					+ "Use spring.config.location, spring.config.additional-location (and their companion environment variables) "
					+ "in order to point on instance root directory \"{0}\" and files inside it.")
	String springApplicationJsonForbidden(Path instanceRootDir);

	@DefaultString(
			"Reading properties from JNDI is forbidden. Suppress it with spring.jndi.ignore and use "
					+ "spring.config.location, spring.config.additional-location (and their companion environment variables) "
					+ "in order to point on instance root directory \"{0}\" and files inside it.")
	String jndiPropertySourceForbidden(Path instanceRootDir);

	@DefaultString("Directory \"{0}\" must exist.")
	String instanceDirNotFound(Path instanceDir);

	/**
	 * Parameter order and text order differ: the rejected value is {0} but appears after the
	 * directory {1}.
	 */
	@DefaultString(
			"Property \"spring.config.location\" may point to files in instance configuration directory and "
					+ "instance configuration directory itself (\"{1}\"). In the former case "
					+ "files are considered as profile-unspecific and are overriden by profile specific ones, they are applied in the rever order. "
					+ "In the later path must end up with \"/\" Found falue is incorrect: \"{0}\".")
	String wrongSpringConfigLocationFile(String value, Path instanceConfigDir);

	/**
	 * Here too the directory {1} is named before the offending value {0}.
	 */
	@DefaultString(
			"Property \"spring.config.additional-location\" may be used to point only on additional configuration files "
					+ "inside the instance configuration directory \"{1}\". "
					+ "These files are considered in the reverse order. Properties override properties from all other files."
					+ "At the moment the property contains files from other directories or directories (\"{0}\").")
	String wrongAdditionalSpringConfigLocationFile(String value, Path instanceConfigDir);

	@DefaultString("Unsupported file type: {0} (use *.properties, *.xml, *.yml or *.yaml files).")
	String unsupportedFileFormat(Path file);

	@DefaultString("Can not check @ProperySources of bean \"{0}\" (cglib proxy).")
	String cannotCheckPropertySourcesCglibProxy(String beanName);

	/**
	 * Three arguments: bean name {0}, annotation value {1}, and the config directory {2}.
	 */
	@DefaultString(
			"Bean \"{0}\" has @PropertySource annotation which points not into instance root config directory (\"{2}\"). Value is \"{1}\".")
	String wrongPropertySourceValue(String beanName, String value, Path instanceRootConfigDir);

	@DefaultString("Bean \"{0}\" has @PropertySource annotation which values URI scheme is not \"file:\". "
			+ "Value is: \"{1}\"")
	String wrongPropertySourceValueNoFile(String beanName, String value);

	@DefaultString(
			"Configuration mapper of type \"{0}\" defines properties which are already defined in the environment: {1}. Due to this fact mentioned properties are bound to be ignored.")
	String overridenProperties(String mapperType, String properties);

	/**
	 * Receives already joined per-property error lines, so the text after the colon can span
	 * several lines.
	 */
	@DefaultString("Configuration errors found: {0}")
	String badConfiguration(String errors);

}
