/*
 * Repository view that lists BPM rule objects, restricting its tree to the RepositoryRule type. It
 * adds a rule detail tab and a usage tab to the base panel and two add-buttons to the table
 * toolbar. It also keeps the overview table in step with repository events: insertions append a
 * row, removals delete it, and refreshes re-read a renamed or moved rule from the server. Detail
 * refreshes go to the usage panel when its tab is showing, otherwise to the base class.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class BpmRulesRepositoryObjectsPanel extends AbstractRepositoryFilterPanel {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRulesRepositoryObjectsPanel.class);

    /**
     * isUsageTabSelected compares the selected tab against this index, so it must equal the
     * position the usage tab ends up at after the base class and addAdditionalDetailTabContent
     * have added their tabs.
     */
    private static final int TAB_INDEX_USAGE = 2;

    private final RepositoryFilter filter;

    /**
     * Set by createDetailTabContent and createUsageTabPanel when the base class builds the tabs;
     * these fields are null before then.
     */
    protected RuleDetailPanel ruleDetailPanel;

    protected RuleUsagePanel ruleUsagePanel;

    public BpmRulesRepositoryObjectsPanel() {
        super();

        filter = RepositoryFilter.createTypeFilter("RepositoryRule");
    }

    public BpmRulesRepositoryObjectsPanel(boolean isRepositoryInSplitPanel) {
        super(isRepositoryInSplitPanel);

        filter = RepositoryFilter.createTypeFilter("RepositoryRule");
    }

    @Override
    protected void addAdditionalDetailTabContent() {
        final AbstractTabPanel usageTabPanel = createUsageTabPanel();
        usageTabPanel.setBackground(Colors.backgroundColor);
        addDetailPanelTab(BasePanel.getLangString("Repository.businessRules.usagePanel.title"), usageTabPanel);
    }

    private AbstractTabPanel createUsageTabPanel() {
        ruleUsagePanel = new RuleUsagePanel(this);
        return ruleUsagePanel;
    }

    private boolean isUsageTabSelected() {
        return fDetailsTabbedPane.getSelectedIndex() == TAB_INDEX_USAGE;
    }

    @Override
    protected AbstractTabPanel createDetailTabContent() {
        ruleDetailPanel = new RuleDetailPanel(this);
        return ruleDetailPanel;
    }

    @Override
    protected void appendToTableToolbar(final IBISJToolBar toolbar) {
        // The buttons are inserted at toolbar positions 1 and 2. The cast relies on
        // createOverviewTable returning a BpmRulesTable.
        toolbar.add(ComponentUtils.createButton(((BpmRulesTable) getOverviewTable()).getAddRuleInstanceAction(), "AddRuleInstance"), 1);
        toolbar.add(ComponentUtils.createButton(((BpmRulesTable) getOverviewTable()).getAddRuleSetAction(), "AddRuleSet"), 2);
    }

    @Override
    protected AbstractRepositoryFilterTable createOverviewTable() {
        return new BpmRulesTable(new BpmRulesTableModel());
    }

    @Override
    public RepositoryFilter getTreeFilter() {
        return filter;
    }

    @Override
    public void insertRepositoryObject(final RepositoryObject repositoryObject) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertRepositoryObject(repositoryObject=" + repositoryObject + ")");
        }

        // if the current folder isn't focused, do nothing
        if (getCurrentRepositoryTreeNode() == null) {
            return;
        }

        if (repositoryObject instanceof RepositoryRule) {

            BpmRule bpmRule = null;
            // tagName is always null here, so the rule is loaded with a null tag.
            String tagName = null;

            try {
                bpmRule = BpmRuleAccess.getInstance().get(repositoryObject, tagName);
            } catch(VelnonexException e) {
                // A load failure is only logged, and bpmRule stays null, so no row is appended.
                Tracer.error(e);
            }

            if (bpmRule != null) {
                getOverviewTable().getTM().appendRow(bpmRule);
            }
        }
    }

    private boolean isCurrentlySelected(RepositoryObject repositoryObject) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("isCurrentlySelected(repositoryObject=" + repositoryObject + ")");
        }

        // With nothing selected the lookup is skipped. An object with no row gives index -1, which
        // counts as not selected.
        if (getOverviewTable().getSelectedRows().length > 0) {
            final int rowIdx = getOverviewTable().getTM().getRowIndex(repositoryObject);

            if (rowIdx >= 0) {
                return getOverviewTable().isRowSelected(rowIdx);
            }
        }
        return false;
    }

    @Override
    public void removeRepositoryObject(final RepositoryObject repositoryObject) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("removeRepositoryObject(repositoryObject=" + repositoryObject + ")");
        }

        // Selection is checked before deletion because the row index is gone afterwards. A
        // selected rule's versions view is cleared by passing null.
        if (isCurrentlySelected(repositoryObject)) {
            refreshVersions(null);
        }

        final int rowIdx = getOverviewTable().getTM().getRowIndex(repositoryObject);
        if (rowIdx >= 0) {
            getOverviewTable().getTM().deleteRows(new int[] {rowIdx});
        }
    }

    @Override
    public void selectFirstEntry() {
        if (getOverviewTable().getRowCount() > 0) {
            getOverviewTable().setSelectedRow(0, true);
        }
    }

    @Override
    public void refreshRepositoryObject(final Path oldRepositoryPath, Path newRepositoryPath, String clientId)
            throws VelnonexException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("refreshRepositoryObject()");
        }

        // if the current folder isn't focused, do nothing
        if (getCurrentRepositoryTreeNode() == null) {
            return;
        }

        BpmRule existingBpmRule = null;
        // Rows are matched by comparing their path string with the old path, and the first match
        // wins. A moved or renamed rule is found under its former location this way.
        final List<?> bpmRules = ((BpmRulesTableModel) getOverviewTable().getBaseTableModel()).getRows();
        for (Object bpmRuleObject : bpmRules) {
            BpmRule bpmRule = (BpmRule) bpmRuleObject;
            if (bpmRule.getRepositoryObject().getPath().equals(oldRepositoryPath.toString())) {
                existingBpmRule = bpmRule;
                break;
            }
        }

        if (existingBpmRule != null) {
            final RepositoryClient client =
                    new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                            CurrentUser.getUsedAdditionalUserGroup());

            // The object is fetched from the new path, so a rename or move picks up the object at
            // its new location.
            RepositoryObject updatedRepositoryObject = client.getObject(newRepositoryPath.toString());

            if (updatedRepositoryObject instanceof RepositoryRule) {
                // The existing row object is updated in place, which keeps its identity, so
                // getRowIdx can still find it below.
                existingBpmRule.updateFromRepositoryObject((RepositoryRule) updatedRepositoryObject);

                int rowIdx = getOverviewTable().getTM().getRowIdx(existingBpmRule);

                if (rowIdx >= 0) {
                    // Refresh the affected row.
                    getOverviewTable().getTM().fireTableRowsUpdated(rowIdx, rowIdx);

                    // Details and versions are reloaded only when the refreshed row is the single
                    // selected one, so other selections are left undisturbed.
                    if (getOverviewTable().getSelectedRow() == rowIdx) {
                        refreshDetails(updatedRepositoryObject);
                        refreshVersions(updatedRepositoryObject);
                    }
                }
            } else {
                // A non-rule object at the new path leaves the old row's data unchanged.
                Tracer.warn("cannot refresh BPM rule at " + oldRepositoryPath + ": Not a RepositoryRule");
            }
        }
    }

    @Override
    public void refreshDetails(final RepositoryObject repositoryObject) {
        // Table action states are recomputed on every detail refresh, including the usage-tab
        // path.
        getOverviewTable().setTableActionsEnabled();

        if (isUsageTabSelected()) {
            ruleUsagePanel.reloadTab(repositoryObject);
        } else {
            super.refreshDetails(repositoryObject);
        }
    }

    public boolean isDirectorySelected() {
        // True only when the focused tree node exists and its repository path is non-empty.
        return StringUtil.isSet(getCurrentDirectoryRepositoryPath());
    }

    private String getCurrentDirectoryRepositoryPath() {
        return getCurrentRepositoryTreeNode() == null ? null : getCurrentRepositoryTreeNode().getRepositoryPath();
    }

    public BpmRule getSelectedBpmRule() {
        return ((BpmRulesTableModel) getOverviewTable().getBaseTableModel()).getRow(getOverviewTable().getSelectedRow());
    }

    @Override
    public String getTitle() {
        return BasePanel.getLangString("Repository.View.BusinessRule");
    }

    public boolean hasWritableRights() {
        // Both the table's write rights and the bpm_rules_manage_in_toolset use right are
        // required; either one missing gives false.
        return getOverviewTable().hasWritableRights() && CurrentUser.hasUseRight("bpm_rules_manage_in_toolset");
    }

    @Override
    public RepositoryObject createNewRepositoryObject(String fileName) {
        // New rule files get UTF-8 encoding and a fixed description, and they are not anonymously
        // readable.
        RepositoryRule file = new RepositoryRule(fileName);
        file.setContentEncoding("UTF-8");
        file.setDescription("BPM rule file");
        file.setAnonymousReadable(false);

        return file;

    }
}
