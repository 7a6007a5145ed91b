/*
 * Resolves an assignment source from a named module property. With an XPath set, the property must
 * be an XML document or a property with a special value, which is wrapped as a document, and the
 * XPath string is stored for processXPath. Without an XPath, the property itself becomes the
 * value. The name ErrorSuppression may be absent and then defaults to a false boolean. After
 * processXPath an empty result is a selection failure unless missing source data may be ignored.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;

import org.dom4j.DocumentHelper;

public class FromModulePropertyHandler 
	extends AbstractAssignmentSourceHandler<FromModuleProperty>
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(FromModulePropertyHandler.class);
	
	protected FromModulePropertyHandler(FromModuleProperty from,
		AssignmentSourceParams params, AssignmentExecutionData executionData)
	{
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
		throws VelnonexException
	{
		final AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
		
		// Fails when there are no module properties at all, or when the name is undefined and is
		// not ErrorSuppression; for example an undefined name Timeout throws here, while an
		// undefined ErrorSuppression passes on.
		if (getModuleProperties() == null || 
				(!getModuleProperties().containsProperty(getFrom().getName()) 
						&& (!getFrom().getName().equals("ErrorSuppression"))))
		{
			throw new VelnonexException("VariableMappingModulePropertyUndef",
				getFrom().getName());
		}
		
		if (StringUtil.isSet(getFrom().getXPath()))
		{
			final IBISProperty moduleProperty = 
				getModuleProperties().get(getFrom().getName());
		
			if (moduleProperty instanceof XMLDocumentProperty)
			{
				// The flag is set because the document still belongs to the module property,
				// unlike the newly built document in the next branch.
				final boolean copyOfDocNeeded = true;
				assignmentSourceValue.setDocumentValue(
					((XMLDocumentProperty)moduleProperty).documentValue(), copyOfDocNeeded);
			}
			else if (AssignmentHandler.isPropertyWithSpecialValue(moduleProperty))
			{
				final boolean copyOfDocNeeded = false;
				assignmentSourceValue.setDocumentValue(
					DocumentHelper.createDocument(PropertyHelper.toElement(moduleProperty)), copyOfDocNeeded);
			}
			else
			{
				throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
					new VelnonexException("VariableMappingWrongInputTypeForModulePropertyXPath",
						getFrom().getName()));
			}
			
			assignmentSourceValue.setXPathString(getFrom().getXPath());
			
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("from moduleProperty (using its xml value): " + 
					StringUtil.getStringValueForTrace(assignmentSourceValue.getDocumentValue()));
			}
		}
		else
		{
			// Both conditions must hold, so an ErrorSuppression that is defined takes the else
			// branch and returns its real value.
			if (!getModuleProperties().containsProperty(getFrom().getName()) &&
			   getFrom().getName().equals("ErrorSuppression"))
			{
				final IBISProperty errorSuppressionProperty = 
					new BooleanProperty("ErrorSuppression", Boolean.FALSE);
				
				assignmentSourceValue.setPropertyValue(errorSuppressionProperty);
								
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("from moduleProperty for ErrorSuppression: " + 
							assignmentSourceValue.getPropertyValue().getStringValueForTrace());
				}
			}
			else			
			{				
				assignmentSourceValue.setPropertyValue(
					getModuleProperties().get(getFrom().getName()));
				
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("from moduleProperty: " + 
						assignmentSourceValue.getPropertyValue().getStringValueForTrace());
				}
			}
		}
		
		super.processXPath(assignmentSourceValue);
		
		// An empty value after processXPath raises a selection failure naming the XPath and the
		// property, unless the handler is set to ignore missing source data.
		if (assignmentSourceValue.isEmpty() && !isIgnoreMissingFromData())
		{
			throw new VelnonexException (ELConstants.FAULT_SELECTION_FAILURE.toString(),
				new VelnonexException("VariableMappingModulePropertyXPathResultEmpty",
					getFrom().getXPath(), getFrom().getName()));
		}
		
		return assignmentSourceValue;
	}

}
