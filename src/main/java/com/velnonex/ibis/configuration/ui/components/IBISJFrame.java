package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A frame that acts as a dialog of an owner window: it keeps its owner, and when modal,
 * {@link #setVisible(boolean) setVisible(true)} returns only after the frame was hidden again.
 * A busy frame blocks its owner while it is shown, unless the busy state is hidden.
 */
public class IBISJFrame extends JFrame implements I_IBISComponent {

	private final Window owner;
	private final boolean modal;
	private final boolean busy;
	private boolean busyHidden;
	private String componentName = "";
	private SecondaryLoop modalLoop;
	private boolean ownerBlocked;

	public IBISJFrame() {
		this((Window) null, false, false, false);
	}

	public IBISJFrame(Frame owner, boolean modal) {
		this(owner, modal, false, false);
	}

	public IBISJFrame(Dialog owner, boolean modal) {
		this((Window) owner, modal, false, false);
	}

	public IBISJFrame(Frame owner, boolean modal, boolean busy) {
		this(owner, modal, busy, false);
	}

	public IBISJFrame(Frame owner, boolean modal, boolean busy, boolean busyHidden) {
		this((Window) owner, modal, busy, busyHidden);
	}

	private IBISJFrame(Window owner, boolean modal, boolean busy, boolean busyHidden) {
		this.owner = owner;
		this.modal = modal;
		this.busy = busy;
		this.busyHidden = busyHidden;
		setBackground(Colors.backgroundColor);
		if (owner instanceof Frame) {
			setIconImages(owner.getIconImages());
		}
	}

	@Override
	public Window getOwner() {
		return owner;
	}

	public boolean isModal() {
		return modal;
	}

	/**
	 * @param busyHidden true to leave the owner usable although the frame is busy
	 */
	public void setBusyHidden(boolean busyHidden) {
		this.busyHidden = busyHidden;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible == isVisible()) {
			super.setVisible(visible);
			return;
		}
		if (visible) {
			if (busy && !busyHidden && owner != null) {
				owner.setEnabled(false);
				ownerBlocked = true;
			}
			super.setVisible(true);
			if (modal && SwingUtilities.isEventDispatchThread()) {
				SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				modalLoop = loop;
				loop.enter();
			}
		} else {
			release();
			super.setVisible(false);
		}
	}

	@Override
	public void dispose() {
		release();
		super.dispose();
	}

	/** Gives the owner back and ends the wait of a modal setVisible(true). */
	private void release() {
		if (ownerBlocked) {
			ownerBlocked = false;
			owner.setEnabled(true);
			owner.toFront();
		}
		if (modalLoop != null) {
			SecondaryLoop loop = modalLoop;
			modalLoop = null;
			loop.exit();
		}
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
