/*
 * JPA entity that stores one language's name of a Task, built the same way as Description: the
 * language goes to Field and the owner is joined through taskId.
 */
package com.velnonex.ibis.server.task;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * The name of a {@link Task} in one language.
 */
@Entity
public class Name extends Field {

	@Column(length = 255)
	private String name;

	/**
	 * Stays null until setTask is called, because neither constructor sets it.
	 */
	@ManyToOne
	@JoinColumn(name = "taskId")
	protected Task task;

	public Name(String language, String name) {
		super(language);
		this.name = name;
	}

	/**
	 * Required by JPA.
	 */
	public Name() { }

	public void setTask(Task task) {
		this.task = task;
	}

	public Task getTask() {
		return task;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
