/*
 * First wizard page, offering three mutually exclusive radio buttons that pick which page comes
 * next. "Choose library" routes to the library page, "interaction spec class" to the class page,
 * and "No factory class" skips straight to the record page. Every click re-runs setNextPanel, so
 * the route always follows the latest choice. Each time the page is prepared it clears the
 * lib_name property, and the page itself saves nothing.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.jca.JCAConnectorClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class JCAExplorerWizardPanel extends DefaultWizardBasePanel {

    /**
     * These three fields are read by setNextPanel, so it must not run before initializePanel has
     * created the buttons.
     */
    private IBISJRadioButton rBtnChooseLib = null;
    private IBISJRadioButton rBtnNoFactoryClass;
    private IBISJRadioButton rBtnChooseFactoryClass;

    public JCAExplorerWizardPanel(String title) {
        setTitle(title);
    }

    @Override
    public String getDescription() {
        return JCAConnectorClient.getLangString("JCAExplorerWizardPanelDescription");
    }

    @Override
    protected void initializePanel() {
        final JPanel panel = new JPanel(new PropertyLayout(5, 5));

        rBtnChooseLib = IBISComponentFactory.createRadioButton(JCAConnectorClient
                .getLangString("JCAExplorerWizardPanelBtnChooseLib")).withName("ChooseLib");
        // Each button re-points the sequence on click rather than waiting for Next, so the route
        // reflects the latest selection.
        rBtnChooseLib.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setNextPanel();
            }
        });
        // Selecting a button from code fires no ActionEvent, so the listener above does not run
        // for this default.
        rBtnChooseLib.setSelected(true);

        rBtnChooseFactoryClass = IBISComponentFactory.createRadioButton(
                JCAConnectorClient.getLangString("JCAExplorerWizardPanelBtnChooseInteractionSpecClass")).withName(
                "ChooseClass");
        rBtnChooseFactoryClass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setNextPanel();
            }
        });

        rBtnNoFactoryClass = IBISComponentFactory.createRadioButton("No factory class")
                .withName("NoClass");
        rBtnNoFactoryClass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setNextPanel();
            }
        });

        // Grouping lets only one button be selected at a time, so at most one branch of
        // setNextPanel applies.
        final ButtonGroup btnGroup = new ButtonGroup();
        btnGroup.add(rBtnChooseLib);
        btnGroup.add(rBtnChooseFactoryClass);
        btnGroup.add(rBtnNoFactoryClass);

        panel.add(rBtnChooseLib, "FullRow");
        panel.add(rBtnChooseFactoryClass, "FullRow");
        panel.add(rBtnNoFactoryClass, "FullRow");

        this.addCentered(panel);
    }

    @Override
    protected void prepareComponents() {
        // Clears lib_name every time the page is prepared, so a library chosen on an earlier pass
        // does not carry forward.
        getModel().setProperty("lib_name", "");
    }

    @Override
    public void savePanel() {
    }

    @Override
    protected void setNextPanel() {
        // Every route uses INTRO_PANEL as its source. Which target it gets depends only on the
        // selected button, for example "No factory class" routes to CHOOSE_RECORD_PANEL.
        if (rBtnChooseLib.isSelected()) {
            getSequenceManager().setNext(JCAExplorerWizard.INTRO_PANEL, JCAExplorerWizard.CHOOSE_JCA_LIB);
        } else if (rBtnChooseFactoryClass.isSelected()) {
            getSequenceManager().setNext(JCAExplorerWizard.INTRO_PANEL,
                    JCAExplorerWizard.CHOOSE_JCA_INTERACTION_SPEC_CLASS);
        } else if (rBtnNoFactoryClass.isSelected()) {
            getSequenceManager().setNext(JCAExplorerWizard.INTRO_PANEL, JCAExplorerWizard.CHOOSE_RECORD_PANEL);
        }
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }
}
