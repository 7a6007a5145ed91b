/*
 * JPA entity for one extra string of a task. The language is passed to Field's constructor, and
 * the task is linked through the taskId join column. The name is limited to 128 characters and the
 * value to 4000. generateHashCode builds a key from name and language only, so two fields that
 * differ only in index or value share a key.
 */
package com.velnonex.ibis.server.task;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * An additional named string value of a {@link Task} in one language; the index orders the fields.
 */
@Entity
public class AdditionalStringField extends Field {

	@Column(length = 128)
	private String name;

	private int fieldIndex;

	@Column(length = 4000)
	private String value;

	@ManyToOne
	@JoinColumn(name = "taskId")
	protected Task task;

	public AdditionalStringField(String name, String language, int index, String value) {
		super(language);
		this.name = name;
		this.fieldIndex = index;
		this.value = value;
	}

	/**
	 * Required by JPA.
	 */
	public AdditionalStringField() { }

	/**
	 * The key of a field in its task: the same name and language give the same key.
	 */
	public static Integer generateHashCode(String name, String language) {
		// Objects.hash accepts nulls, so a null name or language still gives a key. Being a hash,
		// two different pairs can in rare cases give the same key.
		return Objects.hash(name, language);
	}

	/**
	 * Only this side of the relation is set here; adding the field to the task's own collection is
	 * up to the caller.
	 */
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

	public int getIndex() {
		return fieldIndex;
	}

	public void setIndex(int index) {
		this.fieldIndex = index;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
