/*
 * Collects from a designer draw surface's model every element whose value is a technical workflow
 * element with module data that reports the "Reply" plugin, and returns those values in a new
 * list.
 */
package com.velnonex.ibis.plugins.reply;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

public class ReplyUtil
{

    private static IBISTracer Tracer = IBISTracer.getTracer(ReplyUtil.class);

    // --------------------------------------------------------------------------------------------------

    public static List<TechnicalWorkflowDrawElementValue> getAllWSConnectorReplyModules(
	    DrawSurface drawSurface)
    {
	Tracer.debug("getAllWSConnectorReplyModules()");
	List<TechnicalWorkflowDrawElementValue> replyModules = new ArrayList<TechnicalWorkflowDrawElementValue>();
	// Elements are scanned in the model's own order, so the result keeps that order; an empty
	// model gives an empty list, never null.
	for (DrawElement drawElement : drawSurface.getModel().getDrawElements())
	{
	    DrawElementValue drawElementValue = drawElement
		    .getDrawElementValue();
	    if (drawElementValue instanceof TechnicalWorkflowDrawElementValue)
	    {
		TechnicalWorkflowDrawElementValue tDrawElementValue = (TechnicalWorkflowDrawElementValue) drawElementValue;
		ModuleData moduleData = tDrawElementValue.getModuleData();
		// Technical elements without module data are skipped instead of being tested for the
		// plugin.
		if (moduleData != null)
		{
		    if (moduleData.isPlugin("Reply"))
		    {
			replyModules.add(tDrawElementValue);
		    }
		}
	    }
	}
	Tracer.debug("getAllWSConnectorReplyModules(): DONE");
	return replyModules;
    }

    // --------------------------------------------------------------------------------------------------

}
