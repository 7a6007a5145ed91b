package com.velnonex.ibis.configuration.ui.wizard;

/**
 * Marker interface for wizard panels that just act as a "dispatcher", showing
 * other panels based on context.
 */
public interface WizardDispatcherPanel {

}
