/*
 * Maps a module type string to a default size. Four shape types take the default size from a
 * throwaway shape instance placed at the origin, and every other type falls back to a fixed 25 by
 * 25 dimension.
 */
package com.velnonex.ibis.server.utils.xpdl;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;

import java.awt.Dimension;
import java.awt.Point;

public class ModuleSizeHelper {
	
	private static final int ELEMENT_DEFAULT_WIDTH = 25;
	private static final int ELEMENT_DEFAULT_HEIGHT = 25;

	/**
	 * type must not be null, since equals is called on it. Matching is exact and case-sensitive,
	 * so "task" or "Task " gets the 25 by 25 fallback.
	 */
	public Dimension getModuleDefaultSize(String type){
		if (type.equals("Group")) {
			return new Group(new Point(0, 0)).getChangeableSizeDefaultValues().getDefaultSize();
		}
		else 
		if (type.equals("Task")) {
			return new Task(new Point(0, 0)).getChangeableSizeDefaultValues().getDefaultSize();
		}
		else 
		if (type.equals("SubProcess")) {
			return new SubProcess(new Point(0, 0)).getChangeableSizeDefaultValues().getDefaultSize();
		}
		else if (type.equals("TextAnnotation")) {
			return new TextAnnotation(new Point(0, 0)).getChangeableSizeDefaultValues().getDefaultSize();
		}
		else {
			return new Dimension(ELEMENT_DEFAULT_WIDTH, ELEMENT_DEFAULT_HEIGHT);
		}
	}
	
}
