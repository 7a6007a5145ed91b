package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.util.Optional;

/**
 * Represents an validated file and the validation result.
 * <p>
 * The result is either {@code true} if the file was validated successfully or {@code false} otherwise.
 * If the file could not be validated successfully the field {@code e} will be a present {@code Optional} which may contain more information about the failure.
 * </p>
 *
 * @param file the rule file
 * @param valid the validation result
 * @param e an optional exception if the result is false
 */
public record ValidatedEDIRuleFile(File file, boolean valid, Optional<VelnonexException> e) {
}
