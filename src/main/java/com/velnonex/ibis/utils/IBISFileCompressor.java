package com.velnonex.ibis.utils;

import com.velnonex.ibis.plugins.compressor.StreamReadOnlyFile;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.io.Base64InputStream;
import com.velnonex.ibis.utils.io.GZipperInputStream;

import de.schlichtherle.truezip.rof.DefaultReadOnlyFile;
import de.schlichtherle.truezip.rof.ReadOnlyFile;
import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

/**
 * 
 *         IBISFileCompressor provides methods for the archiving , compression
 *         of directory, files and stream.
 */
public class IBISFileCompressor {

	private final static IBISTracer TRACER = IBISTracer.getTracer(IBISFileCompressor.class);

	/**
	 * Method to compress the files of a directory, optionally recursive.
	 * 
	 * @param out
	 * @param directory
	 * @param filter
	 * @param recursive
	 * @throws IOException
	 */
	public static void compressDirectory(ZipOutputStream out, File directory, FileFilter filter, boolean recursive) throws IOException {
		// A null filter lists every child. The empty prefix puts the directory's children at the
		// archive root.
		compressDirectory("", out, directory.listFiles(filter), filter, recursive);
	}

	/**
	 * Method to compress directories
	 * 
	 * @param zipPath
	 * @param out
	 * @param files
	 * @param filter
	 * @param recursive
	 * @throws IOException
	 */
	private static void compressDirectory(String zipPath, ZipOutputStream out, File[] files, FileFilter filter, boolean recursive)
			throws IOException {
		// listFiles returns null when the path is not a directory or cannot be read; nothing is
		// written then.
		if (files == null)
			return;

		ZipEntry entry;
		FileInputStream fis;

		for (File file : files) {
			TRACER.debugf("compressDirectory(): .) file = %s ", file.getAbsolutePath());

			// When recursive is false, directories match neither branch and are left out entirely.
			if (file.isDirectory() && recursive) {
				// Reassigning the parameter does not disturb the for-each loop, which keeps
				// iterating the array it started with.
				files = file.listFiles(filter);
				if (files == null || files.length == 0) {
					// An empty or unlistable subdirectory still gets an explicit entry with a
					// trailing "/", so it survives in the archive.
					entry = new ZipEntry(zipPath + file.getName() + "/");
					entry.setTime(file.lastModified());
					entry.setSize(file.length());
					out.putNextEntry(entry);
					out.closeEntry();

				} else
					compressDirectory(zipPath + file.getName() + "/", out, files, filter, recursive);

			} else if (file.isFile()) {
				entry = new ZipEntry(zipPath + file.getName());
				entry.setTime(file.lastModified());
				entry.setSize(file.length());
				out.putNextEntry(entry);

				fis = new FileInputStream(file);

				IBISPluginStreamUtils.readStream(fis, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * compress the Directory
	 * 
	 */
	public static void compressDirectory(File directory, OutputStream output, boolean recursive) throws IOException {
		// The archive is only complete once close writes the central directory, so flush and close
		// must both run after the last entry.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(output, 32768));
		compressDirectory(out, directory, null, recursive);
		out.flush();
		out.close();

	}

	/**
	 * compress the Directory
	 * 
	 */
	public static void compressDirectory(File directory, OutputStream output, FileFilter filter, boolean recursive) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(output, 32768));
		compressDirectory(out, directory, filter, recursive);
		out.flush();
		out.close();

	}

	/**
	 * Compress the directory and files (with except list if any)
	 * 
	 * @param realDir
	 *            -> physical directory of the files to be included in zip
	 * @param zipDir
	 *            -> directory insite zip to hold the files and directories
	 * @param out
	 *            - > Output stream of the zip
	 * @param exceptList
	 *            -> List of the files and directories to be excluded
	 * @throws IOException
	 */

	private static void compress(String realDir, String zipDir, ZipOutputStream out, Set<String> exceptList, boolean recursive)
			throws IOException {

		TRACER.debugf("compress(): realDir = %s , zipDir = %s ", realDir, zipDir);

		File realDirFile = new File(realDir);

		String[] files = realDirFile.list();
		if (files != null) {
			File file;
			String zipEntry;
			for (String fileName : files) {
				file = new File(realDirFile, fileName);

				// Entry paths always use "/" whatever the platform separator. An empty zipDir
				// places entries at the archive root.
				zipEntry = zipDir.isEmpty() ? fileName : zipDir + "/" + fileName;

				// check if the current file has to be excluded from the ZIP
				// file
				// this is either the case if the filename (or directory name)
				// equals
				// an entry in the exceptList or if the file has a particular
				// extension (given in the exceptList with *. as a wildcard)
				// i.e. *.backup contains the extension "backup" - all files
				// with backup as the file extension are excluded.
				if (exceptList != null) {
					// An exact name match excludes both files and directories. An excluded
					// directory still gets an empty entry, but its contents are never walked.
					if (exceptList.contains(fileName)) {
						// file will not be compressed to ZIP file but directory
						// structure will be created
						if (file.isDirectory()) {
							// create entry for directory
							out.putNextEntry(new ZipEntry(zipEntry + "/"));
						}
						continue;
					} else if (file.isFile()) {
						boolean skip = false;
						for (String except : exceptList) {
							// For "*.backup" the suffix taken is ".backup", dot included. So
							// "x.backup" is skipped and "xbackup" is not. Wildcards apply only to
							// regular files.
							if (except.startsWith("*.") && fileName.endsWith(except.substring(except.indexOf("*.") + 1))) {
								// file extension matches -> skip it
								skip = true;
								break;
							}
						}
						if (skip) {
							continue;
						}
					}
				}

				TRACER.debugf("compress(): compress file = %s ", file.getAbsolutePath());

				if (file.isFile()) {

					compressFile(out, file, zipEntry);

				} else if (recursive && file.isDirectory()) {
					// The directory entry is written before its children, so parents precede
					// children in the archive.
					out.putNextEntry(new ZipEntry(zipEntry + "/"));
					compress(realDir + File.separator + fileName, zipEntry, out, exceptList, recursive);
				}
			}
		}
	}

	public static void compressFile(ZipOutputStream out, File file, String zipEntry) throws IOException {
		out.putNextEntry(new ZipEntry(zipEntry));

		FileInputStream fi = new FileInputStream(file);

		IBISPluginStreamUtils.readStream(fi, out);

	}

	public static void compressDirectories(String baseDirectory, List<String> directories, ZipOutputStream out, Set<String> exceptList,
			boolean recursive) throws IOException {

		TRACER.debugf("compressDirectories: ");

		String realDir;
		for (String zipDir : directories) {
			realDir = baseDirectory + File.separator + zipDir;
			// An empty zipDir stands for the base directory itself, which gets no entry of its
			// own.
			if (!zipDir.isEmpty())
				out.putNextEntry(new ZipEntry(zipDir + "/"));
			compress(realDir, zipDir, out, exceptList, recursive);
		}
		out.flush();
	}

	@Deprecated
	public static void compresDirectories(String[] directories, ZipOutputStream out, HashSet<String> exceptList, boolean recursive,
			String adminXml) throws IOException {

		TRACER.debugf("compresDirectories: ");

		for (String directory : directories)
			compress(directory, directory.substring(directory.lastIndexOf(File.separator) + 1), out, exceptList, recursive);
		if (adminXml != null) {
			// user.xml sits at the archive root. getDirsInfo treats it as the marker for the
			// "admin" set.
			out.putNextEntry(new ZipEntry("user.xml"));
			out.write(adminXml.getBytes(ServerConfiguration.getServerEncoding()));
		}
		out.flush();
	}

	public static boolean decompressDirectory(String directoryInZipFile, String targetDirectoryAbsolutePath, File zipFile) {
		FileInputStream in = null;
		try {
			if (!zipFile.exists())
				return false;
			in = new FileInputStream(zipFile);

			Set<String> dirsToExtract = new HashSet<String>();
			// Lowercased because decompressDirectories compares the lowercased first segment of
			// each entry name against this set.
			dirsToExtract.add(directoryInZipFile.toLowerCase());

			decompressDirectories(dirsToExtract, targetDirectoryAbsolutePath, in);

			// True only if the requested directory exists under the target after extraction. Any
			// Throwable is logged and yields false.
			return new File(targetDirectoryAbsolutePath + File.separator + directoryInZipFile).exists();

		} catch (Throwable t) {
			TRACER.error(t);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
					TRACER.error(t);
				}
			}
		}

		return false;
	}

	public static void decompressDirectories(Set<String> dirsToExtract, String dir, InputStream inputStream) throws IOException {
		TRACER.debugf("decompressDirectories()");

		ZipInputStream in = new ZipInputStream(inputStream);
		FileOutputStream fos;
		int n;
		java.util.zip.ZipEntry entry;
		String fileName;
		File extractDir;
		// With a null dir, new File(null, name) is just the name, so files land relative to the
		// working directory. The base "" gets the same canonical path, which keeps the containment
		// check consistent.
		File baseDir = dir == null ? new File("") : new File(dir);
		byte buffer[] = new byte[BUFFER_SIZE];

		while ((entry = in.getNextEntry()) != null) {
			fileName = entry.getName();

			// e.g.: TestDirs\a.txt ----> TestDirs/a.txt
			if (fileName.contains("\\"))
				fileName = IBISUtilsHandler.replaceChars(fileName, "\\", "/");

			TRACER.debugf("decompressDirectories(): fileName = %s ", fileName);

			// Only entries with a "/" are filtered. Their first path segment is lowercased and
			// must be in dirsToExtract, e.g. "TestDirs/a.txt" is kept when the set holds
			// "testdirs". Root-level names and a null set always pass.
			if (fileName.contains("/") && dirsToExtract != null
					&& !dirsToExtract.contains(fileName.substring(0, fileName.indexOf("/")).toLowerCase())) {
				in.closeEntry();
				continue;
			}

			if (!isInsideDirectory(baseDir, new File(dir, fileName))) {
				TRACER.warn("File is outside extraction target directory - " + fileName);
				in.closeEntry();
				continue;
			}

			if (fileName.contains("/")) {// if dir containing the file does not
				// exist, create it
				extractDir = new File(dir, fileName.substring(0, fileName.lastIndexOf("/")));
				if (!extractDir.exists()) {
					TRACER.debugf("decompressDirectories(): create extractDir = %s ", extractDir.getAbsolutePath());
					extractDir.mkdirs();

				}
			}

			// Names ending in "/" are directory entries. They produce no file; the mkdirs above
			// has already created them.
			if (!fileName.endsWith("/")) {
				fos = new FileOutputStream(new File(dir, fileName));
				while ((n = in.read(buffer)) > 0)
					fos.write(buffer, 0, n);
				fos.close();
			}

			in.closeEntry();
		}
		// Closing the ZipInputStream also closes the caller's inputStream.
		in.close();
	}

	/**
	 * Decompress a ZIP archive into a target directory
	 * 
	 * @param targetDirectory
	 *            the target directory which will contain the extracted files.
	 *            May or may not exist, all intermediate directories are created
	 *            automatically.
	 * @param input
	 *            the ZIP input.
	 * @throws IOException
	 * @return the amount of extracted files
	 */
	public static int decompressDirectory(String targetDirectory, InputStream input) throws IOException {
		return decompressDirectory(new File(targetDirectory), input);
	}

	public static int decompressDirectory(File targetDirectory, File input) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(input), 32768);) {
			return decompressDirectory(targetDirectory, in);
		}
	}

	public static int decompressDirectory(File targetDirectory, final InputStream is) throws IOException {

		TRACER.debugf("decompress directory: %s ", targetDirectory.getAbsolutePath());
		ZipInputStream zip = null;
		int cnt = 0;
		try {
			zip = new ZipInputStream(is);
			java.util.zip.ZipEntry entry;
			String fileName;
			File file, directory;
			while ((entry = zip.getNextEntry()) != null) {
				TRACER.debugf(entry.getName());
				fileName = entry.getName();
				// Counts every entry, directories and entries skipped as outside the target
				// included, not just written files.
				cnt++;
				// e.g.: TestDirs\a.txt ----> TestDirs/a.txt
				if (fileName.contains("\\")) { // convert to UNIX path seperator. If this is called under Windows this will trigger File
												// functions to interpret this as directory.
					fileName = IBISUtilsHandler.replaceChars(fileName, "\\", "/");
				}
				if (entry.isDirectory()) {
					// Assume directories are stored parents first then
					// children.
					directory = new File(targetDirectory, fileName);
					if (!isInsideDirectory(targetDirectory, directory))
						TRACER.warn("Directory is outside extraction target directory - " + fileName);
					else if (!directory.exists() && !directory.mkdirs())
						TRACER.debugf("Error during directory creation = %s ", directory.getAbsolutePath());
				} else {
					file = new File(targetDirectory, fileName);

					if (isInsideDirectory(targetDirectory, file)) {
						if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
							TRACER.debugf("Error during directory creation of = %s ", file.getParentFile().getAbsolutePath());

						FileOutputStream fos = new FileOutputStream(file);
						// False keeps the ZipInputStream open, because the remaining entries are
						// still read from it.
						IBISPluginStreamUtils.readStream(zip, fos, false); // we close on our own
						fos.close();
					} else {
						TRACER.warn("File is outside extraction target directory - " + fileName);
					}

				}
			}
		} finally {
			// Runs even when extraction fails, and also closes the caller's stream underneath.
			IBISPluginStreamUtils.close(zip);
		}
		TRACER.debugf("decompress finished. extracted files: %d ", cnt);

		return cnt;
	}

	/**
	 * Helper method to decompress a ZIP {@link InputStream} to a target {@link File} directory
	 * 
	 * @param zipStream
	 *            the zipped input {@link InputStream}
	 * @param outputDirectory
	 *            the output path
	 * @param charset
	 *            the used {@link Charset}
	 * @throws IOException
	 */
	public static void decompressZip(InputStream zipStream, File outputDirectory, Charset charset) throws IOException {
		decompressZip(new StreamReadOnlyFile(zipStream), outputDirectory, charset);
	}

	/**
	 * Helper method to decompress a ZIP archive to a target {@link File} directory
	 * 
	 * @param zipFile
	 *            the zipped {@link File}
	 * @param outputDirectory
	 *            the output path
	 * @param charset
	 *            the used {@link Charset}
	 * @throws IOException
	 */
	public static void decompressZip(File zipFile, File outputDirectory, Charset charset) throws IOException {
		decompressZip(new DefaultReadOnlyFile(zipFile), outputDirectory, charset);
	}

	private static void decompressZip(ReadOnlyFile rof, File outputDirectory, Charset charset) throws IOException {
		// The charset decodes entry names and comments in the archive.
		decompressZip(new ZipFile(rof, charset), outputDirectory);
	}

	/**
	 * Helper method to decompress a {@link ZipFile} to a target {@link File} directory
	 * 
	 * @param zipFile
	 *            the zipped (and opened) {@link ZipFile} instance
	 * @param outputDirectory
	 *            the output path
	 * @throws IOException
	 */
	public static void decompressZip(ZipFile zipFile, File outputDirectory) throws IOException {
		// Precondition: the output directory must already exist. Unlike the stream-based variants,
		// this one does not create it.
		if (!outputDirectory.exists() || !outputDirectory.isDirectory()) {
			throw new IOException("Output directory not exist or is not writable: " + outputDirectory.getAbsolutePath());
		}
		// Closes the ZipFile, and with it the underlying read-only file, even when an entry fails.
		try (ZipFile file = zipFile) {
			ZipEntry entry;
			File newFile;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				newFile = new File(outputDirectory, entry.getName());
				TRACER.debugf(" Zip file entry : %s ", entry.getName());
				TRACER.debugf(" Output directory : %s ", outputDirectory);
				if (!isInsideDirectory(outputDirectory, newFile)) {
					TRACER.warn("File is outside extraction target directory - " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					if (!newFile.exists() && !newFile.mkdirs()) {
						throw new IOException("Error creating directory: " + newFile.getAbsolutePath());
					}
				} else {
					File outputDir = newFile.getParentFile();
					if (!outputDir.exists()) {
						if (!outputDir.mkdirs()) {
							throw new IOException("Error creating directory: " + outputDir.getAbsolutePath());
						}
					}
					try {
						FileOutputStream fos = new FileOutputStream(newFile);
						IBISPluginStreamUtils.readStream(zipFile.getInputStream(entry), fos);
						fos.close();
						// The timestamp is set only after the stream is closed. Failure to set it
						// is logged, not thrown.
						boolean isModified = newFile.setLastModified(entry.getTime());
						if (!isModified)
							TRACER.error("Unable to modify the time");
					} catch (FileNotFoundException ex) {
						TRACER.warn(" Error when extracting file : " + newFile.toString());
					}
				}
			}
		}
	}

	public static void decompressBackupInfo(InputStream input, OutputStream out, String toExtract) throws IOException {
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(input));

		byte buffer[] = new byte[BUFFER_SIZE];

		java.util.zip.ZipEntry entry;
		int n;

		while ((entry = in.getNextEntry()) != null) {

			// Names must match exactly. Only the first match is copied; if none matches, nothing
			// is written to out.
			if (!entry.getName().equals(toExtract))
				continue;

			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);

			in.closeEntry();
			// Closes the caller's input right after the matching entry has been copied.
			input.close();
			break;
		}
	}

	public static HashSet<String> getDirsInfo(InputStream input) throws IOException {
		TRACER.debugf("getDirsInfo: ");
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(input));

		java.util.zip.ZipEntry entry;
		HashSet<String> dirs = new HashSet<String>();

		String fileName;

		while ((entry = in.getNextEntry()) != null) {
			fileName = entry.getName();
			// Only the first path segment is collected, whichever separator the entry uses, e.g.
			// "conf/a/b.xml" adds "conf".
			if (fileName.contains("/"))
				dirs.add(fileName.substring(0, fileName.indexOf("/")));
			else if (fileName.contains("\\"))
				dirs.add(fileName.substring(0, fileName.indexOf("\\")));
			else if (fileName.equals("user.xml")) {
				// As soon as a root-level user.xml is seen, everything collected so far is
				// replaced by {"admin"} and the scan stops.
				dirs.clear();
				dirs.add("admin");
				break;
			}
		}

		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getDirsInfo(): dirs=" + dirs);
		}
		return dirs;
	}

	/**
	 * Size of the manual copy buffers used in this class.
	 */
	private static final int BUFFER_SIZE = 2048;;

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, so an entry name like
	 * "../x" is judged by where it really lands. The separator is appended before the prefix test
	 * so that base "/data/out" does not accept "/data/out2/a.txt".
	 */
	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		String basePath = baseDirectory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A base that already ends in the separator, such as a filesystem root "/", is used as is,
		// so the prefix does not become "//".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base directory itself counts as inside, so an entry that resolves to the target root
		// is accepted.
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Compress a single stream to an {@link OutputStream} using provided entry name and comment
	 * 
	 * @param input
	 *            the uncompressed data
	 * @param output
	 *            the result compressed data
	 * @param entryName
	 *            the entry name inside the archive
	 * @param comment
	 *            the ZIP comment
	 * @param encoding
	 *            the used character encoding
	 * @throws IOException
	 *             if something goes wrong
	 */
	public static void compress(InputStream input, OutputStream output, String entryName, String comment, Charset encoding)
			throws IOException {
		// The encoding applies to the entry name and comment, not to the data.
		ZipOutputStream archive = new ZipOutputStream(output, encoding);
		ZipEntry entry = new ZipEntry(entryName);
		if (comment != null) {
			entry.setComment(comment);
		}
		archive.putNextEntry(entry);
		IBISPluginStreamUtils.readStream(input, archive);
		archive.closeEntry();
		archive.flush();
		archive.close();
	}

	/**
	 * Same as {@link #compress(InputStream, OutputStream, String, String, Charset)} but using UTF-8 as charset.
	 * 
	 * @param input
	 *            the uncompressed data
	 * @param output
	 *            the result compressed data
	 * @param entryName
	 *            the entry name inside the archive
	 * @param comment
	 *            the ZIP comment
	 * @throws IOException
	 *             if something goes wrong
	 */
	public static void compress(InputStream input, OutputStream output, String entryName, String comment) throws IOException {
		compress(input, output, entryName, comment, StandardCharsets.UTF_8);
	}

	/**
	 * Decompress the first entry of a ZIP archive
	 * 
	 * @param input
	 *            the compressed data
	 * @param output
	 *            the uncompressed data
	 * @throws IOException
	 *             if something goes wrong
	 */
	public static void decompress(InputStream input, OutputStream output) throws IOException {
		java.util.zip.ZipEntry entry;
		ZipInputStream zipFile = new ZipInputStream(input);
		entry = zipFile.getNextEntry();
		// An empty archive leaves output empty. Only the first entry is ever copied.
		if (entry != null) {
			IBISPluginStreamUtils.readStream(zipFile, output, false); // we close on our own
		}
		// Both the caller's output and input are closed here, even when nothing was copied.
		output.close();
		zipFile.close();
	}

	/**
	 * Decompress a ZIP archive and fillup result data into the parameter.
	 * 
	 * @param input
	 *            the compressed data
	 * @param output
	 *            the decompressed data
	 * @param entryName
	 *            one entry of interest inside the ZIP input. If this is null
	 *            or the entry is not found, an error is thrown
	 * @throws VelnonexException
	 *             if the given ZIP file cannot be decompressed
	 */
	public static void decompress(InputStream input, OutputStream output, String entryName) throws VelnonexException {
		// A null name is reported with the same message as a name that was not found.
		if (entryName == null) {
			throw new VelnonexException("DecompressErrorFilenameInsideZIPNotFound");
		}

		boolean found = false;
		try {
			java.util.zip.ZipEntry entry;
			ZipInputStream zipFile = new ZipInputStream(input);
			while ((entry = zipFile.getNextEntry()) != null) {
				String name = entryName;
				String entryPath = entry.getName();

				if (entryPath.indexOf('\\') != -1) {
					name = name.replace('\\', '/');
					entryPath = entryPath.replace('\\', '/');
				}
				if (name.equals(entryPath)) {
					found = true;
					IBISPluginStreamUtils.readStream(zipFile, output, false); // we close on our own

					// The streams are closed only on a match. If no entry matches, the caller's
					// streams stay open.
					output.close();
					zipFile.close();
					break;
				}
			}

		} catch (Exception ex) {
			// Every failure, IOException included, surfaces as VelnonexException with this message
			// key.
			throw new VelnonexException("DecompressError", ex);
		}

		// Reached after scanning the whole archive without a match.
		if (!found) {
			throw new VelnonexException("DecompressErrorFilenameInsideZIPNotFound");
		}
	}

	public static byte[] encodeWithCompressions(InputStream input) {
		TRACER.debugf("encodeWithCompression(..) start");

		try {
			return Encoder.encode(new GZipperInputStream(input));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static byte[] compressGZIP(InputStream is) {
		try {
			FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
			GZIPOutputStream zos = new GZIPOutputStream(bos);

			IBISPluginStreamUtils.readStream(is, zos);

			// Closing writes the gzip trailer; toByteArray before close would return truncated
			// data.
			zos.close();
			return bos.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static byte[] compressGZIP(byte[] data) throws Exception {
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(bos);
		zos.write(data);
		// Same here: the trailer exists only after close.
		zos.close();

		return bos.toByteArray();
	}

	public static byte[] decompressGZIP(byte[] data) throws Exception {
		GZIPInputStream gzis = new GZIPInputStream(new FastByteArrayInputStream(data));
		FastByteArrayOutputStream os = new FastByteArrayOutputStream();
		IBISPluginStreamUtils.readStream(gzis, os);
		return os.toByteArray();
	}

	public static void decompressGZIP(InputStream is, OutputStream os) throws Exception {
		GZIPInputStream gzis = new GZIPInputStream(is);
		IBISPluginStreamUtils.readStream(gzis, os);
		// Closes the caller's stream once the data is copied.
		os.close();
	}

	public static String encodeWithCompression(InputStream input) {
		try {
			// The encoded bytes are turned into text with the server encoding, and the other
			// string variants use the same one.
			return new String(encodeWithCompressions(input), ServerConfiguration.getServerEncoding());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String encodeWithCompression(String inputString) throws Exception {
		return new String(encodeWithCompressions(inputString.getBytes(ServerConfiguration.getServerEncoding())),
				ServerConfiguration.getServerEncoding());

	}

	public static String encodeWithCompression(byte[] inputBytes) throws Exception {
		return new String(encodeWithCompressions(inputBytes), ServerConfiguration.getServerEncoding());

	}

	public static byte[] encodeWithCompressions(byte[] inputBytes) {
		TRACER.debugf("encodeWithCompression(..) start");

		FastByteArrayInputStream bais = new FastByteArrayInputStream(inputBytes);

		return encodeWithCompressions(bais);
	}

	public static void decodeWithDecompression(InputStream input, OutputStream output) throws Exception {
		TRACER.debugf("decodeWithDecompression(..) start");

		// Undoes the layers in reverse order: Base64 first, then gunzip.
		GZIPInputStream zis = new GZIPInputStream(new Base64InputStream(input));
		IBISPluginStreamUtils.readStream(zis, output);
		zis.close();
	}

	public static void decodeWithDecompression(String input, OutputStream output) throws Exception {
		decodeWithDecompression(input.getBytes(ServerConfiguration.getServerEncoding()), output);
	}

	public static String decodeWithDecompression(String input) throws Exception {
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		decodeWithDecompression(input.getBytes(ServerConfiguration.getServerEncoding()), baos);
		return baos.toString(ServerConfiguration.getServerEncoding());
	}

	public static void decodeWithDecompression(byte[] inputBytes, OutputStream output) throws Exception {
		TRACER.debugf("decodeWithDecompression(..) start");

		FastByteArrayInputStream bais = new FastByteArrayInputStream(inputBytes);
		decodeWithDecompression(bais, output);
	}

	public static byte[] encodeWithCompressionsOldRC311(InputStream input) throws Exception {
		TRACER.debugf("IBISFileCompressor.encodeWithCompression(..) start");
		if (input != null) {
			IBISUtilsHandler.freeMemory(input.available());
		}

		long startTime = 0;
		if (TRACER.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
			TRACER.debug("IBISFileCompressor.encodeWithCompression(..) start ");
		}
		ZipEntry entry;
		byte buffer[] = new byte[BUFFER_SIZE];
		int len;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		BufferedInputStream in = new BufferedInputStream(input);

		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(baos));

		// Archives from this method always carry the comment "_" and a single entry named "_".
		out.setComment("_");
		entry = new ZipEntry("_");
		out.putNextEntry(entry);

		while ((len = in.read(buffer, 0, BUFFER_SIZE)) > 0)
			out.write(buffer, 0, len);
		in.close();

		// The archive must be closed before baos is read, otherwise its central directory is
		// missing.
		out.close();

		if (TRACER.isDebugEnabled()) {
			TRACER.debug("IBISFileCompressor.encodeWithCompression(..) finished compression , time taken = "
					+ (System.currentTimeMillis() - startTime));
		}

		if (input != null) {
			input.close();
		}

		if (TRACER.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
			TRACER.debug("IBISFileCompressor.encodeWithCompression(..) start");
		}

		byte[] data = Encoder.encode(baos.toByteArray());
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("IBISFileCompressor.encodeWithCompression(..) finished encoding , time taken = "
					+ (System.currentTimeMillis() - startTime));
		}

		return data;

	}

	private static void encodeRC311(InputStream input, OutputStream output) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The single entry is named "_", matching encodeWithCompressionsOldRC311.
		compressRC311(input, baos, "_");

		output.write(Encoder.encode(baos.toByteArray()));
	}

	public static String encodeRC311(InputStream input) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		encodeRC311(input, baos);

		// Uses the platform default charset, unlike the encodeWithCompression variants.
		return new String(baos.toByteArray());
	}

	public static void compressRC311(InputStream input, OutputStream output, String entryName) throws IOException {
		compress(input, output, entryName, "Zipped Data package of velnonex Business Integration Server.");
	}

	private static void decodeOldRC311(InputStream input, OutputStream output) throws Exception {
		decompress(new ByteArrayInputStream(Encoder.decode(input)), output);
	}

	public static void decodeOldRC311(String input, OutputStream output) throws Exception {
		// Converted with the platform default charset.
		ByteArrayInputStream bais = new ByteArrayInputStream(input.getBytes());
		decodeOldRC311(bais, output);
	}

	public static void decodeWithDecompressionOldRC311(byte[] inputBytes, OutputStream output) throws Exception {
		if (inputBytes != null) {
			IBISUtilsHandler.freeMemory(inputBytes.length);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(inputBytes);
		decodeWithDecompressionOldRC311(bais, output);
	}

	private static void decodeWithDecompressionOldRC311(InputStream input, OutputStream output) throws Exception {
		long startTime = 0;
		if (TRACER.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
			TRACER.debug("IBISFileCompressor.decodeWithDecompressionOldRC311(..) start ");
		}

		byte buffer[] = new byte[BUFFER_SIZE];
		int len;

		byte[] data = Encoder.decode(input);

		ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(data));

		// Every entry is written to output one after another, not only the first.
		while (zipIn.getNextEntry() != null) {
			while ((len = zipIn.read(buffer, 0, BUFFER_SIZE)) > 0)
				output.write(buffer, 0, len);

		}
		zipIn.close();

		// The caller's output is flushed and closed here.
		output.flush();
		output.close();

		if (TRACER.isDebugEnabled()) {
			TRACER.debug("IBISFileCompressor.decodeWithDecompression(..) finished , time taken = "
					+ (System.currentTimeMillis() - startTime));
		}
	}

}
