/*
 * Renders cells of PortletNewArchivesTable by looking up each row's PortletDeployedModule in the
 * table's model and choosing a font style from the module's flags. In the module-name column of
 * the new-archive table, archive description rows get a dedicated panel with a bold label. Every
 * other cell uses the default label renderer; it is bolded for marked modules and archive rows, or
 * italic for archive rows not deployed to the portal when pale rendering is on. Per-row checkboxes
 * are looked up from a map, and a dialog and a deploy listener are held through setters.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.admin.dialogs.PortletDeploymentDialog;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.portal.PortletDeployedModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class is the cell renderer for the PortletNewArchivesTable
 */
public class PortletNewArchivesCellRenderer extends DefaultTableCellRenderer implements ActionListener {

	public static final Icon EDIT_ICON = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT);
	
	private IBISJButton theDeployButton = IBISComponentFactory.createButton().withName("Deploy");
	
	private PortletDeploymentDialog dialog;	
	private boolean renderOfflineArchivesPale = false;
	private boolean renderNewArchiveTable = true;
	private final HashMap<Integer,JCheckBox> checkBoxes = new HashMap<Integer,JCheckBox> (50);
	private final HashMap<Integer, JPanel> actionButtonPanels = new HashMap<Integer, JPanel>(10);
	private ActionListener deployActionListener;
	
	
	@Override
	public Component getTableCellRendererComponent(final JTable theTable, final Object theValue, final boolean theIsSelected, final boolean theHasFocus,
													final int theRow, final int theColumn) {
		// The casts require the renderer to be installed on a PortletNewArchivesTable backed by a
		// PortletNewArchivesTableModel; any other table throws ClassCastException.
		PortletNewArchivesTableModel tm = (PortletNewArchivesTableModel) ((PortletNewArchivesTable) theTable).getModel();
		PortletDeployedModule pdm = tm.getRow(theRow);		
		JComponent ret = null;		
		if (theColumn == PortletNewArchivesTableModel.COLUMN_MODULE_NAME && renderNewArchiveTable && pdm.isArchiveDescrOnly()) {
			ArchiveNamePanel panel = new ArchiveNamePanel(new BorderLayout(), pdm.getArchiveName());
			JLabel archiveNameLabel = new JLabel((String) theValue);
			
			// Archive name (label in left part of table cell) in bold
			int fontChange = 1;
			Font f = archiveNameLabel.getFont();
			// OR-ing 1 (Font.BOLD) into the current style keeps any existing style and adds bold;
			// for example, plain 0 becomes 1.
			archiveNameLabel.setFont(f.deriveFont(f.getStyle() | fontChange));
			panel.add(archiveNameLabel, BorderLayout.WEST);
			
			// rename icon
			JLabel renameLabel = new JLabel();
			renameLabel.setIcon(EDIT_ICON);
			renameLabel.setToolTipText(BasePanel.getLangString("DeployPortletDialogPoolButtonRename"));
			ret = panel;
		}
		else {
			Component cell = super.getTableCellRendererComponent(theTable, theValue, theIsSelected, theHasFocus, theRow, theColumn);
			// String values get a module dependent font style
			if (theValue instanceof String) {
				// marked modules are rendered in bold
				if (pdm.isMarked()) {
					// Marked is checked first, so a marked archive row is bold even when pale
					// rendering would otherwise make it italic.
					int fontChange = 1;
					Font f = cell.getFont();
					cell.setFont(f.deriveFont(f.getStyle() | fontChange));
				}
				// archive descriptions in bold, or italic if offline and pale rendering is on
				else if (pdm.isArchiveDescrOnly()) {
					int fontChange = 1;
					if (!pdm.isDeployedToPortal() && renderOfflineArchivesPale) {
						// 2 is Font.ITALIC, so OR-ing it onto a plain style gives italic instead
						// of bold for offline archives: 0 | 2 = 2.
						fontChange = 2;
					}
					Font f = cell.getFont();
					cell.setFont(f.deriveFont(f.getStyle() | fontChange));
				}
			}
			// The cast holds because the default renderer is itself a JLabel and therefore a
			// JComponent.
			ret = (JComponent) cell;
		}
		return ret;
	}
	
	
	/**
	 * @param theDialog the dialog to set
	 */
	public void setDialog(final PortletDeploymentDialog theDialog) {
		dialog = theDialog;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	
	public JCheckBox getCheckBox(final int theRow) {
		// Outside the new-archive table there are no checkboxes, so null is returned. Otherwise
		// the box cached for that row is returned, or null if none was stored.
		if (!renderNewArchiveTable) {
			return null;
		}
		JCheckBox ret = null;
		if (checkBoxes.containsKey(theRow)) {
			ret = checkBoxes.get(theRow);
		}
		return ret;
	}
	
	
	/**
	 * Panel for the archive-name cell that can show a rename icon's tooltip when the pointer is
	 * over the icon's area.
	 */
	public class ArchiveNamePanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		private JLabel renameLabel;
		
		public ArchiveNamePanel(LayoutManager theLayout, String theArchiveName) {
			super(theLayout);
		}
		
		/**
		 * Add the renameLabel after all other components have been added.
		 * @param theIconLabel
		 * @param theOrientation
		 */
		public void addRenameLabel(JLabel theIconLabel, String theOrientation) {
			renameLabel = theIconLabel;
			super.add(theIconLabel, theOrientation);
		}
		
		@Override
		public String getToolTipText(MouseEvent theMouseEvent) {
			// Until addRenameLabel has stored a label there is no icon to hit-test, so no tooltip
			// is shown.
			if (renameLabel == null) {
				return null;
			}
			Component[] comps = this.getComponents();
			if (comps != null && comps.length > 0) {
				// The icon is taken to sit at the panel's right edge. With a panel 200 wide and an
				// icon 16 wide, any x above 184 shows the icon's tooltip.
				if (theMouseEvent.getX() > (this.getWidth()-renameLabel.getWidth())) {
					return renameLabel.getToolTipText();
				}
			}
			// Elsewhere the panel's own tooltip text is used.
			return super.getToolTipText();
		}
	}


	public ActionListener getDeployActionListener() {
		return deployActionListener;
	}


	public void setDeployActionListener(ActionListener theDeployActionListener) {
		deployActionListener = theDeployActionListener;
	}
}
