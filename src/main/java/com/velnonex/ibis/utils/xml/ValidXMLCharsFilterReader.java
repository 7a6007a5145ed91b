/*
 * Wraps a Reader and throws an IOException for any code point that XmlUtil.isValidXMLCharacter
 * rejects, while valid characters pass through unchanged. Surrogate pairs are joined into one code
 * point before the check. A high surrogate that ends a read is kept in lastHighSurrogate and
 * paired with the first char of the next read, or reported by close if nothing follows. Mark and
 * reset always fail.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.XmlUtil;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Checks all characters read against
 * {@link XmlUtil#isValidXMLCharacter} and throws an {@link IOException}
 * if an invalid XML character is found.
 * Unmatched high surrogates at the end of the stream are reported on close.
 * Does not support mark and reset.
 */
public class ValidXMLCharsFilterReader extends FilterReader {
  
  /**
   * Pending high surrogate carried from one read call to the next; both read methods share it.
   */
  private Character lastHighSurrogate = null;

  public ValidXMLCharsFilterReader(Reader in) {
    super(in);
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int read = super.read(cbuf, off, len);
    
    if (read != -1) {
      int origPos;
      for (origPos = off; origPos < off + read; ++origPos) {
        char readChar = cbuf[origPos];
        
        int tmpChar;
        
        if (lastHighSurrogate != null) {
          // The char after a pending high surrogate is combined with it unconditionally, e.g.
          // 0xD83D then 0xDE00 gives code point 0x1F600.
          tmpChar = Character.toCodePoint(lastHighSurrogate, readChar);
          lastHighSurrogate = null;
        } else if (Character.isHighSurrogate(readChar)) {
          // A high surrogate in the last slot of this chunk cannot be paired yet, e.g. off=0,
          // read=4 with the surrogate at index 3; -1 means nothing to check now.
          if (origPos == off + read - 1) {
            tmpChar = -1;
            lastHighSurrogate = readChar;
          } else {
            // The pre-increment consumes the low half so the loop does not check it again on its
            // own.
            tmpChar = Character.toCodePoint(readChar, cbuf[++origPos]);
          }
        } else {
          tmpChar = readChar;
        }
        
        if (tmpChar != -1 && !XmlUtil.isValidXMLCharacter(tmpChar)) {
          // The code point is shown in hex, e.g. U+0001 gives "#1".
          throw new IOException("Illegal character found: #" + Integer.toHexString(tmpChar));
        }

      }
    
    }
    
    return read;
  }
  
  @Override
  public int read() throws IOException {
    int readChar = super.read();
    
    if (readChar != -1) {
      
      int tmpChar;
      if (lastHighSurrogate != null) {
        tmpChar = Character.toCodePoint(lastHighSurrogate, (char) readChar);
        lastHighSurrogate = null;
      } else if (Character.isHighSurrogate((char)readChar)) {
        // Unlike the array variant, every high surrogate is deferred, because a single char never
        // has its partner in the same call.
        tmpChar = -1;
        lastHighSurrogate = (char)readChar;
      } else {
        tmpChar = readChar;
      }
      
      if (tmpChar != -1 && !XmlUtil.isValidXMLCharacter(tmpChar)) {
        throw new IOException("Illegal character found: #" + Integer.toHexString(tmpChar));
      }
    }
    
    // Returns the raw char, not the combined code point, so callers still see both surrogate
    // halves.
    return readChar;
  }
  
  @Override
  public void close() throws IOException {
    // A lone high surrogate left at the end is reported here, and the inner reader is closed only
    // when none is pending.
    if (lastHighSurrogate != null) {
      throw new IOException("Illegal character found: #" + Integer.toHexString(lastHighSurrogate));
    }
    super.close();
  }
  
  @Override
  public boolean markSupported() {
    return false;
  }
  
  @Override
  public void mark(int readAheadLimit) throws IOException {
    throw new IOException("mark() not supported");
  }
  
  @Override
  public void reset() throws IOException {
    throw new IOException("reset() not supported");
  }

}
