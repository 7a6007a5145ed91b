/*
 * Runs a one-panel export wizard that writes an EDI rule as a CSV or Excel report. On finish it
 * reads the target file and the report type from the wizard's model, picks the matching strategy,
 * builds the column options from the model's boolean properties and converts the rule's XML. The
 * resulting bytes are then handed to the inherited export step together with the target file. A
 * missing target file ends the finish with only a debug trace, while a failed conversion or an
 * unknown type is logged and shown as an error message.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.configuration.ruleeditor.RuleTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.io.File;

public class ExcelReportWizard extends ExportWizard
{
    /**
     * trace
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ExcelReportWizard.class);

    /**
     * the rule to export
     */
    private RuleTree ruleTreeToExport = null;
    
    /**
     * the standard constructor
     * 
     * @param ruleTree the rule to export
     * @param targetFileName the target file name hint
     */
    public ExcelReportWizard(RuleTree ruleTree, String targetFileName)
    {
        super();
        this.ruleTreeToExport = ruleTree;
        // The file name is only a hint given to the panel; the path actually used is read back
        // from the model key excel.file at finish.
        addPanel("ExcelReportWizardPanel", new ExcelReportWizardPanel(targetFileName));
    }
    
    
    @Override
    protected Dimension getWizardSize()
    {
        return new Dimension(625, 450);
    }
    
    @Override
    protected String getWizardTitle()
    {
        return BasePanel.getLangString("REWizardExportExcelReportTitle");
    }
    
    @Override
    protected void finishWizard()
    {
        String excelReport = getModel().getProperty("excel.file", "");
        // With no file chosen the method returns without exporting and without any message to the
        // user.
        if (StringUtil.isNotSet(excelReport))
        {
            if (Tracer.isDebugEnabled())
                Tracer.debug("loadWizard(): report file not set for export!");
            return;
        }
        try
        {
            String reportType = getModel().getProperty("report_type", "");
            // An unknown type throws here, so it reaches the same catch and error message as a
            // failed conversion.
            EDIRuleReportStrategy strategy = getStrategy(reportType);
            // The strategy returns the whole report in memory, and nothing is written to the file
            // until finishExportWizard runs.
            FastByteArrayOutputStream outStream = strategy.convert(ruleTreeToExport.getXml(), getConversionModel());
            finishExportWizard(outStream, new File(excelReport));
        }
        catch (VelnonexException iExc)
        {
            Tracer.error("loadWizard()", iExc);
            String message = BasePanel.getLangString("REWizardExportExcelReport.Error.Generate");
            IBISMessage.getInstance().showError(this, message);
        }
    }
    
    
    /**
     * @return the model for the EDI report strategy
     */
    private EDIReportStrategyModel getConversionModel()
    {
        EDIReportStrategyModel model = new EDIReportStrategyModel();
        // Keys are looked up by their exact string, so each must match the key under which the
        // value was stored, including segment.repitition as written.
        model.setShowSegmentID(getModel().getBoolProperty("segment.id"));
        model.setShowSegmentDescription(getModel().getBoolProperty("segment.description"));
        model.setShowSegmentName(getModel().getBoolProperty("segment.tag.name"));
        model.setShowSegmentCondition(getModel().getBoolProperty("segment.condition"));
        model.setShowSegmentRepetition(getModel().getBoolProperty("segment.repitition"));
        model.setShowElementID(getModel().getBoolProperty("element.id"));
        model.setShowElementDescription(getModel().getBoolProperty("element.description"));
        model.setShowElementName(getModel().getBoolProperty("element.tag.name"));
        model.setShowElementCondition(getModel().getBoolProperty("element.condition"));
        model.setShowElementType(getModel().getBoolProperty("element.type"));
        model.setShowElementPosition(getModel().getBoolProperty("element.pos"));
        model.setShowElementLength(getModel().getBoolProperty("element.length"));
        model.setShowElementAlignment(getModel().getBoolProperty("element.align"));
        return model;
    }
    
    private EDIRuleReportStrategy getStrategy(String reportType) throws VelnonexException
    {
        // The constant is compared first, so even a null type would fall through to the exception
        // instead of failing on equals.
        if (ExcelReportWizardPanel.REPORT_TYPE_CSV.equals(reportType))
        {
            return new CSVRuleReportStrategy();
        }
        else if (ExcelReportWizardPanel.REPORT_TYPE_EXCEL.equals(reportType))
        {
            return new ExcelRuleReportStrategy();
        }
        else
        {
            throw new VelnonexException("Unknown EDI export report type ["+reportType+"]!");
        }
    }
    

    @Override
    public String getComponentName()
    {
        return "EDIRule2ExcelExport";
    }

}
