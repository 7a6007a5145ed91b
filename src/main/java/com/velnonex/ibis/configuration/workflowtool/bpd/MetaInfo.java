/*
 * Parses a metadata comment into a BPD name, a version, an element ID, a template module ID and an
 * editable flag. The string is read only when it starts with ConverterUtils.META_INFO_KEY. It is
 * then split on "@@@" into trimmed tokens, each token is matched against the ConverterUtils label
 * prefixes, and the text after the prefix becomes the value. For example,
 * "TWFGeneration.metaInfo@@@Diagram name: Order@@@Version: 3" gives the name "Order" and version
 * 3. Unmatched tokens are skipped, fields that are never found keep false, null or 0, and only the
 * editable flag has a getter.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * This class parses and provides the meta informations about the BPD object
 */
public class MetaInfo{


  private static final IBISTracer TRACER= IBISTracer.getTracer(MetaInfo.class);

  private boolean isEditable = false;
  private String bpdName  = null;
  private String elementId = null;
  private String templateModuleId = null;
  private int version = 0;
  
  protected MetaInfo(String info){
    parse(info);  
  }
  
  public static MetaInfo getInstance(String info){
    return new MetaInfo(info);
  }
    
  protected void parse(String comment){
    // A null comment, or one without the leading key, leaves every field at its default.
    if(comment != null && comment.startsWith(ConverterUtils.META_INFO_KEY)){
      TRACER.debug("MetaInfo.parse() comm: " + comment);      
      // split into the single key/value tokens
      final String[] tokens = StringUtil.tokenizeWithTrim(comment, "@@@");
      // Tokens are handled in order, so when a label appears more than once, the last parsable
      // occurrence wins.
      for (int i = 0; i < tokens.length; i++){
        String token = tokens[i];
        if (token.startsWith(ConverterUtils.BPD_NAME_KEY)){
          // analyse bpd name
          try{
            this.bpdName = token.substring(ConverterUtils.BPD_NAME_KEY.length());
          }catch(Exception e){
            this.bpdName = "";
            TRACER.debug("MetaInfo.parse() can not get bpd name: ", e);
          }
          TRACER.debug("MetaInfo.parse() name: |" + this.bpdName + "|");
        } else if (token.startsWith(ConverterUtils.BPD_VERSION_KEY)){
          // analyse bpd version
          try{
            final String versionNr = token.substring(ConverterUtils.BPD_VERSION_KEY.length());
            TRACER.debug("MetaInfo.parse() ver: " + versionNr);
            // A non-numeric value such as "3a" throws NumberFormatException, which is caught and
            // traced, so the version keeps its earlier value, which is 0 unless a previous Version
            // token set it.
            this.version  = Integer.parseInt(versionNr);
          }catch(Exception e){
            TRACER.debug("MetaInfo.parse() can not get bpd version: ", e);
          }
          TRACER.debug("MetaInfo.parse() version: |" + this.version + "|");
       } else if (token.startsWith(ConverterUtils.BPD_ELEMENT_ID_KEY)){
          // analyse element ID
          try{
            this.elementId = token.substring(ConverterUtils.BPD_ELEMENT_ID_KEY.length());
          }catch(Exception e){
            TRACER.debug("MetaInfo.parse() can not get bpd element id: ", e);
          }
          TRACER.debug("MetaInfo.parse() element id: |" + this.elementId + "|");
       } else if (token.startsWith(ConverterUtils.EDITABLE_KEY)){
          // analyse editable flag
          try{
            final String editable = token.substring(ConverterUtils.EDITABLE_KEY.length());
            // Boolean.valueOf returns true only for "true", in any letter case; any other text,
            // such as "yes", gives false.
            this.isEditable = Boolean.valueOf(editable);
          }catch(Exception e){
            TRACER.debug("MetaInfo.parse() can not get ediatble property: ", e);
          }
          TRACER.debug("MetaInfo.parse() editable: |" + this.isEditable + "|");
        } else if (token.startsWith(ConverterUtils.TEMPLATE_MODULE_ID_KEY)){
            // analyse template module ID
           try{
             this.templateModuleId = token.substring(ConverterUtils.TEMPLATE_MODULE_ID_KEY.length());
           }catch(Exception e){
             TRACER.debug("MetaInfo.parse() can not get template module id: ", e);
           }
           TRACER.debug("MetaInfo.parse() template module id: |" + this.templateModuleId + "|");
         }
      }
    }
  }

  public boolean isEditable() {
    return isEditable;
  }

}
