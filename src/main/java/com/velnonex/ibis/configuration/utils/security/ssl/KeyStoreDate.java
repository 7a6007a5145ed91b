package com.velnonex.ibis.configuration.utils.security.ssl;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date, which is used in the new key manager. Adds some utility functions (e.g. detecting if the date has expired)
 * 
 */
public class KeyStoreDate {

    /**
     * SimpleDateFormat keeps mutable state, so each instance holds its own formatter.
     */
    private final SimpleDateFormat datePattern;
    private final Date date;

    public KeyStoreDate( Date date ) {
        this.date = date;
        // Day and month names follow the default locale at construction time.
        datePattern = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm", Locale.getDefault() );
    }

    public boolean isExpired() {
        return ( isExpired( getDate() ) );
    }
    
    private Date getDate(){
        return date;
    }

    /**
     * A date counts as expired only when it lies strictly before the current time.
     */
    private boolean isExpired( Date date ) {
        return date != null && date.getTime() < System.currentTimeMillis();
    }
    
    public String getDisplayString(){
        // A missing date is shown as the localized "ssl.dialog.valid.na" text instead of being
        // formatted.
        if ( getDate() == null ) {
            return BasePanel.getLangString( "ssl.dialog.valid.na" );
        }
        return datePattern.format( getDate() );
    }
}
