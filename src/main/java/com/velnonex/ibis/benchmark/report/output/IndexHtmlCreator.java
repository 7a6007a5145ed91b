/*
 * Builds the text of an HTML index page listing the report HTML files found in a folder and in its
 * direct subdirectories. create() collects the files, sorts them newest first and writes a style
 * block, a logo and a table. The table has one "Date" header and one header per category, each
 * taken from a file name prefix. Files are grouped by category in an IndexHtmlCategoryMap, which
 * supplies the IndexHtmlRow objects that render the body rows. The instance-level categories list
 * fixes the column order, and both the headers and the rows read it.
 */
package com.velnonex.ibis.benchmark.report.output;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class IndexHtmlCreator
{
  private static final String CELL_SPACING = "10pt";
  private static final String TABLE_BORDER = "0";
  private static final String LOGO_LINK = "images/logo.png"; //$NON-NLS-1$

  /**
   * Categories in the order they were first seen among the sorted files, which is also the column
   * order. It is filled while the header is written and is never cleared, so a second create()
   * call on the same instance keeps the earlier categories.
   */
  private final List<String> categories = new ArrayList<>();
  private final File htmlOutputFolder;

  public IndexHtmlCreator(final File htmlOutputFolder)
  {
    this.htmlOutputFolder = htmlOutputFolder;
  }

  public String create() throws ParseException
  {
    final File[] htmlFiles = getHtmlFiles(htmlOutputFolder);

    return createIndexHtml(htmlFiles);
  }

  /**
   * Looks only one level deep: HTML files directly in the folder, then those directly in each
   * subdirectory. Files in deeper directories are not listed.
   */
  private File[] getHtmlFiles(final File htmlOutputFolder)
  {
    List<File> files = new ArrayList<>();

    // html-Files in der Root
    addToList(files, htmlOutputFolder.listFiles(new HtmlFilenameFilter()));

    // html-Files in den Unterverzeichnissen
    File[] directories = getDirectories(htmlOutputFolder);
    for (File directory : directories)
    {
      addToList(files, directory.listFiles(new HtmlFilenameFilter()));
    }

    return files.toArray(new File[files.size()]);
  }

  private void addToList(final List<File> files, final File[] htmlFiles)
  {
    // File.listFiles returns null when the path is not a directory or cannot be read, so such a
    // folder adds nothing.
    if (htmlFiles != null)
    {
      files.addAll(Arrays.asList(htmlFiles));
    }
  }

  private File[] getDirectories(final File htmlOutputFolder)
  {
    final File[] directories = htmlOutputFolder
        .listFiles(new DirectoryFileFilter());
    if (directories != null)
    {
      return directories;
    }
    // An unreadable folder gives an empty array, so the loop in getHtmlFiles simply does not run.
    return new File[0];
  }

  private String createIndexHtml(final File[] htmlFiles)
      throws ParseException
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("<html>"); //$NON-NLS-1$

    createHead(builder);

    createBody(builder, htmlFiles);

    builder.append("</html>"); //$NON-NLS-1$

    return builder.toString();
  }

  private void createHead(final StringBuilder builder)
  {
    builder.append("<head>"); //$NON-NLS-1$
    builder.append("<style type='text/css'>\n"); //$NON-NLS-1$

    builder.append(".centerText{ text-align: center; }\n"); //$NON-NLS-1$
    builder.append("th { color: #FFF; background: #003973; }\n"); //$NON-NLS-1$
    builder.append("table tr:nth-child(even) { background-color: #FFFFFF; }\n"); //$NON-NLS-1$
    builder.append("table tr:nth-child(odd) { background-color: #FFF2D9; }\n"); //$NON-NLS-1$
    builder.append("a { color: #003973; }\n"); //$NON-NLS-1$

    builder.append("</style>"); //$NON-NLS-1$
    builder.append("</head>"); //$NON-NLS-1$
  }

  private void createBody(final StringBuilder builder,
                          final File[] htmlFiles)
      throws ParseException
  {
    openBody(builder);

    appendLogo(builder);

    openTable(builder);

    // Sorts the array in place. This must happen before the header is built, because the first
    // occurrence of each category in this order sets the column order.
    sortFileListDescending(htmlFiles);

    // The header step also builds the category map and fills categories. createIndexList depends
    // on both, so it must run after this.
    final IndexHtmlCategoryMap categoryFileMap = createTableHeader(htmlFiles,
      builder);

    createIndexList(categoryFileMap, builder);

    closeTable(builder);
    closeBody(builder);
  }

  private IndexHtmlCategoryMap createTableHeader(final File[] htmlFiles,
                                                 final StringBuilder builder)
      throws ParseException
  {
    openTableRow(builder);

    openTableHeader(builder);
    builder.append("Date"); //$NON-NLS-1$
    closeTableHeader(builder);

    final IndexHtmlCategoryMap categoryFileMap = addTableHeaderContent(
      htmlFiles, builder);

    closeTableRow(builder);
    return categoryFileMap;
  }

  private IndexHtmlCategoryMap addTableHeaderContent(final File[] htmlFiles,
                                                     final StringBuilder builder)
      throws ParseException
  {
    final IndexHtmlCategoryMap categoryFileMap = new IndexHtmlCategoryMap();
    for (final File htmlFile : htmlFiles)
    {
      final String category = getCategory(htmlFile);
      // Duplicates are skipped, so each category gets exactly one header cell. Every file is still
      // added to the map, including files whose category was already seen.
      if (!categories.contains(category))
      {
        categories.add(category);
        openTableHeader(builder);
        builder.append(category);
        closeTableHeader(builder);
      }

      categoryFileMap.addFileToCategory(category, htmlFile);
    }
    return categoryFileMap;
  }

  private String getCategory(final File htmlFile)
  {
    final String fileName = htmlFile.getName();
    return getCategory(fileName);
  }

  /**
   * Takes the text before the first underscore, then cuts it at the first "(". For example,
   * "Load(2)_run.html" becomes "Load(2)" and then "Load". A name with no underscore, such as
   * "Summary.html", keeps its extension as the category.
   */
  String getCategory(final String fileName)
  {
    final String category = getCategoryFromFileName(fileName);
    return removeTrailingBracketsFromCategory(category);
  }

  private String getCategoryFromFileName(final String fileName)
  {
    final String separator = "_"; //$NON-NLS-1$
    if (fileName.contains(separator)) // categories
    {
      final int idx = fileName.indexOf(separator);
      return (fileName.substring(0, idx).trim());
    }
    return (fileName.trim());
  }

  private String removeTrailingBracketsFromCategory(final String category)
  {
    if (category.contains("(")) //$NON-NLS-1$
    {
      final int idx = category.indexOf("("); //$NON-NLS-1$
      return (category.substring(0, idx).trim());
    }
    return (category.trim());
  }

  private void createIndexList(final IndexHtmlCategoryMap categoryFileMap,
                               final StringBuilder builder)
  {
    // With no files there are no data rows, and the spacer row is also left out, so the table
    // holds only the header row.
    if (categoryFileMap.hasContent())
    {
      final List<IndexHtmlRow> rows = categoryFileMap
          .getHtmlRows(categories);

      for (final IndexHtmlRow row : rows)
      {
        openTableRow(builder);

        // Passes the same categories list, so each row writes its cells in the same order as the
        // header cells.
        row.buildRows(categories, builder, htmlOutputFolder);

        closeTableRow(builder);
      }

      // am Ende eine leere Zeile ausgeben - fuer eine bessere optische
      // Trennung
      openTableRow(builder);
      closeTableRow(builder);
    }
  }

  private void sortFileListDescending(final File[] htmlFiles)
  {
    // A file with a larger lastModified sorts first. When two files have the same timestamp, they
    // are ordered by name ascending, so "a.html" comes before "b.html".
    Arrays.sort(htmlFiles, new Comparator<File>()
    {
      @Override
      public int compare(final File file1,
                         final File file2)
      {
        if (file1.lastModified() == file2.lastModified())
        {
          return file1.getName().compareTo(file2.getName());
        }
        else
        {
          // Multiplying by -1 reverses the natural ascending Long order. For timestamps 200 and
          // 100, compareTo gives 1, which becomes -1, so the file with 200 comes first.
          return Long.valueOf(file1.lastModified())
              .compareTo(Long.valueOf(file2.lastModified())) * -1;
        }
      }
    });
  }

  private void openBody(final StringBuilder builder)
  {
    builder.append("<body>"); //$NON-NLS-1$
  }

  private void appendLogo(final StringBuilder builder)
  {
    builder.append("<div id='logo'>"); //$NON-NLS-1$
    builder.append("<a href='http://www.vendor.example'>"); //$NON-NLS-1$
    builder.append("<img src='"); //$NON-NLS-1$
    // A relative path, so the image is looked up next to the written index.html.
    builder.append(LOGO_LINK);
    builder.append("' width='280' alt='Vendor Logo'/>"); //$NON-NLS-1$
    builder.append("</a>"); //$NON-NLS-1$
    builder.append("</div>"); //$NON-NLS-1$
  }

  private void closeBody(final StringBuilder builder)
  {
    builder.append("</body>"); //$NON-NLS-1$
  }

  private void openTable(final StringBuilder builder)
  {
    builder.append("<table "); //$NON-NLS-1$
    builder.append("border='" + TABLE_BORDER + "' "); //$NON-NLS-1$ //$NON-NLS-2$
    builder.append("cellspacing='" + CELL_SPACING + "'"); //$NON-NLS-1$ //$NON-NLS-2$
    builder.append(">"); //$NON-NLS-1$
  }

  private void closeTable(final StringBuilder builder)
  {
    builder.append("</table>"); //$NON-NLS-1$
  }

  private void openTableHeader(final StringBuilder builder)
  {
    builder.append("<th>"); //$NON-NLS-1$
  }

  private void closeTableHeader(final StringBuilder builder)
  {
    builder.append("</th>"); //$NON-NLS-1$
  }

  private void openTableRow(final StringBuilder builder)
  {
    builder.append("<tr>"); //$NON-NLS-1$
  }

  private void closeTableRow(final StringBuilder builder)
  {
    builder.append("</tr>\n"); //$NON-NLS-1$
  }

  /**
   * Command-line entry point. It writes the generated page as index.html into the folder named by
   * the first argument.
   */
  public static void main(final String[] args)
  {
    if (args.length == 0)
    {
      System.err.println("No directory param given!"); //$NON-NLS-1$
      return;
    }

    final File htmlOutputFolder = new File(args[0]);
    // Stops when the path does not exist or is a plain file, before any listing is attempted.
    if (!htmlOutputFolder.isDirectory())
    {
      System.err.println("No directory: " + args[0]); //$NON-NLS-1$
      return;
    }

    try
    {
      final IndexHtmlCreator creator = new IndexHtmlCreator(
          htmlOutputFolder);
      final String content = creator.create();

      // Placed in the scanned folder itself, so it overwrites any existing index.html there.
      final File indexHtml = new File(htmlOutputFolder, "index.html"); //$NON-NLS-1$

      FileUtils
          .write(indexHtml, content);
    }
    catch (final IOException e)
    {
      // Errors are only printed, and main returns normally either way.
      System.err.println(e);
    }
    catch (final ParseException e)
    {
      System.err.println(e);
    }
  }
}
