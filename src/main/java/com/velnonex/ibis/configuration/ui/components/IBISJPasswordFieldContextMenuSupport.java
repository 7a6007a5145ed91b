package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

/**
 * Provides a context menu for {@link IBISJPasswordField}s.
 */
class IBISJPasswordFieldContextMenuSupport
{

   /**
    * Both keystrokes are read from the key mapping resources once, when the class loads. An
    * unparsable entry makes getKeyStroke return null, and the item then shows no accelerator.
    */
   private static final KeyStroke KEY_STROKE_SELECT_ALL = KeyStroke
         .getKeyStroke(BasePanel.getKeyMappingResources().getString(
               "SelectAll"));
   private static final KeyStroke KEY_STROKE_PASTE = KeyStroke
         .getKeyStroke(BasePanel.getKeyMappingResources().getString(
               "Paste"));

   /**
    * Every call adds another listener, so installing twice on one field needs two uninstall calls
    * before the menu is gone. A null field is ignored.
    */
   public void installPopupMenu(IBISJPasswordField passwordField)
   {
      if (passwordField == null)
      {
         return;
      }

      passwordField.addMouseListener(new PopupTriggerMouseListener(
            passwordField));
   }

   public void uninstallPopupMenu(IBISJPasswordField passwordField)
   {
      if (passwordField == null)
      {
         return;
      }

      MouseListener[] mLst = passwordField.getMouseListeners();
      for (MouseListener mouseListener : mLst)
      {
         // Only the first popup listener found is removed; the loop stops there.
         if (mouseListener instanceof PopupTriggerMouseListener)
         {
            passwordField.removeMouseListener(mouseListener);
            return;
         }
      }
   }

   /**
    * Builds a fresh menu on every trigger, so the paste item's enabled state always matches the
    * field at that moment.
    */
   private static class PopupTriggerMouseListener extends MouseAdapter
   {

      private final IBISJPasswordField passwordField;

      public PopupTriggerMouseListener(IBISJPasswordField passwordField)
      {
         this.passwordField = passwordField;
      }

      /**
       * Determines if the given event is a popup trigger. If it is, it consumes
       * the event and {@link #createPopupMenu(MouseEvent) creates} the popup
       * menu.
       * 
       * @param e
       *           - the mouse event
       */
      private void showMenuIfPopupTrigger(MouseEvent e)
      {
         // Checked on both press and release because the platform popup trigger fires on one or
         // the other. Consuming the event keeps other listeners from handling the same click.
         if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger())
         {
            e.consume();
            createPopupMenu(e);
         }
      }

      @Override
      public void mousePressed(MouseEvent e)
      {
         showMenuIfPopupTrigger(e);
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
         showMenuIfPopupTrigger(e);
      }

      /**
       * Creates the popup menu and displays it at the mouse location
       * 
       * @param e
       *           - the mouse event
       */
      private void createPopupMenu(MouseEvent e)
      {
         // A new paste action each time means setEnabled below affects no other menu. The action
         // always pastes into this password field, whichever component has focus.
         Action pasteAction = new DefaultEditorKit.PasteAction()
         {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
               passwordField.paste();
            }
         };
         Action selectAllAction = passwordField.getActionMap().get(
               DefaultEditorKit.selectAllAction);

         ISPopupMenu menu = new ISPopupMenu();
         menu.add(createPasteItem(pasteAction));
         // Fields whose action map has no select-all action get only the paste item, with no
         // separator.
         if (selectAllAction != null)
         {
            menu.addSeparator();
            // Select all, too, acts on this password field, whichever component has focus.
            menu.add(createSelectAllItem(new AbstractAction()
            {
               @Override
               public void actionPerformed(ActionEvent ev)
               {
                  passwordField.selectAll();
               }
            }));
         }
         menu.show(e);
      }

      /**
       * Creates the popup menu item for the selectAllAction.
       * 
       * @param selectAllAction
       *           - the select all action, not <code>null</code>
       * @return the menu item, never <code>null</code>
       */
      private IBISJMenuItem createSelectAllItem(Action selectAllAction)
      {
         selectAllAction.putValue(Action.ACCELERATOR_KEY, KEY_STROKE_SELECT_ALL);
         IBISJMenuItem selectAllItem = new IBISJMenuItem(selectAllAction);
         selectAllItem.setText(BasePanel.getLangString("SelectAll"));
         return selectAllItem;
      }

      /**
       * Creates the popup menu item for the pasteAction.
       * 
       * @param pasteAction
       *           - the paste action, not <code>null</code>
       * @return the menu item, never <code>null</code>
       */
      private IBISJMenuItem createPasteItem(Action pasteAction)
      {
         pasteAction.putValue(Action.ACCELERATOR_KEY, KEY_STROKE_PASTE);
         // Paste is offered only when the field is enabled and also accepts edits.
         pasteAction.setEnabled(passwordField.isEnabled()
               && passwordField.isEditable());
         IBISJMenuItem pasteItem = new IBISJMenuItem(pasteAction);
         pasteItem.setText(BasePanel.getLangString("Paste"));
         pasteItem.setIcon(ImageServer.getInstance().getImageIcon(
               "16x16/colored/context-menu_mini-paste_16.png"));
         return pasteItem;
      }
   }
}
