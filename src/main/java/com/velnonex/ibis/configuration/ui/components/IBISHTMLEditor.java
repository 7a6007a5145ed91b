/*
 * Wraps a rich-text HTML component and a plain-text source area that edit the same content.
 * Nothing is laid out until setEditable is called. In editable mode the two views sit on bottom
 * tabs: index 0 holds the rich editor with its toolbar, and index 1 holds the source. Switching
 * tabs copies the content across. In read-only mode only the rich editor is shown, in a scroll
 * pane. setText loads both views at once, while getHTML reads whichever view the selected tab
 * shows.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.HTMLEditorKit;

public class IBISHTMLEditor
    extends JPanel
    implements I_IBISComponent
{
    private String componentName = "";
    /**
     * Null until setEditable(true) builds the tabs; getHTML treats null the same as the rich-text
     * tab being selected.
     */
    private IBISJTabbedPane tabbedPane;
    private final IBISJTextArea sourceEditor =
        IBISComponentFactory.createTextArea().withName("Default");
    private final IBISHTMLComponent htmlEditor;

    public IBISHTMLEditor()
    {
        super();
        sourceEditor.setLineWrap(false);
        sourceEditor.setWrapStyleWord(false);

        this.htmlEditor =
            IBISComponentFactory.createHTMLComponent().withName("Default");
    }

    public String getComponentName()
    {
        return this.componentName;
    }

    /**
     * Propagates the name to both child editors with distinct prefixes, e.g. "Body" gives
     * "HtmlSource.Body" and "Html.Body".
     */
    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
        this.sourceEditor.setComponentName("HtmlSource." + componentName);
        this.htmlEditor.setComponentName("Html." + componentName);
    }

    /**
     * An explicitly set Swing name wins; otherwise, e.g. component name "Body" under a parent
     * named "Form" gives "Form.Body.HTMLEditor", and with no parent gives "null.Body.HTMLEditor".
     */
    public String getName()
    {
        return StringUtil.isSet(super.getName()) ? super.getName()
            : ((this.getParent() != null ? this.getParent().getName() : "null") + "."
                + this.getComponentName() + ".HTMLEditor");
    }

    public String getHTML()
    {
        String html = "";
        // Any tab other than index 0 means the source view is showing, so its raw text is returned
        // without first being copied back into the rich editor.
        if (tabbedPane != null && tabbedPane.getSelectedIndex() != 0)
        {
            html = sourceEditor.getText();
        }
        else
        {
            html = htmlEditor.getHTMLTextData();
        }

        return html;
    }

    public boolean isEditable()
    {
        return htmlEditor.isEditable();
    }

    public void setEditable(final boolean editable)
    {
        htmlEditor.setEditable(editable);

        // The panel is rebuilt from scratch on every call, so each call with editable true creates
        // a new tabbed pane and a new listener.
        removeAll();
        setLayout(new BorderLayout());
        if (editable)
        {
            JPanel editorPanel = new JPanel(new BorderLayout());
            editorPanel.add(htmlEditor.getToolBar(), BorderLayout.NORTH);
            editorPanel.add(ScrollPaneFactory.createStrippedScrollPane(htmlEditor), BorderLayout.CENTER);

            tabbedPane = IBISComponentFactory.createTabbedPane(SwingConstants.BOTTOM).withName("Editors");
            tabbedPane.addTab(BasePanel.getLangString("HTMLEditor.tab.html"),
                null, editorPanel);

            tabbedPane.addTab(BasePanel.getLangString("HTMLEditor.tab.source"),
                null, ScrollPaneFactory.createStrippedScrollPane(sourceEditor));
            add(tabbedPane, BorderLayout.CENTER);
            tabbedPane.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    if (e.getSource() instanceof IBISJTabbedPane)
                    {
                        IBISJTabbedPane tabbedPane = (IBISJTabbedPane) e.getSource();
                        // Entering the source tab refreshes it from the rich editor's trimmed body
                        // content; leaving it pushes the source text back into the rich editor, so
                        // edits in either view carry over on a tab switch.
                        if (tabbedPane.getSelectedIndex() == 1)
                        {
                            String htmlBodyContent = IBISHTMLComponent
                                .extractStandardParagraph(IBISHTMLComponent.extractHTMLBody(
                                    htmlEditor.getHTMLTextData()).trim());
                            sourceEditor.setText(htmlBodyContent);

                            int oldCaretPosition = sourceEditor.getCaretPosition();
                            sourceEditor.setCaretPosition(oldCaretPosition);
                        }
                        else
                        {
                            htmlEditor.setText(sourceEditor.getText());

                            int oldCaretPosition = htmlEditor.getCaretPosition();
                            htmlEditor.setCaretPosition(oldCaretPosition);
                        }
                    }
                }
            });
        }
        else
        {
            // Read-only mode has no toolbar and no source tab; the tabbedPane field keeps any
            // value from an earlier editable call.
            add(new JScrollPane(htmlEditor), BorderLayout.CENTER);
        }
    }

    /**
     * Loads both views so they agree whichever tab is open: the rich editor gets the full text,
     * and the source view gets only the trimmed body passed through extractStandardParagraph.
     */
    public void setText(String text)
    {
        htmlEditor.setText(text);
        String htmlBodyContent =
            IBISHTMLComponent.extractStandardParagraph(IBISHTMLComponent.extractHTMLBody(text).trim());

        sourceEditor.setText(htmlBodyContent);
    }

    /**
     * Always reads the rich editor, unlike getHTML, which follows the selected tab.
     */
    public String getText()
    {
        return htmlEditor.getText();
    }

    public void setCaretPosition(int pos)
    {
        htmlEditor.setCaretPosition(pos);
    }

    public static String asPlainText(String htmlFragment)
    {
        return IBISHTMLComponent.asPlainText(htmlFragment);
    }

    public void clearHTMLComponent()
    {
        // Installing a new HTMLEditorKit gives the rich editor a fresh document; the source view
        // is left as it was.
        htmlEditor.setEditorKit(new HTMLEditorKit());
    }
}
