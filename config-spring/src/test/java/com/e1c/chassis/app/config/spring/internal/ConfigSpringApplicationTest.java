/*
 * Starts a Spring application for each check, with files written into the config subfolder of a
 * fresh temporary instance root, then asserts on the resulting environment or on the message the
 * start fails with. The write helper puts files into that folder. start adds the --instance.root
 * argument, and run turns the web environment off, closes the context and hands back its
 * environment. The mappers in TestMappers and the validator TestValidator take part in the starts,
 * but they contribute nothing unless a test writes mapper.properties or a property under
 * validated. A few checks call the plug-in's creators directly with a hand-built environment
 * instead of starting an application.
 */
package com.e1c.chassis.app.config.spring.internal;

import static com.e1c.chassis.app.config.spring.internal.IMessagesList.Messages;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.e1c.chassis.app.config.spring.api.SpringConfigurationException;
import com.e1c.chassis.config.ConfigNotFoundException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.env.RandomValuePropertySource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.jndi.JndiPropertySource;
import org.springframework.mock.env.MockEnvironment;

/**
 * Starts real applications with --instance.root pointing at a temporary folder.
 */
class ConfigSpringApplicationTest {

	/**
	 * JUnit makes a new directory for each test and removes it afterwards, so no file carries over
	 * between tests.
	 */
	@TempDir
	Path instanceRoot;

	private Path config;

	/**
	 * Runs before each test. createDirectory throws if the folder already exists, which a fresh
	 * temporary root rules out. Every write call targets this folder, which is also the folder the
	 * expected messages name.
	 */
	@BeforeEach
	void createConfigFolder() throws IOException {
		config = Files.createDirectory(instanceRoot.resolve("config"));
	}

	@Test
	void fileSourcesAreTheConfigFilesInTotalOrder() throws IOException {
		Path extra = write("extra.properties", "who=extra\n");
		Path devProperties = write("application-dev.properties", "greeting=hello ${who}\n");
		Path devYaml = write("application-dev.yaml", "dev: yaml\n");
		Path location = write("location.properties", "location=file\n");
		Path base = write("application.properties", "greeting=base\n");
		Path yml = write("application.yml", "base: ${greeting}\n");
		// unlisted.properties sits in the folder but is neither an application file nor a listed
		// location, so the expected list below has no source for it.
		write("unlisted.properties", "unlisted=file\n");

		// config + "/" names the folder itself as a location, which brings in the application and
		// profile files found there, while location.properties is named as a single file.
		ConfigurableEnvironment environment = start("--spring.profiles.active=dev",
				"--spring.config.additional-location=" + extra,
				"--spring.config.location=" + config + "/," + location);

		// Expected order of the sources after random: the additional location, then the dev
		// profile files (.properties before .yaml), then location.properties, then
		// application.properties and application.yml.
		assertThat(namesAfterRandom(environment)).containsExactly(extra.toString(), devProperties.toString(),
				devYaml.toString(), location.toString(), base.toString(), yml.toString());
		// greeting comes from application-dev.properties, which outranks application.properties.
		// Its ${who} resolves from extra.properties, giving "hello extra".
		assertThat(environment.getProperty("greeting")).isEqualTo("hello extra");
		// base: ${greeting} resolves against the whole environment, so it takes the winning "hello
		// extra" rather than "base" from application.properties.
		assertThat(environment.getProperty("base")).isEqualTo("hello extra");
	}

	@Test
	void refusesMissingInstanceRoot() {
		// Uses run, not start, so no instance.root is passed at all, and the start fails with
		// IllegalStateException.
		assertThatThrownBy(() -> run(new SpringApplication(TestApplication.class)))
				.isInstanceOf(IllegalStateException.class)
				.hasMessage("instance.root must be defined in systemProperties but it is not.");
		// A root that is defined but does not exist fails with IllegalArgumentException instead.
		Path missing = instanceRoot.resolve("missing");
		assertThatThrownBy(() -> run(new SpringApplication(TestApplication.class), "--instance.root=" + missing))
				.isInstanceOf(IllegalArgumentException.class)
				.hasMessage(Messages.instanceDirNotFound(missing));
	}

	@Test
	void refusesSourcesOutsideTheConfigFolder() throws IOException {
		// JSON passed through spring.application.json is refused even though it is well formed.
		assertThatThrownBy(() -> start("--spring.application.json={\"a\":1}"))
				.hasMessage(Messages.springApplicationJsonForbidden(config));

		// A JNDI source placed in a pre-built environment is refused as well. run is used here
		// because start cannot pass a custom environment.
		StandardEnvironment jndiEnvironment = new StandardEnvironment();
		jndiEnvironment.getPropertySources().addLast(new JndiPropertySource("jndiProperties"));
		SpringApplication application = new SpringApplication(TestApplication.class);
		application.setEnvironment(jndiEnvironment);
		assertThatThrownBy(() -> run(application, "--instance.root=" + instanceRoot))
				.hasMessage(Messages.jndiPropertySourceForbidden(config));

		// outside.properties sits in the instance root, one level above config. Both location
		// properties refuse it.
		String outside = Files.writeString(instanceRoot.resolve("outside.properties"), "a=1\n").toString();
		assertThatThrownBy(() -> start("--spring.config.location=" + outside))
				.hasMessage(Messages.wrongSpringConfigLocationFile(outside, config));
		assertThatThrownBy(() -> start("--spring.config.additional-location=" + outside))
				.hasMessage(Messages.wrongAdditionalSpringConfigLocationFile(outside, config));
		// A bare name is resolved against the working directory, which holds pom.xml
		SpringConfigurationFilesTotalOrderCreator creator = new SpringConfigurationFilesTotalOrderCreator();
		// These two checks call the creator directly with a MockEnvironment, so no application
		// starts.
		assertThatThrownBy(() -> creator.createSpringConfigurationFilesTotalOrder(
				new MockEnvironment().withProperty("spring.config.location", "pom.xml"), config))
				.hasMessage(Messages.wrongSpringConfigLocationFile("pom.xml", config));
		assertThatThrownBy(() -> creator.createSpringConfigurationFilesTotalOrder(
				new MockEnvironment().withProperty("spring.config.additional-location", "pom.xml"), config))
				.hasMessage(Messages.wrongAdditionalSpringConfigLocationFile("pom.xml", config));

		// A file inside the config folder can still be refused for its format: a .json file gets
		// unsupportedFileFormat.
		StandardEnvironment environment = new StandardEnvironment();
		RandomValuePropertySource.addToEnvironment(environment);
		Path json = write("application.json", "{}");
		assertThatThrownBy(() -> new InstanceRootSpringPropertySourcesCreator()
				.createInstanceRootConfigPropertySources(environment, List.of(json)))
				.hasMessage(Messages.unsupportedFileFormat(json));
	}

	/**
	 * First has priority 5 and Second has priority 1. First therefore proposes mapped.order=first
	 * against an empty value, and Second's appending merge then turns it into "first,second". The
	 * reverse order would give "second,first".
	 */
	@Test
	void mappersRunHighestPriorityFirst() throws IOException {
		write("application.properties", "greeting=hello\n");
		write("mapper.properties", "mapped.greeting=${greeting} world\nbean.file=bean.yml\n");
		write("bean.yml", "value: from yaml\n");

		ConfigurableEnvironment environment = start();

		assertThat(environment.getProperty("mapped.order")).isEqualTo("first,second");
		// mapper.properties holds "${greeting} world". It comes out as "hello world", with
		// greeting taken from application.properties.
		assertThat(environment.getProperty("mapped.greeting")).isEqualTo("hello world");
		// bean.file names bean.yml, and First reads that file's value key through the YAML bean
		// read.
		assertThat(environment.getProperty("mapped.bean")).isEqualTo("from yaml");
		// Property sources are named <mapper class>-<configuration name>; First returns "files"
		// and Second returns "order".
		assertThat(environment.getPropertySources().contains(TestMappers.First.class.getName() + "-files")).isTrue();
		assertThat(environment.getPropertySources().contains(TestMappers.Second.class.getName() + "-order")).isTrue();
	}

	/**
	 * With bean.default=true, read returns a new Bean whose field keeps "default". Once the file
	 * is rewritten with false, the same missing file makes the start fail with the configurator's
	 * ConfigNotFoundException.
	 */
	@Test
	void missingYamlBeanIsNewOnlyWhenAskedFor() throws IOException {
		Path mapper = write("mapper.properties", "bean.file=missing.yml\nbean.default=true\n");
		assertThat(start().getProperty("mapped.bean")).isEqualTo("default");

		Files.writeString(mapper, "bean.file=missing.yml\nbean.default=false\n");
		assertThatThrownBy(this::start).isInstanceOf(ConfigNotFoundException.class);
	}

	@Test
	void validationErrorsNameTheDefiningFile() throws IOException {
		Path file = write("application.properties", "validated.name=bad\n");

		// TestValidator keys its error by validated.name. The expected message puts it on a new
		// line, with the defining file in parentheses and then the error text.
		assertThatThrownBy(this::start).isInstanceOf(SpringConfigurationException.class)
				.hasMessage(Messages.badConfiguration("\nvalidated.name (" + file + "): must not be bad"));
	}

	@Test
	void validatorsReadPrefixesBesideServletStubs() throws IOException {
		write("application.properties", "validated.name=good\n");
		StandardEnvironment environment = new StandardEnvironment();
		// The stub source comes first and holds no properties. The validator's prefix lookup must
		// still work with it present, and the value "good" passes.
		environment.getPropertySources().addFirst(new org.springframework.core.env.PropertySource.StubPropertySource(
				"servletConfigInitParams"));
		SpringApplication application = new SpringApplication(TestApplication.class);
		application.setEnvironment(environment);

		assertThat(run(application, "--instance.root=" + instanceRoot).getProperty("validated.name")).isEqualTo("good");
	}

	@Test
	void refusesPropertySourceOutsideTheConfigFolder() throws IOException {
		Path outside = Files.writeString(instanceRoot.resolve("outside.properties"), "a=1\n");

		// The message names the configuration bean as Spring names it, gives the location with
		// ${instance.root} already resolved, and names the config folder.
		assertThatThrownBy(() -> start(OutsidePropertySource.class)).isInstanceOf(SpringConfigurationException.class)
				.hasMessage(Messages.wrongPropertySourceValue("configSpringApplicationTest.OutsidePropertySource",
						"file:" + outside, config));
	}

	@Test
	void acceptsOnlyFilePropertySourcesInTheConfigFolder() throws IOException {
		write("inside.properties", "inside=file\n");
		// The same kind of file location is accepted once it points into config.
		assertThat(start(InsidePropertySource.class).getProperty("inside")).isEqualTo("file");

		// A classpath location is refused even though ignoreResourceNotFound lets it load nothing,
		// and its message names no folder.
		assertThatThrownBy(() -> start(ClasspathPropertySource.class)).isInstanceOf(SpringConfigurationException.class)
				.hasMessage(Messages.wrongPropertySourceValueNoFile("configSpringApplicationTest.ClasspathPropertySource",
						"classpath:none.properties"));
	}

	/**
	 * Auto-configured application with no beans of its own. Each check's outcome comes from the
	 * files, arguments and extra sources placed around it.
	 */
	@Configuration
	@EnableAutoConfiguration
	static class TestApplication {
	}

	/**
	 * The location resolves to instance.root/outside.properties, which is outside config.
	 */
	@Configuration
	@PropertySources(@PropertySource("file:${instance.root}/outside.properties"))
	static class OutsidePropertySource {
	}

	@Configuration
	@PropertySource("file:${instance.root}/config/inside.properties")
	static class InsidePropertySource {
	}

	/**
	 * ignoreResourceNotFound keeps the missing classpath file from failing the load, so only the
	 * plug-in's check can reject this source.
	 */
	@Configuration
	@PropertySource(value = "classpath:none.properties", ignoreResourceNotFound = true)
	static class ClasspathPropertySource {
	}

	/**
	 * Overwrites any file of that name and returns its path, which checks then use in expected
	 * source names and messages.
	 */
	private Path write(String name, String text) throws IOException {
		return Files.writeString(config.resolve(name), text);
	}

	private ConfigurableEnvironment start(String... args) {
		return run(new SpringApplication(TestApplication.class),
				Stream.concat(Stream.of("--instance.root=" + instanceRoot), Stream.of(args)).toArray(String[]::new));
	}

	private ConfigurableEnvironment start(Class<?> source) {
		return run(new SpringApplication(TestApplication.class, source), "--instance.root=" + instanceRoot);
	}

	/**
	 * NONE keeps a web server from starting. The context closes before run returns, yet the
	 * returned environment keeps its property sources for the assertions.
	 */
	private static ConfigurableEnvironment run(SpringApplication application, String... args) {
		application.setWebApplicationType(WebApplicationType.NONE);
		try (ConfigurableApplicationContext context = application.run(args)) {
			return context.getEnvironment();
		}
	}

	/**
	 * Keeps only the names after the "random" source, dropping it and everything before it. If no
	 * source is named random, the list is empty.
	 */
	private static List<String> namesAfterRandom(ConfigurableEnvironment environment) {
		return environment.getPropertySources().stream().map(org.springframework.core.env.PropertySource::getName)
				.dropWhile(name -> !"random".equals(name)).skip(1).collect(Collectors.toList());
	}
}
