/*
 * Turns wizard results into reports and shows them in the report dialog. Only VelnonexExceptions
 * that WizardProtocol.isReport accepts become reports, stamped with the affected file, date, user
 * and type. Either showReport(Object) or showReportList adds reports to reportList, then
 * showReport() passes them all to ReportDialog, empties the list and opens the dialog once. A
 * result that is a Throwable but not a report is shown as an internal import error instead.
 * Subclasses supply the affected file and may override the report type.
 */
package com.velnonex.ibis.configuration.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractShowReportWizard extends DefaultWizard {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractShowReportWizard.class);

	
	private static final String REPORT_TYPE_DIAGRAM_IMPORT = "ImportReportType.Diagram";
		
	/**
	 * Pending reports, emptied by showReport() before the dialog opens so that a later call does
	 * not pass the same report again.
	 */
	private final List<WizardProtocol> reportList = new ArrayList<WizardProtocol>();

	public AbstractShowReportWizard(WizardMode mode) {
		super(mode);
	}
	
	public void showReport(){
		// With nothing pending, no dialog opens.
		if(reportList.isEmpty()){
			return;
		}
			
		for(WizardProtocol report: reportList){
			ReportDialog.addReport(report);
		}
		reportList.clear();
		ReportDialog.openDialog();
	}
	
	protected void showReport(Object result) {
		if(result==null){
			return;
		}
		try{
			WizardProtocol report = getReport(result);
			if(report==null){
				// A result that is neither a report nor a Throwable is dropped without any
				// message.
				if (result instanceof Throwable) {
					Throwable t = (Throwable) result;
					Tracer.error("showReport()", t);
					IBISMessage.getInstance().showErrorByKey("InternalErrorImport", t);
				}
				return;
			}
			reportList.add(report);
			showReport();
		}catch(Exception e){
			Tracer.error("showReport()", e);
			IBISMessage.getInstance().showErrorByKey("InternalErrorImport", e);
		}
	}
	
	/**
	 * Only VelnonexExceptions that WizardProtocol.isReport accepts become reports; a report type
	 * that is already set is kept, otherwise getReportType() supplies it.
	 */
	protected WizardProtocol getReport(Object result) throws Exception{
		if ((result instanceof VelnonexException) && WizardProtocol.isReport((VelnonexException)result)) {
			WizardProtocol report = new WizardProtocol((VelnonexException)result);
			// A null file leaves the affected file of the report unset.
			if(getAffectedReportFile()!=null){
				report.setAffectedFile(getAffectedReportFile().getAbsolutePath());
			}
			report.setReportDate(new Date());
			report.setUser(CurrentUser.getName());
			if(StringUtil.isNotSet(report.getReportType())){
				report.setReportType(getReportType());
			}
			return report;		  
		}
		return null;
	}
	
	protected abstract File getAffectedReportFile();
	
	protected String getReportType(){
		return REPORT_TYPE_DIAGRAM_IMPORT;
	}

	protected void showReportList(List<Object> resultList) {
		if(resultList==null || resultList.isEmpty()){
			return;
		}
		try{
			// Clearing first means only reports built from this list are shown.
			reportList.clear();
			for(Object result: resultList){
				WizardProtocol report = getReport(result);
				if(report==null){
					if (result instanceof Throwable) {
						IBISMessage.getInstance().showErrorByKey("InternalErrorImport", (Throwable)result);
					}		
					// A non-report result is skipped and the loop goes on; an exception from
					// getReport ends the loop before showReport() is reached, so no report is
					// shown.
					continue;
				} else {
					reportList.add(report);
				}
			}
			showReport();
		}catch(Exception e){
			Tracer.error("showReport()", e);
			IBISMessage.getInstance().showErrorByKey("InternalErrorImport", e);
		}
	}
	
}
