package com.e1c.chassis.app.config.spring.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts with the plug-in on the class path and prints the names of the environment's property
 * sources, highest precedence first.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
		context.getEnvironment().getPropertySources().forEach(source -> System.out.println(source.getName()));
	}
}
