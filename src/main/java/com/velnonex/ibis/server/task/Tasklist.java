/*
 * Holds one page of tasks plus the requesting user, language, total count, optional roles and
 * optional units, and turns it into a UTF-8 XML document with a Tasklist root element, or rebuilds
 * tasks from one. The constructors set the shared fields that write later reads: user and total
 * become attributes, lang and units go to each Task.write call. The toInputStream variants render
 * into memory, and the two-argument one first decides whether the request counts as root. A root
 * request, or a missing unit collection, writes tasks without units. The read method fills only
 * the tasks, user and total.
 */
package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Tasklist implements Serializable {
  
  /**
   * Login name matched against the lowercased basic-auth user and the user field, and used as the
   * login when testing the request parameter.
   */
  private static final String ROOT = "root";

  private Collection<Task> tasks;
  
  private Collection<Unit> units;
  
  private String[] role;
  
  private String user;
  
  private String lang;
  
  private Long total;
  
  /**
   * Starts as true, so write adds a portletUrl attribute whenever the server configuration has
   * one, until a caller turns this off.
   */
  private boolean writePortletURL = true;
  
  public Tasklist() {
    super();
  }
  
  public Tasklist(Long total, Collection<Task> tasks) {
    super();
    this.total = total;
    setTasks(tasks);
  }
  
  /**
   * Wraps the single task in a list of size 1; lang and units stay null, so write uses the
   * unit-less Task.write.
   */
  public Tasklist(String user, Long total, Task task) {
    super();
    this.user = user;
    this.total = total;
    tasks = new ArrayList<Task>(1);
    tasks.add(task);
  }

  public Tasklist(String user, String lang, Long total, Collection<Task> tasks) {
    super();
    this.user = user;
    this.total = total;
    this.lang = lang;
    setTasks(tasks);
  }
  
  /**
   * The only constructor that sets units, which lets write pass them to each task.
   */
  public Tasklist(String user, String lang, Long total, Collection<Task> tasks, Collection<Unit> units) {
    super();
    this.user = user;
    this.total = total;
    this.lang = lang;
    this.units = units;
    setTasks(tasks);
  }

  public Tasklist(String[] role, String user, Long total, String lang, Collection<Task> tasks) {
    super();
    this.user = user;
    this.role = role;
    this.total = total;
    this.lang = lang;
    setTasks(tasks);
  }

  public long getTotal() {
    return total;
  }
  
  public String getUser() {
    return user;
  }
  
  public boolean isWritePortletURL() {
    return writePortletURL;
  }

  public void setWritePortletURL(boolean writePortletURL) {
    this.writePortletURL = writePortletURL;
  }

  public void setTasks(Collection<Task> tasks) {
    this.tasks = tasks;
  }

  public Collection<Task> getTasks() {
    return tasks;
  }
  
  public void write(OutputStream output) {
    write(output, false);
  }

  public void write(OutputStream output, boolean isRootUserRequest) {
    try {
      XMLStreamWriter xsw = new IBISXMLStreamWriter(new OutputStreamWriter(output, "UTF-8"),1, true);
      xsw.writeStartDocument();
      xsw.writeStartElement("Tasklist");
      if(user != null) {
        xsw.writeAttribute("user", user);
      }
      // A null total is left out of the document instead of being written as text.
      if(total != null) {
        xsw.writeAttribute("total", "" + total);
      }
      if (writePortletURL) {
        String portletUrl = ServerConfiguration.getTaskListPortletUrl();
        // The attribute is skipped when the configured URL is not set, even if the flag is true.
        if (StringUtil.isSet(portletUrl)) {
          xsw.writeAttribute("portletUrl", portletUrl);
        }
      }
      /** If no units are set or is an Rootuser-Request, write all tasks */
      if(isRootUserRequest || units == null) {
        for(Task t : tasks) {
          t.write(lang, xsw);
        }
      /** Otherwise write the tasks together with the units */
      } else {
        // Each task receives the whole unit collection; how it uses them is decided in Task.write.
        for(Task t : tasks) {
          t.write(lang, xsw, units);
        }
      }
      xsw.writeEndElement();
      xsw.writeEndDocument();
      xsw.close();

    } catch (XMLStreamException e) {
      // Checked XML and encoding exceptions are rethrown unchecked, so callers of write need no
      // throws clause.
      throw new RuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
  
  public void read(InputStream in) {
    try {
      XMLStreamReader xsr = new IBISXMLStreamReader(new InputStreamReader(in, "UTF-8"));
      // Moves to the first start element, the Tasklist root; a missing user or total attribute
      // keeps the current value.
      StAXUtils.proceedToNextStartElement(xsr);
      String luser = xsr.getAttributeValue(null, "user");
      if(luser != null) {
        user = luser;
      }
      String ltotal = xsr.getAttributeValue(null, "total");
      if(ltotal != null) {
        // A non-numeric total makes Long.parseLong throw NumberFormatException, which is not
        // caught here.
        total = Long.parseLong(ltotal);
      }
      // Replaces any earlier tasks; the loop relies on each Task.read advancing the reader, so
      // that hasNext eventually turns false.
      tasks = new LinkedList<Task>();
      while(xsr.hasNext()) {
        Task task = new Task();
        task.read(xsr);
        tasks.add(task);
      }
    } catch (XMLStreamException e) {
      throw new RuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
  
  public InputStream toInputStream() {
    // The whole XML is buffered in memory before the stream is returned.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out);
    return new ByteArrayInputStream(out.toByteArray());
  }

  public InputStream toInputStream(String basicAuthUser, String rootRequestParamValue) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Short-circuits left to right: a basic-auth user "Root" lowercases to "root" and matches at
    // once, so no login is tried; the parameter is tested only when that fails; the server-type
    // check runs last.
    boolean isRootUserRequest = (StringUtil.isSet(basicAuthUser) && Objects.equals(basicAuthUser.toLowerCase(), ROOT))
        || isValidRootRequestParam(rootRequestParamValue)
        || (List.of("ProcessUserBPC", "ProcessUserKeyCloak").contains(getProcessUserServerType()) && Objects.equals(user, ROOT));
    write(out, isRootUserRequest);
    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * The parameter is tried as root's login credential. Success means root; an VelnonexException
   * means not root.
   */
  private boolean isValidRootRequestParam(String rootRequestParamValue) {
    // An unset value returns false without any login attempt.
    if (StringUtil.isNotSet(rootRequestParamValue)) {
      return false;
    }
    try {
      // The result of the login is ignored; only whether it throws decides the answer.
      IBISUserEngine.getInstance().loginUserFast(ROOT, rootRequestParamValue);
      return true;
    } catch (VelnonexException velnonexException) {
      return false;
    }
  }

  private String getProcessUserServerType() {
    MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
    // Stays empty when the property is missing, so the server-type check in toInputStream is
    // false.
    String processUserServerType = "";
    if (processUserServerMap != null) {
      processUserServerType = processUserServerMap.get(ServerConfiguration.ProcessUserServerType).getStringValue();
    }
    return processUserServerType;
  }

}
