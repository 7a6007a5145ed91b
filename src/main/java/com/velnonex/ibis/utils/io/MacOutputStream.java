/*
 * Sends every write both to a target stream and to a Bouncy Castle MAC stream, so the MAC covers
 * exactly the bytes passed through. getMac yields the tag once writing is done. With the
 * one-argument constructor the target discards the data and only the MAC is computed.
 */
package com.velnonex.ibis.utils.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.bouncycastle.crypto.Mac;

public class MacOutputStream extends OutputStream {

      private final OutputStream outputStream;
      private final org.bouncycastle.crypto.io.MacOutputStream macOutputStream;
      /**
       * Cached tag, null until the first getMac call.
       */
      private byte[] mac;

      public MacOutputStream(Mac mac) {
            outputStream = new NullOutputStream();
            macOutputStream = new org.bouncycastle.crypto.io.MacOutputStream(mac);
      }

      public MacOutputStream(Mac mac, OutputStream os) {
            outputStream = os;
            macOutputStream = new org.bouncycastle.crypto.io.MacOutputStream(mac);
      }


      @Override
      public void write(int b) throws IOException
      {
        // The target is written first, so if it throws, the MAC is not updated for that byte.
        outputStream.write(b);
        macOutputStream.write(b);
      }

      public void write(byte[] b) throws IOException
      {
        outputStream.write(b);
        macOutputStream.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        outputStream.write(b, off, len);
        macOutputStream.write(b,off,len);
      }


      public void flush() throws IOException
      {
        outputStream.flush();
        macOutputStream.flush();
      }

      public void close() throws IOException
      {
        outputStream.close();
        macOutputStream.close();
      }

      public byte[] getMac() {
            // After the first call the same cached array is returned, so bytes written later no
            // longer change the result.
            if (mac != null) {
                  return mac;
            } else {
                  mac = macOutputStream.getMac();
                  return mac;
            }
      }
}
