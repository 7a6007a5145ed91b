/*
 * Builds the validator groups for a unit-test break point. getInstance() rejects a break point
 * that is not configured. For each kind of validation that is turned on, it builds a Validators
 * group in the fixed order: conditions, XML schema, XSLT, comparison. It sets that kind's
 * condition operator on the group and collects the groups. Kinds whose lists are null or empty
 * give null and are left out. A schema validator whose repository schema fails to load falls back
 * to the from module's output schema, then to the to module's input schema.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointSchemaValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointXSLTValidation;
import com.velnonex.ibis.server.unittest.model.Validators;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.condition.WorkflowConditions;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public final class UnitTestValidatorFactory
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestValidatorFactory.class);

  /**
   * Combines validations defined in the break point to a
   * validator array.
   */
  public static Validators[] getInstance(UnitTestValidatorConfiguration configuration)
    throws VelnonexException
  {
    // The break point XML is serialized only when debug logging is on, so a missing configuration
    // costs nothing extra otherwise.
    if (configuration.isBreakPointNotConfigured())
    {
      if (Tracer.isDebugEnabled())
      {
        final UnitTestBreakPoint breakPoint = configuration.getBreakPoint();
        if (breakPoint == null)
        {
          Tracer.debug("getInstance(): break point not configured=null");
        }
        else
        {
          final Document document = DocumentHelper.createDocument(breakPoint.asXML(false));
          Tracer.debug(
              "getInstance(): break point not configured=" + XmlUtil.serializePretty(document));
        }
      }
      throw new VelnonexException("UnitTestValidatorFactory.Error.BreakpointNotConfigured");
    }

    final List<Validators> validatorList = new ArrayList<Validators>();
    Validators validators;

    // Conditions
    if (configuration.getBreakPoint().isValidationByConditions())
    {
      // getConditionsValidator always returns a group, and unlike the other kinds no condition
      // operator is set on it here.
      validators = getConditionsValidator(configuration.getBreakPoint());
      if (validators != null)
      {
        validatorList.add(validators);
      }
    }

    // XML schema validation
    if (configuration.getBreakPoint().isValidationBySchema())
    {
      validators = getXMLSchemaValidator(configuration);
      if (validators != null)
      {
        validators.setConditionOperator(configuration.getBreakPoint().getSchemaConditionOperator());
        validatorList.add(validators);
      }
    }

    // validations with the XSLT script
    if (configuration.getBreakPoint().isValidationByXsltScript())
    {
      validators = getXSLTValidator(configuration.getBreakPoint().getXsltValidations());
      if (validators != null)
      {
        validators.setConditionOperator(configuration.getBreakPoint().getXsltConditionOperator());
        validatorList.add(validators);
      }
    }

    // comparison validations
    if (configuration.getBreakPoint().isValidationByCompare())
    {
      validators = getCompareValidator(configuration.getBreakPoint(), configuration.getTagName());
      if (validators != null)
      {
        validators
            .setConditionOperator(configuration.getBreakPoint().getComparisonConditionOperator());
        validatorList.add(validators);
      }
    }
    // The array is empty when no validation kind is turned on or every enabled kind had an empty
    // list.
    return validatorList.toArray(new Validators[validatorList.size()]);
  }

  /**
   * Wraps the conditions string, XPath version and namespace map into one XPath validator, so all
   * conditions form a single group member.
   */
  private static Validators getConditionsValidator(UnitTestBreakPoint breakPoint)
  {
    final WorkflowConditions workflowConditions = new WorkflowConditions(
        breakPoint.getConditionsString());
    workflowConditions.setXPathVersion(breakPoint.getXPathVersion());
    workflowConditions.setNamespaces(breakPoint.getConditionNamespaceMap());
    return new Validators(new UnitTestXPathValidator(workflowConditions));
  }

  /**
   * Returns null for a null or empty list so getInstance skips the kind; otherwise it adds one
   * validator per XSLT entry.
   */
  private static Validators getXSLTValidator(final List<UnitTestBreakPointXSLTValidation> xsltValidations)
  {
    if (xsltValidations == null || xsltValidations.isEmpty())
    {
      return null;
    }
    final Validators validators = new Validators();
    for (UnitTestBreakPointXSLTValidation validation : xsltValidations)
    {
      validators.addValidator(new UnitTestXSLTValidator(validation));
    }
    return validators;
  }

  /**
   * One schema validator per schema reference. Validators whose load failed are still added, so
   * the error shows up as a failed validation when they run, not here.
   */
  private static Validators getXMLSchemaValidator(final UnitTestValidatorConfiguration configuration)
  {
    final List<UnitTestBreakPointSchemaValidation> schemaValidations = configuration.getBreakPoint().getSchemaReferences();

    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getXMLSchemaValidator()");
    }

    if (schemaValidations == null || schemaValidations.isEmpty())
    {
      return null;
    }

    final Validators validators = new Validators();
    for (UnitTestBreakPointSchemaValidation validation : schemaValidations)
    {
      final UnitTestSchemaValidator validator = createSchemaValidator(configuration, validation);
      validators.addValidator(validator);
    }

    return validators;
  }

  /**
   * Falls back only when the first load failed: the from module comes first, and the to module is
   * tried only if no schema was set. A successful fallback clears the stored error. A skipped
   * fallback keeps the original error, and a failed one replaces it, so validate() reports the
   * last failure.
   */
  private static UnitTestSchemaValidator createSchemaValidator(
      final UnitTestValidatorConfiguration configuration,
      final UnitTestBreakPointSchemaValidation validation)
  {
    final UnitTestSchemaValidator validator = new UnitTestSchemaValidator(validation,
        configuration.getBreakPoint().getXPathVersion(), configuration.getTagName());
    if (!validator.initializationSuccessful())
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("createSchemaValidator(): Schema validator initialization failed.");
      }

      // fall back to the schema of the module before, then of the module behind
      setSchemaDocumentFromModuleBefore(configuration, validator);

      // only if validator schema could not be loaded before
      if (!validator.isSchemaDocumentSet())
      {
        setSchemaDocumentFromModuleBehind(configuration, validator);
      }

    }
    else
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("createSchemaValidator(): Schema validator initialization successful.");
      }
    }
    return validator;
  }

  private static void setSchemaDocumentFromModuleBefore(
      final UnitTestValidatorConfiguration configuration, final UnitTestSchemaValidator validator)
  {
    if (configuration.getFromModule() != null)
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("createSchemaValidator(): check from module");
      }

      // only if validation against XML schema is relevant
      if (configuration.getFromModule().isSchemaCheckOfOutputMessage())
      {
        // Uses the from module's output-message schema, loaded with the same tag name as the break
        // point.
        validator.setSchemaDocument(configuration.getFromModule().getSchemaForOutputMessageCheck(),
            configuration.getTagName());
      }
    }
  }

  private static void setSchemaDocumentFromModuleBehind(
      final UnitTestValidatorConfiguration configuration, final UnitTestSchemaValidator validator)
  {
    if (configuration.getToModule() != null)
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("createSchemaValidator(): check to module");
      }

      // only if validation against XML schema is relevant
      if (configuration.getToModule().isSchemaCheckOfInputMessage())
      {
        // Uses the to module's input-message schema, loaded with the same tag name as the break
        // point.
        validator.setSchemaDocument(configuration.getToModule().getSchemaForInputMessageCheck(),
            configuration.getTagName());
      }
    }
  }

  /**
   * Returns null for no comparisons; otherwise each comparison gets its own validator, which
   * receives the whole break point and the tag name.
   */
  private static Validators getCompareValidator(final UnitTestBreakPoint breakPoint,
      final String tagName)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getCompareValidator()");
    }

    final List<UnitTestBreakPointCompareValidation> comparisonList = breakPoint.getComparison();
    if (comparisonList == null || comparisonList.isEmpty())
    {
      return null;
    }
    final Validators validators = new Validators();
    for (UnitTestBreakPointCompareValidation compare : comparisonList)
    {
      validators.addValidator(new UnitTestCompareValidator(compare, breakPoint, tagName));
    }

    return validators;
  }

}
