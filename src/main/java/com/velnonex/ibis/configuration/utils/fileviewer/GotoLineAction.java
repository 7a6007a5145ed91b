/*
 * Offers a "Go to line..." action for a FileViewer: it opens a dialog asking for a 1-based line
 * number, checks the number against the viewer's line count and moves the viewer to that line. The
 * result is read right after setVisible returns, so the action relies on the dialog blocking until
 * it is closed. A viewer with one line or none opens no dialog.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GotoLineAction extends AbstractAction {

	public GotoLineAction() {
		super("Go to line...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source instanceof FileViewer) {
			FileViewer fileViewer = (FileViewer)source;
			int totalNumberOfLines = fileViewer.getFileViewerComponent().getTotalNumberOfLines();
			if (totalNumberOfLines <= 1) {
				return;
			}
			GotoLineDialog dialog = new GotoLineDialog(fileViewer);
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			dialog.setVisible(true);
			if (dialog.isCanceled() == false) {
				int lineNumber = dialog.getLineNumber();
				// The dialog works in 1-based numbers while gotoLine takes a 0-based index, so an
				// entry of 5 goes to index 4.
				fileViewer.gotoLine(lineNumber - 1);
			}
		}
	}

	private static class GotoLineDialog extends AbstractDialog {

		private FileViewer fileViewer;
		private IBISJTextField lineNumerField;
		
		public GotoLineDialog(FileViewer fileViewer) {
			super(fileViewer);
			this.fileViewer = fileViewer;
			buildDialog();
		}
		
		/**
		 * Valid only after validateDialog has accepted the text; for other text Integer.valueOf
		 * throws NumberFormatException.
		 */
		public int getLineNumber() {
			return Integer.valueOf(lineNumerField.getText());
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("FileViewer.gotoline.dialog.title");
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return lineNumerField;
		}

		/**
		 * Accepts 1 up to the viewer's total line count. Out-of-range input shows a warning naming
		 * that range and keeps focus on the field. Text that is not an int, such as an empty field
		 * or digits too long for an int, only refocuses the field without a warning.
		 */
		@Override
		protected boolean validateDialog() {
			String lineNumberValue = lineNumerField.getText();
			try {
				int lineNumber = Integer.valueOf(lineNumberValue);
				int totalNumberOfLines = fileViewer.getFileViewerComponent().getTotalNumberOfLines();
				if (lineNumber > 0 && lineNumber <= totalNumberOfLines) {
					return true;
				} else {
					IBISMessage.getInstance().showWarning(getLangString("FileViewer.gotoline.dialog.wrongLineNumber", new String[] {"1", String.valueOf(totalNumberOfLines)}));
					requestFocus(lineNumerField);
				}
			} catch(NumberFormatException ex) {
				requestFocus(lineNumerField);
			}
			return false;
		}

		@Override
		protected JComponent createInputPane() {
			lineNumerField = IBISComponentFactory.createTextField("", 6).withName("LineNumber");
			lineNumerField.setFilter("/[^0-9]/",getLangString("LimitedIdentifierStringNumeric"));
			lineNumerField.setEditable(true);
			JPanel panel = new JPanel(new PropertyLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			panel.add(new JLabel(getLangString("FileViewer.gotoline.dialog.label")));
			panel.add(lineNumerField);
			return panel;
		}

		@Override
		public String getComponentName() {
			return "GotoLine";
		}
	}
}
