package com.velnonex.ibis.utils.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a table (a bold header row and text rows) into one sheet of an Excel (xlsx) workbook.
 */
public class ExcelWriter {

	private final XSSFWorkbook workbook = new XSSFWorkbook();
	private final Sheet sheet;
	private int rowCount;

	public ExcelWriter(String sheetName) {
		sheet = workbook.createSheet(sheetName);
	}

	public void writeHeader(List<String> columnNames) {
		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setBold(true);
		style.setFont(font);
		Row row = sheet.createRow(rowCount++);
		for (int i = 0; i < columnNames.size(); i++) {
			row.createCell(i).setCellValue(columnNames.get(i));
			row.getCell(i).setCellStyle(style);
		}
	}

	public void writeRow(List<String> values) {
		Row row = sheet.createRow(rowCount++);
		for (int i = 0; i < values.size(); i++) {
			row.createCell(i).setCellValue(values.get(i));
		}
	}

	/**
	 * Writes the workbook to the stream and closes both.
	 *
	 * @throws UncheckedIOException if writing fails
	 */
	public void finish(OutputStream out) {
		try (OutputStream o = out; XSSFWorkbook wb = workbook) {
			wb.write(o);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
