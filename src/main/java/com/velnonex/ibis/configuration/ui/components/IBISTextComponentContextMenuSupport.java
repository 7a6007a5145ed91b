/*
 * Adds a right-click menu with copy, cut, paste and, when the component supports it, select all to
 * a text component. installPopupMenu attaches one mouse listener to a component. When a press or
 * release counts as a popup trigger, that listener builds a new menu and shows it. The menu's
 * actions are wrapped so they act on the clicked component. Copy on an empty component with a hint
 * UI copies the hint to the system clipboard.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextAreaUI;
import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextFieldUI;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

class IBISTextComponentContextMenuSupport {
	
	/**
	 * Each keystroke is looked up once, when the class loads, from the key mapping resources. It
	 * is set as the accelerator of the matching menu item. KeyStroke.getKeyStroke returns null for
	 * a string it cannot parse.
	 */
	private static final KeyStroke KEY_STROKE_SELECT_ALL = KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("SelectAll"));
	private static final KeyStroke KEY_STROKE_PASTE = KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("Paste"));
	private static final KeyStroke KEY_STROKE_CUT = KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("Cut"));
	private static final KeyStroke KEY_STROKE_COPY = KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("Copy"));

	public void installPopupMenu(JTextComponent textComponent) {
		
		if(textComponent == null) {
			return;
		}
		
		// Every call adds one more listener, so installing twice on the same component attaches
		// two.
		textComponent.addMouseListener(new PopupTriggerMouseListener(textComponent));
	}
	
	public void uninstallPopupMenu(JTextComponent textComponent) {
		if(textComponent == null) {
			return;
		}
		
		// The loop returns after the first matching listener, so a component installed twice needs
		// two uninstall calls.
		MouseListener[] mLst = textComponent.getMouseListeners();
		for(MouseListener mouseListener : mLst) {
			if(mouseListener instanceof PopupTriggerMouseListener) {
				textComponent.removeMouseListener(mouseListener);
				return;
			}
		}
	}
	
	private static class PopupTriggerMouseListener extends MouseAdapter {
		
		private final JTextComponent textComponent;
		
		public PopupTriggerMouseListener(JTextComponent textComponent) {
			this.textComponent = textComponent;
		}
		
		private void showMenuIfPopupTrigger(MouseEvent event) {
			// A right-button press or release, or any event the platform marks as a popup trigger,
			// opens the menu. The event is consumed so later listeners can see that it was
			// handled.
			if (SwingUtilities.isRightMouseButton(event) || event.isPopupTrigger()) {
				event.consume();
				createPopupMenu(event);
			}
		}

		@Override
		 public void mousePressed(MouseEvent event) {
			showMenuIfPopupTrigger(event);
		 }

		@Override
		 public void mouseReleased(MouseEvent event) {
			showMenuIfPopupTrigger(event);
		 }
	
		/**
		 * The menu and all wrapped actions are rebuilt on every trigger, so the cut and paste
		 * enabled states match the component at the moment of the click.
		 */
		private void createPopupMenu(MouseEvent event) {
			Action copyAction = onThisComponent(new CopyAction());
			Action cutAction = onThisComponent(new DefaultEditorKit.CutAction());
			Action pasteAction = onThisComponent(new DefaultEditorKit.PasteAction());
			// Select all comes from the component's own action map. When the map has no entry for
			// it, both the separator and the item are left out.
			Action selectAllAction = textComponent.getActionMap().get(DefaultEditorKit.selectAllAction);
			
			ISPopupMenu menu = new ISPopupMenu();
			menu.add(createCopyMenuItem(copyAction));
			menu.add(createCutMenuItem(cutAction));
			menu.add(createPasteItem(pasteAction));
			
			if(selectAllAction != null) {
				menu.addSeparator();
				menu.add(createSelectAllItem(onThisComponent(selectAllAction)));
			}
			
			menu.show(event);
		}
		
		/**
		 * A text action fired by a menu item acts on the focused text component; this one hands
		 * it this component as the event's source, so it acts on the component clicked.
		 */
		private Action onThisComponent(final Action action) {
			return new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The new event copies the ID, command, timestamp and modifiers. Only the
					// source changes.
					action.actionPerformed(new ActionEvent(textComponent, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
				}
			};
		}
		
		private JMenuItem createSelectAllItem(Action selectAllAction) {
			// The action received here is the wrapper from onThisComponent, so setting its
			// accelerator leaves the action stored in the component's action map unchanged.
			selectAllAction.putValue(Action.ACCELERATOR_KEY, KEY_STROKE_SELECT_ALL);
			IBISJMenuItem selectAllItem = new IBISJMenuItem(selectAllAction);
			selectAllItem.setText(BasePanel.getLangString("SelectAll"));

			return selectAllItem;
		}

		private JMenuItem createPasteItem(Action pasteAction) {
			pasteAction.putValue(Action.ACCELERATOR_KEY, KEY_STROKE_PASTE);
			// Paste and cut are enabled only when the component is both enabled and editable. Copy
			// never gets this check and stays enabled for read-only text.
			pasteAction.setEnabled(textComponent.isEnabled() && textComponent.isEditable());
			IBISJMenuItem pasteItem = new IBISJMenuItem(pasteAction);
			pasteItem.setText(BasePanel.getLangString("Paste"));
			pasteItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-paste_16.png"));

			return pasteItem;
		}
		
		private JMenuItem createCutMenuItem(Action cutAction) {
			cutAction.putValue(Action.ACCELERATOR_KEY, KEY_STROKE_CUT);
			cutAction.setEnabled(textComponent.isEnabled() && textComponent.isEditable());
			IBISJMenuItem cutItem = new IBISJMenuItem(cutAction);
			cutItem.setText(BasePanel.getLangString("Cut"));
			cutItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-cut_16.png"));

			return cutItem;
		}
		
		private JMenuItem createCopyMenuItem(Action copyAction) {
			copyAction.putValue(Action.ACCELERATOR_KEY, KEY_STROKE_COPY);
			IBISJMenuItem copyItem = new IBISJMenuItem(copyAction);
			copyItem.setText(BasePanel.getLangString("Copy"));
			copyItem.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"));

			return copyItem;
		}

		/**
		 * TextAction.getTextComponent takes the event source when it is a text component, so the
		 * rewritten source from onThisComponent decides the target here.
		 */
		private static class CopyAction extends TextAction {

			public CopyAction() {
				super(DefaultEditorKit.copyAction);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				JTextComponent textComponent = getTextComponent(e);
				if (textComponent == null) {
					return;
				}
				// Empty means no selection and no text. A component that has text but no selection
				// counts as non-empty and goes to copy().
				if (isEmptyTextComponent(textComponent)) {
					copyHintToClipboard(textComponent);
				} else {
					textComponent.copy();
				}
			}

			private void copyHintToClipboard(JTextComponent textComponent) {
				
				// Only the two hint UI types are handled. For any other UI an empty component
				// copies nothing.
				if (textComponent.getUI() instanceof HintTextFieldUI) {
					String hint = ((HintTextFieldUI) textComponent.getUI()).getHint();
					copyToClipboard(hint);
				} else if (textComponent.getUI() instanceof HintTextAreaUI) {
					String hint = ((HintTextAreaUI) textComponent.getUI()).getHint();
					copyToClipboard(hint);
				}
			}

			private void copyToClipboard(String text) {
				StringSelection stringSelection = new StringSelection(text);
				Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Passing a null owner means nothing is notified when another program later
				// replaces the clipboard contents.
				clpbrd.setContents(stringSelection, null);
			}

			private boolean isEmptyTextComponent(JTextComponent textComponent) {
				return textComponent.getSelectedText() == null && textComponent.getText().length() == 0;
			}
		}
	}

}
