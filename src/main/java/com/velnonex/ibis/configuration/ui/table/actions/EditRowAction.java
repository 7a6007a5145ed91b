package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Action for editing a Row in a {@link com.velnonex.ibis.configuration.ui.table.BaseTable}
 * 
 * 
 * @param <T> Specific Table Row Class
 */
public abstract class EditRowAction<T> extends AbstractToolsetAction {
   
   /**
    * Default Constructor
    */
   public EditRowAction() {
      this(new BaseTableResourceBundle().getLangString("Edit.Action.Title") + "...");
   }
   
   /**
    * Constructor with specific name
    * @param name Specific Name of the Action
    */
   public EditRowAction(final String name) {
      this(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
   }
   
   /**
    * Constructor with specific name and icon
    * @param name Specific Name of the Action
    * @param imageIcon Specific ActionIcon
    */
   public EditRowAction(final String name, final ImageIcon imageIcon) {
      super(name, imageIcon);
      // Enter without modifiers is registered as the accelerator, so pressing Enter on the table
      // fires this action.
      KeyStroke editRowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
      setAcceleratorKey(editRowKeyStroke);
   }

   /* (non-Javadoc)
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
    */
   @Override
   public void perform(final ActionEvent ev) throws VelnonexException {
      // Relies on canPerform having ensured exactly one selected row; with no selection
      // getSelectedRow returns -1. The cast is unchecked, so T must match the model's row class.
      T row = (T) getTable().getBaseTableModel().getRow(getTable().getSelectedRow());
      editRow(row);
   }

   /* (non-Javadoc)
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
    */
   @Override
   public boolean canPerform() {
      if (super.canPerform()){
         // Exactly one selected row is required; none or several disable the action.
         return getTable().getSelectedRowCount() == 1;
      }
      return false;
   }

   /**
    * Method for implementing the editing behaviour of a row
    * 
    * @param row Row to edit
    * @throws VelnonexException if an error occurred during processing
    */
   public abstract void editRow(final T row) throws VelnonexException;
   
   /**
    * @return {@link BaseTable} the Action is attached to
    */
   public abstract BaseTable getTable();
}
