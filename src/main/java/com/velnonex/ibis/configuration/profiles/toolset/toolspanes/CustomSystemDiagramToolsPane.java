/*
 * Builds an editable system-diagram tool palette on top of the full system-diagram pane, with
 * buttons and groups taken from a tool profile. An inner container extends the system-diagram
 * button container and, in every factory override, attaches the pane's single shared mouse
 * listener to the button the superclass built. createToolButtonGroups turns each profile group
 * into a ToolButtonGroup carrying that listener and a drop target tied to the group. The
 * constructor makes the pane itself a drop target and binds the accelerators of four lazily
 * created actions. The completion callbacks of these actions funnel into fireProfileChanged, which
 * raises a change named by PROPERTY_SYSTEMDIAGRAMTOOL_CHANGED.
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
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramToolsPane;

import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CustomSystemDiagramToolsPane
    extends FullSystemDiagramToolsPane
    implements I_CustomToolsPane {

  /**
   * Name of the property change raised by fireProfileChanged. It differs from the process-map
   * pane's name, so a listener can tell which palette changed.
   */
  public static final String PROPERTY_SYSTEMDIAGRAMTOOL_CHANGED = "systemdiagramtool_changed";


  /**
   * Filled on the first getMouseAdapter call and shared by every button and group of this pane.
   */
  private MouseAdapter mouseAdapter;
  /**
   * The action fields are null until their getters run. The constructor's registerKeyBindings
   * calls all four getters, so each field is set once construction ends.
   */
  private AppendToolGroupAction appendToolGroupAction;
  private DeleteToolButtonAction deleteToolButtonAction;
  private DeleteToolGroupAction deleteToolGroupAction;
  private EditToolGroupAction editToolGroupAction;
  
  /**
   * Extends the system-diagram button container and changes only one thing: each factory adds the
   * shared mouse adapter to the button it returns. As a non-static inner class, it reaches the
   * pane through CustomSystemDiagramToolsPane.this.
   */
  class CustomToolButtonContainer extends SystemDiagramToolsPane.SystemDiagramToolButtonContainer {
    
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
      // Added after the superclass has built and set up the button, alongside any listeners it
      // already has.
      btn.addMouseListener( CustomSystemDiagramToolsPane.this.getMouseAdapter() );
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
      btn.addMouseListener( CustomSystemDiagramToolsPane.this.getMouseAdapter() );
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
      // Point-and-click buttons follow the same rule: delegate, attach the adapter, return.
      ToolButton btn = super.createPointAndClickToolButton( pointAndClickToolSupported );
      btn.addMouseListener( CustomSystemDiagramToolsPane.this.getMouseAdapter() );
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
      btn.addMouseListener( CustomSystemDiagramToolsPane.this.getMouseAdapter() );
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
      btn.addMouseListener( CustomSystemDiagramToolsPane.this.getMouseAdapter() );
      return btn;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer#createPointAndClickToolButton(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ToolButton createPointAndClickToolButton( String identifier, String subIdentifier, String imageName, String cmdAndToolTipText ) {
      // The sub-identifier overload is handled the same way as the others.
      ToolButton btn =
        super.createPointAndClickToolButton(
            identifier,
            subIdentifier,
            imageName,
            cmdAndToolTipText );
    btn.addMouseListener( CustomSystemDiagramToolsPane.this.getMouseAdapter() );
    return btn;
    }
  }
  

  /**
   * Overridden so the inherited pane builds its buttons through the custom container; otherwise
   * buttons would lack the shared listener.
   */
  @Override
  protected ToolButtonContainer createToolButtonContainer( DrawSurface drawSurface ) {
    return new CustomToolButtonContainer( drawSurface );
  }

  /**
   * Makes the whole pane a drop target, then binds the four action accelerators.
   */
  public CustomSystemDiagramToolsPane() {

    AbstractCustomToolsPaneDropTargetListener dropTargetListener =
        new AbstractCustomToolsPaneDropTargetListener() {

          @Override
          public I_CustomToolsPane getCustomToolsPane() {
            return CustomSystemDiagramToolsPane.this;
          }
        };
    // The DropTarget constructor attaches itself to the component, so the object needs no
    // variable. The true flag makes it active immediately.
    new DropTarget(
        this,
        AbstractCustomToolsPaneDropTargetListener.getAcceptableDropActions(),
        dropTargetListener,
        true );

    // This step also creates all four actions, since each getter builds its action on first call.
    registerKeyBindings();
  }

  /**
   * The getters cache their actions, so the instances bound here are the ones later callers get.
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
    // A null action is ignored, and a null accelerator is ignored by the overload below, so an
    // action without a key simply gets no binding.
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
      // WHEN_IN_FOCUSED_WINDOW makes the keystroke work while anything in the pane's window has
      // focus. The action's toString result is the key shared by the input map and the action map,
      // so actions with equal strings would collide, and the later binding would replace the
      // earlier one.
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
    // Uses the same CustomToolsPaneHelper as the process-map pane, so selection behaves
    // identically in both.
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
    // A fresh list each call. A null profile gives an empty list; otherwise there is one
    // ToolButtonGroup per profile group, in profile order. A profile with three groups yields
    // three groups, each titled with its group's display name and each holding its own drop
    // listener.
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

              // The anonymous listener captures this iteration's toolBtnGroup, so each group's
              // drops are reported against that group alone.
              @Override
              public I_CustomToolsPane getCustomToolsPane() {
                return CustomSystemDiagramToolsPane.this;
              }

              @Override
              public ToolButtonGroup getToolButtonGroup() {
                return toolBtnGroup;
              }
            };
        // The DropTarget binds to toolBtnGroup on construction and starts active.
        new DropTarget(
            toolBtnGroup,
            AbstractToolsGroupDropTargetListener.getAcceptableDropActions(),
            dropTargetListener,
            true );
        
        List<ToolProfilesManager.Tool> tools = group.getTools();
        addToolsToGroup(
            tools,
            toolBtnGroup );

        // Appended only after the group has its listener, drop target and tools.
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
    // Built once, so every button and group shares one listener, which reaches the pane through
    // getCustomToolsPane.
    if (mouseAdapter == null) {
      mouseAdapter = new AbstractCustomToolsPaneMouseListener() {

        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomSystemDiagramToolsPane.this;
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
    // The identifier is sent as the old value and the subIdentifier as the new value. Group
    // actions send "" as the subIdentifier; button deletion sends both values.
    firePropertyChange(
        PROPERTY_SYSTEMDIAGRAMTOOL_CHANGED,
        identifier,
        subIdentifier );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AppendToolGroupAction getAppendToolGroupAction() {
    // Lazily created on the first call and reused afterwards.
    if (appendToolGroupAction == null) {
      appendToolGroupAction = new AppendToolGroupAction() {
        /** 
         * {@inheritDoc}
         */
        @Override
        public void appendDone( String toolGroupName ) {
          // A group append has no sub-identifier, so the name is paired with "".
          CustomSystemDiagramToolsPane.this.fireProfileChanged(
              toolGroupName,
              "" );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomSystemDiagramToolsPane.this;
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
    // Gives code that holds this pane as I_CustomToolsPane access to the inherited tool button
    // pane.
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
          // Button deletion passes both identifiers through unchanged, naming the exact tool
          // removed.
          CustomSystemDiagramToolsPane.this.fireProfileChanged(
              identifier,
              subIdentifier );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomSystemDiagramToolsPane.this;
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
          // Group deletion sends the group identifier with "", the same shape as append and edit.
          CustomSystemDiagramToolsPane.this.fireProfileChanged(
              identifier,
              "" );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomSystemDiagramToolsPane.this;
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
          // The edited group's name is reported with an empty sub-identifier.
          CustomSystemDiagramToolsPane.this.fireProfileChanged(
              groupName,
              "" );
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public I_CustomToolsPane getCustomToolsPane() {
          return CustomSystemDiagramToolsPane.this;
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
    // The profile comes from the inherited last-used profile; this class keeps none of its own.
    return getLastUsedProfile();
  }
}
