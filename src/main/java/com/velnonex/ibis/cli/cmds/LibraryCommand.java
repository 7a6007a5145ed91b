/*
 * Lists, uploads or deletes driver or plugin JAR files on the server. getOptions builds a group of
 * four action flags plus the --type option and keeps the group in a field. execute uses that field
 * to find the one flag given and dispatches to one handler. Each handler parses the type,
 * validates its positional arguments and talks to the server through a LibrariesIbisSoapClient
 * built from the session's client and user. Any exception is wrapped as an error CommandResult.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.client.LibrariesIbisSoapClient;
import com.velnonex.ibis.server.libraries.Libraries;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Command to manage libraries, which include both plugins and drivers. Library
 * files (JAR) are uploaded to the server.
 */
public class LibraryCommand implements Command {
  final static String NAME = "library";

  private static final String OPTION_LIBRARY_TYPE_SHORT = "t";
  public final static String OPTION_LIBRARY_TYPE = "type";
  private final static String LIBRARY_TYPE_DRIVER = "driver";
  private final static String LIBRARY_TYPE_PLUGIN = "plugin";

  public final static String OPTION_OPERATION_UPLOAD = "upload";
  public final static String OPTION_OPERATION_DELETE = "delete";
  public final static String OPTION_OPERATION_DELETE_ALL = "deleteAll";
  public final static String OPTION_OPERATION_LIST = "list";

  /**
   * Assigned only by getOptions; getActionOption iterates it, so getOptions must have run on this
   * instance before execute.
   */
  private OptionGroup actionOptions;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getUsage() {
    return "--[list|upload|delete|deleteAll] --type (driver|plugin) <file-name> [<file-name>]*";
  }

  @Override
  public String getDescription() {
    return "Manages library files of the velnonex Process Engine (either plugins or drivers).";
  }

  @Override
  public Options getOptions() {
    Options opts = new SortedOptions();
    actionOptions = new OptionGroup();

    // --- List
    actionOptions.addOption(new Option(null, OPTION_OPERATION_LIST, false,
        "Flag to list all uploaded library files available on the server"));

    // --- Upload
    actionOptions.addOption(new Option(null, OPTION_OPERATION_UPLOAD, false,
        "Flag to upload library files (given with their file paths) to the server"));

    // --- Delete
    actionOptions.addOption(new Option(null, OPTION_OPERATION_DELETE, false,
        "Flag to delete a uploaded library file on the server denoted by its jar file name.)"));

    // --- Delete All
    actionOptions.addOption(new Option(null, OPTION_OPERATION_DELETE_ALL, false,
        "Flag to delete all uploaded library files on the server"));

    // Adding the flags as a group marks them as mutually exclusive to the commons-cli parser;
    // getActionOption also checks this itself.
    opts.addOptionGroup(actionOptions);

    // --- Type
    opts.addOption(OPTION_LIBRARY_TYPE_SHORT, OPTION_LIBRARY_TYPE, true,
        "List, upload, or delete  libraries of the following type. "
            + "Supported types are '" + LIBRARY_TYPE_DRIVER + "' and '" + LIBRARY_TYPE_PLUGIN
            + "'.");

    return opts;
  }

  @Override
  public CommandResult execute(Session session, CommandLine line) {
    CommandResult result;
    try {
      CommandUtils.debugLineOptions(line.getOptions());

      String actionOption = getActionOption(line);

      // getActionOption only returns long names taken from the group, so the default branch is
      // reached only for a group option that has no case here.
      switch (actionOption) {
        case OPTION_OPERATION_UPLOAD:
          result = uploadLibraries(session, line);
          break;

        case OPTION_OPERATION_DELETE:
          result = deleteLibraries(session, line);
          break;

        case OPTION_OPERATION_DELETE_ALL:
          result = deleteAllLibraries(session, line);
          break;

        case OPTION_OPERATION_LIST:
          result = listLibraries(session, line);
          break;

        default:
          throw new VelnonexException("cli.common.options.missing", printUsageOnError());
      }
    } catch (Exception ex) {
      result = new CommandResult(ex);
    }
    return result;
  }

  public String printUsageOnError() {
    return getName() + " " + getUsage();
  }

  private String getActionOption(CommandLine line) throws VelnonexException {
    String selectedOption = null;
    // Scans all four flags rather than stopping at the first hit, so a second flag raises the
    // invalid-combination error naming both; no flag at all raises the missing-options error with
    // the usage text.
    for (Object actionOption : actionOptions.getOptions()) {
      String option = ((Option)actionOption).getLongOpt();
      if (line.hasOption(option)) {
        if (selectedOption != null) {
          throw new VelnonexException("cli.plugin.option.invalidcombination", option,
              selectedOption);
        }
        selectedOption = option;
      }
    }

    if (selectedOption == null) {
      throw new VelnonexException("cli.common.options.missing", printUsageOnError());
    }

    return selectedOption;
  }

  /** Handle command option to list uploaded libraries */
  private CommandResult listLibraries(Session session, CommandLine line)
      throws VelnonexException {

    LibraryType libraryType = parseLibraryType(line);

    // The type is parsed before this check, so a missing --type is reported ahead of stray
    // arguments.
    if (!line.getArgList().isEmpty()) {
      throw new VelnonexException("cli.library.option.list.invalidargs", printUsageOnError());
    }

    Set<String> result = getAllLibraries(session, libraryType);

    return new CommandResult("OK", getLibraryNamesForOutput(result));
  }

  private Set<String> getAllLibraries(Session session, LibraryType libraryType)
      throws VelnonexException {
    Libraries libraries = new LibrariesIbisSoapClient(session.getIBISClient(), session.getUser());
    return libraries.getLibraries(libraryType);
  }

  /** Handle command option to delete all uploaded libraries */
  private CommandResult deleteAllLibraries(Session session, CommandLine line)
      throws VelnonexException {
    LibraryType libraryType = parseLibraryType(line);

    if (!line.getArgList().isEmpty()) {
      throw new VelnonexException("cli.library.option.deleteall.invalidargs");
    }

    // The current server list is fetched first and that exact set is deleted, so the success
    // message names what was removed; an empty list deletes nothing and returns the no-libraries
    // message.
    Set<String> allLibraries = getAllLibraries(session, libraryType);

    String message;
    if (allLibraries.isEmpty()) {
      message = IBISUtilsHandler.getLangString("cli.library.option.delete.noLibraries");
    } else {
      deleteLibraryJars(session, libraryType, allLibraries);
      message = IBISUtilsHandler
          .getLangString("cli.library.option.delete.success", getLibraryNamesForOutput(
              allLibraries));
    }

    return new CommandResult("OK", message);
  }

  /** Handle command option to delete one or more libraries */
  private CommandResult deleteLibraries(Session session, CommandLine line)
      throws VelnonexException {

    // Names are JAR file names as stored on the server, deduplicated by the set; unlike list and
    // deleteAll, missing arguments are checked before --type is parsed.
    Set<String> libraryNames = new HashSet<>(line.getArgList());
    if (line.getArgList().isEmpty()) {
      throw new VelnonexException("cli.library.option.delete.missingargs");
    }

    LibraryType libraryType = parseLibraryType(line);

    deleteLibraryJars(session, libraryType, libraryNames);

    String message =
        IBISUtilsHandler.getLangString("cli.library.option.delete.success",
            getLibraryNamesForOutput(libraryNames));

    return new CommandResult("OK", message);
  }

  /** Handle command option to upload one or more library JAR files */
  private CommandResult uploadLibraries(Session session, CommandLine line)
      throws VelnonexException {

    // --- Get the files to upload
    SortedSet<File> files = getCheckedAndDistinctFileList(line.getArgs());

    // Files are validated before the type is parsed, so a bad path is reported even when --type is
    // also missing, and nothing is uploaded unless every path passes.
    LibraryType libraryType = parseLibraryType(line);

    uploadLibraryJars(session, libraryType, files);

    return new CommandResult("OK",
        IBISUtilsHandler.getLangString("cli.library.option.upload.success"));
  }

  protected LibraryType parseLibraryType(CommandLine line) throws VelnonexException {
    if (!line.hasOption(OPTION_LIBRARY_TYPE)) {
      throw new VelnonexException("cli.library.option.type.missing",
          "--" + OPTION_LIBRARY_TYPE);
    }

    String value = line.getOptionValue(OPTION_LIBRARY_TYPE);

    // Matching is exact and case-sensitive: "plugin" maps to PLUGIN, while "Plugin" falls to the
    // invalid-type error.
    switch (value) {
      case LIBRARY_TYPE_PLUGIN:
        return LibraryType.PLUGIN;
      case LIBRARY_TYPE_DRIVER:
        return LibraryType.DRIVER;
      default:
        throw new VelnonexException("cli.library.option.type.invalid");
    }
  }

  protected SortedSet<File> getCheckedAndDistinctFileList(String[] filePaths)
      throws VelnonexException {
    if (ArrayUtils.isEmpty(filePaths)) {
      throw new VelnonexException("cli.library.option.upload.missingargs");
    }

    // TreeSet sorts by pathname and drops equal paths, so "a.jar b.jar a.jar" yields two files in
    // path order; paths spelled differently for the same file, such as a.jar and ./a.jar, stay
    // separate.
    SortedSet<File> files = new TreeSet<>();
    for (String filePath : filePaths) {
      File file = getReadableFile(filePath);
      files.add(file);
    }
    return files;
  }

  protected File getReadableFile(String filePath) throws VelnonexException {
    if (StringUtil.isNotSet(filePath)) {
      throw new VelnonexException("cli.library.option.upload.invalidpath");
    }

    File res = new File(filePath);
    // Rejects directories, missing paths and files this process cannot read, naming the offending
    // path in the error.
    if (!res.isFile() || !res.canRead()) {
      throw new VelnonexException("cli.library.option.upload.invalidfile", filePath);
    }
    return res;
  }

  protected void uploadLibraryJars(Session session, LibraryType libraryType, Set<File> files)
      throws VelnonexException {
    Libraries libraries = new LibrariesIbisSoapClient(session.getIBISClient(), session.getUser());

    // Uploads run one by one in sorted order; the first failure ends the loop and files already
    // sent stay on the server. Each is uploaded under its bare file name, without the directory
    // part.
    for (File file : files) {
      try {
        FileInputStream libraryStream = new FileInputStream(file);
        libraries.uploadLibrary(file.getName(), libraryType, libraryStream);
      } catch (FileNotFoundException e) {
        // Covers a file that passed the readability check but can no longer be opened here.
        throw new VelnonexException("cli.library.option.upload.invalidfile", file.getAbsolutePath());
      }
    }
  }

  protected void deleteLibraryJars(Session session, LibraryType libraryType,
      Set<String> libraryNames) throws VelnonexException {
    Libraries libraries = new LibrariesIbisSoapClient(session.getIBISClient(), session.getUser());
    // All names go to the server in a single deleteLibraries call for the given type.
    libraries.deleteLibraries(libraryNames, libraryType);
  }

  private String getLibraryNamesForOutput(Set<String> result) {
    // Joins names with the platform line separator, one per line, in the set's iteration order; an
    // empty set gives an empty string.
    return StringUtils.join(result, System.lineSeparator());
  }

}
