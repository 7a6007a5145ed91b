package com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables.ReportOverviewTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

/**
 * Action to support user triggered protocol loading. 
 * After loading is completed, the listener gets a notification.
 */ 
public abstract class LoadReportAction extends AbstractToolsetAction {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LoadReportAction.class);

    private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_OPEN_16);


    /**
     * Creates a new {@link LoadReportAction} instance.
     */
    public LoadReportAction() {
        super(BasePanel.getLangString("Import"), ICON);
    }

    @Override
    public void perform(final ActionEvent e) throws VelnonexException {
        // Both checks guard the dialog. canLoad requires a table because that table is the parent
        // of the file chooser and of every error message below.
        if (isEnabled() && canLoad()) {
            IBISFileChooser fileChooser = new IBISFileChooser(getLangString("Import"));
            fileChooser.setFileFilter(new IBISFileFilter(".xml", getLangString("FileChooser.allXmlFiles")));
            // Only an approved dialog goes on. Cancelling or closing the chooser does nothing and
            // shows no message.
            if (fileChooser.showOpenDialog(getReportOverviewTable()) == JFileChooser.APPROVE_OPTION) {
                final File file = fileChooser.getSelectedFile();
                // An unreadable selection gets its own message and never reaches the XML parser.
                if (FileUtil.isReadable(file)) {
                    try {
                        // Any VelnonexException from parsing or from building the protocol goes to
                        // the catch below. So reportLoaded only ever receives a completely read
                        // protocol.
                        WizardProtocol protocol = WizardProtocol.fromElement(XmlUtil.getDocumentThrowing(file));
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("perform(): File read complete [" + file.getAbsolutePath() + "]");
                        }
                        // Runs only after parsing succeeded. What happens to the report is left to
                        // the subclass.
                        reportLoaded(protocol);
                    }catch (VelnonexException ex) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("perform(): unable to load file. no report selected!", ex);
                        }
                        IBISMessage.getInstance().showError(getReportOverviewTable(),
                                getLangString("ReportDialog.Load.Error.NotValidReport"));
                    }
                } else {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("perform(): File is not readable [" + file.getAbsolutePath() + "]");
                    }
                    IBISMessage.getInstance().showError(getReportOverviewTable(),
                            getLangString("Repository.AddFileEntry.dialog.validation.invalidFileSelected"));
                }
            }
        }
    }

    /**
     * override and implement to get notified when loading the report has been finished successfully. 
     * @param report
     */
    public abstract void reportLoaded(WizardProtocol report);

    /**
     * can only load if a report overview table is available
     *
     * @return
     */
    public boolean canLoad() {
        // Without a table there is no parent component for the dialogs, so loading is refused.
        return getReportOverviewTable() != null;
    }

    /**
     * returns the report overview table to which this Action is applied
     *
     * @return
     */
    public abstract ReportOverviewTable getReportOverviewTable();

}
