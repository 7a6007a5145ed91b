/*
 * Converts one OS/400 listing line into an FTPFile, or null for a type other than *STMF or *DIR.
 * The date and time tokens are tried first as month/day/year, then as day.month.year, and the
 * current time is kept when both fail. The name is cut from the raw line after the type marker
 * rather than taken from a token, so names containing spaces stay whole.
 */
package com.velnonex.ibis.plugins.vfs.api.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPFileParser;
import com.velnonex.ibis.utils.IBISTracer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parser for AS/400 (OS/400) FTP servers.
 */
public class OS400FTPFileParser extends FTPFileParser {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(OS400FTPFileParser.class);

    private Locale locale;

    /**
     * Both formatters are static and shared by every parser instance; SimpleDateFormat is not
     * thread-safe, so each use below locks on its formatter.
     */
    private static final SimpleDateFormat deFormatter = new SimpleDateFormat(
    "dd.MM.yy HH':'mm':'ss");

    private static final SimpleDateFormat enFormatter = new SimpleDateFormat(
    "MM/dd/yy HH':'mm':'ss");

    public FTPFile parse(String raw) throws ParseException {
        OS400FTPFileParser.Tracer.debug(raw);
        FTPFile result = null;

        String[] parts = this.split(raw);

        Date d = new Date();
        try {
            // try month/day/year first
            synchronized (OS400FTPFileParser.enFormatter) {
                // With tokens 2 and 3, a line such as "X 1024 12/31/08 14:05:00 *STMF a b.txt"
                // gives "12/31/08 14:05:00", size 1024 and the name "a b.txt".
                d = OS400FTPFileParser.enFormatter.parse(parts[2] + " "
                        + parts[3]);
            }
        } catch (java.lang.Exception ex) {
            OS400FTPFileParser.Tracer.debug("Could not parse: " + parts[2]
                    + " " + parts[3]);
            try {
                // then day.month.year
                synchronized (OS400FTPFileParser.deFormatter) {
                    d = OS400FTPFileParser.deFormatter.parse(parts[2] + " "
                            + parts[3]);
                }
            } catch (java.lang.Exception ex1) {
                OS400FTPFileParser.Tracer.debug("Trying DE format failed: "
                        + parts[2] + " " + parts[3]);
                OS400FTPFileParser.Tracer.debug(ex1);
            }
        }

        if ("*STMF".equals(parts[4])) {
            // format:"size date time
            // *STMF namewith-space.extension"
            String filename = raw
            .substring(raw.indexOf("*STMF") + "*STMF".length()).trim();
            result = new FTPFile(raw, filename, Long.valueOf(parts[1])
                    .longValue(), false, d);
        } else if ("*DIR".equals(parts[4])) {
            // format:"0 date time *DIR namewith-space/"
            String filename = raw.substring(raw.indexOf("*DIR")
                    + "*DIR".length()).trim();
            // The last character of the name, the trailing slash in "name/", is dropped.
            result = new FTPFile(raw, filename
                    .substring(0, filename.length() - 1), 0L, true, d);
        } else {
            OS400FTPFileParser.Tracer.debug("Unknown file type: " + parts[4]);
        }

        return result;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
