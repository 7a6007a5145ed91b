/*
 * Takes field names from an XML file's structure rather than from its text. The file is parsed, a
 * root element is found, and the first child matching the model's segment name is taken as the
 * sample row. The tag names of that row's child elements then replace the model's field values. A
 * missing root or row throws before the model is cleared.
 */
package com.velnonex.ibis.plugins.csv.ui.imports;

import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlFieldValueImporter implements FieldValueImporter {

    private final CSVAdapterModel model;
    private final String moduleName;
    private final File file;

    public XmlFieldValueImporter(File file, CSVAdapterModel model, String moduleName) {
        this.file = file;
        this.model = model;
        this.moduleName = moduleName;
    }

    @Override
    public void importFieldValues() throws VelnonexException {
        // read a XML file to fill the table
        // with its segment and field setup
        final Document doc = XmlUtil.getDocumentThrowing(getFile());
        Element rootNode = doc.getRootElement();
        if (rootNode == null || !rootNode.getName().equals(getModuleName())) {
            // switches to first node selection, if the module selection
            // is not working
            rootNode = (Element) doc.selectSingleNode("//" + model.getXmlRootElementName());
        }
        if (rootNode == null) {
            throw new VelnonexException("CSVXMLAdapterDialogXmlFileNoRootTagFound");
        }
        // The segment name is evaluated relative to the root, and only its first match is read, so
        // later rows never add field names.
        final Element rowElement = (Element) rootNode.selectSingleNode(model.getSegmentName());
        if (rowElement == null) {
            throw new VelnonexException("CSVXMLAdapterDialogXmlFileNoRowTagFound");
        }
        model.clearFieldValues();
        final List<Element> fields = rowElement.elements();
        // Names are added in document order, and a repeated child tag is added once for each
        // occurrence; element text is ignored.
        for (final Element field : fields) {
            final String fieldName = field.getName();
            model.addFieldValue(fieldName);
        }
    }

    private File getFile() {
        return file;
    }

    private String getModuleName() {
        return moduleName;
    }

}
