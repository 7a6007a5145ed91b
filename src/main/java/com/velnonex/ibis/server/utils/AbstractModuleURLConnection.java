package com.velnonex.ibis.server.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Collections;
import java.util.Map;

/**
 * Base for read-only module connections that carry no headers: every header lookup yields null or
 * an empty map, so the derived getters return their defaults.
 */
public abstract class AbstractModuleURLConnection extends URLConnection {

  protected AbstractModuleURLConnection(URL url) {
    super(url);
  }

  /**
   * This implementation throws an exception
   */
  public OutputStream getOutputStream() throws IOException {
    // Any write attempt fails; callers must treat these connections as input only.
    throw new UnknownServiceException("Only readonly access supported");
  }

  /**
   * Invokes the getInputStream method
   */
  public Object getContent() throws IOException {
    // Returns the raw stream, not a parsed object, so getContent(Class[]) matches only classes the
    // stream's runtime type belongs to, such as InputStream.
    return getInputStream();
  }

  /**
   * Invokes the getInputStream method
   * First the content is retrieved If the runtime type of
   * the content is an instance of any of the supplied classes,
   * that content is returned immediately.  Otherwise null is returned.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Object getContent(Class[] classes) throws IOException {
    // The stream is opened before the check; an empty array always yields null, and a null array
    // throws NullPointerException at the length access.
    Object obj = getContent();
    for (int i = 0; i < classes.length; i++) {
      if (classes[i].isInstance(obj))
        return obj;
    }
    return null;
  }


  /**
   * Use to get the content length.  A content length of -1
   * indicates that the field is missing or does not have a valid
   * value.
   *
   * @return <CODE>content_length</CODE> or -1
   */
  public int getContentLength() {
    // getHeaderField(String) always returns null here, so the inherited parsing falls back and
    // this yields -1 unless a subclass supplies headers.
    return getHeaderFieldInt("content-length", -1);
  }


  /**
   * Use to get the MIME content type.  <CODE>null</CODE> indicates
   * that the field is missing or does not have a valid
   * value.
   *
   * @return <CODE>content_type</CODE>
   */
  public String getContentType() {
    return getHeaderField("content-type");
  }

  /**
   * Use to get the content encoding.  A content encoding of null
   * indicates that the field is missing or does not have a valid
   * value.
   *
   * @return <CODE>content_encoding</CODE>
   */
  public String getContentEncoding() {
    return getHeaderField("content-encoding");
  }

  /**
   * The expiration date is returned in milliseconds since
   * January 1, 1970.  A return value of 0 indicates that
   * the field is missing or does not have a valid value.
   * @return <CODE>expiration</CODE>  or 0.
   *
   */
  public long getExpiration() {
    // Falls back to 0 while getHeaderField(String) returns null; the same holds for getDate and
    // getLastModified.
    return getHeaderFieldDate("expires", 0);
  }

  /**
   * A return value of 0 indicates that
   * the field is missing or does not have a valid value.
   *
   * @return <CODE>date</CODE>  or 0.
   *
   */
  public long getDate() {
    return getHeaderFieldDate("date", 0);
  }


  /**
   * The last modified date is returned in milliseconds since
   * January 1, 1970.  A return value of 0 indicates that
   * the field is missing or does not have a valid value.
   *
   * @return <CODE>date</CODE>  or 0.
   *
   */
  public long getLastModified() {
    return getHeaderFieldDate("last-modified", 0);
  }

  /**
   * Returns the value for the <code>n</code> <sup>th</sup> header field.
   * <p>
   * This method can be used in conjunction with the
   * {@link #getHeaderFieldKey getHeaderFieldKey} method to enumerate the
   * header.
   * <blockquote><pre>
   * for (int i = 0; ; i++) {
   *     String key = conn.getHeaderFieldKey(i);
   *     String val = conn.getHeaderField(i);
   *
   *     if (key == null && val == null)
   *         break;
   * }
   * </pre></blockquote>
   * @param n  an index, where <code>n&gt;=0</code>.
   * @return the value of the <code>n</code> <sup>th</sup> header field
   *         or <code>null</code> if <code>n</code> is outside of range
   * @see     java.net.URLConnection#getHeaderFieldKey(int)
   */
  public String getHeaderField(int n) {
    // Null for every index, so the enumeration loop shown above stops at i = 0.
    return null;
  }

  /**
   * Returns the value of the named header field.
   * <p>
   * If called on a connection that sets the same header multiple times
   * with possibly different values, only the last value is returned.
   *
   *
   * @param   name   the name of a header field.
   * @return  the value of the named header field, or <code>null</code>
   *   if there is no such field in the header.
   */
  public String getHeaderField(String name) {
    return null;
  }

  /**
   * Returns an unmodifiable Map of the header fields
   * The Map keys are Strings that represent the response-header
   * field names. Each Map value is an unmodifiable List of Strings
   * that represents the correspoding field values.
   *
   * @return An unmodifiable Map of the header fields
   */
  public Map getHeaderFields() {
    // The empty map is immutable; putting into it throws UnsupportedOperationException.
    return Collections.emptyMap();
  }

  /**
   * Returns the value of the named field parsed as a number.
   * <p>
   * This form of <code>getHeaderField</code> exists because some
   * connection types (e.g. <code>http-ng</code>) have pre-parsed
   * headers. Classes for that connection type can override this method
   * and short-circuit the parsing.
   *
   * @param   name     the name of the header field.
   * @param   Default  the default value.
   * @return  the value of the named field, parsed as an integer. The
   *          <code>Default</code> value is returned if the field is
   *          missing or malformed.
   */
  public int getHeaderFieldInt(String name, int Default) {
    // The inherited parser reads getHeaderField(String), so overriding that one method is enough
    // to make this and getHeaderFieldDate return real values.
    return super.getHeaderFieldInt(name, Default);
  }
  /**
   * Returns the value of the named field parsed as date.
   * The result is the number of milliseconds since January 1, 1970 GMT
   * represented by the named field.
   * <p>
   * This form of <code>getHeaderField</code> exists because some
   * connection types (e.g. <code>http-ng</code>) have pre-parsed
   * headers. Classes for that connection type can override this method
   * and short-circuit the parsing.
   *
   * @param   name     the name of the header field.
   * @param   Default  a default value.
   * @return  the value of the field, parsed as a date. The value of the
   *          <code>Default</code> argument is returned if the field is
   *          missing or malformed.
   */
  public long getHeaderFieldDate(String name, long Default){
    return super.getHeaderFieldDate(name, Default);
  }


  /**
   * Returns the key for the <code>n</code> <sup>th</sup> header field.
   * It returns <code>null</code> if there are fewer than <code>n+1</code>
   * fields.
   *
   * @param   n   an index, where <code>n&gt;=0</code>
   * @return  the key for the <code>n</code> <sup>th</sup> header field,
   *          or <code>null</code> if there are fewer than <code>n+1</code>
   *          fields.
   */
  public String getHeaderFieldKey(int n) {
    return null;
  }

}
