/*
 * JPA entity that stores one language's description text of a Task. The language goes to the Field
 * superclass, and the owning task is linked through the taskId join column.
 */
package com.velnonex.ibis.server.task;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * The description of a {@link Task} in one language.
 */
@Entity
public class Description extends Field {

	/**
	 * The database column holds at most 255 characters.
	 */
	@Column(length = 255)
	private String description;

	/**
	 * Stays null until setTask is called, because neither constructor sets it.
	 */
	@ManyToOne
	@JoinColumn(name = "taskId")
	protected Task task;

	public Description(String language, String description) {
		super(language);
		this.description = description;
	}

	/**
	 * Required by JPA.
	 */
	public Description() { }

	public void setTask(Task task) {
		this.task = task;
	}

	public Task getTask() {
		return task;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
