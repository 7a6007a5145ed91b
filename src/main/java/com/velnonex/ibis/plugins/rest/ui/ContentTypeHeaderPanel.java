/*
 * Builds a dialog panel for editing a Content-Type header: an editable media type combo, a charset
 * combo and an optional group for sending a multipart/form-data request as one named part. setData
 * reads the stored header and related properties into the widgets, validateData checks the
 * single-part fields for POST, PUT or PATCH, and saveData writes the widgets back into the same
 * property handler. Picking or typing a media type adjusts the charset combo, resets the multipart
 * group and is published as a property change. The multipart group exists only after
 * createSingleFileMultipartPanel has been called, and most methods skip those fields while
 * checkBoxedGroupPanel is null.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.restlet.engine.header.ContentType;

/**
 * Dialog panel which sets content type header
 *
 */
public class ContentTypeHeaderPanel extends DialogPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Property name under which media type changes are fired, so listeners must subscribe with this
   * exact name.
   */
  private static final String MEDIATYPE_PROPERTY = "ContentTypeHeaderPanel.MediaType";

  public static final String MULTIPART_FORMDATA = "multipart/form-data";

  /**
   * List with default mime types - String is mimetype and a boolean determines
   * if it is binary or not
   */
  private final transient Map<String, MediaTypeInfo> defaultMediaTypes = new HashMap<>();

  protected IBISJComboBox<String> mediaTypeCB;

  protected IBISJComboBox<String> charsetCB;

  // single part multi-part sub-panel items
  private IBISJCheckBox singlePartMessage;

  protected IBISJTextField key;

  private IBISJTextField fileName;

  private ButtonGroup buttonGroup;

  private IBISJRadioButton useInputStreamRB;

  protected IBISJRadioButton useFileUrlRB;

  private IBISJTextField fileURL;

  protected IBISJLabel keyLabel;

  private CheckBoxedGroupPanel checkBoxedGroupPanel;

  public ContentTypeHeaderPanel()
  {
    super();
    // These keys become the combo items in initPanel; only application/octet-stream is marked
    // binary, which disables and clears the charset when it is chosen.
    defaultMediaTypes.put( "application/xml", new MediaTypeInfo( false ) );
    defaultMediaTypes.put( "text/xml", new MediaTypeInfo( false ) );
    defaultMediaTypes.put( "application/vnd.mycustomname+xml", new MediaTypeInfo(
        false ) );
    defaultMediaTypes.put( "application/octet-stream", new MediaTypeInfo( true ) );
    defaultMediaTypes.put( MULTIPART_FORMDATA, new MediaTypeInfo( false ) );
    initPanel();
  }

  private void initPanel()
  {
    // The items follow HashMap iteration order, not the order of the puts in the constructor.
    String[] mediaTypes = defaultMediaTypes.keySet().toArray( String[]::new );
    mediaTypeCB = (IBISJComboBox) IBISComponentFactory.createComboBox( mediaTypes )
                                                      .withName( "MediaType" );
    mediaTypeCB.setEditable( true );
    mediaTypeCB.setHint( ContentTypeHeaderPanel.MULTIPART_FORMDATA);
    // The listeners read charsetCB only when they fire, which is why the combo can be created
    // after them further down.
    mediaTypeCB.addItemListener( e ->
    {
      // A value typed by hand that is not in the map gets no binary lookup and falls to the branch
      // that enables the charset.
      String selectedValue = mediaTypeCB.getSelectedItemString();
      MediaTypeInfo mediaTypeInfo = defaultMediaTypes.get( selectedValue );
      if( mediaTypeInfo != null )
      {
        charsetCB.setEnabled( !mediaTypeInfo.isBinary() );
        if( mediaTypeInfo.isBinary() )
        {
          charsetCB.setSelectedItem( "" );
        }
      }
      else
      {
        // by default the charset is enabled
        charsetCB.setEnabled( true );
      }
      // This uses contains, so a value such as "multipart/form-data; boundary=x" also enables the
      // group.
      boolean isMultipartFormdata = selectedValue.contains( MULTIPART_FORMDATA );

      if (checkBoxedGroupPanel != null){
        // Both branches clear the checkbox, so any media type change resets the single-part
        // choice.
        if (isMultipartFormdata){
          checkBoxedGroupPanel.setEnabled( true );
          checkBoxedGroupPanel.setSelected( false );
        } else {
          checkBoxedGroupPanel.setSelected( false );
          checkBoxedGroupPanel.setEnabled( false );
        }
      }
      fireMediaTypeChanged( selectedValue );
    } );
    // Typing into the editable combo fires no item event until the text is committed, so this
    // document listener reports every keystroke; it always enables the charset and skips the
    // binary lookup.
    if( mediaTypeCB.getEditor().getEditorComponent() instanceof JTextField )
    {
      final JTextField editorComponent = (JTextField) mediaTypeCB.getEditor()
                                                                 .getEditorComponent();
      editorComponent.getDocument().addDocumentListener( new DocumentListener()
      {
        @Override
        public void changedUpdate( DocumentEvent e )
        {
          charsetCB.setEnabled( true );
          fireMediaTypeChanged( editorComponent.getText() );

        }

        @Override
        public void insertUpdate( DocumentEvent e )
        {
          charsetCB.setEnabled( true );
          fireMediaTypeChanged( editorComponent.getText() );

        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
          charsetCB.setEnabled( true );
          fireMediaTypeChanged( editorComponent.getText() );

        }
      } );
    }
    charsetCB = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox()
                                                    .withName( "Charset" );
    // The empty entry at index 0 stands for no charset; saveData then writes the media type
    // without a charset parameter.
    charsetCB.insertItemAt( "", 0 );
    charsetCB.setHint( "UTF-8" );
    addAsRow( new IBISJLabel( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.MIMEType" ) ),
              mediaTypeCB );
    addAsRow( new IBISJLabel( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.Encoding" ) ),
              charsetCB );
  }

  /**
   * Builds the single-part group and its rows, and returns it for the caller to place; until this
   * runs, setData, validateData and saveData ignore the multipart properties.
   */
  public DialogPanel createSingleFileMultipartPanel() {
    checkBoxedGroupPanel = new CheckBoxedGroupPanel( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field..SinglePartMessage" ) ) {
      @Override
      public String getComponentName()
      {
        return "SingleFileMultipartClient";
      }
    };

    // The same listener is attached to the group and, below, to the standalone checkbox, so either
    // one toggles the row fields.
    checkBoxedGroupPanel.addItemListener( singleMessagePartListener );
    singlePartMessage = checkBoxedGroupPanel.getCheckBox();

    key = IBISComponentFactory.createTextField().withName( "key" );
    key.setHint( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.ParamNameHint" ) );
    key.setToolTipText( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.ParamNameTooltip" ) );
    key.setMandatory(true);

    fileName = IBISComponentFactory.createTextField().withName( "fileName" );
    fileName.setHint( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.InputMessageHint" ) );

    useInputStreamRB = IBISComponentFactory.createRadioButton(RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.UseInputMessage" )).withName( "UseInputStream" );
    useFileUrlRB = IBISComponentFactory.createRadioButton(RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.UseFileUrl" )).withName( "UseFileUrl" );
    // Grouping makes the two radio buttons exclusive: a part's content comes either from the input
    // message or from a file URL.
    buttonGroup = ComponentUtils.group( useInputStreamRB, useFileUrlRB );
    fileURL = IBISComponentFactory.createTextField().withName( "fileurl" );
    fileURL.setHint( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.FileUrlHint" ) );
    fileURL.setMandatory(true);

    // Choosing the input message enables the file name field and disables the URL field.
    useInputStreamRB.addActionListener( event -> {
      final Object source = event.getSource();
      if ( source.equals( useInputStreamRB ) )
      {
        fileURL.setEnabled( false );
        fileName.setEnabled( true );
      }
      else
      {
        fileURL.setEnabled( true );
        fileName.setEnabled( false );
      }
    } );

    // Choosing a file URL does the reverse: it enables the URL field and disables the file name
    // field.
    useFileUrlRB.addActionListener( event -> {
      final Object source = event.getSource();
      if ( source.equals( useFileUrlRB ) )
      {
        fileURL.setEnabled( true );
        fileName.setEnabled( false );
      }
      else
      {
        fileURL.setEnabled( false );
        fileName.setEnabled( true );
      }
    } );

    // From here on singlePartMessage refers to this standalone checkbox, which setData's default
    // branch clears and disables; it is not added to the rows below.
    singlePartMessage =
      IBISComponentFactory.createCheckBox( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field..SinglePartMessage" )).withName(
        "SinglePartMessage" );
    singlePartMessage.addItemListener( singleMessagePartListener );
    keyLabel = new IBISJLabel( RESTConnectorClient.getLangString( "ContentTypeHeaderPanel.Field.ParamName" ));
    // The rows start disabled; the radio buttons are disabled first, so both text fields end up
    // disabled whatever is selected.
    disableMultipartFields();
    checkBoxedGroupPanel.addAsRow( keyLabel , key );
    checkBoxedGroupPanel.addAsRow( useInputStreamRB , fileName );
    checkBoxedGroupPanel.addAsRow( useFileUrlRB , fileURL );

    return checkBoxedGroupPanel;
  }

  private void disableMultipartFields() {
    key.setEnabled( false );
    keyLabel.setEnabled( false );
    useInputStreamRB.setEnabled( false );
    useFileUrlRB.setEnabled( false );
    fileURL.setEnabled( useFileUrlRB.isSelected() && useFileUrlRB.isEnabled() );
    fileName.setEnabled( useInputStreamRB.isSelected() && useInputStreamRB.isEnabled() );
  }

  /**
   * Enabling while the box is checked also forces input-message mode, enabling fileName and
   * disabling fileURL; any other case disables every row field.
   */
  void setSingleMsgPartEnabled(final boolean enabled) {
    if (checkBoxedGroupPanel != null){
      checkBoxedGroupPanel.setEnabled( enabled );
      if (checkBoxedGroupPanel.isEnabled() && checkBoxedGroupPanel.isSelected()){
        keyLabel.setEnabled( true );
        key.setEnabled( true );
        useInputStreamRB.setEnabled( true );
        useInputStreamRB.setSelected( true );
        fileName.setEnabled( true );
        useFileUrlRB.setEnabled( true );
        fileURL.setEnabled( false );
      } else {
        keyLabel.setEnabled( false );
        key.setEnabled( false );
        useInputStreamRB.setEnabled( false );
        fileName.setEnabled( false );
        useFileUrlRB.setEnabled( false );
        fileURL.setEnabled( false );
      }

    }
  }

  protected void fireMediaTypeChanged( String newMediaType )
  {
    // With null as the old value, the event is fired even when the new media type equals the
    // previous one.
    firePropertyChange( MEDIATYPE_PROPERTY, null, newMediaType );
  }

  @Override
  public void setEnabled( boolean b )
  {
    super.setEnabled( b );
    // Applies the flag to every child component as well, so both combos follow the panel's state.
    ComponentUtils.setEnableComponents( this.getComponents(), b );
  }

  public void setData( String propertyName, IBISPropertyHandler props )
  {
    // An exact name lookup comes first, and the case-insensitive scan below runs only when it
    // finds nothing.
    String mimeString = props.getProperty( propertyName );

    if (mimeString == null) {
      // look the property up ignoring the case of its name
      for (Object name : props.getPropertyNames()) {
        if (((String) name).equalsIgnoreCase( propertyName )) {
          mimeString = props.getProperty( (String) name );
          break;
        }
      }
    }

    if ( mimeString != null )
    {
      ContentType dummy = null;
      try
      {
        // For example "text/xml; charset=UTF-8" parses to media type text/xml and charset UTF-8,
        // and both are selected further down.
        dummy = new ContentType( mimeString );
      }
      catch ( IllegalArgumentException e )
      {
        // the stored value may contain a charset that cannot be parsed, e.g. "application/json; charset=utf8"
        if ( StringUtils.isNotEmpty( e.getMessage() ) && e.getMessage().startsWith( "Illegal token" ))
        {
          // Illegal token "appl; charset=..." perform fallback:
          // remove "; charset=..." from string and set remaining mimestring
          int semicolonIndex = mimeString.lastIndexOf( "; charset=" );
          // For example "application/json; charset=utf8" becomes "application/json"; dummy stays
          // null, so setMultipartData does nothing and the charset selection is left as it was.
          if ( semicolonIndex != -1 )
          {
            mimeString = mimeString.substring( 0 , semicolonIndex );
          }
          mediaTypeCB.setSelectedItem( mimeString );
        }
        else
        {
          // Parse errors of any other kind propagate to the caller of setData.
          throw e;
        }
      }

      setMultipartData( props , mimeString , dummy );

      if (dummy != null && dummy.getCharacterSet() != null) {
        charsetCB.setSelectedItem( dummy.getCharacterSet().getName() );
      }
    }
    else
    {
      // With no stored header the defaults are application/xml with UTF-8, and all multipart
      // fields are cleared and disabled.
      mediaTypeCB.setSelectedItem( "application/xml" );
      charsetCB.setSelectedItem( "UTF-8" );
      if (checkBoxedGroupPanel != null){
        singlePartMessage.setSelected( false );
        singlePartMessage.setEnabled( false );
        disableMultipartFields();
        key.setText( "" );
        fileName.setText( "" );
        useInputStreamRB.setSelected( true );
        fileURL.setText( "" );
      }
    }
  }

  /**
   * Selects the parsed media type and, for multipart/form-data, loads the single-part fields, but
   * only when the OutputConnector flag is true; that flag defaults to false when absent.
   */
  private void setMultipartData( IBISPropertyHandler props , String mimeString , ContentType dummy ) {
    if (dummy != null && dummy.getMediaType() != null) {
      mediaTypeCB.setSelectedItem( dummy.getMediaType().getName() );
      if (mimeString.contains( MULTIPART_FORMDATA )) {
        boolean singleMessagePart = props.getBoolProperty( "SinglePartMessage" );
        String keyName = props.getProperty( "KeyName" );
        String fileNameProp = props.getProperty( "FileName" );
        boolean useFileURL = props.getBoolProperty( "UseFileUrl" );
        String fileUrlString = props.getProperty( "FileUrl" );
        if (props.getBoolProperty( "OutputConnector" , false )) {
          checkBoxedGroupPanel.setSelected( singleMessagePart );
          key.setText( keyName );
          useInputStreamRB.setSelected( !useFileURL );
          fileName.setText( fileNameProp );
          useFileUrlRB.setSelected( useFileURL );
          fileURL.setText( fileUrlString );
          // The text fields follow the radio selection just loaded, and stay disabled while the
          // radio buttons are disabled.
          fileURL.setEnabled( useFileUrlRB.isSelected() && useFileUrlRB.isEnabled() );
          fileName.setEnabled( useInputStreamRB.isSelected() && useInputStreamRB.isEnabled() );
        }
      }
    }
  }


  /**
   * Returns the same errors object it was given, adding at most two errors; the checks run only
   * for an exact multipart/form-data value and a method name containing POST, PUT or PATCH.
   */
  public WizardErrors validateData( WizardErrors errors , String httpMethod ) {
    String mimeType = mediaTypeCB.getSelectedItemString().trim();

    //check method: http method is POST, PUT or PATCH; MediaType: multipart/form-data
    if ( (httpMethod.contains( "POST" ) || httpMethod.contains( "PUT" ) || httpMethod.contains( "PATCH" ))
        && mimeType.equals( MULTIPART_FORMDATA )) {
      boolean singleMsgPartFlag = false;
      if (checkBoxedGroupPanel != null){

        singleMsgPartFlag = checkBoxedGroupPanel.isSelected();
      }
      if (singleMsgPartFlag) { // if single message part: key may not be empty
        // The part name is required whenever single-part mode is on, whichever content source is
        // chosen.
        if (key.getText().isEmpty())  {
          errors.addError( RESTConnectorClient.getLangString( "RESTConnector.CallerWizardPanel.Error.KeyEmpty" ),
                           key );
        }
      }
      // For example POST with the box checked, file URL mode selected and an empty URL field adds
      // the FileURLEmpty error attached to the radio button.
      if (singleMsgPartFlag  // singlemsgpart selected + use target url selected: target url may not be empty
          && useFileUrlRB.isSelected() && fileURL.getText().isEmpty()) {
        errors.addError( RESTConnectorClient.getLangString( "RESTConnector.CallerWizardPanel.Error.FileURLEmpty" ),
                         useFileUrlRB );

      }
    }
    return errors;
  }

  public void saveData( String propertyName, IBISPropertyHandler props )
  {
    // The media type and charset are joined, so "application/xml" with "UTF-8" is stored as
    // "application/xml; charset=UTF-8".
    String mediaType = mediaTypeCB.getSelectedItemString().trim();
    String charset = charsetCB.getSelectedItemString().trim();

    if ( !charset.isEmpty() )
    {
      mediaType = mediaType + "; charset=" + charset;
    }

    // only allow one media type key ignoring the case
    RESTConnectorHelper.removePropertyCaseInsensitive(props, propertyName);

    // The case-insensitive removal just above leaves a single key, which setData's exact lookup
    // then finds first.
    props.setProperty( propertyName, mediaType );
    // The single-part properties are written only once the group has been built; the two flags are
    // stored as booleans.
    if (checkBoxedGroupPanel != null){
      String fileNameUpload = fileName.getText().trim();
      String keyName = key.getText().trim();
      String fileURLUpload = fileURL.getText().trim();

      // save values
      props.setProperty( "SinglePartMessage", checkBoxedGroupPanel.isSelected() );
      props.setProperty( "KeyName", keyName );
      props.setProperty( "FileName", fileNameUpload );
      props.setProperty( "UseFileUrl", useFileUrlRB.isSelected() );
      props.setProperty( "FileUrl", fileURLUpload );
    }
  }

  /**
   * Removes multipart/form-data from the default media types or adds it again if missing.
   *
   */
  protected void removeMultipartMediaType (boolean removeMultipartMediaType) {
    // Only the map consulted by the combo listener changes; items already placed in the combo are
    // not touched.
    if (removeMultipartMediaType) {
      defaultMediaTypes.remove( MULTIPART_FORMDATA );
    } else {
      if (!defaultMediaTypes.containsKey( MULTIPART_FORMDATA )) {
        defaultMediaTypes.put( MULTIPART_FORMDATA , new MediaTypeInfo( false ) );
      }
    }
  }

  /**
   * Reacts to checking and unchecking of either checkbox and ignores any other state change.
   */
  private final transient ItemListener singleMessagePartListener = e ->
  {
    if ( e.getStateChange() == ItemEvent.SELECTED )
    {
      // checked
      enableOrDisableSingleMsgFields( true );
    }
    else if ( e.getStateChange() == ItemEvent.DESELECTED )
    {
      // unchecked
      enableOrDisableSingleMsgFields( false );
    }
  };

  /**
   * Enabling always selects the input-message radio button, so checking the box puts the group
   * into file name mode with the URL field disabled.
   */
  private void enableOrDisableSingleMsgFields( boolean enabled )
  {
    key.setEnabled( enabled );

    for ( Enumeration<AbstractButton> buttons = buttonGroup.getElements(); buttons
      .hasMoreElements(); )
    {
      buttons.nextElement().setEnabled( enabled );
    }
    useInputStreamRB.setEnabled( enabled );
    useInputStreamRB.setSelected( enabled );

    // The file name field is enabled only while its radio button is selected and the group is
    // active.
    fileName.setEnabled( useInputStreamRB.isSelected() && enabled );

    useFileUrlRB.setEnabled( enabled );
    fileURL.setEnabled( useFileUrlRB.isSelected() && enabled );

    keyLabel.setEnabled( enabled );
  }

  /**
   * Exposes the radio button and text fields so callers can inspect or adjust the single-part
   * state.
   */
  public IBISJRadioButton getUseInputStreamRB()
  {
    return useInputStreamRB;
  }

  public IBISJRadioButton getUseFileUrlRB()
  {
    return useFileUrlRB;
  }

  public IBISJTextField getFileURL()
  {
    return fileURL;
  }

  public IBISJTextField getFileName()
  {
    return fileName;
  }

  /**
   * Returns the trimmed charset, where an empty string means no charset is selected.
   */
  public String getSelectedCharset() {
    return charsetCB.getSelectedItemString().trim();
  }

  /**
   * Holds one immutable flag per default media type: whether the content is binary, in which case
   * the charset combo is disabled.
   */
  private static class MediaTypeInfo
  {
    private final boolean isBinary;

    public MediaTypeInfo( boolean isBinary )
    {
      super();
      this.isBinary = isBinary;
    }

    public boolean isBinary()
    {
      return isBinary;
    }
  }

}
