package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree.MessageRuleTemplateTreeNode;
import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree.RuleTemplateTree;
import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree.RuleTemplateTreeModel;
import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree.RuleTemplateTreeNode;
import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree.VersionRuleTemplateTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * IBIS Rule import wizard panel. 
 * 
 */
public class EDIFACTImportPanel extends DefaultWizardBasePanel
{
	/**
	 * Filename of imported rule.
	 */
	public static final String PROPERTY_KEY_RULEFILE = "NewRuleFile";
	
	/**
	 * Message ID of selected message in the imported rule.
	 */
	public static final String PROPERTY_KEY_RULEMSG = "NewRuleMsg";
	
	/**
	 * Standard of the imported rule.
	 */
	public static final String PROPERTY_KEY_STANDARD = "NewRuleStandard";
	
	private RuleTemplateTree ruleTemplateTree = null;
	
	private IBISJTextArea purpose = null;
	private IBISJTextField name = null;
	private IBISJTextField standardVersion = null;
	
	/**
	 * Protected so HL7ImportPanel can overwrite both after a selection. validatePanel needs both
	 * to be set.
	 */
	protected String selectedMessage = null;
	protected String selectedDictionary = null;
	
	private Element edifactTemplateElement; // contains the edifact template as xml document for the tree
	private Element infoTextsElement; // edifact texts
	
	public EDIFACTImportPanel(Element templateElement, Element infoTextsElement)
	{
		super();
		this.edifactTemplateElement = templateElement;
		this.infoTextsElement = infoTextsElement;
		
		setTitle(getTitle());
	}

	@Override
	public String getTitle()
	{
		return getLangString("REWizardImportEDIFACT");
	}
	
	@Override
	public String getDescription()
	{
		return getLangString("REWizardImportEDIFACTDescription");
	}
	
	@Override
	public void initializePanel()
	{
	 	// create rule tree.
	 	ruleTemplateTree = new RuleTemplateTree();
	 	ruleTemplateTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent tse)
			{
				if(!ruleTemplateTree.hasFocus())
				{
					ruleTemplateTree.requestFocus();
				}
				RuleTemplateTreeNode selectedNode = ruleTemplateTree.getSelectedNode();
				// Null when the selection is cleared. The detail fields then keep their last
				// values.
				if(selectedNode != null)
				{
					refreshDetails(selectedNode);
				}
			}
		});
	 	
	 	DialogGroupPanel igmlTreePanel = new DialogGroupPanel(getLangString("REWizardSelectMsg"), new BorderLayout());
	 	TreeDecorator decorator = new TreeDecorator(ruleTemplateTree);
	 	igmlTreePanel.add(decorator, BorderLayout.CENTER);
	 	
	 	standardVersion = IBISComponentFactory.createTextField().withName("StandardVersion");
	 	standardVersion.setEditable(false);
	 	
	 	name = IBISComponentFactory.createTextField().withName("Name");
	 	name.setEditable(false);
	 	
	 	purpose = IBISComponentFactory.createTextArea(6, 10).withName("Purpose");
	 	purpose.setEditable(false);
	 	purpose.setLineWrap(true);
	 	purpose.setWrapStyleWord(true);
	    
	 	DialogGroupPanel infoPanel = new DialogGroupPanel("Info");
	 	infoPanel.addAsRow("REWizardMsgStd", standardVersion);
	 	infoPanel.addAsRow("REWizardMsgName", name);
	 	infoPanel.addAsRow("REWizardMsgPurpose", ScrollPaneFactory.createScrollPane(purpose));
	 	
	 	JPanel wizardPanel = new JPanel(new BorderLayout());
	 	wizardPanel.add(igmlTreePanel, BorderLayout.CENTER);
	 	// Without info texts the Info panel is built but never shown, and refreshDetails only
	 	// records the chosen file and message.
	 	if (infoTextsElement != null)
	 	{
	 		wizardPanel.add(infoPanel, BorderLayout.SOUTH);
	 	}
	 	
	 	addCentered(wizardPanel);
	}
	
	/**
	* set the corresponding data to the information fields
	*/
	protected void refreshDetails(RuleTemplateTreeNode selectedNode) {
		purpose.setText("");
		name.setText("");
		
		// Other node types only clear the two fields and leave the chosen file and message
		// unchanged.
		if ( selectedNode instanceof MessageRuleTemplateTreeNode )
			refreshDetails((MessageRuleTemplateTreeNode)selectedNode);
		else if ( selectedNode instanceof VersionRuleTemplateTreeNode )
			refreshDetails((VersionRuleTemplateTreeNode)selectedNode);
		
	}

	/**
	 * select a Rule without message
	 * @param versionNode
	 */
	private void refreshDetails(VersionRuleTemplateTreeNode versionNode) {
		// Only the dictionary is recorded here, because a version node carries no message.
		// A message chosen from another dictionary is dropped.
		if (selectedDictionary == null || !selectedDictionary.equals(versionNode.getFileName()))
		{
			selectedMessage = null;
		}
		selectedDictionary = versionNode.getFileName();
		
		String version = versionNode.getParent().toString() + " - " + getVersionFromFileName(selectedDictionary);
		standardVersion.setText(version);
	}

	/**
	 * get the message infos corresponding to the messagenode information <br>
	 * @param messageNode MessageRuleTemplateTreeNode
	 */
	private void refreshDetails(MessageRuleTemplateTreeNode messageNode) {
		selectedDictionary = messageNode.getFileName();
		selectedMessage = messageNode.getMessageName();
		
		if (infoTextsElement != null)
		{
			try
			{
				// select Message in our infoTexts document
				List<Node> list = XPathUtil.evaluateXPathAsNodeList(infoTextsElement, getXPath(selectedMessage));
				// Name and purpose are filled only when exactly one Text entry matches the message
				// ID. No match or several matches leave them empty.
				if(list.size() == 1)
				{
					Element text = (Element) list.get(0);
					standardVersion.setText(getVersionString(selectedMessage, getVersionFromFileName(selectedDictionary)));
					name.setText(text.attributeValue("Name", ""));
					purpose.setText(text.attributeValue("Purpose", ""));
					// Scrolls the purpose area back to the start after its text is replaced.
					purpose.setCaretPosition(0);
				}
			}
			catch (VelnonexException e)
			{
				// No standard information available; the detail fields stay empty.
			}
		}
	}
	
	/**
	 * Strategy method for creating the XPath needed to get the
	 * necessary information out of the infoTextsElement.
	 */
	protected String getXPath(String selectedMsg)
	{
		// Subclasses override this for other standards. The message name goes inside single
		// quotes, e.g. "ABC" gives ./EDIFACT/Text[@ID='ABC'].
		return "./EDIFACT/Text[@ID='" + selectedMsg + "']";
	}
	
	/**
	 * Strategy method for creating a field-specific human-readable version string 
	 * @param selectedMsg
	 * @param version
	 * @return
	 */
	protected String getVersionString(String selectedMsg, String version)
	{
		// E.g. version D96A and message ABC give "EDIFACT - D96A - ABC".
		return "EDIFACT - " + version + " - " + selectedMsg;
	}
	
	protected RuleTemplateTree getTree()
	{
		return ruleTemplateTree;
	}
	
	@Override
	public void prepareElementsForModeNew()
	{
		// The template element is loaded into the tree model each time a new rule is started.
		setTreeDocument();
	}

	@Override
	protected void prepareComponents()
	{
		// Collapsing before expanding leaves row 0 expanded whatever its earlier state. Selecting
		// it runs the selection listener when the selection changes.
		ruleTemplateTree.requestFocus();
		ruleTemplateTree.collapseRow(0);
		ruleTemplateTree.expandRow(0);
		ruleTemplateTree.setSelectionRow(0);
	}
	
	@Override
	public WizardErrors validatePanel()
	{
		// Both a file and a message must be chosen. Picking only a version node, with no message
		// of that dictionary chosen before, does not pass.
		if(StringUtil.isNotSet(selectedDictionary) || StringUtil.isNotSet(selectedMessage))
		{
			WizardErrors errors = new WizardErrors();
			errors.addError("Select a rule template to import!", getTree());
			return errors;
		}
		return null;
	}
	
	@Override
	public void savePanel()
	{
		getModel().setProperty(PROPERTY_KEY_RULEFILE, selectedDictionary);
		getModel().setProperty(PROPERTY_KEY_RULEMSG, selectedMessage);
		// The standard is fixed here. HL7ImportPanel overrides savePanel to store "HL7" instead.
		getModel().setProperty(PROPERTY_KEY_STANDARD, "EDIFACT");
	}
	
	@Override
	protected void setNextPanel()
	{
		// This panel is the last step of the import path.
		getSequenceManager().setNextFinish("EDIFACTImportPanel");
	}
	
	/**
	 * (Re)sets the document that contains the logical tree.
	 */
	private void setTreeDocument()
	{
		// Without a template element the tree model keeps its previous content.
		if (edifactTemplateElement != null )
		{
			((RuleTemplateTreeModel)getTree().getTreeModel()).setStandardElement(edifactTemplateElement);
		}
	}
	
	/**
	 * get the filename of the selected dictionary without fileextension
	 * @param fileName
	 * @return
	 */
	private String getVersionFromFileName(String fileName) {
		// Returns "-" for a missing name, or when the first dot comes before index 4.
		if ( StringUtil.isNotSet(fileName) ) return "-";
		
		int idx = fileName.indexOf(".");
		// For "d96a.zip", idx is 4 and start is 0, giving "D96A". For other extensions, start is
		// the extension's length, so that many leading characters are dropped: "abcdef.xml" gives
		// "EF".
		if ( idx >= 4 )
		{
			String fileExtension = fileName.substring(idx);
			int start = fileExtension.length();
			if (fileExtension.equals(".zip"))
			{
				start = 0;
			}
			return fileName.substring(start, idx).toUpperCase();
		}
		return "-";
		
	}
}
