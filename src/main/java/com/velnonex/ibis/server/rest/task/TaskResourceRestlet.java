/*
 * Streams a stored repository resource back to the caller. The query string is URL-decoded as
 * UTF-8, and the text after the repository URL prefix becomes the lookup path. The object is
 * resolved through the default repository access, and its content is then opened through the
 * access for the current user. A VelnonexException or IOException gives 500; getResourceInfo only
 * names the resource for WADL.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.representation.InputRepresentation;

public class TaskResourceRestlet extends AbstractVelnonexRestlet implements WadlDescribable {
  private static final IBISTracer Tracer = IBISTracer.getTracer(TaskResourceRestlet.class);

  @Override
  public void handle(final Request request, final Response response) {
    // this restlet return requested resources from repository.
    Tracer.debugf("WebAppCustomResourceRestlet : handle");
    try {
      String queryString = null;

      queryString = URLDecoder.decode(request.getOriginalRef().getQuery(), "UTF-8");


      // Element 1 is the text after the first occurrence of the prefix; a query without the prefix
      // makes the split return one element, so this index throws.
      String repoUrl = queryString.split("url=inubitrepository:///")[1];
      RepositoryObject repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObjectByPath(repoUrl, null);
      InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(repositoryObject.getPath(), null);
      // The stream is handed to the representation unread, so Restlet copies it to the client
      // after handle returns.
      response.setEntity(new InputRepresentation(is));
      response.setStatus(Status.SUCCESS_OK);
    } catch (VelnonexException | IOException e) {
      response.setStatus(Status.SERVER_ERROR_INTERNAL);
      Tracer.error("Exception occurred: " + e);
    }

  }

  @Override
  public ResourceInfo getResourceInfo(final ApplicationInfo applicationInfo) {
    ResourceInfo resourceInfo = new ResourceInfo();
    resourceInfo.setIdentifier("TaskResourceRestlet");
    return resourceInfo;
  }

}
