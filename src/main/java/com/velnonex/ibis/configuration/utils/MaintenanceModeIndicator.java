/*
 * Shows a maintenance icon label only while the server configuration reports maintenance mode,
 * rechecking on construction and whenever a property change for that setting arrives.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class MaintenanceModeIndicator extends JLabel implements PropertyChangeListener {

	public MaintenanceModeIndicator() {
		setFocusable(false);
		setFont(new FontManager().getSmallerFont(2));
		setOpaque(false);
		setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/message-type_maintenance-1_16.png"));
		setToolTipText(BasePanel.getLangString("MaintenanceMode.Tooltip"));
		setVisible(false);
		update();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (ServerConfiguration.ServerMaintenanceMode.getName().equals(event.getPropertyName())) {
			update();
		}
	}

	public void update() {
		// The value is read on the calling thread, but visibility is set on the event thread, so
		// property events delivered from other threads are handled too.
		final boolean maintenanceModeActive = ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).booleanValue();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setVisible(maintenanceModeActive);
			}
		});
	}
}
