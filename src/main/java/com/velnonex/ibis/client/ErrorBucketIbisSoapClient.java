/*
 * Reports the server's error bucket fill level by sending the "dbbucketlevel" command with an
 * empty parameter as the configured user and parsing the text reply as an int.
 */
package com.velnonex.ibis.client;

import com.velnonex.ibis.server.database.bucket.ErrorBucket;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

public class ErrorBucketIbisSoapClient implements ErrorBucket {

  @SuppressWarnings("unused")
  private static final IBISTracer Tracer = IBISTracer.getTracer(ErrorBucketIbisSoapClient.class);
  /**
   * Package-visible, unlike user; the constructor sets both once.
   */
  final I_IBISClientInterface client;
  private final String user;

  public ErrorBucketIbisSoapClient(final I_IBISClientInterface client, final String user) {
    this.client = client;
    this.user = user;
  }

  @Override
  public int fillLevel() throws VelnonexException {
    // The level arrives as text. A non-numeric or null reply throws an unchecked
    // NumberFormatException, not VelnonexException.
    final String result = client.getObject(user, "", "dbbucketlevel");
    return Integer.parseInt(result);
  }
}
