/*
 * Two mappers, with priorities 5 and 1, whose appending merge records the order they ran in, and a
 * bean class for the YAML read. First also exercises reading a text file and reading a YAML bean
 * with or without a default. Second only checks that mapper.properties exists.
 */
package com.e1c.chassis.app.config.spring.internal;

import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.IPropertyAdditivityStrategy;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Mappers of the tests. They map nothing unless the config folder holds mapper.properties; each
 * maps its name under mapped.order, and the merge appends it to the value already there.
 */
public class TestMappers {

	/**
	 * Joins values with a comma. An existing null with proposed "first" gives "first"; then
	 * "first" with "second" gives "first,second".
	 */
	static IPropertyAdditivityStrategy appending(int priority) {
		return new IPropertyAdditivityStrategy() {

			@Override
			public int priority() {
				return priority;
			}

			@Override
			public Object merge(String key, Object existing, Object proposed) {
				return existing == null ? proposed : existing + "," + proposed;
			}
		};
	}

	/**
	 * Also maps every entry of mapper.properties, and the value of the YAML bean that bean.file
	 * names, under mapped.bean.
	 */
	public static class First implements IConfigurationMapper {

		@Override
		public IPropertyAdditivityStrategy additivity() {
			return appending(5);
		}

		@Override
		public List<MappedConfiguration> map(IConfigurationReader reader) {
			// Null means there is no such file. The empty list then leaves the environment as it
			// is, so tests without this file see nothing from the mapper.
			String text = reader.read("mapper.properties");
			if (text == null) {
				return List.of();
			}
			Properties properties = new Properties();
			try {
				properties.load(new StringReader(text));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			Map<String, Object> mapped = new LinkedHashMap<>();
			// Copies every entry, bean.file and bean.default included, with string values.
			properties.forEach((key, value) -> mapped.put((String) key, value));
			mapped.put("mapped.order", "first");
			if (properties.containsKey("bean.file")) {
				// A missing bean.default parses as false, so a missing bean file then throws
				// instead of giving a new Bean.
				mapped.put("mapped.bean", reader.read(properties.getProperty("bean.file"), Bean.class,
						Boolean.parseBoolean(properties.getProperty("bean.default"))).value);
			}
			return List.of(new MappedConfiguration("files", mapped));
		}
	}

	public static class Second implements IConfigurationMapper {

		@Override
		public IPropertyAdditivityStrategy additivity() {
			return appending(1);
		}

		@Override
		public List<MappedConfiguration> map(IConfigurationReader reader) {
			if (reader.read("mapper.properties") == null) {
				return List.of();
			}
			// Proposes only mapped.order. Its merge appends to the value that First left.
			return List.of(new MappedConfiguration("order", Map.of("mapped.order", "second")));
		}
	}

	/**
	 * The YAML file's value key sets this public field. A Bean created for a missing file keeps
	 * "default".
	 */
	public static class Bean {
		public String value = "default";
	}
}
