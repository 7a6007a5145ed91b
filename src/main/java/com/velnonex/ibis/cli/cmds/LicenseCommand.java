/*
 * Reports how long remains until the server's license expires. With neither -ts nor -td it just
 * returns OK. Otherwise it downloads license.xml into memory, parses it as XML and reads the
 * expiration date. It returns the remaining time as a whole number of seconds or days.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.time.LocalDate;
import java.util.GregorianCalendar;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;

public class LicenseCommand implements Command {

  public static final String OPTION_TIMEOUT_IN_SECONDS = "ts";
  public static final String OPTION_TIMEOUT_IN_DAYS = "td";


  @Override
  public CommandResult execute(Session session, CommandLine line) {
    CommandResult res;
    try {

      // --- Check options
      if (!line.hasOption(OPTION_TIMEOUT_IN_SECONDS) && !line
          .hasOption(OPTION_TIMEOUT_IN_DAYS)) {
        res = new CommandResult("OK");
      } else {

        Document licenseDocument = getLicense(session);

        Element velnonexElement = licenseDocument.getRootElement().element("velnonex");
        Element licenseTypeElement = velnonexElement.element("LicenseType");
        String elementText = "";

        // Expects velnonex/LicenseType/ExpirationDate below the root, in ISO yyyy-MM-dd form. A
        // missing element or another format ends in the error result.
        elementText = licenseTypeElement.elementText("ExpirationDate");

        LocalDate localDate = LocalDate.parse(elementText);
        // GregorianCalendar months are zero-based
        GregorianCalendar timeoutDate =
            new GregorianCalendar(localDate.getYear(), localDate.getMonthValue() - 1,
                localDate.getDayOfMonth());

        long currentMillis = System.currentTimeMillis();
        // The calendar is built in the default time zone at the midnight that starts the
        // expiration day, so that instant is the deadline the difference is measured to.
        long timeoutMillis = timeoutDate.getTimeInMillis();

        // Seconds as a fraction; the later cast to int drops the fraction toward zero, and a past
        // date gives a negative count.
        double endTime = (timeoutMillis - currentMillis) / 1000.0;

        if (line.hasOption(OPTION_TIMEOUT_IN_DAYS)) {
          // Days round up, so 1.2 days left prints 2 and half a day past expiry prints 0; if both
          // flags are given, days win.
          endTime = Math.ceil(endTime / 60 / 60 / 24);
        }

        res = new CommandResult("OK", String.valueOf((int) endTime));

      }
    } catch (Exception ex) {
      res = new CommandResult(ex);
    }
    return res;
  }

  private Document getLicense(Session session) throws VelnonexException {
    FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
    // Downloads license.xml into an in-memory buffer whose bytes are then parsed as one XML
    // document.
    session.getIBISClient().downloadFileUncompressed(session.getUser(), "license.xml", "license",
        bos);

    return XmlUtil.getDocument(bos.toByteArray());
  }

  @Override
  public String getName() {
    return "license";
  }

  @Override
  public Options getOptions() {
    final Options opts = new Options();
    opts.addOption(OPTION_TIMEOUT_IN_SECONDS, null, false,
        "Print remaining time to the expiry date of the license in seconds");
    opts.addOption(OPTION_TIMEOUT_IN_DAYS, null, false,
        "Print remaining time to the expiry date of the license in days");
    return opts;
  }

  @Override
  public String getDescription() {
    return "Print information about the expiry of the license of the Process Engine.";
  }

  @Override
  public String getUsage() {
    return "[OPTIONS]";
  }

}
