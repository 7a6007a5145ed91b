/*
 * Lets the user edit a task's help predicates as an XML tree in a dialog and stores the result as
 * serialized XML text. Subclasses supply the hooks. perform calls prePerform first, then reads the
 * stored text through getPredicatesDocument, and calls savePredicates only when the dialog is
 * closed without canceling.
 */
package com.velnonex.ibis.configuration.tasklist.actions;

import com.velnonex.ibis.configuration.form.XulAjaxHelp;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelDialog;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.dom4j.Document;

/**
 * Help Predicates Action. These are LUA predicates edited in an XML dialog.
 *
 */
public abstract class EditTaskHelpPredicatesAction extends AbstractToolsetAction {

	private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf11e'), 16, 16);
	
	protected EditTaskHelpPredicatesAction() {
		super(BasePanel.getLangString("TaskHelpPredicates"), ICON);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Runs before the stored predicates are read, so anything it changes is already visible to
		// getPredicates.
		prePerform();
		XmlPanelDialog dialog = new XmlPanelDialog();
		dialog.setAllowOnlyValidXMLResult(true);
		// Marks the text editor of the tree's multiline dialog as Lua, so predicate bodies are
		// edited as Lua rather than as plain XML text.
		dialog.getXmlPanel().getTreeComponent().getMultilineDialog().getXmlPanel().getTextComponent().setType("text/lua");
		dialog.setTitle(BasePanel.getLangString("XulAjaxHelpAllTitle"));
		dialog.getXmlPanel().setDocument(getPredicatesDocument());
		dialog.setVisible(true);
		// On cancel, savePredicates is not called and the stored predicates stay as they were.
		if (!dialog.isCanceled()) {
			String predicates = XmlUtil.serialize(dialog.getXmlPanel().getDocument());
			savePredicates(predicates);
		}
	}

	/**
	 * For example, a stored string of 39 characters is ignored and the help template is shown,
	 * while one of 40 characters is parsed as it is.
	 */
	private Document getPredicatesDocument() {
		String predicates = getPredicates();
		// shorter stored predicates are replaced by the template
		if (predicates != null &&
			predicates.length() >= 40) {
			return XmlUtil.parseTextAsDocument(predicates);
		} 
		return XmlUtil.parseTextAsDocument(XulAjaxHelp.getTemplate());
	}
	
	protected abstract void prePerform();
	
	protected abstract String getPredicates();
	
	/**
	 * Receives the whole edited document serialized back to text.
	 */
	protected abstract void savePredicates(String predicates);
}
