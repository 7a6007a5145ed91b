/*
 * Rewrites line breaks to CRLF while writing: a CR becomes CRLF, and an LF becomes CRLF unless it
 * directly follows a CR whose CRLF already covers it.
 */
package com.velnonex.ibis.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * converts single CR byte 13 to CRLF and
 * replace single LF byte 10 to CRLF once
 * 
 */
public class MIMECanonicalOutputStream extends FilterOutputStream{
    /**
     * Last byte seen, kept across write calls so that a CR ending one write and an LF starting the
     * next still collapse; -1 means no byte yet.
     */
    int lastReadByte = -1;
    private final static byte[] CRLF = { 0x0D, 0x0A }; 
    
    public MIMECanonicalOutputStream(OutputStream os) {
        super(os);
    }

    @Override
    public void write(int b) throws IOException {
        if(b == 0x0D){
            out.write(CRLF);
        } else if(b == 0x0A){
            if(lastReadByte != 0x0D)
                out.write(CRLF);
        } else
            out.write(b);
        
        lastReadByte = b;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int start = off;
        // len now holds the end index; runs of ordinary bytes between line breaks go out in a
        // single write.
        len += off;
        for(int i=start;i<len;i++){
            if(b[i] == (byte) 0x0D){
                out.write(b, start, i-start);
                out.write(CRLF);
                start = i+1;
            } else
            if(b[i] == (byte) 0x0A){
                if(lastReadByte != 0x0D){
                    out.write(b, start, i-start);
                    out.write(CRLF);
                }
                // For "a\r\nb": the CR writes "a" plus CRLF, the LF writes nothing, and "b" is
                // written after the loop.
                start = i+1;
            }
            lastReadByte = b[i];
        }
        if(len-start>0)
            out.write(b, start, len-start);
    }
}
