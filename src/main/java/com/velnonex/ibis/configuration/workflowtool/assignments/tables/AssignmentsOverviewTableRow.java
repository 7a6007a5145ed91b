/*
 * Wraps an assignment for the overview table, forwarding every I_SingleAssignment method to it and
 * adding only a transient flag. The flag marks rows that exist only in the table model.
 * AssignmentsOverviewTableModel.getData leaves such rows out, and toString tags them.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.tables;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Set;

import org.dom4j.Element;
import org.w3c.dom.Document;

public class AssignmentsOverviewTableRow implements I_SingleAssignment {

	private static final long serialVersionUID = 1L;

	/**
	 * The underlying assignment.
	 */
	private final I_SingleAssignment assignment;

	/**
	 * Is the assignment only used internally (in the table model) or is it 
	 * already a part of some value, e.g. an assignments list of some module property. 
	 */
	private boolean isTransient;

	/**
	 * The assignment is held by reference, so every row method reads or changes that same object.
	 */
	public AssignmentsOverviewTableRow(I_SingleAssignment assignment, boolean isTransient) {
		this.assignment = assignment;
		this.isTransient = isTransient;
	}

	/**
	 * This is the constructor AssignmentsOverviewTableModel.setData uses, so rows loaded from data
	 * start out non-transient.
	 */
	public AssignmentsOverviewTableRow(I_SingleAssignment assignment) {
		this(assignment, false); // per default it is not transient
	}

	public I_SingleAssignment getAssignment() {
		return assignment;
	}

	/**
	 * Setting false makes the model's getData include this row's assignment from then on. Setting
	 * true excludes it.
	 */
	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public boolean isTransient() {
		return isTransient;
	}

	@Override
	public Element asDom4JElement() {
		// This and every method below delegate without extra logic. Apart from the flag the row
		// holds no state, and writes through it change the wrapped assignment.
		return assignment.asDom4JElement();
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		return assignment.asW3cDomElement(document);
	}

	@Override
	public From getFrom() {
		return assignment.getFrom();
	}

	@Override
	public I_SingleAssignment.From.Type getFromType() {
		return assignment.getFromType();
	}

	@Override
	public To getTo() {
		return assignment.getTo();
	}

	@Override
	public I_SingleAssignment.To.Type getToType() {
		return assignment.getToType();
	}

	@Override
	public void setSkipAssignment(boolean skip) {
		assignment.setSkipAssignment(skip);
	}

	@Override
	public boolean isSkipAssignment() {
		return assignment.isSkipAssignment();
	}

	@Override
	public void setFrom(From from) {
		assignment.setFrom(from);
	}

	@Override
	public void setTo(To to) {
		assignment.setTo(to);
	}

	@Override
	public boolean isIgnoreMissingFromData() {
		return assignment.isIgnoreMissingFromData();
	}

	@Override
	public void setIgnoreMissingFromData(boolean value) {
		assignment.setIgnoreMissingFromData(value);
	}

	@Override
	public void setIgnoreUninitializedFromVariable(boolean ignoreUninitializedFromVariable) {
		assignment.setIgnoreUninitializedFromVariable(ignoreUninitializedFromVariable);
	}

	@Override
	public boolean isIgnoreUninitializedFromVariable() {
		return assignment.isIgnoreUninitializedFromVariable();
	}

	@Override
	public Set<String> getUsedVariableNames() {
		return assignment.getUsedVariableNames();
	}

	@Override
	public Set<String> getReadVariableNames() {
		return assignment.getReadVariableNames();
	}

	@Override
	public String getWrittenVariableName() {
		return assignment.getWrittenVariableName();
	}

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		assignment.renameVariable(variableName, newVariableName);
	}

	@Override
	public String toString() {
		// Example: a transient row wrapping an assignment whose toString is "x" prints
		// "[TRANSIENT: x]".
		if (!isTransient) {
			return assignment.toString();
		}
		return "[TRANSIENT: " + assignment.toString() + "]";
	}
}
