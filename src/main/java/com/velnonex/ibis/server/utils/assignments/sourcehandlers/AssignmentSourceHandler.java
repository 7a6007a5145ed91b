/*
 * Declares the single operation every assignment source handler offers and a factory that picks
 * the handler for a From element. The factory switches on the From's type, casts it to the
 * matching From class and passes the same params and execution data to the handler it creates.
 * Types without a case get null back.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromNullValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;

public interface AssignmentSourceHandler {

    /**
     * Returns the value the assignment reads from its source; failures surface as
     * VelnonexException.
     */
    AssignmentSourceValue getSourceValue() throws VelnonexException;

    public static class Factory {

        /**
         * Each cast relies on getType agreeing with the From's concrete class; a mismatch throws
         * ClassCastException, and a null from throws NullPointerException at the switch.
         */
        public static AssignmentSourceHandler getInstance(I_SingleAssignment.From from, AssignmentSourceParams params, AssignmentExecutionData executionData) {
            switch (from.getType()) {
                case VARIABLE:                    
                    return new FromVariableHandler((FromVariable)from, params, executionData);
                case MODULE_PROPERTY:
                    return new FromModulePropertyHandler((FromModuleProperty)from, params, executionData);
                case INPUT_DATASTREAM :
                    return new FromInputDataStreamHandler((FromInputDataStream)from, params, executionData);
                case OUTPUT_DATASTREAM :
                    return new FromOutputDataStreamHandler((FromOutputDataStream)from, params, executionData);
                case STATIC_VALUE:
                    return new FromStaticValueHandler((FromStaticValue)from, params, executionData);
                case EXPRESSION:
                    return new FromExpressionHandler((FromExpression)from, params, executionData);
                case XSLT:
                    return new FromXsltHandler((FromXslt)from, params, executionData);
                case PARTNERLINK:
                    return new FromPartnerLinkHandler((FromPartnerLink)from, params, executionData);
                case BUSINESS_RULE:
                    return new FromBpmRuleHandler((FromBpmRule)from, params, executionData);
                case NULL_VALUE:
                    return new FromNullValueHandler((FromNullValue)from, params, executionData);
                default:
                    // Any type not listed above yields null, so callers must check the result
                    // before calling getSourceValue.
                    return null;
            }
        }
        
    }
    
}
