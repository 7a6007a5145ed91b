/*
 * Offline command that encrypts the value of the encryptString option with
 * PropertyHelper.cipherPassword and returns the cipher text as the result message. Before
 * encryption, backslash-escaped double quotes typed at the console are unescaped. Blank input
 * gives an ERROR result, and any exception is returned as a result rather than thrown.
 */
package com.velnonex.ibis.cli.cmds.offline;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.utils.property.PropertyHelper;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

/**
 * This class allows encrypting of a given String via offline method
 * 
 */
public class EncryptStringCommand implements OfflineCommand {

  public static final String OPT_ENCRYPT_STRING = "encryptString";

  @Override
  public CommandResult execute(CommandLine line) throws Exception {
    try {
      String arg = line.getOptionValue(OPT_ENCRYPT_STRING);
      // getOptionValue gives null when the option is absent, and isNotBlank treats null like
      // whitespace, so both cases take the ERROR branch.
      if (StringUtils.isNotBlank(arg)) {
        String escapedInput = handleSpecialChars(arg);
        String res = PropertyHelper.cipherPassword(escapedInput);
        return new CommandResult("OK", res);
      } else {
        return new CommandResult("ERROR", "Missing argument : string to encrypt");
      }
    } catch (Exception ex) {
      return new CommandResult(ex);
    }
  }

  protected String handleSpecialChars(String inputFromConsole) {
    String output;
    if (StringUtils.isNotBlank(inputFromConsole)) {
      // Replaces each backslash-quote pair with a bare quote, so a\"b becomes a"b. Other
      // backslashes are left unchanged.
      output = inputFromConsole.replace("\\\"", "\"");
    } else {
      output = inputFromConsole;
    }
    return output;
  }

  @Override
  public Options getOptions() {
    Options options = new Options();
    Option option = new Option(null, OPT_ENCRYPT_STRING, true, "Encrypt a given string, may be used for passwords.");
    // Takes exactly one value, shown in help as "secret".
    option.setArgs(1);
    option.setArgName("secret");
    options.addOption(option);
    return options;
  }

  
}
