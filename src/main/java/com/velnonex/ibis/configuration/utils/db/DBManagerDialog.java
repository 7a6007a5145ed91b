/*
 * Shows a DBManagerPanel inside an info dialog. createDialog builds the dialog, then sets the
 * localized title and the persisted bounds. createInputPane puts an optional north panel from a
 * subclass above a new panel and keeps that panel in a field. The remaining accessors forward to
 * that field, so getSelectedTable and getCurrentMetadata need createInputPane to have run first.
 */
package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.options.DBManagerDialogOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dom4j.Document;

/**
 * Implements the DBManagerDialog
 */
public class DBManagerDialog extends AbstractInfoDialog
{
	private DBManagerPanel fDBMangerPanel = null;
	
	/**
	 * Creates a new instance of DBManagerDialog.
	 * 
	 * @param dialog
	 */
	public DBManagerDialog(Dialog dialog) {
		super(dialog);
	}

	public DBManagerDialog(Frame frame) {
		super(frame);
	}
	
	public DBManagerDialog(Component parent) {
		super(parent);
	}
	
	/**
	 * Subclasses that override this call it first, so the input pane and its panel exist before
	 * they use getDBManagerPanel.
	 */
	public void createDialog(){
		buildDialog();
		setTitle(getDialogTitle());
		setPersistableDialogBounds(DBManagerDialogOptions.Bounds);
	}
	
	@Override
	protected JComponent createInputPane() {
		JPanel returnPanel = new JPanel(new BorderLayout(5,5));
		JPanel northPanel = createNorthPanel();
		fDBMangerPanel = new DBManagerPanel();
		
		// A null north panel is left out and the north slot of the layout stays empty.
		if(northPanel != null) {
			returnPanel.add(northPanel, BorderLayout.NORTH);
		}
		
		returnPanel.add(fDBMangerPanel, BorderLayout.CENTER);
		
		return returnPanel;
	}
	
	/**
	 * Override this method to add a custom panel
	 * at the top of the dialog
	 * 
	 * @return a {@link JPanel} or <code>null</code>
	 */
	protected JPanel createNorthPanel(){
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent(){
		// Returns null until createInputPane has created the panel; after that it returns the
		// panel's first focus element, which is its table list.
		if(fDBMangerPanel == null) {
			return null;
		} else {
			return fDBMangerPanel.getFirstFocusElement();
		}
	}
	
	public DBManagerPanel getDBManagerPanel() {
		return fDBMangerPanel;
	}
	
	@Override
	protected String getDialogDescription(){
		return getLangString("db.wizard.dialog.description");
	}
	
	/**
	 * @return String - the dialog title
	 */
	@Override
	protected String getDialogTitle(){
		return getLangString("db.wizard.dialog.title");
	}
	
	public String getSelectedTable() {
		return fDBMangerPanel.getSelectedTable();
	}
	
	public Document getCurrentMetadata() {
		return fDBMangerPanel.getCurrentMetadata();
	}


	@Override
	public String getComponentName() {
		return "DBManager";
	}
}
