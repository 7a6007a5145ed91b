package com.velnonex.ibis.configuration.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.helper.CompareInputHelper;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.diff.DiagramDiffPanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNodeCreator;
import com.velnonex.ibis.configuration.workflowtool.diff.dialogs.DiagramsDiffDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Static helper for showing the diagram diff of one local and one remote diagram.
 */
public class CompareDiagramDiffUtil {
	/** Tracer */
    private final static IBISTracer Tracer = IBISTracer.getTracer( CompareDiagramDiffUtil.class );
	
    /** Constant for Workflows tag in response XML **/
    public static final String WORKFLOWS = "Workflows";
    
    /** Constant for WorkflowGroup tag in response XML **/
    public static final String WORKFLOW_GROUP = "WorkflowGroup";
    
    private CompareDiagramDiffUtil(){
		//No op
	}
	
	/**
	* Gets the difference dialog for the provided diagram files
	*/
	public static void getCompareWorkflowDifferenceWindow( Component parent, String localWorkflow, String remoteWorkflow, CompareInputData compareInputData)
	{
		
		// The request is built once and sent unchanged to both server operations.
		StringWriter writer = generateDiagramCompareFileRequest( localWorkflow, remoteWorkflow, compareInputData );
		I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
		String moduleDataResponse = "";
		
		try
		{
			
			// Get the corresponding diagram object from the server
			String response = (client != null) ? client.getObject( CurrentUser.getName(), "compare_single_workflow", writer.toString() )  : "";
			DiagramDiffPanel diffPanel = new DiagramDiffPanel();
		
			Document xmlDocument = XmlUtil.getDocument(new StringReader(response));
			// The reply's root must have SourceData and TargetData children. dom4j's element()
			// returns null for a missing child, and the resulting exception is not caught here,
			// since only VelnonexException is.
			String sourceText =  xmlDocument.getRootElement().element( "SourceData" ).getText();
			String targetText =  xmlDocument.getRootElement().element( "TargetData" ).getText();
			
			Document sourceDoc = XmlUtil.getDocument( new StringReader( sourceText ) );
			// The path is root/Workflows/WorkflowGroup/Workflow/WorkflowUId, always taking the
			// first match. An absent level makes next() throw NoSuchElementException.
			String srcUID = ( sourceDoc.getRootElement().elementIterator( WORKFLOWS ).next().elementIterator( WORKFLOW_GROUP ).next().elementIterator( "Workflow" ).next() ).elementText( "WorkflowUId" );
			// workflowType is read from the first WorkflowGroup. A missing attribute yields null
			// here too.
			String srcWorkflowType = sourceDoc.getRootElement().elementIterator( WORKFLOWS ).next().element( "WorkflowGroup" ).attribute( "workflowType" ).getText( );  
			
			Document targetDoc = XmlUtil.getDocument( new StringReader( targetText ) );
			String tarUID =  ( targetDoc.getRootElement().elementIterator( WORKFLOWS ).next().elementIterator( WORKFLOW_GROUP ).next().elementIterator( "Workflow" ).next() ).elementText( "WorkflowUId" );
			String trgWorkflowType = targetDoc.getRootElement().elementIterator( WORKFLOWS ).next().element( "WorkflowGroup" ).attribute( "workflowType" ).getText( );
			
			
			// One reader instance parses both texts.
			DefaultWorkflowsReader myWorkflows = new DefaultWorkflowsReader( );
			I_Workflows sourceWorkflows = myWorkflows.read( new StringReader( sourceText ) );
			I_Workflow sourceWorkflow = sourceWorkflows.getWorkflowByUID( new WorkflowUID( srcUID  ) );
			
			I_Workflows targetWorkflows = myWorkflows.read( new StringReader( targetText ) );
			I_Workflow targetWorkflow = targetWorkflows.getWorkflowByUID( new WorkflowUID( tarUID  ) );
			
			List<DiffNode> diffNodeList = new DiffNodeCreator().createWorkflowDiffNodeList(sourceWorkflow, targetWorkflow, DiffNode.DiffAlgorithmMode.CostBased);
			diffPanel.setDiffNodeList(diffNodeList);
			
			// Module data is requested only when both diagrams are technical. Otherwise an empty
			// string is passed to loadPanel().
			if ( CompareConstants.TECHNICAL.equals( srcWorkflowType ) && CompareConstants.TECHNICAL.equals( trgWorkflowType ) )
			{
				// Get the module data for technical diagrams
				moduleDataResponse = (client != null) ? client.getObject( CurrentUser.getName(), "compare_module_data", writer.toString() )  : "";
			}
			
			diffPanel.loadPanel(sourceWorkflow, targetWorkflow, true, moduleDataResponse);
			// Create the diff dialog
            final DiagramsDiffDialog dialog = new DiagramsDiffDialog(parent, diffPanel);
            // activate diffs tab and show dialog when there is at least one difference between the workflows
            if ( diffPanel.hasDiffsToDisplay() )
            {
                diffPanel.getToolWindow( BasePanel.getLangString( "diff.diagram.panel.diffs" ) ).setActive( true );
                dialog.pack();
                dialog.setVisible(true);
            }
            else
            {
                // give user some feedback when no diffs were found
                IBISMessage.getInstance().showInformation( parent, BasePanel.getLangString( "diff.diagram.dialog.noDifferences" ) );
                dialog.dispose();
    			// The dialog was never shown, but its closing listeners still get WINDOW_CLOSING
    			// after dispose().
    			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
		}
		catch (VelnonexException ex)
		{
			// The error is only logged; the user sees no message.
			Tracer.error( "getCompareWorkflowDifferenceWindow()", ex);
		}
	}
	
	/**
	 *  Generates the request xml for comparing a single diagram
	 * @param localWorkflowFile
	 * @param remoteWorkflowFile
	 * @param compareInputData
	 * @return the writer holding the request xml
	 */
	private static StringWriter generateDiagramCompareFileRequest(String localWorkflowFile, String remoteWorkflowFile, CompareInputData compareInputData) 
	{
		// Create and initialize the requests factory
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		
		// If writing fails, this writer is still returned with whatever was written before the
		// failure.
		StringWriter writer = new StringWriter();
		
		try 
		{
			// Create an output stream writer
			XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
			
			// Write the request START
			xmlWriter.writeStartElement("CompareRequest");
			
			// Server details go inside CompareRequest, before the comparisons element.
			new CompareInputHelper().addServerDetails(xmlWriter, compareInputData);
			
			// Add comparing data
			xmlWriter.writeStartElement( "comparisons" );
			
			 // Local workflow
			xmlWriter.writeStartElement( "localworkflow" );
			// writeCharacters escapes markup characters, so the file names are sent as text
			// content.
			xmlWriter.writeCharacters(localWorkflowFile);
			xmlWriter.writeEndElement();
			
			 // Source tag
			xmlWriter.writeStartElement( "sourceTag" );
			xmlWriter.writeCharacters(compareInputData.getSelectedTagName( ));
			xmlWriter.writeEndElement();
			
			 // Remote workflow
			xmlWriter.writeStartElement( "remoteworkflow" );
			xmlWriter.writeCharacters(remoteWorkflowFile);
			xmlWriter.writeEndElement();
	
			// End compare data
			xmlWriter.writeEndElement();
			
			// Write the request END
			xmlWriter.writeEndElement();
			// Flush before close. XMLStreamWriter.close() does not close the underlying
			// StringWriter, which stays readable.
			xmlWriter.flush();
			xmlWriter.close();
			
		} catch ( Exception ex ){
			Tracer.debug("Exception while generating compare request", ex);
		}
		return writer;
	}
}
