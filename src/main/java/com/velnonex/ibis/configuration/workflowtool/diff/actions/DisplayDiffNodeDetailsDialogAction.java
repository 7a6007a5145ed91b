/*
 * Shows a diff node's details component in an information dialog. perform returns early with a
 * debug trace when the node offers no component; otherwise it builds an anonymous
 * AbstractInfoDialog whose overrides supply that component, a title, and a description ending in
 * the node's reference id, then sizes, centers and shows the dialog.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class DisplayDiffNodeDetailsDialogAction extends AbstractToolsetAction {

    /** The serial version UID */
    private static final long serialVersionUID = 1L;
    private static final IBISTracer Tracer = IBISTracer.getTracer(DisplayDiffNodeDetailsDialogAction.class);

    /**
     * Node whose details are shown; it must not be null, since perform calls it directly.
     */
    private final DiffNode diffNode;

    public DisplayDiffNodeDetailsDialogAction(DiffNode theDiffNode) {

        this.diffNode = theDiffNode;
    }


    @Override
    public final void perform(ActionEvent event)
      throws VelnonexException {

        if (!diffNode.hasDetailsComponent()) {
            Tracer.debug("perform: The selected node has no details component");
            return;
        }

        JDialog detailsDialog = new AbstractInfoDialog(BasePanel.myIBISConfigurationSuite) {

            private static final long serialVersionUID = 1L;
            {
                buildDialog();
            }

            @Override
            protected JComponent createInputPane() {
                return diffNode.getDetailsComponent();
            }

            @Override
            protected String getDialogDescription() {
                return getLangString("diff.diagram.dialog.details.description") + " "
                                + diffNode.getReferenceId();
            }

            @Override
            protected String getDialogTitle() {
                return getLangString("diff.diagram.dialog.details.title");
            }

            @Override
            public String getComponentName() {
                return "Details";
            }
        };
        detailsDialog.pack();
        // A null argument centers the dialog on the screen rather than over a parent window.
        detailsDialog.setLocationRelativeTo(null);
        detailsDialog.setVisible(true);
    }
}
