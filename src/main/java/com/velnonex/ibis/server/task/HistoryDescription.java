package com.velnonex.ibis.server.task;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * The description for the {@link History}s.
 *
 */
@Entity
public class HistoryDescription extends Field {

	/**
	 * Descriptions are limited to 255 characters by the column.
	 */
	@Column(length = 255)
	private String description;
	
	/*
	 * mapped with the History.descriptions
	 */
	@ManyToOne
	@JoinColumn(name = "historyId")
	protected History history;
	
	/**
	 * sets the History object
	 * 
	 * @param history the History
	 */
	public void setHistory(History history) {
		// Sets only this side; History.addDescription keeps both sides consistent.
		this.history = history;
	}

	/**
	 * returns the History Object
	 * 
	 * @return the History
	 */
	public History getHistory() {
		return history;
	}
	
	
	public HistoryDescription(String language, String description) {
		super(language);
		this.description = description;
	}
	
	/**
	 * Required by JPA. The language stays null here, so getLanguage returns "".
	 */
	public HistoryDescription() { }

	/**gets the description
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**sets the description
	 * @param description the description 
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
