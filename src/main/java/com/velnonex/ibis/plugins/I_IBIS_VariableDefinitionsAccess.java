/*
 * Lets an implementer be handed the VariableDefinitions object it should use.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

public interface I_IBIS_VariableDefinitionsAccess {
	void setVariableDefinitions(VariableDefinitions variableDefinitions);
}
