/*
 * Shows a small animated runner icon drawn from a series of images, advanced by a low-priority
 * background thread that starts with the constructor. While running is false the thread only polls
 * every 200 ms; setRunning(true) makes it step one frame per cycle, and stop or an interrupt ends
 * the loop and resets the icon to the first image. Repaints are posted to the Swing event thread
 * because the stepping happens on the background thread.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.SwingUtilities;

public class LongRunnerPanel extends IBISJPanel implements Runnable {

	private static final IBISTracer TRACER = IBISTracer.getTracer(LongRunnerPanel.class);

	private static final int RUNNER_ICON_START_INDEX = 1;
	private static final int RUNNER_ICON_COUNT = 18;
	/**
	 * Used as the frame period in milliseconds, not as a rate.
	 */
	private static final int FPS = 200;

	private static final Dimension PREFERRED_SIZE = new Dimension(27, 27);

	private Image[] runnerImages = null;
	private int currentRunnerImageIdx = 0;

	private Thread thread;
	private boolean running = false;
	private boolean threadActive = false;

	public LongRunnerPanel() {
		if(TRACER.isDebugEnabled()) {
			TRACER.debug("LongRunnerPanel()");
		}
		loadRunnerImages();
		setRunning(false);
		setLayout(new BorderLayout(0, 0));
		setOpaque(false);
		super.setSize(PREFERRED_SIZE);
		start();
	}

	private void loadRunnerImages() {
		runnerImages = new Image[RUNNER_ICON_COUNT];
		ImageServer imageServer = ImageServer.getInstance();
		for (int i = 0; i < RUNNER_ICON_COUNT; i++) {
			runnerImages[i] = imageServer.getImage("runner/" + (i + RUNNER_ICON_START_INDEX) + ".png");
		}
	}

	/**
	 * After the last image the index goes back to RUNNER_ICON_START_INDEX, so with 18 images the
	 * animation cycles through indices 1 to 17, and index 0 is shown only when the panel is reset.
	 */
	private void updateRunnerImageIdx() {
		if (currentRunnerImageIdx < RUNNER_ICON_COUNT - 1) {
			currentRunnerImageIdx++;
		} else {
			currentRunnerImageIdx = RUNNER_ICON_START_INDEX;
		}
	}

	@Override
	public Dimension getMinimumSize() {
		return PREFERRED_SIZE;
	}

	@Override
	public Dimension getMaximumSize() {
		return PREFERRED_SIZE;
	}

	@Override
	public Dimension getPreferredSize() {
		return PREFERRED_SIZE;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(runnerImages[currentRunnerImageIdx], 1, 1, this);
	}

	public void setRunning(boolean newRunningFlag) {
		this.running = newRunningFlag;
	}

	public void start() {
		threadActive = true;
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setName("LongRunnerPanel");
		thread.start();
	}

	/**
	 * Clearing threadActive lets the loop end after its current sleep, at most about 200 ms later.
	 */
	public synchronized void stop() {
		stopThread();
		currentRunnerImageIdx = 0;
		repaintIcon();
		notify();
	}

	@Override
	public void run() {
		while (threadActive) {
			if (running) {
				long startTime = System.currentTimeMillis();

				updateRunnerImageIdx();
				repaintIcon();

				long elapsedTime = System.currentTimeMillis() - startTime;
				if (!sleepForMilliSeconds(getSleepTime(elapsedTime))) {
					break;
				}
			} else {
				if (!sleepForMilliSeconds(200)) {
					break;
				}
			}
		}
		stopThread();
		currentRunnerImageIdx = 0;
		repaintIcon();
	}

	private void stopThread() {
		threadActive = false;
		try {
			if (thread != null)
				thread.join(1);
		} catch (InterruptedException e) {
			// ignore!
		} finally {
			thread = null;
		}
	}

	/**
	 * Sleeps for the rest of the 200 ms frame, e.g. 150 ms when a frame took 50 ms; a frame of 200
	 * ms or more still yields for 3 ms.
	 */
	private long getSleepTime(long elapsedTime) {
		long sleepTime = 3;
		if (elapsedTime < FPS) {
			sleepTime = FPS - elapsedTime;
		}
		return sleepTime;
	}

	private boolean sleepForMilliSeconds(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	private void repaintIcon() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				invalidate();
				repaint();
			}
		});
	}
}
