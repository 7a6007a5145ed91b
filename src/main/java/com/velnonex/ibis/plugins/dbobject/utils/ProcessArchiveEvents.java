/*
 * Carries the settings for deleting and backing up archive events: two flags, an age limit and a
 * database structure name. The XML constructor reads them from element attributes. The second
 * constructor takes the values directly and fixes the structure name. isValid only checks that a
 * structure name is present.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

import org.dom4j.Element;

public class ProcessArchiveEvents 
{
	private boolean delArchiveEvents = false;
	private boolean backupArchiveEvents = false; // back it up
 
	private int delArchiveEventsOlderThen = 0;
	
	private String dbStrucName = null;

	public ProcessArchiveEvents(Element el) 
	{	
		this.delArchiveEvents = CommonHelper.parseBoolean(CommonHelper.getAttributeValue(el, "DeleteArchiveEvents", "false"));
		this.backupArchiveEvents = CommonHelper.parseBoolean(CommonHelper.getAttributeValue(el, "BackupArchiveEvents", "false"));
		this.dbStrucName = CommonHelper.getAttributeValue(el, "DBStructureName", null);
		try
		{
			// The default "0" parses fine, so only a non-numeric attribute reaches the catch and
			// resets the limit to 0.
			this.delArchiveEventsOlderThen = Integer.parseInt(CommonHelper.getAttributeValue(el, "DeleteArchiveEventsOlderThen", "0"));
		}
		catch (Exception e)
		{
			this.delArchiveEventsOlderThen = 0;
		}
		this.dbStrucName = CommonHelper.checkEmpty(this.dbStrucName, null);
	}

	
	
    /**
     * Always yields a valid instance, because the structure name is set to a fixed non-null value.
     */
    public ProcessArchiveEvents(boolean delArchiveEvents, boolean backupArchiveEvents, int delArchiveEventsOlderThen)
    {
       this.delArchiveEvents = delArchiveEvents; 
       this.backupArchiveEvents = backupArchiveEvents;
       this.delArchiveEventsOlderThen = delArchiveEventsOlderThen;
       this.dbStrucName = "ISDBArchiveEvents";
    }



    public boolean isValid()
    {
    	return this.dbStrucName != null;
    }


    public boolean needToBackupArchiveEvents()
    {
        return backupArchiveEvents;
    }

    public String getDBStrucName()
    {
    	return this.dbStrucName;
    }
    
    public boolean needToDeleteArchiveEvents()
    {
    	return this.delArchiveEvents;
    }
	
    public int getDeleteArchiveEventsOlderThen()
    {
    	return this.delArchiveEventsOlderThen;
    }
}
