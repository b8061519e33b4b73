/*
 * JPA entity for a book, the owning side of its author link, with its tags kept in a separate
 * element-collection table.
 */
package com.mivofen.orm.example;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Book {

	@Id
	@GeneratedValue
	private Long id;
	private String title;
	/**
	 * Lazy, so a loaded Book holds an uninitialized Author proxy until the author is accessed; the
	 * proxy-resolution tests rely on this.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Author author;
	@ElementCollection
	private Set<String> tags = new HashSet<>();

	protected Book() {
	}

	/**
	 * Does not add itself to the author's book list; callers do that.
	 */
	public Book(String title, Author author) {
		this.title = title;
		this.author = author;
	}

	public Author getAuthor() {
		return this.author;
	}

	public Set<String> getTags() {
		return this.tags;
	}

	@Override
	public String toString() {
		return this.title;
	}
}
