/*
 * JAXB model of a BPMN user task that adds rendering children and an implementation attribute to
 * the task base.
 */
package com.velnonex.ibis.server.utils.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tUserTask", propOrder = {
"rendering"
})
public class TUserTask
    extends TTask
{

    protected List<TRendering> rendering;
    @XmlAttribute(name = "implementation")
    protected String implementation;

    public List<TRendering> getRendering() {
        if (rendering == null) {
            rendering = new ArrayList<TRendering>();
        }
        return this.rendering;
    }


    // An absent attribute reads as "##unspecified", so callers never get null. The field itself
    // stays null, so marshalling still omits the attribute.
    public String getImplementation() {
        if (implementation == null) {
            return "##unspecified";
        } else {
            return implementation;
        }
    }


    public void setImplementation(String value) {
        this.implementation = value;
    }

    // Fixed type label that identifies user tasks.
    @Override
    public String getElementType() {
        return "User";
    }

}
