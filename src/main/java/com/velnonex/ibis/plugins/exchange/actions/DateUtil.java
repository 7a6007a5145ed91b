package com.velnonex.ibis.plugins.exchange.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility class for dates
 */
public class DateUtil {

  /**
   * simple SimpleDateFormat for backup (if no xml format is used)
   */
  private static SimpleDateFormat STD_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  /**
   * The method returns an parsed date object for the given xml date format.
   *
   * @param date formated xml date string
   * @return parsed Date object
   * @throws ParseException
   */
  public static Date xmlFormat(String date) throws ParseException{
        // Tries the XML Schema lexical form first; any failure falls back to the "dd.MM.yyyy
        // HH:mm:ss" pattern, whose ParseException then propagates.
        try {
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            XMLGregorianCalendar xgc = datatypeFactory.newXMLGregorianCalendar(date);
            // A value without a zone offset is read in the JVM default time zone, as the fallback
            // pattern is.
            Calendar gc = xgc.toGregorianCalendar();
            return gc.getTime();
        } catch (Exception e) {
            synchronized (STD_DATE_FORMAT) {
                return STD_DATE_FORMAT.parse(date);
            }
        }
  }

  /**
   * The method returns an XMLFormatted string from a Java Date.
   *
   * @param date a Java Date
   * @return xml formatted date string
   */
  public static String xmlFormat(Date date){
      // Null comes back both for a null date and when no DatatypeFactory can be created.
      if(date != null) {
          try {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);

            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            // The result carries the local zone offset and milliseconds, e.g.
            // "T10:15:30.250+01:00" at the end.
            XMLGregorianCalendar xgc = datatypeFactory.newXMLGregorianCalendar(calendar);
            return xgc.toXMLFormat();
          } catch (DatatypeConfigurationException ex) {
              return null;
          }
      
      }
      return null;
  }
}
