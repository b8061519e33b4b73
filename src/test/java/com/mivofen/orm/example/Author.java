/*
 * JPA entity for a writer whose books cascade with it, so persisting an Author also persists each
 * Book added to getBooks().
 */
package com.mivofen.orm.example;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Author {

	@Id
	@GeneratedValue
	private Long id;
	private String fullName;
	/**
	 * Has no setter; the audit interceptor fills it on save.
	 */
	private String createdBy;
	/**
	 * Book.author holds the foreign key, so each Book must also be given this author.
	 */
	@OneToMany(mappedBy = "author", cascade = CascadeType.ALL)
	private List<Book> books = new ArrayList<>();

	protected Author() {
	}

	public Author(String fullName) {
		this.fullName = fullName;
	}

	public Long getId() {
		return this.id;
	}

	public String getCreatedBy() {
		return this.createdBy;
	}

	public List<Book> getBooks() {
		return this.books;
	}

	@Override
	public String toString() {
		return this.fullName + " " + this.books;
	}
}
