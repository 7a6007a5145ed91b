/*
 * A Swing action bound to one input/output log file name. When triggered, it asks the server
 * through modifyObject, with the startProcessForInputOutputLog type and the current user, to start
 * a process for that file.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class InputOutputLoggingStartProcessAction extends AbstractAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(InputOutputLoggingStartProcessAction.class);
	
	private String fileName = null;
	
	public InputOutputLoggingStartProcessAction(String actionName, String fileName) {
		super(actionName);
		this.fileName = fileName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Tracer.log("actionPerformed() -> show selected input/output message log file ... fileName=" + fileName);
		try {
        	// A VelnonexException is logged and swallowed, so the user sees no error.
        	IBISClient.getInstance().modifyObject(CurrentUser.getName(), fileName, "startProcessForInputOutputLog", "", "");
		} catch (VelnonexException ex) {
			Tracer.error("actionPerformed: exception ognored -> ", ex);
		}
	}

}
