/*
 * Lets the user edit a task's validation predicates as an XML tree in a dialog and stores the
 * result as serialized XML text. perform loads the stored text through getPredicatesDocument,
 * shows the dialog, and passes the serialized document to savePredicates only when the dialog is
 * not canceled. Unlike the help predicates action, it has no pre-perform hook.
 */
package com.velnonex.ibis.configuration.tasklist.actions;

import com.velnonex.ibis.configuration.form.XulAjaxHelp;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.dom4j.Document;

/**
 * Validation Predicates Action. These are LUA predicates edited in an XML dialog.
 *
 */
public abstract class EditTaskValidatePredicatesAction extends AbstractToolsetAction {

	private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf733'), 16, 16);
	
	protected EditTaskValidatePredicatesAction() {
		super(BasePanel.getLangString("TaskValidatePredicates"), ICON);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		XmlPanelDialog dialog = new XmlPanelDialog();
		dialog.setAllowOnlyValidXMLResult(true);
		// Marks the text editor of the tree's multiline dialog as Lua, so predicate bodies are
		// edited as Lua rather than as plain XML text.
		dialog.getXmlPanel().getTreeComponent().getMultilineDialog().getXmlPanel().getTextComponent().setType("text/lua");
		dialog.setTitle(BasePanel.getLangString("XulAjaxValidationAllTitle"));
		dialog.getXmlPanel().setDocument(getPredicatesDocument());
		dialog.setVisible(true);
		// On cancel, nothing is saved.
		if (!dialog.isCanceled()) {
			String predicates = XmlUtil.serialize(dialog.getXmlPanel().getDocument());
			savePredicates(predicates);
		}
	}

	/**
	 * Any non-empty stored text is parsed as it is, even a very short one. Null or empty text
	 * falls back to the ValidationPredicates.xml resource, which is looked up relative to the
	 * XulAjaxHelp class.
	 */
	private Document getPredicatesDocument() {
		String predicates = getPredicates();
		if (predicates != null && !predicates.isEmpty()) {
			return XmlUtil.parseTextAsDocument(predicates);
		} 
		return XmlUtilUI.getDocumentUI(XulAjaxHelp.class.getResourceAsStream("ValidationPredicates.xml"));
	}
	
	protected abstract String getPredicates();
	
	/**
	 * Receives the whole edited document serialized back to text.
	 */
	protected abstract void savePredicates(String predicates);
}
