/*
 * Panel with up to three labeled rows: workbench time, server time and memory consumption, each
 * chosen by a constructor flag. Only the rows that are switched on get their component created;
 * the fields for the others stay null. setVisible passes visibility to every created component
 * before applying it to the panel itself.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.InfoComponentServer;
import com.velnonex.ibis.configuration.utils.InfoComponentToolset;
import com.velnonex.ibis.configuration.utils.MemoryPanelComponent;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class IBISTimeAndMemoryInfoPanel extends IBISJPanel {
	
	/**
	 * The flags are fixed at construction, and the rows are built only once, in the constructor.
	 */
	private final boolean showLocalTime;
	private final boolean showServerTime;
	private final boolean showMemoryIndicator;
	
	/**
	 * Each of these stays null when its row is not shown.
	 */
	private InfoComponentToolset infoComponentToolset;
	private InfoComponentServer infoComponentServer;
	private MemoryPanelComponent memoryPanel;
	
	public IBISTimeAndMemoryInfoPanel(boolean showLocalTime, boolean showServerTime, boolean showMemoryIndicator) {
		super(new BorderLayout());
		this.showLocalTime = showLocalTime;
		this.showServerTime = showServerTime;
		this.showMemoryIndicator = showMemoryIndicator;
		
		// createPanelContent reads the flags, so they must be assigned before this call.
		add(createPanelContent(), BorderLayout.CENTER);
	}
	
	private DialogPanel createPanelContent() {
		DialogPanel panel = new DialogPanel();

		if(showLocalTime) {
			infoComponentToolset = new InfoComponentToolset();
			infoComponentToolset.setBorder(getSpecialPanelBorder());
			panel.addAsRow(createWorkbenchTimeLabel(), infoComponentToolset);
		}

		if(showServerTime) {
			infoComponentServer = new InfoComponentServer();
			infoComponentServer.setBorder(getSpecialPanelBorder());
			panel.addAsRow(createServerTimeLabel(), infoComponentServer);
		}
		
		if(showMemoryIndicator) {
			// The memory component sits in the center of a BorderLayout wrapper, so it stretches
			// to the size of its row cell.
			IBISJPanel memoryIndicatorPanel = createMemoryIndicatorPanel();
			IBISJLabel label = new IBISJLabel(BasePanel.getLangString("MemoryConsumption")+":");
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			panel.addAsRow(label, memoryIndicatorPanel);
		}

		return panel;
	}
	
	private IBISJPanel createMemoryIndicatorPanel() {
		memoryPanel = new MemoryPanelComponent();
		memoryPanel.setBorder(getSpecialPanelBorder());
		IBISJPanel parentMemoryPanel = new IBISJPanel(new BorderLayout());
		parentMemoryPanel.add(memoryPanel, BorderLayout.CENTER);
		

		return parentMemoryPanel;
	}

	private IBISJLabel createWorkbenchTimeLabel() {
		
		IBISJLabel localLabel = new IBISJLabel(BasePanel.getLangString("WorkbenchTime")+":");
		localLabel.setFont(localLabel.getFont().deriveFont(Font.BOLD));
		
		return localLabel;
	}

	private IBISJLabel createServerTimeLabel() {
		
		IBISJLabel serverLabel = new IBISJLabel(BasePanel.getLangString("ServerTime")+":");
		serverLabel.setFont(serverLabel.getFont().deriveFont(Font.BOLD));
		return serverLabel;
	}
	
	private Border getSpecialPanelBorder() {
		Border separatorBorder = BorderFactory.createEmptyBorder(0, 4, 0, 4);
		// The line color is the panel background passed through changeBrightness with -40, read
		// when the border is made, so a later background change is not reflected. The empty border
		// adds 4 pixels left and right outside the line.
		Border panelBorder = BorderFactory.createLineBorder(GfxUtil.changeBrightness(getBackground(), -40));
		return BorderFactory.createCompoundBorder(separatorBorder, panelBorder);
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Absent rows are null and skipped. Each existing component gets the same flag before the
		// panel's own visibility changes.
		Optional.ofNullable(infoComponentToolset).ifPresent(comp -> comp.setVisible(visible));
		Optional.ofNullable(infoComponentServer).ifPresent(comp -> comp.setVisible(visible));
		Optional.ofNullable(memoryPanel).ifPresent(comp -> comp.setVisible(visible));
		super.setVisible(visible);
	}
}
