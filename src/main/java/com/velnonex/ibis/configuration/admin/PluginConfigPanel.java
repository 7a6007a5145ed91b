/*
 * Shows the installed plugins as a tree beside a read-only form with the selected plugin's
 * details, plus a helper that lists the licensed plugin names that can still be added. The
 * constructor runs initialize, which builds the widgets and the tree, and then prepareComponents,
 * which loads the tree, shows the first plugin and restores the splitter position. After that,
 * each tree selection reaches updatePluginAttributes through the tree's showDetailsForSelectedNode
 * hook. The tree is held in a static field, so every instance and pluginDataChanged read the most
 * recently built tree. savePanel writes the splitter position back under the same workspace key
 * that prepareComponents reads.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.PluginConfigOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 
 * This class shows the properties of
 * a selected plugin.
 */
public class PluginConfigPanel extends DialogPanel implements PluginCMDs, I_SupportsHelp {

  private static final IBISTracer Tracer = IBISTracer.getTracer(PluginConfigPanel.class);

  /**
   * Width passed to the component factory for every detail field. The name field later overrides
   * its column count with setColumns(20).
   */
  private static final int TEXT_FIELD_SIZE = 30;

  /**
   * Static, so it is shared by all instances: each new panel replaces it, and older panels then
   * read and refresh the newest tree.
   */
  private static PluginTreeData myPluginTree;

  private IBISJTextField myTextPluginName;
  private IBISJTextField myTextPluginGroup;
  private IBISJTextField myTextPluginClientClass;
  private IBISJTextField myTextPluginClientComment;
  private IBISJTextField myTextPluginServerClass;
  private IBISJTextField myTextPluginServerComment;
  private IBISJTextField myTextPluginImage;
  private IBISJTextField myTextComment;
  private IBISJTextField myTextUser;
  private IBISJTextField myTextLastUpdate;

  /**
   * Shows the selected plugin's icon, and falls back to myImageDefaultIcon when no plugin icon is
   * found.
   */
  private JLabel myImageButton;
  private ImageIcon myImageDefaultIcon;
  private IBISJSplitPane mainSplitPane;

  /**
   * Order matters: prepareComponents uses myPluginTree and mainSplitPane, and initialize creates
   * both.
   */
  public PluginConfigPanel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("PluginConfigPanel()");
    }
    initialize();
    prepareComponents();
  }

  /**
   * Adding plugins needs the current user's use right named "Plugin Manager".
   */
  public static boolean canAdd() {
    return CurrentUser.hasUseRight("Plugin Manager");
  }

  /**
   * {@inheritDoc}
   *
   * @see com.velnonex.ibis.configuration.help.I_SupportsHelp#getHelpIdentifier()
   */
  @Override
public String getHelpIdentifier() {
    return "Configuration.PluginManager";
  }

  /**
   * The whole build sits in one try block, so an exception is only logged and the panel keeps
   * whatever components were created before it.
   */
  private void initialize() {
    try {
      setLayout(new BorderLayout(10, 10));

      // This icon is the fallback that updatePluginAttributes resets to on every selection.
      String svgPath = SvgUtil.getSVGPath("60x40/colored/weisses_icon.svg");
      BufferedImage bufferedImage = ImageServer.getInstance().loadImageAsBufferedImage(svgPath);
      myImageDefaultIcon = new ImageIcon(bufferedImage);

      myImageButton = new JLabel();

      // The anonymous subclass links the two sides: the tree calls showDetailsForSelectedNode on
      // selection, and that call fills this panel's fields.
      myPluginTree = new PluginTreeData() {
        @Override
        public void showDetailsForSelectedNode(PluginTreeNode selectedNode) {
          PluginConfigPanel.this.updatePluginAttributes(selectedNode);
        }
      };

      // plugin name etc.
      myTextPluginName = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("PluginName");
      myTextPluginName.setColumns(20);
      myTextPluginName.setEditable(false);

      myTextPluginGroup = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("PluginGroup");
      myTextPluginGroup.setEditable(false);

      myTextPluginClientClass = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("ClientClass");
      myTextPluginClientClass.setEditable(false);

      myTextPluginClientComment = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("ClientComment");
      myTextPluginClientComment.setEditable(false);

      myTextPluginServerClass = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("ServerClass");
      myTextPluginServerClass.setEditable(false);

      myTextPluginServerComment = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("ServerComment");
      myTextPluginServerComment.setEditable(false);

      myTextPluginImage = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("PluginImage");
      myTextPluginImage.setEditable(false);

      myTextComment = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("TextComment");
      myTextComment.setEditable(false);

      myTextUser = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("TextUser");
      myTextUser.setEditable(false);

      myTextLastUpdate = IBISComponentFactory.createTextField("", TEXT_FIELD_SIZE).withName("LastUpdate");
      myTextLastUpdate.setEditable(false);

      // define layout
      GridBagConstraints firstCol = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 15, 10, 10), 0, 0);
      GridBagConstraints lastCol = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 15, 10, 10), 0, 0);

      JPanel panelPlugin = new JPanel(new GridBagLayout());
      panelPlugin.setBackground(Colors.backgroundColor);
      panelPlugin.add(new JLabel(getLangString("PluginName")), firstCol);
      panelPlugin.add(myTextPluginName, lastCol);
      panelPlugin.add(new JLabel(getLangString("PluginGroup")), firstCol);
      panelPlugin.add(myTextPluginGroup, lastCol);
      panelPlugin.add(new JLabel(getLangString("PluginClientClass")), firstCol);
      panelPlugin.add(myTextPluginClientClass, lastCol);
      panelPlugin.add(new JLabel(getLangString("PluginClientComment")), firstCol);
      panelPlugin.add(myTextPluginClientComment, lastCol);
      panelPlugin.add(new JLabel(getLangString("PluginServerClass")), firstCol);
      panelPlugin.add(myTextPluginServerClass, lastCol);
      panelPlugin.add(new JLabel(getLangString("PluginServerComment")), firstCol);
      panelPlugin.add(myTextPluginServerComment, lastCol);
      panelPlugin.add(new JLabel(getLangString("PluginImageName")), firstCol);
      // firstCol is used here instead of lastCol so that the icon label can take the last cell,
      // which gives this row three cells.
      panelPlugin.add(myTextPluginImage, firstCol);
      panelPlugin.add(myImageButton, lastCol);
      panelPlugin.add(new JLabel(getLangString("Comment")), firstCol);
      panelPlugin.add(myTextComment, lastCol);
      panelPlugin.add(new JLabel(getLangString("User")), firstCol);
      panelPlugin.add(myTextUser, lastCol);
      panelPlugin.add(new JLabel(getLangString("LastUpdate")), firstCol);
      panelPlugin.add(myTextLastUpdate, lastCol);

      // plugin scroll panel
      JScrollPane scrollPanePlugin = new JScrollPane();
      scrollPanePlugin.setBackground(Colors.backgroundColor);
      scrollPanePlugin.getViewport().add(panelPlugin, null);

      // plugin details
      JPanel pluginPanel = new JPanel(new BorderLayout());
      pluginPanel.add(scrollPanePlugin, BorderLayout.CENTER);

      // The tree, wrapped in a TreeDecorator, goes on the left side of the split and the
      // scrollable detail form on the right.
      mainSplitPane = IBISComponentFactory.createHorizontalSplitPane(new TreeDecorator(myPluginTree), pluginPanel).withName("Main");
      add(mainSplitPane, BorderLayout.CENTER);
    }
    catch (Exception ex) {
      Tracer.error("Exception during init ignored ...", ex);
    }
  }

  private void loadTree() {
    myPluginTree.refresh();
  }

  /**
   * Every field is cleared and the icon reset before anything is filled, so values from the
   * previous selection never stay behind. A null node leaves the form empty, and a node without
   * PluginData fills only the name and group.
   */
  void updatePluginAttributes(PluginTreeNode pluginTreeNode) {
    // reset the text fields
    myTextComment.setText("");
    myTextLastUpdate.setText("");
    myTextPluginClientClass.setText("");
    myTextPluginClientComment.setText("");
    myTextPluginGroup.setText("");
    myTextPluginImage.setText("");
    myTextPluginName.setText("");
    myTextPluginServerClass.setText("");
    myTextPluginServerComment.setText("");
    myTextUser.setText("");

    myImageButton.setIcon(myImageDefaultIcon);

    if (pluginTreeNode != null) {

      String myPluginName = pluginTreeNode.getPluginName();
      String myPluginGroup = pluginTreeNode.getPluginGroup();

      myTextPluginName.setText(myPluginName);
      myTextPluginGroup.setText(myPluginGroup);

      PluginData myPluginData = pluginTreeNode.getPluginData();

      if (myPluginData != null) {
        myTextPluginClientClass.setText(myPluginData.getClientJavaClass());
        myTextPluginClientComment.setText(myPluginData.getClientComment());
        myTextPluginServerClass.setText(myPluginData.getServerJavaClass());
        myTextPluginServerComment.setText(myPluginData.getServerComment());
        myTextPluginImage.setText(myPluginData.getImageName());
        myTextComment.setText(myPluginData.getPluginComment());
        // The last-update user is first looked up as a language key, and if that lookup yields an
        // unset string, the raw user value is shown instead.
        String pluginUser = getLangString(myPluginData.getLastUpdateUser());
        pluginUser = StringUtil.isNotSet(pluginUser) ? myPluginData.getLastUpdateUser() : pluginUser;
        myTextUser.setText(pluginUser);
        myTextLastUpdate.setText(myPluginData.getLastUpdateTime());

        // When no icon is found for the plugin, the default icon set above stays in place.
        ImageIcon imageIcon = ImageServer.getInstance().getImageIconForPluginChanged(myPluginData.getPluginName(), myPluginData.getImageName());

        if (imageIcon != null) {
          myImageButton.setIcon(imageIcon);
        }
      }
    }
  }
  
  /**
   * Builds the choices for a plugin name. A non-null currentPluginName is added first, so it is
   * offered even though it already exists. Each licensed name that is not a feature and not yet
   * known to PluginManager is then added. Example: current "Mail", licensed "beta", "Mail",
   * "Alpha", with "Mail" installed, gives [Alpha, beta, Mail].
   */
  public static List<String> getAvailablePluginNames(String currentPluginName) {
    List<String> result = new ArrayList<String>();
    License license = License.getInstance();
    
    if (currentPluginName != null) {
      result.add(currentPluginName);
    }
    
    for (String pluginName : license.getPluginList()) {
      if (!license.isFeature(pluginName) && !PluginManager.getInstance().existsPlugin(pluginName)) {
        result.add(pluginName);
      }
    }
    // The sort ignores case, so "beta" comes after "Alpha" even though lowercase letters sort
    // after uppercase ones in a plain string comparison.
    Collections.sort(result, new Comparator<String>() {
      @Override
	public int compare(String name1, String name2) {
        return name1.compareToIgnoreCase(name2);
      }
    });
    return result;
  }
  
  /**
   * Reads the static tree's flag, which becomes true only through setTreeDataChanged.
   */
  public boolean pluginDataChanged() {
    return myPluginTree.treeDataChanged();
  }

  
  /**
   * The tree must be loaded before getFirstPluginEntry can find anything. That method returns null
   * when the first group has no plugins, and the form then stays empty.
   */
  private void prepareComponents() {
    loadTree();
    updatePluginAttributes(myPluginTree.getFirstPluginEntry());
    // restore last divider location
    mainSplitPane.setDividerLocation(WorkSpace.getIntegerProperty(PluginConfigOptions.DividerLocationTreeAndEditor));
    myPluginTree.showTreeNode();
  }
  
  /**
   * Stores the current divider location in the workspace.
   */
    public void savePanel() {
    // Uses the same workspace key that prepareComponents reads, so the splitter opens where it was
    // left.
    WorkSpace.setIntegerProperty(PluginConfigOptions.DividerLocationTreeAndEditor, mainSplitPane.getDividerLocation());
  }

    @Override
	public String getComponentName() {
      return "PluginManager";
    }
}
