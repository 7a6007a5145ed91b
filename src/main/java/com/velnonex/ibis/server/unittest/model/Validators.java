/*
 * Groups UnitTestValidator instances, in insertion order, together with a condition operator
 * string that defaults to empty; nothing here interprets the operator.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.server.unittest.interfaces.UnitTestValidator;

import java.util.List;
import java.util.Vector;

public class Validators {

	private final List<UnitTestValidator> validators = new Vector<UnitTestValidator>();


	private String conditionOperator = "";

	public Validators(UnitTestValidator validator) {
		this();
		addValidator(validator);
	}

	public Validators(){
		super();
	}

	public void addValidator(UnitTestValidator validator) {
		// No null or duplicate check is made.
		this.validators.add(validator);
	}

	public List<UnitTestValidator> getValidators() {
		return validators;
	}

	public String getConditionOperator() {
		return conditionOperator;
	}

	public void setConditionOperator(String conditionOperator) {
		this.conditionOperator = conditionOperator;
	}

}
