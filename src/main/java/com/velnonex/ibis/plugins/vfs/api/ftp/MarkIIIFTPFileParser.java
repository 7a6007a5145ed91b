/*
 * Converts one listing line into an FTPFile or null. Header lines and lines of an unknown shape
 * give null. A two-token line starting with dir becomes a directory, and a five-token line becomes
 * a file whose time comes from the fourth token.
 */
package com.velnonex.ibis.plugins.vfs.api.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPFileParser;
import com.velnonex.ibis.utils.IBISTracer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MarkIIIFTPFileParser extends FTPFileParser {
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(MarkIIIFTPFileParser.class);

    private SimpleDateFormat formatter;

    private Locale locale;

    public FTPFile parse(String raw) throws ParseException {
        // A file line consists of five columns: sender, type, size,
        // a timestamp like "13Jun08|12:11" and the file name.
        //
        // Sender Type Size Date File

        MarkIIIFTPFileParser.Tracer.debug(raw);
        // The formatter is built once, on the first parse, so setLocale only takes effect if it is
        // called before that.
        if (this.formatter == null) {
            if (this.locale == null) {
                this.formatter = new SimpleDateFormat("ddMMMyy'|'HH':'mm");
            } else {
                this.formatter = new SimpleDateFormat("ddMMMyy'|'HH':'mm",
                        this.locale);
            }
        }

        // Lowercasing makes the header test case-insensitive, while the dir test below is
        // case-sensitive.
        if (raw.toLowerCase().startsWith("sender")
                || raw.toLowerCase().startsWith("type")) {
            MarkIIIFTPFileParser.Tracer.debug("Skip header.");
            return null;
        }
        String[] parts = this.split(raw);
        // a directory line is "dir <name>"
        if ((parts.length == 2) && raw.startsWith("dir")) {
            return new FTPFile(raw, parts[1], 0L, true, null);
        } else if (parts.length == 5) {
            // The size column is not read, so files report length 0. A date that does not fit the
            // pattern throws ParseException to the caller.
            return new FTPFile(raw, parts[4], 0L, false, this.formatter
                    .parse(parts[3]));
        } else {
            MarkIIIFTPFileParser.Tracer.debug("Unknown data.");
            return null;
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
