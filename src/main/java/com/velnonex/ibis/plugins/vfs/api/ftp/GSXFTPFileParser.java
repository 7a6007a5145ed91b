/*
 * Turns one line of a GXS message listing into an FTPFile. The header line is skipped, and the
 * number of split fields decides which ones hold the name, the owner and the creation date and
 * time. Every entry gets size 0 and is never a directory. Lines with an unexpected field count
 * give null, as the header does.
 */
package com.velnonex.ibis.plugins.vfs.api.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPFileParser;
import com.velnonex.ibis.utils.IBISTracer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GSXFTPFileParser extends FTPFileParser {

    private static final IBISTracer Tracer = IBISTracer.getTracer(GSXFTPFileParser.class);

    //in format:
//* "MSGKEY"    "MDN1"          "MDN2"          "RNQ"   "CREATION TIME" "RCT"
//> "msg001"    "-"             "-"             "2"     "100615-120211" "ASC"
//> "msg002"    "SAMPLE-02-01"  "sample-01-01"  "2"     "100705-162600" "ASC"


    private SimpleDateFormat formatter;
    private Locale locale;

   public GSXFTPFileParser() {
      // The pattern expects a six-digit date and a six-digit time joined by "-", which is why
      // parse rebuilds that form from two fields.
      formatter = new SimpleDateFormat("yyMMdd-HHmmss");
   }

   public FTPFile parse(String raw) throws ParseException {
       Tracer.debug(raw);
       // Any line containing "MSGKEY" in any letter case is treated as the header.
       if (raw.toUpperCase().indexOf("MSGKEY") != -1){
           Tracer.debug("Skip header.");
           return null; //skip header
       }
       FTPFile file = null;
       String[] parts = split(raw);
       // With five fields, fields 3 and 4 are joined into the date and field 1 alone is the owner.
       // With six or seven fields, the date moves to the last two fields used, and the owner
       // becomes fields 1 and 2 joined by ".".
       if (parts.length == 5){
           file = new FTPFile(raw, parts[0], 0l, false, formatter.parse(parts[3] + "-" + parts[4]));
           file.setOwner(parts[1]);
       } else if (parts.length == 6){
            file = new FTPFile(raw, parts[0], 0l, false, formatter.parse(parts[4] + "-" + parts[5]));
            file.setOwner(parts[1] + "." + parts[2]);
       } else if (parts.length == 7){
            file = new FTPFile(raw, parts[0], 0l, false, formatter.parse(parts[5] + "-" + parts[6]));
            file.setOwner(parts[1] + "." + parts[2]);
       } else {
            Tracer.debug("Unknown data.");
       }
       return file;
 }


    public void setLocale(java.util.Locale locale) {
        this.locale = locale;
    }



}
