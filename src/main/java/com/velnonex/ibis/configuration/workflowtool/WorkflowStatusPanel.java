/*
 * Shows the current workflow's name, version and mode in a status strip, as three groups aligned
 * left, center and right. The constructor fills the labels from a default-constructed
 * WorkflowStatus and then registers the panel with ObservationManager under
 * WORKFLOW_STATUS_PANEL_UPDATE_PROPERTY_NAME. From then on, eventOccurred takes any WorkflowStatus
 * published under that subject and passes it to setWorkflowStatus on the Swing event thread. The
 * three label fields are built once and only have their text replaced.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WorkflowStatusPanel extends IBISJPanel implements ObservationObserver
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowStatusPanel.class);

    /**
     * Subject string that publishers pass to ObservationManager to update this panel; events under
     * any other subject are ignored.
     */
    public static final String WORKFLOW_STATUS_PANEL_UPDATE_PROPERTY_NAME = "workflow_status_panel_update_property";

    private final IBISJLabel workflowNameField = new IBISJLabel();
    private final IBISJLabel workflowVersionField = new IBISJLabel();
    private final IBISJLabel modeField = new IBISJLabel();

    public WorkflowStatusPanel()
    {
        super(new BorderLayout());
        this.add(createStatusPanel(), BorderLayout.CENTER);
        // Gives the labels initial text before registration, so the panel never shows empty fields
        // while waiting for the first event.
        setWorkflowStatus(new WorkflowStatus());
        ObservationManager.register(WORKFLOW_STATUS_PANEL_UPDATE_PROPERTY_NAME, this);
    }

    private JPanel createStatusPanel()
    {
        IBISJPanel statusPanel = new IBISJPanel(new BorderLayout(5, 2))
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // Draws a one-pixel line in a darker shade of the background along the top edge,
                // after the normal painting, to separate the strip from the content above it.
                g.setColor(this.getBackground().darker());
                g.drawLine(0, 0, this.getWidth(), 0);
            }
        };
        statusPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        statusPanel.add(createWorkflowNamePanel(), BorderLayout.WEST);
        statusPanel.add(createVersionPanel(), BorderLayout.CENTER);
        statusPanel.add(createModePanel(), BorderLayout.EAST);
        return statusPanel;
    }

    private Component createWorkflowNamePanel()
    {
        IBISJPanel workflowNamePanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        workflowNamePanel.add(new JLabel(BasePanel.getLangString("WorkflowStatusPanelWorkflow")));
        workflowNamePanel.add(workflowNameField);
        return workflowNamePanel;
    }

    private Component createVersionPanel()
    {
        IBISJPanel versionPanel = new IBISJPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        versionPanel.add(new JLabel(BasePanel.getLangString("WorkflowStatusPanelVersion")));
        versionPanel.add(workflowVersionField);
        return versionPanel;
    }

    private Component createModePanel()
    {
        IBISJPanel modePanel = new IBISJPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        modePanel.add(new JLabel(BasePanel.getLangString("WorkflowStatusPanelMode")));
        modePanel.add(modeField);
        return modePanel;
    }

    private void setWorkflowStatus(WorkflowStatus workflowStatus)
    {
        TRACER.debug("setWorkflowStatus(workflowStatus=" + workflowStatus + ")");
        this.workflowNameField.setText(getWorkflowName(workflowStatus));
        this.workflowVersionField.setText(getWorkflowVersion(workflowStatus));
        // Mode text and watch-mode info are joined with no separator, so any spacing has to come
        // from getWatchModeInfo itself.
        this.modeField.setText(workflowStatus.getWorkflowMode().getText() + workflowStatus.getWatchModeInfo());
    }

    private String getWorkflowName(WorkflowStatus workflowStatus)
    {
        String workflowName = workflowStatus.getWorkflowName();
        // A name that StringUtil.isNotSet rejects is replaced by the localized no-workflow text,
        // so the field is never left blank.
        return StringUtil.isNotSet(workflowName) ? BasePanel.getLangString("WorkflowStatusPanelNoWorkflow") : workflowName;
    }

    private String getWorkflowVersion(WorkflowStatus workflowStatus)
    {
        StringBuilder result = new StringBuilder();
        // The tag goes in parentheses after the version only when it is set. For example, version
        // 3 with tag "release" gives "3 (release)", and with no tag just "3".
        result.append(workflowStatus.getWorkflowVersion());
        String workflowTagName = workflowStatus.getWorkflowTagname();
        if (StringUtil.isSet(workflowTagName))
        {
            result.append(" (").append(workflowTagName).append(")");
        }
        return result.toString();
    }

    @Override
    public void eventOccurred(String subject, Object object)
    {
        // Events under other subjects, and payloads that are not a WorkflowStatus (null included,
        // since instanceof fails), are dropped without any update.
        if (WORKFLOW_STATUS_PANEL_UPDATE_PROPERTY_NAME.equals(subject))
        {
            if (object instanceof WorkflowStatus)
            {
                final WorkflowStatus workflowStatus = (WorkflowStatus) object;
                // Swing labels must be changed on the event dispatch thread. On that thread the
                // update runs at once; from any other thread it is queued with invokeLater and
                // appears later.
                if (SwingUtilities.isEventDispatchThread())
                {
                    setWorkflowStatus(workflowStatus);
                }
                else
                {
                    SwingUtilities.invokeLater(() -> setWorkflowStatus(workflowStatus));
                }
            }
        }
    }
}
