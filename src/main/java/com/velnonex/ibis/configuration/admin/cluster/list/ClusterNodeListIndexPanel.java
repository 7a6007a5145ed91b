/*
 * Draws one cluster node as a clickable row: a status icon, the node name and a remove button that
 * only shows while the node is offline. The panel registers itself as a change listener on its
 * NodeListItem, so each status or node change goes through stateChanged to dataToPanel, which
 * redraws colours, border, title and icon on the event dispatch thread. Clicks ask the
 * ClusterStatusPanel to open or close the node's details, and the remove button asks it to drop
 * the node after a yes/no question. The selected flag is only changed through setSelected, and it
 * only affects the look while the node is not offline.
 */
package com.velnonex.ibis.configuration.admin.cluster.list;

import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.cluster.data.Node;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClusterNodeListIndexPanel
        extends JPanel
        implements ChangeListener{

    private static final long serialVersionUID = 1L;

    private JLabel titleLabel;
    private JLabel statusIconLabel;
    private ClusterStatusPanel clusterSatusPanel;
    private NodeListItem node;
    private JButton removeButton;

    /**
     * Selection flag read by dataToPanel and the click handler; it changes only through
     * setSelected, not through clicks on this panel.
     */
    private boolean selected;

    /**
     * The colours are read once from the look-and-feel defaults when the class loads and are
     * shared by every row.
     */
    private static final UIDefaults UI_DEFAULTS = UIManager.getDefaults();
    private static final Color BACK_SEL_COL = UI_DEFAULTS.getColor("List.selectionBackground");
    private static final Color BACK_DE_SEL_COL = UI_DEFAULTS.getColor("Panel.background");
    private static final Color FG_SEL_COL = UI_DEFAULTS.getColor("List.selectionForeground");
    private static final Color FG_DE_SEL_COL = UI_DEFAULTS.getColor("Panel.foreground");

    /**
     * Creates an instance.
     * @param theNode The {@link NodeListItem} to use.
     * @param clusterSatusPanel The {@link ClusterStatusPanel} for the corresponding cluster.
     */
    public ClusterNodeListIndexPanel(NodeListItem theNode, ClusterStatusPanel clusterSatusPanel) {
        node = theNode;
        // Registering here makes every later setStatus or setNode on the item redraw this row
        // through stateChanged.
        node.addNodeChangeListener(this);
        this.clusterSatusPanel = clusterSatusPanel;
        setLayout(new GridBagLayout());
        initComponents();
        // changed is true so the first pass also fills in the title, status icon and remove button
        // visibility, not only the colours.
        dataToPanel(false,true);
    }

    /**
     * Initialize the components.
     */
    private void initComponents() {

        this.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        // Column 2 holds the remove button; it starts hidden and dataToPanel shows it only for an
        // offline node.
        removeButton = new JButton(getRemoveNodeAction());
        removeButton.setPreferredSize(new Dimension(17,17));
        removeButton.setBorderPainted(false);
        removeButton.setContentAreaFilled(false);
        removeButton.setVisible(false);

        add(removeButton,
                new GridBagConstraints(2, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0,5,0,5),
                        0, 0));

        titleLabel = new JLabel(getTitle());
        // Column 1 has weightx 1, so the title takes up all spare width and pushes the button to
        // the right edge.
        add(titleLabel,
                new GridBagConstraints(1, 0, 1, 1, 1, 1,
                        GridBagConstraints.BELOW_BASELINE_LEADING, GridBagConstraints.NONE,
                        new Insets(0,15,0,5),
                        0, 0));

        statusIconLabel = new JLabel(getStatusIcon());
        add(statusIconLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE,
                        new Insets(2,5,2,5),
                        0, 0));

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // An offline node opens nothing, so its row never leads to node details.
                if(Node.Status.OFFLINE.equals(node.getStatus())) {
                    // if the node is offline -> display no information and return
                    return;
                } else {
                    // A selected row closes its details and an unselected one opens them; the flag
                    // itself is updated later through setSelected.
                    if(isSelected()) {
                        clusterSatusPanel.closeNodeInformation(node.getNodeName().getName());
                    } else {
                        clusterSatusPanel.displayNodeInformation(node);
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                // Hover only changes the border colour; changed is false, so title and icon are
                // left alone.
                dataToPanel(true, false);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                dataToPanel(false, false);
            }
        });
    }

    /**
     * Reloads the panels data.
     */
    private void dataToPanel(final boolean mouseOver, final boolean changed){
        // Keeps a reference to the panel because inside the Runnable "this" would be the Runnable
        // itself.
        final ClusterNodeListIndexPanel cnlip = this;
        // Deferring the work puts all Swing changes on the event dispatch thread, even when a
        // status change comes from another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The selected look needs both the flag and a node that is not offline; for
                // example a selected node set to OFFLINE is drawn with the raised, deselected
                // look.
                if(cnlip.isSelected() && !Node.Status.OFFLINE.equals(node.getStatus())){
                    if(mouseOver) {
                        cnlip.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED, BACK_SEL_COL, BACK_SEL_COL.darker()));
                    } else {
                        cnlip.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
                    }

                    cnlip.setBackground(BACK_SEL_COL);
                    cnlip.setForeground(FG_SEL_COL);
                    cnlip.titleLabel.setForeground(FG_SEL_COL);
                } else {
                    if(mouseOver) {
                        cnlip.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED, BACK_DE_SEL_COL, BACK_DE_SEL_COL.darker()));
                    } else {
                        cnlip.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
                    }

                    cnlip.setBackground(BACK_DE_SEL_COL);
                    cnlip.setForeground(FG_DE_SEL_COL);
                    cnlip.titleLabel.setForeground(FG_DE_SEL_COL);
                }

                // Text, icon and button are rebuilt only on real changes, so mouse enter and exit
                // cost no icon lookups.
                if(changed) {
                    cnlip.titleLabel.setText(getTitle());
                    cnlip.statusIconLabel.setIcon(getStatusIcon());
                    if(Node.Status.OFFLINE.equals(node.getStatus())) {
                        cnlip.removeButton.setVisible(true);
                    } else {
                        cnlip.removeButton.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Generate the title of the panel.
     * @return The title of the panel.
     */
    private String getTitle() {
        // With no node the title is null and the label stays empty.
        if(node == null) return null;
        return node.getNodeName().getName();
    }

    /**
     * Returns the status icon.
     * @return The status icon.
     */
    private ImageIcon getStatusIcon() {
        // A missing node or status uses the same stopped icon as OFFLINE.
        if(node == null
                || node.getStatus() == null) {
            return ImageServer.getInstance().getImageIcon("20x20/colored/server_stopped_20.png");
        }

        switch (node.getStatus()) {
        case ACTIVE:
            return ImageServer.getInstance().getImageIcon("20x20/colored/server_run_20.png");
        case MAINTENANCE:
            return ImageServer.getInstance().getImageIcon("20x20/colored/server_configuration_20.png");
        case OFFLINE:
            return ImageServer.getInstance().getImageIcon("20x20/colored/server_stopped_20.png");
        default:
            return ImageServer.getInstance().getImageIcon("20x20/colored/server_stopped_20.png");
        }
    }

    /**
     * Returns the remove node action.
     * @return The remove node action.
     */
    private Action getRemoveNodeAction() {
        ImageIcon closeIcon = ImageServer.getInstance().getImageIcon("15x15/colored/bullet_close-window_15.png");

        // A null name with an icon gives a button that shows only the icon.
        return new AbstractAction(null, closeIcon) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                String question = BasePanel.getLangString("ClusterManager.nodeList.remove", new String[]{node.getNodeName().getName()});
                int result = IBISMessage.getInstance().showQuestion(question, JOptionPane.YES_NO_OPTION);
                // The node is removed only on an explicit yes; no or closing the dialog leaves the
                // list unchanged.
                if(result == JOptionPane.YES_OPTION) {
                    clusterSatusPanel.removeClusterNodeByName(node.getNodeName().getName());
                }
            }
        };
    }

    /**
     * Returns the node list item.
     * @return The node list item.
     */
    public final NodeListItem getNodeListItem() {
        return node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        dataToPanel(false, true);
    }

    /**
     * Returns if the panel is selected.
     * @return <code>true</code> if the panel is selected, otherwise <code>false</code>.
     */
    public final boolean isSelected() {
        return selected;
    }

    /**
     * Sets the panel selected.
     * @param isSelected <code>true</code> if the panel is selected, otherwise <code>false</code>.
     */
    public final void setSelected(boolean isSelected) {
        this.selected = isSelected;
        // Passing through stateChanged redraws with changed set to true, so the row matches the
        // new flag right away.
        stateChanged(new ChangeEvent(node));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void paintComponent(Graphics g) {

        // A transparent panel skips the gradient and uses the normal painting.
        if (!isOpaque()) {
            super.paintComponent(g);
            return;
        }

        Graphics2D g2d = (Graphics2D) g;
        int w = getWidth();
        int h = getHeight();

        // Vertical gradient from a brighter form of the background at the top to the plain
        // background at the bottom edge.
        GradientPaint gp =
                new GradientPaint(0, 0, getBackground().brighter(),
                        0, h, getBackground());

        g2d.setPaint(gp);
        g2d.fillRect(0, 0, w, h);
        // Being briefly transparent stops super.paintComponent from filling the background over
        // the gradient; opacity is turned back on so the next paint takes the gradient path again.
        setOpaque(false);
        super.paintComponent(g);
        setOpaque(true);
    }

}
