/*
 * Round-trips label definitions through the handler's export and import formats: an Excel sheet,
 * delimiter-separated text and a plugin-based XML. Each test builds the same label, with a default
 * value and a French value. The imported label is matched to it by the key of its old values.
 * hasChanges reports whether any imported value differs from the original values written alongside
 * it.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.server.utils.multilanguage.LabelHelper.LabelDefinitionImpl;
import com.velnonex.ibis.server.utils.multilanguage.LabelHelper.LabelValueImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class LabelExportImportHandlerTest {

    private final LabelExportImportHandler handler = new LabelExportImportHandler();

    /**
     * Builds the default value Name plus the fr value Nom. It is called anew wherever it is
     * needed, so no assertion sees another's changes.
     */
    private static LabelDefinition label() {
        LabelDefinition label = new LabelDefinitionImpl("user:bob", "Order form", "Label", new LabelValueImpl("Name", "Name"));
        label.addLableValue(new LabelValueImpl("Nom", "Nom"), "fr");
        return label;
    }

    @Test
    void excelSheetRoundTripKeepsTheLabelUnchanged() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // de is passed as an extra language; the label has no de value, so its cell is exported
        // empty.
        handler.exportLabels2Excel(List.of(label()), List.of("de"), out);

        List<LabelDefinition> imported = handler.importLabelsFromExcel(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(1, imported.size());
        assertEquals(label().getOldValuesKey(), imported.get(0).getOldValuesKey());
        // Nothing was edited, so every cell equals its original column and no change is reported.
        assertFalse(imported.get(0).hasChanges());
    }

    @Test
    void editedCsvCellBecomesTheNewValue() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the delimiter argument the output is text, which the replace below edits as a plain
        // string.
        handler.exportLabels2Excel(List.of(label()), List.of("de"), out, ";");
        String csv = out.toString(StandardCharsets.UTF_8);
        // columns: Owner;Object;Type;Default;de;fr;original:Default;original:de;original:fr
        String edited = csv.replace("user:bob;Order form;Label;Name;;Nom;", "user:bob;Order form;Label;Name;Name (de);Nom;");

        LabelDefinition imported = handler.importLabelsFromExcel(new ByteArrayInputStream(edited.getBytes(StandardCharsets.UTF_8)), ";").get(0);

        assertEquals(label().getOldValuesKey(), imported.getOldValuesKey());
        assertTrue(imported.hasChanges());
        assertEquals("Name (de)", imported.getLabelValue("de").getNewValue());
    }

    @Test
    void configurationPluginXmlRoundTripWithAnEdit() throws Exception {
        // Exports with no extra languages, then changes the French value directly in the XML text.
        String xml = handler.exportLabels2ConfigurationPluginBasedXML(List.of(label()), List.of(), "TaskModules", "Module").asXML()
                .replace(">Nom<", ">Prénom<");

        // The exported text is cut at the TaskModules element and wrapped in a Changes root before
        // it is handed to the import.
        LabelExportImportHandler.ImportData data = handler.importLabelsFromXML("<Changes>" + xml.substring(xml.indexOf("<TaskModules")) + "</Changes>",
                "TaskModules", "Module", "user:alice");

        // objects maps each object name to the owner read from the file, so the owner written at
        // export comes back, not the one passed to the import.
        assertEquals("user:bob", data.objects.get("Order form"));
        LabelDefinition imported = data.labels.get(label().getOldValuesKey());
        assertTrue(imported.hasChanges());
        assertEquals("Prénom", imported.getLabelValue("fr").getNewValue());
    }
}
