package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.property.PropertyHelper;

import org.dom4j.Element;

public class RenameDiagramServerCall extends ModifyObjectServerCall {

    private final TranslatableText oldDiagramName;
    private final TranslatableText newDiagramName;

    /**
     * This makes a new request with data from parameters
     * @param oldDiagramName the old {@link TranslatableText} that will be renamed 
     * @param newDiagramName the new {@link TranslatableText} that will replace the old name
     *
     */
    public RenameDiagramServerCall(TranslatableText oldDiagramName, TranslatableText newDiagramName) {
        this.oldDiagramName = oldDiagramName;
        this.newDiagramName = newDiagramName;
    }

    @Override
    protected String getObjectName() {
        // The old diagram is identified only by its default-language text; its other languages are
        // not sent.
        return oldDiagramName.getDefaultLanguageText();
    }

    @Override
    protected String getObjectType() {
        // The client UID follows "###", the same scheme as the group and module renames.
        return "workflow_name###" + CurrentUser.getClientUID();
    }

    @Override
    protected String getNewObjectName() {
        return newDiagramName.getDefaultLanguageText();
    }

    @Override
    protected String getDataAsXmlString() {
        // The additional languages of the new name are sent as XML; when no element is built, an
        // empty string is sent.
        Element element = PropertyHelper.toElement(newDiagramName.getAdditionalLanguagesAsMapProperty());
        if (element != null)
            return element.asXML();
        else
            return "";
    }
}
