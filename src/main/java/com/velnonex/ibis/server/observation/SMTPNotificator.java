/*
 * Sends plain-text email notifications for observation events through the mail connector plugin.
 * The constructor and propertyChange both pass the SMTP settings map to setUp, which copies it
 * into fields; while monitoring is inactive, the other fields keep their earlier values.
 * observationAssert builds one property handler from those fields and chooses a sender. It sends
 * to the admin address and then, if one is set, to the extra configured address, reusing the same
 * handler. For each recipient, sendMessage adds the recipient and authentication settings,
 * createNotificationMessage turns the event type into a TextNotification, and
 * sendNotificationMessage runs the plugin and logs any failure.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.cli.cmds.CommandUtils;
import com.velnonex.ibis.plugins.mail.MailConnector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableAlarm;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableWithShutdownAlarm;
import com.velnonex.ibis.server.observation.events.DiskUsageAlarm;
import com.velnonex.ibis.server.observation.events.FileSystemReadAlarm;
import com.velnonex.ibis.server.observation.events.KeyObservationAlarm;
import com.velnonex.ibis.server.observation.events.LicenseTimeoutAlarm;
import com.velnonex.ibis.server.observation.events.MemoryUsageAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.server.observation.events.UserDeletedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedWrongPasswordAlarm;
import com.velnonex.ibis.server.observation.events.UserObservationEvent;
import com.velnonex.ibis.server.observation.events.WorkflowFailureAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowQueueSizeAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowTransactionAlarm;
import com.velnonex.ibis.server.utils.PluginExecutor;
import com.velnonex.ibis.server.utils.mail.MailFormatter;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.mail.internet.MimeUtility;

public class SMTPNotificator implements ObservationListener, PropertyChangeListener {

    private static final IBISTracer Tracer = IBISTracer.getTracer(SMTPNotificator.class);

    public static final int SMPT_DEFAULT_PORT = 25;
    /**
     * The only switch that observationAssert checks; while it is false, no handler is built and no
     * mail is sent.
     */
    private boolean enabled;
    private String host = "";
    private int port = SMPT_DEFAULT_PORT;
    private boolean need_authentication;
    private boolean needOAuthAuthentication;
    private String hostUser = "";
    private String hostPassword = "";
    /**
     * setUp assigns this only for a non-empty From value, so an earlier value stays when From
     * later becomes empty. While it is null, the sender is derived from the admin address.
     */
    private String sender;
    /**
     * Kept as text and passed unchanged to the "useTLS" handler property.
     */
    private String tlsEnabled = "false";
    private String protocolSelection = "";
    private String emailAddress = "";
    /**
     * Raw map of OAuth settings. sendMessage casts each key and value to String when copying them
     * into the handler.
     */
    private Map oauthProperty;

    /**
     * Observation listener which sends email notifications about errors
     */
    public SMTPNotificator() {
        Tracer.debug("init");
        // Reads the current default SMTP map once; later changes arrive through propertyChange.
        setUp(ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
    }

    @Override
    public void observationAssert(ObservationEvent event) {
        Tracer.debug("Observation assert received: " + event + " enabled:" + this.enabled);
        if (!isEnabled()) {
            return;
        }
        IBISPropertyHandler ph = new IBISPropertyHandler();
        ph.setProperty("InputConnector", false);
        ph.setProperty("EmailProtocol", protocolSelection);
        ph.setProperty("useTLS", tlsEnabled);
        ph.setProperty("SMTPServerHost", host);
        ph.setProperty("SMTPServerPort", port);
        // for mail transport we always use only plain text
        ph.setProperty("messageContentType", "");
        // This value may hold several comma-separated addresses. It is used whole as the receiver,
        // but only its first entry becomes the sender.
        String adminUserEmailAddress = IBISUserEngine.getInstance().getAdminUserEmailAddress();
        String senderMail = new MailFormatter().formatMail(adminUserEmailAddress);
        Tracer.debug("Using sender:" + senderMail);
        // A configured From address takes precedence over anything derived from the admin address.
        if(sender!=null){
            ph.setProperty("senderEmailAddress",sender);
        }
        else {
            // sender not set, we should not use comma separated id
            if(!adminUserEmailAddress.contains(",")){
                ph.setProperty("senderEmailAddress",senderMail);
            }
            else{
                // Uses the text before the first comma, without trimming. For example, "a@x,b@y"
                // gives the sender "a@x".
                ph.setProperty("senderEmailAddress", adminUserEmailAddress.substring(0, adminUserEmailAddress.indexOf(",")));
            }
        }
        // Both sends share the handler. sendMessage overwrites the receiver and builds a new
        // message on each call, so each mail gets its own timestamp.
        sendMessage(event, ph, adminUserEmailAddress);
        if (StringUtil.isSet(emailAddress)) {
            sendMessage(event, ph, emailAddress);
        }

    }

    /**
     * Also overrides the empty messageContentType set in observationAssert, so the effective type
     * is always UTF-8 plain text.
     */
    private void sendMessage(ObservationEvent event, IBISPropertyHandler ph, String emailAddress) {
        ph.setProperty("receiverEmailAddress", emailAddress);
        ph.setProperty("InputStyle", "DATA");
        ph.setProperty("messageContentType", "text/plain; charset=UTF-8");
        ph.setProperty("sendAsAttachment", false);
        ph.setProperty("authCheckBoxSelected", need_authentication);

        // OAuth entries are copied only when password authentication is off, the OAuth flag is on
        // and the map is present. The user, password and OAuth flag set after the loop override
        // any map entries with the same names.
        if (!need_authentication && oauthProperty != null && needOAuthAuthentication) {
            ph.setProperty("isOAuth2Selected", true);
            oauthProperty.forEach((k, v) -> ph.setProperty((String) k, (String) v));
        }
        ph.setProperty("oauthCheckBoxSelected", needOAuthAuthentication);
        ph.setProperty("SMTPServerUser", hostUser);
        ph.setProperty("Password", hostPassword);

        // A null message means the event type is unknown, and nothing is sent for it.
        TextNotification message = createNotificationMessage(event);
        if (message != null) {
            sendNotificationMessage(message, ph);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Other property names are ignored. The new value of this property is cast to MapProperty.
        if (!ServerConfiguration.MonitoringSMTPPropertiesDefault.getName().equals(event.getPropertyName())) {
            return;
        }
        this.setUp((MapProperty) event.getNewValue());
    }

    /**
     * Sends the assembled text message
     *
     * @param message
     */
    protected void sendNotificationMessage(TextNotification message,
                                           IBISPropertyHandler properties) {
        // Failures from the plugin run stop here: they are logged at error level with details at
        // debug level only, so they do not reach the observation caller.
        try {
            executeMailPlugIn(message, properties);
        } catch (UnsupportedEncodingException e) {
            Tracer.error("Error at sending mail");
            Tracer.debug(e);
        } catch (Throwable t) {
            Tracer.error("Error at sending mail");
            Tracer.debug(t);
        }
    }

    protected void executeMailPlugIn(TextNotification message,
                                     IBISPropertyHandler properties)
            throws UnsupportedEncodingException, VelnonexException {
        //the subject is (possibly) non-ASCII, so we have to encode it according to RFC2047
        properties.setProperty("messageSubject", MimeUtility.encodeText(message.getSubject(), "ISO-8859-1", null));
        Tracer.debug("Alarming: Trying to send message...");
        // A new connector and executor are built for every mail, so no plugin state carries over
        // between sends.
        PluginExecutor exec = new PluginExecutor(new MailConnector());
        // The body is encoded as UTF-8 bytes, which matches the charset declared in sendMessage.
        // The subject is encoded separately as an ISO-8859-1 encoded word.
        exec.setPrimaryInputStream(new ByteArrayInputStream(message.getMessage().getBytes("UTF-8")));
        exec.setModulePropertyHandler(properties);
        exec.execute();
    }


    /**
     * assembles the emails message
     *
     * @param event
     * @return
     */
    protected TextNotification createNotificationMessage(ObservationEvent event) {
        TextNotification message;
        // Each branch picks the subject part, the i18n body key and the template parameters. The
        // order of the parameters must match the placeholders in that template.
        if (event instanceof DiskUsageAlarm) {
            boolean observerSystemHDCapacityMM = ServerConfiguration.getBoolProperty(ServerConfiguration.MaintenanceSystemHD);
            String usePercentageType = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem).get(ServerConfiguration.AlarmSystemHD).getStringValue();
            String currentValue;
            String limitValue;
            // Only the exact value "Percentage" gives percent output; any other value treats the
            // event values as byte counts cast to Long.
            if (usePercentageType.equals("Percentage")) {
                currentValue = event.getCurrentValue().toString() + "%";
                limitValue = event.getLimitValue().toString() + "%";
            } else {
                //this is gigabyte
                currentValue = ((Long) event.getCurrentValue()) / 1000000000 + "GB";
                // Integer division by 10^9 truncates to whole decimal gigabytes. For example,
                // 2500000000 bytes becomes "2GB".
                limitValue = ((Long) event.getLimitValue()) / 1000000000 + "GB";
            }
            // The maintenance flag changes only the body template; the subject part and the
            // parameters are the same.
            if (observerSystemHDCapacityMM) {
                message = TextNotification.getInstance("DiskUsageAlarm",
                        "AlarmDiskUsageAlarmMaintenance",
                        currentValue,
                        limitValue,
                        ((DiskUsageAlarm) event).getAlarmedNodeName());
            } else {
                message = TextNotification.getInstance("DiskUsageAlarm",
                        "AlarmDiskUsageAlarm",
                        currentValue,
                        limitValue,
                        ((DiskUsageAlarm) event).getAlarmedNodeName());
            }
        } else if (event instanceof MemoryUsageAlarm) {
            message = TextNotification.getInstance("MemoryUsageAlarm",
                    "AlarmMemoryUsageAlarm",
                    event.getCurrentValue().toString(),
                    event.getLimitValue().toString());
        } else if (event instanceof WorkflowTransactionAlarm) {
            // The parameter order here puts the limit first. The current value is cast to Integer
            // seconds and turned into time text by SchedulerObserver.
            message = TextNotification.getInstance("WorkflowTransactionAlarm",
                    "AlarmWorkflowTransactionAlarm",
                    event.getLimitValue().toString(),
                    SchedulerObserver.getTimeBySeconds(((Integer) event.getCurrentValue())));
        } else if (event instanceof WorkflowFailureAlarm) {
            message = TextNotification.getInstance("WorkflowFailureAlarm",
                    "AlarmWorkflowFailureAlarm",
                    event.getCurrentValue().toString(),
                    event.getLimitValue().toString(),
                    SchedulerObserver.getTimeBySeconds(((WorkflowFailureAlarm) event).getTimeInterval()));
        } else if (event instanceof WorkflowQueueSizeAlarm) {
            message = TextNotification.getInstance("WorkflowQueueSizeAlarm",
                    "AlarmWorkflowQueueSizeAlarm", event.getCurrentValue().toString(), event.getLimitValue().toString());
        } else if (event instanceof LicenseTimeoutAlarm) {
            // Unlike the other branches, this subject part is already localized, and the limit
            // value is formatted as a day.month.year date.
            message = TextNotification.getInstance(
                    IBISUtilsHandler.getLangString("LicenseTimeWarnSubject"), "LicenseTimeWarnBody",
                    new SimpleDateFormat("dd.MM.yyyy").format(event.getLimitValue()));
        } else if (event instanceof UserLockedWrongPasswordAlarm) {
            // All three user alarms cast the event to UserObservationEvent to get the affected
            // user name, and they pass the limit value as the second parameter.
            message = TextNotification.getInstance("User Locked By System",
                    "AlarmUserWrongPasswordAlarm",
                    ((UserObservationEvent) event).getUser().getUserName(),
                    event.getLimitValue().toString());
        } else if (event instanceof UserLockedInactiveAlarm) {
            message = TextNotification.getInstance("User Locked By System",
                    "AlarmUserLockedInactiveAlarm",
                    ((UserObservationEvent) event).getUser().getUserName(),
                    event.getLimitValue().toString());
        } else if (event instanceof UserDeletedInactiveAlarm) {
            message = TextNotification.getInstance("User Deleted By System",
                    "AlarmUserDeletedInactiveAlarm",
                    ((UserObservationEvent) event).getUser().getUserName(),
                    event.getLimitValue().toString());
        } else if (event instanceof KeyObservationAlarm) {
            // The count is converted to text because the template parameters are all strings.
            message = TextNotification.getInstance(
                    "ExpiringKeysAlarm",
                    "AlarmWorkflowShortlyExpiringKeysAlarm",
                    String.valueOf(((KeyObservationAlarm) event).getExpiringKeysCount()),
                    ((KeyObservationAlarm) event).getExpiringKeysFormatted()
            );
        } else if (event instanceof DatabaseNotReachableAlarm) {
            message = TextNotification.getInstance(
                    "Cache database not reachable",
                    "AlarmCacheDatabaseNotReachable",
                    ((DatabaseNotReachableAlarm) event).getAlarmedNodeName()
            );
        } else if (event instanceof DatabaseNotReachableWithShutdownAlarm) {
            message = TextNotification.getInstance(
                    "Cache database not reachable. Shut down node!",
                    "AlarmCacheDatabaseNotReachableWithShutdown",
                    ((DatabaseNotReachableWithShutdownAlarm) event).getAlarmedNodeName()
            );
        } else if (event instanceof FileSystemReadAlarm) {
            message = TextNotification.getInstance("AlarmFileReadAlarm_SystemLogKey", "AlarmFileReadAlarm",
                    ((FileSystemReadAlarm) event).getAlarmedNodeName());
        } else {
            // Falls through to here for any event type not listed above; the caller receives null.
            Tracer.error("Unknown event " + event.getClass().getName());
            return null;
        }
        return message;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    protected void setUp(MapProperty props) {
        boolean oldEnabled = this.enabled;
        // The active flag is updated first. When it is false, the method returns and all other
        // settings keep their previous values, or the field defaults on the first call.
        this.enabled = props.get(ServerConfiguration.MonitoringSMTPActive).booleanValue();
        Tracer.debug("setUp - oldStateEnabled:" + oldEnabled + " newSateEnabled: " + this.enabled + " Properties:" + props.toString());
        if (!isEnabled()) {
            return;
        }
        this.need_authentication = props.get(ServerConfiguration.MonitoringSMTPAuth).booleanValue();
        this.needOAuthAuthentication = props.get(ServerConfiguration.OAuthSMTPPropertyCheck).booleanValue();
        this.hostUser = props.get(ServerConfiguration.MonitoringSMTPUser).getStringValue();
        this.hostPassword = props.get(ServerConfiguration.MonitoringSMTPPassword).getStringValue();
        this.host = props.get(ServerConfiguration.MonitoringSMTPHost).getStringValue();
        this.port = props.get(ServerConfiguration.MonitoringSMTPPort).integerValue();
        this.tlsEnabled = props.get(ServerConfiguration.MonitoringSMTPTLSEnabled).getStringValue();
        this.protocolSelection = props.get(ServerConfiguration.MonitoringSMTPPROTOCOLSelection).getStringValue();
        this.emailAddress = props.get(ServerConfiguration.MonitoringSMTPEmailAddress).getStringValue();
        // The value may be null, which sendMessage handles by skipping the OAuth entries.
        this.oauthProperty = (Map) props.get(ServerConfiguration.OAuthSMTPProperty).getValue();
        IBISProperty from = props.get(ServerConfiguration.MonitoringSMTPFrom);
        // The From property may be missing from the map, hence the null check before reading it.
        if (from != null && !"".equals(from.getStringValue())) {
            this.sender = from.getStringValue();
        }
    }

    /**
     * Holds a finished subject and body. Both are computed fully in the constructor from the
     * server configuration at the moment it is built.
     */
    static class TextNotification {

        String subject;
        String message;

        protected TextNotification(String specificSubjectPart,
                                   String alarmI18N,
                                   String... params) {
            // One timestamp is shared by the subject, the body header and the CurrentTime
            // placeholder, so all three show the same time.
            String dateString = TimestampValidatorUtil.getDateFormatted(new Date());
            // Falls back to "Unknown" when no node configuration is available.
            String nodeName = IBISController.getNodeConfiguration() != null ? IBISController.getNodeConfiguration().getNodeName() : "Unknown";
            // For example, server "S1", node "n1" and part "MemoryUsageAlarm" give "velnonex-IS
            // <S1> node [n1] : MemoryUsageAlarm [date]".
            String defaultSubject = "velnonex-IS <" + ServerConfiguration.getServerName() + "> node [" + nodeName + "] : " + specificSubjectPart + " [" + dateString + "]";

            StringBuilder message = new StringBuilder();
            // Each header line is a localized label, formatted by CommandUtils with width 15,
            // followed by its value.
            CommandUtils.formatStringValue(message, IBISUtilsHandler.getLangString("AlarmMessageServerName"), 15);
            message.append(ServerConfiguration.getServerName());
            message.append("\n");
            CommandUtils.formatStringValue(message, IBISUtilsHandler.getLangString("AlarmMessageServerID"), 15);
            message.append(ServerConfiguration.getServerID());
            message.append("\n");
            CommandUtils.formatStringValue(message, IBISUtilsHandler.getLangString("AlarmMessageServerDate"), 15);
            message.append(dateString);
            message.append("\n");
            message.append("\n"); //two new lines
            // The localized alarm text, filled with params, follows the header block after a blank
            // line.
            message.append(IBISUtilsHandler.getLangString(alarmI18N, params));

            // replacement values for the property placeholder
            Map<String, String> replacements = Map.of(
                    "ServerName", ServerConfiguration.getServerName(),
                    "ServerID", ServerConfiguration.getServerID(),
                    "CurrentTime", dateString,
                    "ErrorString", IBISUtilsHandler.getLangString(alarmI18N, params),
                    "NodeName", nodeName,
                    "SpecificSubject", specificSubjectPart
            );
            // get the title and email content values from the server configuration
            MapProperty smtpProperties = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault);
            // Empty values here mean that the generated default subject and body are used.
            String emailTitle = "";
            String emailContent = "";
            if (smtpProperties != null) {
                IBISProperty emailTitleProperty = smtpProperties.get("MonitoringEmailTitle");
                if (emailTitleProperty != null) {
                    emailTitle = emailTitleProperty.getStringValue();
                }
                IBISProperty emailContentProperty = smtpProperties.get("MonitoringEmailContent");
                if (emailContentProperty != null) {
                    emailContent = emailContentProperty.getStringValue();
                }
            }

            // apply placeholder values to title and email contents if set
            emailTitle = StringUtil.isSet(emailTitle) ? new PlaceHolderProperty("title", emailTitle).getReplacedValue(replacements) : "";
            emailContent = StringUtil.isSet(emailContent) ? new PlaceHolderProperty("content", emailContent).getReplacedValue(replacements) : "";

            // A configured title replaces the whole default subject, and configured content
            // replaces the whole generated body, header lines included. Either one falls back when
            // its text is empty after placeholder replacement.
            this.subject = StringUtil.isSet(emailTitle) ? emailTitle : defaultSubject;
            this.message = StringUtil.isSet(emailContent) ? emailContent : message.toString();
        }

        /**
         * Creates a message for regular email notifications
         *
         * @param specificSubjectPart a specific string for the subject. Will be merged with some general data
         * @param alarmI18N           the key for the I18N-string which assembles the email, with emphasis on the a custom message
         * @param params              the parameters for the alarmI18N string
         */
        public static TextNotification getInstance(String specificSubjectPart,
                                                   String alarmI18N,
                                                   String... params) {
            // Plain factory; all the work happens in the constructor.
            return new TextNotification(specificSubjectPart, alarmI18N, params);
        }


        public String getSubject() {
            return subject;
        }

        public String getMessage() {
            return message;
        }

    }

}
