/*
 * Reads the first stream to its end, then continues with the second, so both appear as one stream.
 */
package com.velnonex.ibis.utils.io;

import java.io.IOException;
import java.io.InputStream;

public class MerginInputStream extends InputStream{

	private InputStream is;
	private InputStream is2;

	public MerginInputStream(InputStream is1, InputStream is2){
		this.is = is1;
		this.is2 = is2;
	}

	public int read() throws IOException {
		int i = is.read();
		if(i!=-1){
			return i;
		}else{
			// Switches at most once: is2 is nulled after the first stream is closed, so the
			// recursive call reads the second stream and its end returns -1.
			if(is2!=null){
				//set new stream
				is.close();
				is=is2;
				is2=null;

				return read();
			}else{
				return -1;
			}
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		int i = is.read(b);
		if(i!=-1){
			return i;
		}else{
			if(is2!=null){
				//set new stream
				is.close();
				is=is2;
				is2=null;

				return read(b);
			}else{
				return -1;				
			}
		}

	}

	@Override
	public void close() throws IOException {
		is.close();;
		if(is2!=null){
			is2.close();
		}
	}

}
