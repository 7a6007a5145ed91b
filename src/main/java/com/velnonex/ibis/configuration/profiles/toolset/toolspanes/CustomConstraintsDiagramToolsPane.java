/*
 * Builds a Swing tools pane for custom organigram tool profiles. Each profile group becomes a
 * ToolButtonGroup. The inner CustomToolButtonContainer, based on OrganigramToolsPane's container,
 * creates the buttons, so one lazily created mouse listener is attached to each group and to each
 * button made through its factory methods. Drop targets on the pane and on each group reach this
 * pane through getCustomToolsPane. The four toolset actions are created lazily and bound to their
 * accelerator keys in the constructor. They report finished edits through fireProfileChanged,
 * which fires a property change named by PROPERTY_RESOURCEDIAGRAMTOOL_CHANGED.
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
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * 
 * This is the tools pane used for custom tools profiles of constraints diagrams.
 * 
 */
public class CustomConstraintsDiagramToolsPane extends FullConstraintsDiagramToolsPane implements I_CustomToolsPane{

    /**
     * Property name used by fireProfileChanged. Listeners added to this pane under this name
     * receive the ids that the actions pass as old and new values.
     */
    public static final String PROPERTY_RESOURCEDIAGRAMTOOL_CHANGED = "resourcediagramtool_changed"; //$NON-NLS-1$

    /**
     * Shared listener, built by the first getMouseAdapter call. It has no initializer, so a value
     * assigned while the superclass constructor runs is not reset afterwards.
     */
    private MouseAdapter mouseAdapter;
    /**
     * Each action is built on the first call to its getter, and the constructor makes those calls
     * through registerKeyBindings. Every later call returns the same instance.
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
    class CustomToolButtonContainer extends FullConstraintsDiagramToolsPane.FullConstraintsDiagramToolButtonContainer{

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

            // The superclass builds the button, and the pane's shared mouse adapter is added
            // afterwards. Every factory overload below repeats these two steps.
            ToolButton button = super.createConnectionLineToolButton(connectionLineTool, identifier);
            // CustomConstraintsDiagramToolsPane.this reaches the enclosing pane. The container is
            // a non-static inner class, so it always has one.
            button.addMouseListener(CustomConstraintsDiagramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createConnectionLineToolButton(Tool connectionLineTool, String identifier, String imageName, String cmdAndTooltipText){

            // Connection-line buttons with an explicit image name and tooltip text get the same
            // listener.
            ToolButton button = super.createConnectionLineToolButton(connectionLineTool, identifier, imageName, cmdAndTooltipText);
            button.addMouseListener(CustomConstraintsDiagramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(ElementType pointAndClickToolSupported){

            // Point-and-click buttons built from an ElementType are wrapped the same way.
            ToolButton button = super.createPointAndClickToolButton(pointAndClickToolSupported);
            button.addMouseListener(CustomConstraintsDiagramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(String identifier, Icon icon, String cmdAndToolTipText){

            ToolButton button = super.createPointAndClickToolButton(identifier, icon, cmdAndToolTipText);
            button.addMouseListener(CustomConstraintsDiagramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(String identifier, String imageName, String cmdAndToolTipText){

            ToolButton button = super.createPointAndClickToolButton(identifier, imageName, cmdAndToolTipText);
            button.addMouseListener(CustomConstraintsDiagramToolsPane.this.getMouseAdapter());
            return button;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ToolButton createPointAndClickToolButton(String identifier, String subIdentifier, String imageName, String cmdAndToolTipText){

            // The overload taking a sub-identifier also gets the listener.
            ToolButton button = super.createPointAndClickToolButton(identifier, subIdentifier, imageName, cmdAndToolTipText);
            button.addMouseListener(CustomConstraintsDiagramToolsPane.this.getMouseAdapter());
            return button;

        }

    }

    /**
     * Creates a new {@link CustomConstraintsDiagramToolsPane}.
     */
    public CustomConstraintsDiagramToolsPane(){

        // The superclass constructor runs first. The drop target and key bindings below are added
        // on top of what it builds.
        super();

        // The listener keeps no pane reference of its own. It asks getCustomToolsPane, which this
        // anonymous subclass answers with the enclosing pane.
        AbstractCustomToolsPaneDropTargetListener dropTargetListener = new AbstractCustomToolsPaneDropTargetListener() {

            @Override
            public I_CustomToolsPane getCustomToolsPane(){

                return CustomConstraintsDiagramToolsPane.this;
            }
        };
        // With active set to true, DropTarget attaches itself to this pane through setDropTarget.
        // The new object therefore needs no variable to stay in use.
        new DropTarget(this, AbstractCustomToolsPaneDropTargetListener.getAcceptableDropActions(), dropTargetListener, true);

        // Calling the getters here creates all four actions, so their accelerators work as soon as
        // the pane exists.
        registerKeyBindings();

    }

    /**
     * Registers the appropriate KeyBindings for the relevant Tools Actions.
     */
    private void registerKeyBindings(){

        // If two actions shared a keystroke, the later put would replace the earlier one in the
        // input map.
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

        // A null action is skipped. A null accelerator is handled by the two-argument overload.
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

        // WHEN_IN_FOCUSED_WINDOW triggers the binding while any component in the pane's window has
        // focus, not only the pane itself.
        InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();

        // action.toString() is the key that joins the two maps. Two actions with equal toString
        // values would share one entry, and the later one would win.
        inputMap.put(keyStroke, action.toString());
        actionMap.put(action.toString(), action);

    }

    /**
     * Returning the inner container gives the superclass's buttons the shared mouse listener.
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

        // A new list is created on each call. A null profile yields an empty list, with no groups
        // or drop targets created.
        List<ToolButtonGroup> toolButtonGroups = new ArrayList<ToolButtonGroup>();

        if(toolProfile == null) return toolButtonGroups;

        // One ToolButtonGroup is made per profile group, in the order getToolProfileGroups returns
        // them. For example, groups A then B give the list [A, B].
        for(ToolProfilesManager.ToolProfileGroup profileGroup : toolProfile.getToolProfileGroups()){

            final ToolButtonGroup group = new ToolButtonGroup(profileGroup.getDisplayName());
            // This is the same listener instance the buttons get, so clicks on a group and on its
            // tools reach one handler.
            group.addMouseListener(getMouseAdapter());

            // The anonymous listener captures group, which is why it is final. Each group's
            // listener names that group as its target.
            AbstractToolsGroupDropTargetListener dropTargetListener = new AbstractToolsGroupDropTargetListener() {

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomConstraintsDiagramToolsPane.this;
                }

                @Override
                public ToolButtonGroup getToolButtonGroup(){

                    return group;
                }
            };
            // As on the pane, active set to true registers the drop target on the group itself.
            new DropTarget(group, AbstractToolsGroupDropTargetListener.getAcceptableDropActions(), dropTargetListener, true);

            //add tools to group
            addToolsToGroup(profileGroup.getTools(), group);
            // The group is added to the list only after its tools, so callers receive filled
            // groups.
            toolButtonGroups.add(group);

        }

        return toolButtonGroups;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fireProfileChanged(String oldValue, String newValue){

        // Component.firePropertyChange sends nothing when the old and new values are equal and
        // non-null. For example, ("g1", "g1") notifies no one, while ("g1", "") does.
        firePropertyChange(PROPERTY_RESOURCEDIAGRAMTOOL_CHANGED, oldValue, newValue);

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

                    // The appended id is the old value and an empty string the new value, so an
                    // event is sent whenever the id is non-empty.
                    CustomConstraintsDiagramToolsPane.this.fireProfileChanged(id, ""); //$NON-NLS-1$
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomConstraintsDiagramToolsPane.this;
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

        // Exposes the inherited ToolButtonPane under the interface's method name.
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

                    // The group id is passed as the old value and the tool id as the new value. If
                    // both were the same non-null string, no event would fire.
                    CustomConstraintsDiagramToolsPane.this.fireProfileChanged(groupId, toolId);
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomConstraintsDiagramToolsPane.this;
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

                    // As with append, the group id is checked against an empty string.
                    CustomConstraintsDiagramToolsPane.this.fireProfileChanged(groupId, ""); //$NON-NLS-1$
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomConstraintsDiagramToolsPane.this;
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

                    // An edit is reported just like a group deletion, group id against an empty
                    // string, so the values alone do not tell the two apart.
                    CustomConstraintsDiagramToolsPane.this.fireProfileChanged(groupId, ""); //$NON-NLS-1$
                }

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomConstraintsDiagramToolsPane.this;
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

        // Built on first use. Every later call returns this instance, which the groups and buttons
        // all share.
        if(mouseAdapter == null){

            mouseAdapter = new AbstractCustomToolsPaneMouseListener() {

                @Override
                public I_CustomToolsPane getCustomToolsPane(){

                    return CustomConstraintsDiagramToolsPane.this;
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

        // The reported profile is the last one the superclass used. This class holds no profile of
        // its own.
        return getLastUsedProfile();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ToolButtonContainer.ToolButton getSelectedToolButton(){

        // Selection lookup is delegated to CustomToolsPaneHelper with this pane as its argument.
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
