/*
 * Wizard step that lets the user pick a script language from the JSR-223 engines that
 * ScriptEngineManager finds, and stores the choice in the module model under ScriptLanguage.
 * initializePanel fills the combo box from the engine factories and lays out the labels. Each
 * change of selection looks the engine up again and shows its language version, engine name and
 * engine version. When editing, prepareComponents restores the saved language, and savePanel
 * writes the current selection back. The combo box exists only after initializePanel, so
 * prepareComponents and savePanel rely on it having run first.
 */
package com.velnonex.ibis.plugins.scripting;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ScriptingWizardPanel extends ModuleEditorWizardBasePanel {

    private IBISJComboBox languageComboBox;

    /**
     * Set by languageChanged and left unchanged when no engine matches the selection.
     */
    JLabel languageVersionLabel = new JLabel();
    JLabel engineNameVersionLabel = new JLabel();

    static IBISTracer Tracer = IBISTracer.getTracer(ScriptingWizardPanel.class);

    public ScriptingWizardPanel() {
        setTitle(getLangString("ScriptingPanelTitle"));
        setDescription(getLangString("ScriptingPanelInfoText"));
    }

    @Override
    public void initializePanel() {
        try {
            JLabel languageLabel = new JLabel(getLangString("ScriptingLanguage"));
            JLabel languageVersionDescLabel = new JLabel(getLangString("ScriptingLanguageVersion"));
            JLabel engineNameVersionDescLabel = new JLabel(getLangString("ScriptingEngine"));

            languageComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Language");

            ScriptEngineManager mgr = new ScriptEngineManager();
            // One entry per engine factory, so two engines for the same language add the same name
            // twice.
            List<ScriptEngineFactory> engines = mgr.getEngineFactories();
            for (ScriptEngineFactory engine : engines) {
                languageComboBox.addItem(engine.getLanguageName());
            }

            languageComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    languageChanged();
                }
            });

            JPanel panel = new JPanel();
            panel.setLayout(new PropertyLayout());
            panel.add(languageLabel);
            panel.add(languageComboBox);

            panel.add(languageVersionDescLabel);
            panel.add(languageVersionLabel);

            panel.add(engineNameVersionDescLabel);
            panel.add(engineNameVersionLabel);

            add(panel);

            // Run once after building so the labels describe the initially selected item before
            // any user change fires the listener.
            languageChanged();
        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    private void languageChanged() {
        // With no engines the selection is null, no factory matches, and the labels stay empty.
        ScriptEngineFactory engine = getEngineByLanguage((String) languageComboBox.getSelectedItem());
        if (engine != null) {
            languageVersionLabel.setText(engine.getLanguageVersion());
            engineNameVersionLabel.setText(engine.getEngineName() + ", " + engine.getEngineVersion());
        }
    }

    /**
     * Builds a fresh ScriptEngineManager on each call and returns the first factory whose language
     * name equals the argument ignoring case, or null when none matches or the argument is null.
     */
    private ScriptEngineFactory getEngineByLanguage(String language) {
        ScriptEngineManager mgr = new ScriptEngineManager();
        List<ScriptEngineFactory> engines = mgr.getEngineFactories();
        for (ScriptEngineFactory engine : engines) {
            if (engine.getLanguageName().equalsIgnoreCase(language)) {
                return engine;
            }
        }
        return null;
    }

    @Override
    public void prepareComponents() {
        try {
            // A new module has nothing stored yet, so the combo box keeps its first item.
            if (isModeNew()) {
                return;
            }
            // Reads the same key that savePanel writes; a module without it yields an empty
            // string.
            String language = getModel().getProperty("ScriptLanguage", "");
            languageComboBox.setSelectedItem(language);
        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    @Override
    public void savePanel() {
        Tracer.log("savePanel()");
        getModel().setProperty("ScriptLanguage", (String) languageComboBox.getSelectedItem());
    }
}
