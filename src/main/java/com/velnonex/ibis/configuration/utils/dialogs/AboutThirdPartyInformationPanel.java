/*
 * Shows third-party libraries in a decorated table. setContent empties the table model and then
 * appends the given libraries, so each call replaces the rows rather than adding to them. The
 * debug trace is written only when debug output is enabled.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.sbom.SBOMLibrary;

import java.awt.BorderLayout;
import java.util.List;

public class AboutThirdPartyInformationPanel extends IBISJPanel {

    private final static IBISTracer TRACER = IBISTracer.getTracer(AboutThirdPartyInformationPanel.class);
    private final ThirdPartyInformationTable thirdPartyTable;

    public AboutThirdPartyInformationPanel(ResourceManager bundle) {
        super(new BorderLayout(5, 5));
        // The bundle is passed only to the table, which this panel wraps in a TableDecorator.
        thirdPartyTable = new ThirdPartyInformationTable(bundle);
        add(new TableDecorator(thirdPartyTable), BorderLayout.CENTER);
    }

    public void setContent(final List<SBOMLibrary> thirdPartyLibraries) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("setThirdPartyContent()");
        }
        thirdPartyTable.getBaseTableModel().deleteAllRows();
        thirdPartyTable.getBaseTableModel().appendRows(thirdPartyLibraries);
    }

}
