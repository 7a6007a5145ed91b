/*
 * Renders one table row of the index page: a date cell, then one cell per category with links to
 * that category's HTML files. The link text comes from each file's HTML title. When the title
 * contains a percentage in parentheses, that percentage is shown instead of the full title. Link
 * targets are made relative to the output folder.
 */
package com.velnonex.ibis.benchmark.report.output;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.benchmark.report.ReportUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IndexHtmlRow
{
  /**
   * The first group captures digits followed by "%" inside parentheses. Because .*? is lazy,
   * find() returns the first such match in the title.
   */
  private final static Pattern PERCENTAGE_VALUE_PATTERN = Pattern.compile(".*?\\((\\d+%)\\).*?"); //$NON-NLS-1$

  /**
   * Maps each category to the files shown in that category's column. buildColumnValue reads it for
   * every category passed to buildRows.
   */
  private final Map<String, List<File>> categoryMap = new HashMap<String, List<File>>();
  private final List<String> values = new ArrayList<String>();
  private Date rowDate;

  public IndexHtmlRow(final Date date)
  {
    this.rowDate = date;
  }

  /**
   * Werte muessen in der Reihenfolge der Spaltenueberschriften hinzugefuegt
   * werden
   * 
   * @param value the value to add
   */
  public void addValue(final String value)
  {
    values.add(value);
  }

  public List<String> getValues()
  {
    return values;
  }

  public Date getRowDate()
  {
    return rowDate;
  }

  public void addCategory(final String category,
                          final List<File> filesForColumn)
  {
    categoryMap.put(category, filesForColumn);
  }

  /**
   * Writes only the td cells. The caller opens and closes the tr around them.
   */
  public void buildRows(final List<String> categories,
                        final StringBuilder builder,
                        final File htmlOutputFolder)
  {
    openTableCell(builder);
    createDate(getRowDate(), builder);
    closeTableCell(builder);

    for (final String category : categories)
    {
      openTableCell(builder);
      buildColumnValue(category, builder, htmlOutputFolder);
      closeTableCell(builder);
    }
  }

  private void buildColumnValue(final String category,
                                final StringBuilder builder,
                                final File htmlOutputFolder)
  {
    // Every category in the list needs an entry here, even an empty list, because the result is
    // used without a null check.
    final List<File> files = categoryMap.get(category);
    // An empty list shows "-". One file is a bare link. Several files each get their own div, so
    // they stack vertically within the cell.
    if (files.isEmpty())
    {
      builder.append("-"); //$NON-NLS-1$
    }
    else if (files.size() == 1)
    {
      createLink(files.get(0), builder, htmlOutputFolder);
    }
    else
    {
      for (final File file : files)
      {
        openDiv(builder);
        createLink(file, builder, htmlOutputFolder);
        closeDiv(builder);
      }
    }
  }

  private void createLink(final File htmlFile,
                          final StringBuilder builder,
                          final File htmlOutputFolder)
  {
    // link with relative path!
    builder.append("<a href='"); //$NON-NLS-1$
    builder.append(getRelativePath(htmlFile, htmlOutputFolder));
    builder.append("' target='_self'>"); //$NON-NLS-1$
    builder.append(createLinkTitle(htmlFile));
    builder.append("</a>"); //$NON-NLS-1$
  }

  private String createLinkTitle(final File htmlFile)
  {
    final String titleStringFromHTMLFile = ReportUtil
        .getTitleStringFromHTMLFile(htmlFile).trim();
    return getPercentageValueFromTitle(titleStringFromHTMLFile);
  }

  /**
   * Extract the value of the percentage string value if possible: e.g. 80% from
   * 'Throughput (80%)'
   * 
   * @param title the HTML title tag
   * @return the percentage value, the title itself or an empty string
   */
  String getPercentageValueFromTitle(final String title)
  {
    if (StringUtils.isNotBlank(title))
    {
      final Matcher m = PERCENTAGE_VALUE_PATTERN.matcher(title);
      // For "Throughput (80%)" this returns "80%". For "Throughput", which has no match, the title
      // itself is returned.
      if (m.find())
      {
        return m.group(1);
      }
      return title;
    }
    return ""; //$NON-NLS-1$
  }

  private String getRelativePath(final File htmlFile,
                                 final File htmlOutputFolder)
  {
    final String absoluteFolderPath = htmlOutputFolder.getAbsolutePath();
    final String absoluteFilePath = htmlFile.getAbsolutePath();
    // The + 1 skips the path separator. With folder /r and file /r/a/x.html, the result is
    // "a/x.html". A file outside the folder keeps its absolute path.
    if (absoluteFilePath.startsWith(absoluteFolderPath))
    {
      return absoluteFilePath.substring(absoluteFolderPath.length() + 1);
    }
    return absoluteFilePath;
  }

  private void createDate(final Date date,
                          final StringBuilder builder)
  {
    // A new formatter is created for each call, so rows share no formatter state. The output has
    // the form day.month.four-digit year.
    final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
    builder.append(format.format(date));
  }

  private void openTableCell(final StringBuilder builder)
  {
    builder.append("<td class='centerText'>"); //$NON-NLS-1$
  }

  private void closeTableCell(final StringBuilder builder)
  {
    builder.append("</td>\n"); //$NON-NLS-1$
  }

  private void openDiv(final StringBuilder builder)
  {
    builder.append("<div>"); //$NON-NLS-1$
  }

  private void closeDiv(final StringBuilder builder)
  {
    builder.append("</div>"); //$NON-NLS-1$
  }

}
