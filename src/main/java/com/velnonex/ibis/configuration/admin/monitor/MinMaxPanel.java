/*
 * Two text fields side by side, separated by a dash, holding the lower and upper bound of a range
 * filter as raw text.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class MinMaxPanel extends JPanel {
	private IBISJTextField _min;
	private IBISJTextField _max;
	
	public MinMaxPanel() {
		_min = IBISComponentFactory.createTextField().withName("Minimum");
		_max = IBISComponentFactory.createTextField().withName("Maximum");
		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		this.add(_min);
		this.add(new JLabel("-"));
		this.add(_max);
		// Height is held to the field height plus 4 pixels, so the popup's vertical BoxLayout does
		// not stretch the panel.
		this.setMaximumSize(new Dimension(_max.getMaximumSize().width,_max.getPreferredSize().height+4));
	}

	public void setMin(String min) {
		_min.setText(min);
	}

	public void setMax(String max) {
		_max.setText(max);
	}

	public String getMin() {
		return _min.getText();
	}

	public String getMax() {
		return _max.getText();
	}

	/**
	 * Also disables both fields; FilterListPopup checks isEnabled to decide whether to read the
	 * range at all.
	 */
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		_min.setEnabled(enabled);
		_max.setEnabled(enabled);
	}
}
