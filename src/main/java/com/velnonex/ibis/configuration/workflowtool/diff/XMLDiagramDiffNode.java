/*
 * Describes one changed, removed or inserted element of a workflow diagram diff and holds the
 * matching XML fragments from the master and the other document. Setters fill in the type,
 * reference id and fragments. getTextualRepresentation builds a localized list label from the
 * type, an element name read from a fragment and the reference id. When both fragments are
 * present, getDetailsComponent moves them into new documents and shows them side by side in an
 * XmlDiffPanel using this node's algorithm mode.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;

import java.awt.Dimension;

import javax.swing.JComponent;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XMLDiagramDiffNode implements DiffNode {

	/** Key of WF Properties Node */
	public static final String WF_PROPERTIES_KEY = "WFProperties";
	/** Key of WF Variables Node */
	public static final String WF_VARIABLES_KEY = "WorkflowVariables";

	/**
	 * Starts as Unsorted and is handed to the details panel, whose own algorithm chooser is
	 * hidden.
	 */
	private DiffAlgorithmMode diffAlgorithmMode = DiffAlgorithmMode.Unsorted;
	private DiffType diffType;
	private Node masterXMLFragment;
	private Node otherXMLFragment;
	private String referenceId;

	@Override
	public final JComponent getDetailsComponent() {
		if ((masterXMLFragment != null) && (otherXMLFragment != null)) {
			XmlDiffPanel diffPanel = new XmlDiffPanel();
			diffPanel.setAlgorithmMode(diffAlgorithmMode);
			diffPanel.setChooseAlgorithmCBVisible(false);
			// detach() removes each fragment from its source document so it can become the root of
			// a new one; the other fragment is passed first and the master second.
			diffPanel.setDocuments(
					DocumentHelper.createDocument((Element) otherXMLFragment.detach()), 
					DocumentHelper.createDocument((Element) masterXMLFragment.detach()));
			// Set preferred size relative to the screen
			Dimension screen = diffPanel.getToolkit().getScreenSize();
			// On a 1920x1080 screen this gives 960 by 880 pixels.
			diffPanel.setPreferredSize(new Dimension((int) (screen.width * 0.5), screen.height - 200));
			return diffPanel;
		}
		return null;
	}
	
	@Override
	public DiffAlgorithmMode getDiffAlgorithmMode() {
	    return diffAlgorithmMode;
	}
	
	@Override
	public final DiffType getDiffType() {
		return diffType;
	}

	@Override
	public String getElementName() {
		// The other document's fragment is preferred; the master fragment is used only when the
		// other one is null.
		Node targetNode = otherXMLFragment;
		if (targetNode == null) {
			targetNode = masterXMLFragment;
		}
		if (targetNode == null) {
			return null;
		}
		// Try to retrieve the value of the first child element whose name ends with Name
		Node node = targetNode.selectSingleNode("*[fn:ends-with(name(),'Name')]");
		if (node != null) {
			return node.getStringValue();
		}
		return null;
	}

	public final Node getMasterXMLFragment() {
		return masterXMLFragment;
	}

	public final Node getOtherXMLFragment() {
		return otherXMLFragment;
	}
	
	@Override
	public final String getReferenceId() {
		return referenceId;
	}

    @Override
	public final String getTextualRepresentation() {
        String typeString = null;
        String connectionLabel = null;
        String name = null;
        if (getDiffType().equals(DiffType.Changed)) {
            typeString = BasePanel.getLangString("diff.diagram.table.changed");
        } else if (getDiffType().equals(DiffType.Removed)) {
            typeString = BasePanel.getLangString("diff.diagram.table.removed");
        } else if (getDiffType().equals(DiffType.Inserted)) {
            typeString = BasePanel.getLangString("diff.diagram.table.new");
        }
        name = getElementName();
        if (name != null) {
            name = " '" + name + "'";
        } else {
            name = "";
        }
        // A diff type outside Changed, Removed and Inserted falls back to toString().
        if (typeString == null) {
            return toString();
        }
        
        String nodeName = getElementNodeName();
        // Connection elements get a localized connection prefix in front of their name.
        if(null != nodeName && nodeName.equals("Connection")) {
        	connectionLabel = BasePanel.getLangString("DiagramConnectionToolTooltip");
        	connectionLabel = connectionLabel+" ";
        }else {
        	connectionLabel = "";
        }
        
        // The workflow properties and variables entries use a fixed localized label instead of the
        // name and reference id.
        if (referenceId.equals(WF_PROPERTIES_KEY)) {
            return typeString + ": " + BasePanel.getLangString(WF_PROPERTIES_KEY);
        }        
        if (referenceId.equals(WF_VARIABLES_KEY)) {
            return typeString + ": " + BasePanel.getLangString(WF_VARIABLES_KEY);
        }

        // For a Changed node named "Start" with reference id "N4" this yields the localized
        // changed label followed by ": 'Start' (N4)".
        return typeString + ": " + connectionLabel + name + " (" + getReferenceId() + ")";
    }
	
	@Override
	public final boolean hasDetailsComponent() {
		// Matches the condition under which getDetailsComponent returns a panel instead of null.
		return (masterXMLFragment != null) && (otherXMLFragment != null);
	}
	
	@Override
	public void setDiffAlgorithmMode(DiffAlgorithmMode theDiffAlgorithm) {
	    diffAlgorithmMode = theDiffAlgorithm;
	}

	public final void setDiffType(DiffType theDiffType) {
		diffType = theDiffType;
	}

	public final void setMasterXMLFragment(Node theMasterXMLFragment) {
		masterXMLFragment = theMasterXMLFragment;
	}

	public final void setOtherXMLFragment(Node theOtherXMLFragment) {
		otherXMLFragment = theOtherXMLFragment;
	}

	public final void setReferenceId(String theReferenceId) {
		referenceId = theReferenceId;
	}

    private String getElementNodeName() {
        Node targetNode = otherXMLFragment;
        if (targetNode == null) {
                targetNode = masterXMLFragment;
        }
        
        // Node name, used to detect connections (e.g. Control/Datalink flow, etc.)
        String nodeName = targetNode.getName();
        if (nodeName != null) {
        	return nodeName;
        }

        return null;
	}

}
