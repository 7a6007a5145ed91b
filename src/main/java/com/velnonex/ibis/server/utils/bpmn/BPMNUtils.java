/*
 * Helpers shared by BPMN import and export: they classify module type strings, build typed IBIS
 * properties, and read values back out of a workflow draw object's "ModuleSpecific" map property.
 * The string, boolean, integer, list and map readers all go through getModuleSpecificProperty and
 * then getPropertyValue. They return null, or false for booleans, when the map or the entry is
 * missing or has another property type. Other helpers copy values between the BPMN model classes
 * and these properties, or record default sequence flow ids in the import session. The id counter
 * is static and shared, so initAutomicValue must run before getUniqueIdIntToStr.
 */
package com.velnonex.ibis.server.utils.bpmn;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.utils.bpmn.importer.BPMNImportSession;
import com.velnonex.ibis.server.utils.bpmn.model.TActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TDocumentation;
import com.velnonex.ibis.server.utils.bpmn.model.TExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TFormalExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipantMultiplicity;
import com.velnonex.ibis.server.utils.bpmn.model.TSequenceFlow;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for BPMN Import/Export
 */
@SuppressWarnings("nls")
public class BPMNUtils
{

    /**
     * Used only by addExpression, to warn when an expression language is not supported.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNUtils.class);

    /**
     * All type lists are checked by exact, case-sensitive equality through List.contains, so a
     * null or differently cased type matches nothing and gives false.
     */
    private static final List<String> POOL_TYPE = Arrays.asList("PoolHorizontal", "PoolVertical");

    private static final List<String> ACTIVITY_TYPES = Arrays.asList("SubProcess", "CallActivity", "Task");

    /**
     * Both pool orientations appear here as well as in POOL_TYPE, so a pool counts as both a pool
     * and an expandable type.
     */
    private static final List<String> EXPANDED_TYPES = Arrays.asList("SubProcess", "ChoreographySubProcess", "PoolHorizontal", "PoolVertical");

    private static final List<String> CHOREOGRAPHY_TYPES = Arrays.asList("ChoreographyTask", "ChoreographySubProcess", "CallChoreographyActivity");

    /**
     * Stays null until initAutomicValue assigns it, so calling getUniqueIdIntToStr first throws
     * NullPointerException.
     */
    private static AtomicInteger uniqueId;

    public static boolean isPool(String moduleType)
    {
        return POOL_TYPE.contains(moduleType);
    }

    public static boolean isActivity(String moduleType)
    {
        return ACTIVITY_TYPES.contains(moduleType);
    }

    public static boolean isExpandableType(String moduleType)
    {
        return EXPANDED_TYPES.contains(moduleType);
    }

    public static boolean isChoreography(String moduleType)
    {
        return CHOREOGRAPHY_TYPES.contains(moduleType);
    }

    /**
     * Reads the collapsible flag straight from the module's properties, not from the
     * ModuleSpecific map; a missing property set or a missing key leaves the result false.
     */
    public static boolean isExpanded(I_WorkflowDrawObject workflowModule)
    {
        boolean result = false;
        if(workflowModule.getProperties() != null && workflowModule.getProperties().getProperty(BPMNConstants.COLLAPSIBLE_IS_EXPANDED) != null)
        {
            result = Boolean.valueOf(workflowModule.getProperties().getProperty(BPMNConstants.COLLAPSIBLE_IS_EXPANDED));
        }
        return result;
    }

    /**
     * Returns a Map Property with given unique name
     *
     * @param name
     * @return
     */
    public static MapProperty getMapProperty(final String name)
    {
        return new MapProperty(name);
    }

    /**
     * Returns a Map Property with unique name "ModuleSpecific"
     *
     * @return
     */
    public static MapProperty getMapProperty()
    {
        return BPMNUtils.getMapProperty(BPMNConstants.PROPERTY_MODULE_SPECIFIC);
    }

    /**
     * Returns a StringProperty
     *
     * @param propertyName
     *            property name
     * @param propertyValue
     *            property value
     * @return returns a string property
     */
    public static StringProperty getStringProperty(final String propertyName, final Serializable propertyValue)
    {
        final StringProperty stringProperty = new StringProperty(propertyName);
        stringProperty.setValue(propertyValue);
        return stringProperty;
    }

    public static BooleanProperty getBooleanProperty(final String propertyName, final boolean propertyValue)
    {
        final BooleanProperty stringProperty = new BooleanProperty(propertyName);
        stringProperty.setValue(propertyValue);
        return stringProperty;
    }

    /**
     * Returns an IntegerProperty
     *
     * @param propertyName
     *            property name
     * @param propertyValue
     *            property value
     * @return returns a Integer property
     */
    public static IntegerProperty getIntegerProperty(final String propertyName, final Integer propertyValue)
    {
        final IntegerProperty stringProperty = new IntegerProperty(propertyName);
        stringProperty.setValue(propertyValue);
        return stringProperty;
    }

    /**
     * Gets the String Property for the given property name from the given workflow module
     *
     * @param propertyName
     *            property name
     * @param workflowModule
     *            work flow module
     * @return returns string property value, if not found return null
     */
    public static String getStringProperty(final String propertyName, final I_WorkflowDrawObject workflowModule)
    {
        // Null is returned when there is no ModuleSpecific map, no entry with that name, or an
        // entry that is not a StringProperty; an integer or boolean entry with the same name is
        // not converted.
        String propertyValue = null;
        final MapProperty moduleSpecificProperty = BPMNUtils.getModuleSpecificProperty(workflowModule);
        if(moduleSpecificProperty != null)
        {
            final IBISProperty result = BPMNUtils.getPropertyValue(propertyName, moduleSpecificProperty);
            if(null != result && result instanceof StringProperty)
            {
                propertyValue = result.getStringValue();
            }
        }
        return propertyValue;
    }

    /**
     * A stored false and a missing or non-boolean entry both give false, so callers cannot tell
     * the two cases apart.
     */
    public static boolean getBooleanProperty(final String propertyName, final I_WorkflowDrawObject workflowModule)
    {
        boolean propertyValue = false;
        final MapProperty moduleSpecificProperty = BPMNUtils.getModuleSpecificProperty(workflowModule);
        if(moduleSpecificProperty != null)
        {
            final IBISProperty result = BPMNUtils.getPropertyValue(propertyName, moduleSpecificProperty);
            if(null != result && result instanceof BooleanProperty)
            {
                propertyValue = ((BooleanProperty) result).getBoolean();
            }
        }
        return propertyValue;
    }

    /**
     * Gets the Integer Property for the given property name from the given workflow module
     *
     * @param propertyName
     *            property name
     * @param workflowModule
     *            work flow module
     * @return returns integer property value, if not found return null
     */
    public static Integer getIntegerProperty(final String propertyName, final I_WorkflowDrawObject workflowModule)
    {
        // Unlike the boolean reader, absence is reported as null here, so callers must check
        // before unboxing.
        Integer propertyValue = null;
        final MapProperty moduleSpecificProperty = BPMNUtils.getModuleSpecificProperty(workflowModule);
        if(moduleSpecificProperty != null)
        {
            final IBISProperty result = BPMNUtils.getPropertyValue(propertyName, moduleSpecificProperty);
            if(null != result && result instanceof IntegerProperty)
            {
                propertyValue = ((IntegerProperty) result).getIntegerValue();
            }
        }
        return propertyValue;
    }


    /**
     * Gets the MapProperty for the given property name from the given workflow module
     *
     * @param propertyName
     * @param workflowModule
     * @return
     */
    public static MapProperty getMapProperty(final String propertyName, final I_WorkflowDrawObject workflowModule)
    {
        // Gives null when the module has no ModuleSpecific map, because the two-argument overload
        // accepts a null map.
        return BPMNUtils.getMapProperty(propertyName, BPMNUtils.getModuleSpecificProperty(workflowModule));
    }

    /**
     * Taking an explicit map lets callers step into nested map properties by passing one result in
     * as the next map; a null map or an entry of another type gives null.
     */
    public static MapProperty getMapProperty(final String propertyName, final MapProperty mapProperty)
    {
        MapProperty propertyValue = null;
        if(mapProperty != null)
        {
            final IBISProperty result = BPMNUtils.getPropertyValue(propertyName, mapProperty);
            if(null != result && result instanceof MapProperty)
            {
                propertyValue = (MapProperty) result;
            }
        }
        return propertyValue;
    }

    /**
     * Gets the List Property for the given property name from the given workflow module
     *
     * @param propertyName
     *            property name
     * @param workflowModule
     *            work flow module
     * @return
     */
    public static ListProperty getListProperty(final String propertyName, final I_WorkflowDrawObject workflowModule)
    {
        // Same lookup pattern as getStringProperty, but it returns the ListProperty object that
        // was found, or null when the entry is missing or has another type.
        ListProperty propertyValue = null;
        final MapProperty moduleSpecificProperty = BPMNUtils.getModuleSpecificProperty(workflowModule);
        if(moduleSpecificProperty != null)
        {
            final Object value = BPMNUtils.getPropertyValue(propertyName, moduleSpecificProperty);
            if(null != value && value instanceof ListProperty)
            {
                propertyValue = (ListProperty) value;
            }
        }
        return propertyValue;
    }

    /**
     * Searches for a Module Property with given name and returns it
     *
     * @param propertyName
     * @param moduleSpecifProperty
     * @return
     */
    public static IBISProperty getPropertyValue(final String propertyName, final MapProperty moduleSpecifProperty)
    {
        // No null check is made here, so the map must be non-null; every caller in this class
        // checks it first.
        return moduleSpecifProperty.get(propertyName);
    }

    /**
     * Returns the {@link MapProperty} with Name "ModuleSpecific"
     *
     *
     * @param workflowModule
     * @return
     */
    public static MapProperty getModuleSpecificProperty(final I_WorkflowDrawObject workflowModule)
    {
        MapProperty moduleSpecifProperty = null;
        // getProperties() is assumed to be non-null here, whereas isExpanded checks it; a missing
        // entry or one that is not a MapProperty gives null.
        final IBISProperty ibisProperty =workflowModule.getProperties().get(BPMNConstants.PROPERTY_MODULE_SPECIFIC);
        if (ibisProperty != null && ibisProperty instanceof MapProperty)
        {
            moduleSpecifProperty = (MapProperty) ibisProperty;
        }
        return moduleSpecifProperty;
    }

    /**
     * Copies the start and completion quantities onto the BPMN activity; each one is set only when
     * its integer property exists, otherwise the activity's own value stays as it was.
     */
    public static void populateStartAndCompletionQuantityForActivity(final I_WorkflowModule workflowModule, final TActivity tActivity)
    {
        final Integer startQuantity = BPMNUtils.getIntegerProperty(BPMNConstants.START_QUANTITY, workflowModule);
        if(startQuantity != null)
        {
            // The conversion goes through the decimal string, so an Integer 3 becomes BigInteger
            // 3.
            tActivity.setStartQuantity(new BigInteger(String.valueOf(startQuantity)));
        }
        final Integer completionQuantity = BPMNUtils.getIntegerProperty(BPMNConstants.COMPLETION_QUANTITY, workflowModule);
        if(completionQuantity != null)
        {
            tActivity.setCompletionQuantity(new BigInteger(String.valueOf(completionQuantity)));
        }
    }

    public static void addParticipantMultiplicity(final TParticipant tParticipant, final MapProperty participantMap)
    {
        final TParticipantMultiplicity participantMultiplicity = tParticipant.getParticipantMultiplicity();
        // Multiplicity is recorded only when the maximum exceeds BPMNConstants.ONE; with no
        // multiplicity element, or a maximum not above that, participantMap is left unchanged.
        // Minimum and maximum are stored as IntegerProperties inside a nested map named
        // PARTICIPANTS_MULTIPLICITY.
        if(participantMultiplicity != null && participantMultiplicity.getMaximum() > BPMNConstants.ONE)
        {
            final MapProperty participantMultiplicityMap = BPMNUtils.getMapProperty(BPMNConstants.PARTICIPANTS_MULTIPLICITY);
            participantMultiplicityMap.setProperty(BPMNUtils.getIntegerProperty(BPMNConstants.MINIMUM, Integer.valueOf(participantMultiplicity.getMinimum())));
            participantMultiplicityMap.setProperty(BPMNUtils.getIntegerProperty(BPMNConstants.MAXIMUM, Integer.valueOf(participantMultiplicity.getMaximum())));
            participantMap.setProperty(participantMultiplicityMap);
        }
    }

    public static void populateDefaultConnectionId(final TFlowElement flowElement, final BPMNImportSession session)
    {
        // getDefault returns an Object; only a TSequenceFlow with a non-null id is recorded in the
        // session, and any other default is ignored without a warning.
        final Object defaultSeq = flowElement.getDefault();
        if(defaultSeq != null && defaultSeq instanceof TSequenceFlow)
        {
            if(((TSequenceFlow) defaultSeq).getId() != null)
            {
                session.addDefaultConnectionId(((TSequenceFlow) defaultSeq).getId());
            }
        }
    }

    public static void addExpression(final TExpression expression, final String loopPropertyName, final MapProperty parentProperty)
    {
        // A formal expression whose language is set but does not contain the XPath marker is
        // dropped with a warning, and nothing is added to parentProperty. Plain expressions, and
        // formal ones with no language, pass through.
        if(expression instanceof TFormalExpression && ((TFormalExpression) expression).getLanguage() != null && !((TFormalExpression) expression).getLanguage().contains(BPMNConstants.X_PATH))
        {
            Tracer.warn("Acme doesn't support other than XPath");
            return;
        }
        final MapProperty expressionProperty = BPMNUtils.getMapProperty(loopPropertyName);
        // Every stored expression is marked as formal with XPath as its language, whatever the
        // input's actual type or language string.
        expressionProperty.setProperty(BPMNUtils.getBooleanProperty(BPMNConstants.FORMAL_EXPRESSION, Boolean.TRUE.booleanValue()));
        expressionProperty.setProperty(BPMNUtils.getStringProperty(BPMNConstants.EXPRESSION_LANGUAGE, BPMNConstants.X_PATH));
        // Content parts are joined through toString with no separator, so parts "a" and "b" give
        // the body "ab"; null or empty content leaves the body property out.
        if(null != expression.getContent() && !expression.getContent().isEmpty())
        {
            String content = BPMNConstants.EMPTY;
            for(final Object value : expression.getContent())
            {
                content = content + value.toString();
            }
            expressionProperty.setProperty(BPMNUtils.getStringProperty(BPMNConstants.EXPRESSION_BODY, content));
        }
        parentProperty.setProperty(expressionProperty);
    }

    /**
     * Generates a unique identifier for elements to be exported to BPMN
     *
     * @return running number with {@link BPMNConstants#ID_PREFIX}
     */
    public static String getUniqueIdIntToStr()
    {
        // Returns the prefix followed by the current counter value, then advances the counter
        // atomically. If the counter stands at n, calls return ids ending in n, n+1 and so on, and
        // concurrent callers each get a distinct number.
        return BPMNConstants.ID_PREFIX + String.valueOf(uniqueId.getAndIncrement());
    }

    public static void initAutomicValue()
    {
        // Replaces the counter and restarts the sequence, so ids handed out before this call can
        // appear again afterwards.
        uniqueId = new AtomicInteger(BPMNConstants.ONE);
    }

    /**
     * Creates an error message and throws BPMNException with the same
     *
     * @param session
     *            BPMNImportSession
     * @throws BPMNException
     *             BPMNException
     */
    public static void throwBPMNExceptionIfInvalidType(final BPMNImportSession session) throws BPMNException
    {
        // Throws only when the session reports the process as executable. The message is the
        // localized text for ERROR_NON_EXECUTABLE filled with the session's file name.
        if(session.isExecutable())
        {
            throw new BPMNException(BasePanel.getLangString(BPMNConstants.ERROR_NON_EXECUTABLE, session.getFileName()));
        }
    }

    /**
     * Returns the content of the TDocumentation to its string representation as string
     *
     * @param baseElement
     *            baseElement
     * @return returns documentation as string
     */
    public static String getDocumentation(final TBaseElement baseElement)
    {
        String result = null;
        // Null means there is no element or no documentation entry. Otherwise all entries'
        // contents are joined in order, so entries "x" and "y" give "xy"; getDocumentation() must
        // not return null.
        if(baseElement != null && !baseElement.getDocumentation().isEmpty())
        {
            result = BPMNConstants.EMPTY;
            for(final TDocumentation documentation : baseElement.getDocumentation())
            {
                result = result + BPMNUtils.getContent(documentation.getContent());
            }
        }
        return result;
    }

    /**
     * Returns the content list to its string representation as string
     *
     * @param contents
     *            content list
     * @return string valued content
     */
    public static String getContent(final List<Object> contents)
    {
        // Joins each element's toString with no separator; an empty list gives
        // BPMNConstants.EMPTY, and a null element throws NullPointerException.
        String result = BPMNConstants.EMPTY;
        for(final Object content : contents)
        {
            result = result + content.toString();
        }
        return result;
    }
}
