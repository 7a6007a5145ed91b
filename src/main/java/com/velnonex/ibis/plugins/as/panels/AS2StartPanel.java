/*
 * First page of the AS2 wizard. Two exclusive radio buttons choose whether the connector handles
 * AS2 messages or MDNs, and that choice together with the connector direction decides which panels
 * follow. setNextPanel rewires the sequence manager on initialization and on each radio click, so
 * the later pages match the current selection. Title and description texts also depend on
 * direction. savePanel records type 2, the chosen subtype and a disabled CMS algorithm identifier
 * in the model.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class AS2StartPanel extends ConnectorWizardBasePanel
{
  private final static IBISTracer Tracer = IBISTracer.getTracer(AS2StartPanel.class);

  /**
   * Exactly one of these two is selected at a time because both join a ButtonGroup in createPane.
   */
  protected IBISJRadioButton myASMessage;
  protected IBISJRadioButton myASMDN;

  private DialogGroupPanel mainPanel;
  
  public AS2StartPanel()
  {
  }

  /**
   * returns the displayed title for the panel
   * @return String title of the component
   */
  @Override
  public String getTitle()
  {
    return getLangString("AS2StartTitle");
  }
  
  /**
   * returns the displayed description for the panel
   * @return String description of the component
   */
  @Override
  public String getDescription()
  {
    if (getModel().isInputConnector())
    {
      return getLangString("ASStartInputDesc");
    }
    else
    {
      return getLangString("ASStartOutputDesc");
    }
  }

  public void initializePanel()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("initializePanel()");
    add(createPane());
    
    // Chains the follow-up panels right away for the default message selection, before any click.
    setNextPanel();
  }

  private JPanel createPane()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("createPane()");

    myASMessage = 
      IBISComponentFactory.createRadioButton(getLangString("ASMessage"))
      .withName("ASMessage");
    // Preselected so the panel starts on the message branch; setNextPanel reads this state.
    myASMessage.setSelected(true);
    // Action listeners react to user clicks, not to setSelected calls, so setDefaults and
    // setFields do not re-chain the panels on their own.
    myASMessage.addActionListener(new ActionListener()
    {
      public void actionPerformed (final ActionEvent e)
      {
        setNextPanel();
      }
    });
    
    myASMDN = 
      IBISComponentFactory.createRadioButton(getLangString("ASMDN"))
      .withName("ASMDN");
    myASMDN.addActionListener(new ActionListener()
    {
      public void actionPerformed (final ActionEvent e)
      {
        setNextPanel();
      }
    });
    ButtonGroup grp = new ButtonGroup();
    grp.add(myASMessage);
    grp.add(myASMDN);

    mainPanel = new DialogGroupPanel("");
    mainPanel.addAsRow(myASMessage);
    mainPanel.addAsRow(myASMDN);

    return mainPanel;
  }

  public void prepareComponents ()
  {
    // Direction decides both the page description and the group title; getDescription makes the
    // same choice.
    if(getModel().isInputConnector())
    {
      setDescription(getLangString("ASStartInputDesc"));
      mainPanel.setTitle(getLangString("ASStartInputTitle"));
    }
    else
    {
      setDescription(getLangString("ASStartOutputDesc"));
      mainPanel.setTitle(getLangString("ASStartOutputTitle"));
    }
  }

  public void prepareElementsForModeNew()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeNew()");
    setDefaults();
  }

  public void prepareElementsForModeEdit()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeEdit()");
    setFields();
  }

  public void prepareElementsForModeView()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("validatePanel()");
    // No check applies here; the group starts with message selected, so one button is always
    // chosen.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    return(errors);
  }

  public void savePanel ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("savePanel()");
    savePanel(getModel());
  }

  private void setDefaults ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("setDefaults()");
    myASMessage.setSelected(true);
  }

  private void setFields ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("setFields()");
    ModulePropertyHandler model = getModel();
    
    // Whenever isProperty does not confirm subtype Message, the MDN button is selected; there is
    // no third state.
    if(model.isProperty(ASConstants.AS_SUBTYPE, ASConstants.SUBTYPE_MESSAGE))
    {
      myASMessage.setSelected(true);
    }
    else
    {
      myASMDN.setSelected(true);
    }
  }

  private void savePanel(ModulePropertyHandler model)
  {
    // The type is always written as 2 and the CMS identifier key as false, whatever subtype is
    // chosen.
    model.setProperty(ASConstants.AS_TYPE, ASConstants.TYPE_2);
    model.setProperty(ASConstants.AS_SUBTYPE, 
        myASMessage.isSelected() ? ASConstants.SUBTYPE_MESSAGE : ASConstants.SUBTYPE_MDN);
    model.setProperty(ASConstants.cmsIdentifier, ASConstants.FALSE);
  }


  /**
   * Chains the following wizard panels according to the connector direction and the selected subtype
   */
  protected void setNextPanel()
  {
    // Each call sets this panel's successor again, so switching the radio buttons swaps the
    // branch. Example: output with message chains start, message output, S/MIME output, MDN,
    // HTTPS; input with MDN chains start, archive, MDN input, HTTPS listener.
    if(getModel().isOutputConnector())
    {
      if (myASMessage.isSelected())
      {
        /*
        set new AS2, S/Mime, MDN, HTTPS remote agreement
         */
        getSequenceManager().setNext(getClass().getName(), ASMessageOutputPanel.class.getName());
        getSequenceManager().setNext(ASMessageOutputPanel.class.getName(), ASSMIMEOutputPanel.class.getName());
        getSequenceManager().setNext(ASSMIMEOutputPanel.class.getName(), AS2MDNPanel.class.getName());
        getSequenceManager().setNext(AS2MDNPanel.class.getName(), AS2HttpsPanel.class.getName());
      }
      else
      {
        /*
        set new MDN remote agreement
         */
        getSequenceManager().setNext(getClass().getName(), ASMDNOutputPanel.class.getName());
      }
    }
    else
    {
      // Both input branches end at the HTTPS listener panel; only the MDN branch passes through
      // the archive and MDN input pages.
      if (myASMessage.isSelected())
      {
        /*
        set new S/Mime, HTTPS listener local agreement
         */
        getSequenceManager().setNext(getClass().getName(), ASSMIMEInputPanel.class.getName());
        getSequenceManager().setNext(ASSMIMEInputPanel.class.getName(),
          AS2HttpsListenerPanel.class.getName());
      }
      else
      {
        /*
        set local archive settings, new MDN local agreement
         */
        getSequenceManager().setNext(getClass().getName(), ASArchivePanel.class.getName());
        getSequenceManager().setNext(ASArchivePanel.class.getName(), ASMDNInputPanel.class.getName());
        getSequenceManager().setNext(ASMDNInputPanel.class.getName(),
          AS2HttpsListenerPanel.class.getName());
      }
    }
  }
}
