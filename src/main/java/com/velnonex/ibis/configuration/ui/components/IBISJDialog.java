/*
 * Swing dialog base that gives each instance the shared background color, derives its name from a
 * settable simple name, and looks up its help identifier. Every constructor first lets JDialog set
 * owner, title and modality, then calls init. The help identifier comes from a depth-first search
 * of the content pane for the first component that implements I_SupportsHelp.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class IBISJDialog extends JDialog implements I_IBISComponent, I_SupportsHelp {

	/** simple name of this dialog */
	private String componentName = "";

	public IBISJDialog() {
		super();
		init();
	}

	public IBISJDialog(Frame owner) {
		super(owner);
		init();
	}

	public IBISJDialog(Dialog owner) {
		super(owner);
		init();
	}

	public IBISJDialog(Window owner) {
		super(owner);
		init();
	}

	public IBISJDialog(Frame owner, boolean modal) {
		super(owner, modal);
		init();
	}

	public IBISJDialog(Frame owner, String title) {
		super(owner, title);
		init();
	}

	public IBISJDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		init();
	}

	public IBISJDialog(Dialog owner, String title) {
		super(owner, title);
		init();
	}

	public IBISJDialog(Window owner, ModalityType modalityType) {
		super(owner, modalityType);
		init();
	}

	public IBISJDialog(Window owner, String title) {
		super(owner, title);
		init();
	}

	public IBISJDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	public IBISJDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	public IBISJDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
		init();
	}

	public IBISJDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		init();
	}

	public IBISJDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		init();
	}

	public IBISJDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
		init();
	}

	/**
	 * Runs after the JDialog constructor, so the background is applied whichever owner, title or
	 * modality was given.
	 */
	private void init() {
		this.setBackground(Colors.backgroundColor);
	}

	/**
	 * Convenience method to close the dialog
	 */
	protected void closeDialog() {
		this.setVisible(false);
		this.dispose();
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public String getName() {
		// Any name set through setName is ignored here, e.g. component name "Login" gives
		// "Login.Dialog" and an empty one gives ".Dialog".
		return getComponentName() + ".Dialog";
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public String getHelpIdentifier() {
		return getHelpIdentifier(getContentPane().getComponents());
	}

	/**
	 * Children are visited in array order, descending into each container before moving to its
	 * next sibling, so the first help-capable component in that order decides the result.
	 */
	private String getHelpIdentifier(Component[] components) {
		if (components == null) {
			return "";
		}
		for (Component component : components) {
			if (component instanceof I_SupportsHelp) {
				// A help-capable component ends the search with whatever it returns, even an empty
				// string, without looking at later siblings.
				return ((I_SupportsHelp) component).getHelpIdentifier();
			}
			if (component instanceof Container) {
				// A nested result counts only if StringUtil.isSet accepts it; otherwise the search
				// continues with the remaining siblings.
				String helpID = getHelpIdentifier(((Container) component).getComponents());
				if (StringUtil.isSet(helpID)) {
					return helpID;
				}
			}
			if (component instanceof JComponent) {
				String helpID = getHelpIdentifier(((JComponent) component).getComponents());
				if (StringUtil.isSet(helpID)) {
					return helpID;
				}
			}
		}
		// Reached when no component in this branch supplied an identifier.
		return "";
	}

}
