package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.utils.IBISUtilsHandler;

/**
 * One row of tag data: name, description, release state and active flag. The getters turn null
 * text into an empty string.
 */
public class TagTableEntry
{
    //tag name
    private String tagName;
    
    /**
     * whether this tag is the active tag
     */
    private boolean active;

    //short description of the tag
    private String tagDescription;
    
    //the tag release state
    private Revision.TagReleaseState tagState;
    
    
    
    /**
     * @param tagName
     * @param tagDescription
     * @param aTagState
     * @param isActive
     */
    public TagTableEntry(String tagName, String tagDescription, Revision.TagReleaseState aTagState, boolean isActive)
    {
        this.tagName = tagName;
        this.tagDescription = tagDescription;
        this.tagState = aTagState;
        this.active = isActive;
    }

    /**
     * @return the tagName
     */
    public String getTagName()
    {
        // Never returns null, while toString returns the raw field.
        return tagName==null ? "" : tagName;
    }

    /**
     * @param tagName the tagName to set
     */
    public void setTagName(String tagName)
    {
        this.tagName = tagName;
    }

    /**
     * @return the tagDescription
     */
    public String getTagDescription()
    {
        return tagDescription == null ? "" : tagDescription ;
    }

    /**
     * @param tagDescription the tagDescription to set
     */
    public void setTagDescription(String tagDescription)
    {
        this.tagDescription = tagDescription;
    }
    
    /**
     * @return the localized status text of the tag state
     */
    public String getTagStatus()
    {
    	String statusText =  "";
    	// A null state gives an empty status text.
    	if ( tagState == null )
    		return statusText;
    	
    	// only the release states below have a status text, all other states return an empty text
    	switch ( tagState )
		{ 
			case TAG_APPLY_FOR_RELEASE:
				// The language key is the prefix plus the enum constant name, for example
				// "Revision.TagState.TAG_RELEASE_ABLE".
				statusText  = IBISUtilsHandler.getLangString("Revision.TagState." + tagState);
				break;
			case TAG_APPLY_FOR_RELEASE_ERROR:
				statusText  = IBISUtilsHandler.getLangString("Revision.TagState." + tagState);
				break;
			case TAG_RELEASE_ABLE:
				statusText  = IBISUtilsHandler.getLangString("Revision.TagState." + tagState);
				break;
			case TAG_NOT_RELEASE_ABLE:
				statusText  = IBISUtilsHandler.getLangString("Revision.TagState." + tagState);
				break;
			default:
				statusText  = "";
		}
        return statusText;
    }

    /**
     * @param tagState the tagState to set
     */
    public void setTagStatus(Revision.TagReleaseState tagState)
    {
        this.tagState = tagState;
    }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
    @Override
    public String toString() 
    {
        // Returns the raw field, which may be null, unlike getTagName.
        return tagName;
    }
}
