/*
 * Static helpers for the workflow assignment (From/To) editor. They decide which module property
 * names are shown as From sources, using filter sets that are built lazily into static fields on
 * first use. They guess an XPath's result schema type from its text, and scan an assignment list
 * for module property targets and input data stream use. They also compare assignments, flag
 * static values as passwords, and extract a display string for each From type.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromMetaDataProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * helper class for the from to panel.
 */
public class AssignmentHelper {

  private static final IBISTracer Tracer = IBISTracer.getTracer( AssignmentHelper.class );

  /**
   * Lazily built caches: propertyFilterInputConnector holds the scheduling keys hidden for
   * input-connector modules, propertyFilter the base set that also hides retry and timeout keys,
   * and httpConPropertyFilter the base set without those keys, used when includeRetryProps is
   * true.
   */
  private static Set<String> propertyFilterInputConnector;
  private static Set<String> propertyFilter;
  private static Set<String> httpConPropertyFilter;

  /**
   * With includeRetryProps true, RetryNumber, RetryInterval and TimeoutInterval are left out of
   * the filter, so they stay visible.
   */
  private static Set<String> createPropertyFilter( boolean includeRetryProps )
  {
    HashSet<String> filterSet = new HashSet<String>();
    filterSet.add( "SCHEDULER" );
    filterSet.add( "module_name" );
    filterSet.add( "module_plugin_group" );
    filterSet.add( "module_plugin_name" );
    filterSet.add( "module_input_message_type" );
    filterSet.add( "module_output_message_type" );
    filterSet.add( "module_comment" );
    filterSet.add( "InputConnector" );
    filterSet.add( "OutputConnector" );
    filterSet.add( "IsActive" );
    filterSet.add( "ListenerConnector" );
    if( !includeRetryProps )
    {
      filterSet.add( "RetryNumber" );
      filterSet.add( "RetryInterval" );
      filterSet.add( "TimeoutInterval" );
    }
    filterSet.add( "data.ruleFile" );
    filterSet.add( "data.ruleFile.name" );
    filterSet.add( "is_system_namespacesMap" );
    filterSet.add( "namespacesMap" );
    filterSet.add( "Alias" );
    filterSet.add( "IsAliasSelected" );
    filterSet.add( "AliasName" );
    filterSet.add( "AliasLogin" );
    filterSet.add( "webdav.AliasLogin" );
    filterSet.add( "webdav.AliasName" );
    return filterSet;
  }

  private static Set<String> createPropertyFilterForInputConnector()
  {
    HashSet<String> filterSet = new HashSet<String>();
    filterSet.add( "WEEK" );
    filterSet.add( "MONTH" );
    filterSet.add( "DAY" );
    filterSet.add( "START_TIME" );
    filterSet.add( "SUB_JOB" );
    filterSet.add( "ALL" );
    filterSet.add( "END_TIME_POINT" );
    filterSet.add( "MINUTE" );
    filterSet.add( "SECOND" );
    filterSet.add( "START_DATE" );
    filterSet.add( "END_DATE" );
    return filterSet;
  }

  /**
   * A plain prefix test: "string(/a)" gives true, but " string(/a)" with a leading space gives
   * false.
   */
  public static boolean isXPathWithSimpleTypeResult( String xPath )
  {
    return xPath.startsWith( "string(" ) ||
        xPath.startsWith( "concat(" ) ||
        xPath.startsWith( "isxp:serialize(" );
  } 

  /**
   * True for a deserialize call, the root path "/", or anything XPathUtil.isSimplePath accepts.
   */
  public static boolean isXPathWithAnyElementTypeResult( String xPath )
  {
    return xPath.startsWith( "isxp:deserialize(" ) ||
        xPath.equals( "/" )||
        XPathUtil.isSimplePath( xPath );
  } 


  /**
   * The simple-type test runs first, so an expression matching both tests gets xsd string; for
   * example, "concat(a,b)" gives QNAME_XSD_STRING, "/" gives QNAME_IS_ANYELEMENT, and unmatched
   * text gives anyType.
   */
  public static QName guessXPathResultSchemaType( String xPath )
  {
    if( isXPathWithSimpleTypeResult( xPath ) )
    {
      return XsdConstants.QNAME_XSD_STRING;
    }
    else if( isXPathWithAnyElementTypeResult( xPath ) )
    {
      return XsdConstants.QNAME_IS_ANYELEMENT;
    }
    else
    {
      return XsdConstants.QNAME_XSD_ANYTYPE;
    }
  }

  /**
   * get list of all module properties that should be visible to the user as a From source.
   */
  public static List<String> getVisibleModulePropertyNames( IBISPropertyHandler moduleProperties )
  {
    // Retry and timeout properties stay hidden in this variant.
    return getVisibleModulePropertyNames( moduleProperties, false );
  }

  public static List<String> getVisibleModulePropertyNames( IBISPropertyHandler moduleProperties, boolean includeRetryProps )
  {

    // A module counts as an input connector only when InputConnector is "true" and OutputConnector
    // is "false", ignoring case, with missing values read as "false"; if both are "true", the
    // scheduling keys stay visible.
    boolean isInputConnectorModule = false;
    String inProp = moduleProperties.getProperty( "InputConnector", "false" );
    String outProp = moduleProperties.getProperty( "OutputConnector", "false" );
    if( inProp.equalsIgnoreCase( "true" ) && outProp.equalsIgnoreCase( "false" ) )
    {
      isInputConnectorModule = true;
    }
    List<String> modulePropertyOptions = new ArrayList<String>();
    for( String propertyName : moduleProperties.getPropertyNames() )
    {
      if( isPropertyVisible( propertyName, isInputConnectorModule, includeRetryProps ) )
      {
        modulePropertyOptions.add( propertyName );
      }
    }
    // Sorted case-insensitively, so "alpha", "Beta", "gamma" keep that order rather than putting
    // "Beta" first.
    Collections.sort( modulePropertyOptions, String.CASE_INSENSITIVE_ORDER );
    return modulePropertyOptions;
  }

  /**
   * A name is hidden if it is in the chosen base filter, or if the module is an input connector
   * and the name is a scheduling key; matching is case-sensitive, because the sets are HashSets of
   * exact strings.
   */
  private static boolean isPropertyVisible( String propertyName, boolean isInputConnector, boolean includeRetryProps )
  {
    if( propertyFilterInputConnector == null )
    {
      propertyFilterInputConnector = createPropertyFilterForInputConnector();
    }
    if( includeRetryProps )
    {
      if( httpConPropertyFilter == null )
      {
        httpConPropertyFilter = createPropertyFilter( includeRetryProps );
      }
      return !( httpConPropertyFilter.contains( propertyName )
          || ( isInputConnector && propertyFilterInputConnector.contains( propertyName ) ) );
    }
    else
    {
      if( propertyFilter == null )
      {
        propertyFilter = createPropertyFilter( includeRetryProps );
      }
      return !( propertyFilter.contains( propertyName )
          || ( isInputConnector && propertyFilterInputConnector.contains( propertyName ) ) );
    }

  }

  /**
   * Returns true as soon as any assignment targets a module property whose name equals the
   * argument.
   */
  public static boolean isModulePropertyOverwritten( I_Assignments assignments, String moduleName )
  {
    for( I_SingleAssignment singleAssignment : assignments.getAssignmentList() )
    {
      if( singleAssignment.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY )
      {
        // The cast relies on the MODULE_PROPERTY To-type always carrying a ToModuleProperty.
        ToModuleProperty toModuleProperty = (ToModuleProperty)singleAssignment.getTo();
        if( toModuleProperty.getName().equals( moduleName ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Counts direct input data stream reads plus business rules set to run on the stream; for
   * example, [INPUT_DATASTREAM, BUSINESS_RULE on stream, VARIABLE] gives 2.
   */
  public static int getNumberOfMappingsUsingInputDataStreamSource(
      I_Assignments assignments )
  {
    int num = 0;
    for( I_SingleAssignment singleAssignment : assignments.getAssignmentList() )
    {
      if( singleAssignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM )
      {
        num++;
      }
      else if( singleAssignment.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE )
      {
        FromBpmRule from = (FromBpmRule) singleAssignment.getFrom();
        if( from.isExecuteRuleOnDataStream() )
        {
          num++;
        }
      }
    }
    return num;
  }

  public static boolean isInputDataStreamSourceUsedAfterGivenFrom( I_Assignments assignments, I_SingleAssignment.From fromAfterWhichToSearch )
  {
    // A null From searches the whole list; otherwise only entries after the one holding that same
    // From instance (compared with ==) count, and if the instance is never found the result is
    // false.
    boolean fromFound = fromAfterWhichToSearch == null;
    for( I_SingleAssignment singleAssignment : assignments.getAssignmentList() )
    {
      if( !fromFound )
      {
        if( singleAssignment.getFrom() == fromAfterWhichToSearch )
        {
          fromFound = true;
        }
      }
      else
      {
        if( singleAssignment.getFromType() == I_SingleAssignment.From.Type.INPUT_DATASTREAM )
        {
          return true;
        }
        else if( singleAssignment.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE )
        {
          FromBpmRule from = (FromBpmRule) singleAssignment.getFrom();
          if( from.isExecuteRuleOnDataStream() )
          {
            return true;
          }
        }
      }      
    }
    return false;
  }

  /**
   * returns true if at least one I_SingleAssignment in assignments is equal to the given assignment
   */
  public static boolean containsEqualAssignment(I_Assignments assignments, I_SingleAssignment assignment ) {
    // Stops at the first match; each comparison normalizes static values in both assignments.
    for ( I_SingleAssignment assignmentInLoop : assignments ) {
      if ( isAssignmentEqual( assignmentInLoop, assignment )) {
        return true;
      }
    }
    return false;
  }

  public static boolean isAssignmentEqual( I_SingleAssignment assignmentA, I_SingleAssignment assignmentB )
  {
    // From and To types must match first; only then are both assignments normalized and their
    // dom4j element forms compared with XmlUtil.isEqual.
    if ( assignmentA.getFromType() == assignmentB.getFromType() && assignmentA.getToType() == assignmentB.getToType() ) {
      normalizeAssignmentContent( assignmentA );
      normalizeAssignmentContent( assignmentB );
      if (XmlUtil.isEqual( assignmentA.asDom4JElement(), assignmentB.asDom4JElement() )) 
        { 
          return true;
        }
    }
    return false;
  }

  private static void normalizeAssignmentContent(I_SingleAssignment assignmentA)
  {
    // Only static values with a non-null element value are normalized; other From types are
    // compared as they are.
    if ( assignmentA.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE ) {
      FromStaticValue from = (FromStaticValue) assignmentA.getFrom();
      if ( from.getElementValue() != null ) {
        from.getElementValue().normalize();        
      }
    }    
  }

  /**
   * Marks static text values assigned to the named variable as password or masked; the match is on
   * STATIC_VALUE to VARIABLE with an exact name.
   */
  public static boolean updateFromStaticValuePasswordSettingIfNeeded(I_Assignments assignments, String variableWithNewPasswordType)
  {
    boolean changed = false;
    for ( I_SingleAssignment assignment : assignments ) {
      if ( assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE && assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE &&
          ( (ToVariable)assignment.getTo() ).getName().equals( variableWithNewPasswordType ) ) {
        // Values holding XML are skipped with a debug trace; text values get the flag even if it
        // is already set, so the method can return true without any real change.
        if ( ( (FromStaticValue)assignment.getFrom() ).isTextInformationItem() ) {
          ( (FromStaticValue)assignment.getFrom() ).setPasswordOrMaskedString( true );
          changed = true;
        } else {
          Tracer.debug( "updateFromStaticValuePasswordSettingIfNeeded: skipped FromStaticValue because it contains xml" );
        }
      }
    }
    return changed;
  }
  
  public static String getFromValue(I_SingleAssignment assignment, IBISPropertyHandler workflowSystemProperties)
  {
    Tracer.debug("In getFromValue().....");
    // The result stays "" for a null assignment or a From type not listed below, such as
    // INPUT_DATASTREAM.
    String fromValue = "";
    if (assignment != null)
    {
      if (assignment.getFromType() == I_SingleAssignment.From.Type.BUSINESS_RULE) {
        fromValue = ((FromBpmRule) assignment.getFrom()).getUsedRuleParam();
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.EXPRESSION) {
        fromValue = ((FromExpression) assignment.getFrom()).getStringValue();
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.METADATA_PROPERTY) {
        fromValue = ((FromMetaDataProperty) assignment.getFrom()).getName();
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.PARTNERLINK) {
        fromValue = ((FromPartnerLink) assignment.getFrom()).getPartnerLink();
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE) {
        fromValue = ((FromStaticValue) assignment.getFrom()).getTextValue();
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) {
        String variableName = ((FromVariable) assignment.getFrom()).getName();
        // VARIABLE is the only type resolved to a value: the variable's name is looked up in
        // workflowSystemProperties, and whatever the handler holds for it is returned, while the
        // other types return names or text from the From itself.
        fromValue = workflowSystemProperties.getProperty(variableName);
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.MODULE_PROPERTY) {
        fromValue = ((FromModuleProperty) assignment.getFrom()).getName();
      } else if (assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE) {
        fromValue = ((FromWorkflowOutputVariable) assignment.getFrom()).getName();
      }
    }
    return fromValue;
  }
  
}
