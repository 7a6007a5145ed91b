/*
 * Shows workbench properties in a decorated table. setContent deletes all rows of the table model
 * before appending the given properties, so repeated calls replace the list instead of
 * accumulating it. The debug trace is written only when debug output is enabled.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.BorderLayout;
import java.util.List;

public class AboutWorkbenchInformationPanel extends IBISJPanel {

    private final static IBISTracer TRACER = IBISTracer.getTracer(AboutWorkbenchInformationPanel.class);
    private final WorkbenchInformationTable workbenchInfoTable;

    public AboutWorkbenchInformationPanel(ResourceManager bundle) {
        super(new BorderLayout(5, 5));

        // The bundle goes only to the table; the panel itself shows no text of its own.
        workbenchInfoTable = new WorkbenchInformationTable(bundle);
        add(new TableDecorator(workbenchInfoTable), BorderLayout.CENTER);
    }

    public void setContent(List<IBISProperty> workbenchProperties) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("setWorkbenchPropertiesContent()");
        }
        workbenchInfoTable.getBaseTableModel().deleteAllRows();
        workbenchInfoTable.getBaseTableModel().appendRows(workbenchProperties);
    }

}
