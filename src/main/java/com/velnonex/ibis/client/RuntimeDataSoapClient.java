/*
 * Client-side RuntimeDataService that maps each operation onto a generic client call under the
 * object type "RuntimeData". Export uses getObject with a marshalled request, delete uses
 * deleteObject, resume uses modifyObject and listing uses getObjectList; the last three pass the
 * operation UUID as text. Archive import takes a separate path, uploading a file with a
 * MultipartUploadThread under "RuntimeDataArchive". The client is taken from the session once at
 * construction, and the session is kept for its client UID.
 */
package com.velnonex.ibis.client;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataService;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.comm.ibissoap.runtimedata.RuntimeDataMarshaller;
import com.velnonex.ibis.server.comm.ibissoap.runtimedata.RuntimeDataUnmarshaller;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RuntimeDataSoapClient implements RuntimeDataService {

  private final I_IBISClientInterface client;
  private final String user;
  private final Session session;

  public RuntimeDataSoapClient(final Session session, final String userName) {
    this.client = session.getIBISClient();
    this.session = session;
    this.user = userName;
  }

  @Override
  public RuntimeDataExportResponseData export(final RuntimeDataExportRequestData requestData) throws VelnonexException {
    final String marshalledRequest = new RuntimeDataMarshaller().marshal(requestData);
    final String response = this.client.getObject(this.user, marshalledRequest, "RuntimeData");
    // The reply string is parsed back into a response object by the matching unmarshaller.
    return new RuntimeDataUnmarshaller().unmarshalExportResponseData(response);
  }

  @Override
  public void importArchive(final String filename, final InputStream archiveStream) throws VelnonexException {
    try {
      uploadArchiveAsMultiPartStream(filename, archiveStream);
    } finally {
      // Closed in finally whether the upload succeeds or throws.
      IBISPluginStreamUtils.close(archiveStream);
    }
  }

  private void uploadArchiveAsMultiPartStream(final String filename, final InputStream archiveStream)
              throws VelnonexException {
    // The thread is joined right after start, so the import is synchronous. Errors the thread
    // stored are rethrown: VelnonexException unchanged, anything else wrapped as
    // "InternalErrorImport".
    MultipartUploadThread thread = new MultipartUploadThread(this.client, this.user, session.getClientUID(), filename,
                "RuntimeDataArchive");
    try {
      // The upload reads the file named by filename. A missing file surfaces as
      // FileNotFoundException and is wrapped below as "InternalErrorImport", and so is an
      // interrupt during join.
      thread.setInputFile(new File(filename));
      thread.start();
      thread.join();
      if (thread.exceptionOccured()) {
        final Exception e = thread.getException();
        if (e instanceof VelnonexException) {
          throw (VelnonexException) e;
        } else {
          throw new VelnonexException("InternalErrorImport", e);
        }
      }
    } catch (InterruptedException | FileNotFoundException e) {
      throw new VelnonexException("InternalErrorImport", e);
    }
  }

  @Override
  public void deleteBlockedProcesses(final UUID operationId) throws VelnonexException {
    this.client.deleteObject(this.user, operationId.toString(), "RuntimeData");
  }

  @Override
  public void resumeProcesses(final UUID operationId) throws VelnonexException {
    // Both modify arguments are null, so the UUID alone identifies which processes to resume.
    this.client.modifyObject(this.user, operationId.toString(), "RuntimeData", null, null);
  }

  @Override
  public Set<Long> listBlockedProcesses(final UUID operationId) throws VelnonexException {
    final List<String> objectList =
                this.client.getObjectList(this.user, operationId.toString(), "RuntimeData");
    // CollectionUtil turns the returned strings into a set of Long process ids.
    return CollectionUtil.toLongSet(objectList);
  }

}
