/*
 * Tests for proxy resolution: one author with two books is stored once, then entities are fetched
 * through ExampleService and through a service annotated at class level. The tests check that
 * proxies and persistent collections come back as plain objects. All checks run after the
 * read-only transactions have ended, so anything left unresolved is still unloaded.
 */
package com.mivofen.orm.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.ManyToOne;
import javax.persistence.PersistenceContext;

import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.annotation.Transactional;

import com.mivofen.orm.example.Author;
import com.mivofen.orm.example.Book;
import com.mivofen.orm.example.ExampleConfiguration;
import com.mivofen.orm.example.ExampleService;

public class ResolveHibernateProxyTest {

	/**
	 * Class-level annotations cover both methods, and ManyToOne properties are excluded from
	 * resolution.
	 */
	@Transactional(readOnly = true)
	@ResolveHibernateProxy(ignoreAnnotations = ManyToOne.class)
	public static class ClassAnnotatedService {

		@PersistenceContext
		private EntityManager entityManager;

		public Book book(Long id) {
			// getReference can hand back a lazy proxy, so the exact-class checks exercise
			// resolution.
			return this.entityManager.getReference(Book.class, id);
		}

		public List<Author> authors() {
			return this.entityManager.createQuery("from Author", Author.class).getResultList();
		}
	}

	private static AnnotationConfigApplicationContext context;
	private static ExampleService service;
	private static Long bookId;

	@BeforeClass
	public static void start() {
		// Registering ClassAnnotatedService here makes it a bean, so its annotations take effect.
		context = new AnnotationConfigApplicationContext(ExampleConfiguration.class, ClassAnnotatedService.class);
		service = context.getBean(ExampleService.class);
		final Long authorId = service.store("Tolkien", "The Hobbit", "The Silmarillion");
		final EntityManager entityManager = context.getBean(EntityManagerFactory.class).createEntityManager();
		// min(b.id) picks one of the two books by its smallest id.
		bookId = entityManager.createQuery("select min(b.id) from Book b where b.author.id = :id", Long.class)
				.setParameter("id", authorId).getSingleResult();
		entityManager.close();
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void returnedEntityComesBackWithItsProxiesResolved() {
		final Book book = service.reference(Book.class, bookId);
		// Exact class equality fails for a Hibernate proxy, which is a generated subclass.
		assertEquals(Book.class, book.getClass());
		assertEquals(Author.class, book.getAuthor().getClass());
		// The element collection, and through the author the one-to-many list, must both be
		// replaced by non-Hibernate collections.
		assertFalse(book.getTags() instanceof PersistentCollection);
		final List<Book> books = book.getAuthor().getBooks();
		assertFalse(books instanceof PersistentCollection);
		assertEquals(2, books.size());
		assertTrue(books.toString().contains("The Hobbit"));
		for(Book element : books) {
			assertEquals(Book.class, element.getClass());
		}
	}

	@Test
	public void classAnnotationResolvesAndLeavesIgnoredPropertiesAsTheyWere() {
		final Book book = context.getBean(ClassAnnotatedService.class).book(bookId);
		assertEquals(Book.class, book.getClass());
		// The author was skipped because it is ManyToOne, so it is still an uninitialized proxy
		// and the cast holds.
		assertTrue(((HibernateProxy) book.getAuthor()).getHibernateLazyInitializer().isUninitialized());
	}

	@Test
	public void loadedEntitiesOfAPlainListAreResolved() {
		final List<Author> authors = context.getBean(ClassAnnotatedService.class).authors();
		// Guards the loop, which would pass without checking anything on an empty list.
		assertFalse(authors.isEmpty());
		for(Author author : authors) {
			assertFalse(author.getBooks() instanceof PersistentCollection);
		}
	}
}
