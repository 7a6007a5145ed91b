/*
 * Builds an editable process-map tool palette on top of the full process-map pane. Groups and
 * buttons come from a tool profile, and every button and group is wired to one shared mouse
 * listener. The inner container overrides each button factory to attach that listener to the
 * button the superclass returns. createToolButtonGroups does the same for each group and also
 * gives each group its own drop target. Four lazily created actions are bound to their accelerator
 * keys in the constructor, and their completion callbacks end in fireProfileChanged, which raises
 * a property change named by PROPERTY_PROCESSMAPSTOOL_CHANGED.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes;

import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.AppendToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolButtonAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.DeleteToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.actions.EditToolGroupAction;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractCustomToolsPaneDropTargetListener;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractCustomToolsPaneMouseListener;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.listeners.AbstractToolsGroupDropTargetListener;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ElementType;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonPane;

import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CustomProcessMapToolsPane
    extends FullProcessMapToolsPane
    implements I_CustomToolsPane {

  /**
   * Property name of the change event raised by fireProfileChanged. A listener registered under
   * this name hears every append, edit or deletion that the pane's actions report.
   */
  public static final String PROPERTY_PROCESSMAPSTOOL_CHANGED = "processmaptool_changed";
  
  /**
   * Created on the first call to getMouseAdapter and then reused, so every tool button and group
   * in this pane reports to the same listener instance.
   */
  private MouseAdapter mouseAdapter;
  /**
   * The four action fields stay null until their getters run. The constructor's key-binding step
   * calls each getter, so all four exist once construction finishes.
   */
  private AppendToolGroupAction appendToolGroupAction;
  private DeleteToolButtonAction deleteToolButtonAction;
  private DeleteToolGroupAction deleteToolGroupAction;
  private EditToolGroupAction editToolGroupAction;
  
  /**
   * Each factory method here first lets the superclass build the button, then adds the pane's
   * shared mouse adapter to it, so a button made through any overload carries the listener. Being
   * a non-static inner class, it reaches the enclosing pane through
   * CustomProcessMapToolsPane.this.
   */
  class CustomToolButtonContainer extends FullProcessMapToolButtonContainer {
    
    /**
     * @param drawSurface
     */
    public CustomToolButtonContainer( DrawSurface drawSurface ) {
      super( drawSurface );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex
     *      .ibis.configuration.workflowtool.designer.ToolButtonContainer#createConnectionLineToolButton
     *      (com.velnonex.ibis.configuration.workflowtool.designer.Tool,
     *      java.lang.String)
     */
    @Override
    public ToolButton createConnectionLineToolButton(
        Tool connectionLineTool,
        String identifier ) {
      ToolButton btn =
          super.createConnectionLineToolButton(
              connectionLineTool,
              identifier );
      // The listener is added after super returns, in addition to whatever listeners the
      // superclass factory set up.
      btn.addMouseListener( CustomProcessMapToolsPane.this.getMouseAdapter() );
      return btn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex
     *      .ibis.configuration.workflowtool.designer.ToolButtonContainer#createConnectionLineToolButton
     *      (com.velnonex.ibis.configuration.workflowtool.designer.Tool,
     *      java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ToolButton createConnectionLineToolButton(
        Tool connectionLineTool,
        String identifier,
        String imageName,
        String cmdAndTooltipText ) {
      ToolButton btn =
          super.createConnectionLineToolButton(
              connectionLineTool,
              identifier,
              imageName,
              cmdAndTooltipText );
      btn.addMouseListener( CustomProcessMapToolsPane.this.getMouseAdapter() );
      return btn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex
     *      .ibis.configuration.workflowtool.designer.ToolButtonContainer#createPointAndClickToolButton
     *      (com.velnonex.ibis.configuration.workflowtool.designer.ElementType)
     */
    @Override
    public ToolButton createPointAndClickToolButton( ElementType pointAndClickToolSupported ) {
      // Same pattern as the connection-line factories: delegate, then attach the shared adapter
      // before returning.
      ToolButton btn = super.createPointAndClickToolButton( pointAndClickToolSupported );
      btn.addMouseListener( CustomProcessMapToolsPane.this.getMouseAdapter() );
      return btn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex
     *      .ibis.configuration.workflowtool.designer.ToolButtonContainer#createPointAndClickToolButton
     *      (java.lang.String, javax.swing.Icon, java.lang.String)
     */
    @Override
    public ToolButton createPointAndClickToolButton(
        String identifier,
        Icon icon,
        String cmdAndToolTipText ) {
      ToolButton btn =
          super.createPointAndClickToolButton(
              identifier,
              icon,
              cmdAndToolTipText );
      btn.addMouseListener( CustomProcessMapToolsPane.this.getMouseAdapter() );
      return btn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex
     *      .ibis.configuration.workflowtool.designer.ToolButtonContainer#createPointAndClickToolButton
     *      (java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ToolButton createPointAndClickToolButton(
        String identifier,
        String imageName,
        String cmdAndToolTipText ) {
      ToolButton btn =
          super.createPointAndClickToolButton(
              identifier,
              imageName,
              cmdAndToolTipText );
      btn.addMouseListener( CustomProcessMapToolsPane.this.getMouseAdapter() );
      return btn;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer#createPointAndClickToolButton(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ToolButton createPointAndClickToolButton( String identifier, String subIdentifier, String imageName, String cmdAndToolTipText ) {
      // The overload that also takes a sub-identifier follows the same delegate-then-attach rule.
      ToolButton btn =
        super.createPointAndClickToolButton(
            identifier,
            subIdentifier,
            imageName,
            cmdAndToolTipText );
    btn.addMouseListener( CustomProcessMapToolsPane.this.getMouseAdapter() );
    return btn;
    }
  }
  

  /**
   * Overrides the superclass hook so the container it builds is the custom one; without this,
   * buttons would not get the shared mouse adapter.
   */
  @Override
  protected ToolButtonContainer createToolButtonContainer( DrawSurface drawSurface ) {
    return new CustomToolButtonContainer( drawSurface );
  }

  /**
   * Registers the whole pane as a drop target, then binds the action accelerators.
   */
  public CustomProcessMapToolsPane() {

    AbstractCustomToolsPaneDropTargetListener dropTargetListener =
        new AbstractCustomToolsPaneDropTargetListener() {

          @Override
          public I_CustomToolsPane getCustomToolsPane() {
            return CustomProcessMapToolsPane.this;
          }
        };
    // The DropTarget constructor registers itself on the given component, so no reference has to
    // be kept. The final true makes it active, so it accepts drops at once.
    new DropTarget(
        this,
        AbstractCustomToolsPaneDropTargetListener.getAcceptableDropActions(),
        dropTargetListener,
        true );

    // Binding forces creation of all four actions through their getters.
    registerKeyBindings();
  }

  /**
   * Each getter creates and caches its action on first use, so the actions bound here are the same
   * instances later callers receive.
   */
  private void registerKeyBindings() {
    registerKeyBinding( getAppendToolGroupAction() );
    registerKeyBinding( getDeleteToolButtonAction() );
    registerKeyBinding( getDeleteToolGroupAction() );
    registerKeyBinding( getEditToolGroupAction() );
  }

  /**
   * @param action
   */
  private void registerKeyBinding( AbstractToolsetAction action ) {
    // A null action is skipped, and the overload below also skips a null accelerator, so an action
    // without a key stays unbound.
    if (action != null) {
      registerKeyBinding(
          action.getAcceleratorKey(),
          action );
    }
  }

  /**
   * @param keystroke
   * @param action
   */
  private void registerKeyBinding( KeyStroke keystroke, Action action ) {
    if ((keystroke != null) && (action != null)) {
      // WHEN_IN_FOCUSED_WINDOW lets the keystroke fire while any component in the pane's window
      // has focus, not only this pane. The action's toString result is the key joining the input
      // map to the action map, so two actions with equal strings would share one entry, and the
      // one bound later would win.
      getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(
          keystroke,
          action.toString() );
      getActionMap().put(
          action.toString(),
          action );
    }
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public ToolButtonGroup getSelectedToolButtonGroup() {
    // Delegates to CustomToolsPaneHelper, the same helper the system-diagram pane uses, so both
    // panes work out selection the same way.
    return CustomToolsPaneHelper.getSelectedButtonGroup( this );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public ToolButtonContainer.ToolButton getSelectedToolButton() {
    return CustomToolsPaneHelper.getSelectedButton( this );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected List<ToolButtonGroup> createToolButtonGroups( ToolProfilesManager.ToolProfile profile ) {
    // Always returns a new list. A null profile yields an empty list; otherwise the list holds one
    // group per profile group, in the profile's order. For a profile with groups A and B, it holds
    // two ToolButtonGroups titled by their display names, each with its own drop listener.
    List<ToolButtonGroup> buttonGroupList = new ArrayList<ToolButtonGroup>();
    if (profile != null) {
      List<ToolProfilesManager.ToolProfileGroup> groupList = profile.getToolProfileGroups();
      for (ToolProfilesManager.ToolProfileGroup group : groupList) {
        ToolButtonGroup toolBtnGroup =
            new ToolButtonGroup( group.getDisplayName() );
        // Mouse listener for the whole group, not only for its buttons.
        toolBtnGroup.addMouseListener( getMouseAdapter() );
        
        // Drop target for the group itself.
        AbstractToolsGroupDropTargetListener dropTargetListener =
            new AbstractToolsGroupDropTargetListener() {

              // Each loop pass builds its own anonymous listener, which captures that pass's
              // toolBtnGroup, so a drop on a group is reported against that group rather than the
              // last one built.
              @Override
              public I_CustomToolsPane getCustomToolsPane() {
                return CustomProcessMapToolsPane.this;
              }

              @Override
              public ToolButtonGroup getToolButtonGroup() {
                return toolBtnGroup;
              }
            };
        // Same AWT rule as in the constructor: the DropTarget attaches itself to toolBtnGroup and
        // is active at once.
        new DropTarget(
            toolBtnGroup,
            AbstractToolsGroupDropTargetListener.getAcceptableDropActions(),
            dropTargetListener,
            true );
        
        List<ToolProfilesManager.Tool> tools = group.getTools();
        addToolsToGroup(
            tools,
            toolBtnGroup );

        // The group is added only after its listener, drop target and tools are in place.
        buttonGroupList.add( toolBtnGroup );
      }
    }
    return buttonGroupList;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public MouseAdapter getMouseAdapter() {
    // Built once and reused. The listener finds this pane through getCustomToolsPane rather than
    // holding a field of its own.
    if (mouseAdapter == null) {
      mouseAdapter = new AbstractCustomToolsPaneMouseListener() {

        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomProcessMapToolsPane.this;
        }
      };
    }
    return mouseAdapter;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void fireProfileChanged( String identifier, String subIdentifier ) {
    // The identifier travels as the event's old value and the subIdentifier as its new value.
    // Group-level actions pass "" as the subIdentifier, while button deletion passes both parts.
    firePropertyChange(
        PROPERTY_PROCESSMAPSTOOL_CHANGED,
        identifier,
        subIdentifier );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AppendToolGroupAction getAppendToolGroupAction() {
    // Lazily built on the first call; the same instance is returned afterwards.
    if (appendToolGroupAction == null) {
      appendToolGroupAction = new AppendToolGroupAction() {
        /** 
         * {@inheritDoc}
         */
        @Override
        public void appendDone( String toolGroupName ) {
          // Appending a group has no sub-identifier, so the group name goes out paired with "".
          CustomProcessMapToolsPane.this.fireProfileChanged(
              toolGroupName,
              "" );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomProcessMapToolsPane.this;
        }
      };
    }
    return appendToolGroupAction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ToolButtonPane getCustomToolButtonPane() {
    // Exposes the inherited tool button pane under the interface's name, so code that sees this
    // pane only as I_CustomToolsPane can still reach it.
    return getToolButtonPane();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DeleteToolButtonAction getDeleteToolButtonAction() {
    if (deleteToolButtonAction == null) {
      deleteToolButtonAction = new DeleteToolButtonAction() {
        /** 
         * {@inheritDoc}
         */
        @Override
        public void deletionDone( String identifier, String subIdentifier ) {
          // Deleting a button forwards both identifiers unchanged, naming the exact tool that went
          // away.
          CustomProcessMapToolsPane.this.fireProfileChanged(
              identifier,
              subIdentifier );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomProcessMapToolsPane.this;
        }
      };
    }
    return deleteToolButtonAction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DeleteToolGroupAction getDeleteToolGroupAction() {
    if (deleteToolGroupAction == null) {
      deleteToolGroupAction = new DeleteToolGroupAction() {
        /** 
         * {@inheritDoc}
         */
        @Override
        public void deletionDone( String identifier ) {
          // Group deletion reports the group identifier with an empty sub-identifier, the same
          // shape as append and edit.
          CustomProcessMapToolsPane.this.fireProfileChanged(
              identifier,
              "" );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomProcessMapToolsPane.this;
        }
      };
    }
    return deleteToolGroupAction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EditToolGroupAction getEditToolGroupAction() {
    if (editToolGroupAction == null) {
      editToolGroupAction = new EditToolGroupAction() {
        /** 
         * {@inheritDoc}
         */
        @Override
        public void editDone( String groupName ) {
          // The edited group's name goes out with "", matching the other group-level callbacks.
          CustomProcessMapToolsPane.this.fireProfileChanged(
              groupName,
              "" );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomProcessMapToolsPane.this;
        }
      };
    }
    return editToolGroupAction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ToolProfilesManager.ToolProfile getProfile() {
    // Returns the profile the inherited pane last used; no profile is stored in this class.
    return getLastUsedProfile();
  }
}
