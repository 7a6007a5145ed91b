/*
 * Copies the bytes of an input stream that lie between a start byte sequence and a stop byte
 * sequence to an output stream, one byte at a time. Bytes before the start sequence are dropped
 * and neither sequence is copied. Reading ends right after the stop sequence, so any later bytes
 * stay unread in the input.
 */
package com.velnonex.ibis.plugins.tcpipsocketconnector;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * reads a special section of an inputstream to an outputstream
 * the interests scope are defined by the 2 special byte-sequences at the start and the stop
 *
 */
public class InputStreamTokenReader{

    private static final IBISTracer Tracer = IBISTracer.getTracer(InputStreamTokenReader.class);

    private InputStreamTokenReader(){
        //prevent instantiation
    }

    /**
     * Returns true once the whole start sequence has been seen, even if the stream ends before the
     * stop sequence. Both token arrays must be non-empty, because index 0 of each is read.
     */
    public static boolean readStreamByToken(InputStream aInput, OutputStream aOutput, byte[] aStartToken, byte[] aStopToken) throws IOException{
        Tracer.debug("readStreamByToken(..)");
        long bytesRead = 0;
        boolean inMsg = false;
        int startTokenLength = aStartToken.length;
        int stopTokenLength = aStopToken.length;
        int startTokenIndex = 0;
        int stopTokenIndex = 0;
        int read;
        byte[] afterStopTokenBytes = new byte[stopTokenLength];
        boolean foundStopToken = false;
        boolean foundStartToken = false;
        boolean closeStream = false;
        // closeStream is tested before read(), so no byte past the stop sequence is consumed from
        // the input.
        while(!closeStream && (read = aInput.read()) != -1){
            Tracer.debug("readStreamByToken found byte count =" + read);
            if(!inMsg && ((byte) read) == aStartToken[startTokenIndex]){
                startTokenIndex ++;
                if(startTokenIndex == startTokenLength){
                    startTokenIndex = 0;
                    inMsg = true;
                    foundStartToken = true;
                    Tracer.debug("readStreamByToken found startByte");
                }
            } else if(!inMsg){
                // On a mismatch the start match begins again, and the current byte counts as its
                // first byte when it equals the first start byte.
                startTokenIndex = ((byte) read) == aStartToken[0] ? 1 : 0;
            } else if(inMsg){
                if(((byte) read) == aStopToken[stopTokenIndex]){
                    foundStopToken = true;
                    Tracer.debug("readStreamByToken found stopByte");
                    // Bytes matching the stop sequence are held back instead of being written,
                    // because they may turn out to be ordinary message content.
                    afterStopTokenBytes[stopTokenIndex] = (byte) read;
                    stopTokenIndex ++;
                    if(stopTokenIndex == stopTokenLength){
                        inMsg = false;
                        closeStream = true;
                    }
                } else {
                    //maybe there is a stop start, but not the full sequence was reached
                    if(foundStopToken){
                        aOutput.write(afterStopTokenBytes,0,stopTokenIndex);
                        bytesRead += stopTokenIndex;
                        foundStopToken = false;
                        stopTokenIndex = 0; //reset the sequence
                    }
                    if(((byte) read) == aStopToken[0]){
                        afterStopTokenBytes[0] = (byte) read;
                        stopTokenIndex = 1;
                        foundStopToken = true;
                    } else {
                        aOutput.write(read);
                        bytesRead++;
                    }
                }
            }
        }
        aOutput.flush();
        return foundStartToken;
    }

}
