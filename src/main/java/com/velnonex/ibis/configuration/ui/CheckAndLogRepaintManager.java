/*
 * Overrides the violation callback of the Spin checking repaint manager so that a Swing call
 * breaking the event dispatch thread rule is logged with the current thread's name and reported as
 * a toolset exception in the instant messaging dialog, without being rethrown.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.IBISTracer;

import spin.over.CheckingRepaintManager;
import spin.over.EDTRuleViolation;

public class CheckAndLogRepaintManager extends CheckingRepaintManager
{
  private static IBISTracer Tracer = IBISTracer.getTracer(CheckAndLogRepaintManager.class);
  
  protected void indicate(EDTRuleViolation edtRuleViolation) throws EDTRuleViolation
  {
    Tracer.error("Event dispatching thread (" + Thread.currentThread().getName() + ") exception:", edtRuleViolation);
    InstantMessagingDialog.addToolsetException("Rule violation in event dispatching thread occured.", edtRuleViolation);
  }
}
