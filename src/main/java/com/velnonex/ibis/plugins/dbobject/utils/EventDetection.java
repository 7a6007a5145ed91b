/*
 * Holds whether database event processing is on and the names of the event and archive tables,
 * read from a configuration element or passed in directly. isValid asks for an event table name
 * only when processing is enabled.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import org.dom4j.Element;

/**
* Monitor DB events
* 
* 
*/
public class EventDetection
         {


          private boolean eventProcessing = false;
          private String eventTableName = "";
          private String archiveEventTableName = "";


          public EventDetection(Element el)
                   {
                    eventProcessing=CommonHelper.parseBoolean(CommonHelper.getAttributeValue( el, "DBEventProcessing", "false"));
                    eventTableName=CommonHelper.getAttributeValue( el, "DBEventTableName", "ISDBEvents");
                    archiveEventTableName=CommonHelper.getAttributeValue( el, "DBArchiveEventTableName", "ISArchiveEvents");
                    // A missing attribute yields the default table name, but one present and empty
                    // becomes null here, so an empty DBEventTableName with processing on makes
                    // isValid false.
                    eventTableName=CommonHelper.checkEmpty( eventTableName, null );
                    archiveEventTableName=CommonHelper.checkEmpty( archiveEventTableName, null );

                   }





          public EventDetection(boolean eventProcessing,String eventTableName,String archiveEventTableName)
                   {
                    this.eventProcessing=eventProcessing;
                    // This constructor has no defaults: null stays null, and an empty name also
                    // becomes null.
                    this.eventTableName=CommonHelper.checkEmpty( eventTableName, null );
                    this.archiveEventTableName=CommonHelper.checkEmpty( archiveEventTableName, null );
                   }


          public boolean isValid()
                   {
                    if(!eventProcessing)
                             return true;
                    else
                            return (eventTableName!=null);
                   }

          public String getArchiveEventTableName()
                   {
                    return archiveEventTableName;
                   }

          public boolean isEventProcessing()
                   {
                    return eventProcessing;
                   }

          public String getEventTableName()
                   {
                    return eventTableName;
                   }


         }
