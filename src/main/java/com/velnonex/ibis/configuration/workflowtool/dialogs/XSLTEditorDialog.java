/*
 * Hosts an XSLT mapper panel and its toolbar in a frame that can be modal or non-modal. Each
 * constructor creates the panel and then calls init, which lays out the window, installs the panel
 * into the root pane and registers for the "TOOLSET_DESTRUCTOR" message. Callers load the script,
 * source and target documents and the variable table through setData. They read the edited script
 * back as XML text or as the set of its param names. closeDialog destroys the mapper panel and
 * unregisters the observer, which balances the registration made in init.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanelWithToolbar;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.dom4j.Document;
import org.dom4j.Element;

public class XSLTEditorDialog extends AbstractFrame implements ObservationObserver {
	private static final long serialVersionUID = 1L;
	/**
	 * The panel is assigned before init runs in every constructor, because buildDialog and
	 * installInParentComponent both read it; it is transient, so serialization skips it.
	 */
	private final transient XsltMapperPanelWithToolbar xsltMapperPanelWithToolbar;

    /**
     * A Frame owner gives a modal editor with undo and redo enabled.
     */
    public XSLTEditorDialog(Frame parent, String transformerFactory) {
		this(parent, transformerFactory, false, true);
	}
    /**
     * A Component owner gives a non-modal editor with undo and redo enabled.
     */
    public XSLTEditorDialog(Component parent, String transformerFactory) {
		this(parent, transformerFactory, false, false);
	}
    public XSLTEditorDialog(Frame parent, String transformerFactory, boolean disableUndoRedo, boolean isModal) {
		super(parent, isModal, false, true);
		this.xsltMapperPanelWithToolbar = new XsltMapperPanelWithToolbar(transformerFactory, disableUndoRedo);
		init();
	}
    /**
     * The cast selects the Component overload; without it the call would resolve to this same
     * constructor.
     */
    public XSLTEditorDialog(Dialog parent, String transformerFactory, boolean disableUndoRedo, boolean isModal) {
    	this((Component)parent, transformerFactory, disableUndoRedo, isModal);
    }
    public XSLTEditorDialog(Component parent, String transformerFactory, boolean disableUndoRedo, boolean isModal) {
		super(parent, isModal);
		this.xsltMapperPanelWithToolbar = new XsltMapperPanelWithToolbar(transformerFactory, disableUndoRedo);
		init();
	}

	/**
	 * Order matters: the window is built before the panel is installed into the root pane, and
	 * registration comes last.
	 */
	private void init() {
		setPersistableDialogBounds(new DialogBounds(com.velnonex.ibis.configuration.utils.options.XSLTEditorDialog.Bounds));
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
        buildDialog();
        xsltMapperPanelWithToolbar.installInParentComponent(getRootPane());
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
	}

	/**
	 * A null source or target document is skipped by the setters, so the panel keeps whatever
	 * document it already shows.
	 */
	public void setData(String xslString,
	        I_Workflow workflow,
	        boolean workflowIsLocal,
	        VariableDefinitions variables,
	        IBISPropertyHandler variableValues,
	        WorkflowSchemas schemas,
	        boolean showOnlyVariables, Document srcDocument, Document targetDocument
            ) {
	    // When xslString is not set, the script panel is reset with neuforce instead of receiving
	    // text.
	    if(StringUtil.isSet(xslString)) {
	        getMapperPanel().getScriptPanel().setText(xslString);
	    } else {
	        getMapperPanel().getScriptPanel().neuforce();
	    }
	    setSourceDocument(srcDocument);
	    setTargetDocument(targetDocument);
	    getMapperPanel().getSourcePanel().hideDataStreamPanel(showOnlyVariables);
	    getMapperPanel().getSourcePanel().getVariableInstanceTable().initialize(variables, workflow, workflowIsLocal, schemas, variableValues, true);
	}
	
    /**
     * Turns off editing and the editable and open items of the script panel; this class offers no
     * way to turn them back on.
     */
    public void setReadOnly() {
    	getMapperPanel().getScriptPanel().setEditable(false);
		getMapperPanel().getScriptPanel().setEditableItemEnable(false);
		getMapperPanel().getScriptPanel().setOpenItemEnable(false);
    }

	public XsltMapperPanel getMapperPanel() {
		return xsltMapperPanelWithToolbar.getMapperPanel();
	}

    public void setSourceDocument(Document srcDocument) {
        if(srcDocument!=null) {
        	getMapperPanel().getSourcePanel().getXmlPanel().setDocument(srcDocument);
        }
	}
	
    public void setTargetDocument(Document targetDocument) {
        if(targetDocument!=null) {
        	getMapperPanel().getTargetPanel().setDocument(targetDocument);
        }
    }

	/**
	 * The script panel returns its content as a dom4j Document under the "application/xslt+xml"
	 * key, and asXML serialises it.
	 */
	public String getXSLString() {
		return ((Document)getMapperPanel().getScriptPanel().getData("application/xslt+xml")).asXML();
	}
	
	/**
	 * Collects the name attributes of the root's direct child elements named param; params nested
	 * deeper are not seen. For example, params named "a", "a" and an empty name yield {"a"}. With
	 * no script or no root element the result is empty.
	 */
	public Set<String> getUsedParams() {
		Set<String> usedParams = new HashSet<String>();
		Document script = (Document) getMapperPanel().getScriptPanel().getData("application/xslt+xml");
		if(script==null || script.getRootElement() == null) {
			return usedParams;
		}
		List<Element> params = script.getRootElement().elements("param");
		for(Element param : params) {
			String name = param.attributeValue("name");
			if(StringUtil.isSet(name)) {
				usedParams.add(name);
			}
		}
		return usedParams;
	}
	@Override
	protected void buildDialog() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);

		panel.add(xsltMapperPanelWithToolbar.getToolBar(), BorderLayout.NORTH);
		panel.add(xsltMapperPanelWithToolbar.getMapperPanel(), BorderLayout.CENTER);
		
		getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(createButtonPane(), BorderLayout.SOUTH);        
        
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(getDialogTitle());
	}
	@Override
	protected String getDialogTitle() {
		return getLangString("XSLTEditorDialog.Title");
	}
	@Override
	protected String getDialogDescription() {
		return null;
	}
	@Override
	protected JComponent createInputPane() {
		return null;
	}
	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}
	@Override
	protected boolean validateDialog() {
		String xslContent = (String) getMapperPanel().getScriptPanel().getData("text/plain");
		try {
			XmlUtil.getDocument(new StringReader(xslContent));
		} catch (VelnonexException e) {
			IBISMessage.getInstance().showError(e);
			return false;
		}
		return true;
	}
	@Override
    protected void closeDialog() {
    	super.closeDialog();
    	getMapperPanel().destruct();
    	ObservationManager.unregister("TOOLSET_DESTRUCTOR", this);
	}
	@Override
	public String getComponentName() {
	    return "XSLTEditor";
	}

    @Override
    public void eventOccurred(String msgKey, Object msgObject) {
        if("TOOLSET_DESTRUCTOR"
                .equals(msgKey)) {
            closeDialog();
        }
    }

    @Override
    protected void doCancelAction() {
    	setCanceled(true);
		int confirmed = IBISMessage.getInstance().showQuestion(this, BasePanel.getLangString("Dialog.Question.CloseDialog"), JOptionPane.YES_NO_OPTION);
		if(confirmed == JOptionPane.OK_OPTION) {
	    	super.doCancelAction();
		} else {
			toFront();
			setVisible(true);
		}
    }
}
