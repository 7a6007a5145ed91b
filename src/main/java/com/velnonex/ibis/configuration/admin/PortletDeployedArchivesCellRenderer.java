/*
 * Renders the rows of the deployed-archives table, whose row objects are PortletDeployedModule
 * entries taken from PortletDeployedArchivesTableModel. Column 3 is an action column: archive-only
 * rows that are not BPC modules, and BPC module instances, get a panel of download, redeploy and
 * undeploy buttons that is built once per row and cached, while other rows get an empty label
 * there. The other columns use the default renderer, with bold or italic text for marked rows and
 * archive rows. The table's editor fetches the same cached panels through getTheActionButtons.
 * Panels copy the listeners that are set when they are built, so the three listeners must be set
 * before any panel is first drawn.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.admin.dialogs.PortletDeploymentDialog;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.portal.PortletDeployedModule;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PortletDeployedArchivesCellRenderer extends DefaultTableCellRenderer implements ActionListener {

    /**
     * The icons are loaded once, when the class is initialized.
     */
    public static final Icon DEPLOY_ICON = ImageServer.getInstance().getImageIcon(
            "14x14/colored/taskgenerator-toolbar_web_14.png");
    public static final Icon UNDEPLOY_ICON = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16);
    public static final Icon REDEPLOY_ICON = ImageServer.getInstance().getImageIcon(IconConstants.TOOLBAR_UNDO);
    public static final Icon EDIT_ICON = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT);
    public static final Icon OPEN_ICON = ImageServer.getInstance().getImageIcon(
            "16x16/colored/context-menu_external_16.png");
    private IBISJButton theDeployButton = IBISComponentFactory.createButton().withName("Deploy");
    
    private PortletDeploymentDialog dialog;

    /**
     * When true, archive rows that are not deployed to the portal are drawn in italic instead of
     * bold.
     */
    private boolean renderOfflineArchivesPale = false;

    /**
     * Keyed by row index. A cached panel is rebuilt when the module at that index changes.
     */
    private final HashMap<Integer, JCheckBox> checkBoxes = new HashMap<Integer, JCheckBox>(50);
    /**
     * Keeps the module each cached panel was built for, so that a different module at the same row
     * index can be detected.
     */
    private final HashMap<Integer, JPanel> actionButtonPanels = new HashMap<Integer, JPanel>(10);
    private final HashMap<Integer, PortletDeployedModule> actionButtonModules = new HashMap<Integer, PortletDeployedModule>(10);
    
    private ActionListener redeployActionListener;
    private ActionListener undeployActionListener;
	private ActionListener downloadActionListener;


    @Override
    public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theIsSelected, boolean theHasFocus, int theRow, int theColumn) {

        JComponent ret = null;

        @SuppressWarnings("unchecked")
        PortletDeployedArchivesTableModel tm = (PortletDeployedArchivesTableModel) ((PortletDeployedArchivesTable) theTable).getModel();
        PortletDeployedModule pdm = tm.getRow(theRow);
        
        if (theColumn == 3) {
            // && binds tighter than ||, so this reads as (archive-only and not a BPC module) or a
            // BPC module instance.
            if (pdm.isArchiveDescrOnly() && !pdm.isBPCModule() || pdm.isBPCModuleInstance()) {
                // action button panels are created per row and module and cached
                if (!actionButtonPanels.containsKey(theRow) || actionButtonModules.get(theRow) != pdm) {
                    JPanel panel = null;
                            // The grid has room for three buttons; the icon width passed here only
                            // seeds the tooltip lookup in ButtonPanel.
                            panel = new ButtonPanel(new GridLayout(1, 3), pdm.getArchiveName(), OPEN_ICON.getIconWidth());
                    
                        IBISJButton theDownloadButton = IBISComponentFactory.createButton().withName("Download");
                        theDownloadButton.setIcon(OPEN_ICON);
                        theDownloadButton.setBorderPainted(false);
                        // The listener is read at this moment, so a listener set later never
                        // reaches buttons that are already cached; if none is set yet, the button
                        // is built without one.
                        theDownloadButton.addActionListener(downloadActionListener);                        
                        String downloadToolTip = BasePanel.getLangString("DeployPortletDialogPoolButtonWarDownload", new String[] {pdm.getArchiveName()});
                        theDownloadButton.setToolTipText(downloadToolTip);
                           
                        IBISJButton theRedeployButton = new PortletReDeploymentButton("Redeploy", pdm.getBpcModuleInstanceId(),
                                    pdm.getBpcModuleInstanceType(), pdm.getBpcModuleName(), pdm.getUuid());
                        theRedeployButton.setIcon(REDEPLOY_ICON);
                        theRedeployButton.setBorderPainted(false);
                        theRedeployButton.addActionListener(redeployActionListener);
                        String redeployToolTip = BasePanel.getLangString("DeployPortletDialogPoolButtonReset", new String[] {pdm.getArchiveName()});
                        theRedeployButton.setToolTipText(redeployToolTip);

                        IBISJButton theUndeployButton = new PortletDeploymentButton("Undeploy", pdm.getBpcModuleInstanceId(),
                                    pdm.getBpcModuleInstanceType());
                        theUndeployButton.setIcon(UNDEPLOY_ICON);
                        theUndeployButton.setBorderPainted(false);
                        theUndeployButton.addActionListener(undeployActionListener);
                        theUndeployButton.setOpaque(true);
                        String undeployToolTip = BasePanel.getLangString("DeployPortletDialogPoolButtonUndeploy", new String[] {pdm.getArchiveName()});
                        theUndeployButton.setToolTipText(undeployToolTip);
                            // Rows named "Process Instances", ignoring case, get no download
                            // button, which leaves two buttons: redeploy and undeploy.
                            if (!"Process Instances".equalsIgnoreCase(pdm.getArchiveName())) {
                            	((ButtonPanel) panel).addButton(theDownloadButton);
                            }
                        ((ButtonPanel) panel).addButton(theRedeployButton);
                        ((ButtonPanel) panel).addButton(theUndeployButton);
                        
                    actionButtonPanels.put(Integer.valueOf(theRow), panel);
                    actionButtonModules.put(Integer.valueOf(theRow), pdm);
                } 
                ret = actionButtonPanels.get(Integer.valueOf(theRow));
            } else {
                // In column 3, any other row shows an empty label, and nothing is cached for it.
                ret = new JLabel("");
            }
        } else {
            Component cell = super.getTableCellRendererComponent(theTable, theValue, theIsSelected, theHasFocus, theRow, theColumn);

            // Emphasize marked rows and archive rows
            if (theValue instanceof String) {
                if (pdm.isMarked()) {
                    Font f = cell.getFont();
                    // The style is ORed into the current font style, so an existing italic stays
                    // and bold is added to it.
                    cell.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                } else if (pdm.isArchiveDescrOnly()) {
                    int fontChange = Font.BOLD;
                    if (!pdm.isDeployedToPortal() && renderOfflineArchivesPale) {
                        fontChange = Font.ITALIC;
                    }
                    Font f = cell.getFont();
                    cell.setFont(f.deriveFont(f.getStyle() | fontChange));
                }
            }

            ret = (JComponent) cell;
        }
        
        if (pdm.isArchiveDescrOnly()) {
        }

        return ret;
    }

    public void setDialog(PortletDeploymentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    public boolean isRenderOfflineArchivesPale() {
        return renderOfflineArchivesPale;
    }

    public void setRenderOfflineArchivesPale(boolean renderOfflineArchivesPale) {
        this.renderOfflineArchivesPale = renderOfflineArchivesPale;
    }

    /**
     * Returns the panel that rendering cached, or null if column 3 of that row has not yet been
     * drawn as a button panel.
     */
    public JPanel getTheActionButtons(int theRow) {
        if (actionButtonPanels.containsKey(Integer.valueOf(theRow))) {
            return actionButtonPanels.get(Integer.valueOf(theRow));
        }

        return null;
    }

    public void setTheDeployButton(IBISJButton theDeployButton) {
        this.theDeployButton = theDeployButton;
    }

    public JCheckBox getCheckBox(int theRow) {
        return null;
    }

    /**
     * Lays out the row's action buttons side by side and reports the tooltip of the button under
     * the mouse, because a rendered cell's buttons do not receive their own mouse events.
     */
    public class ButtonPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private List<JButton> buttons = new ArrayList<JButton>();
        private int width;
        
        public ButtonPanel(LayoutManager layout, String archiveName, int width) {
            super(layout);
            this.width = width;
        }
        
        public void addButton(JButton button) {
            buttons.add(button);
            super.add(button);
        }
        
        
        @Override
        public String getToolTipText(MouseEvent e) {
           Component[] comps = getComponents();
            if (comps != null && comps.length > 0) {
                // The slot width is read again from the first button's current width on each call,
                // and it replaces the icon width given at construction.
                width = ((JButton) comps[0]).getWidth();
                // With buttons 20 pixels wide, x = 45 gives index 2; if there are only two
                // buttons, that index is clamped to the last one, index 1.
                int buttonNr = e.getX() / width;
                if (buttonNr >= comps.length) {
                    buttonNr = comps.length -1;
                }
                JButton theButton = (JButton) comps[buttonNr];
                return theButton.getToolTipText();
            }
            return super.getToolTipText();
        }
    }

    /**
     * Shows an archive name next to a rename icon label, and reports the label's tooltip only when
     * the mouse is over the rightmost strip, which is as wide as the label.
     */
    public class ArchiveNamePanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private JLabel renameLabel;

        public ArchiveNamePanel(LayoutManager layout) {
            super(layout);
        }
        
        public void addRenameLabel(JLabel iconLabel, String orientation) {
            renameLabel = iconLabel;
            super.add(iconLabel, orientation);
        }        
        
        @Override
        public String getToolTipText(MouseEvent e) {
           // Without a rename label, the panel has no tooltip at all.
           if(renameLabel == null) {
               return null;
           }
           Component[] comps = getComponents();
            if (comps != null && comps.length > 0) {
                // For a 200-pixel panel with a 16-pixel label, any x above 184 selects the label's
                // tooltip; elsewhere the panel's own tooltip is used.
                if (e.getX() >  getWidth() - renameLabel.getWidth()) { 
                return renameLabel.getToolTipText();
                }
            }
            return super.getToolTipText();
        }
    }

    /**
     * @param redeployListener the redeployActionListener to set
     */
    public void setRedeployActionListener(ActionListener redeployListener) {
        this.redeployActionListener = redeployListener;
    }

    /**
     * @return the redeployActionListener
     */
    public ActionListener getRedeployActionListener() {
        return redeployActionListener;
    }

    /**
     * @param undeployActionListener the undeployActionListener to set
     */
    public void setUndeployActionListener(ActionListener undeployActionListener) {
        this.undeployActionListener = undeployActionListener;
    }

    /**
     * @return the undeployActionListener
     */
    public ActionListener getUndeployActionListener() {
        return undeployActionListener;
    }

	/**
	 * @return the downloadActionListener
	 */
	public ActionListener getDownloadActionListener() {
		return downloadActionListener;
	}

	/**
	 * @param downloadActionListener the downloadActionListener to set
	 */
	public void setDownloadActionListener(ActionListener downloadActionListener) {
		this.downloadActionListener = downloadActionListener;
	}

}
