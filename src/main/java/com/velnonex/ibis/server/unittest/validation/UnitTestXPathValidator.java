/*
 * Evaluates a list of workflow conditions against an XML input stream and the workflow variables,
 * and reports each failing condition as a condition element on the output stream. validate hands
 * off to doXPathValidation, which parses the input once into a NamespaceAware wrapper. It then
 * calls checkCondition for each condition and combines the results by the AND or OR connection of
 * the conditions. checkCondition picks a helper check by operator and left value type, using
 * namespaces and the input document resolved for that condition. Messages reach the output only
 * through setConditionResult, which does nothing when no output stream is given.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.unittest.interfaces.UnitTestValidator;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.condition.WorkflowCondition;
import com.velnonex.ibis.utils.condition.WorkflowConditions;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *
 * UnitTestXPathValidator
 *
 * Class to perform validation using a XPath expression.
 * To validate a XPath expression, at least one WorkflowCondition has to be set.
 *
 */
public class UnitTestXPathValidator implements UnitTestValidator {

    private static final IBISTracer Tracer = IBISTracer.getTracer( UnitTestXPathValidator.class );
    /**
     * Name of the element that carries each skip, failure or error message written to the output
     * stream.
     */
    private static final String ELEMENT_NAME_CONDITION = "condition";

    /**
     * Shared by every check: its connection type, XPath version and namespace map apply to all
     * conditions in the list. When it is null, validation reports a skip and returns false.
     */
    private WorkflowConditions conditions = null;

    public UnitTestXPathValidator( WorkflowConditions conditions ) {
        this.conditions = conditions;
    }

    @Override
    public boolean validate( InputStream inputStream, IBISPropertyHandler wfVariables, WorkflowData workflow, OutputStream outputStream ) {
        // The workflow argument is not used here; only the input stream, the variables and the
        // output stream take part.
        return doXPathValidation( inputStream, wfVariables, outputStream );
    }

    private boolean doXPathValidation( InputStream inputStream, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
        // A missing or empty condition set counts as a failed validation, not a pass, so a test
        // without conditions fails and carries the skip message.
        if( conditions == null ) {
            Tracer.warn( "doXPathValidation(): validation skipped. Condition not set!" );
            setConditionResult( IBISUtilsHandler.getErrorLangString( "UnitTestXPathValidator.Validation.Skipped" ), outputStream );
            return false;
        }

        if( conditions.getConditionList().isEmpty() ) {
            Tracer.warn( "doXPathValidation(): validation skipped. No condition found!" );
            setConditionResult( IBISUtilsHandler.getErrorLangString( "UnitTestXPathValidator.Validation.Skipped" ), outputStream );
            return false;
        }

        // The input is read once here; every condition takes its document and namespaces from this
        // same wrapper.
        NamespaceAware nsa = new NamespaceAware( inputStream );

        List<WorkflowCondition> conditionList = conditions.getConditionList();
        boolean result = true;
        boolean isOk = false;
        WorkflowCondition condition = null;

        for( int i = 0; i < conditionList.size(); i++ ) {
            condition = conditionList.get( i );

            if( Tracer.isDebugEnabled() ) {
                Tracer.debug( "doXPathValidation(): condition=" + condition );
            }

            // get condition result
            isOk = checkCondition( condition, nsa, wfVariables, outputStream );

            if( Tracer.isDebugEnabled() ) {
                Tracer.debug( "doXPathValidation(): result=" + isOk );
            }

            // The first result seeds the total, so the initial true never leaks into an OR chain.
            // With AND, results true then false give false; with OR, false then true give true. If
            // the set is neither AND nor OR connected, later results are still checked but do not
            // change the total, so the first one decides.
            if( i == 0 ) {
                result = isOk;
            } else {
                if( conditions.isAndConnected() ) {
                    result &= isOk;
                }

                if( conditions.isOrConnected() ) {
                    result |= isOk;
                }
            }

            // check and stop
            if( !result && conditions.isAndConnected() ) {
                break;
            }
        }

        return result;
    }

    private boolean checkCondition( WorkflowCondition condition, NamespaceAware nsAware, IBISPropertyHandler wfVariables, OutputStream outputStream ) {

        // Namespaces are combined again for each condition; see getCombinedNamespacesMap for when
        // the input document's own prefixes are used.
        String xPathVersion = conditions.getXPathVersion();
        Map<String, String> namespaces = getCombinedNamespacesMap( nsAware );
        WorkflowCondition.ValueType leftType = condition.getLeftValueType();
        String leftValue = condition.getLeftValue();
        com.velnonex.ibis.utils.condition.WorkflowCondition.Operator operator = condition.getOperator();
        String rightValue = condition.getRightValue();

        try {
            Document inputDocument = getInputDocumentToCheck( nsAware );
            IBISPropertyHandler pHandler = wfVariables;

            // Missing variables are replaced by an empty handler, so the helpers that read
            // variables never receive null.
            if( pHandler == null ) {
                Tracer.warn( "checkCondition(): no workflow variables found! Use empty variable stream." );
                pHandler = new IBISPropertyHandler();
            }

            boolean isOk = false;
            // When the left side names a workflow variable, the helpers read its value from the
            // variables instead of the input document.
            boolean isWFSPCondition = leftType == WorkflowCondition.ValueType.WorkflowVariable;

            // Branch order matters: the operator is tested before the left value type, so an
            // Exists, NotExists or XPath operator wins even when the left value is an XPath
            // expression. Only the last branch resolves the right value; in the other branches it
            // stays as written in the condition.
            if( operator == WorkflowCondition.Operator.Exists || operator == WorkflowCondition.Operator.NotExists ) {
                isOk = IBISDemultiplexerHelper.checkExistsOrNotExistsCondition( WorkflowCondition.getOperatorAsString( operator ), leftValue,
                    inputDocument, isWFSPCondition, pHandler, namespaces, xPathVersion );
            } else if( operator == WorkflowCondition.Operator.XPath ) {
                Document wfspDocument = isWFSPCondition ? pHandler.getDocument() : null;
                isOk = IBISDemultiplexerHelper.checkXPathCondition( leftValue, inputDocument, wfspDocument, isWFSPCondition, pHandler, namespaces,
                    xPathVersion );
            } else if( leftType == WorkflowCondition.ValueType.XPath ) {
                // The XPath left value is evaluated as a boolean against the variables and
                // namespaces; the input document is not passed to this check.
                isOk = IBISDemultiplexerHelper.checkExpXPathAsBoolean( namespaces, leftValue, pHandler, xPathVersion );
            } else {
                rightValue = getRightConditionValue( condition, xPathVersion, rightValue, inputDocument, namespaces, pHandler );
                isOk = IBISDemultiplexerHelper.checkArithmeticCondition( WorkflowCondition.getOperatorAsString( operator ), rightValue, leftValue,
                    inputDocument, isWFSPCondition, pHandler, namespaces, xPathVersion );
            }

            // The failure message shows the resolved left value, the operator text and the right
            // value, followed by the raw condition in brackets. For example, a variable holding 5
            // compared with 7 yields 5, the operator and 7, then the condition string.
            if( !isOk ) {
                String conditionString = condition.toString();

                if( StringUtil.isNotSet( conditionString ) ) {
                    setConditionResult( "Condition is empty!", outputStream );
                } else {
                    if( leftType == WorkflowCondition.ValueType.WorkflowVariable ) {
                        leftValue = pHandler.getProperty( leftValue, "" );
                    } else if( leftType == WorkflowCondition.ValueType.DataStream ) {
                        leftValue = IBISDemultiplexerHelper.executeComplexConditionDataStreamXPath( leftValue, inputDocument, pHandler, namespaces,
                            xPathVersion );

                        if( StringUtil.isNotSet( leftValue ) ) {
                            leftValue = "";
                        }
                    }

                    setConditionResult( leftValue + WorkflowCondition.getOperatorAsString( condition.getOperator() ) + rightValue + " [" + conditionString
                        + "]", outputStream );
                }
            }

            return isOk;
        } catch( VelnonexException e ) {
            Tracer.error( "checkCondition()", e );
            setConditionResult( e.getFormattedMessageForLog(), outputStream );
        }

        return false;
    }

    /**
     * Prefixes declared in the input document are added only when the conditions define no
     * namespaces at all. Once any namespace is configured, the document's own declarations are not
     * merged in.
     */
    private Map<String, String> getCombinedNamespacesMap( NamespaceAware nsAware ) {

        Map<String, String> map = conditions.getNamespaceMap();

        if( map.isEmpty() && nsAware != null ) {
            HashMap<String, String> namespacesByPrefix = nsAware.getNamespacesByPrefix();

            if( namespacesByPrefix != null ) {
                map.putAll( namespacesByPrefix );
            }
        }

        return map;
    }

    private Document getInputDocumentToCheck( NamespaceAware nsAware ) {

        // An input that is missing or not XML yields an empty document, so the checks run against
        // no nodes instead of failing.
        Document inputDocument = nsAware.getDocument();

        if( inputDocument == null ) {
            Tracer.warn( "checkCondition(): no workflow data found or not XML! Use empty data stream." );
            inputDocument = DocumentHelper.createDocument();
        }

        return inputDocument;
    }

    private String getRightConditionValue( WorkflowCondition condition, String xPathVersion, String rightValue, Document inputDocument,
            Map<String, String> namespaces, IBISPropertyHandler pHandler ) throws VelnonexException {

        WorkflowCondition.ValueType rightType = condition.getRightValueType();

        // Right values are resolved by their own type. A variable name becomes its value or empty,
        // a data stream XPath becomes its result or empty, and any other type is used literally.
        if( rightType == WorkflowCondition.ValueType.WorkflowVariable ) {
            return pHandler.getProperty( rightValue, "" );
        } else if( rightType == WorkflowCondition.ValueType.DataStream ) {
            String value = IBISDemultiplexerHelper.executeComplexConditionDataStreamXPath( rightValue, inputDocument, pHandler, namespaces, xPathVersion );

            if( StringUtil.isNotSet( value ) ) {
                return "";
            }

            return value;
        }

        return rightValue;
    }

    private void setConditionResult( String result, OutputStream outputStream ) {
        // Without an output stream the messages are dropped, but validation still returns its
        // boolean.
        if( outputStream == null ) {
            return;
        }

        Element conditionElement = DocumentHelper.createElement( ELEMENT_NAME_CONDITION );
        conditionElement.setText( result );
        UnitTestValidatorUtil.write( conditionElement, outputStream );
    }
}
