package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.ModuleBoundariesUtil;
import com.velnonex.ibis.server.utils.bpmn.model.TArtifact;
import com.velnonex.ibis.server.utils.bpmn.model.TAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TDataInput;
import com.velnonex.ibis.server.utils.bpmn.model.TDataObject;
import com.velnonex.ibis.server.utils.bpmn.model.TDataObjectReference;
import com.velnonex.ibis.server.utils.bpmn.model.TDataOutput;
import com.velnonex.ibis.server.utils.bpmn.model.TDataStore;
import com.velnonex.ibis.server.utils.bpmn.model.TDataStoreReference;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TGroup;
import com.velnonex.ibis.server.utils.bpmn.model.TInputOutputSpecification;
import com.velnonex.ibis.server.utils.bpmn.model.TMessage;
import com.velnonex.ibis.server.utils.bpmn.model.TProperty;
import com.velnonex.ibis.server.utils.bpmn.model.TTextAnnotation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * Visitor to process Artifacts drawn in a Diagram or a Pool including Data
 * Objects, Data Store references, Messages and Artifacts.
 *
 * Text Annotation, Group and Association are processed directly in the module
 * as it is the same for SubProcess / Process.
 */
public class BPMNArtifactProcessor implements I_BPMNImport {
    /**
     * Tracer
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNArtifactProcessor.class);


    /**
     * Creates the specific modules for the Artifact on the provided
     * base, parent and workflow.
     * {@inheritDoc}
     */
    @Override
    public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        I_WorkflowModule module = null;


        // Only data object and data store references are handled here. Text annotations, groups
        // and associations are created through process().
        if (flowElement instanceof TDataObjectReference) {
            module = createDataObjectModule((TDataObjectReference)flowElement,
                    parentModule, workflow);

        } else if(flowElement instanceof TDataStoreReference) {
            module = createDataStoreModule((TDataStoreReference) flowElement,
                    parentModule, workflow, bpmnImportSession);
        }

        Tracer.debugf("Created Artifact element with Id:"+module.getId()+", name:"
                +module.getName());
        return module;
    }

    /**
     * Validates the established modules. For executable imports, every module that is
     * neither a TextAnnotation nor a Data Object is checked for an invalid type.
     * {@inheritDoc}
     */
    @Override
    public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
        if (bpmnImportSession.isExecutable()) {
            // In executable imports only TextAnnotation and DataObject modules skip the type
            // check. Data stores and every other type go through it.
            if (!module.isType("TextAnnotation") && !module.isType("DataObject")) {
                BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
            }
        }
    }

    /**
     * Creates a Data Object reference module on the provided parent and workflow.
     * @param dataObjectReference cannot be null
     * @param parentModule cannot be null
     * @param workflow cannot be null
     * @return workflowModule
     */
    protected I_WorkflowModule createDataObjectModule(TDataObjectReference dataObjectReference
            , I_WorkflowModule parentModule, I_Workflow workflow) {
        I_WorkflowModule module = workflow.createModule(null, dataObjectReference.getElementType());

        TDataObject dataObject = (TDataObject)dataObjectReference.getDataObjectRef();
        String name = dataObjectReference.getName();
        // The referenced data object's name is used only when the reference's own name is not set
        // and a data object is present.
        if (StringUtil.isNotSet(name) && dataObject != null) {
            name = dataObject.getName();
        }


        //process data object properties
        MapProperty mapProperty = BPMNUtils.getMapProperty();
        if (dataObject != null) {
            mapProperty.setProperty(BPMNUtils.getBooleanProperty("IsCollection", dataObject.isIsCollection()));
            if (null != dataObject.getDataState()) {
                if (StringUtil.isSet(dataObject.getDataState().getName())) {
                    mapProperty.setProperty(BPMNUtils.getStringProperty("DataState", dataObject.getDataState().getName()));
                }
            }
        }

        module.setName(name);
        module.setParent(parentModule);
        // The map property is attached even when no data object was referenced, in which case this
        // method put no entries in it.
        module.getProperties().setProperty(mapProperty);
        Tracer.debugf("Created Data Object element with Id:"+module.getId()+", name:"
                +module.getName());
        return module;
    }

    /**
     * Creates a Data Store reference module on the provided parent and workflow.
     * @param dataStoreReference cannot be null
     * @param parentModule cannot be null
     * @param workflow cannot be null
     * @param bpmnImportSession
     * @return workflowModule
     */
    protected I_WorkflowModule createDataStoreModule(TDataStoreReference dataStoreReference, I_WorkflowModule parentModule
            , I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        I_WorkflowModule module = workflow.createModule(null, dataStoreReference.getElementType());

        String name = dataStoreReference.getName();
        // IsUnlimited, Capacity and DataState are copied whenever the store resolves. A named
        // reference keeps its own name; only an unnamed one takes the store's name.
        if (null != dataStoreReference.getDataStoreRef()) {
            QName dataStoreRef = dataStoreReference.getDataStoreRef();
            if (null != dataStoreRef) {
                // The session is asked for the data store twice with the same key. A store is only
                // read when the first lookup is non-null, so an unresolved reference leaves the
                // module unnamed and without store properties.
                if (null != bpmnImportSession.getDataStore(dataStoreRef.getLocalPart())) {
                    TDataStore dataStore = bpmnImportSession.getDataStore(dataStoreRef.getLocalPart());
                    if (StringUtil.isNotSet(name)) {
                        name = dataStore.getName();
                    }

                    //process data store properties
                    MapProperty mapProperty = BPMNUtils.getMapProperty();
                    mapProperty.setProperty(BPMNUtils.getBooleanProperty("IsUnlimited", dataStore.isIsUnlimited()));
                    // Capacity is stored as an int via intValue(), not as the model's own value.
                    if (null != dataStore.getCapacity()) {
                        mapProperty.setProperty(BPMNUtils.getIntegerProperty("Capacity", dataStore.getCapacity().intValue()));
                    }
                    if (null != dataStore.getDataState()) {
                        if (StringUtil.isSet(dataStore.getDataState().getName())) {
                            mapProperty.setProperty(BPMNUtils.getStringProperty("DataState", dataStore.getDataState().getName()));
                        }
                    }

                    module.getProperties().setProperty(mapProperty);
                }
            }
        }

        module.setName(name);
        module.setParent(parentModule);
        Tracer.debugf("Created Data Store element with Id:"+module.getId()+", name:"
                +module.getName());
        return module;
    }

    /**
     * Creates a Message module on the provided parent and workflow.
     * @param message cannot be null
     * @param parentModule cannot be null
     * @param workflow cannot be null
     * @param bpmnImportSession
     * @return workflowModule
     */
    public I_WorkflowModule createMessageElement(TMessage message, I_WorkflowDrawObject parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        I_WorkflowModule messageModule = workflow.createModule(null, message.getElementType());

        messageModule.setName(message.getName());
        messageModule.setParent(parentModule);

        // The message is registered under its own id. Size and position are only applied when a
        // shape exists; otherwise the module keeps whatever createModule gave it.
        bpmnImportSession.putModule(message.getId(), messageModule);

        if(null != bpmnImportSession.getShape(message.getId())) {
            ModuleBoundariesUtil.setModuleSizeAndPosition(bpmnImportSession.getShape(message.getId()), messageModule);
        }
        Tracer.debugf("Created Message element with Id:"+messageModule.getId()+", name"
                +messageModule.getName());
        return messageModule;
    }

    /**
     * Creates the modules for all artifacts provided and adds them as children
     * to the provided parent. Associations are registered as association flows
     * in the session instead.
     *
     * @param artifacts cannot be null
     * @param parentModule cannot be null
     * @param workflow cannot be null
     * @param bpmnImportSession
     */
    protected void process(List<JAXBElement<? extends TArtifact>> artifacts, I_WorkflowModule parentModule
            , I_Workflow workflow, BPMNImportSession bpmnImportSession) {

        Tracer.debugf("Process artifacts");

        // The list itself must be non-null. An empty list only produces the trace line.
        if (!artifacts.isEmpty()) {
            for (JAXBElement<? extends TArtifact> jaxbElement : artifacts) {
                TArtifact artifact = jaxbElement.getValue();

                // Associations create no module here. They are stored in the session under the
                // workflow name as association flows.
                if (artifact instanceof TAssociation) {
                    bpmnImportSession.addAssociationFlow(workflow.getName(),
                            (TAssociation) artifact);
                } else {
                    createArtifactModule(artifact, parentModule, workflow, bpmnImportSession);
                }
            }
        }
    }

    /**
     * Creates an artifact module of type TextAnnotation or Group
     * @param artifact cannot be null
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    private void createArtifactModule(final TArtifact artifact, I_WorkflowModule parentModule, final I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        final I_WorkflowModule artifactModule = workflow.createModule(null, artifact.getElementType());

        //Set location and size if provided
        ModuleBoundariesUtil.setModuleSizeAndPosition(bpmnImportSession.getShape(artifact.getId()), artifactModule);
        // The registration key is the local part of the shape's bpmnElement, not the artifact id.
        // A shape must exist for the artifact id, because it is dereferenced here.
        bpmnImportSession.putModule(
                bpmnImportSession.getShape(artifact.getId()).getBpmnElement().getLocalPart(), artifactModule);

        // The name stays null unless the artifact is a text annotation with text or a group with a
        // category value reference.
        String name = null;

        if (artifact instanceof TTextAnnotation && ((TTextAnnotation) artifact).getText() != null) {
            name = BPMNUtils.getContent(((TTextAnnotation) artifact).getText().getContent());
        }
        // A group takes its name from the session's category value for the referenced local part,
        // not from the group itself.
        if (artifact instanceof TGroup && ((TGroup) artifact).getCategoryValueRef() != null) {
            name = bpmnImportSession.getCategoryValue((
                    (TGroup) artifact).getCategoryValueRef().getLocalPart());
        }
        artifactModule.setName(name);

        artifactModule.setParent(parentModule);
        artifactModule.setComment(BPMNUtils.getDocumentation(artifact));
        Tracer.debugf("Created artifact module with Id:"+artifactModule.getId()+", name:"
                +artifactModule.getName());
    }

    /**
     * Processing the input output specification from the communication providing data
     * inputs and outputs for start and end event modules
     * @param ioSpecification
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    protected void processInputOutputSpecifications(TInputOutputSpecification ioSpecification, I_WorkflowModule parentModule, final I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        // A null specification creates no data modules. Inputs are always created before outputs.
        if (ioSpecification != null) {
            Tracer.debugf("Process ioSpecifications:" + ioSpecification.getId());
            createDataInputModules(ioSpecification.getDataInput(), parentModule, workflow, bpmnImportSession);
            createDataOutputModules(ioSpecification.getDataOutput(), parentModule, workflow, bpmnImportSession);
        }
    }

    /**
     * Creates for each Data Input provided the module
     * @param dataInputs
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    private void createDataInputModules(List<TDataInput> dataInputs, I_WorkflowModule parentModule, final I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        Tracer.debugf("Create data input modules:");

        if (!dataInputs.isEmpty()) {
            for (TDataInput dataInput : dataInputs) {
                createDataModule(dataInput, parentModule, workflow, bpmnImportSession);
            }
        }
    }

    /**
     * Creates for each Data Output provided the module
     * @param dataOutputs
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    private void createDataOutputModules(List<TDataOutput> dataOutputs, I_WorkflowModule parentModule, final I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        Tracer.debugf("Create data output modules");

        if (!dataOutputs.isEmpty()) {
            for (TDataOutput dataOutput : dataOutputs) {
                createDataModule(dataOutput, parentModule, workflow, bpmnImportSession);
            }
        }
    }

    /**
     * Creates a module for provided dataElement
     * @param dataElement cannot be null
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    private void createDataModule(TBaseElement dataElement, I_WorkflowModule parentModule
                                    , I_Workflow workflow, BPMNImportSession bpmnImportSession) {

        I_WorkflowModule dataModule = workflow.createModule(null, dataElement.getElementType());

        // Data inputs and outputs get the same IsCollection and DataState handling. Any other
        // element type gets no properties and no name, only a parent, registration and bounds.
        if (dataElement instanceof TDataInput) {
            TDataInput dataInput = (TDataInput) dataElement;

            //process data input properties
            MapProperty mapProperty = BPMNUtils.getMapProperty();
            mapProperty.setProperty(BPMNUtils.getBooleanProperty("IsCollection", dataInput.isIsCollection()));
            if (null != dataInput.getDataState()) {
                if (StringUtil.isSet(dataInput.getDataState().getName())) {
                    mapProperty.setProperty(BPMNUtils.getStringProperty("DataState", dataInput.getDataState().getName()));
                }
            }
            dataModule.getProperties().setProperty(mapProperty);
            dataModule.setName(dataInput.getName());
        } else if (dataElement instanceof TDataOutput) {
            TDataOutput dataOutput = (TDataOutput) dataElement;

            //process data output properties
            MapProperty mapProperty = BPMNUtils.getMapProperty();
            mapProperty.setProperty(BPMNUtils.getBooleanProperty("IsCollection", dataOutput.isIsCollection()));
            if (null != dataOutput.getDataState()) {
                if (StringUtil.isSet(dataOutput.getDataState().getName())) {
                    mapProperty.setProperty(BPMNUtils.getStringProperty("DataState", dataOutput.getDataState().getName()));
                }
            }
            dataModule.getProperties().setProperty(mapProperty);
            dataModule.setName(dataOutput.getName());
        }

        dataModule.setParent(parentModule);

        // As with artifacts, the module is registered under the shape's bpmnElement local part, so
        // a shape must exist for the element id.
        bpmnImportSession.putModule(
                bpmnImportSession.getShape(dataElement.getId()).getBpmnElement().getLocalPart(), dataModule);
        ModuleBoundariesUtil.setModuleSizeAndPosition(
                bpmnImportSession.getShape(dataElement.getId()), dataModule);
    }

    /**
     * Registers the provided module in the session under the id of each property.
     * @param properties cannot be null
     * @param module cannot be null
     * @param bpmnImportSession
     */
    protected void processProperties(List<TProperty> properties, I_WorkflowModule module, BPMNImportSession bpmnImportSession) {
        Tracer.debugf("Process properties");
        for (TProperty property : properties) {
            // Every property id maps to the same module, so a lookup by any property id resolves
            // to the owning module.
            bpmnImportSession.putModule(property.getId(), module);
        }
    }
}
