/*
 * Shows a short message and a profile combo box, and hands the panel's data to an external
 * application chosen by an application profile instead of editing it in place. setData stores the
 * data and MIME type, then routes by location URI first and MIME type second. A URI is opened in
 * place or downloaded to a temporary file. Text, HTML and XML values are written to a temporary
 * file, while a text value that names a readable file is opened directly. applicationProfileName
 * and showPopup are shared by all launch paths: the first text or file launch only shows the
 * profile popup, and picking a profile there or in the combo box runs setData again with the
 * stored data. getData later reads the result back from the URI, from the file path held in data,
 * or from the data itself, and deletes the temporary file.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfiles;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButtonMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.hex.HexUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEditSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

public class XmlExternalEditorPanel extends JPanel implements XmlPanelChild
{
   // ================================================================================
   // IBIS tracer
   // --------------------------------------------------------------------------------
private static final IBISTracer Tracer = IBISTracer.getTracer( XmlExternalEditorPanel.class );
   
   /**
    * This class uses XML MIME types directly and does not access the MimeTypes 
    * enumeration.
    */
   private static final String[] XML_MIME_TYPES = {
      "text/xml",
      "application/x-xsd+xml",
      "application/xslt+xml",
      "application/wsdl+xml"
   };
   
   /**
    * Top gap in pixels of the empty border, which pushes the form down from the panel's upper
    * edge.
    */
   private static final int TOP = 20;
   
   // ================================================================================
   // fields
   // --------------------------------------------------------------------------------
   private final XmlPanel parent;
   /**
    * Current value: the caller's String or Document, a re-parsed Document or edited text after an
    * editor run, or the absolute path of the file handed to the editor; getData treats a value
    * that names a readable file as that file.
    */
   private Object data;
   private String mimeType;
   private URI locationURI;
   /**
    * Temporary file last written or downloaded for the editor; getData deletes it in its finally
    * block on every call.
    */
   private File tempFile;
   /**
    * Profile used to launch the editor; runEditor4XML shows the profile popup instead of launching
    * when this name is not in the profile list.
    */
   private String applicationProfileName = "XML Editor";
   /**
    * True until the first text or file launch, which shows the profile popup and clears this flag
    * so the next setData really starts the editor.
    */
   private boolean showPopup = true;
   private boolean isEditable = false;
   
   /**
    * Built on the first request and reused afterwards, so it keeps the invoker passed to that
    * first call.
    */
   private MouseListener mouseListener;
   
   // ================================================================================
   // public functions
   // --------------------------------------------------------------------------------
   public XmlExternalEditorPanel( XmlPanel parent )
   {
      this.parent = parent;
      initComponent();
   }
   
   // ================================================================================
   // private functions
   // --------------------------------------------------------------------------------
   private void initComponent()
   {
      setBorder( BorderFactory.createEmptyBorder( TOP, 0, 0, 0 ) );
      setLayout( new BorderLayout() );
      // Placed NORTH so the form keeps its preferred height instead of stretching over the whole
      // panel.
      add( createPanel(), BorderLayout.NORTH );
   }
   
   // ................................................................................
   private JPanel createPanel()
   {
      final IBISJPanel panel = new IBISJPanel( new GridBagLayout() );
      
      // One constraints object is reused for all three cells, so every field that differs between
      // cells is set again before each add.
      GridBagConstraints c = getGridBagConstraints();
      
      // The message spans both columns of row 0 with a 10 pixel gap below; row 1 holds the label
      // and, 10 pixels to its right, the combo box.
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      c.insets = new Insets( 0, 0, 10, 0 );
      panel.add( createMessageLabel(), c );
      
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 1;
      c.insets = new Insets( 0, 0, 0, 0 );
      panel.add( createComboBoxLabel(), c );
      
      c.gridx = 1;
      c.gridy = 1;
      c.insets = new Insets( 0, 10, 0, 0 );
      panel.add( createComboBox(), c );
      
      return panel;
   }
   
   // ................................................................................
   private IBISJComboBox<String> createComboBox()
   {
      @SuppressWarnings( "unchecked" )
      final IBISJComboBox<String> comboBox = IBISComponentFactory.createComboBox( getProfileList() )
                                             .withName( "Profiles" );
      
      comboBox.addItemListener( ( event ) ->
      {
         // A selection change also fires a DESELECTED event for the old item; reacting only to
         // SELECTED runs the editor once per change.
         if (event.getStateChange() == ItemEvent.SELECTED)
         {
        	 applicationProfileName = comboBox.getSelectedItemString(); 

        	 // Deferred with invokeLater so the editor runs after the combo box has finished
        	 // handling the event; data and mimeType are read at that later time.
        	 SwingUtilities.invokeLater( () -> setData(data, mimeType) );
         }
      } );
      
      return comboBox;
   }
   
   // ................................................................................
   private JLabel createComboBoxLabel()
   {
      return new IBISJLabel( BasePanel.getLangString( "XmlExternalEditorProfile" ) );
   }
   
   // ................................................................................
   private JLabel createMessageLabel()
   {
      // HTML wrapping lets the label wrap and render markup from the language string; the trailing
      // break adds an empty line below the text.
      return new IBISJLabel( "<html><body>" + BasePanel.getLangString( "XmlExternalEditorMessage" ) + "<br></body></html>" );
   }
   
   // ................................................................................
   private GridBagConstraints getGridBagConstraints()
   {
      GridBagConstraints c = new GridBagConstraints();
      // HORIZONTAL fill stretches each component to its cell width but keeps its preferred height.
      c.fill = GridBagConstraints.HORIZONTAL;
      
      return c;
   }
   
   // ================================================================================
   // public functions
   // --------------------------------------------------------------------------------
   @Override
public void setEditable( boolean isEditable ) 
   {
      this.isEditable = isEditable;
   }
   
   @Override
public boolean isEditable()
   {
      return isEditable;
   }
   
   // ................................................................................
   @Override
   public Object search( Object value, String mimeType )
   {
      // Search is not supported: this method and the other navigation methods return null, and
      // isSearchCountAvailable returns false.
      return null;
   }
   
   // ................................................................................
   @Override
public boolean isSearchCountAvailable()
   {
      return false;
   }
   
   // ................................................................................
   @Override
public Object searchFrom( Object from, Object value, String mimeType )
   {
      return null;
   }
   
   // ................................................................................
   @Override
   public Object next()
   {
      return null;
   }
   
   // ................................................................................
   @Override
   public Object previous()
   {
      return null;
   }
   
   // ................................................................................
   @Override
public Object getData( String mimeType )
   {
      try
      {
         // XML types are returned as a dom4j Document; every other type, including null, is
         // returned as text or as the raw value.
         if( isXmlMimeType( mimeType ) )
            return getDataAsDocument(); // throws VelnonexException
         else
            return getDataAsString(); // throws IOException
      }
      catch( IOException | VelnonexException e )
      {
         // On a read or parse failure, the return below hands back the stored data unchanged.
         Tracer.warn( "getData()", e );
      }
      finally 
      {
    	  // Runs after the return value has been computed, so the temporary file is read before it
    	  // is deleted; a null tempFile is ignored by deleteQuietly.
    	  FileUtils.deleteQuietly(this.tempFile);
      }
      
      return this.data;
   }
   
   // ................................................................................
   /**
    * Capable to parse textual, tree like and HTML data.
    * 
    * @throws RuntimeException if data could not be parsed.
    */
   @Override
   public void setData( Object data, String mimeType )
   {  
      this.data = data;
      this.mimeType = mimeType;
      
      // A location URI takes precedence over the MIME type. Text and HTML values must be Strings
      // and XML values Documents, otherwise the cast throws ClassCastException.
      if( HexUtil.isSetDataFromURI( this.locationURI ) )
      {
         this.data = runEditor( data );
      }
      else if( isTextMimeType( mimeType ) )
      {  
         this.data = setTextData( (String)data );
      }
      else if( isXmlMimeType( mimeType ) )
      {
         this.data = setXmlData( (Document)data );
      }
      else if( isHtmlMimeType( mimeType ) )
      {
         this.data = setTextData( (String)data );
      }
      else
      {
         throw new RuntimeException( "Cannot parse data [" + data + "]!" );
      }
   }
   
   // ................................................................................
   private Object runEditor( Object data )
   {
      // A file URI is opened in place and its path returned. Any other URI is downloaded to a
      // temporary file first; that file is kept for the editor and deleted later by getData,
      // and its path is returned.
      if( UrlUtil.isFileURI( this.locationURI ) )
      {
         File file = new File( this.locationURI );
         return runEditor( file );
      }
      else
      {
         URL url;
    	 // Starts as null so the finally block can tell whether a file was created and whether it
    	 // became tempFile.
    	 File file = null;
         
         try
         {
        	 url = locationURI.toURL();
        	 file = getTemporaryFile(getTemporaryFileExtension());
             
             IBISFileHandler.writeStreamToFile( file, url.openStream() );
             this.tempFile = file;
            
             return runEditor( file );
         }
         catch( IOException e )
         {
            Tracer.warn( "runEditor()", e );  
            IBISMessage.getInstance().showError( this, e );
            // On a failed download the error is shown and the original data is kept.
            return data;
         }
         finally 
         {
        	 // Deletes only a partly written download; after success file equals tempFile and
        	 // stays for the editor and for getData.
        	 if( file != this.tempFile )
        		 FileUtils.deleteQuietly(file);
         }
      }
   }
   
   // ................................................................................
   private String setTextData( String text )
   {
      // A null value skips the editor and stays null.
      if( text != null )
      {
         // Any string is tried as a path, a relative one against the working directory. Text such
         // as "notes.txt" opens that file if it exists there and is readable, and the returned
         // absolute path then replaces the text in data.
         if( isFileReference( text ) )
         {
            File file = getFileReference( text );
            return runEditor( file );
         }
         else
         {
            try
            {
               return runEditor4Text( text );
            }
            catch( Exception e )
            {
               // Any failure while writing, launching or reading back is shown to the user, and
               // the original text is kept.
               Tracer.warn( "setTextData()", e );
               IBISMessage.getInstance().showError( this, e );
               return text;
            }
         }
      }
      
      return text;
   }
   
   // ................................................................................
   private Document setXmlData( Document document )
   {
      if( document != null )
      {
         try
         {
            return runEditor4XML( document );
         }
         catch( Exception e )
         {
            // Any failure while writing, launching or re-parsing is shown to the user, and the
            // unchanged document is kept.
            Tracer.warn( "setXmlData()", e );
            IBISMessage.getInstance().showError( this, e );
            return document;
         }
      }
      
      return document;
   }
   
   // ................................................................................
   private boolean isFileReference( Object data )
   {
      File testFile = getFileReference( data );
      // Requires an existing, readable file; an existing readable directory also passes this test.
      return testFile != null && testFile.exists() && testFile.canRead();
   }
   
/**
    * Tries to generate a file reference. 
    * 
    * @return returns the file otherwise null.
    */
   private File getFileReference( Object data )
   {
      if( data != null )
      {
         // Uses toString, so any non-null object, including a Document, is turned into a path;
         // only isFileReference decides whether that path is usable.
         return new File( data.toString() );
      }
      else
      {
         return null;
      }
   }
   
   // ................................................................................
   private boolean isTextMimeType( String mimeType )
   {
      // Exact, case-sensitive match, so a value with parameters such as "text/plain;
      // charset=UTF-8" is not treated as text.
      return StringUtil.isSet( mimeType ) && mimeType.equals( "text/plain" );
   }
   
   // ................................................................................
   private boolean isXmlMimeType( String mimeType )
   {
      // Only the four listed types count as XML; "text/html" is handled separately.
      return StringUtil.isSet( mimeType ) && StringUtil.isOneOf( mimeType, XML_MIME_TYPES );
   }
   
   // ................................................................................
   private boolean isHtmlMimeType( String mimeType )
   {
      return StringUtil.isSet( mimeType ) && mimeType.equals( "text/html" );
   }
   
   // ................................................................................
   private Object getDataAsString() throws IOException
   {    
      // With a location URI, the content is read again from that URI as UTF-8 rather than from
      // data; the stream is closed in finally even if reading fails.
      if( HexUtil.isSetDataFromURI( this.locationURI ) )
      {
    	InputStream is = null;
    	try {
	         URL url = locationURI.toURL();
	         
	         is = url.openStream();
	
	         return IOUtils.toString( is, StandardCharsets.UTF_8 );
    	}
    	finally {
    		IBISPluginStreamUtils.close(is);
    	}
      }
      
      // presumptive, the user made changes in the temporary file
      if( isFileReference( this.data ) )
      {
         return FileUtils.readFileToString( getFileReference( this.data ), StandardCharsets.UTF_8 );
      }
      else
      {
         // When data is not a readable path, a Document is serialized to text and anything else is
         // returned as it is, which may be a non-String object.
         if( this.data instanceof Document )
         {
            return XmlUtil.serialize( (Document)this.data );
         }
         else
         {
            return this.data;
         }
      }
   }
   
   // ................................................................................
   private Document getDataAsDocument() throws IOException, VelnonexException
   {
      try
      {
         // Uses the same source order as getDataAsString: the URI, then a file path held in data,
         // then data itself as a Document; a null data is returned as null.
         if( HexUtil.isSetDataFromURI( this.locationURI ) )
         {
            InputStream is = null;
            
            try 
            {
               URL url = locationURI.toURL();
            
               is = url.openStream();
            
               return XmlUtilUI.getDocumentUI( is );
            }
            finally 
            {
               IBISPluginStreamUtils.close(is);
            }
         }
         
         // user made changes in the temporary file?
         if( isFileReference( this.data ) )
         {
            final File path = getFileReference( this.data );
            
            // The canonical path resolves relative and dotted paths before parsing.
            if( path != null )
               return XmlUtilUI.getDocumentUI( path.getCanonicalPath(), this );
         }
         
         return (Document)this.data;
      }
      catch( final ClassCastException classCastException )
      {
         // Reached when data holds a String rather than a Document, and the String is parsed as
         // XML text. Data of any other type fails the cast again, and that ClassCastException is
         // not caught by getData.
         Tracer.error( "Unable to read the document:", classCastException );
         
         return XmlUtil.getDocument( new StringReader( (String)this.data ) );
      }
   }
   
   // ................................................................................
   @Override
   public void removeData()
   {
      // Only clears the value; tempFile, locationURI and the chosen profile stay as they are.
      this.data = null;
   }
   
   // ................................................................................
   @Override
   public Object getInitData( String mimeType )
   {
      return "";
   }
   
   // ................................................................................
   @Override
public String getPreferredMimeType()
   {
      return "text/plain";
   }
   
   // ................................................................................
   @Override
   public void cut()
   {
   }
   
   // ................................................................................
   @Override
   public void copy()
   {
   }
   
   // ................................................................................
   @Override
   public void paste()
   {
   }
   
   // ................................................................................
   @Override
public Component getComponent()
   {
      return this;
   }
   
   // ................................................................................
   @Override
public JButton[] getToolBarComponents()
   {
      // No toolbar buttons; callers receive null rather than an empty array.
      return null;
   }

   // ................................................................................
   @Override
   public void setHeader( JScrollPane scrollpane )
   {
      // not of interest
   }

   // ................................................................................
   @Override
   public void setUndoSupport( UndoableEditSupport undoableEditSupport )
   {
      // not of interest
   }

   // ................................................................................
   @Override
   public boolean isViewable( MimeTypes mimeTypes )
   {
      // The panel is offered for every MIME type set.
      return true;
   }
   
   // ................................................................................
   private List<String> getProfileList()
   {
      List<String> profiles = ApplicationProfiles.getInstance().getProfileList();
      
      // Callers only check isEmpty, so a null or empty profile list shows an error and returns an
      // empty list that stops all three launch methods.
      if( profiles != null && !profiles.isEmpty() )
      {
         return profiles;
      }
      else
      {
         IBISMessage.getInstance().showErrorByKey( "ApplicationProfilesEmpty" );
         return new ArrayList<String>( 0 );
      }
   }
   
   // ................................................................................
   private void writeDocumentToTemporaryFile( Document document, File file )
   {
      XmlUtilUI.documentToFile( document, file.getAbsolutePath(), true );
      // Recording the file lets getData delete it after reading it.
      this.tempFile = file;
   }
   
   // ................................................................................
   private void writeTextToTemporaryFile( String text, File file )
   {
      IBISFileHandler.writeStringToFile( file, text, "UTF-8" );
      this.tempFile = file;
   }
   
   // ................................................................................
   private File getTemporaryFile( String suffix )
   {
      // The GUID base name keeps repeated launches from reusing a file name; the file is only
      // named here and is created by the writer.
      String fileName = GUIDGenerator.createGUIDUnformatted() + suffix;
      return new File( WorkSpace.getDirectoryUserTmp(), fileName );
   }
   
   // ................................................................................
   private String getTemporaryFileExtension()
   {
      // Chosen from the parent's data MIME type rather than this.mimeType: "application/xslt+xml"
      // gives ".xsl", while "text/xml" falls through to ".xml". The parent's type must not be
      // null.
      if( parent.getDataMimeType().equals( "application/wsdl+xml" ) ) return ".wsdl";
      else if( parent.getDataMimeType().equals( "application/xslt+xml" ) ) return ".xsl";
      else if ( parent.getDataMimeType().equals( "application/x-xsd+xml" ) ) return ".xsd";
      else return ".xml";
   }
   
   // ................................................................................
   private Document runEditor4XML( Document document ) throws Exception
   {
      List<String> profiles = getProfileList();
      
      if( !profiles.isEmpty() )
      {
         // An unknown profile name only opens the popup and leaves the document as is; choosing an
         // entry there calls setData again.
         if( !profiles.contains( this.applicationProfileName ) )
         {
            showApplicationsAsPopUp();
         }
         else
         {
            File file = getTemporaryFile( getTemporaryFileExtension() );
            writeDocumentToTemporaryFile( document, file );
            // When runProfileUI returns true, the file is parsed again so the edits come back;
            // otherwise the original document is returned.
            boolean wait = ApplicationProfileHelper.runProfileUI( this.applicationProfileName, file, false );
            
            if( wait )
            {
               return XmlUtil.getDocumentThrowing( file );
            }
         }
      }
      
      return document;
   }
   
   // ................................................................................
   private String runEditor4Text( String text ) throws Exception
   {
      List<String> profiles = getProfileList();
      
      if( !profiles.isEmpty() )
      {
         // The first launch only shows the popup and returns the text unchanged; the popup
         // selection then runs setData again and reaches the launch branch.
         if( this.showPopup )
         {
            this.showPopup = false;
            showApplicationsAsPopUp();
         }
         else
         {            
        	 // derive the file extension from the syntax style of the text component
        	 String fileExtension = ".txt";
        	 String slash = "/";
        	 
        	 final String mimeType = parent.getTextComponent().getSyntaxEditingStyle();
        	 
        	 // Example: the style "text/javascript" gives ".javascript", which is mapped to ".js"
        	 // below, and "text/xml" gives ".xml"; "text/plain", or a style without a slash, keeps
        	 // ".txt".
        	 if (!mimeType.contains("plain") && mimeType.contains(slash))
        		 fileExtension = "." + mimeType.split(slash)[1];
        	 
        	 File file = getTemporaryFile(fileExtension.equalsIgnoreCase(".javascript") ? ".js" : fileExtension);
            writeTextToTemporaryFile( text, file );
            
            // Edited text is read back as UTF-8 only when runProfileUI returns true; otherwise the
            // text as passed in is returned.
            if( ApplicationProfileHelper.runProfileUI( this.applicationProfileName, file, false ) )
            {
               return FileUtils.readFileToString( file, StandardCharsets.UTF_8 );
            }
         }
      }
      
      return text;   
   }
   
   // ................................................................................
   private String runEditor( File fileToLoad )
   {
      List<String> profiles = getProfileList();
      
      if( !profiles.isEmpty() )
      {
         // Follows the same popup-first rule as runEditor4Text.
         if( this.showPopup )
         {
            this.showPopup = false;
            showApplicationsAsPopUp();
         }
         else
         {
            ApplicationProfileHelper.runProfileUI( this.applicationProfileName, fileToLoad, false );
         }
      }
      
      // The path is returned whether or not an editor was launched, so data ends up holding the
      // path and getData reads the file from there.
      return fileToLoad.getAbsolutePath();
   }
   
   // ................................................................................
   private void showApplicationsAsPopUp()
   {
      // parent == com.velnonex.ibis.configuration.utils.xmltree.XmlPanel
      getApplicationsAsPopUp().show( parent, 0, 0 );
   }
   
   // ................................................................................
   public MouseListener getMenuMouseListener( final Component invoker )
   {
      if( mouseListener == null )
      {
         mouseListener = new MouseAdapter() 
         {
            @Override
            public void mouseClicked( MouseEvent event )
            {
               // Reacts to right-clicks only; the popup opens at the invoker's top-left corner.
               if( SwingUtilities.isRightMouseButton( event ) )
               {
                  getApplicationsAsPopUp().show( invoker, 0, 0 );
               }
            }
         };
      }
      
      return mouseListener;
   }
   
   // ................................................................................
   private ISPopupMenu getApplicationsAsPopUp()
   {
      // Rebuilt on every call so the selected radio item matches the current profile.
      final ISPopupMenu popup = new ISPopupMenu();
      
      for( final String profileName : ApplicationProfiles.getInstance().getProfileList() )
      {
         final IBISJRadioButtonMenuItem item = new IBISJRadioButtonMenuItem( profileName );
         
         if( profileName.equals( this.applicationProfileName ) ) 
            item.setSelected( true );
         
         item.setAction( new AbstractAction( profileName ) {
            @Override
            public void actionPerformed( ActionEvent e ) 
            {
               if( Tracer.isDebugEnabled() )
                  Tracer.debug( "getApplicationsAsPopUp(): " + profileName + " selected" );

               // No action command is set, so it falls back to the item text, which is the profile
               // name; setData then runs at once with the stored data.
               applicationProfileName = e.getActionCommand();
               setData( data, mimeType );
            }
         });
         
         popup.add( item );
      }
      
      return popup;
   }
   
   // ................................................................................
   public void setLocationURI( final URI locationURI )
   {
      // setData and getData read this on every call, so set it before setData for content that
      // comes from a URI.
      this.locationURI = locationURI;
   }
}
