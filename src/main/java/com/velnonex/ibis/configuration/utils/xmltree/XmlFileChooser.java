/*
 * Wraps a file chooser that opens one file and saves an XML document or raw text through modal
 * dialogs. The constructor either locks the chooser to a single given filter or installs the
 * XML-family defaults; the save methods install their own filter set only when the chooser is not
 * locked. On save, each dialog method asks before overwriting, writes the file, moves the current
 * directory to the chosen file's folder and returns its absolute path. It returns null on cancel,
 * a refused overwrite or a failed write, and it clears the selection for the next call.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.JSONFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.TextFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.WebServiceFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XslFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Document;

public class XmlFileChooser extends IBISFileChooser
{

   private Component _parent;
   private String _title = "";
   /**
    * True when the constructor got a filter; the save methods then keep that filter instead of
    * replacing the filter list.
    */
   private boolean _onlyThisFilter = false;

   public XmlFileChooser(String currentDirectoryPath, Component parent, FileFilter onlyThisFilter)
   {
      super(currentDirectoryPath);

      this.setKeepSize( true );
      this._parent = parent;
      if (onlyThisFilter != null) {
         addChoosableFileFilter(onlyThisFilter);
         firePropertyChange("fileFilterChanged", null, onlyThisFilter);
         setFileFilter(onlyThisFilter);
         this._onlyThisFilter = true;
      } else {
         defaultFilter();
         this._onlyThisFilter = false;
      }
      this.setMultiSelectionEnabled( false );
      this.setFileSelectionMode( JFileChooser.FILES_ONLY );
   }

   public void setXmlFileChooserTitle( String title ) 
   { 
      // Stored with a separator so that dialog titles read, for example, "Schema - " followed by
      // the localized open or save text; before this call the prefix is empty.
      this._title = title + " - "; 
   }
   
   /**
    * Resets the list to the chooser's default filters, then adds the XSL, XSD, web service and XML
    * filters.
    */
   private void defaultFilter() {
        resetChoosableFileFilters();
        addChoosableFileFilter(new XslFileFilter());
        addChoosableFileFilter(new XsdFileFilter());
        addChoosableFileFilter(new WebServiceFileFilter());
        addChoosableFileFilter(new XmlFileFilter());
    }
   
   private void textFilter() {
       resetChoosableFileFilters();
       addChoosableFileFilter(new TextFileFilter());
   }
   
   /**
    * Adds without resetting, so after textFilter the list holds both the text and the JSON
    * filters.
    */
   private void jsonFilter() {
       addChoosableFileFilter(new JSONFileFilter());
   }

   public String openXml() {
      String selectedFile = null;
      // Filters are not reset here, so the dialog uses whatever filters were installed last.
      setDialogTitle(this._title + BasePanel.getLangString("XmlPanelOpen"));
      int res = showOpenDialog(this._parent);
      if (res == JFileChooser.APPROVE_OPTION) {
         selectedFile = getSelectedFile().getAbsolutePath();
         // When given a file rather than a directory, JFileChooser uses the file's parent folder,
         // so the next dialog starts there.
         setCurrentDirectory(getSelectedFile());
      }
      // Clearing the selection stops the next dialog from preselecting this file.
      setSelectedFile(null);
      return selectedFile;
   }

   public String saveXml(Document document) {
      boolean doIt = true;
      String currentFile = null;
      if (!this._onlyThisFilter) defaultFilter();
      setDialogTitle(this._title + BasePanel.getLangString("XmlPanelSave"));

      int res = showSaveDialog(this._parent);
      if (res == JFileChooser.APPROVE_OPTION) {
    	  File selectedFile = this.getSelectedFile();
    	  
         if (selectedFile.exists()) {
            // Declining the overwrite question leaves doIt false, so nothing is written and null
            // is returned.
            doIt = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("OverwriteFile"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
         }
         if (doIt) {
            // A false result from documentToFile leaves currentFile null and the current directory
            // unchanged.
            if (!XmlUtilUI.documentToFile(document, selectedFile.getAbsolutePath(), true)) {
               currentFile = null;
            } else {
               currentFile = selectedFile.getAbsolutePath();
               setCurrentDirectory(selectedFile);
            }
         }
      }
      setSelectedFile(null);
      return currentFile;
   }
   
   public String saveRaw(String data) {
       boolean doIt = true;
       String currentFile = null;
       
       if (!this._onlyThisFilter) {
           textFilter();
           jsonFilter();
       }

       setDialogTitle(this._title + BasePanel.getLangString("XmlPanelSave"));

       int res = showSaveDialog(this._parent);
       if (res == JFileChooser.APPROVE_OPTION) {
          if (getSelectedFile().exists()) {
             doIt = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("OverwriteFile"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
          }
          if (doIt) {
             // A false result from writeToFile leaves currentFile null and the current directory
             // unchanged.
             if (!FileUtil.writeToFile(getSelectedFile(), data)) {
                currentFile = null;
             } else {
                currentFile = getSelectedFile().getAbsolutePath();
                setCurrentDirectory(getSelectedFile());
             }
          }
       }
       setSelectedFile(null);
       return currentFile;
     }
 
   @Override
   public String getComponentName()
   {
      return "Xml";
   }
}
