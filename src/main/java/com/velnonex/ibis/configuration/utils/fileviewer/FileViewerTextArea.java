/*
 * Read-only text area in a 12-point monospaced font whose readFile replaces the whole text with a
 * file's contents, decoded in the platform default charset.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JTextArea;

import org.apache.commons.io.IOUtils;

public class FileViewerTextArea extends JTextArea {

	private static final IBISTracer Tracer = IBISTracer.getTracer(FileViewerTextArea.class);
	
	
	
	public FileViewerTextArea( ) { 
	    this.setEditable(false);
	    this.setFont(new Font("Monospaced", Font.PLAIN, 12));
	   
	    this.setVisible(true);
	
	}
	
	public void readFile(String filepath) { 
		try (InputStream in = Files.newInputStream(new File(filepath).toPath())) {
			this.setText(IOUtils.toString(in, Charset.defaultCharset()));
		}
		catch(IOException ex) { 
			// On a read failure the error is only logged, and the text shown before stays
			// unchanged.
			Tracer.error("Could not view the file '"+filepath+"'.", ex); 
		}
	    }	
}
