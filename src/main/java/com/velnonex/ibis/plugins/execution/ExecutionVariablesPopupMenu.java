/*
 * Builds a popup menu whose items each insert a brace-delimited placeholder at the text area's
 * caret, and the XPath item first asks an XPath assistant dialog for an expression. Each menu item
 * is kept in a field so the set...ItemEnabled methods can remove it and add it back, which lets
 * callers hide entries that a given context does not offer.
 */
package com.velnonex.ibis.plugins.execution;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * Context menu that inserts execution variables into a text area at the caret position.
 * 
 */
public class ExecutionVariablesPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;
	/**
	 * All item actions share this text area and read its caret position when the item is clicked,
	 * not when the menu is built.
	 */
	final JTextArea textArea;

	private JMenuItem inputFileItem;
	private JMenuItem outputFileItem;
	private JMenuItem xPathItem;
	private JMenuItem propertyItem;
	private JMenuItem scriptFileItem;
	private JMenuItem fileItem;
	
	public ExecutionVariablesPopupMenu(JTextArea textArea) {
		this.textArea = textArea;
		buildPopupMenu();
	}

	private void buildPopupMenu() {
		fileItem = add(new AbstractAction(BasePanel.getLangString("ExecutionVariableFile")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				// JTextArea.insert adds the text at the caret without replacing any selected text.
				textArea.insert("{File}", textArea.getCaretPosition()); //$NON-NLS-1$
			}
		});
		inputFileItem = add(new AbstractAction(BasePanel
				.getLangString("ExecutionVariableInputFile")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				textArea.insert("{InputFile}", textArea.getCaretPosition()); //$NON-NLS-1$
			}
		});
		outputFileItem = add(new AbstractAction(BasePanel
				.getLangString("ExecutionVariableOutputFile")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				textArea.insert("{OutputFile}", textArea.getCaretPosition()); //$NON-NLS-1$
			}
		});
		xPathItem = add(new AbstractAction(BasePanel
				.getLangString("ExecutionVariableXPath")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				// A null result means the dialog was canceled, so nothing is inserted. For
				// example, a returned "/a/b" inserts "{XPath:/a/b}".
				String xpath = openXPathAssistant();
				if (xpath != null) {
					textArea.insert("{XPath:" + xpath + "}", textArea.getCaretPosition()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});
		propertyItem = add(new AbstractAction(BasePanel
				.getLangString("ExecutionVariableProperty")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				// Only the opening "{Property:" is inserted, so the property name and closing
				// brace are left for the user to type.
				textArea.insert("{Property:", textArea.getCaretPosition()); //$NON-NLS-1$
			}
		});
		scriptFileItem = add(new AbstractAction(BasePanel
				.getLangString("ExecutionVariableScriptFile")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				textArea.insert("{ScriptFile}", textArea.getCaretPosition()); //$NON-NLS-1$
			}
		});
	}

	String openXPathAssistant() {
		XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
		// The assistant's variables panel is disabled here.
		dialogBuilder.setDisableVariablesPanel(true);

		XPathAssistantDialog dialog = dialogBuilder.build(this, true);
		dialog.pack();
		dialog.pack();
		
		dialog.setLocationRelativeToOwner();
		dialog.saveAndShowFrame();    		
		// The cancel state is read after saveAndShowFrame returns, and null tells the caller to
		// insert nothing.
		if (dialog.isCanceled()) {
			return null;
		}
		return dialog.getXPath();
	}

	public void setInputFileItemEnabled(boolean enable) {
		if(enable) {
			// Adding appends to the end of the menu, so a re-enabled item moves to the bottom
			// instead of its original slot. Removing an item that is not in the menu has no
			// effect.
			add(inputFileItem);
		}
		else {
			remove(inputFileItem);
		}
	}
	
	public void setOutputFileItemEnabled(boolean enable) {
		if(enable) {
			add(outputFileItem);
		}
		else {
			remove(outputFileItem);
		}
	}

	public void setPropertyItemEnabled(boolean enable) {
		if(enable) {
			add(propertyItem);
		}
		else {
			remove(propertyItem);
		}
	}
	
	public void setXPathItemEnabled(boolean enable) {
		if(enable) {
			add(xPathItem);
		}
		else {
			remove(xPathItem);
		}
	}

	public void setScriptFileItemEnabled(boolean enable) {
		if(enable) {
			add(scriptFileItem);
		}
		else {
			remove(scriptFileItem);
		}
	}

	public void setFileItemEnabled(boolean enable) {
		if(enable) {
			add(fileItem);
		}
		else {
			remove(fileItem);
		}
	}
}
