/*
 * Module transition line whose source and target are checked against the allowed kinds of draw
 * element. The check runs when the line is built and again each time an end is reassigned. A
 * disallowed element is still passed on to BaseTransition. For such an element, an IBIS-20806
 * error describing both ends is written to the tracer and added to the toolset exception dialog.
 * Any failure while reporting is caught and traced. The line's label is the first anchored child
 * of type ConnectionLineLabel.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISTracer;

public class ModuleTransition extends BaseTransition implements LabeledConnectionLine {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleTransition.class);
	
	public ModuleTransition(DrawElement source, DrawElement target) {
		super(source, target);
		// Both ends are checked after the base constructor has stored them; a failed check reports
		// the element but does not prevent construction.
		assertConnectableAsSource(source);
		assertConnectableAsTarget(target);
	}
	
	@Override
	public ConnectionLineLabel getConnectionLineLabel()
	{
		// The label is looked up among the anchored children each time, not kept in a field.
		return (ConnectionLineLabel)anchoredChildren.getFirstChildOfClass(ConnectionLineLabel.class);
	}

	@Override
	public DrawElement setAsSource(DrawElement drawElement) {
		// Checking before the base call means the report shows the line's current target as the
		// other end.
		assertConnectableAsSource(drawElement);
		return super.setAsSource(drawElement);
	}

	@Override
	public DrawElement setAsTarget(DrawElement drawElement) {
		assertConnectableAsTarget(drawElement);
		return super.setAsTarget(drawElement);
	}

	@Override
	public Object clone() {
		// No state beyond what super.clone copies is added to the clone.
		ModuleTransition clone = (ModuleTransition)super.clone();
		return clone;
	}

	private void assertConnectableAsSource(DrawElement sourceDrawElementParam) {
		// A null source passes silently. Allowed sources are a ConnectableAsSourceDrawElement, an
		// ELDrawElement, or the element equal to ConnectionLineTool's virtual element.
		if (sourceDrawElementParam != null &&
				!(sourceDrawElementParam instanceof ConnectableAsSourceDrawElement) 
				&& !(sourceDrawElementParam instanceof ELDrawElement)
				&& !sourceDrawElementParam.equals(ConnectionLineTool.virtualDrawElement)) {
			addNotConnectableToolsetException(sourceDrawElementParam, "source", target, "target");

		}
	}
	
	private void assertConnectableAsTarget(DrawElement targetDrawElementParam) {
		// Targets follow the same rules as sources and also accept a ScopeHandlerChild.
		if (targetDrawElementParam != null &&
			!(targetDrawElementParam instanceof ConnectableAsTargetDrawElement) 
			&& !(targetDrawElementParam instanceof ELDrawElement)
			&& !targetDrawElementParam.equals(ConnectionLineTool.virtualDrawElement)
			&& !(targetDrawElementParam instanceof ScopeHandlerChild)
			) {
						
			addNotConnectableToolsetException(targetDrawElementParam, "target", source, "source");
		}
	}
	
	private void addNotConnectableToolsetException(DrawElement drawElementParam, final String drawElementParamUsage,
			DrawElement otherDrawElement, String otherDrawElementUsage) {
		// Exceptions raised while building or reporting the message are caught and traced, so the
		// check never throws to the constructor or setter.
		try {
			final String msg = "IBIS-20806: ConnectionLine got invalid " + drawElementParamUsage + " drawElement: " +
					getDrawElementInfoString(drawElementParam) + " \n"
					+ "current connection line " + otherDrawElementUsage + ": " + getDrawElementInfoString(otherDrawElement);
			
			final String subject = "Given drawElement cannot be connected as " + drawElementParamUsage;
			final Exception exception = new Exception(msg);
			Tracer.error(subject, exception);
			InstantMessagingDialog.addToolsetException(subject, exception);
		} catch (Exception e) {
			Tracer.error("addNotConnectableToolsetException", e);
		}
	}
	
	/**
	 * Elements whose value is a TechnicalWorkflowDrawElementValue are shown as name(id); any other
	 * element is shown by its toString.
	 */
	private String getDrawElementInfoString(DrawElement sourceDrawElementParam) {
		final DrawElementValue drawElementValue = sourceDrawElementParam.getDrawElementValue();
		
		return (drawElementValue instanceof TechnicalWorkflowDrawElementValue)
				? (drawElementValue.getName() + "(" + drawElementValue.getId() + ")") : sourceDrawElementParam.toString();
	}

}
