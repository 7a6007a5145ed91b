package com.velnonex.ibis.plugins.vfs;

import com.hierynomus.msdtyp.FileTime;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts last-modified values into the unit each protocol writes: epoch millis, or Windows file
 * time for samba2.
 */
class VFSConnectorHandler {

    private final Logger tracer = LoggerFactory.getLogger(VFSConnectorHandler.class);

    /**
     * Retrieves the last modified timestamp value based on the specified protocol and date string.
     *
     * @param protocol           the protocol to use ("repository", "ftp", "samba2", or other)
     * @param isSourceFileTimestamp a boolean to specify if the last modified date should be used
     * @param dateString         the date string in the format "yyyy-MM-dd'T'HH:mm:ss" or
     *                           "dd.MM.yyyy HH:mm:ss"
     * @return the last modified timestamp value as a long, based on the protocol and date string
     */
    long getLastModifiedTimestampValue(String protocol, boolean isSourceFileTimestamp, String dateString) {
        try {
            // Return repository file date for repository/ftp protocol
            if ("repository".equalsIgnoreCase(protocol) || "ftp".equalsIgnoreCase(protocol)) {
                // For repository and ftp the string is already epoch millis and
                // isSourceFileTimestamp is ignored. A non-numeric value throws
                // NumberFormatException, which is logged and yields 0.
                return Long.parseLong(dateString);
            }
            // Samba2 gets the file date in Windows time stamp format, CIFS/other protocols in epoch milli
            else {
                // Convert the string date present in file properties to epoch milli
                // if lastModifiedDate property is selected
                long lastModifiedTime = isSourceFileTimestamp
                        ? convertLastModifiedDateStringToEpochMilli(dateString)
                        : Instant.now().toEpochMilli();
                if ("samba2".equalsIgnoreCase(protocol)) {
                    // Windows file time counts 100 ns ticks since 1601, e.g. epoch millis 0
                    // becomes 116444736000000000.
                    return FileTime.ofEpochMillis(lastModifiedTime).getWindowsTimeStamp();
                } else if ("cifs".equalsIgnoreCase(protocol)) {
                    return lastModifiedTime;
                } else {
                    return lastModifiedTime;
                }
            }
        } catch (IllegalArgumentException | DateTimeParseException t) {
            // Null, non-numeric or unparseable input never propagates; the caller gets 0.
            tracer.error("Error setting last modified timestamp:", t);
        }
        return 0;
    }

    /**
     * Retrieves the last modified timestamp value based on the specified protocol and file entry
     * time.
     *
     * @param protocol       the protocol to use ("repository", "ftp", "samba2", or other)
     * @param fileEntryTime  the file entry time as a long, usually in epoch milli format
     * @return the last modified timestamp value as a long, based on the protocol and file entry time
     */
    long getLastModifiedTimestampValue(String protocol, long fileEntryTime) {
        // Samba2 gets the file date in Windows time stamp format, all other protocols keep the entry time
        return "samba2".equalsIgnoreCase(protocol)
                ? FileTime.ofEpochMillis(fileEntryTime).getWindowsTimeStamp() : fileEntryTime;
    }

    /**
     * Tries "yyyy-MM-dd'T'HH:mm:ss", then "dd.MM.yyyy HH:mm:ss", read in the JVM's default zone.
     * The same string therefore maps to different instants on hosts in different zones.
     */
    private long convertLastModifiedDateStringToEpochMilli(String lastModified) throws DateTimeParseException {
        if (lastModified == null) {
            throw new IllegalArgumentException("lastModified cannot be null");
        }
        final List<String> patterns = List.of("yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy HH:mm:ss");
        for (String pattern : patterns) {
            try {
                final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                tracer.debug("Converting last modified date string to epoch milli: {} in time zone {} " ,
                        lastModified, ZoneId.systemDefault());
                return LocalDateTime.parse(lastModified, formatter)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli();
            } catch (DateTimeParseException e) {
                tracer.debug("Error parsing date string: {}", e.getMessage());
            }
        }
        // Reached only when no pattern matched.
        throw new DateTimeParseException("Unable to parse date string: ", lastModified, 0);
    }
}
