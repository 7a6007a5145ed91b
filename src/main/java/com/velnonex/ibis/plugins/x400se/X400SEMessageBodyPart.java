/*
 * Base for body parts that can also stream their raw content to an OutputStream.
 */
package com.velnonex.ibis.plugins.x400se;

import java.io.IOException;
import java.io.OutputStream;

abstract class X400SEMessageBodyPart extends X400SEMessagePart {

  public abstract void writeTo (OutputStream out) throws IOException;

}
