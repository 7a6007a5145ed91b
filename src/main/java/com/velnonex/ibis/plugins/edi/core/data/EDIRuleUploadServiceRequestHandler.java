/*
 * Accepts uploads of EDI rules, qualifier rules and EDI IDs and stores them through EDIUtils.
 * canHandleRequest checks the file name's prefix, parseFileNameContent keeps the remaining content
 * as the rule file name, and handleUpload chooses the store call by request ID.
 */
package com.velnonex.ibis.plugins.edi.core.data;

import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class EDIRuleUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {
  
  private static final String NEW_EDI_RULE = "edi_rule_new";
  private static final String NEW_EDI_QUALIFIER_RULE = "qualifier_edi_rule_new";
  private static final String UPDATE_EDI_ID = "update_edi_id";
  
  private String ruleFileName;

  public EDIRuleUploadServiceRequestHandler(UploadServiceRequest req)
      throws VelnonexException {
    super(req);
  }
  

  @Override
  protected void parseFileNameContent(String fileNameContent) {
    this.ruleFileName = fileNameContent;
  }
  

  @Override
  public boolean canHandleRequest() {
    if(this.getRequest() != null) {
      String requestType = this.getRequest().getFileName();
      // Matches by prefix, so any file name starting with a key is accepted; a null request is
      // rejected.
      return StringUtil.startsWithOneOf( requestType, new String[]{NEW_EDI_RULE, NEW_EDI_QUALIFIER_RULE, UPDATE_EDI_ID});
    }
    return false;
  }
  
  String getRuleFileName() {
    return this.ruleFileName;
  }
  
  @Override
  public void handleUpload(final byte[] ediContent) throws VelnonexException {
    String requestID = getRequestID();

    // The request ID must equal a key exactly. The ID update ignores the rule file name and passes
    // the request's file type instead, and any other ID throws.
    switch (requestID) {
        case NEW_EDI_RULE:
            EDIUtils.uploadEDIRule(getRuleFileName(), ediContent, getRequest().getUserName());
            break;
        case NEW_EDI_QUALIFIER_RULE:
            EDIUtils.uploadEDIQualifierRule(getRuleFileName(), ediContent);
            break;
        case UPDATE_EDI_ID:
            EDIUtils.uploadEDIId(getRequest().getFileType(),ediContent,getRequest().getUserName());
            break;
        default:
            throw new VelnonexException("Unsupported request [" + String.valueOf(getRequest()) + "]!");
    }
  }

}
