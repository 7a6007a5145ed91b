// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// writes the agreements of a CPA file as JSON and reads them back (with the served Jackson).
package org.jentrata.ebms.cpa.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import java.io.IOException;
import org.jentrata.ebms.cpa.PartnerAgreements;

public class PartnerAgreementsMarshaller {
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    public String marshall(PartnerAgreements agreements) throws IOException {
        return mapper.writeValueAsString(agreements);
    }

    public PartnerAgreements unmarshall(String json) throws IOException {
        try {
            return mapper.readValue(json, PartnerAgreements.class);
        } catch (IOException e) {
            throw new IOException("Cannot read the partner agreements", e);
        }
    }
}
