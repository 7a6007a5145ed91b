/*
 * Exports a user group instead of a single user by reusing the whole export, hashing and download
 * flow of UserExportDownloadHandler and changing only the parameters object.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.importexport.ExportDataParams;
import com.velnonex.ibis.server.data.importexport.ExportUserGroupDataParams;
import com.velnonex.ibis.server.workflow.ModelChangeContext;

/**
 * Exports a user group.
 * 
 * @see UserExportDownloadHandler
 * 
 */
public class UserGroupExportDownloadHandler extends UserExportDownloadHandler {

  /**
   * see super
   * 
   * @param id
   * @param propertyHandlerXmlAsString
   */
  public UserGroupExportDownloadHandler(MultipartDownloadRequest id, String propertyHandlerXmlAsString) {
    // The parent constructor parses the same name, includeRepository and tagName settings from the
    // XML string.
    super(id, propertyHandlerXmlAsString);
  }

  /**
   * Creates {@link ExportUserGroupDataParams}
   */
  protected ExportDataParams getExportDataParams(MultipartDownloadRequest id,
                                                 String fileName,
                                                 boolean includeRepository,
                                                 String tagName) {
    // The context is built as in the parent; the group parameters receive the same settings plus a
    // final null argument.
    ClientUID clientUID = ClientUID.stringToClientUID(id.getClientUID());
    ModelChangeContext context = new ModelChangeContext(id.getUser(), clientUID);
    return new ExportUserGroupDataParams(context, fileName, includeRepository, tagName, null);
  }

}
