/*
 * Defines the four database connection fault tolerance settings that the tolerance command can
 * show or set, each with its option name, help text, output label and backing server property.
 * Each constant brings its own input validation and output formatting, while the shared methods
 * read and write the property through ServerConfiguration. A lookup table built when the class
 * loads lets parse map a case-insensitive option name to a constant. ERROR_LEVEL has no property
 * and rejects every input, so it can only be displayed.
 */
package com.velnonex.ibis.cli.cmds.dberrorhandling;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class disambiguating the tolerance parameters that can be adjusted
 */
public enum ToleranceParam {

    /**
     * With a null property, the property getter and setter must not be called on this constant.
     * validateInput always throws, so a set request stops before any write. getOutput gives only
     * the label because the command appends the computed percentage itself.
     */
    ERROR_LEVEL("errorlevel", "Approximation to the tolerance level (read-only)", "Error level: \t", null) {
        @Override
        public void validateInput(String stringValue) throws VelnonexException {
            throw new VelnonexException("cli.common.option.invalid", option);
        }

        @Override
        public String getOutput() {
            return outputPrefix;
        }
    },
    THRESHOLD(
            "threshold",
            "Tolerance limit, i.e. number of errors indicating a permanent connection loss. Node will shut down if threshold is exceeded.",
            "Fault threshold: \t",
            ServerConfiguration.DB_ERROR_HANDLER_BUCKET_SIZE) {

        @Override
        public void validateInput(String stringValue) throws VelnonexException {
            try {
                int bucketSize = Integer.parseInt(stringValue);
                // Only zero is rejected here; the command divides the fill level by this threshold
                // to get a percentage.
                if (bucketSize == 0) {
                    throw new VelnonexException("cli.common.argument.bucketsize", option, DbConnectionToleranceCommand.getSyntax());
                }
            } catch (NumberFormatException e) {
                // This catch only handles parse failures, so the bucket size exception thrown
                // above propagates unchanged.
                throw new VelnonexException("cli.common.argument.integer", option, DbConnectionToleranceCommand.getSyntax());
            }
        }

        @Override
        public String getOutput() {
            return outputPrefix + this.getPropertyValue();
        }
    },
    DROP_AMOUNT(
            "droprate",
            "Drop rate. The counter will be decreased by this amount (relative to the threshold) each interval.",
            "Drop rate: \t\t",
            ServerConfiguration.DB_ERROR_HANDLER_REDUCTION_SIZE_PERCENTAGE) {

        @Override
        public void validateInput(String stringValue) throws VelnonexException {
            try {
                int value = Integer.parseInt(stringValue);
                // Only the upper bound is checked: "150" fails, while "100" passes.
                if (value > 100) {
                    throw new VelnonexException("cli.common.argument.percentage", option, DbConnectionToleranceCommand.getSyntax());
                }
            } catch (NumberFormatException e) {
                throw new VelnonexException("cli.common.argument.integer", option, DbConnectionToleranceCommand.getSyntax());
            }
        }

        @Override
        public String getOutput() {
            return outputPrefix + this.getPropertyValue() + "%";
        }
    },
    DROP_INTERVAL(
            "interval",
            "Drop interval in seconds.",
            "Drop interval (s): \t",
            ServerConfiguration.DB_ERROR_HANDLER_LEAK_INTERVAL) {

        @Override
        public void validateInput(String stringValue) throws VelnonexException {
            try {
                // Any value that parses as a long is accepted.
                Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                throw new VelnonexException("cli.common.argument.long", option, DbConnectionToleranceCommand.getSyntax());
            }
        }

        @Override
        public String getOutput() {
            return outputPrefix + this.getPropertyValue() + " seconds";
        }
    };

    protected final String option;
    protected final String description;
    protected final String outputPrefix;
    protected final IBISProperty property;
    /**
     * Keys are lowercased option names.
     */
    private static final Map<String, ToleranceParam> OPTION_MAP;


    static {
        // Filled in the static block because enum constructors cannot reach static fields; by this
        // point all constants exist, so values() is complete.
        OPTION_MAP = new HashMap<>();
        for (ToleranceParam toleranceParam : ToleranceParam.values()) {
            OPTION_MAP.put(toleranceParam.option.toLowerCase(), toleranceParam);
        }
    }

    ToleranceParam(String option, String description, String outputPrefix, IBISProperty property) {
        this.option = option;
        this.description = description;
        this.outputPrefix = outputPrefix;
        this.property = property;
    }

    public abstract void validateInput(String stringValue) throws VelnonexException;


    public abstract String getOutput();

    public String getOutputPrefix() {
        return outputPrefix;
    }

    public String getOption() {
        return option;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Fetches the current property object, sets the new string on it and stores it back; no
     * validation happens here, so callers run validateInput first.
     */
    public void setPropertyValue(String newPropertyValue) throws VelnonexException {
        IBISProperty bucketSizeProp = ServerConfiguration.getProperty(property);
        bucketSizeProp.setValue(newPropertyValue);
        ServerConfiguration.setProperty(bucketSizeProp);
    }

    public String getPropertyValue() {
        return ServerConfiguration.getProperty(property).getStringValue();
    }

    @Override
    public String toString() {
        // Returns the option name, so the usage text lists parameters by their command line names.
        return option;
    }

    public static ToleranceParam parse(String stringOption) throws VelnonexException {
        // Lowercasing matches the lowercased map keys regardless of input case; an unknown name
        // throws with the full syntax text.
        stringOption = stringOption.toLowerCase();
        ToleranceParam toleranceParam = OPTION_MAP.get(stringOption);
        if (toleranceParam == null) {
            throw new VelnonexException("cli.common.command.unknown", DbConnectionToleranceCommand.getSyntax());
        }
        return toleranceParam;
    }
}
