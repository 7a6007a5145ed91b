/*
 * Returns a WS-HT task list, optionally narrowed by filters, sortings, paging and language read
 * from a POSTed XML document, or removes the matching tasks. Without a POST body all criteria stay
 * null or -1 and are handed to TaskAccess as they are. A DELETE with the query process=false
 * fetches the tasks matching those criteria and removes each one through TaskAccess. Every other
 * request builds a Tasklist holding the user, language, total match count and the current page,
 * and writes it as XML.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.task.Sorting;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;

/**
 * Responds a list of tasks
 *
 * Tasks can be filtered. The result will be a WS-HT Tasklist. The  WS-HT contains the total count of all tasks.
 */
public class ListRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ListRestlet.class);

  public ListRestlet(TaskAccess taskAccess) {
    super(taskAccess);
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      // These null and -1 defaults reach TaskAccess unchanged whenever the request is not a POST.
      List<Filter> filters=null;
      List<Sorting> sortings=null;
      int start = -1;
      int count = -1;
      String language = null;
      Form form = request.getResourceRef().getQueryAsForm();
      //the POST method is used for filtering
      if (request.getMethod().equals(Method.POST)) {
        Document document = XmlUtil.getDocument(request.getEntity().getStream());
        List<Element> filterElements = document.getRootElement().elements("Filter");
        filters = new ArrayList<>(filterElements.size());
        for (Element filterElement : filterElements) {
          Filter filter = new Filter(filterElement.attributeValue("name"), filterElement.attributeValue("value"));
          // toValue is optional; when present the filter also gets an upper bound next to its
          // value.
          String toValue = filterElement.attributeValue("toValue");
          if (toValue != null) {
            filter.setToValue(toValue);
          }
          filters.add(filter);
        }
        List<Element> sortingElements = document.getRootElement().elements("Sorting");
        sortings= new ArrayList<>(sortingElements.size());
        for(Element sortingElement:sortingElements){
          // A missing ascending attribute defaults to "true". Any text other than "true" (ignoring
          // case) parses to false, so ascending="yes" sorts descending.
          sortings.add(new Sorting(sortingElement.attributeValue("name"),Boolean.parseBoolean(sortingElement.attributeValue("ascending","true"))));
        }
        // Get start and count for pagination
        start = Integer.parseInt(document.getRootElement().attributeValue("start","-1"));
        // Both paging attributes default to -1. A non-numeric value throws NumberFormatException,
        // which is reported through the catch block below.
        count = Integer.parseInt(document.getRootElement().attributeValue("count","-1"));
        //Get language for localized task types
        language = document.getRootElement().attributeValue("lang");
      }
      TaskAccess taskAccess = getTaskAccess();
      // Only POST parses a body, so for DELETE the filters and sortings are always null and paging
      // is -1 when getTasks selects what to remove.
      if (request.getMethod().equals(Method.DELETE) && "false".equals(form.getFirstValue("process"))) {
        Collection<Task> tasks = taskAccess.getTasks(filters,sortings,start,count,language).getTasks();
        for(Task task:tasks) {
          taskAccess.removeTask(task);
        }
      } else {
        String user = this.getUserContext(request).getUserName();
        // The total comes from getTaskCount, which is given only the filters. With 57 matches,
        // start=20 and count=10, the list therefore reports 57 as total but carries the page
        // returned by getTasks.
        Tasklist tasklist = new Tasklist(user, language, taskAccess.getTaskCount(filters),taskAccess.getTasks(filters,sortings,start,count, language).getTasks());
        setEncodedResponse(response, tasklist.toInputStream(), MediaType.TEXT_XML);
      }
    } catch (Throwable t) {
      Tracer.error(t);
      showCustomErrorMessage(response, t, response.getStatus().getCode());
    }

  }

}
