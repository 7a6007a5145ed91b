/*
 * Builds and sends one mail carrying the aggregated error report. The constructor copies the SMTP
 * host, port, TLS flag, protocol and recipient from the server SMTP properties, and createSession
 * turns them into a mail session through MailConnector. createMessage adds a text body plus the
 * CSV report zipped into ErrorReport.zip. sendEmailWithAttachment reports messaging failures as
 * false and lets session and file errors propagate to the caller.
 */
package com.velnonex.ibis.utils.scheduler.aggregatemail;

import com.velnonex.ibis.plugins.mail.MailConnector;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to send an email with an attachment
 */
class AggregateMailSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateMailSender.class);
    /**
     * Tab-separated protocol list, used only when neither the property handler nor the server
     * configuration supplies a TLS version.
     */
    private static final String DEFAULT_TLS_SUPPORTED_VERSION = "TLSv1\tTLSv1.1\tTLSv1.2";
    private static final int SMTP_DEFAULT_PORT = 25;

    private String host = "";
    private int port = SMTP_DEFAULT_PORT;
    private String tlsEnabled = "false";
    private String protocolSelection = "";
    private String emailAddress = "";

    AggregateMailSender() {
        initialize(ServerConfiguration.getSMTPProperties());
    }

    /**
     * Returns true only once Transport.send completes; a MessagingException from building or
     * sending gives false, while IO, security and product exceptions from the session or zip step
     * are thrown to the scheduler, which then deletes nothing.
     */
    boolean sendEmailWithAttachment(long aggregateErrorMailConfiguredCount, String csvFilePath) throws VelnonexException, GeneralSecurityException, IOException {
        try {
            Session session = createSession();
            Message message = createMessage(session, aggregateErrorMailConfiguredCount, csvFilePath);
            Transport.send(message);
            LOGGER.debug("Email sent successfully with attachment.");
            return true;
        } catch (MessagingException e) {
            LOGGER.error("Failed to send email with attachment.", e);
            return false;
        }
    }

    private Session createSession() throws GeneralSecurityException, VelnonexException, IOException {
        // A new handler is filled from the fields set in initialize and handed, together with the
        // resolved TLS version, to MailConnector.getSMTPSession.
        IBISPropertyHandler ph = new IBISPropertyHandler();
        ph.setProperty("EmailProtocol", protocolSelection);
        ph.setProperty("useTLS", tlsEnabled);
        ph.setProperty("SMTPServerHost", host);
        ph.setProperty("SMTPServerPort", port);
        ph.setProperty("messageContentType", "");

        String configuredTLSVersion = getConfiguredTLSVersion(ph);
        MailConnector mailConnector = new MailConnector();
        return mailConnector.getSMTPSession(ph, configuredTLSVersion);
    }

    private String getConfiguredTLSVersion(IBISPropertyHandler ph) {
        // The version is looked up in order: a value stored in the handler under this key, then
        // the server-wide mail TLS setting if the configuration is initialized, then the default
        // list; a null or empty value at each step falls through to the next.
        Object tlsProperty = ph.getProperty("MailConnectorSupportedTLSversion");
        String tlsVersion = null == tlsProperty ? "" : String.valueOf(tlsProperty);
        if (StringUtil.isNotSet(tlsVersion) && ServerConfiguration.isInitialized()) {
            tlsVersion = ServerConfiguration.getSupportedTLSVersionInMail();
        }
        return StringUtil.isNotSet(tlsVersion) ? DEFAULT_TLS_SUPPORTED_VERSION : tlsVersion;
    }

    private Message createMessage(Session session, long aggregateErrorMailConfiguredCount, String csvFilePath) throws MessagingException, IOException {
        // The sender is the admin user's address, and the single recipient is the configured
        // process error address, which is an empty string when that property is missing.
        String fromEmail = IBISUserEngine.getInstance().getAdminUserEmailAddress();
        String subject = "Aggregated Workflow Error Report from " + ServerConfiguration.getServerID();
        String bodyText = "This e-mail is sent because the configured limit of " + aggregateErrorMailConfiguredCount + " errors has been reached.";

        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(fromEmail));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));
        message.setSubject(subject);
        message.setContent(createMultipart(bodyText, csvFilePath));
        return message;
    }

    private Multipart createMultipart(String bodyText, String csvFilePath) throws MessagingException, IOException {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(bodyText);
        MimeBodyPart attachmentPart = new MimeBodyPart();
        File csvFile = new File(csvFilePath);
        // The CSV is zipped before it is attached, so the file written by AttachmentGenerator must
        // already exist at csvFilePath.
        attachmentPart.attachFile(createZipWithCsv(csvFile));
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        multipart.addBodyPart(attachmentPart);
        return multipart;
    }

    private File createZipWithCsv(File csvFile) throws IOException {
        // A fixed relative name, so each run overwrites the same file in the working directory.
        File zipFile = new File("ErrorReport.zip");
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(csvFile)) {

            // The entry takes the CSV file's name, so the archive holds one file named like the
            // report on disk.
            ZipEntry zipEntry = new ZipEntry(csvFile.getName());
            zos.putNextEntry(zipEntry);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = fis.read(buffer)) >= 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        }
        // The try block has already closed the zip stream, which writes the archive's end records,
        // so the returned file is complete when attached.
        return zipFile;
    }

    /**
     * String settings that are missing or hold no value become empty strings through
     * getStringValue; the port is read directly as an integer.
     */
    private void initialize(MapProperty props) {
        host = getStringValue(props.get(ServerConfiguration.SMTPHost));
        port = props.get(ServerConfiguration.SMTPPort).integerValue();
        tlsEnabled = getStringValue(props.get(ServerConfiguration.SMTPTLSEnabled));
        protocolSelection = getStringValue(props.get(ServerConfiguration.SMTPPROTOCOLSelection));
        emailAddress = getStringValue(props.get(ServerConfiguration.ProcessErrorEmailAddress));
    }

    private static String getStringValue(IBISProperty property) {
        if (null != property && null != property.getValue()) {
            return property.getStringValue();
        }
        return "";
    }
}
