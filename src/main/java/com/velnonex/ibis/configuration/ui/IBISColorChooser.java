/*
 * Shows a color chooser dialog and returns the picked color. showDialog always builds the Swing
 * standard variant, packs it, centers it over the given component and shows it, then reads the
 * cancellation flag and the chooser's color. The abstract dialog stores the initial color and then
 * builds itself. Its input pane asks the subclass for the chooser component, which setValue and
 * getValue later cast back to that subclass's own type.
 */
package com.velnonex.ibis.configuration.ui;

import com.bric.swing.ColorPicker;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A color chooser class to choose color.
 * 
 * 
 */
public class IBISColorChooser {

	public static Color showDialog(Component component, Color initValue) {
		AbstractChooseColorDialog myDialog = new SwingStandardColorChooserDialog(component, initValue);
		/* pack() is called twice on purpose. */
		myDialog.pack();
		myDialog.pack();
		myDialog.setLocationRelativeTo(component);
		myDialog.setVisible(true);
		// A canceled dialog yields null, so callers must treat null as no choice.
		if (myDialog.isCanceled()) {
			return null;
		}
		return myDialog.getValue();
	}

	public abstract static class AbstractChooseColorDialog extends AbstractDialog {

		protected Color fInitialColor;
		/**
		 * Holds whatever createColorChooserComponent returned, and stays null until the input pane
		 * is built.
		 */
		protected JComponent colorChooser;

		public AbstractChooseColorDialog(Component owner, Color initValue) {
			super(owner);
			// Assigned before buildDialog so that the initial color is already available if
			// building the dialog creates the input pane.
			fInitialColor = initValue;
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("ChooseColorDialogTitle");
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return colorChooser;
		}

		@Override
		protected boolean validateDialog() {
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(INPUT_PANE_BORDER);

			colorChooser = createColorChooserComponent(fInitialColor);
			panel.add(colorChooser, BorderLayout.CENTER);

			return panel;
		}

		public abstract JComponent createColorChooserComponent(Color initValue);

		public abstract void setValue(Color value);

		public abstract Color getValue();
	}

	public static class ColorPickerDialog extends AbstractChooseColorDialog {

		public ColorPickerDialog(Component owner, Color initValue) {
			super(owner, initValue);
		}

		@Override
		public JComponent createColorChooserComponent(Color initValue) {
			ColorPicker result = new ColorPicker(true, false);
			result.setColor(initValue);
			return result;
		}

		@Override
		public void setValue(Color value) {
			((ColorPicker) colorChooser).setColor(value);
		}

		@Override
		public Color getValue() {
			return ((ColorPicker) colorChooser).getColor();
		}

		@Override
		public String getComponentName() {
			return "ColorPicker";
		}
	}

	public static class SwingStandardColorChooserDialog extends AbstractChooseColorDialog {

		public SwingStandardColorChooserDialog(Component owner, Color color) {
			super(owner, color);
		}

		@Override
		public JComponent createColorChooserComponent(Color initValue) {
			JColorChooser result = new JColorChooser(initValue);
			// The custom preview replaces the default one and is registered on the selection
			// model, so each color change repaints it.
			PreviewPanel previewPanel = new PreviewPanel(result);
			// Given its preferred 250 by 100 size directly.
			previewPanel.setSize(previewPanel.getPreferredSize());
			previewPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
			result.setPreviewPanel(previewPanel);
			result.getSelectionModel().addChangeListener(previewPanel);
			return result;
		}

		@Override
		public void setValue(Color value) {
			((JColorChooser) colorChooser).setColor(value);
		}

		@Override
		public Color getValue() {
			return ((JColorChooser) colorChooser).getColor();
		}

		@Override
		public String getComponentName() {
			return "StandardColorChooser";
		}
	}

	/**
	 * A simple panel showing the current selected color.
	 * 
	 */
	private static class PreviewPanel extends JComponent implements ChangeListener {

		/**
		 * The color is read from this chooser at paint time rather than stored, so the preview
		 * always matches the current selection.
		 */
		private JColorChooser colorChooser;

		public PreviewPanel(JColorChooser colorChooser) {
			this.colorChooser = colorChooser;
			setPreferredSize(new Dimension(250, 100));
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(colorChooser.getColor());
			// Fills one pixel less than the size in each direction, for example 249 by 99 on a 250
			// by 100 panel.
			g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		}

		public void stateChanged(ChangeEvent e) {
			repaint();
		}

	}

}
