/**
 * Stand-in for the com.e1c.chassis.config.yaml module: YAML configurators that hand the parsing to
 * SnakeYAML.
 */
module com.e1c.chassis.config.yaml {
	requires transitive com.e1c.chassis.config;
	requires org.yaml.snakeyaml;

	exports com.e1c.chassis.config.yaml;
}
