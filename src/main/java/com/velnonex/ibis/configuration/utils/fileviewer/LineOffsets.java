/*
 * Records one int offset per line in append order and returns it by row index. Mode, chosen at
 * construction, decides whether the values live in a growing int array or in a temporary file. In
 * file mode each value takes 4 bytes at position row times 4. close must be called to release the
 * file handle, and the file itself is deleted when the JVM exits.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LineOffsets {

	private static IBISTracer Tracer = IBISTracer.getTracer(LineOffsets.class);

	public static enum Mode {
		InMemory, InFile
	}

	private static int intBytes = 4;
	private Mode mode;
	private int[] lineOffsets;
	private int numberOfLines;

	private transient RandomAccessFile raf;

	public LineOffsets(Mode mode) throws FileNotFoundException {
		this.mode = mode;
		if (mode == Mode.InMemory) {
			// Starts with room for 50000 lines; the 50001st append copies the values into a new
			// array of 550000.
			lineOffsets = new int[50000];
			numberOfLines = 0;
		}
		if (mode == Mode.InFile) {
			// offsets are stored as 4-byte ints in a temporary file
			File lineOffsetsFile = new File(WorkSpace.getDirectoryUserTmp() + "fileoffsets_" + Misc.guid());
			lineOffsetsFile.deleteOnExit();
			raf = new RandomAccessFile(lineOffsetsFile, "rw");
		}
	}

	public void append(int offset) throws IOException {
		if (mode == Mode.InMemory) {
			int currentMaxLines = lineOffsets.length;
			if (numberOfLines >= currentMaxLines) {
				int[] updatedLineOffsets = new int[currentMaxLines + 500000];
				System.arraycopy(lineOffsets, 0, updatedLineOffsets, 0, currentMaxLines);
				lineOffsets = updatedLineOffsets;
			}
			lineOffsets[numberOfLines] = offset;
		}
		if (mode == Mode.InFile) {
			raf.seek(numberOfLines * intBytes);
			raf.writeInt(offset);
		}
		numberOfLines++;
	}

	public int get(int row) {
		if (mode == Mode.InMemory) {
			return lineOffsets[row];
		}
		if (mode == Mode.InFile) {
			try {
				// E.g. row 10 is read from byte 40; an IOException is printed and reported as -1.
				raf.seek(row * intBytes);
				return raf.readInt();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	public void close() throws IOException {
		if (mode == Mode.InFile) {
			if (raf != null) {
				raf.close();
			}
		}
	}

}
