/*
 * Builds, positions and shows a ProgressDialog whose component name and title come from the values
 * given to this helper's constructor.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.progress;

import java.awt.Component;

public class ProgressDialogUtil {
    String componentName;
    String title;

    public ProgressDialogUtil(String componentName, String title){
        this.componentName = componentName;
        this.title = title;
    }

    public void createProgressDialog(Component parent, ProgressDialogRunnable deleteVersionsRunnable) {
        // The anonymous subclass reads the outer instance's fields. Those are already set when the
        // dialog's constructor asks for the title, so the title is available there.
        ProgressDialog progressDialog = new ProgressDialog(parent, deleteVersionsRunnable) {

            @Override
            public String getComponentName() {
                return ProgressDialogUtil.this.componentName;
            }

            @Override
            protected String getDialogTitle() {
                return ProgressDialogUtil.this.title;
            }
        };

        progressDialog.pack();
        progressDialog.pack();
        progressDialog.setLocationRelativeToOwner();
        // Showing starts the worker thread; the dialog hides and disposes itself when the worker
        // ends.
        progressDialog.setVisible(true);
    }
}
