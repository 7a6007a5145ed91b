/*
 * JAXB-bound abstract model of a BPMN throw event and the shared base for end, intermediate and
 * implicit throw events. It holds data inputs, their associations, an input set and event
 * definitions. Each collection getter creates its list on first access and returns that live list,
 * so callers can add to it directly. The add methods overridden from TEvent fill these same lists
 * while a model is built.
 */
package com.velnonex.ibis.server.utils.bpmn.model;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Field access makes JAXB bind the fields directly, and propOrder fixes the order of the child
 * elements in written XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tThrowEvent", propOrder = {
   "dataInput",
   "dataInputAssociation",
   "inputSet",
   "eventDefinition",
   "eventDefinitionRef"
})
@XmlSeeAlso({
   TEndEvent.class,
   TIntermediateThrowEvent.class,
   TImplicitThrowEvent.class
})
public abstract class TThrowEvent
    extends TEvent
{

    protected List<TDataInput> dataInput;
    protected List<TDataInputAssociation> dataInputAssociation;
    protected TInputSet inputSet;
    // Holding each definition as a JAXBElement with element-ref binding keeps its concrete element
    // name, so every TEventDefinition subtype round-trips under its own tag.
    @XmlElementRef(name = "eventDefinition", namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", type = JAXBElement.class)
    protected List<JAXBElement<? extends TEventDefinition>> eventDefinition;
    protected List<QName> eventDefinitionRef;


    public List<TDataInput> getDataInput() {
        if (dataInput == null) {
            dataInput = new ArrayList<TDataInput>();
        }
        return this.dataInput;
    }


    public List<TDataInputAssociation> getDataInputAssociation() {
        if (dataInputAssociation == null) {
            dataInputAssociation = new ArrayList<TDataInputAssociation>();
        }
        return this.dataInputAssociation;
    }


    public TInputSet getInputSet() {
        return inputSet;
    }


    public void setInputSet(TInputSet value) {
        this.inputSet = value;
    }

    @Override
    public List<JAXBElement<? extends TEventDefinition>> getEventDefinition() {
        if (eventDefinition == null) {
            eventDefinition = new ArrayList<JAXBElement<? extends TEventDefinition>>();
        }
        return this.eventDefinition;
    }


    public List<QName> getEventDefinitionRef() {
        if (eventDefinitionRef == null) {
            eventDefinitionRef = new ArrayList<QName>();
        }
        return this.eventDefinitionRef;
    }

    @Override
    public void addEventDefinition(JAXBElement<? extends TEventDefinition> tEventDefinition) throws BPMNException {
        if (eventDefinition == null){
            eventDefinition = new ArrayList<JAXBElement<? extends TEventDefinition>>();
        }
        eventDefinition.add(tEventDefinition);
    }

    // Only TDataInput values are taken and any other value is ignored. Each accepted call replaces
    // inputSet with a fresh TInputSet that references just this wrapper. After two data inputs,
    // dataInput holds both while the input set references only the second.
    @Override
    public void addBaseElementObject(JAXBElement<Object> tBaseElement) {
        if (tBaseElement.getValue() instanceof TDataInput){
            getDataInput().add((TDataInput) tBaseElement.getValue());
            inputSet = new TInputSet();
            getInputSet().getDataInputRefs().add(tBaseElement);
        }
    }

    @Override
    public void addDataInputAssociation(TDataInputAssociation association) {
        getDataInputAssociation().add(association);
    }

}
