package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;

import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Manages key bindings on {@link JComponent}s.
 */
public class KeyStrokeBinder {

    /**
     * Register the given actions with the specified {@link JComponent}.
     * 
     * @param componentToBindTo The component which should get key bindings for the actions.
     * @param bindConditionFromJComponent The bind condition to use, see {@link JComponent#WHEN_FOCUSED} and alike.
     * @param actions The actions to register key bindings for.
     */
    public void registerKeyBindings(JComponent componentToBindTo, int bindConditionFromJComponent, List<AbstractToolsetAction> actions) {
        // The list must not be null. Each action goes through the same conflict rules, in list
        // order.
        actions.forEach(action -> {
            registerKeyBinding(componentToBindTo, bindConditionFromJComponent, action);
        });
    }

    /**
     * Register the given action with the specified {@link JComponent}.
     * 
     * @param componentToBindTo The component which should get key bindings for the action.
     * @param action The action to register key bindings for.
     */
    public void registerKeyBinding(JComponent componentToBindTo, AbstractToolsetAction action) {
        // Binds with WHEN_FOCUSED, so the key stroke only fires while this component has focus.
        registerKeyBinding(componentToBindTo, JComponent.WHEN_FOCUSED, action.getAcceleratorKey(), action);
    }

    /**
     * Register the given action with the specified {@link JComponent}.
     * 
     * @param componentToBindTo The component which should get key bindings for the action.
     * @param bindConditionFromJComponent The bind condition to use, see {@link JComponent#WHEN_FOCUSED} and alike.
     * @param action The action to register key bindings for.
     */
    public void registerKeyBinding(JComponent componentToBindTo, int bindConditionFromJComponent, AbstractToolsetAction action) {
        registerKeyBinding(componentToBindTo, bindConditionFromJComponent, action.getAcceleratorKey(), action);
    }

    /**
     * Register the given action and key stroke with the specified {@link JComponent}.
     * 
     * @param componentToBindTo The component which should get key bindings for the action.
     * @param keyStroke The key stroke to bind the action to.
     * @param action The action to register key bindings for.
     */
    public void registerKeyBinding(JComponent componentToBindTo, KeyStroke keyStroke, AbstractToolsetAction action) {
        registerKeyBinding(componentToBindTo, JComponent.WHEN_FOCUSED, keyStroke, action);
    }

    /**
     * Register the given action and key stroke with the specified {@link JComponent}.
     * 
     * @param componentToBindTo The component which should get key bindings for the action.
     * @param bindConditionFromJComponent The bind condition to use, see {@link JComponent#WHEN_FOCUSED} and alike.
     * @param keyStroke The key stroke to bind the action to.
     * @param action The action to register key bindings for.
     */
    private void registerKeyBinding(JComponent componentToBindTo, int bindConditionFromJComponent, KeyStroke keyStroke, AbstractToolsetAction action) {
        // A null key stroke, e.g. an action without an accelerator key, is silently skipped.
        if (keyStroke == null || action == null) {
            return;
        }

        Object registeredKeyStrokeName = componentToBindTo.getInputMap(bindConditionFromJComponent).get(keyStroke);

        // Only key bindings of non-AbstractToolsetActions are overwritten.
        Optional<Action> registeredAction = getRegisteredAction(componentToBindTo, registeredKeyStrokeName);
        // An existing binding is replaced only when its name resolves to an action that is not an
        // AbstractToolsetAction. A name that is bound but has no action, or that holds a toolset
        // action, leaves the binding untouched.
        if (registeredKeyStrokeName != null && !registeredAction.filter(a -> !(a instanceof AbstractToolsetAction)).isPresent()) {
            // The new action loses its accelerator only if the holder is a toolset action of a
            // different class. A holder of the same class leaves the new action's accelerator
            // unchanged.
            if (registeredAction.filter(a -> !a.getClass().equals(action.getClass())).isPresent()) {
                // Another action already uses this accelerator key, therefore reset the given action's accelerator key
                action.putValue(Action.ACCELERATOR_KEY, null);
            }
            return;
        }

        // action.toString() is the key in both the input map and the action map, and
        // deregistration removes by the same key. It must therefore be stable and distinct per
        // action.
        componentToBindTo.getInputMap(bindConditionFromJComponent).put(keyStroke, action.toString());
        componentToBindTo.getActionMap().put(action.toString(), action);
    }

    private Optional<Action> getRegisteredAction(JComponent componentToBindTo, Object registeredActionName) {
        if (registeredActionName == null) {
            return Optional.empty();
        }

        // If there is any key binding registered with this actionName possibly overwrite it.
        Action action = componentToBindTo.getActionMap().get(registeredActionName);
        return Optional.ofNullable(action);
    }

    /**
     * Deregisters the {@link KeyStroke} from the specified {@link JComponent}.
     * 
     * @param componentToUnbindFrom The component to deregister the key binding from.
     * @param action The action to deregister the key binding from.
     */
    public void deregisterKeyBinding(JComponent componentToUnbindFrom, AbstractToolsetAction action) {
        deregisterKeyBinding(componentToUnbindFrom, action.getAcceleratorKey(), action);
    }

    /**
     * Deregisters the given {@link KeyStroke} from the specified {@link JComponent}.
     * 
     * @param componentToUnbindFrom The component to deregister the key binding from.
     * @param keyStroke The key binding to deregister from the specified component.
     * @param action The action to deregister the key binding from.
     */
    public void deregisterKeyBinding(JComponent componentToUnbindFrom, KeyStroke keyStroke, AbstractToolsetAction action) {
        deregisterKeyBinding(componentToUnbindFrom, JComponent.WHEN_FOCUSED, keyStroke, action);
    }

    /**
     * Deregisters the given {@link KeyStroke} from the specified {@link JComponent}.
     * 
     * @param componentToUnbindFrom The component to deregister the key binding from.
     * @param bindConditionFromJComponent The bind condition to use, see {@link JComponent#WHEN_FOCUSED} and alike.
     * @param keyStroke The key binding to deregister from the specified component.
     * @param action The action to deregister the key binding from.
     */
    public void deregisterKeyBinding(JComponent componentToUnbindFrom, int bindConditionFromJComponent, KeyStroke keyStroke, AbstractToolsetAction action) {
        if (keyStroke == null || action == null) {
            return;
        }

        // Removes whatever is bound to this key stroke, even if it was bound to another action's
        // name. The action's own entry is removed whether or not the key stroke was bound to it.
        componentToUnbindFrom.getInputMap(bindConditionFromJComponent).remove(keyStroke);
        componentToUnbindFrom.getActionMap().remove(action.toString());
    }
}
