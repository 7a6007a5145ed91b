package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.IBISPagingMenu;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.CompositeTool;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class AbstractToolsPane extends JPanel implements ObservationObserver {

    private final ToolButtonContainer toolButtonsContainer;

    /**
     * This component is used to place the {@link #toolButtonPane} in often to the {@link
     * AbstractToolsPane}.
     */
    private JComponent contentComponent;

    /**
     * A {@link ToolButtonPane} containing {@link ToolButtonGroup} which themselves containing
     * {@link ToolButtonContainer.ToolButton}.
     */
    private ToolButtonPane toolButtonPane;

    public AbstractToolsPane(DrawSurface drawSurface)
    {
      super(new BorderLayout());
      // This abstract hook runs inside the superclass constructor, before any subclass field
      // initializers, so implementations must not rely on the subclass's own instance fields.
      this.toolButtonsContainer = createToolButtonContainer(drawSurface);
      // Minimum size is 80 pixels wide and 100 high.
      this.setMinimumSize(new Dimension(80, 100));
      // This must follow the container assignment, because setContent looks up buttons through
      // toolButtonsContainer. getLastUsedProfile also runs before subclass fields are initialized.
      this.setContent(getLastUsedProfile());
      ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }

    /**
     * @return the used container with all the available {@link ToolButtonContainer.ToolButton}s
     */
    public ToolButtonContainer getToolButtonsContainer() {
        return this.toolButtonsContainer;
    }

    @Override
    public void eventOccurred( final String subject, Object sender ) {
      // Objects.equals tolerates a null subject. The tools are uninstalled before the pane stops
      // listening.
      if ( Objects.equals(subject, "TOOLSET_DESTRUCTOR") ) {
        this.toolButtonsContainer.uninstallTools();
        ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);
      }
    }

    // --------------------------------
    // abstract methods
    // --------------------------------

    /**
     * Called in the constructor of {@link AbstractToolsPane}. This method should be overwritten to
     * create the correct and currently necessary {@link ToolButtonContainer} with all the created
     * {@link ToolButtonContainer.ToolButton} containing the correct {@link Tool} instances.
     * 
     * @param drawSurface
     * @return
     */
    protected abstract ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface);

    /**
     * Should return either the recently used {@link ToolProfilesManager.ToolProfile} of the current
     * tool pane or a new created {@link ToolProfilesManager.ToolProfile} representing the whole pane
     * itself.
     *
     * @return the recently used tool profile of the current tool pane or a new created
     *         tool profile representing the whole pane itself.
     */
    abstract public ToolProfilesManager.ToolProfile getLastUsedProfile();

    // --------------------------------
    // methods
    // --------------------------------

    /**
     * This method allows the tool profiles to obtain a given tool button out of the
     * container of tool buttons.
     *
     * @param tool
     *            The descriptive instance of a tool button to be obtained.
     * @return The instance of the tool button of the given tool
     */
    protected ToolButtonContainer.ToolButton getToolButton(final ToolProfilesManager.Tool tool) {
        return getToolButtonsContainer().getToolButton(tool);
    }

    /**
     * Rebuilds the whole content from the profile each call: a new ToolButtonPane, new groups, and
     * a new scroll pane that replaces the old one at CENTER.
     */
    public void setContent(final ToolProfilesManager.ToolProfile profile)
    {
      final List<ToolButtonGroup> newToolButtonGroups = createToolButtonGroups(profile);
      this.toolButtonPane = new ToolButtonPane();
      for (final ToolButtonGroup toolButtonGroup : newToolButtonGroups) {
        this.toolButtonPane.add(toolButtonGroup);
      }

      // Only the first group starts expanded; an empty or null profile leaves nothing expanded.
      if (!newToolButtonGroups.isEmpty()) {
        final ToolButtonGroup firstToolButtonGroup = newToolButtonGroups.get(0);
        this.toolButtonPane.expandOnly(firstToolButtonGroup);
      }
      this.toolButtonPane.activateOnlyOneGroupExpandedListener();

      // contentComponent is null on the first call, made from the constructor.
      if (this.contentComponent != null) {

        remove(this.contentComponent);
      }

      this.contentComponent = ScrollPaneFactory.createStrippedScrollPane(this.toolButtonPane);
      add(this.contentComponent, BorderLayout.CENTER);

      // The child components change after the pane may already be showing, so layout and painting
      // must be refreshed.
      revalidate();
      repaint();
    }

    /**
     * Creates a {@link ToolButtonGroup} with its tool buttons for each tool profile group of the
     * given profile. If the given profile is null then no {@link ToolButtonGroup}s will be
     * created. No checking for null tool will be done.
     *
     * Sub classes may overwrite this method in order to add their specific {@link ToolButtonGroup}
     *
     * @return the created tool button groups
     */
    protected List<ToolButtonGroup> createToolButtonGroups(final ToolProfilesManager.ToolProfile profile) {
        // A null profile gives an empty list, and thus an empty tool pane.
        final List<ToolButtonGroup> newToolButtonGroups = new ArrayList<ToolButtonGroup>();

        if (profile != null) {
            for (final ToolProfilesManager.ToolProfileGroup toolProfileGroup : profile.getToolProfileGroups()) {
                final ToolButtonGroup group = new ToolButtonGroup(toolProfileGroup.getDisplayName());

                addToolsToGroup(toolProfileGroup.getTools(), group);

                newToolButtonGroups.add(group);
            }
        }

        return newToolButtonGroups;
    }

    /**
     * Add the buttons of the given tools to the given group.
     */
    protected void addToolsToGroup(final List<ToolProfilesManager.Tool> tools, final ToolButtonGroup group) {
        // Tools without a button in the container are skipped silently.
        for (final ToolProfilesManager.Tool tool : tools) {
            final ToolButtonContainer.ToolButton toolButton = getToolButton(tool);
            if (null != toolButton) {

                // A "BPD_Task_Custom" button is added only when the profile tool has a display
                // name; every other button is always added.
                if (!"BPD_Task_Custom".equals(toolButton.getIdentifier())
                        || ("BPD_Task_Custom".equals(toolButton.getIdentifier()) && null != tool.getDisplayName())) {
                    group.add(toolButton);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        // Applies to every button in the container, including buttons the current profile does not
        // show.
        final Collection<ToolButtonContainer.ToolButton> toolButtons = this.toolButtonsContainer.getToolButtons();
        for (ToolButtonContainer.ToolButton toolButton : toolButtons) {
            toolButton.setEnabled(pEnabled);
        }
    }

    /**
     * Adds a menu object to create objects if one can be created at all.
     * 
     * @param thePopup the popup to add the menu to
     * @param e the mouse event giving the position of the new element
     * @param drawSurface the draw surface the new element is added to
     * @param initiatedOnDrawElement the element behind the created object
     */
    public void addCreateNewElementMenu(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, DrawElement initiatedOnDrawElement) {
      final ToolProfilesManager.ToolProfile toolProfile = this.getLastUsedProfile();
      //create a menu entry if we have a profile
      if (toolProfile != null) {
          // get the point the user has clicked in the model's coord system
          final Point modelPoint = drawSurface.getScaler().fromScreen(e.getPoint());
          
          IBISPagingMenu createNewModuleMenu = new IBISPagingMenu(BasePanel.getLangString("CreateNewElement.popup"));
          createNewModuleMenu.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW));
          
          thePopup.add(createNewModuleMenu);
          for (final ToolProfilesManager.ToolProfileGroup toolProfileGroup : toolProfile.getToolProfileGroups()) {
            JMenuItem toolGroupMenu = null;
            final String toolGroupName = toolProfileGroup.getDisplayName();
            for (final ToolProfilesManager.Tool tool : toolProfileGroup.getTools()) {
              final ToolButtonContainer.ToolButton toolButton = getToolButton(tool);
              // check if object is instantiated and draggable
              if (toolButton != null && toolButton.isDraggable()) {
                final Tool toolOfButton = toolButton.getTool();
                if (toolOfButton instanceof CompositeTool) {
                  final CompositeTool compositeTool = (CompositeTool) toolOfButton;
                  final Tool drawElementTool = compositeTool.getToolByClass(AbstractDrawElementTool.class);
                  if (drawElementTool != null) {
                    // A group submenu is created only on its first qualifying tool, so groups with
                    // no creatable tools get no submenu.
                    if (toolGroupMenu==null){
                      toolGroupMenu = createNewModuleMenu.add(new ISMenu(toolGroupName));
                    }
                    CreateNewElementAction action = new CreateNewElementAction(toolButton.getText(), toolButton.getIcon(), drawSurface, initiatedOnDrawElement, modelPoint, tool, (AbstractDrawElementTool) drawElementTool);
                    toolGroupMenu.add(new IBISJMenuItem(action));
                  }
                }
              }
            }
          }
      }
    }

    /**
     * @return
     *     The instance of the tool button pane.
     */
    protected ToolButtonPane getToolButtonPane() {
      return toolButtonPane;
    }

    /**
     * Captures the surface, the model point and the initiating element at popup time. A later
     * selection creates the element with those values.
     */
    private static class CreateNewElementAction extends AbstractToolsetAction {
        private final DrawSurface drawSurface;
        private final DrawElement initiatedOnDrawElement;
        private final Point modelPoint;
        private final ToolProfilesManager.Tool tool;
        private final AbstractDrawElementTool drawElementTool;
        private CreateNewElementAction (final String text, final Icon icon, DrawSurface drawSurface, DrawElement initiatedOnDrawElement, Point modelPoint, ToolProfilesManager.Tool tool, AbstractDrawElementTool drawElementTool) {
          super(text, icon);
          this.drawSurface = drawSurface;
          this.initiatedOnDrawElement = initiatedOnDrawElement;
          this.modelPoint = modelPoint;
          this.tool = tool;
          this.drawElementTool = drawElementTool;
        }
        @Override public void perform(ActionEvent e) throws VelnonexException {
          // The identifier and stereotype come from the profile tool, not from the button.
          drawElementTool.addDrawElementToDrawSurface(drawSurface, modelPoint, tool.getIdentifier(), tool.getStereotype(), initiatedOnDrawElement);
        }
    }
}
