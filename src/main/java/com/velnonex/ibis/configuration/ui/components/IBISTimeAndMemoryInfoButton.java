/*
 * Toolbar button whose icon and tooltip show whether the server is in maintenance mode or
 * connected normally. It listens for property changes on both the server configuration and the
 * workspace. Any non-null event recomputes the icon and tooltip on the event dispatch thread. A
 * click opens a new time and memory dialog.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.TimeAndMemoryDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.utils.ServerConfiguration;

import de.virtimo.FontAwesomeIcon;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class IBISTimeAndMemoryInfoButton extends ToolbarButton implements PropertyChangeListener {
	
	/**
	 * Both icons are built once. If the provider cannot supply one, orElse leaves it null.
	 */
	private static final Icon STATUS_ICON_CONNECTED = IconProvider.getIcon(new FontAwesomeIcon('\uf05a'), 18, 18, VirtimoColors.SECONDARY_GREEN).orElse(null);
	private static final Icon STATUS_ICON_MAINTENANCE = IconProvider.getIcon(new FontAwesomeIcon('\uf071'), 18, 18, VirtimoColors.PRIMARY_ORANGE).orElse(null);
	
	public IBISTimeAndMemoryInfoButton() {
		// The superclass first gets the connected icon. The lines below replace it at once with
		// the icon for the current mode.
		super(new ShowTimeAndMemoryAction(), STATUS_ICON_CONNECTED);
		ServerConfiguration.addPropertyChangeListener(this);
		WorkSpace.addPropertyChangeListener(this);
		Icon statusIcon = getStatusIcon();
		updateIcon(statusIcon, statusIcon);
		updateTooltip();
	}
	
	private void updateTooltip() {
		setToolTipText(getStatusTooltipText());
	}

	private String getStatusTooltipText() {
		if (isMaintenanceModeActive()) {
			return BasePanel.getLangString("MaintenanceMode.Tooltip");
		}
		return BasePanel.getLangString("ProcessEngineConnected");
	}

	private boolean isMaintenanceModeActive() {
		return ServerConfiguration.getBoolProperty(ServerConfiguration.ServerMaintenanceMode);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event == null) {
			return;
		}
		// Events may arrive off the event dispatch thread, so the Swing updates are queued with
		// invokeLater. Every property change triggers a refresh, whatever the property name.
		SwingUtilities.invokeLater(() -> {
			Icon statusIcon = getStatusIcon();
			updateIcon(statusIcon, statusIcon);
			updateTooltip();
		});
	}
	
	private Icon getStatusIcon() {
		if(isMaintenanceModeActive()) {
			return STATUS_ICON_MAINTENANCE;
		}
		
		return STATUS_ICON_CONNECTED;
	}
	
	private static class ShowTimeAndMemoryAction extends AbstractToolsetAction {
		
		public ShowTimeAndMemoryAction() {
			// The action has an empty name, so the button shows only its icon text-free.
			super("");
		}

		@Override
		public void perform(ActionEvent event) {
			// Each click queues creation of a new dialog, owned by the main suite window, on the
			// event dispatch thread.
			SwingUtilities.invokeLater(() -> {
				TimeAndMemoryDialog timeAndMemoryDialog = new TimeAndMemoryDialog(BasePanel.myIBISConfigurationSuite);
				timeAndMemoryDialog.setLocationRelativeToOwner();
				timeAndMemoryDialog.pack();
				timeAndMemoryDialog.pack();
				timeAndMemoryDialog.setVisible(true);
			});
		}
	}
}
