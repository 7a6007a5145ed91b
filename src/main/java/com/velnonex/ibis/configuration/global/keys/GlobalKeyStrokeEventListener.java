/*
 * Runs toolset actions from anywhere in the UI when their accelerator key is pressed. The
 * constructor builds a map from each action's accelerator keystroke to the action. Every key event
 * goes to the dispatcher, which handles only KEY_PRESSED events. It looks up the keystroke built
 * from the event's key code and extended modifiers. On a match it consumes the event, runs the
 * action, and returns true so the focus manager stops dispatching that event.
 */
package com.velnonex.ibis.configuration.global.keys;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.KeyEventDispatcher;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.KeyStroke;

public class GlobalKeyStrokeEventListener implements KeyEventDispatcher {
    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalKeyStrokeEventListener.class);

    private final Map<KeyStroke, AbstractToolsetAction> globalActions;


    public GlobalKeyStrokeEventListener(List<AbstractToolsetAction> globalActions) {
        // Actions without an accelerator are skipped. If two actions share one keystroke,
        // toUnmodifiableMap throws IllegalStateException, so the constructor fails rather than
        // choosing one.
        this.globalActions = globalActions.stream()
                .filter(action -> action.getAcceleratorKey() != null)
                .collect(Collectors.toUnmodifiableMap(AbstractToolsetAction::getAcceleratorKey, action -> action));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // KEY_TYPED and KEY_RELEASED events return false and pass on to normal dispatch, so each
        // action fires once per press.
        if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
            return dispatchKeyPressedEvent(keyEvent);
        }
        return false;
    }

    private boolean dispatchKeyPressedEvent(KeyEvent keyEvent) {
        // The lookup succeeds only if an accelerator equals this keystroke: the same key code and
        // modifier mask, and a press rather than a release stroke.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyEvent.getKeyCode(), keyEvent.getModifiersEx());

        TRACER.info("Key stroke intercepted. Checking global actions.");
        TRACER.debug("Keystroke: " + keyStroke);
        TRACER.debug("Source: " + keyEvent.getSource());

        return Optional.ofNullable(globalActions.get(keyStroke))
                .map(action -> {
                    consumeEvent(action, keyEvent);
                    return true;
                })
                .orElse(false);
    }

    private void consumeEvent(AbstractToolsetAction action, KeyEvent keyEvent) {
        TRACER.debug("Consuming key stroke with action: " + action.getClass().getCanonicalName());

        // The event is consumed before the action runs, so it counts as handled even if the action
        // throws.
        keyEvent.consume();

        // The synthetic event carries the key event's ID (KEY_PRESSED), an empty action command
        // and the extended modifiers.
        ActionEvent actionEvent = new ActionEvent(keyEvent.getSource(), keyEvent.getID(), "", keyEvent.getWhen(), keyEvent.getModifiersEx());
        action.actionPerformed(actionEvent);
    }
}
