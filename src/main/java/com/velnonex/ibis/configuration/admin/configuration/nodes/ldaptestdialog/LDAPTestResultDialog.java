/*
 * Swing dialog that shows LDAP test results in an LDAPTestResultPanel inside a scroll pane, with
 * an OK button below that disposes the dialog. The constructor either lets the panel run the user
 * test right away or hands a given result to the panel, which places it on the tab matching its
 * type.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJDialog;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LDAPTestResultDialog extends IBISJDialog {
    
    /**
     * The type decides which tab of the panel receives a result.
     */
    public static enum LDAPTestType { roleResult, userResult };
    
    public static final String COMPONENT_NAME = "ldaptTestResultDialog";
       
    private static final long serialVersionUID = 1L;
    
    private LDAPTestResultPanel ldapTestResultPanel;
    
    public LDAPTestResultDialog() throws VelnonexException {
        this(null);
    }
    
    /**
     * Without a result, the panel runs the user test at once, and any VelnonexException it throws
     * leaves this constructor. With a result, it is only displayed and no test runs.
     */
    public LDAPTestResultDialog(LDAPTestResult result) throws VelnonexException {
        super(BasePanel.myIBISConfigurationSuite == null ? null : BasePanel.myIBISConfigurationSuite);
        setTitle(BasePanel.getLangString("ProcessUserLDAPTestConnection"));
        setName(COMPONENT_NAME);
        initComponents();
        
        if (result == null) {
            ldapTestResultPanel.reloadPanel();
        } else {
            setLDAPTestResult(result);
        }
    }
    
    private void initComponents() {
        
        ldapTestResultPanel = new LDAPTestResultPanel();
        
        JPanel jp = new IBISJPanel(new GridBagLayout());
        
        // The weights, 1.0 for the results row and 0.1 for the button row below, give nearly all
        // extra height to the scrolling results.
        jp.add(new JScrollPane(ldapTestResultPanel), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.ABOVE_BASELINE_LEADING, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        IBISJButton okButton = new IBISJButton(new AbstractToolsetAction("OK") {
            public void perform(ActionEvent event) throws VelnonexException {
                LDAPTestResultDialog.this.dispose();
            }});
        okButton.setName("ldaptTestResultDialog.okButton");
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // Anchored at the trailing end with no fill, so the button keeps its own size at the end
        // of its row.
        buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.ABOVE_BASELINE_TRAILING, GridBagConstraints.NONE, new Insets(5,10,5,10), 0, 0));

        jp.add(buttonPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.1, GridBagConstraints.ABOVE_BASELINE_LEADING, GridBagConstraints.BOTH, new Insets(0,5,0,5), 0, 0));
        setContentPane(jp);
    }

    /**
     * Does nothing for a result whose type is null, and that includes any result without a map.
     */
    public void setLDAPTestResult(LDAPTestResult theResult) {
        ldapTestResultPanel.setLDAPTestResult(theResult);
    }

    /**
     * Always reports the constant, whatever setName was last given.
     */
    @Override
    public String getName() {
        return COMPONENT_NAME;
    }
    
}
