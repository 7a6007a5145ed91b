package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Manages file access for offline-algorithms for the FileViewerComponent.
 */
public class FileViewerData implements I_FileViewerData {

  private static IBISTracer Tracer = IBISTracer.getTracer(FileViewerData.class);

  protected static final byte CR = '\r';
  protected static final byte LF = '\n';
  /**
   * A line is measured inside one buffer. If no delimiter appears within 16384 bytes, the line
   * ends at the buffer end and the following bytes start a new line.
   */
  protected static final int MAX_BUFFER_SIZE = 16384; // 16 K
  // set by initialize()
  private String fileName;
  private transient RandomAccessFile raf;
  private long fileSize;
  protected byte[] buffer;

  private int longestLineLength;
  private LineOffsets lineOffsets;
  private int numberOfLines = 0;

  // only used in initialize()
  private PrefetchReader prefetchReader;

  @Override
  public void initialize(String filename) throws IOException {
    File file = new File(filename);

    this.fileName = file.getCanonicalPath();
    this.raf = new RandomAccessFile(file, "r");
    this.fileSize = file.length();

    // The buffer is never larger than the file. An empty file gives a zero-length buffer and no
    // lines.
    int bufferSize = Math.min((int) this.fileSize, MAX_BUFFER_SIZE);
    this.buffer = new byte[bufferSize];

    // analyse the file to retrieve line size information
    this.prefetchReader = new PrefetchReader(
        this.raf, this.fileSize);
    this.longestLineLength = 0;
    this.lineOffsets = new LineOffsets(LineOffsets.Mode.InFile);
    this.numberOfLines = 0;
    long fromOffset = 0;
    // Scans the whole file once at open to record every line start in ascending order. The binary
    // searches below depend on that order.
    while (fromOffset < this.fileSize) {
      // mark this offset as a new line
      this.lineOffsets.append((int) fromOffset);
      // compute the total length of this line
      int lineLengthGross = this.getLineLengthGross(fromOffset);
      this.longestLineLength = Math.max(this.longestLineLength, lineLengthGross);
      // prepare next iteration
      fromOffset += lineLengthGross;
      this.numberOfLines++;
    }
    // From now on, lines are read with seek and readFully.
    this.prefetchReader = null; // release it
  }

  /**
   * Returns the length of a line. A line is a sequence of bytes with a
   * sequence of CR, LF or CRLF at the end.
   */
  private int getLineLengthGross(long fromOffset) throws IOException {
    // Clamped at the end of the file. For example, size 100 from offset 90 reads 10 bytes, not
    // 16384.
    int bytesToRead = (fromOffset + this.buffer.length
        > this.fileSize)
        ? (int) (this.fileSize - fromOffset)
        : this.buffer.length;
    if (this.prefetchReader == null) {
      this.raf.seek(fromOffset);
      this.raf.readFully(this.buffer, 0, bytesToRead);
    } else {
      this.prefetchReader.fill(
          this.buffer, fromOffset, bytesToRead);
    }
    return getLineLengthGross(bytesToRead);
  }

  /**
   * Parses through the linebuffer until the first new-line character had
   * been found.
   * 
   * @param bytesToRead the size of the line buffer
   * @return the number of bytes parsed
   */
  protected int getLineLengthGross(int bytesToRead) {
    int bytesReadIdx = 0;

    // search for gross length
    loop:
    for (bytesReadIdx = 0; bytesReadIdx < bytesToRead; bytesReadIdx++) {
      // LF ends a line. CR ends a line too, and a CR directly followed by LF counts as one 2-byte
      // delimiter.
      switch (this.buffer[bytesReadIdx]) {
        case LF:
          // one-character new-line (*nix)
          bytesReadIdx++;
          break loop;
        case CR:
          // DOS means 2 chars
          if ((bytesReadIdx < (bytesToRead - 1))
              && (this.buffer[bytesReadIdx + 1] == LF)) {
            bytesReadIdx++;
          }
          bytesReadIdx++;
          break loop;
      }
    }

    // Without a delimiter, the line runs to the end of the bytes read.
    return bytesReadIdx;
  }

  /**
   * Returns the name of the file associated with this provider.
   * @return 
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Returns the size of the provider in bytes.
   * @return 
   */
  public long getFileSize() {
    return this.fileSize;
  }

  /**
   * Returns the total number of lines.
   * @return 
   */
  public int getTotalNumberOfLines() {
    return this.numberOfLines;
  }

  /**
   * Returns the length of the longest line.
   * @return 
   */
  public int getLongestLineLength() {
    return this.longestLineLength;
  }

  /**
   * Closes the file viewer.
   */
  public synchronized void close() {
    try {
      this.lineOffsets.close();
    } catch (IOException ex) {
      Tracer.error("exception in close()", ex);
    }
    try {
      this.raf.close();
    } catch (IOException ex) {
      Tracer.error("exception in close()", ex);
    }
  }

  /**
   * Returns a line.
   * @param fromOffset byte offset in the file
   * @return the line data.
   */
  public synchronized FileViewerLine getLine(long fromOffset)
      throws IOException {
    // locate line
    long lineStartOffset = this.getLineStartOffset(fromOffset);

    // compute total length
    int lineLengthGross = this.getLineLengthGross(lineStartOffset);
    //compute net length
    int lineLengthNet = lineLengthGross;
    if (lineLengthGross > 0) {
        // Net length is only computed for a non-empty line, because it reads buffer[gross - 1].
        lineLengthNet = this.getLineLengthNet(lineLengthGross);
    }

    // get (and return) the line content
    byte[] data = new byte[lineLengthGross];
    try {
      // Relies on the buffer just filled by getLineLengthGross(), so nothing may read into the
      // buffer in between.
      System.arraycopy(this.buffer, 0, data, 0, lineLengthGross);
    } catch (ArrayIndexOutOfBoundsException ex) {
      Tracer.error("getLine(fromOffset=" + fromOffset + ") grossLength="
          + lineLengthGross, ex);
    }

    return new FileViewerLine(lineStartOffset, lineLengthNet, lineLengthGross, data);
  }

  protected int getLineLengthNet(int lengthGross) {
    int lengthNet = lengthGross;
    // Strips CRLF (2 bytes), LF or CR (1 byte). For example, "ab\r\n" has gross length 4 and net
    // length 2.
    switch (this.buffer[lengthGross - 1]) {
      case LF:
        if ((lengthGross > 1) && (this.buffer[lengthGross - 2] == CR)) {
          lengthNet = lengthGross - 2;
        } else {
          lengthNet = lengthGross - 1;
        }
        break;
      case CR:
        lengthNet = lengthGross - 1;
        break;
    }
    return lengthNet;
  }

  /**
   * Returns the line number of a line.
   * @param lineStartOffset byte count in the file
   * @return the line number for the line which starts at the given offset
   * (the first line of the file has number 0)
   */
  public int getLineNumber(long lineStartOffset) {
    // Only an exact line start matches. An offset inside a line yields -1.
    boolean offsetFound = false;
    int lineNumber = -1;
    {
      int fromLine = 0;
      int toLine = this.numberOfLines - 1;
      while (fromLine <= toLine && !offsetFound) {
        lineNumber = (fromLine + toLine) / 2;
        if (this.lineOffsets.get(lineNumber) == lineStartOffset) {
          offsetFound = true;
        } else if (this.lineOffsets.get(lineNumber) > lineStartOffset) {
          toLine = lineNumber - 1;
        } else {
          fromLine = lineNumber + 1;
        }
      }
    }

    return offsetFound ? lineNumber : -1;
  }

  /**
   * Locates a line.
   * @param lineNumber line number of the start
   * @return the starting offset of the line.
   */
  public long getLineOffset(int lineNumber) {
    if ((lineNumber < 0) || (lineNumber >= this.numberOfLines)) {
      return -1;
    }
    return this.lineOffsets.get(lineNumber);
  }

  /** 
   * Locates the start of a line.
   */
  private long getLineStartOffset(long offset) {
    boolean offsetFound = false;
    int lineNumber = -1;
    // Offsets of 0 or less map to the first line, at offset 0.
    if (offset > 0) {
      int fromLine = 0;
      int toLine = this.numberOfLines - 1;
      while (fromLine <= toLine && !offsetFound) {
        lineNumber = (fromLine + toLine) / 2;
        if (this.isLineForOffset(lineNumber, offset)) {
          offsetFound = true;
        } else if (this.lineOffsets.get(lineNumber) > offset) {
          toLine = lineNumber - 1;
        } else {
          fromLine = lineNumber + 1;
        }
      }
    }

    return offsetFound ? this.lineOffsets.get(lineNumber) : 0;
  }

  /**
   * Checks whether the given offset lies within the given line.
   */
  private boolean isLineForOffset(int line, long offset) {
    long currentOffset = this.lineOffsets.get(line);
    // The last line has no successor, so it covers everything from its start onwards.
    long nextOffset = (line >= this.numberOfLines - 1) ? -1
        : this.lineOffsets.get(line + 1);

    return (offset >= currentOffset) 
        && ((offset < nextOffset) || (nextOffset == -1));
  }

  @Override
  public String toString() {
    return this.getFileName();
  }

    /**
     * Searches line by line from fromLine and wraps around at either end. Returns the first
     * matching line number, or -1 once it is back at fromLine. With ignoreCase, both sides are
     * lower-cased.
     */
    public int search(boolean searchForward, int fromLine, String searchKey, boolean ignoreCase) {
        if(StringUtil.isSet(searchKey) == false) {
            return -1;
        }
        String searchKeyLowerCase = searchKey.toLowerCase();
        int lineNo=fromLine;
        do{
            // Backwards from -1 starts at the last line.
            if(!searchForward && (lineNo == -1)){ //first entry
                fromLine = lineNo = this.getTotalNumberOfLines()-1;
            }
            if(searchForward && (lineNo > this.getTotalNumberOfLines()-1)){ // last entry
                fromLine = lineNo = 0;
            }
            // Reached for a forward search starting at -1, and for a backward search in an empty
            // file.
            if(fromLine==-1){ // not found at all
                return -1;
            }
            try {
                long lineOffset = this.lineOffsets.get(lineNo);
                FileViewerLine fileViewerLine = this.getLine(lineOffset);
                String fileViewerLineContent = fileViewerLine.toString();
                int fndIdx = -1;
                if(ignoreCase){
                    fndIdx = fileViewerLineContent.toLowerCase().indexOf(searchKeyLowerCase);
                } else
                {
                    fndIdx = fileViewerLineContent.indexOf(searchKey);
                }
                if(fndIdx != -1){ // match
                    return lineNo;
                } 
            }
            catch (IOException ioe) {
                // couldnt match line
            }
            // continue searching from last, because no match up to now
            if(searchForward)
            {
                if(lineNo >= (this.getTotalNumberOfLines()-1)){
                    lineNo=0;
                } else
                {
                    lineNo++;
                }
            } else
            {
                if(lineNo <= 0) {
                    lineNo = this.getTotalNumberOfLines()-1;
                } else
                {
                    lineNo--;
                }
            }
            // breaks, as soon as we come back to the beginning of the search
        }while(lineNo!=fromLine);
        return -1;
    }
}
