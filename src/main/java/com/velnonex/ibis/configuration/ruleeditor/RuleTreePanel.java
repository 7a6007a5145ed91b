/*
 * An XmlPanel that shows one rule tree and passes loading, clipboard operations and file naming to
 * the owning RuleEditorPanel. Documents arrive from the repository or clipboard loaders through
 * loadFromDataContainer. They are handed to the editor panel with index 1 when the tree is named
 * "Target" and 0 otherwise, and an "open" action event follows. When the tree shows the id or
 * xmlTag view, searches turn the typed text into XPath that matches on those attributes instead of
 * element names.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import org.dom4j.Document;

/**
 * XmlPanel for dropping xml documents to be displayed in the RuleTree.
 *
 */
public class RuleTreePanel extends XmlPanel {
    private static final long serialVersionUID = 1L;
    private static final IBISTracer TRACER = IBISTracer.getTracer(RuleTreePanel.class);
    /**
     * A language key; its localized text becomes the title of the target panel.
     */
    private static final String TITLE_TARGET_TREE = "RETreeTitleTarget";
    private final RuleEditorPanel ruleEditorPanel;
    private final RuleTree tree;
    /**
     * Holds the last name given to setFileName, and starts empty.
     */
    private String ruleFileName="";

    public RuleTreePanel(RuleEditorPanel ruleEditorPanel, RuleTree tree, String title, Object type) {
        this.ruleEditorPanel = ruleEditorPanel;
        this.tree = tree;
        setTitle(title);
        addView("tree", this.tree, ImageServer.getInstance().getImageIcon(
        "16x16/colored/xml_element-group_16.png"), BasePanel.getLangString("XmlPanelTree"));
        setView(type);
        setPreferredSize(tree.getPreferredSize());
        // Takes generic XmlPanel popup entries out of this panel.
        removePopup(editableCheckBox);
        removePopup(generateXsdTemplate);
        removePopup(refreshViewItem);
        removePopup(xPathSearchCheckBox);
        removePopup(diffMenu);

        XmlPanelUtil.addRepositoryLoader(this);
        XmlPanelUtil.addClipboardLoader(this);

        // prevent loading from disk
        getNewMenu().remove(0);
    }

    private boolean isTargetRuleTreePanel() {
        return "Target".equals(tree.getName());
    }

    @Override
	protected void loadFromDataContainer(DataContainer dataContainer) {
        // Nothing happens unless the container is loaded and has both a document and a location.
        // The name is only the last path segment, so "/rules/a/x.xml" becomes "x.xml". The title
        // is set before the editor loads the document and before listeners get "open".
        if (dataContainer.isLoaded() && (dataContainer.getDataAsDocument().getDocument() != null) && (dataContainer.getLocation() != null)) {
            String fileName = new File(dataContainer.getLocation().getPath()).getName();
            setFileName(fileName);
            loadDocument(dataContainer.getDataAsDocument().getDocument(), fileName);
            fireAction(new ActionEvent(this, 0, "open"));
        }
    }

    public String getFileName() {
        return ruleFileName;
    }

    private void loadDocument(Document document, String fileName) {
        int docTarget = isTargetRuleTreePanel() ? 1 : 0;
        ruleEditorPanel.loadDocument(document, docTarget, fileName);
    }

    @Override
    protected void search() {
        search(formatXPath(searchField.getText()));
    }
    
    @Override
    protected void populateSaverMenu() {
        // The save item calls this panel's own save; save-as, repository and clipboard savers are
        // added after it.
        saveMenuItem = getSaverMenu().addActionMenuItem(
                new AbstractAction(BasePanel.getLangString("XmlPanelFile"), saveIcon) {
                    public void actionPerformed(ActionEvent e) {
                    	RuleTreePanel.this.save();
                    }
                });
            saveMenuItem.setName("XmlPanelSaveMenuItem");

            saveAsMenuItem = getSaverMenu().addActionMenuItem(
                    new AbstractAction(BasePanel.getLangString("XmlPanelSaveAs"), saveIcon) {
                        public void actionPerformed(ActionEvent e) {
                            saveAs();
                        }
                    });
            addRepositorySaver();
            addSaver(getToClipboardSaver());
    }
    
    protected String formatXPath(String search) {
    	if(search==null)
    		return "";
    	if(getView()=="text")
    		return search;
    	
    	RuleTree ruleTree = (RuleTree)getTreeComponent();
    	if(ruleTree.getViewType()!=1 && ruleTree.getViewType()!=2)
    			return search;
    	
    	int pos;
    	int aPos1 = -1;
    	int aPos2 = -1;
    	
    	boolean hasMoreAttributes=false;
    	
    	   		
    	String newSearch ="";
    	String attr = "";
    	
    	String  replaceAttr="id";
    	if(ruleTree.getViewType()==2)
    		replaceAttr="xmlTag";
    			
    		
    	// pos is the index of the first step to rewrite. The prefix before it, without its
    	// trailing slash, is copied unchanged, so "/Message/" keeps "/Message". When
    	// IBISRegExp.match reports no match, pos becomes -1 and the text is treated as a plain
    	// search.
    	if (search.startsWith("/*"))
    	    pos = 1;
    	else if (search.startsWith("//*"))
    	{
    	    pos = 2;
    	    newSearch = "/";
    	}else if (search.startsWith("/Message/"))
    	{
    	    pos = 9;
    	    newSearch = search.substring(0, pos - 1);
    	}else if (search.startsWith("//Message/") || search.startsWith("/Flatfile/"))
    	{
    	    pos = 10;
    	    newSearch = search.substring(0, pos - 1);
    	}else if (search.startsWith("//Flatfile/"))
    	{
    	    pos = 11;
    	    newSearch = search.substring(0, pos - 1);
    	}else if ( !IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", search)){
    		// plain search text, not a path
    		pos=-1;
    	}else 
    	    pos = 0;

    	int newPos=0;
    	int counter=0;
    	if (pos > -1)
        {
    	    newPos=pos;
    		while(newPos > -1){
    			// The search always starts at pos, so each pass takes the text up to the next
    			// slash. The loop ends after the last step, when no slash is left.
    			newPos = search.indexOf("/", pos);
    			
    			if(newPos > -1)
    				attr = search.substring(pos, newPos);
    			else
    				attr = search.substring(pos);
    			
    			TRACER.debug("attr in loop: "+attr+" new pos = "+newPos);
    			
    			hasMoreAttributes=false;
    			//does the attr contain "[", e.g. Element[type=A]
    			if((aPos1 =attr.indexOf("[")) > -1 &&(aPos2 = attr.indexOf("]")) > -1 && aPos1 < aPos2 ){
    				// Turns "BGM[type=A]" into id="BGM" and type=A]; the existing closing bracket
    				// ends the predicate that is opened below.
    				attr = replaceAttr+"=\""+attr.substring(0,aPos1)+"\" and "+attr.substring(aPos1+1);
    				hasMoreAttributes = true;
    			}
    			
    			// Steps beginning with "*" or "." are appended as they are.
    			if(attr.startsWith("*") || attr.startsWith(".") || attr.startsWith(".."))
    				newSearch += "/"+attr ;	
    			else{
    				if(!hasMoreAttributes)
    					newSearch += "/*[@"+replaceAttr+"=\""+attr+"\"]";
    				else
    					newSearch += "/*[@"+attr;
    			}
    				
    			pos = newPos+1;
    			
    			// Caps the loop at about 200 passes, so a bad position cannot spin forever.
    			if(counter > 200){
    				TRACER.debug("formatXPath() - returning from death loop");
    				break;
    			}else
    				counter++;
    			
    		}
    	        	    	
    	} else
    	{    		 			
    	    newSearch = "//*[contains(@"+replaceAttr+",'" + search + "')";
    	    if(  ((RuleTreeCellRenderer)getTreeComponent().getCellRenderer()).isSetProperty("name"))
    	    	newSearch += " or contains(@name,'" + search + "')";
    	    newSearch += "]";
    	}
    	
    	TRACER.debug("search string: "+newSearch);
    	    
    	return newSearch;
    }

    public void cut() {
        ruleEditorPanel.cut();
    }

    public void copy() {
        ruleEditorPanel.copy();
    }

    public void paste() {
        ruleEditorPanel.paste();
    }

    public void addSeparator() {
        popupMenu.addSeparator();
    }

    @Override
    public String saveAs() {
        // Clears the location and leaves the actual save to the listeners of the "save" event. The
        // empty return value carries no path.
        setLocationURI(null);
        fireAction(new ActionEvent(this, 0, "save"));
        return "";
    }
    
    @Override
    public void setFileName(String fileName) {
    	super.setFileName(fileName);
    	ruleFileName = fileName;
    	// Only the target panel changes its title: the localized label plus the file name, or the
    	// label alone when the name is empty.
    	if (isTargetRuleTreePanel() && StringUtil.isSet(fileName)) {
    		setTitle(BasePanel.getLangString(TITLE_TARGET_TREE)+" "+fileName);
    	} else if (isTargetRuleTreePanel()) {
    		setTitle(BasePanel.getLangString(TITLE_TARGET_TREE));
    	}
    }
}
