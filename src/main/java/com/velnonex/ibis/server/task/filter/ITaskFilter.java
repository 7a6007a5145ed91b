package com.velnonex.ibis.server.task.filter;

import com.velnonex.ibis.server.task.Task;

import java.io.Serializable;

/**
 * Interface definition for the task filter service
 */
public interface ITaskFilter extends Serializable{


	/**
	 * Set the desired language
	 * @param pLanguage
	 */
	void setLanguage(String pLanguage);

	/**
	 * The main functionality to check A single task against the filter
	 * @return True if matches the filter
	 */
	boolean match(Task task); 

	
}
