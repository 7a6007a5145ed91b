/*
 * Read-only counterpart to the editor registry: only String values are mapped, to a viewer class,
 * at construction.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.utils.property.viewer.StringViewer;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;

class SettingsPropertyViewerFactory extends PropertyEditorRegistry {

    SettingsPropertyViewerFactory() {
        registerDefaults();
    }

    @Override
    public void registerDefaults() {
        registerEditor(String.class, StringViewer.class);
    }

}
