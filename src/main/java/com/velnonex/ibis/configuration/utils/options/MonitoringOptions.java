package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BooleanProperty;

/**
 * These keys carry no class prefix, unlike most option classes. Five refresh flags default to
 * true, the others to false. The IgnoreUserDefinedColumnsForQueued key ends in ForQueued, while
 * its two further strings use IfQueued; each string stands on its own.
 */
public final class MonitoringOptions
{
    /**
     * constructor
     */
    private MonitoringOptions()
    {
        // Only calls Object's constructor, which happens implicitly anyway.
        super();
    }
    
    /**
     * property whether to automatically refresh system log or not
     */
    public static final BooleanProperty AutoRefreshSystemLog = new BooleanProperty(
            "AutoRefreshSystemLog", false); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh audit log or not
     */
    public static final BooleanProperty AutoRefreshAuditLog = new BooleanProperty(
            "AutoRefreshAuditLog", false); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh queue manager or not
     */
    public static final BooleanProperty AutoRefreshQueueManager = new BooleanProperty(
            "AutoRefreshQueueManager", true); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh the scheduler manager or not
     */
    public static final BooleanProperty AutoRefreshSchedulerManager = new BooleanProperty(
            "AutoRefreshSchedulerManager", true); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh the webservice manager or not
     */
    public static final BooleanProperty AutoRefreshWebserviceManager = new BooleanProperty(
            "AutoRefreshWebserviceManager", true);
    
    /**
     * property whether to automatically refresh the connection manager or not
     */
    public static final BooleanProperty AutoRefreshConnectionManager = new BooleanProperty(
            "AutoRefreshConnectionManager", true); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh the key manager or not
     */
    public static final BooleanProperty AutoRefreshKeyManager = new BooleanProperty(
            "AutoRefreshKeyManager", false); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh the process log or not
     */
    public static final BooleanProperty AutoRefreshProcessLog = new BooleanProperty(
            "AutoRefreshProcessLog", false); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh the system connections log or
     * not
     */
    public static final BooleanProperty AutoRefreshSystemConnections = new BooleanProperty(
            "AutoRefreshSystemConnections", false); //$NON-NLS-1$
    
    /**
     * Statements for user defined columns for the queue view won't be executed
     * if set to TRUE
     */
    public static final BooleanProperty IgnoreUserDefinedColumnsForQueued = new BooleanProperty(
            "IgnoreUserDefinedColumnsForQueued",
            false,
            "IgnoreUserDefinedColumnsIfQueued",
            "IgnoreUserDefinedColumnsIfQueuedDesc"); //$NON-NLS-1$
    
    /**
     * property whether to automatically refresh the EDI Rules Management or not
     */
    public static final BooleanProperty AutoRefreshEDIRulesManagement = new BooleanProperty(
            "AutoRefreshEDIRulesManagement", true); //$NON-NLS-1$
}
