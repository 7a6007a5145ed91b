package com.velnonex.ibis.portal.bpc.pojo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The {@code BPCAPIKeyPOJO} class represents API key information for a BPC user.
 */
public class BPCAPIKeyPOJO {
    private String name;
    private String id;
    private LocalDateTime validUntil;
    private LocalDateTime issuedOn;

    /**
     * Default pattern for both getters: the date and time joined by a literal T, with three-digit
     * milliseconds.
     */
    private static final String ISSUED_ON_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private DateTimeFormatter fmt = DateTimeFormatter.ofPattern(ISSUED_ON_DATE_PATTERN);

    /**
     * Checks if the API key's validity period is less than or equal to 14 days from the current date.
     *
     * @return {@code true} if the API key's validity period is less than or equal to 14 days from now,
     *         {@code false} otherwise.
     */
    public Boolean isValidUntilExpires() {
        return !this.validUntil.isAfter(LocalDateTime.now().plusDays(14));
    }

    /**
     * format must be a valid DateTimeFormatter pattern; an invalid one throws
     * IllegalArgumentException.
     */
    public String getValidUntil(String format) {
        fmt = DateTimeFormatter.ofPattern(format);
        return fmt.format(this.validUntil);
    }
    public String getValidUntil() {
        return getValidUntil(ISSUED_ON_DATE_PATTERN);
    }

    public void setValidUntil(LocalDateTime validUntil) {
        this.validUntil = validUntil;
    }

    public String getIssuedOn() {
        return fmt.format(this.issuedOn);
    }

    public void setIssuedOn(LocalDateTime issuedOn) {
        this.issuedOn = issuedOn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "BPCAPIKeyPOJO{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
