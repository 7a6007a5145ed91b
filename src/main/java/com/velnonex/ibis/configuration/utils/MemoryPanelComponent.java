/*
 * Shows the JVM's used and total heap as a label with an orange bar and centered used/total text;
 * clicking it asks IBISUtilsHandler to free memory. A Swing timer polls the runtime once a second
 * and repaints only when either value changed at megabyte resolution. The timer runs only while
 * the label is visible and is stopped when the label leaves the component hierarchy.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

public class MemoryPanelComponent extends IBISJLabel {

	private static final int UPDATE_INTERVAL = 1000;
	// Members
	private transient Memory memory;

	private Timer timer;

	public MemoryPanelComponent() {
		// The placeholder text only gives the label a preferred height of one line of its font;
		// paintComponent paints over it with the background, the bar and the real text.
		super("DUMMYTEXT");
		this.setToolTipText(BasePanel.getLangString("MemoryPanelGCTooltip"));
		this.setMaximumSize(getMaximumSize());
		memory = new Memory();
		// Created but not started here; setVisible(true) starts it.
		this.timer = new Timer(UPDATE_INTERVAL, e -> {
			if (MemoryPanelComponent.this.memory.modified()) {
				repaint();
			}
		});
		this.addMouseListener(new MemoryPanelMouseListener());
	}

	/**
	 * Overridden.
	 * <p>
	 * Prevents the timer to execute on a removed widget.
	 */
	@Override
	public void removeNotify() {
		// Stops the timer so it does not fire for a label that has left the hierarchy. The timer and
		// the memory values are kept, so the label can be added back.
		if (timer != null) {
			stopTimer();
		}
		super.removeNotify();
	}

	/**
	 * Overridden.
	 */
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * Overridden.
	 */
	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Overridden.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension superPreferredSize = super.getPreferredSize();
		Insets insets = getInsets();
		// Width is the current width plus the horizontal insets, and height is the label's own
		// preferred height; the minimum and maximum sizes return this same value.
		return new Dimension(getWidth() + insets.left + insets.right, superPreferredSize.height);
	}

	/**
	 * Overridden.
	 */
	@Override
	public void paintComponent(Graphics g2d) {
		super.paintComponent(g2d);
		Insets insets = getInsets();
		g2d.setFont(getFont());
		FontMetrics fm = g2d.getFontMetrics(getFont());
		int ascent = fm.getAscent();
		int descent = fm.getDescent();
		// Geometry
		int panelWidth = getWidth() - insets.left - insets.right;
		int panelHeight = getHeight() - insets.top - insets.bottom;
		// Fill background
		g2d.setColor(GfxUtil.changeBrightness(getBackground(), 10));
		g2d.fillRect(insets.left, insets.top, panelWidth, panelHeight);
		// Fill used memory
		int usedMemoryWidth = (int) (panelWidth * memory.getUsedMemory() / memory.getTotalMemory());
		g2d.setColor(VirtimoColors.PRIMARY_ORANGE);
		g2d.fillRect(insets.left, insets.top, usedMemoryWidth, panelHeight);
		// Draw text
		String panelText = BasePanel.getLangString("MemoryPanelText",
				String.valueOf(memory.getUsedMemoryInMB()),
				String.valueOf(memory.getTotalMemoryInMB())
		);
		// textX splits the spare width equally, and textY places the baseline so the
		// ascent-plus-descent box sits mid-height, e.g. height 20, ascent 12 and descent 4 give a
		// baseline at 12 + (20 - 12 - 4) / 2 = 14.
		int textX = (panelWidth - fm.stringWidth(panelText)) / 2;
		int textY = ascent + (panelHeight - ascent - descent) / 2;
		g2d.setColor(Color.black);
		g2d.drawString(panelText, insets.left + textX, insets.top + textY);
	}

	/**
	 * Overridden.
	 * <p>
	 * Starts or stops the timer, if the new visibility is <i>true</i> or
	 * <i>false</i>.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			startTimer();
		} else {
			stopTimer();
		}
	}

	/**
	 * Starts the timer.
	 */
	private void startTimer() {
		if (!timer.isRunning()) {
			timer.start();
		}
	}

	/**
	 * Stops the timer.
	 */
	private void stopTimer() {
		if (timer.isRunning()) {
			timer.stop();
		}
	}

	private static class MemoryPanelMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent event) {
			IBISUtilsHandler.freeMemory(0L);
		}
	}

	private static class Memory {
		private int oldUsedMemoryInMB;
		private int oldTotalMemoryInMB;
		private int currentUsedMemoryInMB;
		private int currentTotalMemoryInMB;
		private long currentUsedMemory;
		private long currentTotalMemory;

		/**
		 * The old values start at zero, so this first call records the current megabyte values as
		 * the baseline.
		 */
		public Memory() {
			modified();
		}

		/**
		 * Samples the runtime, with used memory taken as total minus free, and returns true only
		 * when the used or total megabyte count differs from the last reported values, which then
		 * become the new baseline.
		 */
		public boolean modified() {
			Runtime runtime = Runtime.getRuntime();
			this.currentTotalMemory = runtime.totalMemory();
			this.currentUsedMemory = currentTotalMemory - runtime.freeMemory();
			this.currentUsedMemoryInMB = getBytesInMB(currentUsedMemory);
			this.currentTotalMemoryInMB = getBytesInMB(currentTotalMemory);
			boolean modified = isDifferentUsedMemory() || isDifferentTotalMemory();
			if (modified) {
				oldUsedMemoryInMB = currentUsedMemoryInMB;
				oldTotalMemoryInMB = currentTotalMemoryInMB;
			}
			return modified;
		}

		private boolean isDifferentTotalMemory() {
			return oldTotalMemoryInMB != currentTotalMemoryInMB;
		}

		private boolean isDifferentUsedMemory() {
			return oldUsedMemoryInMB != currentUsedMemoryInMB;
		}

		public float getUsedMemory() {
			return currentUsedMemory;
		}

		public int getUsedMemoryInMB() {
			return currentUsedMemoryInMB;
		}

		public float getTotalMemory() {
			return currentTotalMemory;
		}

		public int getTotalMemoryInMB() {
			return currentTotalMemoryInMB;
		}

		/**
		 * Truncates, e.g. 1,572,864 bytes gives 1 MB.
		 */
		private static int getBytesInMB(long bytesValue) {
			return (int) (bytesValue / 1024 / 1024);
		}
	}
}
