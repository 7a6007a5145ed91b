/*
 * Builds a Swing tools pane for custom organigram tool profiles. createToolButtonGroups turns each
 * profile group into a ToolButtonGroup. The inner CustomToolButtonContainer, which extends
 * OrganigramToolsPane's container, creates the buttons, so one lazily created mouse listener is
 * shared by each group and by each button made through its factory methods. Drop targets on the
 * pane and on each group hand this pane to their listeners. Four lazily built actions are bound to
 * their accelerator keys in the constructor. They report completed edits through
 * fireProfileChanged, which fires a property change named by PROPERTY_ORGANIGRAMTOOL_CHANGED.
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
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramToolsPane;

import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * 
 * This is the tools pane used for custom tools profiles of organigrams.
 * 
 */
public class CustomOrganigramToolsPane extends FullOrganigramToolsPane implements I_CustomToolsPane{

    /**
     * Name under which fireProfileChanged fires its property change. Listeners on this pane for
     * this name see the ids passed by the actions.
     */
    public static final String PROPERTY_ORGANIGRAMTOOL_CHANGED = "organigramtool_changed"; //$NON-NLS-1$

    /**
     * Shared listener, created by the first getMouseAdapter call. With no initializer, a value
     * assigned during the superclass constructor is kept after it returns.
     */
    private MouseAdapter mouseAdapter;
    /**
     * Each action is made on the first call to its getter, which registerKeyBindings performs
     * during construction. After that the same instance is always returned.
     */
    private AppendToolGroupAction appendToolGroupAction;
    private DeleteToolButtonAction deleteToolButtonAction;
    private DeleteToolGroupAction deleteToolGroupAction;
    private EditToolGroupAction editToolGroupAction;

    /**
     * 
     * This is our own {@link ToolButtonContainer}.
     * 
     */
    class CustomToolButtonContainer extends OrganigramToolsPane.OrganigramToolButtonContainer{

        /**
         * @param drawSurface
         *            The {@link DrawSurface}.
         */
        public CustomToolButtonContainer(DrawSurface drawSurface){

            super(drawSurface);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createConnectionLineToolButton(Tool connectionLineTool, String identifier){

            // The superclass creates the button, and the pane's shared mouse adapter is attached
            // to it. Each overload below does the same.
            ToolButton button = super.createConnectionLineToolButton(connectionLineTool, identifier);
            // CustomOrganigramToolsPane.this refers to the enclosing pane, which this non-static
            // inner class always has.
            button.addMouseListener(CustomOrganigramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createConnectionLineToolButton(Tool connectionLineTool, String identifier, String imageName, String cmdAndTooltipText){

            // Connection-line buttons built from an image name and tooltip text are wrapped the
            // same way.
            ToolButton button = super.createConnectionLineToolButton(connectionLineTool, identifier, imageName, cmdAndTooltipText);
            button.addMouseListener(CustomOrganigramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(ElementType pointAndClickToolSupported){

            // Point-and-click buttons made from an ElementType also get the shared listener.
            ToolButton button = super.createPointAndClickToolButton(pointAndClickToolSupported);
            button.addMouseListener(CustomOrganigramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(String identifier, Icon icon, String cmdAndToolTipText){

            ToolButton button = super.createPointAndClickToolButton(identifier, icon, cmdAndToolTipText);
            button.addMouseListener(CustomOrganigramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(String identifier, String imageName, String cmdAndToolTipText){

            ToolButton button = super.createPointAndClickToolButton(identifier, imageName, cmdAndToolTipText);
            button.addMouseListener(CustomOrganigramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(String identifier, String subIdentifier, String imageName, String cmdAndToolTipText){

            // The sub-identifier overload is wrapped too.
            ToolButton button = super.createPointAndClickToolButton(identifier, subIdentifier, imageName, cmdAndToolTipText);
            button.addMouseListener(CustomOrganigramToolsPane.this.getMouseAdapter());
            return button;

        }

    }

    /**
     * Creates a new {@link CustomOrganigramToolsPane}.
     */
    public CustomOrganigramToolsPane(){

        // The superclass constructor finishes first. The drop target and key bindings are layered
        // on afterwards.
        super();

        // The listener finds its pane only through getCustomToolsPane, answered here with the
        // enclosing instance.
        AbstractCustomToolsPaneDropTargetListener dropTargetListener = new AbstractCustomToolsPaneDropTargetListener() {

            @Override
            public I_CustomToolsPane getCustomToolsPane(){

                return CustomOrganigramToolsPane.this;
            }
        };
        // Because active is true, DropTarget calls setDropTarget on this pane. The component then
        // holds the object, so no variable is needed.
        new DropTarget(this, AbstractCustomToolsPaneDropTargetListener.getAcceptableDropActions(), dropTargetListener, true);

        // The getters called here create all four actions, so their accelerators are live once
        // construction ends.
        registerKeyBindings();

    }

    /**
     * Registers the appropriate KeyBindings for the relevant Tools Actions.
     */
    private void registerKeyBindings(){

        // The order matters only if two actions share a keystroke. In that case the later put
        // replaces the earlier binding.
        registerKeyBinding(getAppendToolGroupAction());
        registerKeyBinding(getDeleteToolButtonAction());
        registerKeyBinding(getDeleteToolGroupAction());
        registerKeyBinding(getEditToolGroupAction());

    }

    /**
     * Registers the given {@link AbstractToolsetAction}.
     * 
     * @param action
     *            The {@link AbstractToolsetAction}.
     */
    private void registerKeyBinding(AbstractToolsetAction action){

        // A null action is skipped. A null accelerator is checked in the two-argument overload.
        if(action != null) registerKeyBinding(action.getAcceleratorKey(), action);

    }

    /**
     * Registers the given {@link KeyStroke} to the given {@link Action}.
     * 
     * @param keyStroke
     *            The {@link KeyStroke}.
     * @param action
     *            The {@link Action}.
     */
    private void registerKeyBinding(KeyStroke keyStroke, Action action){

        if(keyStroke == null || action == null) return;

        // WHEN_IN_FOCUSED_WINDOW lets the keystroke act while any component in the pane's window
        // has focus.
        InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();

        // action.toString() links the input map to the action map. Actions with equal toString
        // values would overwrite each other's entry.
        inputMap.put(keyStroke, action.toString());
        actionMap.put(action.toString(), action);

    }

    /**
     * Returning the inner container is what gives buttons built by the superclass the shared
     * listener.
     */
    @Override
    protected ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface){

        return new CustomToolButtonContainer(drawSurface);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ToolButtonGroup> createToolButtonGroups(ToolProfilesManager.ToolProfile toolProfile){

        // A new list is returned on each call. For a null profile it stays empty, and no groups or
        // drop targets are made.
        List<ToolButtonGroup> toolButtonGroups = new ArrayList<ToolButtonGroup>();

        if(toolProfile == null) return toolButtonGroups;

        // Groups are produced in the order getToolProfileGroups yields them. For example, profile
        // groups X, Y give the list [X, Y].
        for(ToolProfilesManager.ToolProfileGroup profileGroup : toolProfile.getToolProfileGroups()){

            final ToolButtonGroup group = new ToolButtonGroup(profileGroup.getDisplayName());
            // The listener instance here is the one the buttons use, so groups and tools share one
            // handler.
            group.addMouseListener(getMouseAdapter());

            // The captured group must be final for the anonymous class. Each group's listener
            // returns that group as its target.
            AbstractToolsGroupDropTargetListener dropTargetListener = new AbstractToolsGroupDropTargetListener() {

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomOrganigramToolsPane.this;
                }

                @Override
                public ToolButtonGroup getToolButtonGroup(){

                    return group;
                }
            };
            // As on the pane, active set to true attaches the drop target to the group.
            new DropTarget(group, AbstractToolsGroupDropTargetListener.getAcceptableDropActions(), dropTargetListener, true);

            //add tools to group
            addToolsToGroup(profileGroup.getTools(), group);
            // The group joins the list only after addToolsToGroup has filled it.
            toolButtonGroups.add(group);

        }

        return toolButtonGroups;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fireProfileChanged(String oldValue, String newValue){

        // Component.firePropertyChange skips equal non-null values. For example, ("g1", "")
        // notifies listeners, while ("", "") does not.
        firePropertyChange(PROPERTY_ORGANIGRAMTOOL_CHANGED, oldValue, newValue);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppendToolGroupAction getAppendToolGroupAction(){

        if(appendToolGroupAction == null){

            appendToolGroupAction = new AppendToolGroupAction() {

                @Override
                public void appendDone(String id){

                    // The appended id is sent as the old value against an empty new value, so a
                    // non-empty id always produces an event.
                    CustomOrganigramToolsPane.this.fireProfileChanged(id, ""); //$NON-NLS-1$
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomOrganigramToolsPane.this;
                }
            };
        }

        return appendToolGroupAction;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolButtonPane getCustomToolButtonPane(){

        // Returns the inherited ToolButtonPane through the interface method.
        return getToolButtonPane();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteToolButtonAction getDeleteToolButtonAction(){

        if(deleteToolButtonAction == null){

            deleteToolButtonAction = new DeleteToolButtonAction() {

                @Override
                public void deletionDone(String groupId, String toolId){

                    // The group id is the old value and the tool id the new value. Equal non-null
                    // ids would suppress the event.
                    CustomOrganigramToolsPane.this.fireProfileChanged(groupId, toolId);
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomOrganigramToolsPane.this;
                }
            };
        }

        return deleteToolButtonAction;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteToolGroupAction getDeleteToolGroupAction(){

        if(deleteToolGroupAction == null){

            deleteToolGroupAction = new DeleteToolGroupAction() {

                @Override
                public void deletionDone(String groupId){

                    // A deleted group is reported as its id against an empty string.
                    CustomOrganigramToolsPane.this.fireProfileChanged(groupId, ""); //$NON-NLS-1$
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomOrganigramToolsPane.this;
                }
            };
        }

        return deleteToolGroupAction;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EditToolGroupAction getEditToolGroupAction(){

        if(editToolGroupAction == null){

            editToolGroupAction = new EditToolGroupAction() {

                @Override
                public void editDone(String groupId){

                    // An edit uses the same values as a group deletion, group id and empty string.
                    CustomOrganigramToolsPane.this.fireProfileChanged(groupId, ""); //$NON-NLS-1$
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomOrganigramToolsPane.this;
                }
            };
        }

        return editToolGroupAction;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MouseAdapter getMouseAdapter(){

        if(mouseAdapter == null){

            // Built once. The groups and buttons all receive this single instance from later
            // calls.
            mouseAdapter = new AbstractCustomToolsPaneMouseListener() {

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomOrganigramToolsPane.this;
                }
            };
        }

        return mouseAdapter;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolProfilesManager.ToolProfile getProfile(){

        // Reports the last profile used by the superclass rather than storing one here.
        return getLastUsedProfile();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolButtonContainer.ToolButton getSelectedToolButton(){

        // CustomToolsPaneHelper looks up the selected button, given this pane.
        return CustomToolsPaneHelper.getSelectedButton(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolButtonGroup getSelectedToolButtonGroup(){

        return CustomToolsPaneHelper.getSelectedButtonGroup(this);

    }

}
