/*
 * Turns a command and a parameter string with placeholders into one command line, splits such a
 * line into program and arguments, and parses a list of environment variables. buildCommand fills
 * placeholders from file paths, an XPath on a dom4j document or workflow variables.
 * getCommandStringArray and buildEnvironment are independent helpers that a caller runs on the
 * results.
 */
package com.velnonex.ibis.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;

/**
 * Builds the command lines of external programs (execution connector, application profiles).
 * The parameters may hold placeholders: {File}, {InputFile}, {OutputFile} and {ScriptFile}
 * (each optionally with an extension, e.g. {File.xml}) for the paths of the temporary files,
 * {XPath:expression} for the string value of the expression on the input document and
 * {Property:name} for a workflow variable.
 */
public final class Executor {

  /**
   * Exactly one of the three groups is set per match, which buildCommand uses to tell the kinds
   * apart; text after the file name up to the closing brace, such as .xml, is matched but not
   * used.
   */
  private static final Pattern PLACEHOLDER =
      Pattern.compile("\\{(File|InputFile|OutputFile|ScriptFile)[^}]*\\}|\\{XPath:([^}]*)\\}|\\{Property:([^}]*)\\}");

  private Executor() {
  }

  public static String buildCommand(String command, String parameters, String filePath, IBISPropertyHandler properties,
      Document document, String script, File scriptFile) throws VelnonexException {
    // The short form has no input or output file, so {InputFile} and {OutputFile} become empty.
    return buildCommand(command, parameters, filePath, null, null, properties, document, script, scriptFile);
  }

  /**
   * @return the command followed by the parameters with their placeholders replaced
   */
  public static String buildCommand(String command, String parameters, String filePath, File inputFile, File outputFile,
      IBISPropertyHandler properties, Document document, String script, File scriptFile) throws VelnonexException {
    StringBuilder result = new StringBuilder();
    // null parameters act like an empty string, leaving just the trimmed command.
    Matcher m = PLACEHOLDER.matcher(parameters == null ? "" : parameters);
    while (m.find()) {
      String value;
      if (m.group(1) != null) {
        switch (m.group(1)) {
          case "File":
            value = filePath;
            break;
          case "InputFile":
            value = path(inputFile);
            break;
          case "OutputFile":
            value = path(outputFile);
            break;
          // ScriptFile is the only name left for group 1.
          default:
            value = path(scriptFile);
            break;
        }
      } else if (m.group(2) != null) {
        // Fails only when an XPath placeholder actually occurs; other placeholders work without a
        // document.
        if (document == null) {
          throw new VelnonexException("No XML input for " + m.group());
        }
        try {
          value = document.valueOf(m.group(2));
        } catch (RuntimeException ex) {
          throw new VelnonexException("Invalid XPath " + m.group(2), ex);
        }
      } else {
        // A missing handler or unknown variable yields null, which becomes an empty string below.
        value = properties == null ? null : properties.getProperty(m.group(3));
      }
      // quoteReplacement keeps $ and backslashes in values literal, so a Windows path such as
      // C:\tmp\a.xml is inserted unchanged.
      m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
    }
    m.appendTail(result);
    String cmd = command == null ? "" : command.trim();
    String params = result.toString().trim();
    // Example: command "tool" and parameters " -i {File} " with filePath /tmp/x give "tool -i
    // /tmp/x"; with no command only the parameters are returned, without a leading blank.
    return cmd.isEmpty() ? params : params.isEmpty() ? cmd : cmd + " " + params;
  }

  private static String path(File file) {
    return file == null ? null : file.getAbsolutePath();
  }

  /**
   * Splits a command line into the program and its arguments: blanks separate, double quotes group
   * (and are dropped). Outside Windows a backslash takes the next character literally; on Windows
   * it is a path separator.
   */
  public static List<String> getCommandStringArray(String command, String parameters, String osName) {
    // Any osName starting with Windows, e.g. "Windows 10", turns off backslash escaping; null
    // counts as not Windows.
    boolean windows = osName != null && osName.startsWith("Windows");
    List<String> result = new ArrayList<String>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean inArgument = false;
    // command must not be null.
    for (int i = 0; i < command.length(); i++) {
      char c = command.charAt(i);
      // A backslash at the very end has no next character and is kept as an ordinary one.
      if (c == '\\' && !windows && i + 1 < command.length()) {
        current.append(command.charAt(++i));
        inArgument = true;
      } else if (c == '"') {
        // A quote marks an argument as present even when it stays empty, so "" yields an empty
        // argument. Example: a "b c" gives [a, b c].
        inQuotes = !inQuotes;
        inArgument = true;
      } else if (Character.isWhitespace(c) && !inQuotes) {
        if (inArgument) {
          result.add(current.toString());
          current.setLength(0);
          inArgument = false;
        }
      } else {
        current.append(c);
        inArgument = true;
      }
    }
    // Adds the last argument, also when a quote was left open.
    if (inArgument) {
      result.add(current.toString());
    }
    return result;
  }

  /**
   * @param environment the variables ("NAME=value"), separated by commas or, with the encoding
   *          "newline", by line breaks
   * @return the variables, blank entries dropped
   */
  public static List<String> buildEnvironment(String environment, String encoding) {
    List<String> result = new ArrayList<String>();
    if (environment == null) {
      return result;
    }
    // Example: with encoding newline, "A=1\r\nB=2" gives [A=1, B=2]; otherwise "A=1, ,B=2" gives
    // [A=1, B=2].
    String separator = "newline".equals(encoding) ? "\\r?\\n|\\r" : ",";
    for (String variable : environment.split(separator)) {
      if (!variable.trim().isEmpty()) {
        result.add(variable.trim());
      }
    }
    return result;
  }
}
