/*
 * Panel with a status label and a progress bar that callers on any thread can update. Each widget
 * update is queued with SwingUtilities.invokeLater, so the label and bar change on the event
 * thread. A counter tracks finished steps and becomes the bar value against maximumSteps.
 * setFinishStep jumps the bar to the maximum whatever the counter holds. Example: with a maximum
 * of 5 and three setNextStepFinished calls the bar reads 3 of 5, and a finish step sets it to 5.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.progress;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProgressPanel extends IBISJPanel {

	private final JLabel progressStatusField;
	private final IBISJProgressBar progressBar;

	/**
	 * Initial bar range; setMaximumSteps replaces the upper bound.
	 */
	private static final int MINIMUM = 0;
	private static final int MAXIMUM = 100;

	/**
	 * Counts calls to setNextStepFinished; nothing in this panel resets it.
	 */
	private int counter = 0;

	/**
	 * Kept equal to the bar's maximum so that setFinishStep can fill the bar.
	 */
	private int maximumSteps = 100;

	public ProgressPanel() {
		super(new BorderLayout());
		// Captions and values are added in pairs: the action caption with the status text, then
		// the progress caption with the bar.
		JPanel progressPanel = new JPanel(new PropertyLayout(10, 20));
		progressPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
		JLabel actionLabel = new JLabel(BasePanel.getLangString("LoginProgressAction"));
		progressPanel.add(actionLabel);
		progressStatusField = new JLabel("");
		progressPanel.add(progressStatusField);
		progressBar = IBISComponentFactory.createHorizontalProgressBar(MINIMUM, MAXIMUM)
				.withName("Progress");
		progressBar.setStringPainted(true);
		// The width is fixed at 400 pixels; the height stays the bar's own preferred height.
		progressBar.setPreferredSize(new Dimension(400, progressBar.getPreferredSize().height));
		JLabel progressLabel = new JLabel(BasePanel.getLangString("LoginProgressProgress"));
		progressPanel.add(progressLabel);
		progressPanel.add(progressBar);
		setLayout(new BorderLayout(5, 5));
		add(progressPanel, BorderLayout.CENTER);
	}

	/**
	 * Returns the internal status field.
	 * 
	 * @return never <code>null</code>.
	 */
	JLabel getStatusField() {
		return progressStatusField;
	}

	/**
	 * Returns the internal progress bar field.
	 * 
	 * @return never <code>null</code>.
	 */
	IBISJProgressBar getProgressBar() {
		return progressBar;
	}

	public void setNextStep(String text) {
		setProgressText(text);
	}

	public void setNextStepFinished() {
		// The counter is incremented on the calling thread, while the bar value is applied later
		// on the event thread.
		setProgressStep(++counter);
	}

	public void setFinishStep() {
		// The fixed text is non-empty, so this path does not use the localized finished message.
		setFinishStep("Finished.");
	}

	public void setFinishStep(String text) {
		setProgressStep(maximumSteps);
		if (StringUtil.isSet(text)) {
			setProgressText(text);
		} else {
			setProgressText(BasePanel.getLangString("ProgressDialog.Panel.ProgressFinished"));
		}
	}

	/**
	 * A text that StringUtil.isSet rejects clears the label.
	 */
	private synchronized void setProgressText(final String text) {
		SwingUtilities.invokeLater(() -> {
			if (StringUtil.isSet(text)) {
				getStatusField().setText(text);
			} else {
				getStatusField().setText("");
			}
		});
	}

	private synchronized void setProgressStep(int current) {
		SwingUtilities.invokeLater(() -> getProgressBar().setValue(current));
	}

	/**
	 * Unlike the other setters, this runs directly on the calling thread. ProgressDialog calls it
	 * from its background thread before the worker starts.
	 */
	public void setMaximumSteps(int maximumSteps) {
		this.maximumSteps = maximumSteps;
		progressBar.setMaximum(maximumSteps);
	}

	public void setNextInnerStep(String text) {
		setProgressText(text);
	}

	@Override
	public String getComponentName() {
		return "Progress";
	}
}
