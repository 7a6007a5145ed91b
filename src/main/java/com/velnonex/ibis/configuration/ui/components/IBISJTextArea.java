/*
 * Text area that, in every constructor, installs a context menu and undo/redo support and starts
 * with the opaque shared background. Its background then tracks state: setEnabled and setEditable
 * switch between an active look and a translucent label-like look, and a mandatory area turns to
 * the workspace's mandatory color while its text is empty. setHint swaps in a hint-drawing UI
 * delegate, and the static tab helper makes Tab and Shift-Tab move focus instead of inserting
 * characters.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextAreaUI;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class IBISJTextArea extends JTextArea implements I_IBISComponent, FocusListener,
	I_IBISMandatoryComponent
{
	/**
	 * Both helpers are created with the field and attached to this area in init.
	 */
	private final transient IBISTextComponentUndoRedoSupport undoRedoSupport = new IBISTextComponentUndoRedoSupport();

	private final transient IBISTextComponentContextMenuSupport contextMenu = new IBISTextComponentContextMenuSupport();

	/**
	 * A single listener instance lets setMandatory remove it before adding it again, so repeated
	 * calls never register it twice; any text change restyles the background.
	 */
	private final transient DocumentListener mandatoryStyleDocumentListener = new DocumentListener()
	{

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			styleMandatory();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			styleMandatory();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			styleMandatory();
		}
	};

	private String componentName = "";

	private boolean mandatory = false;

	/**
	 * Remembered so focusLost can reinstall the same hint.
	 */
	private String hint = "";

	/** Creates a new instance of IBISJTextArea */
	public IBISJTextArea()
	{
		super();
		this.init();
	}

	public IBISJTextArea(Document aDoc)
	{
		super(aDoc);
		this.init();
	}

	public IBISJTextArea(String aText)
	{
		super(aText);
		this.init();
	}

	public IBISJTextArea(int aRows, int someColumns)
	{
		super(aRows, someColumns);
		this.init();
	}

	public IBISJTextArea(String aText, int someRows, int someColumns)
	{
		super(aText, someRows, someColumns);
		this.init();
	}

	public IBISJTextArea(Document aDoc, String aText, int someRows, int someColumns)
	{
		super(aDoc, aText, someRows, someColumns);
		this.init();
	}

	private void init()
	{
		this.setBackground(Colors.backgroundColor);
		this.setOpaque(true);
		// Runs in every constructor, so each instance gets the popup menu and undo/redo handlers
		// exactly once.
		contextMenu.installPopupMenu(this);
		undoRedoSupport.installUndoRedoHandlers(this);
		activateTextField();

	}

	@Override
	public String getComponentName()
	{
		return this.componentName;
	}

	@Override
	public void setComponentName(String aComponentName)
	{
		this.componentName = aComponentName;
	}

	@Override
	public String getName()
	{
		if (StringUtil.isSet(super.getName()))
		{
			return super.getName();
		}
		String parentName = "null";
		if (getParent() != null)
		{
			parentName = getParent().getName();
		}
		return parentName + "." + getComponentName() + ".TextArea";
	}

	@Override
	public boolean isMandatory()
	{
		return mandatory;
	}

	@Override
	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
		if (mandatory)
		{
			// The listener stays on the document held at this call; a document set later does not
			// get it.
			getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
			getDocument().addDocumentListener(mandatoryStyleDocumentListener);
		}
		else
		{
			getDocument().removeDocumentListener(mandatoryStyleDocumentListener);
		}
		// Applied at once, so an already empty area shows the mandatory color without waiting for
		// an edit.
		styleMandatory();
	}

	private void styleMandatory()
	{
		// Whenever it runs, this overrides the translucent color from deactivateTextField but
		// leaves the opaque flag as it was.
		if (isMandatory() && StringUtil.isNotSet(getText()))
		{
			setBackground(WorkSpace.getColorProperty(WorkbenchFieldColors.MandatoryFieldBackground));
		}
		else
		{
			setBackground(Colors.backgroundColor);
		}
	}

	public void installTabToNextFieldHandling()
	{
		installTabToNextFieldHandling(this);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The superclass runs first, so isEditable sees the current state; enabled but read-only
		// still gets the deactivated look.
		super.setEnabled(enabled);
		if (enabled && this.isEditable())
		{
			activateTextField();
		}
		else
		{
			deactivateTextField();
		}
	}

	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		// Mirrors setEnabled: the active look requires both flags to be true.
		if (this.isEnabled() && editable)
		{
			activateTextField();
		}
		else
		{
			deactivateTextField();
		}
	}

	/**
	 * make a textfield look like a label
	 */
	protected void deactivateTextField()
	{
		// Black with alpha 128 of 255, combined with turning opacity off.
		setBackground(new Color(0, 0, 0, 128));
		setOpaque(false);
	}

	/** reverts the deactivateTextField() method */
	protected void activateTextField()
	{
		setBackground(Colors.backgroundColor);
		setOpaque(true);
	}

	public void setHint(String hint)
	{
		this.hint = hint;
		// Each call installs a new HintTextAreaUI, replacing the current UI delegate.
		this.setUI(new HintTextAreaUI(hint, false));
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Only acts when the text is already empty and the area is enabled.
		if (getText().isEmpty() && this.isEnabled())
		{
			super.setText("");
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Reinstalls the stored hint UI whenever focus leaves an empty area.
		if (getText().isEmpty())
		{
			setHint(hint);
		}
	}

	/**
	 * Installs a mechanism for handling tabs on the given
	 * {@link JTextComponent}. Tab moves the focus to the next component,
	 * shift-tab to the previous one.
	 * <p>
	 * <b>Note:</b> Tab characters can no longer be typed into the component.
	 *
	 * @param textComponent
	 *            - the text component (text field or text area), not
	 *            <code>null</code>
	 */
	public static void installTabToNextFieldHandling(JTextComponent textComponent)
	{
		// disable the default tab handling behavior.
		textComponent.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "none");
		// Mapping both strokes to "none" stops the default tab insertion and focus-key handling;
		// the key listener added next takes over focus movement.
		textComponent.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "none");
		final KeyAdapter tabKeyAdapter = new TabKeyAdapter(textComponent);
		textComponent.addKeyListener(tabKeyAdapter);
	}

	/**
	 * Key listener implementation for tab handling.
	 *
	 */
	private static class TabKeyAdapter extends KeyAdapter
	{

		private final JComponent currentComponent;

		/**
		 * Creates a new {@link TabKeyAdapter} for the given text component.
		 *
		 * @param currentComponent
		 *            - the current text component, not <code>null</code>
		 */
		public TabKeyAdapter(JComponent currentComponent)
		{
			this.currentComponent = currentComponent;
		}

		/** {@inheritDoc} */
		@Override
		public void keyPressed(KeyEvent e)
		{
			// Consuming the event keeps other key listeners from acting on the same Tab press.
			if (e.getKeyCode() == KeyEvent.VK_TAB)
			{
				e.consume();
				if (e.isShiftDown())
				{
				    // Shift-Tab moves focus backward in the focus order; a plain Tab moves it
				    // forward.
				    currentComponent.transferFocusBackward();
				}
				else
				{
					currentComponent.transferFocus();
				}
			}
		}
	}
}
