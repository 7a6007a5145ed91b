/*
 * Loads a workflow schema into the inherited XSD view. A parsed schema has its URI and schema
 * definition set as the panel's data. Otherwise the parsing errors are shown and, when there are
 * any, the raw XSD stream is parsed as plain XML and shown; every other outcome clears the panel.
 */
package com.velnonex.ibis.configuration.workflowtool.schema;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdXmlPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.io.InputStream;

import org.dom4j.Document;

public class WorkflowSchemaXmlPanel extends XsdXmlPanel{
	
    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowSchemaXmlPanel.class);

    public WorkflowSchemaXmlPanel(String langString){
		super(langString);
	}

    /**
	 * Shows the schema of the given document; if it could not be parsed,
	 * the parsing errors are shown and the raw XSD is loaded if possible.
	 * 
	 * @param wfSchemaDoc
	 */
	public void loadWorkflowSchema(WorkflowSchema wfSchemaDoc) {
        if (wfSchemaDoc.getXsdDocument() != null) {
            try {
                setLocationURI(wfSchemaDoc.getSchemaURI());
                setData(wfSchemaDoc.getXsdDocument().getSchemaXmlDefinition(), MimeTypes.xmlSchemaMimeType);
            } catch (RuntimeException ex) {
                Tracer.debug("Error when loading schema: ", ex);
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("SchemaDefinitionPanel.error.ErrorLoadingSchema"), ex.getMessage());
            }
        } else {
            // The error dialog appears whenever no parsed XSD exists, even if the error text is
            // empty.
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("SchemaDefinitionPanel.error.ErrorLoadingSchema"), wfSchemaDoc.getXsdParsingErrors());
            // The raw document is tried only when parse errors were recorded; an empty error text,
            // a missing stream or a failure to read it as XML leaves the panel cleared.
            if (wfSchemaDoc.getXsdParsingErrors().length() > 0) {
                InputStream xsdInputStream = wfSchemaDoc.getXsdDocumentInputStream();
                if (xsdInputStream != null) {
                    try {
                        Document schemaDoc = XmlUtil.getDocument(xsdInputStream);
                        setDocument(schemaDoc);
                    } catch (VelnonexException e) {
                        clear();
                    }
                } else {
                    clear();
                }
            } else {
                clear();
            }
        }

	}

}
