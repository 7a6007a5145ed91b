/*
 * Abstract JPanel base for tabs that implement I_TabComponent; it only passes a layout to JPanel
 * and leaves reloadTab to subclasses.
 */
package com.velnonex.ibis.configuration.repository.content.views;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class AbstractTabPanel
        extends JPanel
		implements I_TabComponent {

    /**
     * Konstruktor.
     */
	public AbstractTabPanel() {
		super();
	}

    /**
     * Konstruktor.
     *
     * @param layout
     */
	public AbstractTabPanel(LayoutManager layout) {
		super(layout);
	}
}
