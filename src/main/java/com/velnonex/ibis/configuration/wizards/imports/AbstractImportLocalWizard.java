/*
 * Imports workflows supplied by a subclass to the server. importLocal runs on a SwingWorker: it
 * serializes getWorkflows into a temporary workflow.xml, and importWorkflow packs that XML with a
 * generated module.xml into importWorkflowTmp.zip, which importDiagramZIPToServer uploads under
 * the type built by getFileType. Each step returns its result or exception as an Object instead of
 * throwing, and finished passes that object to showReport. showReport turns a report-flagged
 * VelnonexException into a WizardProtocol that is queued in reportList and shown through
 * ReportDialog, shows other exceptions as errors, and adds an I_Workflows result to the local
 * workflow tree under an unused name. The temporary workflow.xml and the import directory are
 * deleted in finally blocks, even when a step fails.
 */
package com.velnonex.ibis.configuration.wizards.imports;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Subclasses supply the workflows, the user or group name that goes into the upload type, and the
 * file named as affected in reports.
 */
public abstract class AbstractImportLocalWizard extends DefaultWizard {


    private static final long serialVersionUID = 5014369630646334876L;
    private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractImportLocalWizard.class);

    /**
     * Same values as the size getWizardSize returns, although that method writes the numbers as
     * literals.
     */
    public static final int DEFAULT_WIDTH = 525;
    public static final int DEFAULT_HEIGHT = 500;

    /**
     * Reports are queued by showReport(Object) and drained by showReport(); the field is
     * transient, so it is not serialized with the wizard.
     */
    private final transient List<WizardProtocol> reportList;

    public AbstractImportLocalWizard() {
        super(WizardMode.NEW);
        this.reportList = new ArrayList<WizardProtocol>();
    }

    /**
     * Writes the {@link I_Workflows} to a temporary file and imports them to the server
     */
    public void importLocal() {
        // construct does the file and server work; whatever it returns, a result or an exception,
        // is read back with get in finished.
        new SwingWorker(true) {
            @Override
            public Object construct() {
                File workflowXml = null;
                try {
                    // The fixed name workflow.xml in the user temp directory is written, parsed
                    // back into a dom4j Document and deleted in finally.
                    String tmp = WorkSpace.getDirectoryUserTmp();
                    workflowXml = new File(tmp,
                            "workflow.xml");
                    // getWorkflows may throw; like any other failure here, the exception becomes
                    // construct's return value.
                    I_Workflows workflows = getWorkflows();

                    DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
                    writer.write(workflows, workflowXml);

                    // The file is read back as a Document, so importWorkflow receives exactly what
                    // the writer produced.
                    return importWorkflow(XmlUtil.getDocument(workflowXml));
                }
                catch(Exception e) {
                    // Exceptions are returned rather than thrown so that showReport can turn a
                    // report-flagged VelnonexException into a report.
                    return e;
                }
                finally {
                    // workflowXml is null only if getDirectoryUserTmp threw before it was
                    // assigned; a failed delete, such as NoSuchFileException when the writer never
                    // created the file, is only logged.
                    try {
                        if(workflowXml != null) {
                            Files.delete(workflowXml.toPath());
                        }
                    }
                    catch (IOException e) {
                        TRACER.warn("Unable to Delete :" + e.getMessage());
                    }
                }

            }

            @Override
            public void finished() {
                showReport(this.get());
            }
        }.start();
    }


    /**
     * Lays out importDir/workflow/workflow.xml and importDir/module/module.xml, compresses the
     * directory into memory, writes the bytes to importWorkflowTmp.zip and uploads that zip.
     * Returns the upload result, or an IOException from a file step; other exception types
     * propagate, and importLocal catches them.
     */
    Object importWorkflow(Document workflow) {
        File importDir = null;
        try {
            String tmp = WorkSpace.getDirectoryUserTmp();
            importDir = new File(tmp, "importDir");
            importDir.mkdirs();

            File workflowDir = new File(importDir, "workflow");
            workflowDir.mkdirs();
            IBISFileHandler.writeXMLToFile(workflow,
                    workflowDir.getAbsolutePath() + File.separator + "workflow.xml",
                    true);

            
            File moduleDir = new File(importDir, "module");
            moduleDir.mkdirs();
            IBISFileHandler.writeXMLToFile(this.createModuleXml(),
                    moduleDir.getAbsolutePath() + File.separator + "module.xml",
                    true);

            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            IBISFileCompressor.compressDirectory(importDir, stream, true);
            byte[] returnValue = stream.toByteArray();

            // The zip sits beside importDir rather than inside it, so deleting importDir in
            // finally leaves the zip in place.
            File zipFile = new File(tmp, "importWorkflowTmp.zip");
            IBISFileHandler.writeBytesToFile(zipFile.getAbsolutePath(), returnValue);

            return importDiagramZIPToServer(zipFile);
        }
        catch(IOException e) {
            return e;
        }
        finally {
            // Runs after a failed upload as well; if getDirectoryUserTmp threw, importDir is still
            // null when this is called.
            FileUtil.deleteDirectory(importDir);
        }
    }

    /**
     * The module descriptor holds only an IBISWorkflow root element whose version attribute is
     * 3.2.
     */
    private Document createModuleXml() {
        Document moduleXml = DocumentHelper.createDocument();

        Element root = moduleXml.addElement("IBISWorkflow");
        root.addAttribute("version", "3.2");

        return moduleXml;
    }

    /**
     * Returns an VelnonexException "FileNotFound" if the zip is absent, the caught exception on
     * failure, and null otherwise. This includes the case where no client instance is available
     * and nothing is uploaded.
     */
    private Object importDiagramZIPToServer(File file) {
        if (file == null || !file.exists()) {
            return new VelnonexException("FileNotFound");
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            if (client != null) {
                // The upload is sent under the zip's own name, importWorkflowTmp.zip on
                // importLocal's path, and is tagged with the string from getFileType.
                client.uploadFile(CurrentUser.getName(), file.getName(),
                        getFileType(), fis);
            }
        } catch (Exception e) {
            return e;
        } finally {
            // The stream is closed and server events are fetched and processed in finally, so the
            // tree refresh also runs after a failed upload.
            FileUtil.close(fis);
            // Wait that the server refresh the tree
            IBISEventWorkerThread.getInstance()
                    .getEventsImmediately();
            IBISEventWorkerThread.getInstance()
                    .processServerEventsSynchronously();
        }
        return null;
    }


    /**
     * Shows the {@link WizardProtocol} report
     *
     * @param result
     */
    protected void showReport(Object result) {
        // Null is what a successful upload returns, and also what an upload with no client
        // returns, so nothing is shown.
        if (result == null) {
            return;
        }
        try {
            WizardProtocol report = getReport(result);
            if (report == null) {
                // A non-report exception is logged and shown as an import error. Any non-null
                // result that is neither an exception nor I_Workflows is ignored.
                if (result instanceof Exception) {
                    TRACER.error("Could not import diagram to server tree.", (Exception) result);
                    IBISMessage.getInstance().showErrorByKey("InternalErrorImport", (Exception) result);
                    return;
                }
                if (result instanceof I_Workflows) {
                    addWorkflowsToLocalTree((I_Workflows) result);
                }
            } else {
                // The new report is queued, and then showReport() flushes the whole queue at once.
                this.reportList.add(report);
                showReport();
            }
        } catch (Exception ex) {
            TRACER.error("showReport()", ex);
            IBISMessage.getInstance().showErrorByKey("InternalErrorImport", ex);
        }
    }

    protected WizardProtocol getReport(Object result) throws Exception {
        // Only an VelnonexException that WizardProtocol marks as a report yields a report. The
        // affected file is set only when getFileToImport is non-null.
        if (result instanceof VelnonexException) {
            VelnonexException ex = (VelnonexException) result;
            if (WizardProtocol.isReport(ex)) {
                WizardProtocol report = new WizardProtocol(ex);

                if (this.getFileToImport() != null)
                    report.setAffectedFile(this.getFileToImport().getAbsolutePath());
                report.setReportDate(new Date());
                report.setUser(CurrentUser.getName());

                return report;
            }
        }

        return null;
    }

    /**
     * shows the wizard report if
     * wanted
     */
    public void showReport() {
        // The early return opens the dialog only when there are reports to show.
        if (this.reportList.isEmpty()) {
            return;
        }

        for (WizardProtocol report : this.reportList) {
            ReportDialog.addReport(report);
        }
        // Clearing the list after handing the reports to ReportDialog stops them being added again
        // on the next call.
        this.reportList.clear();

        ReportDialog.openDialog();
    }

    private void addWorkflowsToLocalTree(I_Workflows workflows) {
        // An empty workflow set is treated as a failed import.
        if (workflows.getWorkflows().isEmpty()) {
            IBISMessage.getInstance().showErrorByKey("InternalErrorImport");
            return;
        }

        WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
        for (I_Workflow wf : workflows.getWorkflows()) {
            try {
                // Example: if a workflow named Order already exists locally, it becomes Order.1;
                // if Order.1 also exists on the server, it becomes Order.1.1.
                while (BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(wf.getName()) != null ||
                        BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(wf.getName()) != null ||
                        ServerWorkflows.existsOnServer(wf.getName())
                        ) {
                    // append ".1" until the name is unused locally and on the server
                    wf.setName(wf.getName() + ".1");
                }

                // The node is added under the current user's name and then passed to showTreeNode
                // and showWorkflow.
                WorkflowTreeNode localWorkflowTreeNode = workflowPanel.getLocalWorkflowTree()
                        .addWorkflowNode(CurrentUser.getName(), "", wf);

                workflowPanel.getLocalWorkflowTree().showTreeNode(localWorkflowTreeNode);

                workflowPanel.showWorkflow(localWorkflowTreeNode, false, true, true, null);
            }
            catch (VelnonexException e) {
                TRACER.error("importLocal()", e);
                IBISMessage.getInstance().showErrorStackTrace(this,
                        "Create workflow " + wf.getName() + " failed!",
                        e);
            }

        }

    }

    public String getFileType() {
        return "workflow_import@@@" + this.getUserOrGroupName()
                + "###" + CurrentUser.getClientUID();
    }

    /**
     * Supplies the part of the upload type between @@@ and ###.
     */
    public abstract String getUserOrGroupName();

    @Override
    public Dimension getWizardSize() {
        return new Dimension(525, 500);
    }


    @Override
    protected boolean isContentChanged() {
        return false;
    }

    /**
     * Called from importLocal's construct; any exception it throws becomes the result that is
     * passed to showReport.
     */
    protected abstract I_Workflows getWorkflows() throws Exception;

    /**
     * getReport uses this only to set the affected file path, and skips that step when it returns
     * null.
     */
    public abstract File getFileToImport();
}
