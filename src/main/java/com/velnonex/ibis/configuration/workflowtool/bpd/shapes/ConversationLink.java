package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNConversationLink;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

/**
 * Implementation for BPMN ConversationLink
 * 
 */
public class ConversationLink extends BaseBPDConnectionLine 
												implements ModuleWithSpecificDataElement<BPMNConversationLink>,
												TooltipCaptionSupport {

	/** Percent where Connection line meets source Object */
	private int percentOnSourceConnectionLine = 50;
	/** Percent where Connection line meets target Object */
	private int percentOnTargetConnectionLine = 50; 
	
	
	/**
	 * Creates a new ConversationLink between the given DrawElement(s)
	 * @param source 
	 * @param target
	 */
	public ConversationLink( DrawElement source, DrawElement target ) {

		super( source, target );
		
		// Line type 1 is set for every new link.
		setLineType( 1 );
		
		// no arrows used here
		setSourceArrowType( 0 );
		setTargetArrowType( 0 );
	}
	
	
	/**
	 * @return  String used as identifier for the persistence
	 */
	public String getWorkflowModuleIdentifier() {
		return "ConversationLink";
	}
	
	
	/**
	 * Caption to display as tooltip
	 * @return caption
	 */
	public String getTooltipCaption() {
		return BasePanel.getLangString("BPD_ConversationLink");
	}

	
	/**
	 * Returns true if neither source nor target is a connection line
	 * @return boolean if can be morphed or not
	 */
	public boolean isShapeable() {
		// A link whose source or target is another connection line cannot be reshaped.
		return !( source instanceof ConnectionLine ) && !( target instanceof ConnectionLine );
	}
	
	
	/**
	 * Gets percent on sourceConnectionLine, where connecitonLine
	 * should get attached to sourceObject
	 * @return int percentValue
	 */
	public int getPercentOnSourceConnectionLine() {
		return percentOnSourceConnectionLine;
	}
	
	
	/**
	 * Sets percent on sourceConnectionLine, where connecitonLine
     * should get attached to sourceObject
	 * @param percent 
	 */
	public void setPercentOnSourceConnectionLine( int percent ) {
		// Valid range is 0 to 100 inclusive. Out-of-range values fall back to 50 rather than being
		// clamped: 150 gives 50, -1 gives 50, and 100 stays 100.
		percentOnSourceConnectionLine = percent;
		// ensure valid values
		if ( percent < 0 || percent > 100 ) {
			percentOnSourceConnectionLine = 50;
		}
	}
	/**
	 * Gets percent on targetConnectionLine, where connecitonLine
	 * should get attached to targetObject
	 * @return int percentValue
	 */
	public int getPercentOnTargetConnectionLine() {
		return percentOnTargetConnectionLine;
	}
	/**
	 * Sets percent on targetConnectionLine, where connecitonLine
	 * should get attached to targetObject
	 * @param percent 
	 */
	public void setPercentOnTargetConnectionLine( int percent ) {
		// Same rule as the source side: values outside 0 to 100 become 50.
		percentOnTargetConnectionLine = percent;
		// ensure valid values
		if ( percent < 0 || percent > 100 ) {
			percentOnTargetConnectionLine = 50;
		}
	}
	
	/**
	 * ConversationLink does not feature a dialog
	 */
	public Class[] getModuleSpecificPaneClasses() {
		// Returns null, not an empty array, so there is no settings dialog.
		return null;
	}

	
	/** 
	 * Method to get the Data Objects of this Shape
	 * @return BPMNConversationLink
	 */
	public BPMNConversationLink getModuleSpecificDataObject() {
		// Each call builds a new data object from this link.
		return new BPMNConversationLink( this );
	}
	
	
	/** 
	 * Method to set the Data Objects of this Shape
	 * @param obj set the BPMN object (corresponding to the shape)
	 * to initialize the shape
	 */
	public void setModuleSpecificDataObject( BPMNConversationLink obj ) {
		obj.saveSettingsTo( super.getDrawElementValue() );
	}
	
	/**
	 * Clones this ConversationLink 
	 */
	public Object clone() {
		// The only fields added here are the two int percentages, so nothing needs a deep copy.
		ConversationLink clone = ( ConversationLink )super.clone();

		return clone;
	}
		
}
