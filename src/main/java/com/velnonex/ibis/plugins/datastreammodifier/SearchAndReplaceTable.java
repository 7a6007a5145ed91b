/*
 * Edits search-and-replace byte pairs in a two-column table and maps them to and from module
 * properties named ByteHexCleaner and ReplaceByteHex, with numbered suffixes. setValuesFrom fills
 * the model from a ModulePropertyHandler, the user edits rows, and setValuesTo writes the rows
 * back, so load should precede save. Each cell is run through SearchAndReplace.convert when
 * painted, which colours cells that fail. A button in the cell editor opens TextFieldDialog, which
 * shows one byte sequence as ASCII, hex, decimal and octal and returns the representation whose
 * radio button is selected.
 */
package com.velnonex.ibis.plugins.datastreammodifier;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.ObjectArrayTableModel;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditorWithButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SearchAndReplaceTable extends BaseTable
{
	/**
	 * Model shared by the loader, saver and row actions; assigned once in the constructor.
	 */
	private final ObjectArrayTableModel tm;

	public SearchAndReplaceTable()
	{
		super();

		setModel(tm = new ObjectArrayTableModel(new String[]
		    { BasePanel.getLangString("DataStreamModifier.wizard.settings.tableheader.search"),
		        BasePanel.getLangString("DataStreamModifier.wizard.settings.tableheader.replace") })
		{
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				// Both columns in every row stay editable; editing goes through the editor from
				// getCellEditor.
				return true;
			}
		});
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
	{
		// Checks each painted cell: if convert throws, the text turns red and the tooltip shows an
		// error; otherwise the tooltip shows the converted bytes decoded with the platform default
		// charset.
		Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
		if (c instanceof JComponent)
		{
			JComponent component = (JComponent) c;
			String cellValue = (String) getValueAt(rowIndex, vColIndex);
			try
			{
				byte[] cellValueBytes = SearchAndReplace.convert(cellValue);
				component.setForeground(Color.black);
				component.setToolTipText(new String(cellValueBytes));
			}
			catch (Exception ex)
			{
				component.setForeground(Color.red);
				component.setToolTipText(BasePanel.getLangString("DataStreamModifier.wizard.errortooltip"));
			}
		}
		return c;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column)
	{
		// A new editor is created on every call, so each edit gets its own button listener bound
		// to that editor's text field.
		final TextFieldCellEditorWithButton editor = new TextFieldCellEditorWithButton();
		JButton _button = editor.getButtonComponent();
		_button.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				JTextField editorComponent = editor.getComponent();

				// The dialog is created with this table as owner, and setVisible is expected to
				// return only after the user closes it, because the result is read right
				// afterwards.
				TextFieldDialog textEditorDialog = new TextFieldDialog(SearchAndReplaceTable.this);
				textEditorDialog.setValue(editorComponent.getText());

				textEditorDialog.pack();
				textEditorDialog.pack();

				textEditorDialog.setLocationRelativeToOwner();
				textEditorDialog.setVisible(true);

				// On cancel the cell text stays as it was; otherwise the chosen representation
				// replaces it and the caret moves to the start.
				if (!textEditorDialog.isCanceled())
				{
					editorComponent.setText(textEditorDialog.getValue());
					editorComponent.setCaretPosition(0);
				}
			}
		});

		return editor;
	}

	public void setValuesFrom(ModulePropertyHandler ph)
	{
		// Clears the model first, so repeated loads don't pile up rows.
		tm.deleteAllRows();

		boolean existMoreSearchAndReplaces = true;
		int counter = 0;

		while (existMoreSearchAndReplaces)
		{
			String searchPropertyName = getPropertyName("ByteHexCleaner", counter);
			String replacePropertyName = getPropertyName("ReplaceByteHex", counter);

			// A pair counts if either half exists, so a search without a replace still loads.
			// Loading stops at the first index where both are missing: with ByteHexCleaner,
			// ByteHexCleaner.1 and ByteHexCleaner.3, only the first two rows load.
			if (ph.containsProperty(searchPropertyName) || ph.containsProperty(replacePropertyName))
			{
				String searchValue = ph.getProperty(searchPropertyName);
				String replaceValue = ph.getProperty(replacePropertyName);

				tm.appendRow(new Object[]
				    { searchValue, replaceValue });

				counter++;
			}
			else
			{
				existMoreSearchAndReplaces = false;
			}
		}
	}

	public void setValuesTo(ModulePropertyHandler ph)
	{
		// Old pairs are removed first, so deleted rows or renumbered indices leave no stale
		// properties behind.
		removeAllExistingSearchAndReplacePropertiesFrom(ph);

		// counter runs apart from row so that skipped rows leave no gaps. For example, rows 0 and
		// 2 set and row 1 blank are written as ByteHexCleaner and ByteHexCleaner.1.
		int counter = 0;
		for (int row = 0; row < tm.getRowCount(); row++)
		{
			String searchValue = (String) tm.getValueAt(row, 0);
			String replaceValue = (String) tm.getValueAt(row, 1);

			// Rows with an unset search value are dropped along with their replace value.
			if (StringUtil.isSet(searchValue))
			{
				ph.setProperty(getPropertyName("ByteHexCleaner", counter), searchValue);
				ph.setProperty(getPropertyName("ReplaceByteHex", counter), replaceValue);

				counter++;
			}
		}
	}

	private void removeAllExistingSearchAndReplacePropertiesFrom(ModulePropertyHandler ph)
	{
		IBISProperty[] properties = ph.getPropertyArray();
		for (IBISProperty property : properties)
		{
			String propertyName = property.getName();
			// Matches by prefix, so any property whose name starts with either word is removed,
			// not only the exact indexed names.
			if (propertyName.startsWith("ByteHexCleaner")
			    || propertyName.startsWith("ReplaceByteHex"))
			{
				ph.removeProperty(propertyName);
			}
		}
	}

	// The first pair has no suffix, later pairs are numbered ".1", ".2", ...
	private String getPropertyName(String propertyName, int counter)
	{
		// Example: counter 0 gives "ByteHexCleaner", and counter 2 gives "ByteHexCleaner.2".
		return propertyName + (counter == 0 ? "" : "." + counter);
	}

	@Override
	public AppendRowsAction getAppendRowAction()
	{
		return new AppendNewAction();
	}

	@Override
	public EditRowAction getEditSelectedRowAction()
	{
		// Returning null means the table offers no separate edit-row action; cells are edited in
		// place.
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction()
	{
		return new DeleteSelectedAction();
	}

	private class AppendNewAction extends AppendRowsAction
	{
		public AppendNewAction()
		{
			super(BasePanel.getLangString("DataStreamModifier.wizard.settings.table.append"));
		}

		@Override
		public void appendTableRow()
		{
			// New rows start with empty strings; if they stay empty, setValuesTo skips them.
			tm.appendRow(new Object[]
			    { "", "" });
		}
	}

	private class DeleteSelectedAction extends DeleteRowsAction
	{
		public DeleteSelectedAction()
		{
			super();

			// The label is fixed from the selection at construction time, and actionPerformed
			// reads the selection again when run.
			int[] selectedRows = SearchAndReplaceTable.this.getSelectedRows();
			putValue(AbstractAction.NAME,
			    selectedRows.length == 1 ? BasePanel.getLangString("DataStreamModifier.wizard.settings.table.deleteSingle")
			        : BasePanel.getLangString("DataStreamModifier.wizard.settings.table.deleteMultiple"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int[] selectedRows = SearchAndReplaceTable.this.getSelectedRows();
			// Does nothing when nothing is selected, so the question dialog never appears for zero
			// rows.
			if (selectedRows.length == 0)
			{
				return;
			}

			String question = selectedRows.length == 1 ? BasePanel.getLangString("DataStreamModifier.wizard.settings.table.deleteSingleQuestion")
			    : BasePanel.getLangString("DataStreamModifier.wizard.settings.table.deleteMultipleQuestion");
			// Rows are deleted only after a YES answer; any other answer leaves the model
			// unchanged.
			if (IBISMessage.getInstance().showQuestion(SearchAndReplaceTable.this, question) == JOptionPane.YES_OPTION)
			{
				tm.deleteRows(selectedRows);
			}
		}

		@Override
		protected BaseTable getTable()
		{
			return SearchAndReplaceTable.this;
		}
	}

	public static class TextFieldDialog extends AbstractDialog
	{
		/**
		 * Four views of the same byte sequence, kept in step by the key listeners in
		 * createInputPane.
		 */
		private IBISJTextField hexValue;
		private IBISJTextField intValue;
		private IBISJTextField octalValue;
		private IBISJTextField asciiValue;

		/**
		 * The three radio buttons form one group and only decide which view getValue returns;
		 * ASCII can't be chosen.
		 */
		private IBISJRadioButton toHex;
		private IBISJRadioButton toInt;
		private IBISJRadioButton toOctal;

		public TextFieldDialog(Component owner)
		{
			super(owner);

			buildDialog();
		}

		@Override
		protected String getDialogTitle()
		{
			return null;
		}

		@Override
		protected String getDialogDescription()
		{
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent()
		{
			return asciiValue;
		}

		@Override
		protected boolean validateDialog()
		{
			return true;
		}

		@Override
		protected JComponent createInputPane()
		{
			// Hex starts selected, so getValue returns hex if nothing else is chosen.
			toHex = IBISComponentFactory.createRadioButton(BasePanel.getLangString("DataStreamModifier.wizard.dialog.hex"),
			    true).withName("ToHex");
			toInt = IBISComponentFactory.createRadioButton(BasePanel.getLangString("DataStreamModifier.wizard.dialog.int")).withName("ToInt");
			toOctal = IBISComponentFactory.createRadioButton(BasePanel.getLangString("DataStreamModifier.wizard.dialog.octal")).withName("ToOctal");

			ComponentUtils.group(toHex, toInt, toOctal);

			asciiValue = IBISComponentFactory.createTextField(40).withName("ASCIIValue");
			hexValue = IBISComponentFactory.createTextField(40).withName("HexValue");
			intValue = IBISComponentFactory.createTextField(40).withName("IntValue");
			octalValue = IBISComponentFactory.createTextField(40).withName("OctalValue");

			asciiValue.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					IBISJTextField textField = (IBISJTextField) e.getSource();

					try
					{
						// The ASCII field is turned into bytes with String.getBytes in the
						// platform charset, not with convert; the other three fields are parsed
						// with convert.
						byte[] bytes = textField.getText().getBytes();

						hexValue.setText(bytesToHex(bytes));
						intValue.setText(bytesToInt(bytes));
						octalValue.setText(bytesToOctal(bytes));

						// Restores the look-and-feel colour after an earlier red error state.
						textField.setForeground(UIManager.getColor("TextField.foreground"));
					}
					catch (NumberFormatException ex)
					{
						// On a parse failure the other fields keep their last values and only this
						// field turns red.
						textField.setForeground(Color.red);
					}
				}
			});

			hexValue.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					IBISJTextField textField = (IBISJTextField) e.getSource();

					try
					{
						byte[] bytes = SearchAndReplace.convert(textField.getText());

						asciiValue.setText(bytesToASCII(bytes));
						intValue.setText(bytesToInt(bytes));
						octalValue.setText(bytesToOctal(bytes));

						textField.setForeground(UIManager.getColor("TextField.foreground"));
					}
					catch (NumberFormatException ex)
					{
						textField.setForeground(Color.red);
					}
				}
			});

			intValue.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					IBISJTextField textField = (IBISJTextField) e.getSource();

					try
					{
						byte[] bytes = SearchAndReplace.convert(textField.getText());

						asciiValue.setText(bytesToASCII(bytes));
						hexValue.setText(bytesToHex(bytes));
						octalValue.setText(bytesToOctal(bytes));

						textField.setForeground(UIManager.getColor("TextField.foreground"));
					}
					catch (NumberFormatException ex)
					{
						textField.setForeground(Color.red);
					}
				}
			});

			octalValue.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					IBISJTextField textField = (IBISJTextField) e.getSource();

					try
					{
						byte[] bytes = SearchAndReplace.convert(textField.getText());

						asciiValue.setText(bytesToASCII(bytes));
						hexValue.setText(bytesToHex(bytes));
						intValue.setText(bytesToInt(bytes));

						textField.setForeground(UIManager.getColor("TextField.foreground"));
					}
					catch (NumberFormatException ex)
					{
						textField.setForeground(Color.red);
					}
				}
			});

			DialogPanel panel = new DialogPanel();
			panel.setBorder(INPUT_PANE_BORDER);

			panel.addAsRow("DataStreamModifier.wizard.dialog.ascii", asciiValue);
			panel.addAsRow(toHex, hexValue);
			panel.addAsRow(toInt, intValue);
			panel.addAsRow(toOctal, octalValue);

			return panel;
		}

		public void setValue(String text)
		{
			try
			{
				// On success all four fields are filled, then the radio button that matches how
				// the input looks is selected.
				byte[] textAsBytes = SearchAndReplace.convert(text);

				asciiValue.setText(bytesToASCII(textAsBytes));
				hexValue.setText(bytesToHex(textAsBytes));
				intValue.setText(bytesToInt(textAsBytes));
				octalValue.setText(bytesToOctal(textAsBytes));

				// Picks the format by comparing the input with its own re-rendering, ignoring
				// case. If the text equals the int view (for example "65 66" for bytes 65 and 66),
				// Int is chosen; if it equals the octal view, Octal is chosen; otherwise Hex is
				// chosen.
				if (intValue.getText().equalsIgnoreCase(text))
				{
					toInt.setSelected(true);
				}
				else if (octalValue.getText().equalsIgnoreCase(text))
				{
					toOctal.setSelected(true);
				}
				else
				{
					toHex.setSelected(true);
				}
			}
			catch (NumberFormatException ex)
			{
				// On a parse failure the fields keep their earlier content, and the error names
				// the rejected text.
				IBISMessage.getInstance().showError(this,
				    getLangString("DataStreamModifier.wizard.error.wrongFormat", new String[]
				        { text }));
			}
		}

		public String getValue()
		{
			if (toHex.isSelected())
			{
				// Trimmed, so stray spaces typed at the edges don't reach the table cell.
				return hexValue.getText().trim();
			}
			else if (toInt.isSelected())
			{
				return intValue.getText().trim();
			}
			else
			{
				return octalValue.getText().trim();
			}
		}

		public static String bytesToASCII(byte[] data)
		{
			// Decodes with the platform default charset, matching getBytes in the ASCII key
			// listener.
			return new String(data);
		}

		public static String bytesToHex(byte[] data)
		{
			// Null or empty input gives "", so an empty field clears the others; the int and octal
			// versions behave the same way.
			if (data == null || data.length <= 0)
			{
				return "";
			}

			StringBuilder result = new StringBuilder();
			for (int i = 0; i < data.length; i++)
			{
				// The mask turns signed bytes into 0..255. For example, byte -1 becomes 255 and
				// renders as "0xFF".
				int res = data[i] & 0x000000FF;
				if (i > 0)
					result.append(" ");
				// Values up to 0x0F get a zero pad, so every byte has two digits: byte 10 gives
				// "0x0A", and bytes {65, 10} give "0x41 0x0A".
				if (res > 0x0F)
				{
					result.append("0x").append(Integer.toHexString(res).toUpperCase());
				}
				else
				{
					result.append("0x0").append(Integer.toHexString(res).toUpperCase());
				}
			}
			return result.toString();
		}

		public static String bytesToInt(byte[] data)
		{
			if (data == null || data.length <= 0)
			{
				return "";
			}

			StringBuilder result = new StringBuilder();
			for (int i = 0; i < data.length; i++)
			{
				int res = data[i] & 0x000000FF;
				if (i > 0)
					result.append(" ");
				// Unsigned decimal, separated by spaces: bytes {-1, 7} give "255 7".
				result.append(Integer.toString(res));
			}
			return result.toString();
		}

		public static String bytesToOctal(byte[] data)
		{
			if (data == null || data.length <= 0)
			{
				return "";
			}

			StringBuilder result = new StringBuilder();
			for (int i = 0; i < data.length; i++)
			{
				int res = data[i] & 0x000000FF;
				if (i > 0)
					result.append(" ");
				// Each value gets a leading "0" in C-style octal form: 8 gives "010", 65 gives
				// "0101", and 0 gives "00".
				result.append("0").append(Integer.toOctalString(res));
			}
			return result.toString();
		}

		@Override
		public String getComponentName()
		{
			// Fixed name for the dialog, set alongside the field names given with withName.
			return "TextField";
		}
	}

	@Override
	public String getComponentName()
	{
		// Fixed name for this table, returned to the base component code.
		return "SearchAndReplace";
	}
}
