package com.velnonex.ibis.configuration.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * A panel for use in dialogs which have a title.
 */
public abstract class AbstractComplexTitledDialogPanel extends DialogPanel {

	private static final long serialVersionUID = 1L;
	private JPanel wrapperPanel;

	/**
	 * Creates a dialog content panel.
	 * @param layout the layout manager for this panel
	 */
	public AbstractComplexTitledDialogPanel(LayoutManager layout) {
		super(layout);
		setBorder(AbstractTitledDialogPanel.CONTENT_BORDER);
	}

	/**
	 * Returns a panel wrapping this panel, with a title panel built from
	 * the title component placed above it. The wrapper is created lazily.
	 */
	public JPanel getWrapperPanel() {
		// Built once and cached, so getTitleComponent is called only once. Adding this panel here
		// removes it from any earlier parent, so callers must place the wrapper instead of this
		// panel.
		if (wrapperPanel == null) {
			wrapperPanel = new JPanel(new BorderLayout());
			wrapperPanel.add(new TitlePanel(getTitleComponent()), BorderLayout.NORTH);
			wrapperPanel.add(this, BorderLayout.CENTER);
		}
		return wrapperPanel;
	}
	
	/**
	 * @return a component which is layed out in the title panel 
	 */
	protected abstract Component getTitleComponent(); 

	static public class TitlePanel extends JPanel {

		private static final long serialVersionUID = 1L;

		public TitlePanel(Component comp) {
			setLayout(new GridBagLayout());
			JSeparator separator = new JSeparator();
			separator.setUI(new BorderLikeSeparatorUI());
			// The title keeps its preferred size in column 0. The separator in column 1 takes all
			// the extra width and sits 3 pixels to the right of it.
			add(comp,
					new GridBagConstraints(0, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(separator,
					new GridBagConstraints(1, 0, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
		}

	}

	static class BorderLikeSeparatorUI extends BasicSeparatorUI {

		@Override
		protected void installDefaults(JSeparator s) {
			// The colours come from the panel background, so the line looks like an etched border.
			// Panel.background must be defined.
			Color bgColor = UIManager.getColor("Panel.background");
			s.setForeground(bgColor.darker());
			s.setBackground(bgColor.brighter());
			// installProperty leaves opacity unchanged if it was set explicitly on the separator.
			LookAndFeel.installProperty(s, "opaque", Boolean.FALSE);
		}
	}
}
