// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a request that stores a delivery for an addressee at the intermediary.
package de.osci.osci12.messagetypes;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;
import de.osci.osci12.messageparts.ContentContainer;
import de.osci.osci12.messageparts.EncryptedDataOSCI;
import de.osci.osci12.roles.Addressee;
import java.util.ArrayList;
import java.util.List;

public class StoreDelivery extends OSCIRequest {
    private final Addressee addressee;
    private final String messageId;
    private final List<ContentContainer> containers = new ArrayList<>();
    private final List<EncryptedDataOSCI> encryptedData = new ArrayList<>();
    private String subject;
    private boolean qualityOfTimeStampCreation;
    private boolean qualityOfTimeStampReception;

    public StoreDelivery(DialogHandler dialog, Addressee addressee, String messageId) {
        super(dialog);
        this.addressee = addressee;
        this.messageId = messageId;
    }

    public void setSubject(String subject) { this.subject = subject; }
    public void setQualityOfTimeStampCreation(boolean qualified) { qualityOfTimeStampCreation = qualified; }
    public void setQualityOfTimeStampReception(boolean qualified) { qualityOfTimeStampReception = qualified; }
    public void addContentContainer(ContentContainer container) { containers.add(container); }
    public void addEncryptedData(EncryptedDataOSCI data) { encryptedData.add(data); }

    /**
     * This stub's send never returns a response: after transmit it throws an OSCIException with
     * code 9400, unlike the OSCI library, which returns the intermediary's answer.
     */
    public ResponseToStoreDelivery send() throws OSCIException {
        transmit();
        throw new OSCIException("No response from the intermediary", "9400");
    }
}
