package com.velnonex.ibis.server.task;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/** an entry from the {@linkplain Task} details
 * the abstract class, which defines the text fields for the task
 * 
 */
@Inheritance(strategy=InheritanceType.TABLE_PER_CLASS)
@Entity
public abstract class Field implements Serializable {

	/**
	 * A random UUID (36 characters) is assigned at construction, so equals and hashCode work
	 * before persisting. With TABLE_PER_CLASS, ids must stay unique across all subclass tables.
	 */
	@Id
	@Column(length = 36)
	protected String fieldId = UUID.randomUUID().toString();
	
	protected String language;

	public Field() {}
	
	public Field(String pLanguage) {
		this();
		this.language = pLanguage;
	}

	public String getId() {
		return this.fieldId;
	}

	public void setId(String pId) {
		this.fieldId = pId;
	}
	
	/**
	 * Returns the language, if null an empty string is returned
	 * @return the language
	 */
	public String getLanguage() {
		// A null language is reported as "".
		if (this.language == null) return "";
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	@Override
	public int hashCode() {
		return fieldId.hashCode();
	}

	/**
	 * Equality uses only the id; instances of different Field subclasses with the same id are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o == this || // Do they already share the same reference?
				(o instanceof Field && // Are they of same instance?
				fieldId.equals(((Field) o).getId())); // Do they have same id?
	}
}
