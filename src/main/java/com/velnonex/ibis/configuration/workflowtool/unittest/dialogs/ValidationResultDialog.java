package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Read-only dialog showing validation information as an XML tree.
 */
public class ValidationResultDialog extends AbstractInfoDialog {
    
	private XmlPanel xmlPanel;

    /**
     * Creates a new <code>ValidationResultDialog</code> instance.
     * @param owner the owner of this dialog object
     */
    public ValidationResultDialog(Component owner) {
        super(owner);
        buildDialog();
    }

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		// compose final panel
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);

		// xmlPanel
		xmlPanel = new XmlPanel("");
		xmlPanel.setEditable(false);
		xmlPanel.setEditableItemEnable(false);
		panel.add(xmlPanel, BorderLayout.CENTER);
		
		return panel;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("UnitTests.TestCase.BreakPoint.ValidationResult.title");
	}

	/**
	 * @param validationInformationList XML fragments to show, one per entry
	 */
	public void setValue(List<String> validationInformationList) {
		// For a null or empty list, nothing is changed, so whatever document the panel already
		// shows stays.
		if (validationInformationList != null && !validationInformationList.isEmpty()) {
			// create Document from validationInformationList list
			Element root = DocumentHelper.createElement("validationInformation");
			for (String info : validationInformationList) {
				// Each entry is parsed on its own and must be a single XML element.
				root.add(XmlUtil.parseTextAsElement(info));
			}
			xmlPanel.setDocument(DocumentHelper.createDocument(root));
			// The tree is fully expanded so every entry's content shows without manual opening.
			xmlPanel.getTreeComponent().expandAll();
		}
	}
	
    @Override
    protected void destruct() {
    	super.destruct();
    	xmlPanel.destruct();
    	// After destruct the panel is null, so setValue must not be called on a destructed dialog.
    	xmlPanel = null;
    }

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getComponentName()
	 */
	@Override
	public String getComponentName() {
		return "ValidationResult";
	}
}
