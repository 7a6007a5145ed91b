/*
 * Lists the entries of the session's local working directory, sorted by name ignoring case. Each
 * entry gets one line with its modification time, a directory marker and its name.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class LlsCommand implements Command {

  private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(
      "dd.MM.yyyy  HH:mm:ss");

  @Override
  public CommandResult execute(Session session, CommandLine line) {
    try {
      StringBuilder buf = new StringBuilder();
      File[] files = session.getWorkingDir().listFiles();
      // listFiles gives null when the working directory is not a directory or an I/O error occurs;
      // the command then still returns OK with empty output.
      if (files != null) {
        Arrays.sort(files, new FileNameComparator());
        for (File file : files) {
          writeFile(buf, file);
        }
      }
      return new CommandResult("OK", buf.toString());
    } catch (Exception ex) {
      return new CommandResult(ex);
    }
  }

  static class FileNameComparator implements Comparator, Serializable {
    private static final long serialVersionUID = 1L;

    public FileNameComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
      File a = (File) first;
      File b = (File) second;
      // Names differing only in case compare as equal, and the stable sort keeps them in the order
      // listFiles returned them.
      return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
    }
  }

  private static void writeFile(StringBuilder buf, File file) {
    buf.append(FORMATTER.format(new Date(file.lastModified())));
    if (file.isDirectory()) {
      // Both branches add nine characters, so names line up in one column whether or not the entry
      // is a directory.
      buf.append("  <DIR>  ");
    } else {
      buf.append("         ");
    }

    buf.append(file.getName());
    buf.append("\r\n");
  }

  @Override
  public String getName() {
    return "lls";
  }

  @Override
  public Options getOptions() {
    return new Options();
  }

  @Override
  public String getDescription() {
    return "Shows local directory content.";
  }

  @Override
  public String getUsage() {
    return "";
  }
}
