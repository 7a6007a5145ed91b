/*
 * Frame that behaves like a dialog. It stores an owner window and can disable that owner while a
 * busy frame is shown. When a modal frame is shown on the event dispatch thread, it enters a
 * secondary event loop, so setVisible(true) waits until setVisible(false) or dispose calls
 * release. release is the one place that undoes both effects, so hiding and disposing in either
 * order restore the owner only once. Closing from the window decoration goes through closeWindow
 * and then closeDialog, which subclasses can override.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A frame that acts as a dialog of an owner window: it keeps its owner, and when modal,
 * {@link #setVisible(boolean) setVisible(true)} returns only after the frame was hidden again.
 * A busy frame blocks its owner while it is shown, unless the busy state is hidden. Closing the
 * window calls {@link #closeWindow(WindowEvent)}.
 */
public class IBISJFrame extends JFrame implements I_IBISComponent, I_SupportsHelp {

	private final Window owner;
	private final boolean modal;
	private final boolean busy;
	/**
	 * Read only at the moment the frame is shown, so changing it while the frame is visible does
	 * not change the current blocking.
	 */
	private boolean busyHidden;
	private String componentName = "";
	/**
	 * Set while a modal setVisible(true) is waiting. release clears it before exiting, so the loop
	 * is left only once.
	 */
	private SecondaryLoop modalLoop;
	/**
	 * Records that this frame disabled the owner, so release re-enables the owner only if this
	 * frame disabled it.
	 */
	private boolean ownerBlocked;

	public IBISJFrame(Frame owner, boolean modal) {
		this(owner, modal, false, false);
	}

	public IBISJFrame(Dialog owner, boolean modal) {
		this((Window) owner, modal, false, false);
	}

	/**
	 * @param owner a component in the owner window, or null
	 */
	public IBISJFrame(Component owner, boolean modal) {
		// A Window is used as it is; any other component gives the window that contains it, which
		// is null if there is none.
		this(owner == null ? null : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner),
				modal, false, false);
	}

	/**
	 * Creates a frame that shows the given content under the title.
	 */
	public IBISJFrame(Frame owner, Component content, String title, boolean modal) {
		this((Window) owner, modal, false, false);
		setTitle(title);
		getContentPane().add(content);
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
		// Icons are copied only from a Frame owner; with a Dialog owner the frame keeps its
		// default icons.
		if (owner instanceof Frame) {
			setIconImages(owner.getIconImages());
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeWindow(e);
			}
		});
	}

	/**
	 * Called when the user closes the window; closes the frame.
	 */
	protected void closeWindow(WindowEvent windowEvent) {
		closeDialog();
	}

	/**
	 * Hides the frame and releases its resources.
	 */
	protected void closeDialog() {
		setVisible(false);
		dispose();
	}

	/**
	 * Shows the frame; for a modal frame this returns when the frame was closed.
	 */
	public void saveAndShowFrame() {
		setVisible(true);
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
		// When the state does not change, the call goes to super unchanged, so showing the frame
		// again neither blocks the owner again nor enters a second loop.
		if (visible == isVisible()) {
			super.setVisible(visible);
			return;
		}
		if (visible) {
			if (busy && !busyHidden && owner != null) {
				// The owner is disabled before the frame becomes visible.
				owner.setEnabled(false);
				ownerBlocked = true;
			}
			super.setVisible(true);
			// Off the event dispatch thread no loop is entered, and setVisible returns at once
			// even for a modal frame.
			if (modal && SwingUtilities.isEventDispatchThread()) {
				SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				modalLoop = loop;
				// enter blocks here while events keep being dispatched, until release calls exit.
				loop.enter();
			}
		} else {
			// Released before hiding, so the owner is enabled again when the frame disappears.
			release();
			super.setVisible(false);
		}
	}

	@Override
	public void dispose() {
		// Disposing without hiding first still frees the owner and ends a modal show that is
		// waiting.
		release();
		super.dispose();
	}

	/** Gives the owner back and ends the wait of a modal setVisible(true). */
	private void release() {
		if (ownerBlocked) {
			ownerBlocked = false;
			owner.setEnabled(true);
			// Also brings the owner to the front once it is enabled again.
			owner.toFront();
		}
		if (modalLoop != null) {
			SecondaryLoop loop = modalLoop;
			modalLoop = null;
			loop.exit();
		}
	}

	/**
	 * @return the help identifier of the first component in the content pane that has one
	 */
	@Override
	public String getHelpIdentifier() {
		return getHelpIdentifier(getContentPane().getComponents());
	}

	private static String getHelpIdentifier(Component[] components) {
		for (Component component : components) {
			// A component that supports help answers directly, even with an empty identifier; only
			// the search inside containers skips empty results.
			if (component instanceof I_SupportsHelp) {
				return ((I_SupportsHelp) component).getHelpIdentifier();
			}
			if (component instanceof Container) {
				String helpID = getHelpIdentifier(((Container) component).getComponents());
				if (StringUtil.isSet(helpID)) {
					return helpID;
				}
			}
		}
		// Returns an empty string, not null, when no component has an identifier.
		return "";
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
