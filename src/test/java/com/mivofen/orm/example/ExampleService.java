package com.mivofen.orm.example;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

import com.mivofen.orm.hibernate.ResolveHibernateProxy;

@Transactional
public class ExampleService {

	@PersistenceContext
	private EntityManager entityManager;

	public Long store(String fullName, String... titles) {
		final Author author = new Author(fullName);
		// Each book is given its author because Book.author is the owning side. The books list
		// alone writes no foreign key.
		for(String title : titles) {
			author.getBooks().add(new Book(title, author));
		}
		// Persisting cascades to the books and assigns the id that is returned.
		this.entityManager.persist(author);
		return author.getId();
	}

	/**
	 * @return the entity, with its Hibernate proxies resolved; read-only, so that no flush wraps its plain collections again
	 */
	@ResolveHibernateProxy
	@Transactional(readOnly = true)
	public <T> T reference(Class<T> type, Long id) {
		return this.entityManager.getReference(type, id);
	}

	/**
	 * @return the titles of the author's books, joined by PostgreSQL's <code>string_agg</code>
	 */
	@Transactional(readOnly = true)
	public String titles(Long authorId) {
		// This is one aggregate row per author. With no matching books, string_agg yields null.
		return this.entityManager.createQuery("select string_agg(b.title, ', ') from Book b where b.author.id = :id", String.class)
				.setParameter("id", authorId).getSingleResult();
	}
}
