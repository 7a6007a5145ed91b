package com.velnonex.ibis.utils.mime;

/**
 * One MIME header line: name and value.
 */
public class MimeHeader {

    private final String name;
    private final String value;

    public MimeHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the header line without line end, e.g. "Content-Type: text/xml"
     */
    @Override
    public String toString() {
        return name + ": " + value;
    }
}
