/*
 * Carries an export request as a JAXB root element: a runtime data filter, a target export file
 * name and a flag for excluding model data. All three are set once through the constructor and
 * read through getters.
 */
package com.velnonex.ibis.api.runtimedata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RuntimeDataExportRequestData implements Serializable {

    @XmlElement
    private RuntimeDataFilter filter;

    @XmlElement
    private String exportFileName;

    /**
     * Boxed, so it stays null when the object is built through the no-arg constructor.
     */
    @XmlElement
    private Boolean isExcludeModelData;

    public RuntimeDataExportRequestData() {
    }

    public RuntimeDataExportRequestData(final RuntimeDataFilter filter,
                                        final String exportFileName, final boolean isExcludeModelData) {

        this.filter = filter;
        this.exportFileName = exportFileName;
        this.isExcludeModelData = isExcludeModelData;
    }

    public RuntimeDataFilter getFilter() {
        return filter;
    }

    public String getExportFileName() {
        return exportFileName;
    }

    public Boolean isExcludeModelData() {
        return isExcludeModelData;
    }
}
