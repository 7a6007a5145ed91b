/*
 * Models a BPMN subprocess and moves its settings into and out of a MapProperty. Each non-default
 * constructor gets a MapProperty from a workflow object or draw element and passes it to
 * setValuesFromMapProperty. The subprocess type is read first because it decides which further
 * keys apply. Transaction keys are read and written only for the Transaction type, and ad-hoc keys
 * only for the AdHoc type. Fields that belong to another type keep their current values but are
 * never written out.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.activities;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNExpression;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNTransactionMethod;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNSubProcess extends BPMNActivity
{
  public static enum SubProcessType
  {
    Normal,
    Transaction,
    AdHoc,
  }

  public static enum AdHocOrdering
  {
    Sequential,
    Parallel,
  }

  /**
   * Drives isTransaction and isAdHoc, which gate both the reading and the writing of the
   * type-specific keys.
   */
  private SubProcessType type = SubProcessType.Normal;
  private boolean triggeredByEvent = false;

  //for transactions
  private String transactionProtocol;
  private BPMNTransactionMethod transactionMethod = BPMNTransactionMethod.Compensate;

  //for ad-hoc subprocesses
  private BPMNExpression adHocCompletionCondition = null;
  private AdHocOrdering adHocOrdering = AdHocOrdering.Parallel;
  private boolean adHocCancelRemainingInstances = true;

  public BPMNSubProcess()
  {
    super();
  }

  /**
   * Field initializers run before this body, so any key missing from the map keeps the defaults
   * declared above.
   */
  public BPMNSubProcess(final I_WorkflowObject module)
  {
    setValuesFromMapProperty(getMapProperty(module));
  }

  public BPMNSubProcess(final DrawElement drawElement)
  {
    setValuesFromMapProperty(getMapProperty(drawElement));
  }

  @Override
  public void setValuesFromMapProperty(final MapProperty properties)
  {
    // Inherited activity properties are read before the subprocess-specific ones.
    super.setValuesFromMapProperty(properties);
    try
    {
      // Enum.valueOf throws on a name it does not know. The catch maps that case to Normal, so a
      // stored value such as "Event" loads as a normal subprocess.
      type = Enum.valueOf(SubProcessType.class, getStringPropertyValue("SubProcessType", properties, SubProcessType.Normal.name()));
    }
    catch (Exception ex)
    {
      type = SubProcessType.Normal;
    }
    setTriggeredByEvent(getBooleanPropertyValue("TriggeredByEvent", properties, false));
    // The type must already be parsed here, since this check and the ad-hoc check below depend on
    // it.
    if (isTransaction())
    {
      setTransactionProtocol(getStringPropertyValue("TransactionProtocol", properties, ""));
      setTransactionMethod(BPMNTransactionMethod.valueOf(getStringPropertyValue("TransactionMethod", properties, BPMNTransactionMethod.Compensate.toString())));

    }
    if (isAdHoc())
    {
      // Only the exact text "Parallel" or a missing key gives Parallel. Any other text gives
      // Sequential, so "parallel" in lower case also loads as Sequential.
      setAdHocOrdering(AdHocOrdering.Parallel.toString().equals(getStringPropertyValue("AdHocOrdering", properties, AdHocOrdering.Parallel.toString())) ? AdHocOrdering.Parallel : AdHocOrdering.Sequential);
      // Without this key the completion condition is left as it was, which is null on a newly
      // built object.
      if (existsProperty("AdHocCompletionCondition", properties))
      {
        setAdHocCompletionCondition(new BPMNExpression(properties, "AdHocCompletionCondition"));
      }
      setAdHocCancelRemainingInstances(getBooleanPropertyValue("AdHocCancelRemainingInstances", properties, true));
    }
  }

  @Override
  public void setValuesToMapProperty(final MapProperty result)
  {
    super.setValuesToMapProperty(result);
    // Writes type.name(), which is the form Enum.valueOf expects when the map is read back.
    result.setProperty(new StringProperty("SubProcessType", type.name()));
    result.setProperty(new BooleanProperty("TriggeredByEvent", isTriggeredByEvent()));

    if (isTransaction())
    {
      result.setProperty(new StringProperty("TransactionProtocol", transactionProtocol));
      result.setProperty(new StringProperty("TransactionMethod", transactionMethod.toString()));
    }
    if (isAdHoc())
    {
      result.setProperty(new StringProperty("AdHocOrdering", adHocOrdering.toString()));
      // A null condition writes no key, and reading that map back leaves the condition null, so
      // the round trip matches.
      if (getAdHocCompletionCondition() != null)
      {
        result.setProperty(getAdHocCompletionCondition().asMapProperty("AdHocCompletionCondition"));
      }
      result.setProperty(new BooleanProperty("AdHocCancelRemainingInstances", isAdHocCancelRemainingInstances()));
    }
  }

  public SubProcessType getType()
  {
    return type;
  }

  public void setType(final SubProcessType type)
  {
    this.type = type;
  }

  public boolean isTriggeredByEvent()
  {
    return triggeredByEvent;
  }

  public void setTriggeredByEvent(final boolean triggeredByEvent)
  {
    this.triggeredByEvent = triggeredByEvent;
  }

  /**
   * Derived from the type field alone, so it changes whenever setType is called.
   */
  public boolean isTransaction()
  {
    return type == SubProcessType.Transaction;
  }

  public String getTransactionProtocol()
  {
    return transactionProtocol;
  }

  public void setTransactionProtocol(final String transactionProtocol)
  {
    this.transactionProtocol = transactionProtocol;
  }

  public BPMNTransactionMethod getTransactionMethod()
  {
    return transactionMethod;
  }

  public void setTransactionMethod(final BPMNTransactionMethod transactionMethod)
  {
    this.transactionMethod = transactionMethod;
  }

  public boolean isAdHoc()
  {
    return type == SubProcessType.AdHoc;
  }

  public AdHocOrdering getAdHocOrdering()
  {
    return adHocOrdering;
  }

  public void setAdHocOrdering(final AdHocOrdering adHocOrdering)
  {
    this.adHocOrdering = adHocOrdering;
  }

  public BPMNExpression getAdHocCompletionCondition()
  {
    return adHocCompletionCondition;
  }

  public void setAdHocCompletionCondition(final BPMNExpression adHocCompletionCondition)
  {
    this.adHocCompletionCondition = adHocCompletionCondition;
  }

  public boolean isAdHocCancelRemainingInstances()
  {
    return adHocCancelRemainingInstances;
  }

  public void setAdHocCancelRemainingInstances(final boolean adHocCancelRemainingInstances)
  {
    this.adHocCancelRemainingInstances = adHocCancelRemainingInstances;
  }

}
