/*
 * Integration tests that start the example context once for the class and check, against the real
 * database, the prefixed snake-case table names, the audit interceptor and the JPQL dialect
 * functions. Data is written through ExampleService, whose transactions commit, and read back
 * through a separate EntityManager from the same factory.
 */
package com.mivofen.orm.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.QueryException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.mivofen.orm.hibernate.CamelcaseNamingStrategyGenerator;

/**
 * The library's JPA set-up, naming strategy, interceptor and dialect, wired as the example wires them.
 */
public class ExampleTest {

	private static AnnotationConfigApplicationContext context;
	private static ExampleService service;
	private static EntityManager entityManager;

	@BeforeClass
	public static void start() {
		context = new AnnotationConfigApplicationContext(ExampleConfiguration.class);
		service = context.getBean(ExampleService.class);
		entityManager = context.getBean(EntityManagerFactory.class).createEntityManager();
	}

	@AfterClass
	public static void stop() {
		entityManager.close();
		// The EntityManager is closed before the context shuts down the factory that made it.
		context.close();
	}

	@Test
	public void entitiesLandInPrefixedSnakeCaseTables() {
		final Long id = service.store("Ursula Le Guin", "Earthsea");
		final String schema = context.getEnvironment().getProperty("db.schema");
		// With db.schema set to s, the author lands in table s.s_author, and the property fullName
		// becomes the column full_name.
		assertEquals("Ursula Le Guin", entityManager.createNativeQuery("select full_name from " + schema + "." + schema
				+ "_author where id = ?").setParameter(1, id).getSingleResult());
		// The generator caches classes by prefix, so two calls with one prefix must return the
		// same class.
		assertSame(CamelcaseNamingStrategyGenerator.generate("x_"), CamelcaseNamingStrategyGenerator.generate("x_"));
	}

	@Test
	public void interceptorOfEachSessionIsAutowired() {
		final Long id = service.store("Jane Austen");
		assertEquals(System.getProperty("user.name"), entityManager.find(Author.class, id).getCreatedBy());
	}

	@Test
	public void dialectFunctionsRunInJpql() {
		final Long id = service.store("Tolkien", "The Hobbit", "The Silmarillion");
		// For Tolkien, substring from position 2 with length 3 gives olk, from position 5 gives
		// ien, reverse gives neikloT and replacing k gives TolKien.
		final Object[] row = (Object[]) entityManager.createQuery("select substring(a.fullName, 2, 3), substring(a.fullName, 5),"
				+ " repeat(b.title, 2), reverse(a.fullName), string_agg(b.title, '|'), regexp_replace(a.fullName, 'k', 'K')"
				+ " from Book b join b.author a where a.id = :id and regexp_match(a.fullName, '^T') = true"
				+ " and regexp_imatch(b.title, 'HOBBIT') = true and similar_to(b.title, '%Hobbit') = true group by a.fullName, b.title")
				.setParameter("id", id).getSingleResult();
		// The title conditions keep only the Hobbit row, so getSingleResult finds one row and
		// string_agg over that group yields a single title.
		assertArrayEquals(new Object[] { "olk", "ien", "The HobbitThe Hobbit", "neikloT", "The Hobbit", "TolKien" }, row);
		// substring with one argument or with four is rejected.
		for(String arguments : new String[] { "a.fullName", "a.fullName, 1, 2, 3" }) {
			try {
				// createQuery reports the parse failure as IllegalArgumentException, as JPA
				// requires, with Hibernate's QueryException as its cause.
				entityManager.createQuery("select substring(" + arguments + ") from Author a");
				fail(arguments);
			} catch(IllegalArgumentException e) {
				assertTrue(e.getCause() instanceof QueryException);
			}
		}
	}
}
