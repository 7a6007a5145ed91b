/*
 * Lets the user enter or edit one protected endpoint in a dialog: a URI text field and a button
 * that imports an X.509 certificate, with a label showing the certificate's end date, in red once
 * expired. The constructor builds all components first and only then copies an existing
 * STSProtectedEndpointData into them, because the fields it writes to are created in buildDialog.
 * The dialog stores its results in the public protectedEndpoint field, which callers read after it
 * closes. The certificate is stored as soon as it is chosen, and the URI only when validateDialog
 * runs.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table.STSProtectedEndpointData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.swing.JComponent;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class SecurityTokenServicePanelEditServiceProvider extends AbstractDialog{

    private static IBISTracer Tracer = IBISTracer.getTracer(SecurityTokenServicePanelEditServiceProvider.class);
    private IBISJTextField endpointURI;
    private IBISJButton setCertificateButton;
    /**
     * Shows the chosen certificate's end date; setCertificate sets its text and colour.
     */
    private IBISJLabel certVality;

    /**
     * Starts as an empty placeholder and is replaced by the caller's object when one is given, so
     * edits then change that object in place.
     */
    public STSProtectedEndpointData protectedEndpoint = new STSProtectedEndpointData(null,null);

    private String _title;
    private String _description;

    /**
     * buildDialog must run before the edit branch, since endpointURI and certVality are null until
     * createOptionsPanel creates them.
     */
    public SecurityTokenServicePanelEditServiceProvider(Frame parent, STSProtectedEndpointData protectedEndpointForEdit) {
        super(parent);
        _title = getLangString("STS_ServiceProvider.add.Headding");
        setDialogTitle(_title);
        _description = getLangString("STS_ServiceProvider.add.Descr");
        setDialogDescription(_description);
        // Fixed starting size; ServiceProviderTable's edit path calls pack() afterwards and so
        // replaces it, while its append path keeps it.
        setSize(550, 180);
        buildDialog();

        // A null argument keeps the placeholder. The append path in ServiceProviderTable passes an
        // empty object instead, so this branch runs with a null uri, and setCertificate then
        // ignores the null certificate.
        if(protectedEndpointForEdit != null)
        {
            this.protectedEndpoint = protectedEndpointForEdit;
            this.endpointURI.setText(protectedEndpoint.uri);
            setCertificate(protectedEndpoint.certificate);
        }
    }

    public void buildDialog()
    {
        // titlePanel and inputPane are inherited fields assigned here, which is why
        // createInputPane below can return null.
        getContentPane().setLayout(new RowLayout());
        getContentPane().add(titlePanel = createTitlePane());
        getContentPane().add(inputPane = createOptionsPanel());
        getContentPane().add(createButtonPane());
        // The window's close button then does not dispose the dialog by itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    }

    private DialogPanel createOptionsPanel() {
        Tracer.debug("createOptionsPanel:");
        DialogPanel panel = new DialogPanel();
        endpointURI = IBISComponentFactory.createTextField().withName("STS_ServiceProvider.EndpointURI.TextField");
        endpointURI.setMandatory(true);
        endpointURI.setHint(getLangString("Hint.STS_ServiceProvider.EndpointURIMissing"));
        setCertificateButton = IBISComponentFactory.createButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509.ChooseX509")).withName("STS_ServiceProvider.EndpointURI.ChooseX509Button");
        certVality = IBISComponentFactory.createLabel("").withName("STS_ServiceProvider.EndpointURI.X509Vality");
         // Must follow the creation of setCertificateButton, because the listener is registered on
         // that button.
         activateListener();

        panel.addAsRow("STS_ServiceProvider.EndpointURILabel", endpointURI);
        panel.addAsRow("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ServiceAuthentication.PublicKey", new DlgCellFixed(setCertificateButton), new DlgCellFilled(certVality));
        // Some special seetings
        panel.setBorder(new EmptyBorder(0,10,0,10));

        return panel;
    }

    /**
     * A null certificate changes nothing, so the previous certificate and label text stay.
     * Otherwise the certificate's notAfter is compared with the current time in milliseconds. For
     * example, an end date one second in the past gives red text plus the expired tooltip, and a
     * future date gives black text.
     */
    private void setCertificate(X509Certificate cert)
    {
        if(cert != null)
        {
            protectedEndpoint.certificate = cert;

            if (cert.getNotAfter().getTime() < System.currentTimeMillis()) {
                certVality.setForeground(Color.red);
                certVality.setText(" " + getLangString("RemoteConnectorValidity") + " " + Formatter.getDateFormattedForBMEcat(cert.getNotAfter()) + " ");
                certVality.setToolTipText(getLangString("ValidityExpired"));
            } else {
                certVality.setForeground(Color.black);
                certVality.setText(" " + getLangString("RemoteConnectorValidity") + " " + Formatter.getDateFormattedForBMEcat(cert.getNotAfter()) + " ");
            }
        }
    }

    /**
     * Any exception thrown while importing, including a result that is not an X509Certificate and
     * so fails the cast, is shown as a warning message, and the current certificate is kept.
     */
    private void activateListener()
    {
        setCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { // choose a certificate
                try {
                    setCertificate((X509Certificate) IBISKeyUtils.importCertificate(setCertificateButton, true));
                } catch (Exception ex) {
                    IBISMessage.getInstance().showWarning(ex.getMessage());
                }
            }
        });
    }

    public void prepareComponents() {
        Tracer.debug("prepareComponents:");
    }

    public void savePanel() {
    }

    @Override
    protected String getDialogTitle() {
        return _title;
    }

    @Override
    protected String getDialogDescription() {
        return _description;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return endpointURI;
    }

    @Override
    protected boolean validateDialog() {
        Tracer.debug("validateDialog:");
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        try
        {
            // The URI is written into protectedEndpoint before it is checked, so even an invalid
            // value ends up in the field.
            protectedEndpoint.uri = endpointURI.getText();
            // The URL is built only to parse the text. A value without a protocol, such as
            // "host/path", throws and adds the invalid-URI error.
            new URL(protectedEndpoint.uri);
        }
        catch (Throwable ev)
        {
            errors.addError(getLangString("WSTrust.ServiceProvider.invalidURI"));
        }

        // A missing certificate and an expired one produce the same message.
        if(protectedEndpoint.certificate == null || protectedEndpoint.certificate.getNotAfter().getTime() < System.currentTimeMillis())
        {
            errors.addError(getLangString("WSTrust.ServiceProvider.valityExpired"));
        }

        if (errors.existErrors()) {
            IBISMessage.getInstance().showWarning(this, errors.getErrorsAsString(), errors.getTitle());
            return false;
        }

        return true;
    }

    @Override
    protected JComponent createInputPane() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "EditSecurityTokenServiceProvider";    }
}
