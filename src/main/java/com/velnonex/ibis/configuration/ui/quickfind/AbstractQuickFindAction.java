package com.velnonex.ibis.configuration.ui.quickfind;

import com.velnonex.ibis.configuration.ui.DocumentListenerAdaptor;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.quickfind.components.FindActionJSearchPanel;
import com.velnonex.ibis.configuration.ui.quickfind.components.FindActionJTextField;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Position;

/**
 * Wrapper for QuickFindAction
 * 	adds Popup, KeyBinding listener
 *
 */
@SuppressWarnings("serial")
public abstract class AbstractQuickFindAction extends AbstractAction {

	/** Keystrokes that represent the find action. */
	@SuppressWarnings("MissingReferenceToSuperclassField")
	private static final KeyStroke FIND_IGNORE_CASESENSITIVE_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F,
		InputEvent.CTRL_DOWN_MASK);

	/** The search field itself. */
	private final FindActionJTextField searchTextField = new FindActionJTextField();

	/** The container for the search field menu item. */
	private final ISPopupMenu popup;

	/** Flag indicating whether the search should ignore case. */
	private boolean performCaseSensitiveSearch;

	/** The component on which the search is performed. */
	private JComponent jComponent;

	/**
	 * Listens for key presses on the search field and initiates a subsequent
	 * search for the next occurrence of the search text.
	 */
	private final MySearchTextFieldKeyListener mySearchTextFieldKeyListener;

	/**
	 * Listens for key actions and when an escape action event occurs closes the
	 * menu item.
	 */
	private final SearchFieldEscActionListener searchFieldEscActionListener;

	/**
	 * Listens for changes to the document in the search field and initiates a
	 * search for first occurrence of the search text.
	 */
	private final MyDocumentLister myDocumentLister;

	/**
	 * Initialises the ibis search action.
	 */
	public AbstractQuickFindAction() {
		super("Quick Find");

		// Create the search panel.
		FindActionJSearchPanel findActionSearchPanel = new FindActionJSearchPanel();
		findActionSearchPanel.add(searchTextField);

		// Add the search panel to the popup menu.
		popup = new ISPopupMenu();
		popup.setLightWeightPopupEnabled(true);
		popup.setBorder(BorderFactory.createLineBorder(Color.black));
		popup.add(findActionSearchPanel);

		searchFieldEscActionListener = new SearchFieldEscActionListener();
		// Register esc key press
		searchTextField.registerKeyboardAction(searchFieldEscActionListener,
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);

		mySearchTextFieldKeyListener = new MySearchTextFieldKeyListener();
		myDocumentLister = new MyDocumentLister();
	}

	/**
	 *
	 * @return true if search should be performed case insensitive
	 */
	public boolean isPerformCaseSensitiveSearch() {
		return performCaseSensitiveSearch;
	}

	/**
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Enter in the search field fires an action with the field as source, which closes the
		// popup. Any other source is taken as the component to search and must be a JComponent.
		Object eventSource = actionEvent.getSource();
		if (eventSource instanceof FindActionJTextField) {
			popup.setVisible(false);
		} else {
			doActionPerformed(actionEvent, (JComponent) eventSource);
		}
	}

	private void doActionPerformed(ActionEvent actionEvent, JComponent eventSource) {

		jComponent = eventSource;
		// True unless Shift was held when the action fired. Subclasses read this through
		// isPerformCaseSensitiveSearch().
		performCaseSensitiveSearch = (actionEvent.getModifiers() & InputEvent.SHIFT_MASK) == 0;

		// Listeners are removed while performSearch clears the text, so setText("") fires no
		// search. Removing before adding also keeps each listener registered once across repeated
		// triggers.
		unRegisterListeners();
		performSearch(actionEvent);
		registerListeners();

		Rectangle visibleRect = jComponent.getVisibleRect();
		// Places the popup just above the visible area with a 5 px gap. For example, visible y 100
		// and popup height 30 give y 65.
		int updatedYPosition = visibleRect.y - popup.getPreferredSize().height - 5;
		popup.show(jComponent, visibleRect.x, updatedYPosition);
		searchTextField.requestFocus();
	}

	/**
	 * Registers event listeners.
	 */
	private void registerListeners() {
		searchTextField.addActionListener(this);
		searchTextField.addKeyListener(mySearchTextFieldKeyListener);
		searchTextField.getDocument().addDocumentListener(myDocumentLister);
	}

	/**
	 * De-register listeners.
	 */
	private void unRegisterListeners() {
		searchTextField.removeActionListener(this);
		searchTextField.removeKeyListener(mySearchTextFieldKeyListener);
		searchTextField.getDocument().removeDocumentListener(myDocumentLister);
	}

	/**
	 * Performs any necessary initialisation on the search.
	 *
	 * @param actionEvent The action event.
	 */
	protected void performSearch(ActionEvent actionEvent) {
		// A null event leaves the current text and colour unchanged.
		if (null != actionEvent) {
			searchTextField.setText("");
			searchTextField.setForeground(new Color(0, 0, 0));
		}
	}

	/**
	 * Handles the following user interactions: 1) User has pressed a key and
	 * does have popup remain visible & set search result focus. 2) User has
	 * pressed 'f3' options and set focus actively based on 'forward' or
	 * 'backward'. 3) Make sure that popup is visible always for the above two
	 * options.
	 *
	 * @param biasPosition The bias of the search - <code>Bias.Forward</code> or
	 *                     <code>Bias.Backward</code>.
	 */
	private void onKeyPress(Position.Bias biasPosition) {
		// Hidden and shown again so the popup is visible after every key press, as the method
		// comment requires.
		popup.setVisible(false);
		popup.setVisible(true);
		// Red text means handleKeyPress found no match; black means it found one.
		Color foregroundColor = handleKeyPress(jComponent, searchTextField.getText(), biasPosition) ? Color.BLACK : Color.RED;
		searchTextField.setForeground(foregroundColor);
		searchTextField.requestFocus();
	}

	/**
	 * @param jComponent      The component on which the search is being
	 *                        performed.
	 * @param searchText      The search text.
	 * @param firstOccurrence The direction of the search, or <code>null</code>
	 *                        when the search text has changed.
	 *
	 * @return <code>true</code> if the search was successful.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public abstract boolean handleKeyPress(JComponent jComponent, String searchText, Position.Bias firstOccurrence);

	/**
	 * Registers a keyboard action on the JComponent (for
	 * FIND_IGNORE_CASESENSITIVE_KEYSTROKE) that triggers this action.
	 *
	 * @param jComponent The component to be searched.
	 */
	public void registerKeyBoardEvents(JComponent jComponent) {
		// WHEN_FOCUSED: the binding fires only while the component itself has focus.
		jComponent.registerKeyboardAction(this, FIND_IGNORE_CASESENSITIVE_KEYSTROKE, JComponent.WHEN_FOCUSED);
	}

	/**
	 * Unregister KeyBoard Events
	 *
	 * @param jComponent The component.
	 */
	public void unRegisterKeyBoardEvents(JComponent jComponent) {
		jComponent.unregisterKeyboardAction(FIND_IGNORE_CASESENSITIVE_KEYSTROKE);
	}

	/**
	 * Listens for key actions and when an escape action event occurs closes the
	 * menu item.
	 */
	private class SearchFieldEscActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (AbstractQuickFindAction.this.popup != null) {
				AbstractQuickFindAction.this.popup.setVisible(false);
			}
		}
	} /* SearchFieldEscActionListener */

	/**
	 * Listens for key presses on the search field and initiates a subsequent
	 * search for the next occurrence of the search text.
	 */
	private class MySearchTextFieldKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent keyEvent) {
			int keyCode = keyEvent.getKeyCode();
			if (KeyEvent.VK_F3 == keyCode) {
				// F3 steps forward, Shift+F3 steps backward.
				Position.Bias bias = keyEvent.isShiftDown()
					? Position.Bias.Backward : Position.Bias.Forward;
				AbstractQuickFindAction.this.onKeyPress(bias);
			}
		}
	} /* MySearchTextFieldKeyListener */

	/**
	 * Listens for changes to the document in the search field and initiates a
	 * search for first occurrence of the search text.
	 */
	private class MyDocumentLister extends DocumentListenerAdaptor {
		@Override
		public void insertUpdate(DocumentEvent e) {
			// A null bias marks changed text, so the subclass starts again from the first match.
			// Deleting text also lands here.
			AbstractQuickFindAction.this.onKeyPress(null);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			AbstractQuickFindAction.this.onKeyPress(null);
		}
	} /* MyDocumentLister */
} /* AbstractQuickFindAction */
