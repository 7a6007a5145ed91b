/*
 * XSLT editor panel whose mapper view is replaced by a XulTreeTable, starting on an empty
 * document. A focus loss in the text or tree component fires an action event with id 0. Every view
 * change fires one with ACTION_ID_VIEW_CHANGE and the view name as the command. getScript reads a
 * template stylesheet from the XulComponents.xml resource next to this class.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public final class XulXsltPanel extends XsltPanel {
	
	public static String XUL_COMPONENTS = "XulComponents.xml";
	
	/**
	 * The negative id lets listeners tell view changes from focus-loss events, which use id 0.
	 */
	public static int ACTION_ID_VIEW_CHANGE = -200;

	private FocusAdapter _focusListener;

	
	protected void defaults() {
		super.defaults();
		
		_focusListener = new FocusAdapter() {
			public void focusLost(FocusEvent focusevent) {
				fireAction(new ActionEvent(this, 0, ""));
			}
		};
		
		// The superclass mapper view is removed first, so the view added under the same name is
		// backed by the XulTreeTable.
		removeView("mapper");			
		
		Document data = DocumentHelper.createDocument();
		xsltMapperTable = new XulTreeTable(data);			
		//add the mapper view
		addView("mapper", xsltMapperTable, ImageServer.getInstance().getImageIcon("16x16/colored/taskgenerator-toolbar_mapping-table_16.png"), BasePanel.getLangString("XsltPanelExtended"));		
		setPreferredView("application/xslt+xml", "mapper");		
		setEditable(true);
		
		setView("mapper");			
		setData(data, MimeTypes.xsltMimeType);
		
	    getTextComponent().getComponent().addFocusListener( _focusListener );
	    getTreeComponent().getComponent().addFocusListener( _focusListener );
	}
	
	/**
	 * Resets the panel to a fresh copy of the template stylesheet and returns to the mapper view.
	 */
	public void neuforce(){
		setData(getScript(), MimeTypes.xsltMimeType);
		setView("mapper");
	}

	
    public void setView(Object view) {
        super.setView(view);
		fireAction(new ActionEvent(this, ACTION_ID_VIEW_CHANGE, view.toString()));
    }    		
	
	public static Document getScript() {
		// The template is the stylesheet element under Template below the resource's root, copied
		// into a new document, so edits never touch the parsed resource.
		Document description = XmlUtilUI.getDocumentUI(XulXsltPanel.class.getResourceAsStream(XUL_COMPONENTS));
		return DocumentHelper.createDocument(
				description.getRootElement().element("Template").element("stylesheet").createCopy());
	}

    public void setDocument(Document doc) {
        setData(doc, MimeTypes.xsltMimeType);
    }	
}
