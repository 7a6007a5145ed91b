/*
 * Maps each value type shown in the settings property sheet to the editor class that edits it by
 * filling an l2fprod PropertyEditorRegistry as soon as an instance is built. Fourteen entries are
 * registered: six for boxed Java types, String and Date, and eight for IBIS property wrapper
 * types. Looking up an editor for a given type is left to the inherited registry methods.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.utils.property.editor.BooleanEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ColorEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DateEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DirectoryEditor;
import com.velnonex.ibis.configuration.utils.property.editor.DoubleEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ExternalFilePropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.FileSizeEditor;
import com.velnonex.ibis.configuration.utils.property.editor.IntegerEditor;
import com.velnonex.ibis.configuration.utils.property.editor.ListPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.LongEditor;
import com.velnonex.ibis.configuration.utils.property.editor.SelectEditor;
import com.velnonex.ibis.configuration.utils.property.editor.StringEditor;
import com.velnonex.ibis.configuration.utils.property.editor.StringListPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.TimePeriodEditor;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.DirectoryProperty;
import com.velnonex.ibis.utils.property.type.ExternalFileProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;

import java.util.Date;

class SettingsPropertyEditorFactory extends PropertyEditorRegistry {

    SettingsPropertyEditorFactory() {
        // Filling the registry in the constructor means every instance is ready for editor lookups
        // without a separate setup call by the settings sheet.
        registerDefaults();
    }

    @Override
    public void registerDefaults() {
        registerEditor(String.class, StringEditor.class);
        registerEditor(Double.class, DoubleEditor.class);
        registerEditor(Integer.class, IntegerEditor.class);
        registerEditor(Long.class, LongEditor.class);
        registerEditor(Date.class, DateEditor.class);
        registerEditor(Boolean.class, BooleanEditor.class);
        // The IBIS wrapper types each get a dedicated editor; a new wrapper type needs its own
        // entry here to be paired with a specific editor class.
        registerEditor(SelectProperty.class, SelectEditor.class);
        registerEditor(TimePeriodProperty.class, TimePeriodEditor.class);
        registerEditor(ColorProperty.class, ColorEditor.class);
        registerEditor(FileSizeProperty.class, FileSizeEditor.class);
        registerEditor(ListProperty.class, ListPropertyEditor.class);
        registerEditor(StringListProperty.class, StringListPropertyEditor.class);
        registerEditor(DirectoryProperty.class, DirectoryEditor.class);
        registerEditor(ExternalFileProperty.class, ExternalFilePropertyEditor.class);
    }

}
