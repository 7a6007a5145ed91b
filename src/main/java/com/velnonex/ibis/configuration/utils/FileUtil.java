package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * Utility class to handle basic file operations.
 */
public class FileUtil {

    public enum LineDelimiter {
        LineDelimiter_Windows,
        LineDelimiter_Unix
    }

	private static final IBISTracer Tracer = IBISTracer.getTracer(FileUtil.class);
	public static final int MAX_FILENAME_LENGTH = 200;

	private static final String EOL_UNIX = "\n";
	private static final String EOL_WINDOWS = "\r\n";

	public static boolean writeToFile(File file, FastByteArrayOutputStream byteArrayStream) {
		// Opening the stream creates or truncates the file before the null check, so a null byte
		// stream leaves an empty file and returns false.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			if (byteArrayStream != null) {
				fos.write(byteArrayStream.toByteArray());
				fos.flush();
				return true;
			}
		} catch (IOException e) {
			Tracer.warn("writeToFile()", e);
		}
		return false;
	}

    public static boolean writeToFile(File file, String text) {
		return FileUtil.writeToFile(file, text, ServerConfiguration.getServerEncoding());
	}

	public static boolean writeToFile(File file, String text, String encoding) {
		try (FileOutputStream fos = new FileOutputStream(file);
			 OutputStreamWriter writer = new OutputStreamWriter(fos, encoding)) {
			writer.write(text);
			writer.flush();
			fos.flush();
			return true;
		} catch (Exception ex) {
            // Any failure, including an unknown encoding name, is shown through IBISMessage rather
            // than only traced.
            IBISMessage.getInstance().showError(ex);
			return false;
		}
	}

	public static boolean writeToFileBuffered(File file, String text) {
		try (FileOutputStream fos = new FileOutputStream(file);
			 OutputStreamWriter writer = new OutputStreamWriter(fos, ServerConfiguration.getServerEncoding());
			 BufferedWriter out = new BufferedWriter(writer)){
			out.write(text);
			out.flush();
			return true;
		} catch (IOException e) {
			Tracer.error("writeToFileBuffered()", e);
		}
		return false;
	}

	public static String readFile(String path, boolean readFirstLine) {
		return readFile(new File(path), readFirstLine);
	}

	/**
	 * Reads the content of a file as UTF-8 text.
	 * @param fileToRead the file to read
	 * @param readFirstLine whether the first line is included in the result
	 * @return the file content, or an empty string if the file could not be found
	 */
	public static String readFile(File fileToRead, boolean readFirstLine) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("readFile(path=" + fileToRead.getAbsolutePath() + ", readFirstLine=" + readFirstLine + ")" );
		}
		try {
			// This always decodes as UTF-8, unlike readInputStream(InputStream, boolean), which
			// uses the server encoding.
			return readInputStream(new FileInputStream(fileToRead), readFirstLine, "UTF-8");
		} catch (FileNotFoundException ex) {
			Tracer.error("readFile()", ex);
			return "";
		}
	}

	/**
	 * reads the specified amount of bytes from a specified file.
	 * @param file the source file
	 * @param length amount of bytes which will be read
	 * @return an array containing the specified number of bytes if the file
	 * could be read until the end, otherwise an empty array
	 */
	public static byte[] readBytesFromFile(File file, long length) throws VelnonexException {
		if(file != null && file.exists() && file.canRead() && length > 0){
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);

				// Array sizes are int, so a length above Integer.MAX_VALUE is rejected before
				// anything is allocated.
				if (length > Integer.MAX_VALUE) {
					throw new VelnonexException("FileUtil.Error.FileTooLarge");
				} else {
					byte[] bytes = new byte[(int) length];
					int offset = 0;
					int numRead;
					// read may return fewer bytes than asked for. The loop ends when the buffer is
					// full or when read returns -1 at end of file.
					while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
						offset += numRead;  // add the amount of read bytes
					}

					// The result is either exactly length bytes or an exception. A file shorter
					// than length is never returned partially.
					if (offset < bytes.length) {
						throw new VelnonexException("FileUtil.Error.ReadCompleteFile", file.getName());
					} else {
						return bytes;
					}
				}
			} catch (IOException e) {
				Tracer.warn("getBytesFromFile()",e);
				throw new VelnonexException("FileUtil.Error.ReadFile", e, file.getName());
			} finally {
				close(is);
			}
		} else {
			// A null, missing or unreadable file, or a length of zero or less, gives an empty
			// array instead of an exception.
			return new byte[0];
		}
	}

	/**
     * Reads the content of an InputStream
     */
    public static String readInputStream(InputStream inputStream, boolean readFirstLine) {
        return readInputStream(inputStream, readFirstLine, ServerConfiguration.getServerEncoding());
    }

    public static String readInputStream(InputStream inputStream, boolean readFirstLine, String inputStreamEncoding) {
        return readInputStreamWithLineDelimiter(inputStream, readFirstLine, inputStreamEncoding, LineDelimiter.LineDelimiter_Unix);
    }

    public static String readInputStreamWithLineDelimiter(InputStream inputStream, boolean readFirstLine, String inputStreamEncoding, LineDelimiter lineDelimiter) {
		BufferedInputStream bis = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		try {
			StringBuilder str = new StringBuilder();

			bis = new BufferedInputStream(inputStream, 32 * 1024);
			ir = new InputStreamReader(bis, inputStreamEncoding);
			br = new BufferedReader(ir);

			String s;
			s = br.readLine();
			// An empty stream gives "" whatever readFirstLine is. When readFirstLine is false, the
			// first line is read here and then discarded.
			if (s == null) return "";
			String strLineDelimiter = EOL_UNIX;
			if (lineDelimiter == LineDelimiter.LineDelimiter_Windows) {
                strLineDelimiter = EOL_WINDOWS;
            }

			if (readFirstLine) {
				str.append(s).append(strLineDelimiter);
			}

			while ((s = br.readLine()) != null) {
				str.append(s).append(strLineDelimiter);
			}

			//remove the last line delimiter again
            int trailingLineDelimiterLength = strLineDelimiter.length();
            // When only one line was read and readFirstLine is false, the builder is empty and
            // there is nothing to remove.
            if (str.length() >= trailingLineDelimiterLength) {
                str.delete(str.length() - trailingLineDelimiterLength, str.length());
            }

			return str.toString();

		} catch (IOException e) {
			Tracer.error("readInputStreamWithLineDelimiter()", e);
		} finally {
			// The caller's stream is always closed here, even after an error, so it cannot be
			// reused.
			close(inputStream);
			close(bis);
			close(ir);
			if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Tracer.warn("readInputStreamWithLineDelimiter()", e);
                }
            }
		}
		// Reached only after an IOException, which callers cannot tell apart from empty input.
		return "";
	}

    /**
     * This checks, if the given filename is NOT empty and if it is writable.
     * @param parentComponent
     * @param filenameWithPath the filename to test
     * @return true if the filename is writable, otherwise false
     */
	public static boolean isFileWritable(
			Component parentComponent, String filenameWithPath) {
		// A null or empty name shows an error dialog and returns false.
		if (StringUtil.isNotSet(filenameWithPath)) {
			String title = BasePanel.getLangString("SaveAsError");
        	String message = BasePanel.getLangString("SaveAsError_NoFilename");
			JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		File testFile = new File(filenameWithPath);
		if (Tracer.isDebugEnabled()) {
            Tracer.debug("isFileWritable(): testfile=" + testFile);
        }
		// A bare relative name such as "out.txt" has no parent and is rejected. The parent must be
		// a writable directory, and an existing file must itself be writable.
		if ((testFile.getParent() != null) && testFile.getParentFile().isDirectory()
				&& testFile.getParentFile().canWrite()
				&& (!testFile.exists() || testFile.canWrite())) {
			if (Tracer.isDebugEnabled()) {
                Tracer.debug("parent: " + testFile.getParent() + "   is dir: " + testFile.getParentFile().isDirectory() + "   can write: " + testFile.getParentFile().canWrite());
            }
			return true;
		}
		String title = BasePanel.getLangString("SaveAsError");
    	String message = BasePanel.getLangString("SaveAsError_FileNotWritable");
		JOptionPane.showMessageDialog(parentComponent, message, title, JOptionPane.ERROR_MESSAGE);
		return false;
	}

    /**
     * Checks if the given file exists and asks the user if it should be overwritten.
     * @param parentComponent
     * @param testFile the file to test
     * @return true if the file does not exist or the user wants to overwrite the file
     */
	public static boolean shouldOverwriteFile(Component parentComponent, File testFile) {
		if (!testFile.exists()) {
            return true;
        }
		if (testFile.isFile()) {
            return askToOverwriteFile(parentComponent, testFile.getName());
        }

		// An existing directory returns true without asking the user.
		return true;
	}

	public static boolean askToOverwriteFile(Component parentComponent, String fileNameToOverwrite) {
		String title = BasePanel.getLangString("SaveAsQuestion_FileExists", fileNameToOverwrite);
		String message = BasePanel.getLangString("SaveAsQuestion_OverwriteFile");
		int result = JOptionPane.showConfirmDialog(parentComponent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Closing the dialog without choosing also counts as no.
		return (result == JOptionPane.YES_OPTION);
	}

	public static boolean delete(File file) {
		if (file == null) {
			return false;
		}
		try {
			// Any Throwable from delete is traced and turned into false.
			return file.delete();
		} catch (Throwable t) {
			Tracer.error("deleteFile()", t);
		}
		return false;
	}

	public static boolean deleteDirectory(File dir){
	    return deleteDirectory(dir, Collections.emptySet());
    }

    public static boolean deleteDirectory(File dir, Set<String> exceptDirs){
        return deleteDirectory(dir, exceptDirs, Collections.emptySet());
    }

	public static boolean deleteDirectory(File directory, Set<String> exceptDirs, Set<String> exceptFiles){
		if (directory == null) {
			return false;
		}
		// A null exclusion set counts as empty.
		final Set<String> blackListedDirs = Objects.requireNonNullElse(exceptDirs, Collections.<String>emptySet());
		final Set<String> blackListedFiles = Objects.requireNonNullElse(exceptFiles, Collections.<String>emptySet());

		// A plain file, or a path that does not exist, is simply deleted.
		if (!directory.isDirectory()){
			return directory.delete();
		}
		String[] fileList = directory.list();

		// list returns null on an I/O error. The directory is then deleted directly, which works
		// only if it is empty.
		if (fileList == null){
			return directory.delete();
		}
			boolean result = true;
			for (String fileName : fileList) {
				File file = new File(directory.getAbsolutePath(), fileName);
				if(file.isDirectory() && !blackListedDirs.contains(file.getName())){
					// Both exclusion sets are passed into the recursion, and its result is
					// not used. The return value depends only on deleting the top directory.
					deleteDirectory(file, blackListedDirs, blackListedFiles);
				} else if (file.isFile() && !blackListedFiles.contains(file.getName())){
					try {
						Files.delete(file.toPath());
					} catch (IOException e) {
						Tracer.warn("Unable to delete :" + file.getAbsolutePath());
					}
				}
			}

		// delete succeeds only on an empty directory. Any excluded entry left behind, or any
		// failed file delete, makes this return false.
		result = directory.delete();
		return result;
	}

	/**
	 * method for comparing a source directory with given file names and a directory, which is source of a deletion
	 * @param src source directory, from which a list of file names will be generated
	 * @param dir directory, in which deletion is executed
	 * @param ignoreDirs list of folder names which will be ignored during deletion
	 * @param ignoreFiles list of file names which will be ignored during deletion
	 */
	public static boolean restrictConfTemplateDeletion(File src, File dir, Set<String> ignoreDirs, Set<String> ignoreFiles){
		if (dir == null || !dir.isDirectory() || src == null || !src.isDirectory()) {
            return false;
        }
		Set<String> ignoreDirSet = ignoreDirs;
		Set<String> ignoreFileSet = ignoreFiles;

		if(ignoreDirs == null){
		    ignoreDirSet = new HashSet<>(0);
        }
		if(ignoreFiles == null){
		    ignoreFileSet = new HashSet<>();
        }
		boolean result;
		String[] srcFiles = src.list();
		Set<String> srcFilesSet = new HashSet<>();

		Collections.addAll(srcFilesSet, srcFiles);
		result = true;
		// Top-level files are deleted only if a file of the same name exists in src. Subfolders
		// not ignored are removed completely, whatever src holds.
		for (String fileName : dir.list()) {
			File file = new File(dir.getAbsolutePath(), fileName);
			if(file.isDirectory() && !ignoreDirSet.contains(file.getName())){
				// result holds only the outcome of the last subfolder deleted. Failed file deletes
				// are only traced.
				result = deleteDirectory(file, ignoreDirSet, ignoreFileSet);
			} else if (file.isFile() && !ignoreFileSet.contains(file.getName()) && srcFilesSet.contains(file.getName())) {
				try {
					Files.delete(file.toPath());
				} catch (IOException e) {
					Tracer.warn("Unable to delete :" + file.getAbsolutePath());
				}
			}
		}
		return result;
	}

	public static void close(InputStream inputStream) {
		IBISPluginStreamUtils.close(inputStream);
	}

	public static void close(OutputStream outputStream) {
		IBISPluginStreamUtils.close(outputStream);
	}

	public static void close(FileChannel channel){
		if(channel == null){
			return;
		}
		try {
			channel.close();
		} catch (IOException e) {
			Tracer.warn("Closing channel failed!");
		}
	}

	public static void close(OutputStreamWriter writer){
		if(writer != null){
			try {
				writer.close();
			} catch (IOException e) {
				Tracer.warn("Closing writer failed!");
			}
		}
	}

	public static void close(InputStreamReader reader){
		if(reader != null){
			try {
				reader.close();
			} catch (IOException e) {
				Tracer.warn("Closing reader failed!");
			}
		}
	}



	/**
	 * @param file
	 * @return whether specified file is not null and exists and can be read
	 */
	public static boolean isReadable(File file) {
		if (file == null)
		{
			return false;
		}
		else
			return file.exists() && file.canRead();
	}

	/**
	 * Creates a ZIP archive based on the list of source files.
	 * @param zipFilePath
	 * @param filePathList
	 */
	public static ZipOutputStream zipFiles(String zipFilePath, String[] filePathList) {
		return zipFiles(zipFilePath, filePathList, new String[0]);
	}

	public static ZipOutputStream zipFiles(File zipFile, String[] filePathList) {
		return zipFiles(zipFile.getAbsolutePath(), filePathList, new String[0]);
	}

	public static ZipOutputStream zipFiles(File zipFile, String[] filePathList, String[] fileNameList) {
		return zipFiles(zipFile.getAbsolutePath(), filePathList, fileNameList);
	}

	public static ZipOutputStream zipFiles(File zipFile, InputStream[] filePathList, String[] fileNameList) {
		return zipFiles(zipFile.getAbsolutePath(), filePathList, fileNameList);
	}

	/**
	 * The finally block closes the zip stream, so callers get back a closed stream, or null on an
	 * IOException.
	 */
	public static ZipOutputStream zipFiles(String zipFilePath, String[] filePathList, String[] fileNameList){
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;
		FileInputStream in = null;

		try{
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));

			// Compress the files
			for (int i=0; i<filePathList.length; i++) {
				File fileToZip =  new File(filePathList[i]);
				in = new FileInputStream(fileToZip);

				String zipEntryName = fileToZip.getName();
				// A non-empty name list is indexed in parallel with filePathList and must have at
				// least as many entries.
				if(fileNameList != null && fileNameList.length != 0){
					zipEntryName = fileNameList[i];
				}
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(zipEntryName));
				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				// Complete the entry
				out.closeEntry();
				// Each source is closed after its entry, so at most one input file is open at a
				// time.
				close(in);
			}
			out.flush();
			return out;
		} catch (IOException e) {
			return null;
		} finally {
			close(out);
			close(in);
		}
	}

	public static ZipOutputStream zipFiles(String zipFileName, InputStream[] zipContentList) {
		return zipFiles(zipFileName, zipContentList, new String[0]);
	}

	public static ZipOutputStream zipFiles(String zipFileName, InputStream[] zipContentList, String[] fileNameList){
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;

		try{
			File zipFile = new File(zipFileName);
			if(zipFile.getParentFile() != null && ! zipFile.getParentFile().exists()){
				zipFile.getParentFile().mkdirs();
			}
			out = new ZipOutputStream(new FileOutputStream(zipFile));

			// Compress the files
			for (int i=0; i<zipContentList.length; i++) {
				InputStream in = zipContentList[i];

				// Without a name list, the entry name is whatever the stream's toString returns.
				String zipEntryName = in.toString();
				if(fileNameList != null && fileNameList.length != 0){
					zipEntryName = fileNameList[i];
				}
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(zipEntryName));
				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();
			}
			out.flush();
			return out;
		} catch (IOException e) {
			return null;
		} finally {
			// All content streams are closed whether or not zipping succeeded.
			Arrays.stream(zipContentList).forEach(FileUtil::close);
			close(out);
		}
	}

	/**
	 * Extract the zipped file to the given destination.
	 * @param zipFilePath
	 * @param destinationDir destination directory for the extracted files
	 * @return returns the paths of the files, which have been extracted successfully
	 */
	public static String[] unzipFiles(String zipFilePath, File destinationDir) {
	    return unzipFiles(new File(zipFilePath), destinationDir);
	}

	/**
	 * Extract the zipped file to the given destination.
	 * @param zipFile
	 * @param destinationDir destination directory for the extracted files
	 * @return returns the paths of the files, which have been extracted successfully
	 */
	public static String[] unzipFiles(File zipFile, File destinationDir) {
		return unzipFiles(zipFile, new String[0], destinationDir);
	}

	/**
	 * Extracts the zipped file(s) to the given destination. If fileToExtractList is not empty
	 * only the files with these names are extracted. All other entries are ignored.
	 * @param zipFile
	 * @param fileToExtractList if this is not empty only the files with the specified names are
	 * extracted.
	 * @param destinationDir
	 * @return returns the paths of the files, which have been extracted successfully
	 */
	public static String[] unzipFiles(File zipFile, String[] fileToExtractList, File destinationDir){
        ZipInputStream zis;
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			return unzipFiles(zis, fileToExtractList, destinationDir);
		} catch (FileNotFoundException e) {
			Tracer.warn("unzipFiles()", e);
		}
		return new String[0];
    }

	/**
	 * Extracts the zipped file(s) to the given destination. If fileToExtractList is not empty
	 * only the files with these names are extracted. All other entries are ignored.
	 * @param inputStream
	 * @param fileToExtractList if this is not empty only the files with the specified names are
	 * extracted.
	 * @param destinationDir
	 * @return returns the paths of the files, which have been extracted successfully
	 */
	public static String[] unzipFiles(InputStream inputStream, String[] fileToExtractList, File destinationDir){
		ZipInputStream zin = new ZipInputStream(inputStream);
        // An existing ZipInputStream is used as it is. Wrapping it again would parse the entry
        // data as a second archive.
        if(inputStream instanceof ZipInputStream){
            zin = (ZipInputStream) inputStream;
        }

        java.util.zip.ZipEntry entry;
		try {
		    List<String> unzippedFileList = new ArrayList<>();
			while ((entry = zin.getNextEntry()) != null) {
				String zipEntryName = entry.getName();
				if (fileToExtractList != null && fileToExtractList.length > 0) {
					for (String fileToExtract : fileToExtractList) {
						// Entries match on base name, ignoring case and any folder path.
						if (new File(zipEntryName).getName().equalsIgnoreCase(fileToExtract)) {
							//this is the file to extract
							File unzipFile = unzip(zipEntryName, zin, destinationDir);
							unzippedFileList.add(unzipFile.getAbsolutePath());
						}
					}
					//we are only interested in the files to extract
				} else {
					File unzipFile = unzip(zipEntryName, zin, destinationDir);
					unzippedFileList.add(unzipFile.getAbsolutePath());
				}
			}
			return unzippedFileList.toArray(new String[0]);
		} catch (IOException e) {
			Tracer.error("unzipFiles()", e);
		} catch (VelnonexException e) {
			Tracer.error("unzipFiles()", e);
        } finally {
			close(zin);
		}
	    return new String[0];
	}

	private static File unzip(String zipEntryName, ZipInputStream zin, File destinationDir) throws VelnonexException {
		File zipEntryFile = new File(zipEntryName);
		// Only the last name component of the entry is used, so folder structure is flattened. A
		// later entry with the same base name overwrites an earlier one.
		File unzipFile = new File(destinationDir, zipEntryFile.getName());
		int count;
		int buffer = 32 * 1024;
		byte[] data = new byte[buffer];
		BufferedOutputStream dest = null;
		FileOutputStream fos = null;
		try {

			// The destination directory is created on first use, and failing to create it aborts
			// the whole extraction.
			if (!destinationDir.exists()) {
				boolean dirCreated = destinationDir.mkdirs();
				if (!dirCreated) {
					throw new VelnonexException("FileUtil.Error.CreateDirectory", destinationDir.getAbsolutePath());
				}
			}

			fos = new FileOutputStream(unzipFile);
			dest = new BufferedOutputStream(fos, buffer);
			// -1 marks the end of the current entry, not of the archive. The outer loop moves on
			// with getNextEntry.
			while ((count = zin.read(data, 0, buffer)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
		} catch (IOException e) {
			Tracer.error("unzip()", e);
			throw new VelnonexException("FileUtil.Error.UnzipFile", e);
		} finally {
			close(fos);
			close(dest);
		}
		return unzipFile;
	}

	/**
	 * Copy a file from source to destination.
	 * This will not copy any folders!
	 * @param sourceFile
	 * @param destinationFile
	 * @return true, if the file was copied successfully
	 */
    public static boolean copyFile (final File sourceFile, final File destinationFile) {
    	try{
    		copyFileWithException(sourceFile, destinationFile);
    		return true;
    	}catch(IOException ioe){
    		Tracer.error("copyFile()",ioe);
    		return false;
    	}
    }

	/**
	 * Copies a file from source to destination. If there is already a file present at destination,
	 * it will be overwritten.
	 * This will not copy any folders!
	 *
	 * @param sourceFile       the file that should be copied
	 * @param destinationFile  the filepath where the file should be pasted
	 * @throws IOException
	 */
	public static void copyFileWithException(final File sourceFile, final File destinationFile) throws IOException {
		if (sourceFile == null || !sourceFile.isFile() || !sourceFile.exists()) {
			throw new IllegalArgumentException("Source file is not a file or does not exist!");
		}
		if (destinationFile == null) {
			throw new IllegalArgumentException("Destination file is missing!");
		}

		try (FileInputStream fIn = new FileInputStream(sourceFile);
			 FileChannel inChannel = fIn.getChannel();
			 FileOutputStream fOut = new FileOutputStream(destinationFile);
			 FileChannel outChannel = fOut.getChannel()) {
			// Each transferTo call moves at most 67,076,096 bytes (64 MiB minus 32 KiB), so a 200
			// MiB file takes at least four calls.
			final int maxCount = (64 * 1024 * 1024) - (32 * 1024);
			long size = inChannel.size();
			long position = 0;
			while (position < size) {
				// transferTo may move fewer bytes than requested, so the position advances by the
				// actual count until it reaches the size taken before copying.
				position += inChannel.transferTo(position, maxCount, outChannel);
			}
		}
	}

	/**
	 * Changes the file extension <code>fileExtension</code> of the given
	 * <code>fileNameToCheck</code> to the <code>correctFileExtension</code>
	 * if necessary.
	 * This check is based on the last occurrence of the dot (.).
	 * @param fileNameToCheck the file name / path
	 * @param correctFileExtension
	 * @return the corrected filename and path, if a correction was necessary.
	 * Returns <code>fileNameToCheck</code> if no correction was necessary.
	 */
	public static String getCorrectFileName(String fileNameToCheck, String correctFileExtension) {
		if (Tracer.isDebugEnabled()) Tracer.debug("getCorrectFileName(): orig filename=" + fileNameToCheck + ", correct extension=" + correctFileExtension);
		// A null or empty name or extension returns the name unchanged.
		if ((fileNameToCheck == null) || fileNameToCheck.equals("")
				|| (correctFileExtension == null) || correctFileExtension.equals("")) {
			return fileNameToCheck;
		}
		String fileExtension = correctFileExtension;
		String stringDot = ".";
		if (!fileExtension.startsWith(stringDot)) {
			fileExtension = stringDot + fileExtension;
		}
		//check, if the file name already has the correct file extension
		String correctedFilename = fileNameToCheck;
		/*
		 * ignore a dot at the end of the filename,
		 * because especially in a windows filesystem the last dot
		 * will automatically be deleted, when storing the file.
		 * (This is a problem, especially when adding e.g. .png to a filename ending
		 * with a dot and then in the next step cropping the filename again to the maximum
		 * length)
		 */
		if (fileNameToCheck.endsWith(stringDot)) {
            correctedFilename = fileNameToCheck.substring(0, fileNameToCheck.length() - 1);
        }

		int idx = correctedFilename.lastIndexOf('.');
		if (idx >= 0) {
			String currentFileExt = correctedFilename.substring(idx);
			// The comparison is case-sensitive, so "image.PNG" with "png" becomes "image.PNG.png".
			if (fileExtension.equals(currentFileExt)) {
                return fileNameToCheck;
            }
		}
		//filename has to be changed
		correctedFilename += fileExtension;
		if (Tracer.isDebugEnabled()) Tracer.debug("getCorrectFileName(): corrected filename=" + correctedFilename);
		return correctedFilename;
	}

	public static void writeObjectToFile(Serializable object, String fileName) throws IOException {
		try (FileOutputStream fileOutputStream = new FileOutputStream(fileName);
			 ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream)){
			outputStream.writeObject(object);
		}
	}

	public static <T extends Serializable> T readObjectFromFile(String fileName, Class<T> objectClass) throws IOException, ClassNotFoundException, ClassCastException {
		return readObjectFromInputStream(new FileInputStream(fileName), objectClass);
	}

	public static <T extends Serializable> T readObjectFromInputStream(InputStream inputStream, Class<T> objectClass) throws IOException, ClassNotFoundException {
		try(ObjectInputStream objectInputStream = new TypeCheckingObjectInputStream(inputStream, objectClass)) {
			Object obj = objectInputStream.readObject();
			// cast throws ClassCastException if the stored object is of another type.
			return objectClass.cast(obj);
		} finally {
			// The given stream is closed even when reading or casting fails.
			close(inputStream);
		}
	}

	/**
	 * Extract the file name from a file. The extension is also removed.
	 * @param file
	 * @return extracts the filename from a file
	 */
	public static String getFileName(File file){
		if(file == null){
			return "";
		}
		String fileName = file.getName();
		if(StringUtil.isSet(fileName)) {
			if(fileName.contains(".")){
				// Only the last extension is removed: "archive.tar.gz" gives "archive.tar", and
				// ".bashrc" gives "".
				return fileName.substring(0, fileName.lastIndexOf("."));
			}
			return fileName;
		}
		return "";
	}

	/**
	 * Extracts the file extension from a file
	 * @param file
	 * @return the extension including the dot, or an empty string
	 */
	public static String getFileExtension(File file){
		if(file == null){
			return "";
		}
		String fileName = file.getName();
		if(StringUtil.isNotSet(fileName)) {
			return "";
		}
		if(fileName.contains(".")){
			// Returns from the last dot, for example ".gz" for "archive.tar.gz".
			return fileName.substring(fileName.lastIndexOf("."));
		}
		return "";
	}


	/**
	 * Will fetch a file from the given zip file and write the file
	 * into a new file.
	 *
	 * @param zipFile		The file which contains the file that has to be extracted.
	 * @param fileName		The name of the file from the zip file.
	 * @param outputFile	This file will contain the extracted content.
	 * @throws IOException
	 */
	public static File getFileFromZipArchive(File zipFile, String fileName, File outputFile) throws IOException{
		ZipFile zip = null;
        OutputStream outputStream = null;
        try {
            zip = new ZipFile(zipFile);

				Enumeration<? extends ZipEntry> entries = zip.entries();

				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();

					// Matching uses endsWith, so "conf.xml" also matches "a/myconf.xml". The first
					// match in entry order wins. If nothing matches, outputFile is returned
					// without being written.
					if (entry.getName().endsWith(fileName)) {
						outputStream = new FileOutputStream(outputFile);
						InputStream inputStream = zip.getInputStream(entry);
						IBISPluginStreamUtils.readStream(inputStream, outputStream);
						inputStream.close();
						break;
					}
				}

		} finally {
			close(outputStream);
			if (zip != null) {
                zip.close();
            }
		}
		return outputFile;
	}

    public static LineDelimiter getLineDelimiter(File file) {
        return getLineDelimiter(file, "UTF-8");
    }

    public static LineDelimiter getLineDelimiter(File file, String fileEncoding) {
        if (file == null) {
            throw new IllegalArgumentException("File is null!");
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        BufferedReader br = null;
        InputStreamReader ir = null;

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis, 32 * 1024);
            ir = new InputStreamReader(bis, fileEncoding);
            br = new BufferedReader(ir);

            //read the first line
            String s = br.readLine();
            if (s == null) {
                return null;
            }
            //the line delimiter takes 2 bytes, if it is CrLf (0x0d 0x0a)
            // and 1 byte, if it is LF (0x0a)
            int lineLength = s.getBytes(fileEncoding).length + 2;

            //read the byte of the line delimiter
            byte c[] = readBytesFromFile(file, lineLength);
            if((c[lineLength - 1] == 0x0a) && (c[lineLength - 2] == 0x0d)){
                return LineDelimiter.LineDelimiter_Windows;
            } else {
                return LineDelimiter.LineDelimiter_Unix;
            }
        } catch (IOException | VelnonexException e) {
            Tracer.warn("getLineDelimiter()", e);
        } finally {
            close(fis);
            close(bis);
            close(ir);
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Tracer.warn("getLineDelimiter()", e);
                }
            }
        }
        return null;
    }

	/**
	 * Checks if a file has the specified file extension.
	 *
	 * @param file
	 * @param fileExtension
	 * @return
	 */
	public static boolean hasFileExtension(File file, String fileExtension) {
		return hasFileExtension(file, new String[]{fileExtension});
	}

	/**
	 * Checks if the given file has one of the specified file extensions.
	 * File extensions must start with a dot (.).
	 *
	 * @param file
	 * @param fileExtensions may be <code>null</code>
	 * @return
	 */
	public static boolean hasFileExtension(File file, String[] fileExtensions) {
		if (file == null || fileExtensions == null) {
            return false;
        }
		String fileName = file.getName();
		return Arrays.stream(fileExtensions)
			.filter(Objects::nonNull)
			.anyMatch(fileExtension -> fileName.toLowerCase().endsWith(fileExtension.toLowerCase()));
	}

    /**
     * Create a new path based on the given parts. The DIRECTORY_SEPARATOR is
     * add between the parts to create the new path.
     * @param parts
     * @return the new build path
     * @throws IllegalArgumentException if any part in parts is <code>null</code>
     */
    public static String buildPath(String... parts) {

        for (String part : parts) {
            if (part == null) {
                throw new IllegalArgumentException("buildPath() - path is invalid: null passed!");
            }
        }

        // Parts are joined as they are, without normalising. ("a", "b") gives "a/b" on Unix, and a
        // part already ending in a separator gives a doubled one.
        return String.join(File.separator, parts);
    }


    /**
     * Returns the same string, but adds a directory separator (slash, backslash) at the end of a String.
     *
     * @param dirName a directory name
     * @return dirName but ending with a slash or backslash depending on the style of the path
     */
    public static String getDirectoryName(String dirName) {
        if (StringUtil.isNotSet(dirName)) {
            return dirName;
        }
        //if Windows
        if(isWindowsDirectoryPath(dirName)) {
            return ensureTrailingPathSeparator(dirName, "\\");
        }
        //if Linux
        if(isLinuxDirectoryPath(dirName)) {
            return ensureTrailingPathSeparator(dirName, "/");
        }
        //right now this should not be the case, but it's basically impossible to predict what OS will be used next
        //this comment is more meant as some sort of reminder to adapt the method when something new occurs
        return dirName + "/";
    }

    /**
     * Checks whether a path is following the windows style (contains backslashes).
     * Doesn't necessarily have to be a path that actually exists on the local machine!
     *
     * @param path
     * @return whether path contains backslashes and therefore follows windows style
     */
    private static boolean isWindowsDirectoryPath(String path) {
        return path.contains("\\");
    }

    /**
     * Checks whether a path is following the unix-based style (contains slashes).
     * Doesn't necessarily have to be a path that actually exists on the local machine!
     *
     * @param path
     * @return whether path contains slashes and therefore follows unix-based style
     */
    private static boolean isLinuxDirectoryPath(String path) {
        return path.contains("/");
    }

    /**
     * Ensures that a path is ending with the supplied path separator.
     *
     * @param path
     * @param pathSeparator
     * @return path - the same, if path already ends with pathSeparator or path with separator added at the end
     */
    private static String ensureTrailingPathSeparator(String path, String pathSeparator) {
        if (!(path.endsWith(pathSeparator))) {
            return path + pathSeparator;
        }
        return path;
    }

    /**
     * Tries to find a file within a directory, including it's subdirectories.
     *
     * @param directory this is the starting point for the search
     * @param fileName this is the name of the file (with extension) that should be searched for
     * @return the file with the supplied name that was found within the directory
     */
    public static File findFileInDirectory(File directory, String fileName){
        // Throws for a non-directory. Recursive calls only ever pass directories.
        if (!directory.isDirectory()){
            throw new IllegalArgumentException("The given file object is not a directory!");
        }
        // Files directly in this directory are checked before any subfolder, so a match at a
        // shallower level wins over one in the first subfolder searched.
        File[] archivePropertiesFile = directory.listFiles(file -> !file.isDirectory() && file.getName().equals(fileName));

        if (archivePropertiesFile != null && archivePropertiesFile.length > 0){
            return archivePropertiesFile[0];
        }
        File[] subFolders = directory.listFiles(File::isDirectory);
        if(subFolders == null){
            return null;
        }
        // The search is depth-first in listFiles order, which the platform does not guarantee. It
        // returns the first match found.
        for (File subFolder : subFolders){
            File fileInDirectory = findFileInDirectory(subFolder, fileName);
            if (fileInDirectory != null){
                return fileInDirectory;
            }
        }
        return null;
    }
}
