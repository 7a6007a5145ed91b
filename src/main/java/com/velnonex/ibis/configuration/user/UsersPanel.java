/*
 * Swing panel that shows users and user groups in a tree on the left and a property sheet with the
 * selected entity's details on the right. The constructor builds the components and then calls
 * refresh(). refresh() saves the tree's state, reloads all entities from
 * UserConfigPanel.getUserList() with groups added before users, and restores that state, falling
 * back to the current user's node. Each tree selection change goes through TreeSelectionHandler to
 * updateAttributes, which fills the sheet from either the group or the user details builder. Queue
 * filter columns in user details get display names from language strings, or from
 * server-configured user-defined column names when no language string is set.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.UserConfigOptions;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class UsersPanel extends IBISJPanel {

  private static final IBISTracer TRACER = IBISTracer.getTracer(UsersPanel.class);

  private IBISJSplitPane splitPane;
  private UsersTree tree;
  private IBISPropertySheetPanel propertiesPanel;
  private GradientTitlePanel detailsTitle;

  /**
   * initializePanel must run before prepareComponent, because refresh reads and rebuilds the tree
   * that initializePanel creates.
   */
  public UsersPanel() {
    super();
    TRACER.debug("UsersPanel()");
    initializePanel();
    prepareComponent();
  }

  /**
   * prepares the UserManager, initiates the refresh of all GUI elements
   */
  private void prepareComponent() {
    refresh();
  }

  private void initializePanel() {

    setLayout(new BorderLayout());

    tree = new UsersTree();
    tree.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));

    // The listener sits on the selection model, so selections made by refresh (state restore,
    // showUserNode, showTreeNode) also refill the details panel.
    tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionHandler());

    TreeDecorator treeDecorator = new TreeDecorator(tree);
    // The status bar is shown only when the tree allows more than one selected node.
    treeDecorator.setShowStatusBar(!tree.isSingleSelection());

    detailsTitle = new GradientTitlePanel("");
    propertiesPanel = new IBISPropertySheetPanel();
    // Sorting is off so the sheet keeps the exact order in which getUserDetails and
    // getUserGroupDetails add properties.
    propertiesPanel.setSortingCategories(false);
    propertiesPanel.setSortingProperties(false);
    propertiesPanel.setToolBarVisible(false);
    propertiesPanel.setDescriptionVisible(false);
    propertiesPanel.setMode(0);
    propertiesPanel.setEditorRegistry(new PropertyViewerRegistry());

    IBISJPanel detailsPanel = new IBISJPanel(new BorderLayout());
    detailsPanel.add(detailsTitle, BorderLayout.NORTH);
    detailsPanel.add(propertiesPanel, BorderLayout.CENTER);

    IBISPropertySheetTable table = propertiesPanel.getTable();
    table.setPropertyNameRenderer(new I18nPropertyNameRenderer());
    table.setHeaderEnabled(true);
    // Column 0 holds the property name and column 1 its value, so the table must have at least two
    // columns when the headers are set.
    table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("userManager.tab.users.details.table.name"));
    table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("userManager.tab.users.details.table.value"));

    this.splitPane = IBISComponentFactory.createHorizontalSplitPane(treeDecorator, detailsPanel).withName("Split");
    // The initial divider position comes from the DividerLocationUsers workspace option;
    // getSplitPaneDividerLocation reports the current position.
    splitPane.setDividerLocation(WorkSpace.getIntegerProperty(UserConfigOptions.DividerLocationUsers));
    splitPane.setOpaque(false);

    add(splitPane, BorderLayout.CENTER);

    // Asks the tree to show the logged-in user's node while the panel is being built, before the
    // first refresh loads entities.
    getTree().showUserNode(CurrentUser.getName());
  }

  /**
   * Copies every map entry onto the entity through setAttr, in the map's iteration order; an empty
   * map leaves the entity unchanged.
   */
  public static void setDynamicUserGroupAttributes(IBISUserEntity userGroup, Map<String, String> additionalFields) {
    for (Map.Entry<String, String> additionalField : additionalFields.entrySet()) {
      String attrName = additionalField.getKey();
      String attrValue = additionalField.getValue();

      userGroup.setAttr(attrName, attrValue);
    }
  }

  /**
   * Same copy loop as setDynamicUserGroupAttributes, applied to a user entity.
   */
  public static void setDynamicUserAttributes(IBISUserEntity user, Map<String, String> additionalFields) {
    for (Map.Entry<String, String> additionalField : additionalFields.entrySet()) {
      String attrName = additionalField.getKey();
      String attrValue = additionalField.getValue();

      user.setAttr(attrName, attrValue);
    }
  }

  /**
   * Any exception thrown by the address check is turned into false instead of reaching the caller.
   */
  public static boolean validateEmail(String email) {
    boolean result = true;
    try {
      result = IBISUtilsHandler.isValidEmailAddress(email);
    } catch (Exception ex) {
      result = false;
    }
    return result;
  }

  private class TreeSelectionHandler implements TreeSelectionListener {

    @Override
    public void valueChanged(TreeSelectionEvent e) {
      // Reads the tree's current selection instead of the event's paths; when nothing is selected,
      // updateAttributes is not called and the previous details stay on screen.
      UserTreeNode selectedNode = getTree().getSelectedNode();
      if (selectedNode != null) {
        updateAttributes(selectedNode.getUserEntity());
      }
    }

  }

  /**
   * A group entity, a user entity and null each get their own title; null shows an empty property
   * array.
   */
  private void updateAttributes(IBISUserEntity userEntity) {
    TRACER.debug("updateAttributes(userEntity=" + userEntity + ")");
    if (userEntity != null) {
      if (userEntity.isGroup()) {
        detailsTitle.setTitle(BasePanel.getLangString("userManager.tab.users.details.title.usergroup"));
        propertiesPanel.setProperties(getUserGroupDetails(userEntity));
      } else {
        detailsTitle.setTitle(BasePanel.getLangString("userManager.tab.users.details.title.user"));
        propertiesPanel.setProperties(getUserDetails(userEntity));
      }
    } else {
      detailsTitle.setTitle(BasePanel.getLangString("userManager.tab.users.details.title.none"));
      propertiesPanel.setProperties(new IBISProperty[0]);
    }
    // After the property array is replaced, the sheet is laid out again and repainted so the new
    // rows appear.
    propertiesPanel.validate();
    propertiesPanel.invalidate();
    propertiesPanel.repaint();
  }

  public UsersTree getTree() {
    return tree;
  }

  public int getSplitPaneDividerLocation() {
    return splitPane.getDividerLocation();
  }

  /**
   * Returns all properties of the given user group.
   * 
   * @param userEntity
   *          The selected user group
   * @return All properties of the user group.
   */
  private IBISProperty[] getUserGroupDetails(IBISUserEntity userEntity) {
    List<IBISProperty> properties = new ArrayList<>();
    // The group's own name comes from getUserName and its parent group from getUserGroup.
    properties.add(new StringProperty(BasePanel.getLangString("UserGroup"), userEntity.getUserName()));
    properties.add(new StringProperty(BasePanel.getLangString("SuperUserGroup"), userEntity.getUserGroup()));
    properties.add(new StringProperty(BasePanel.getLangString("Email"), userEntity.getEmail()));

    // Server-defined group attributes follow the fixed rows in their configured order. Default
    // attributes are skipped because the fixed rows already show them.
    IBISProperty[] groupAttributes = ServerConfiguration.getGroupAttributes().getPropertyArray();
    for (IBISProperty groupAttribute : groupAttributes) {
      String attrName = groupAttribute.getName();
      // Only add attribute if it was not already added.
      if (!IBISUserEntity.isDefaultAttr(attrName)) {
        properties.add(new StringProperty(groupAttribute.getDisplayName(), userEntity.getAttr(attrName)));
      }
    }
    return properties.toArray(new IBISProperty[0]);
  }

  /**
   * Returns all properties of the given user.
   * 
   * @param userEntity
   *          The selected user
   * @return All properties of the user.
   */
  private IBISProperty[] getUserDetails(IBISUserEntity userEntity) {
    List<IBISProperty> properties = new ArrayList<>();
    properties.add(new StringProperty(BasePanel.getLangString("UserGroup"), userEntity.getUserGroup()));

    // Each additional group is shown as a child row named after the group, with an empty value.
    ListProperty additionalUserGroupsList = new ListProperty(BasePanel.getLangString("AdditionalUserGroups"));
    for (String additionalUserGroup : userEntity.getAdditionalUserGroups()) {
      additionalUserGroupsList.addProperty(new StringProperty(additionalUserGroup, ""));
    }
    properties.add(additionalUserGroupsList);
    
    // Maps each queue column id to its display name; looked up below for the filter rows.
    Map<String,String> namesCol = populateColumnsMap();
    ListProperty qmFilterList = new ListProperty(BasePanel.getLangString("ViewQMFilter"));
    // The column list and filter list are read in parallel: column i is paired with filter i, so
    // the filter list needs at least as many entries. A column id missing from namesCol gives a
    // row with a null name.
    if (null != userEntity.getColumnList() && !userEntity.getColumnList().isEmpty()) {
      for (int i = 0; i < userEntity.getColumnList().size(); i++) {
        qmFilterList.addProperty(new StringProperty(namesCol.get(userEntity.getColumnList().get(i)), userEntity.getFilterList().get(i)));
      }
    }
    properties.add(qmFilterList);
    properties.add(new StringProperty(BasePanel.getLangString("UserName"), userEntity.getUserName()));
    properties.add(new StringProperty(BasePanel.getLangString("Role"), userEntity.getRole()));
    properties.add(new StringProperty(BasePanel.getLangString("Email"), userEntity.getEmail()));
    // Process roles are listed only when the current user can use the "Task Generator" plugin;
    // each role is used as both row name and value.
    if(CurrentUser.canUsePlugin("Task Generator")){
      ListProperty processRolesList = new ListProperty(BasePanel.getLangString("ProcessRole"));
      for (String processRole : userEntity.getProcessRoles()) {
        processRolesList.addProperty(new StringProperty(processRole, processRole));
      }
      properties.add(processRolesList);
    }
    // Server-defined user attributes are appended last; default attributes are left out because
    // they already appear above.
    IBISProperty[] userAttributes = ServerConfiguration.getUserAttributes().getPropertyArray();
    for (IBISProperty userAttribute : userAttributes) {
      String attrName = userAttribute.getName();
      // Only add attribute if it was not already added.
      if (!IBISUserEntity.isDefaultAttr(attrName)) {
        properties.add(new StringProperty(userAttribute.getDisplayName(), userEntity.getAttr(attrName)));
      }
    }
    return properties.toArray(new IBISProperty[0]);
  }

  @Override
  public String getComponentName() {
    return "Users";
  }

  /**
   * Reloads the tree.
   * 
   */
  public void refresh() {
    TRACER.debug("refresh()");
    // The state is captured before loadTree, because loadTree deletes every node; restoring it
    // afterwards brings back the previous expansion and selection where matching nodes exist.
    final TreeState state = TreeUIUtil.saveTreeState(tree);
    loadTree();
    TreeUIUtil.restoreTreeState(tree, state);
    // Fallback order when restoring selects nothing: the current user's node first, then
    // showTreeNode.
    if (getTree().getSelectedNodeCount() == 0) {
      getTree().showUserNode(CurrentUser.getName());
      if (getTree().getSelectedNodeCount() == 0) {
        getTree().showTreeNode();
      }
    }
  }

  /**
   * Loads the user tree.
   */
  private void loadTree() {
    TRACER.debug("loadTree()");
    // Clearing both the model and the group collection keeps repeated refreshes from adding
    // duplicate nodes.
    getTree().getTreeModel().deleteAllNodes();
    getTree().getUserGroups().clear();
    List<IBISUserEntity> userAndGroups = UserConfigPanel.getUserList();
    // With no list, the method returns with the tree emptied and the model not reloaded.
    if (userAndGroups == null) {
      return;
    }

    List<IBISUserEntity> users = new ArrayList<IBISUserEntity>();
    List<IBISUserEntity> groups = new ArrayList<IBISUserEntity>();
    for (IBISUserEntity entity : userAndGroups) {
      if (entity != null) {
        // Null entries are skipped; entities are sorted into groups and users so that all groups
        // are added to the tree in one call before any user.
        if (UsersTree.isUserGroupEntity(entity)) {
          groups.add(entity);
        } else {
          users.add(entity);
        }
      }
    }
    // load the tree
    getTree().addUsersOrGroups(groups);
    getTree().addUsersOrGroups(users);

    getTree().getTreeModel().reload();
  }
  
  private Map<String,String> populateColumnsMap(){
    // Builds a map with one entry per queue table column id, each holding that column's display
    // name.
    String[] qmEntries = VelnonexQueueTableDef.columns();
    Map<String,String> mapProperty = getUserDefinedColumns();
    Map<String,String> map = new HashMap<>();
    for(String entry:qmEntries){
      map.put(entry, getColumnValues(entry, mapProperty));
      
    }
    return map;
  }
  
  private Map<String,String> getUserDefinedColumns() {
    MapProperty props = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault);
    Map<String,String> map = new HashMap<>();
    for (IBISProperty prop : props.getPropertyArray()) {
      String name = prop.getName();
      // The key is "is_userDefined" plus the name's last character, e.g. a property named
      // "QueueManager3" is stored under "is_userDefined3" with its string value.
      if (name.startsWith("QueueManager")) {
       map.put("is_userDefined" + name.substring(name.length()-1), prop.getStringValue());
      }
    }
    return map;
  }

  private String getColumnValues(Object value,Map<String,String> mapProperty) {
    // The column id is first looked up as a language string. Only when that is not set is the
    // user-defined name used, e.g. an untranslated "is_userDefined3" takes the value of
    // QueueManager3. The result is null when neither source has an entry.
    String columnName = BasePanel.getLangString((String)value);
    if(StringUtil.isNotSet(columnName)){
      columnName=mapProperty.get(value);
    }
    return columnName;
  }

}
