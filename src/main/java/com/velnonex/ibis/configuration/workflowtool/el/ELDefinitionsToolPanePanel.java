package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedPanel;

/**
 * Interface to implement for sub-panels in the {@link ELDefinitionsToolPane}.
 */
public interface ELDefinitionsToolPanePanel extends WorkflowPropertiesRelatedPanel{	
}
