/*
 * Offers a "Go to line..." action for a FileViewerTextArea: it asks for a 1-based line number in a
 * dialog, then scrolls that line into view and highlights it in cyan. The line count comes from
 * the text area itself, so a text ending in a line break counts the empty line after it; e.g.
 * "a\nb\n" has three lines and 3 is accepted. The dialog matches the one in GotoLineAction but
 * validates against the text area's getLineCount.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class GotoLineNewAction extends AbstractAction {

	public GotoLineNewAction() {
		super("Go to line...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source instanceof FileViewerTextArea) {
			FileViewerTextArea fileViewer = (FileViewerTextArea)source;
			int totalNumberOfLines = fileViewer.getLineCount();
			// A text with one line or none opens no dialog.
			if (totalNumberOfLines <= 1) {
				return;
			}
			GotoLineDialog dialog = new GotoLineDialog(fileViewer);
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
			// The choice is read as soon as setVisible returns, so this relies on the dialog
			// blocking until it is closed.
			dialog.setVisible(true);
			if (dialog.isCanceled() == false) {
				int lineNumber = dialog.getLineNumber();
				
				   try
				    {
					   Rectangle viewRect;
			            // getLineStartOffset takes a 0-based line, so an entry of 3 scrolls to the
			            // start of index 2; a BadLocationException from these calls is caught
			            // here.
			            viewRect = fileViewer.modelToView(fileViewer.getLineStartOffset(lineNumber-1));
			            fileViewer.scrollRectToVisible(viewRect);
			            // Earlier highlights, including a quick-find match, are removed first, so
			            // only the chosen line stays marked.
			            fileViewer.getHighlighter().removeAllHighlights();
			            javax.swing.text.Highlighter.HighlightPainter highlighter = new DefaultHighlighter.DefaultHighlightPainter(Color.CYAN);
			            fileViewer.getHighlighter().addHighlight(fileViewer.getLineStartOffset(lineNumber-1),fileViewer.getLineEndOffset(lineNumber-1), highlighter);
				     
				    }
				    catch (BadLocationException exc)
				    {
				     new VelnonexException(exc.getMessage());
				    }	
			}
		}
	}

	private static class GotoLineDialog extends AbstractDialog {

		private FileViewerTextArea fileViewer;
		private IBISJTextField lineNumerField;
		
		public GotoLineDialog(FileViewerTextArea fileViewer) {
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
		 * Accepts 1 up to the text area's line count. Out-of-range input warns with that range and
		 * refocuses the field. Non-numeric or too-long input only refocuses the field.
		 */
		@Override
		protected boolean validateDialog() {
			String lineNumberValue = lineNumerField.getText();
			try {
				int lineNumber = Integer.valueOf(lineNumberValue);
				int totalNumberOfLines = fileViewer.getLineCount();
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
