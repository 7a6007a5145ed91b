package com.velnonex.ibis.server.task;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.OptimisticLock;

@Entity
public class History implements Serializable {
	
	/**
	 * 36 characters, sized for the UUID generated in the no-argument constructor.
	 */
	@Id
	@Column(length = 36) 
	private String historyId;
	
	private String historyUser;
	private String target;
	
	private Long historyTimestamp;
	
	public static enum Type {
		Delegation
	}
	
	/**
	 * Delegation is the default and the only type.
	 */
	private Type type = Type.Delegation;
	
	/**
	 * Descriptions are loaded eagerly, cascaded, and deleted when orphaned. They are excluded from
	 * optimistic locking, so changing them does not bump this History's version.
	 */
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="history")
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@OptimisticLock(excluded = true)
	private Set<HistoryDescription> descriptions = new HashSet<HistoryDescription>();

	/*
	 * mapped with the Task.history
	 */
	@ManyToOne
	@JoinColumn(name = "taskId")
	protected Task task;
	
	
	/**
	 * sets the Task object
	 * 
	 * @param task
	 */
	public void setTask(Task task) {
		// Sets only this side; the Task's own collection is not changed here.
		this.task = task;
	}

	/**
	 * returns the Task object
	 * 
	 * @return
	 */
	public Task getTask() {
		return task;
	}
	
	
	/**
	 * constructor of the History
	 * 
	 * @param user
	 * @param target
	 * @param timestamp
	 * @param type
	 */
	public History(String user, String target, Long timestamp, Type type) {
		// this() runs first so the id is generated before the fields are set.
		this();
		this.historyUser = user;
		this.target = target;
		this.historyTimestamp = timestamp;
		this.type = type;
	}
	
	public History() {
		this.historyId = UUID.randomUUID().toString();
	}
	
	/**
	 * returns the user
	 * 
	 * @return the user
	 */
	public String getUser() {
		return historyUser;
	}
	
	/**
	 * sets the user
	 * 
	 * @param pUser the user
	 */
	public void setUser(String pUser) {
		this.historyUser = pUser;
	}
	
	/**
	 * returns the target
	 *   
	 * @return the target
	 */
	public String getTarget() {
		return target;
	}
	
	/**
	 * sets the target
	 * 
	 * @param target the target
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	
	/**
	 * returns the timestamp
	 * 
	 * @return the timestamp
	 */
	public Long getTimestamp() {
		return historyTimestamp;
	}
	
	/**
	 * sets the timestamp
	 * 
	 * @param pTimestamp the tiemstamp
	 */
	public void setTimestamp(Long pTimestamp) {
		this.historyTimestamp = pTimestamp;
	}
	
	/**
	 * returns the descriptions
	 * @return the descriptions
	 */
	public Collection<HistoryDescription> getDescriptions() {
		// Returns the live persistent set. Adding through it skips setHistory, leaving the
		// back-reference null.
		return descriptions;
	}
	
	/**
	 * adds a description
	 * @param pDescription new description
	 */
	public void addDescription(HistoryDescription pDescription) {
		// The back-reference must be set because, with mappedBy="history", HistoryDescription owns
		// the join column; without it historyId would stay null.
		pDescription.setHistory(this);
		this.descriptions.add(pDescription);
	}

	/**
	 * returns the History Id
	 * @return id the id
	 */
	public String getId() {
		return historyId;
	}

	/**
	 * sets the History Id
	 * 
	 * @param pId id the id
	 */
	public void setId(String pId) {
		// Changing the id changes hashCode, so it must not be called while this History sits in a
		// hash-based collection.
		this.historyId = pId;
	}

	/**
	 * returns the Type
	 * 
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set the Type
	 * @param type the type
	 */
	public void setType(Type type) {
		this.type = type;
	}
	
	@Override
	public int hashCode() {
		return historyId.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		return o == this || // Do they already share the same reference?
				(o instanceof History && // Are they of same instance?
				historyId.equals(((History) o).getId())); // Do they have same id?
	}
	
}
