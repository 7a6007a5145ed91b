/*
 * Error type whose messages come from keys resolved in the `bundle` resource set tied to
 * `PDFToolbox`. The constructors pass the key, optional parameters and an optional cause to
 * `VelnonexException`. The three overrides supply the text lookup that the base class uses.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.VelnonexException;

public class PDFToolboxException extends VelnonexException {

    /**
     * Shared by all instances, so the bundle is looked up once per class load.
     */
    private static final ResourceManager RESOURCE_MANAGER = ResourceManager.getInstance(PDFToolbox.class, "bundle");

    public PDFToolboxException(String errorKey) {
        super(errorKey);
    }

    /**
     * A call with only a key binds to the single-argument constructor, not this varargs one.
     */
    public PDFToolboxException(String errorKey, String... params) {
        super(errorKey, params);
    }

    public PDFToolboxException(String errorKey, Throwable nested) {
        super(errorKey, nested);
    }

    public PDFToolboxException(String errorKey, Throwable nested, String... params) {
        super(errorKey, nested, params);
    }

    @Override
    protected String getErrorLangString(String errorKey) {
        return RESOURCE_MANAGER.getString(errorKey);
    }

    @Override
    protected String getErrorLangString(String errorKey, String[] params) {
        return RESOURCE_MANAGER.getMessage(errorKey, params);
    }

    @Override
    protected boolean existsErrorLangString(String errorKey) {
        // A key counts as present only when the lookup returns a non-null string.
        return RESOURCE_MANAGER.getString(errorKey) != null;
    }
}
