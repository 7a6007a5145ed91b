/*
 * Presets an XmlPanel as an editable view with the open, save, new, schema-template and
 * editable-toggle items disabled, and keeps a fixed title across saveAs.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

public class XmlPanelForConfiguration extends XmlPanel {
    private String immutableTitle = "";

    public XmlPanelForConfiguration(String title) {
        super(title);
        postInit();
    }

    protected void postInit() {
        setOpenItemEnable(false);
        setSaveItemEnable(false);
        setGenerateSchemaTemplateItemEnable(false);
        setEditable(true);
        setEditableItemEnable(false);
        setNeuItemEnable(false);

    }

    @Override
    public String saveAs() {
        String newFileName = super.saveAs();
        // The title is reset after saving, to the empty string unless setImmutableTitle was
        // called.
        setTitle(immutableTitle);
        return newFileName;
    }

    public void setImmutableTitle(String title) {
        this.immutableTitle = title;
    }
}
