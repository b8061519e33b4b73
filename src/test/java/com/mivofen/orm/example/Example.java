package com.mivofen.orm.example;

import java.util.Arrays;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stores an author and the book titles given as arguments, then reads them back.
 */
public class Example {

	public static void main(String[] args) {
		// The context is closed on exit, which shuts down the entity manager factory.
		try(AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfiguration.class)) {
			final ExampleService service = context.getBean(ExampleService.class);
			// The first argument is the author's name and the rest are book titles, so at least
			// one argument is required.
			final Long id = service.store(args[0], Arrays.copyOfRange(args, 1, args.length));
			System.out.println(service.reference(Author.class, id));
			System.out.println("Titles: " + service.titles(id));
		}
	}
}
