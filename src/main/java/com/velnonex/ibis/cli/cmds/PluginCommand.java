/*
 * Registers or de-registers a server plugin by describing it as a one-entry plugin XML document
 * and uploading that document through the session's client. execute picks the action from two
 * flags; each action builds a PluginData from the command line, marshalls it to a UTF-8 stream and
 * uploads it as "plugin.xml" under a file type that tells the server which action to take.
 * Problems such as a missing mandatory option are thrown as exceptions and turned into an error
 * result in execute. The plugin jar itself is never sent here.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.utils.CLIOptionUtils;
import com.velnonex.ibis.configuration.module.ConnectorEditorPanel;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PluginCommand implements Command {

  private static final IBISTracer Tracer = IBISTracer.getTracer(PluginCommand.class);
  
  private static final String NAME = "plugin";

  public static final String OPTION_PLUGIN_REGISTER = "register";
  public static final String OPTION_PLUGIN_DEREGISTER = "deregister";
  public static final String OPTION_PLUGIN_NAME = "pluginName";
  public static final String OPTION_PLUGIN_GROUP = "pluginGroup";
  public static final String OPTION_SERVER_CLASS = "serverClass";
  public static final String OPTION_CLIENT_CLASS = "clientClass";
  public static final String OPTION_ICON = "icon";
  /**
   * Used when --clientClass is absent, so a registration always carries a client class name.
   */
  private static final String DEFAULT_CLIENT_CLASS = ConnectorEditorPanel.class.getName();
  /**
   * The upload file type is the only thing that tells the server to register rather than delete;
   * both actions upload the same "plugin.xml" name.
   */
  private static final String IS_FILETYPE_REGISTER = "plugin";
  private static final String IS_FILETYPE_DEREGISTER = "delete_plugin";

  private static final String XML_STREAM_CHARSET = "utf-8";

  /**
   * Produces a day.month.year hour:minute:second timestamp with a 24-hour clock, stored as the
   * plugin's last update time on registration.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getUsage() {
    return " --register --pluginName <name> --pluginGroup <group name> --serverClass <server class name>"
            + "[ --clientClass <client class name>][ --icon < file path>]\n\n OR\n plugin --deregister --pluginName <name>";
  }

  @Override
  public String getDescription() {
    return "Command registers or de-registers plugins at the velnonex Process Engine."
            + " The plugin jar must have been uploaded to the server before (see library command).";
  }

  @Override
  public Options getOptions() {
    Options opts = new SortedOptions();
    opts.addOption(null, OPTION_PLUGIN_REGISTER, false, "Flag to register a plugin.");
    opts.addOption(null, OPTION_PLUGIN_DEREGISTER, false, "Flag to de-register a plugin.");
    opts.addOption(null, OPTION_PLUGIN_NAME, true, "name of the plugin (required for registration and de-registration)");
    opts.addOption(null, OPTION_PLUGIN_GROUP, true, "plugin group (required for registration only)");
    opts.addOption(null, OPTION_SERVER_CLASS, true,
        "fully qualified name of class implementing the server plugin (required for registration only)");
    opts.addOption(null, OPTION_CLIENT_CLASS, true,
        "fully qualified name of class implementing the client plugin (required for registration only)");
    opts.addOption(null, OPTION_ICON, true, "resource path to module icon (optional for registration)");
    return opts;
  }

  @Override
  public CommandResult execute(Session session, CommandLine line) {
    CommandResult result = null;

    try {
      // Register is checked first, so when both --register and --deregister are given the plugin
      // is registered and the de-register flag is ignored.
      if (line.hasOption(OPTION_PLUGIN_REGISTER)) {
        result = registerPlugin(session, line);
      }
      else if (line.hasOption(OPTION_PLUGIN_DEREGISTER)) {
        result = deregisterPlugin(session, line);
      }
      else {
        String errorMessage = IBISUtilsHandler.getErrorLangString("cli.plugin.option.action.missing",
            new String[] { OPTION_PLUGIN_REGISTER, OPTION_PLUGIN_DEREGISTER });
        result = new CommandResult("ERROR", errorMessage);
      }
    }
    catch (Exception ex) {
      // Covers every thrown exception, including a blank mandatory option from getMandatoryValue
      // and failures of the upload call.
      result = new CommandResult(ex);
    }

    return result;
  }

  private CommandResult deregisterPlugin(Session session, CommandLine line) throws VelnonexException {
    Tracer.debug("deregisterPlugin");
    PluginData pluginData = createPluginDataForDeregistration(line, session.getUser());
    callPluginChangeOnServer(session, pluginData, IS_FILETYPE_DEREGISTER);
    String message = IBISUtilsHandler.getLangString("cli.plugin.deregistration.success", pluginData.getPluginName());
    return new CommandResult("OK", message);
  }

  protected CommandResult registerPlugin(Session session, CommandLine line) throws VelnonexException {
    Tracer.debug("registerPlugin");
    PluginData pluginData = createPluginDataForRegistration(line, session.getUser());
    callPluginChangeOnServer(session, pluginData, IS_FILETYPE_REGISTER);
    String message = IBISUtilsHandler.getLangString("cli.plugin.registration.success", pluginData.getPluginName());
    return new CommandResult("OK", message);
  }

  private void callPluginChangeOnServer(Session session, PluginData pluginData, String uploadFileType) throws VelnonexException {
    I_IBISClientInterface client = session.getIBISClient();
    // The stream is built from the whole XML string in memory before the upload starts.
    InputStream pluginDataStream = marshall(pluginData);
    client.uploadFileUncompressed(session.getUser(), "plugin.xml", uploadFileType, pluginDataStream);
  }

  private InputStream marshall(PluginData pluginData) {
    // The plugin is wrapped in a single-element list because the engine's XML writer works on a
    // list of plugins.
    String pluginXMLString = IBISPluginEngine.getPluginsAsXMLString(Collections.singletonList(pluginData));
    return IOUtils.toInputStream(pluginXMLString, Charset.forName(XML_STREAM_CHARSET));
  }

  protected PluginData createPluginDataForRegistration(CommandLine line, String user) throws VelnonexException {
    CommandUtils.debugLineOptions(line.getOptions());
    String pluginName = getMandatoryValue(line, OPTION_PLUGIN_NAME);
    String group = getMandatoryValue(line, OPTION_PLUGIN_GROUP);
    String serverClass = getMandatoryValue(line, OPTION_SERVER_CLASS);
    String clientClass = line.getOptionValue(OPTION_CLIENT_CLASS, DEFAULT_CLIENT_CLASS);
    // getOptionValue returns null when --icon is absent, so the icon is passed on as null rather
    // than as an empty string.
    String icon = line.getOptionValue(OPTION_ICON); // optional param - will be set to null if missing
    String lastUpdateTime = dateFormat.format(new Date());
    // Name, group, server class, client class, icon, user and timestamp come from input; the other
    // constructor arguments are empty strings.
    return new PluginData(pluginName, group, serverClass, "", clientClass, "", icon, "", user, lastUpdateTime);
  }

  protected PluginData createPluginDataForDeregistration(CommandLine line, String user) throws VelnonexException {
    CommandUtils.debugLineOptions(line.getOptions());
    String pluginName = getMandatoryValue(line, OPTION_PLUGIN_NAME);
    // Passes the registration-only options so a de-registration that also names group, classes or
    // icon is stopped before anything is uploaded.
    CLIOptionUtils.abortOnInvalidOptions(line, OPTION_CLIENT_CLASS, OPTION_ICON, OPTION_PLUGIN_GROUP, OPTION_SERVER_CLASS);

    // Only the plugin name and the user are filled in; everything else, including the timestamp,
    // is an empty string.
    return new PluginData(pluginName, "", "", "", "", "", "", "", user, "");
  }

  private String getMandatoryValue(CommandLine line, String optionName) throws VelnonexException {
    String value = line.getOptionValue(optionName);
    // isBlank catches an option that is absent (null), empty or only whitespace, e.g. --pluginName
    // " " is rejected like a missing name.
    if (StringUtils.isBlank(value)) {
      throw new VelnonexException("cli.plugin.option.missing", optionName);
    }
    return value;
  }

}
