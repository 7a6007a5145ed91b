/*
 * Indexes HTML report files by category and by calendar day of last modification, then builds
 * index rows from them. Files must be added with addFileToCategory before rows are requested. Each
 * row covers one day, newest first, and holds for each requested category the files of that day in
 * that category. Both maps are keyed by File and share state.
 */
package com.velnonex.ibis.benchmark.report.output;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexHtmlCategoryMap {

	private final Map<File, String> categoryFileMap = new HashMap<File, String>();
	private final Map<Date, List<File>> dateFileMap = new HashMap<Date, List<File>>();

	public void addFileToCategory(final String category, final File htmlFile) throws ParseException {
		// Adding the same file again overwrites its category, but it is appended to its day's list
		// a second time.
		categoryFileMap.put(htmlFile, category);

		final Date fileDate = getFileDate(htmlFile);
		List<File> files = dateFileMap.get(fileDate);
		if (files == null) {
			files = new ArrayList<File>();
			dateFileMap.put(fileDate, files);
		}
		files.add(htmlFile);
	}

	public boolean hasContent() {
		return !categoryFileMap.isEmpty();
	}

	public List<IndexHtmlRow> getHtmlRows(final List<String> categories) {
		return createHtmlRows(categories);
	}

	List<IndexHtmlRow> createHtmlRows(final List<String> categories) {
		final List<IndexHtmlRow> rows = new ArrayList<IndexHtmlRow>();

		for (final Date date : getDates()) {
			final IndexHtmlRow row = new IndexHtmlRow(date);
			// Columns follow the order of the categories argument, and a category with no file
			// that day gets an empty list.
			for (final String category : categories) {

				final List<File> filesForColumn = getFilesForCategory(category, date);
				row.addCategory(category, filesForColumn);
			}
			rows.add(row);
		}

		return rows;
	}

	private List<Date> getDates() {
		final Set<Date> fileDates = dateFileMap.keySet();
		final List<Date> dates = new ArrayList<Date>(fileDates);
		sortFromNewToOld(dates);
		return dates;
	}

	private void sortFromNewToOld(final List<Date> dates) {
		// Ascending sort then reverse yields newest first.
		Collections.sort(dates);
		Collections.reverse(dates);
	}

	private List<File> getFilesForCategory(final String category, final Date date) {
		final List<File> files = new ArrayList<File>();
		final List<File> filesForDate = dateFileMap.get(date);
		for (final File file : filesForDate) {
			// Only files of this day are scanned, so a category is matched per day.
			if (categoryFileMap.get(file).equals(category)) {
				files.add(file);
			}
		}
		return files;
	}

	private Date getFileDate(final File htmlFile) throws ParseException {
		// Formats to a day string and parses it back to drop the time of day in the default time
		// zone. A file modified at 14:30 thus keys on midnight of that day, shared with other
		// files from the same day.
		final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		final Date date = new Date(htmlFile.lastModified());
		return formatter.parse(formatter.format(date));
	}
}
