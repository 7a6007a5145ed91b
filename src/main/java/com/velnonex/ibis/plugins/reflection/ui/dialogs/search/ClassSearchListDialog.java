/*
 * Shows a SearchListPanel backed by a ClassSearcher so the user can pick one class from the
 * current class path. The list gets its content through prepareComponent, which runs
 * PrepareWorkerThread under a progress dialog: the worker indexes the class path, re-runs the
 * panel's search and shows the class path entries. validateDialog refuses to accept until a row is
 * selected, and getSelectedValue then returns that row's display text.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.search;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.search.ClassSearcher;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class ClassSearchListDialog extends AbstractDialog
{
    private static final int DIALOG_WIDTH = 480;
    private static final int DIALOG_HEIGHT = 600;

    private SearchListPanel panel;

    private ClassSearcher classSearcher;

    private class PrepareWorkerThread extends IBISWorkerThread
    {
        private final String interfaceName;

        public PrepareWorkerThread(String interfaceName)
        {
            this.interfaceName = interfaceName;
        }

        @Override
        public void run()
        {
            String ifName = "";
            if (StringUtil.isSet(interfaceName))
            {
                ifName = interfaceName;
            }
            classSearcher.setClassPath(ifName);
            // The index must be built before reset, which searches with whatever pattern is
            // already typed and selects the first row.
            panel.reset();
            updateClassPathInformation();
        }
    }

    public ClassSearchListDialog(Component parent)
    {
        super(parent);
        init(parent);
    }

    @Override
    protected JComponent createInputPane()
    {
        // classSearcher and panel stay null until this runs, and the other methods that use them
        // depend on it.
        classSearcher = new ClassSearcher();
        panel = new SearchListPanel(classSearcher);

        panel.setInformationDescription(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardClassPanelInformation")
                + ":");
        panel.setSearchPatternDescription(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardClassPanelSearchDescription")
                + ":");

        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        return panel;
    }

    @Override
    protected String getDialogDescription()
    {
        return ReflectionConnectorClient.getLangString("ClassSelectionListDialogDescription");
    }

    @Override
    protected String getDialogTitle()
    {
        return ReflectionConnectorClient.getLangString("ClassSelectionListDialogTitle");
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
        return panel.getSearchPatternComponent();
    }

    public Object getSelectedValue()
    {
        return panel.getSelectedValue();
    }

    private void init(Component parent)
    {
        buildDialog();

        setTitle(getDialogTitle());
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        setLocationRelativeTo(parent);
    }

    public void prepareComponent(String interfaceName)
    {
        PrepareWorkerThread tw = new PrepareWorkerThread(interfaceName);
        WorkerDialog progressDialog = new WorkerDialog(this, tw);

        progressDialog.setWorkerName(ReflectionConnectorClient.getLangString("ReflectionTemplateWizardBuildingClassFileList"));
        progressDialog.setWorkerInfo(null);
        // The progress dialog offers no cancel and does not display errors from the worker.
        progressDialog.setCancelable(false);
        progressDialog.setDisplayError(false);
        progressDialog.show(this);
    }

    public void updateClassPathInformation()
    {
        panel.setInformation(classSearcher.getClassPath());
    }

    @Override
    protected boolean validateDialog()
    {
        // -1 is JList's index for no selection; an error is shown and false is returned.
        if (panel.getSelectedItem() == -1)
        {
            IBISMessage.getInstance().showError(
                    this,
                    ReflectionConnectorClient.getLangString("ClassSearchListDialog.Error.NoElementSelected"));
            return false;
        }
        return true;
    }

	@Override
	public String getComponentName() {
		return "ClassSearchList";
	}
}
