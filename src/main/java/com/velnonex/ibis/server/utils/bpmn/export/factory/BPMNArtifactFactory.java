/*
 * Builds BPMN model objects for artifact-type workflow modules: data objects, data stores, data
 * inputs and outputs, messages, groups and text annotations. It also reports a default width and
 * height for each of these types. createBPMNElement picks one private builder from the module's
 * type string. Each builder fills a model object from the module's id, name and properties, then
 * attaches the wrapped object either under the parent element or to the session's definitions
 * root. It returns the unwrapped object. Groups also add a value to the category held by the
 * session, which all groups share.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TCategory;
import com.velnonex.ibis.server.utils.bpmn.model.TCategoryValue;
import com.velnonex.ibis.server.utils.bpmn.model.TDataObject;
import com.velnonex.ibis.server.utils.bpmn.model.TDataObjectReference;
import com.velnonex.ibis.server.utils.bpmn.model.TDataStore;
import com.velnonex.ibis.server.utils.bpmn.model.TDataStoreReference;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.server.utils.bpmn.model.TGroup;
import com.velnonex.ibis.server.utils.bpmn.model.TMessage;
import com.velnonex.ibis.server.utils.bpmn.model.TText;
import com.velnonex.ibis.server.utils.bpmn.model.TTextAnnotation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class BPMNArtifactFactory extends BPMNObjectFactory implements I_BPMNExport {

    // Artifact default dimensions
    private static final DefaultDimensionBean DATA_INPUT_OUTPUT_OBJECT_DEFAULTS = new DefaultDimensionBean(30, 30);
    private static final DefaultDimensionBean DATA_STORE_DEFAULTS = new DefaultDimensionBean(50, 50);
    private static final DefaultDimensionBean GROUP_DEFAULTS = new DefaultDimensionBean(300, 150);
    private static final DefaultDimensionBean MESSAGE_DEFAULTS = new DefaultDimensionBean(26, 20);
    private static final DefaultDimensionBean TEXT_ANNOTATION_DEFAULTS = new DefaultDimensionBean(180, 100);

    // BPMN artifact defaults for different types
    private static final Map<String, DefaultDimensionBean> ARTIFACT_DEFAULTS = new HashMap<String, DefaultDimensionBean>() {
        {

            // DataInput, DataOutput and DataObject all map to the same 30 by 30 dimension
            // instance.
            put("DataInput", DATA_INPUT_OUTPUT_OBJECT_DEFAULTS);
            put("DataOutput", DATA_INPUT_OUTPUT_OBJECT_DEFAULTS);
            put("DataObject", DATA_INPUT_OUTPUT_OBJECT_DEFAULTS);
            put("DataStore", DATA_STORE_DEFAULTS);
            put("Group", GROUP_DEFAULTS);
            put("Message", MESSAGE_DEFAULTS);
            put("TextAnnotation", TEXT_ANNOTATION_DEFAULTS);
        }
    };

    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNArtifactFactory.class);

    /**
     * The result is null when the module type is not set or is not one of the seven listed types.
     * The session's definitions are only read for DataStore and Message, and the session as a
     * whole only for Group.
     */
    @Override
    public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session) throws BPMNException {
        TBaseElement baseElement = null;
        String moduleType = workflowModule.getType();
        TRACER.debug("Create Artifact BPD element: " + moduleType);
        if (StringUtil.isSet(moduleType)) {
            switch (moduleType) {
            case "DataObject":
                baseElement = createAndPopulateDataObject(workflowModule, parentElement);
                break;
            case "DataStore":
                baseElement = createAndPopulateDataStore(workflowModule, parentElement, session.getTDefinitions());
                break;
            case "DataInput":
                baseElement = createAndPopulateDataInput(workflowModule, parentElement);
                break;
            case "DataOutput":
                baseElement = createAndPopulateDataOutput(workflowModule, parentElement);
                break;
            case "Message":
                baseElement = createAndPopulateMessage(workflowModule, session.getTDefinitions());
                break;
            case "Group":
                baseElement = createAndPopulateGroup(workflowModule, parentElement, session);
                break;
            case "TextAnnotation":
                baseElement = createAndPopulateTextAnnotation(workflowModule, parentElement);
                break;
            // Unknown types are only logged at warn level. No exception is thrown, so the caller
            // receives null.
            default:
                TRACER.warn("Unknown artifact type :" + moduleType);
                break;
            }
        }
        return baseElement;
    }

    /**
     * Types missing from the map, such as any non-artifact type, return null rather than a
     * fallback size.
     */
    @Override
    public DefaultDimensionBean getDefaultDimensions(String moduleType) {
        return ARTIFACT_DEFAULTS.get(moduleType);
    }

    /**
     * Data object factory
     */

    private TBaseElement createAndPopulateDataObject(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {

        // Create the data object first
        TDataObject dataObject = createTDataObject();
        // The data object gets a freshly generated id, while the module's own id goes to the
        // reference below. The reference is what this method returns.
        dataObject.setId(BPMNUtils.getUniqueIdIntToStr());
        dataObject.setName(workflowModule.getName());
        dataObject.setIsCollection(BPMNUtils.getBooleanProperty("IsCollection", workflowModule));

        // Create reference to the data object
        TDataObjectReference dataObjectReference = createTDataObjectReference();
        dataObjectReference.setId(workflowModule.getId());
        dataObjectReference.setName(workflowModule.getName());
        // The reference holds the data object itself rather than a QName of its id, unlike the
        // data store reference.
        dataObjectReference.setDataObjectRef(dataObject);
        dataObjectReference.setDataState(createAndSetDataState(workflowModule));

        // The data object is added before its reference, so the referenced object comes first
        // among the parent's flow elements.
        parentElement.addFlowElement(createDataObject(dataObject));
        parentElement.addFlowElement(createDataObjectReference(dataObjectReference));
        return dataObjectReference;
    }

    /**
     * Data Store factory
     */

    private TBaseElement createAndPopulateDataStore(I_WorkflowModule workflowModule, TBaseElement parentElement, TDefinitions definitions)
            throws BPMNException {
        TDataStore dataStore = createTDataStore();

        // As with data objects, the store gets a generated id and the module id is kept for the
        // returned reference.
        dataStore.setId(BPMNUtils.getUniqueIdIntToStr());
        dataStore.setName(workflowModule.getName());
        dataStore.setIsUnlimited(BPMNUtils.getBooleanProperty("IsUnlimited", workflowModule));
        // Capacity is optional; when the property is absent the store's capacity stays unset. A
        // value of 25 goes through the string "25" to BigInteger 25.
        Integer capacity = BPMNUtils.getIntegerProperty("Capacity", workflowModule);
        if (null != capacity) {
            dataStore.setCapacity(new BigInteger(capacity.toString()));
        }

        TDataStoreReference dataStoreReference = createTDataStoreReference();
        dataStoreReference.setId(workflowModule.getId());
        dataStoreReference.setName(workflowModule.getName());
        // The reference names the store by a QName built from the generated id only, with no
        // namespace.
        dataStoreReference.setDataStoreRef(new QName(dataStore.getId()));
        dataStoreReference.setDataState(createAndSetDataState(workflowModule));

        // Only the reference is placed under the parent; the store itself becomes a root element
        // of the definitions.
        parentElement.addFlowElement(createDataStoreReference(dataStoreReference));
        definitions.addRootElement(createDataStore(dataStore));
        return dataStoreReference;
    }

    /**
     * Text annotation factory
     */

    private TBaseElement createAndPopulateTextAnnotation(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        TTextAnnotation textAnnotation = createTTextAnnotation();

        // The annotation keeps the module id, and the module name becomes its text content rather
        // than a name.
        textAnnotation.setId(workflowModule.getId());
        // Set text from workflow module
        TText tText = createTText();
        tText.getContent().add(workflowModule.getName());
        textAnnotation.setText(tText);

        parentElement.addArtifactElement(createTextAnnotation(textAnnotation));
        return textAnnotation;
    }

    /**
     * Group factory
     */

    private TBaseElement createAndPopulateGroup(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session)
            throws BPMNException {
        TGroup group = createTGroup();
        group.setId(workflowModule.getId());

        // The category comes from the session and is shared by every group. Each call gives it a
        // new generated id, so it ends up with the id set by the last group exported.
        TCategory category = session.getCategory();
        category.setId(BPMNUtils.getUniqueIdIntToStr());

        TCategoryValue categoryValue = createTCategoryValue();
        categoryValue.setValue(workflowModule.getName());
        categoryValue.setId(BPMNUtils.getUniqueIdIntToStr());
        // Every group appends its own value to the shared category, so one category collects the
        // names of all groups.
        category.getCategoryValue().add(categoryValue);

        // The group points at its category value by a QName of the value's generated id.
        group.setCategoryValueRef(new QName(categoryValue.getId()));

        parentElement.addArtifactElement(createGroup(group));
        return group;
    }

    /**
     * The parent element is not used: messages are registered only as root elements of the
     * definitions, under the module's id.
     */
    private TBaseElement createAndPopulateMessage(I_WorkflowModule workflowModule, TDefinitions definitions) {
        TMessage tMessage = createTMessage();

        tMessage.setId(workflowModule.getId());
        tMessage.setName(workflowModule.getName());
        definitions.addRootElement(createMessage(tMessage));

        return tMessage;
    }

    /**
     * Delegates to the inherited builder, passing the module's id, name, data state and
     * IsCollection flag. Data output below follows the same pattern.
     */
    private TBaseElement createAndPopulateDataInput(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        return super.createAndPopulateDataInput(workflowModule.getId(), workflowModule.getName(), createAndSetDataState(workflowModule),
                BPMNUtils.getBooleanProperty("IsCollection", workflowModule), parentElement);
    }

    private TBaseElement createAndPopulateDataOutput(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        return super.createAndPopulateDataOutput(workflowModule.getId(), workflowModule.getName(), createAndSetDataState(workflowModule),
                BPMNUtils.getBooleanProperty("IsCollection", workflowModule), parentElement);
    }

}
