/*
 * Holds the XPDL attribute-name constants, the fixed layout values, the namespace and the
 * conversion settings used by the exporter factories, and collects conversion messages into a
 * report. The namespace URI is a static field, so setting it through any instance changes it for
 * every factory. A report must be set before any add*ToReport helper runs, because each message is
 * passed straight to getReport().
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * this is a helper wrapper for global constants and important conversion
 * settings.
 */
public class BaseXPDLFactory {
    public static final String ATTR_NAME = "Name";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_ID = "Id";
    public static final String ATTR_GATEWAYTYPE = "GatewayType";
    public static final String ATTR_WIDTH = "Width";
    public static final String ATTR_Exp_WIDTH = "ExpandedWidth";
    public static final String ATTR_HEIGHT = "Height";
    public static final String ATTR_Exp_HEIGHT = "ExpandedHeight";
    public static final String ATTR_XPOS = "XCoordinate";
    public static final String ATTR_YPOS = "YCoordinate";
    public static final String FILL_COLOR = "FillColor";
    public static final String BORDER_COLOR = "BorderColor";
    public static final String ATTR_BOUNDARY_VISIBLE ="BoundaryVisible";

    public static final String ATTR_PROCESS = "Process";
    public static final String ATTR_RESULT = "Result";
    public static final String ATTR_EXCLUSIVETYPE = "ExclusiveType";
    public static final String ATTR_FROM = "From";
    public static final String ATTR_TO = "To";
    public static final String ATTR_ARTIFACTTYPE = "ArtifactType";
    public static final String ATTR_TEXTANNOTATION = "TextAnnotation";
    public static final String ATTR_TARGET = "Target";
    public static final String ATTR_SOURCE = "Source";
    public static final String ATTR_XMLNS = "xmlns";
    public static final String ATTR_XMLNS_XPDL = "xmlns:xpdl2";
    public static final String ATTR_TRIGGER = "Trigger";
    public static final String ATTR_PAGEID = "PageId";
    public static final String ATTR_PAGE = "Page";
    public static final String ATTR_TOOLID = "ToolId";
    public static final String ATTR_LANEID = "LaneId";
    public static final String ATTR_ISATTACHED = "IsAttached";
    public static final String ATTR_ADHOC = "AdHoc";

    public static final String ATTR_TRANSACTION = "IsATransaction";
    
    /**
     * Candidate URIs for setXPDL_NS; nothing in this class chooses between them.
     */
    public static final String XPDL_NS_2_1 = "http://www.wfmc.org/2008/XPDL2.1";
    public static final String XPDL_NS_2_2 = "http://www.wfmc.org/2009/XPDL2.2";

    /**
     * Must be set before getNamespace or getNamespaceMap is first called on an instance, since
     * both keep what they read at that moment.
     */
    private static String XPDL_NS = "";

    public static final String PROPERTY_MODULE_SPECIFIC="ModuleSpecific";

    public static final String PROPERTY_DESCRIPTION ="Description";

    private XPDLConversionSettings conversionSettings;

    /**
     * Exposed through getScale and getPaddingToFrameBorder so that subclasses read the same fixed
     * layout values.
     */
    private static final int SCALE = 3;
    private static final int PADDING_TO_FRAME_BORDER = 15;

    public int getPaddingToFrameBorder() {
        return PADDING_TO_FRAME_BORDER;
    }

    /**
     * Leaves conversionSettings null until setConversionSettings is called.
     */
    public BaseXPDLFactory(){};

    public BaseXPDLFactory(XPDLConversionSettings dto){
        this.conversionSettings = dto;
    }

    public XPDLConversionSettings getConversionSettings(){
        return conversionSettings;
    }

    public int getScale() {
        return SCALE;
    }

    public void setConversionSettings(XPDLConversionSettings conversionSettings) {
        this.conversionSettings = conversionSettings;
    }

    public String getXPDL_NS() {
        return XPDL_NS;
    }

    public void setXPDL_NS(String XPDL_NS) {
        BaseXPDLFactory.XPDL_NS = XPDL_NS;
    }


    public Namespace XPDL_NAMESPACE = null;
    public static final String XPDL_NS_PREFIX="xpdl";

    private final Map<String, String> namespaceMap = new HashMap<String, String>(1);

    public Map<String, String> getNamespaceMap() {
        // Filled only while empty, so a namespace set after the first call is not picked up; each
        // instance has its own map with the single xpdl prefix entry.
        if (namespaceMap.isEmpty()) namespaceMap.put(XPDL_NS_PREFIX, XPDL_NS);
        return namespaceMap;
    }

    public Namespace getNamespace() {
        // Created once per instance; later setXPDL_NS calls leave this cached object unchanged.
        if (XPDL_NAMESPACE == null) XPDL_NAMESPACE = new Namespace(XPDL_NS_PREFIX, XPDL_NS);
        return XPDL_NAMESPACE;
    }


    // metadata for a conversion process
    private WizardProtocol report = null;

    /**
     * @return the report
     */
    public WizardProtocol getReport() {
        return report;
    }

    /**
     * @param report the report to set
     */
    public void setReport(WizardProtocol report) {
        this.report = report;
    }

    /**
     * The helpers pass result type codes 1 for errors, 2 for warnings and 3 for info.
     */
    protected void addWarningToReport(I_WorkflowModule m, String i18nKey, String...params) {
        addResultToReport(m, i18nKey, 2, params);
    }

    protected void addErrorToReport(I_WorkflowModule m, String i18nKey, String...params) {
        addResultToReport(m, i18nKey, 1, params);
    }

    protected void addInfoToReport(I_WorkflowModule m, String i18nKey, String...params) {
        addResultToReport(m, i18nKey, 3, params);
    }

    private void addResultToReport(I_WorkflowModule m, String i18nKey, int resultType, String...params) {
        // Wraps the i18n key and its parameters in a protocol result; when a module is given, it
        // is attached as the affected element by its name and id.
        WizardProtocolResult msg = new WizardProtocolResult(resultType);
        msg.setDescription(i18nKey, params);
        if (m != null) {
            // the affected element is given with an empty path
            msg.setAffectedElement(new WizardProtocolResultElementPath("", m.getName(), m.getId()));
        }
        // Throws NullPointerException if no report was set.
        getReport().addResult(msg);
    }

    /**
     * returns a string representation of the first graphic information of
     * the given element
     */
    public String getGraphicInformationAsString( Element nodeGraphics) {
        // Accepts either a nodeGraphicInfos container, whose first nodeGraphicInfo child is used,
        // or a nodeGraphicInfo element itself; a null element or a container without that child
        // yields an empty string. For width 40, height 30 and coordinates 10 and 20 the result is
        // "w = 40, h = 30, X = 10, Y = 20, ", with the trailing separator included, and a missing
        // attribute is written as null.
        Element e = nodeGraphics;
        StringBuilder sb = new StringBuilder();

        if (e != null && e.getName().equals("nodeGraphicInfos") ) {
            e = e.element("nodeGraphicInfo");
        }

        if (e != null) {
            sb.append("w = ").append(e.attributeValue(ATTR_WIDTH)).append(", ");
            sb.append("h = ").append(e.attributeValue(ATTR_HEIGHT)).append(", ");
            // Coordinates are optional; without them only width and height are written.
            if (e.element("Coordinates") != null) {
                Element coordinates = e.element("Coordinates");
                sb.append("X = ").append(coordinates.attributeValue(ATTR_XPOS)).append(", ");
                sb.append("Y = ").append(coordinates.attributeValue(ATTR_YPOS)).append(", ");
            }
        }

        return sb.toString();
    }
}
