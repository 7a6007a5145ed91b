package com.velnonex.ibis.configuration.ui.util;

import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * This class is a simple utility that allows to install an action listener to an existing 
 * JTextComponent (like JTextField, etc.) to receive updates for every delayed change after 
 * typing some letters into the TextComponent. The delay time can be specified when installing
 * the listener. Alternatively a default time is taken.   
 * 
 * With the mechanism of this class a sequence of typed letters results into
 * a single action instead of one action for each single letter.
 * 
 *
 */
public class DeferredTextComponentUpdateNotifier {

    public static void installListener (JTextComponent component, ActionListener textListener) {
        // The default delay is 1200 ms.
        installListener(component, textListener, 1200);
    }
    
    /**
     * Each call creates its own performer, which starts disabled. Document changes are ignored
     * until the component first gains focus, so text set programmatically before that fires
     * nothing.
     */
    public static void installListener (JTextComponent component, final ActionListener textListener, int delay) {
        final DeferredTaskPerformer taskPerformer = new DeferredTaskPerformer(delay);
        
        component.getDocument().addDocumentListener(new DocumentListener() {
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                taskPerformer.performLater(textListener);
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                taskPerformer.performLater(textListener);
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                taskPerformer.performLater(textListener);
            }
        });
        
        component.addFocusListener(new FocusListener() {
            
            @Override
            public void focusLost(FocusEvent e) {
                // Fires a still-pending update at once when focus leaves, then disables the
                // performer so later changes made without focus are ignored.
                taskPerformer.performLastTaskAndClear();
                taskPerformer.setEnabled(false);
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                taskPerformer.setEnabled(true);
            }
        });
    }
    
    /**
     * Holds at most one pending task and its one-shot Swing timer.
     */
    static class DeferredTaskPerformer {
        private javax.swing.Timer timer;
        private ActionListener currentTaskPerformer;
        private final int delay;
        private boolean enabled = false;

        public DeferredTaskPerformer() {
            this(1200);
        }

        public DeferredTaskPerformer(int delay) {
            this.delay = delay;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) {
                clearLastTask();
            }
        }        
        
        public boolean isEnabled() {
            return enabled;
        }
        
        public void clearLastTask() {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
            currentTaskPerformer = null;               
        }
        
        public void performLastTaskAndClear() {
            // Only a still-running timer means the task has not fired yet, which prevents a second
            // call. A direct call passes a null event, while a timer-fired call passes the timer's
            // event.
            if (enabled && timer != null && currentTaskPerformer != null && timer.isRunning()) {                   
                timer.stop();
                timer = null;
                currentTaskPerformer.actionPerformed(null);
                currentTaskPerformer = null;
            }
            clearLastTask();
        }
        
        /**
         * restarts the delay until the event is thrown!
         *
         */
        public void performLater(ActionListener taskPerformer) {
            if (!enabled) {
                return;
            }
            
            // Restarting pushes the deadline one full delay past the latest change. With 1200 ms,
            // edits at 0, 500 and 900 ms fire once, at 2100 ms. The timer is kept after firing, so
            // the next edit restarts it.
            if (this.timer != null && this.currentTaskPerformer == taskPerformer) {
                // the currently handled action type is restarted
                this.timer.restart();                
            } else {
                // make sure we perform the last action before it is overwritten
                if (this.timer != null && this.currentTaskPerformer != null && this.timer.isRunning()) {                   
                    timer.stop();
                    timer = null;                    
                    currentTaskPerformer.actionPerformed(null);
                    currentTaskPerformer = null;
                }
                
                // new event to handle
                this.currentTaskPerformer = taskPerformer;
                // A one-shot timer fires the listener once; a different listener first gets its
                // pending task fired immediately.
                this.timer = new Timer(delay, taskPerformer);
                this.timer.setRepeats(false);       
                this.timer.start();
            }            
        }
    };
}
