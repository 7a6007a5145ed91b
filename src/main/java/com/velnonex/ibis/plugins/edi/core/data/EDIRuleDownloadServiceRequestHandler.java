/*
 * Serves download requests for EDI rule material, where a request key selects which content to
 * return. canHandleRequest accepts a file name whose part before the first "@" is one of the six
 * keys, or a request whose file type is the enveloper key. parseFileNameContent splits the
 * remaining content into message name, IGML file name and standard, according to the key.
 * handleDownload then dispatches on the request ID to EDIUtils, HL7Util or the data facade and
 * wraps the returned stream or Document in a response.
 */
package com.velnonex.ibis.plugins.edi.core.data;

import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.HL7Util;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;

public class EDIRuleDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(EDIRuleDownloadServiceRequestHandler.class);


  private static final String EDI_RULE_DOWNLOAD = "edi_rule_download";
  private static final String EDI_RULE_QUALIFIER_DOWNLOAD = "qualifier_edi_rule_download";
  private static final String EDI_RULE_SCHEMA_DOWNLOAD = "edi_rule_schema_download";
  private static final String EDI_RULE_ENVELOPER_DOWNLOAD = "edi_enveloper_file";
  private static final String EDI_RULE_GENERATE = "edi_rule_generate";
  private static final String EDI_RULE_HL7_GENERATE = "edi_rule_hl7_generate";

  /**
   * Keys accepted by canHandleRequest; their order does not matter.
   */
  private static final String[] IDENTIFIER = new String[]{EDI_RULE_DOWNLOAD, EDI_RULE_ENVELOPER_DOWNLOAD, EDI_RULE_GENERATE, EDI_RULE_HL7_GENERATE, EDI_RULE_QUALIFIER_DOWNLOAD, EDI_RULE_SCHEMA_DOWNLOAD};

  public EDIRuleDownloadServiceRequestHandler(DownloadServiceRequest req) throws VelnonexException {
    super(req);
    // Each of the three fields that StringUtil reports as not set is replaced by an empty string.
    if(StringUtil.isNotSet(this.messageName)) this.messageName = "";
    if(StringUtil.isNotSet(this.igmlFileName)) this.igmlFileName = "";
    if(StringUtil.isNotSet(this.standard)) this.standard = "";
  }

  @Override
  public boolean canHandleRequest() {
    //get the request content
    String requestParameter = this.getRequest().getFileName();
    //check if the request is relevant to this EDIRuleDownloadServiceRequestHandler
    if(StringUtil.isSet(requestParameter)) {
      // Only the key before the first "@" is compared, so "edi_rule_download@MyRule" matches,
      // while a name without "@" falls through to the file-type check.
      if(requestParameter.contains("@")) {
        int idx = requestParameter.indexOf("@");
        String key = requestParameter.substring(0, idx);

        if (StringUtil.isOneOf(key, IDENTIFIER)) {
            return true;
        }
      }

    }
    // Lets a standalone enveloper download, whose file name carries no key, still be handled when
    // its file type is the enveloper key.
    return DispatcherUtils.canHandleByFileType(this.getRequest(), new String[]{EDI_RULE_ENVELOPER_DOWNLOAD});
  }

  private String messageName;
  private String igmlFileName;
  private String standard;

  @Override
  protected void parseFileNameContent(String requestContentToParse)
      throws VelnonexException {
      String requestID = this.getRequestID();
      if (requestID.equals(EDI_RULE_GENERATE)) {
          String[] split = requestContentToParse.split("@");
          if (split.length != 3) {
              throw new VelnonexException("Invalid request " + this.getRequestID());
          }
          messageName = split[0];
          igmlFileName = split[1];
          standard = split[2];
      } else if (requestID.equals(EDI_RULE_HL7_GENERATE)) {
          // An HL7 generate request must be exactly message@standard. It has no IGML file name, so
          // igmlFileName is not assigned here.
          String[] split = requestContentToParse.split("@");
          if (split.length != 2) {
              throw new VelnonexException("Invalid request " + this.getRequestID());
          }
          messageName = split[0];
          standard = split[1];
      } else {
          // Every other key uses the whole content as the message name, including any further "@"
          // characters.
          messageName = requestContentToParse;
      }
  }

  String getMessageName() {
    return messageName;
  }

  String getIGMLFileName() {
    return igmlFileName;
  }

  String getStandard() {
    return standard;
  }

  @Override
  public UploadDownloadServiceResponse handleDownload()
      throws VelnonexException {
    String requestID = this.getRequestID();
    // Each key maps to one content source. The download, qualifier, schema and enveloper keys
    // return streams, while the two generate keys return built Documents.
    if (requestID.equals(EDI_RULE_DOWNLOAD)) {
      InputStream content = EDIUtils.getExistingEDIRuleContent(getMessageName());
      return new UploadDownloadServiceResponse(content);
    } else if (requestID.equals(EDI_RULE_QUALIFIER_DOWNLOAD)){
      // The content may be null here, because getEDIQualifierRuleContent returns null when the
      // qualifier is missing.
      InputStream content = getEDIQualifierRuleContent(getMessageName());
      return new UploadDownloadServiceResponse(content);
    } else if (requestID.equals(EDI_RULE_SCHEMA_DOWNLOAD)){
      InputStream content = EDIUtils.getEDIRuleSchemaContent(getMessageName());
      return new UploadDownloadServiceResponse(content);
    } else if (requestID.equals(EDI_RULE_GENERATE)) {
      Document ediRule = EDIUtils.getGeneratedEDIRuleContent(getMessageName(), getIGMLFileName(), getStandard());
      return new UploadDownloadServiceResponse(ediRule);
    } else if (requestID.equals(EDI_RULE_HL7_GENERATE)) {
      Document hl7Rule = HL7Util.getGeneratedEDIHL7RuleContent(getMessageName(), getStandard());
      return new UploadDownloadServiceResponse(hl7Rule);
    } else if(requestID.equals(EDI_RULE_ENVELOPER_DOWNLOAD)) {
      //request to download enveloper file
      InputStream content = EDIUtils.getRuleMetaFileFromRepository(getMessageName());
      return new UploadDownloadServiceResponse(content);
    } else {
      // Reached only when the request ID is none of the keys. If the file type is the enveloper
      // key, the request ID itself is used as the rule name.
      String fileType = this.getRequest().getFileType();

      if(fileType.equals(EDI_RULE_ENVELOPER_DOWNLOAD)) {
        //requests using standalone download
        InputStream content = EDIUtils.getRuleMetaFileFromRepository(requestID);
        return new UploadDownloadServiceResponse(content);
      }
    }

    //no handler registered for this type of request
    throw new VelnonexException("Unsupported request [" + this.getRequest() + "]!");  	
  }
  
  
  
private InputStream getEDIQualifierRuleContent(String ediRuleName) throws VelnonexException {
    // A missing qualifier is only logged as a warning and gives null instead of an exception. A
    // read failure is wrapped in an VelnonexException.
    if (!ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsQualifier(ediRuleName)) {
    	
    	TRACER.warn("EDI rule qualifier " + ediRuleName + " does not exist in cache!");
        
    	return null;   
    }
    
    try {
        return ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRuleQualifier(ediRuleName);
    } catch (IOException ex) {
        TRACER.error("getEDIQualifierRuleContent()", ex);
        throw new VelnonexException("Error reading rule " + ediRuleName, ex);
    }
}

}
