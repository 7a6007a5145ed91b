package com.velnonex.ibis.cli.utils;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints the argument as a a displayable table to the command line.
 */
public class CLITable {

	public static final String CSV_SEPARATOR = ",";

	/**
	 * Any column length of zero or below makes the width come from the content.
	 */
	public static final int DYNAMIC_COL_LENGTH = 0;

	private boolean showTotal;
	private final CLITableModel model;

	private boolean csv;

	/**
	 * SimpleDateFormat is not thread-safe. Because each table has its own instance, one table must
	 * not be printed from several threads at once.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");

	/**
	 * Initializes the CLITable with defaults and uses the given model to print
	 * the table.
	 * 
	 * @param model
	 *            to be printed.
	 */
	public CLITable(CLITableModel model) {
		this.model = model;
		this.csv = false;
	}

	/**
	 * Besides the table content it shows the total of items on the bottom.
	 */
	public void enableTotal() {
		this.showTotal = true;
	}

	/**
	 * Whether the output should be printed in CSV format or not. If CSV is set
	 * to <code>true</code> no padding is used.
	 */
	public void enableCSV(boolean doEnable) {
		this.csv = doEnable;
	}

	/**
	 * Prints the model to the given writer. Column width is determined by the
	 * width longest String in each column.
	 */
	public void print(Writer writer) throws IOException {

		// first check, if there is at least one column to print
		if (model.getColumnCount() == 0) {
			throw new IllegalArgumentException("Missing columns.");
		}
		int[] lengths = getLengths();
		printColumns(writer, lengths);
		printRows(writer, lengths);
		showLineNumbers(writer);
		writer.close();
	}

	private void showLineNumbers(Writer writer) throws IOException {
		if (showTotal) {
			writer.write("Total: " + model.getRowCount());
			writer.write("\r\n");
		}
	}

	private void printRows(Writer writer, int[] lengths) throws IOException {
		// print data rows
		for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
			int lengthIndex = 0;
			for (Integer colIndex : model.getColumnIndices()) {
				CLITableColumn col = model.getColumn(colIndex);
				// Cells are read by display position (lengthIndex), not by column key, so row
				// arrays must be in display order. The last column gets no padding, which keeps
				// trailing blanks off each line.
				writeCell(writer, model.getValueAt(rowIndex, lengthIndex), lengths[lengthIndex], col.getAlign(),
						lengthIndex < lengths.length - 1 ? col.getPadding() : 0);
				// The separator is written only between cells, never after the last one.
				if (csv && lengthIndex < lengths.length - 1) {
					writer.write(CSV_SEPARATOR);
				}
				lengthIndex++;
			}
			writer.write("\r\n");
			writer.flush();

		}
	}

	/**
	 * If set to <code>false</code> the headlines of the columns should not be
	 * printed.
	 */
	private boolean printColumnHeadings = true;

	private void printColumns(Writer writer, int[] lengths) throws IOException {
		if (printColumnHeadings) {

			// print column headers
			int lengthIndex = 0;
			for (Integer colIndex : model.getColumnIndices()) {
				CLITableColumn col = model.getColumn(colIndex);
				final int maxFieldLength = lengths[lengthIndex];
				int padding = lengthIndex < lengths.length - 1 ? col.getPadding() : 0;
				String columnName = col.getName();
				writeCell(writer, columnName, maxFieldLength, col.getAlign(), padding);
				if (csv && lengthIndex < lengths.length - 1) {
					writer.write(CSV_SEPARATOR);
				}
				lengthIndex++;
			}
			writer.write("\r\n");
		}
	}

	/**
	 * A dynamic width is the longest formatted value or heading plus padding, e.g. values "ab" and "abcd"
	 * with padding 1 give 5. With no rows a dynamic width stays 0, and values are then written
	 * untrimmed.
	 */
	protected int[] getLengths() {
		int[] lengths = new int[model.getColumnCount()];
		int lengthIndex = 0;
		for (Integer colIndex : model.getColumnIndices()) {
			CLITableColumn col = model.getColumn(colIndex);
			// no fixed length, needs to be dynamically determined
			if (col.getLength() <= 0) {
				for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
					String val = format(model.getValueAt(rowIndex, lengthIndex));
					if (val.length() + col.getPadding() > lengths[lengthIndex]) {
						lengths[lengthIndex] = val.length() + col.getPadding();
					}
					if (lengths[lengthIndex] < model.getColumn(colIndex).getName().length() + col.getPadding()) {
						lengths[lengthIndex] = model.getColumn(colIndex).getName().length() + col.getPadding();
					}
				}
			} else {
				lengths[lengthIndex] = col.getLength();
			}
			lengthIndex++;
		}
		return lengths;
	}

	/**
	 * In CSV mode the formatted value is written as it is, with no width or padding applied.
	 */
	private void writeCell(Writer writer, Object valueObject, int sizeOfFieldLength, CLITableColumn.ALIGN align, int padding) throws IOException {
		String value = format(valueObject);
		if (csv) {
			writer.append(value);
		} else {
			int valueLength = value.length();
			if (align == CLITableColumn.ALIGN.LEFT) {
				value = trimRight(sizeOfFieldLength, value, valueLength);
				writer.write(value);
				valueLength = value.length();
				int size = sizeOfFieldLength - valueLength;
				for (int i = 0; i < size; i++) {
					writer.append(" ");
				}
			} else {
				value = trimLeft(sizeOfFieldLength, value, valueLength);
				valueLength = value.length();
				int size = sizeOfFieldLength - valueLength;
				for (int i = 0; i < size; i++) {
					writer.append(" ");
				}
				writer.append(value);
			}
			for (int i = 0; i < padding; i++) {
				writer.append(" ");
			}
		}
	}

	/**
	 * Keeps the tail of the value. "abcdefgh" in width 5 becomes "..fgh". At widths of 1 or less
	 * nothing is cut.
	 */
	private String trimLeft(int sizeOfFieldLength, String value, int valueLength) {
		String result = value;
		if (valueLength > sizeOfFieldLength && sizeOfFieldLength > 1) {
			result = result.substring(valueLength - sizeOfFieldLength + 2);
			result = ".." + result;
		}
		return result;
	}

	/**
	 * Keeps the head of the value. "abcdefgh" in width 5 becomes "abc..".
	 */
	private String trimRight(int sizeOfFieldLength, String value, int valueLength) {
		String result = value;
		if (valueLength > sizeOfFieldLength && sizeOfFieldLength > 1) {
			result = result.substring(0, sizeOfFieldLength - 2);
			result = result + "..";
		}
		return result;
	}

	/**
	 * Null cells print as empty. Dates use the day-first pattern, with two spaces before the time.
	 */
	private String format(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Date) {
			return dateFormat.format(o);
		}
		return o.toString();
	}

	public boolean isPrintColumnHeadings() {
		return printColumnHeadings;
	}

	/**
	 * If set to <code>false</code> the headlines of the columns should not be
	 * printed.
	 */
	public void setPrintColumnHeadings(boolean printColumnHeadings) {
		this.printColumnHeadings = printColumnHeadings;
	}

}
