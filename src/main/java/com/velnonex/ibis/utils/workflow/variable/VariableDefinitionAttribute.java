/*
 * A marker type with no members for attributes attached to a definition by class.
 */
package com.velnonex.ibis.utils.workflow.variable;

import java.io.Serializable;

public interface VariableDefinitionAttribute extends Serializable {
	
}
