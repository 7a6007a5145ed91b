/*
 * Holds the five size limits applied when an input JSON document is parsed: document length,
 * property name length, nesting depth, number length and string length. The values come from
 * Jackson's StreamReadConstraints defaults, from explicit arguments, or from a property handler
 * under fixed keys. toPropertyHandler writes them back under the same keys, so a stored
 * configuration reads back into the same values. Instances are immutable and compared by value.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.Objects;
import java.util.StringJoiner;

public class JSONDocumentSettings {

    /**
     * Each limit here comes from Jackson's built-in defaults, so this instance follows the Jackson
     * library on the classpath. It can therefore differ from the fallback values used by the
     * property-handler constructor.
     */
    public static final JSONDocumentSettings DEFAULT = new JSONDocumentSettings(
            StreamReadConstraints.defaults().getMaxDocumentLength(),
            StreamReadConstraints.defaults().getMaxNameLength(),
            StreamReadConstraints.defaults().getMaxNestingDepth(),
            StreamReadConstraints.defaults().getMaxNumberLength(),
            StreamReadConstraints.defaults().getMaxStringLength()
    );

    /**
     * The reading constructor and toPropertyHandler share these keys. Renaming one leaves any
     * value already stored under the old key unread.
     */
    private static final String PROPERTY_MAX_DOC_LENGTH = "JSONValidator.DocumentSettings.MaxDocumentLengthInBytes";
    private static final String PROPERTY_MAX_NAME_LENGTH = "JSONValidator.DocumentSettings.MaxNameLengthInBytes";
    private static final String PROPERTY_MAX_NESTING_DEPTH = "JSONValidator.DocumentSettings.MaxNestingDepth";
    private static final String PROPERTY_MAX_NUMBER_LENGTH = "JSONValidator.DocumentSettings.MaxNumberLength";
    private static final String PROPERTY_MAX_STRING_LENGTH = "JSONValidator.DocumentSettings.MaxStringLength";

    /**
     * This limit is a long to match Jackson's document length limit; the other four limits are
     * int.
     */
    private final long maxDocumentLength;
    private final int maxNameLength;
    private final int maxNestingDepth;
    private final int maxNumberLength;
    private final int maxStringLength;


    /**
     * No range checks happen here. The values are checked only when StreamReadConstraints is built
     * from them in JSONMessageLoader.
     */
    public JSONDocumentSettings(long maxDocumentLength, int maxNameLength, int maxNestingDepth, int maxNumberLength, int maxStringLength) {
        this.maxDocumentLength = maxDocumentLength;
        this.maxNameLength = maxNameLength;
        this.maxNestingDepth = maxNestingDepth;
        this.maxNumberLength = maxNumberLength;
        this.maxStringLength = maxStringLength;
    }

    /**
     * When a key is absent, its limit falls back to a fixed literal below rather than to the value
     * in DEFAULT.
     */
    public JSONDocumentSettings(IBISPropertyHandler propertyHandler) {
        // The fallback of -1L is a value that Jackson treats as no limit on document length.
        this.maxDocumentLength = propertyHandler.getLongProperty(PROPERTY_MAX_DOC_LENGTH, -1L);
        // For the int limits, a negative stored value makes Jackson's constraints builder throw
        // IllegalArgumentException when JSONMessageLoader is constructed.
        this.maxNameLength = propertyHandler.getIntProperty(PROPERTY_MAX_NAME_LENGTH, 50_000);
        this.maxNestingDepth = propertyHandler.getIntProperty(PROPERTY_MAX_NESTING_DEPTH, 1000);
        this.maxNumberLength = propertyHandler.getIntProperty(PROPERTY_MAX_NUMBER_LENGTH, 1000);
        this.maxStringLength = propertyHandler.getIntProperty(PROPERTY_MAX_STRING_LENGTH, 20_000_000);
    }

    /**
     * Returns a new handler that holds only these five keys. They are the same keys that the
     * property-handler constructor reads.
     */
    public IBISPropertyHandler toPropertyHandler() {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
        propertyHandler.setProperty(PROPERTY_MAX_DOC_LENGTH, maxDocumentLength);
        propertyHandler.setProperty(PROPERTY_MAX_NAME_LENGTH, maxNameLength);
        propertyHandler.setProperty(PROPERTY_MAX_NESTING_DEPTH, maxNestingDepth);
        propertyHandler.setProperty(PROPERTY_MAX_NUMBER_LENGTH, maxNumberLength);
        propertyHandler.setProperty(PROPERTY_MAX_STRING_LENGTH, maxStringLength);
        return propertyHandler;
    }

    public long getMaxDocumentLength() {
        return maxDocumentLength;
    }

    public int getMaxNameLength() {
        return maxNameLength;
    }

    public int getMaxNestingDepth() {
        return maxNestingDepth;
    }

    public int getMaxNumberLength() {
        return maxNumberLength;
    }

    public int getMaxStringLength() {
        return maxStringLength;
    }

    @Override
    public boolean equals(Object o) {
        // A pattern-matching instanceof is false for null, so equals(null) returns false.
        if (o instanceof JSONDocumentSettings that) {
            return this.maxDocumentLength == that.maxDocumentLength
                    && this.maxNameLength == that.maxNameLength
                    && this.maxNestingDepth == that.maxNestingDepth
                    && this.maxNumberLength == that.maxNumberLength
                    && this.maxStringLength == that.maxStringLength;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash covers the same five fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(maxDocumentLength, maxNameLength, maxNestingDepth, maxNumberLength, maxStringLength);
    }

    @Override
    public String toString() {
        // For example, with the property-handler fallbacks this produces
        // JSONDocumentSettings[maxDocumentLength=-1, maxNameLength=50000, maxNestingDepth=1000,
        // maxNumberLength=1000, maxStringLength=20000000].
        return new StringJoiner(", ", JSONDocumentSettings.class.getSimpleName() + "[", "]")
                .add("maxDocumentLength=" + maxDocumentLength)
                .add("maxNameLength=" + maxNameLength)
                .add("maxNestingDepth=" + maxNestingDepth)
                .add("maxNumberLength=" + maxNumberLength)
                .add("maxStringLength=" + maxStringLength)
                .toString();
    }

}
