/*
 * Wizard step where the user picks the JCA record type (indexed or mapped) and gives a record
 * name. The chosen type is tracked by the radio button listeners. On save, both values go into the
 * "record" property as a one-element XML document. In that document the element name is the record
 * type and the name attribute is the record name, which is the shape JCATemplateModel reads from a
 * Record element.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.jca.JCAConnectorClient;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JCAChooseRecordExplorerWizardPanel extends DefaultWizardBasePanel {

  /**
   * Field INDEXED_RECORD > Value: "IndexedRecord"
   */
  public static final String INDEXED_RECORD = "IndexedRecord";

  /**
   * Field MAPPED_RECORD > Value: "MappedRecord"
   */
  public static final String MAPPED_RECORD = "MappedRecord";

  /**
   * Field PROPERTY_KEY_RECORD > Value: "record"
   */
  public static final String PROPERTY_KEY_RECORD = "record";

  private static final String ATTRIBUTE_NAME = "name";

  /**
   * Holds the record type chosen through the radio buttons. It stays empty until one of them fires
   * a SELECTED event.
   */
  private String recordName = "";

  private IBISJTextField txtRecordName = null;

  private IBISJRadioButton btnMappedRecord = null;
  private IBISJRadioButton btnIndexedRecord = null;

  @Override
  public String getDescription() {
    return JCAConnectorClient.getLangString("JCARecordSelectionDialogDescription");
  }

  @Override
  public String getTitle() {
    return JCAConnectorClient.getLangString("JCARecordSelectionDialogTitle");
  }

  /**
   * The element name comes from recordName, so a type must be selected before this is called. For
   * example, Mapped and "Req" give <MappedRecord name="Req"/>.
   */
  public Document getRecordDocument() {
    Element recordElement = DocumentHelper.createElement( recordName );
    recordElement.addAttribute( ATTRIBUTE_NAME, getRecordName() );

    return DocumentHelper.createDocument( recordElement );
  }

  private String getRecordName() {
    // Surrounding whitespace is trimmed, so "  Req " is saved as "Req".
    return txtRecordName.getText().trim();
  }

  @Override
  protected void initializePanel() {
    btnIndexedRecord = IBISComponentFactory.createRadioButton( JCAConnectorClient.getLangString("JCARecordSelectionDialogButtonIndexedRecord") ).withName( INDEXED_RECORD );
    btnIndexedRecord.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged( ItemEvent e ) {
        // Only SELECTED events update the type. The DESELECTED event of the other button is
        // ignored, so the last selection wins.
        if( e.getStateChange() == ItemEvent.SELECTED ) recordName = INDEXED_RECORD;
      }
    });

    btnMappedRecord = IBISComponentFactory.createRadioButton( JCAConnectorClient.getLangString( "JCARecordSelectionDialogButtonMappedRecord" )).withName(MAPPED_RECORD);
    btnMappedRecord.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged( ItemEvent e ) {
        if( e.getStateChange() == ItemEvent.SELECTED ) recordName = MAPPED_RECORD;
      }
    });

    // Grouping the two buttons makes them mutually exclusive, so recordName always reflects a
    // single choice.
    ComponentUtils.group( btnIndexedRecord, btnMappedRecord );

    JLabel lblRecordName = new JLabel( JCAConnectorClient.getLangString("JCARecordSelectionDialogLabelRecordName") + ":" );
    txtRecordName = IBISComponentFactory.createTextField( "Record Name" ).withName( "RecordName" );

    DialogPanel panel = new DialogPanel();
    panel.addAsRow( btnIndexedRecord, btnMappedRecord );
    panel.addAsRow( lblRecordName, txtRecordName );

    addCentered( panel );
  }

  @Override
  protected void prepareComponents() {    
  }

  @Override
  public void prepareElementsForModeNew() {
    // Setting the selection fires the item listener, so new templates start with recordName set to
    // IndexedRecord.
    btnIndexedRecord.setSelected( true );
  }

  @Override
  public void savePanel() {    
    // The property is rebuilt from the current choices each time the panel is saved.
    getModel().setProperty( new XMLDocumentProperty( PROPERTY_KEY_RECORD, getRecordDocument() ) );
  }

  @Override
  protected void setNextPanel() {
    getSequenceManager().setNext( "JCAChooseRecordExplorerWizardPanel", "JCASummaryTreeExplorerWizardPanel" );
  }

  @Override
  public WizardErrors validatePanel() {
    return null;    // no input validation needed
  }
}
