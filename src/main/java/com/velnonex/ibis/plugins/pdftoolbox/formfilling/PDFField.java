package com.velnonex.ibis.plugins.pdftoolbox.formfilling;

import java.util.Objects;

/**
 * Represents a PDF form field and its value.
 */
public class PDFField {

    private final String key;
    private final boolean multilineSupport;
    private final String value;

    /**
     * Constructs a new PDF field descriptor with the stated parameters.
     *
     * @param key               The PDF form field ID.
     * @param multilineSupport Whether the field supports multiple lines of text.
     * @param value             The value the field will be filled with.
     */
    public PDFField(String key, boolean multilineSupport, String value) {
        this.key = key;
        this.multilineSupport = multilineSupport;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Whether the field should be able to handle line-breaks.
     *
     * @return True if it should support line-breaks, false otherwise.
     */
    public boolean hasMultilineSupport() {
        return multilineSupport;
    }

    public String getValue() {
        return value;
    }

    /**
     * Two fields are equal when key, multiline flag and value all match. A null key or value is
     * allowed.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PDFField pdfField) {
            return multilineSupport == pdfField.multilineSupport && Objects.equals(key, pdfField.key) && Objects.equals(value, pdfField.value);
        } else {
            return false;
        }
    }

    /**
     * Hashes the same three members that equals compares, keeping both consistent for sets and
     * maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(key, multilineSupport, value);
    }
}
