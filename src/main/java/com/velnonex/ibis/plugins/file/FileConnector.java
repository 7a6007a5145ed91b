/*
 * execute picks one of three paths from the property message: write for an output connector,
 * archiveDirectory in directory mode, readFile otherwise. The first property stream holds the
 * module properties and the optional second one the workflow variables. The updated variables are
 * saved to the second property output stream. Listener calls block in waitForFile on a
 * WatchService kept in a static map, shared by all instances until closeWatchService closes it.
 * findFile skips files already read in the run, using the inherited addFileAlreadyProcessed and
 * checkIfFileAlreadyProcessed, unless files are deleted after reading.
 */
package com.velnonex.ibis.plugins.file;

import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Server side of the File Connector (properties from its client panels InputPanel and OutputPanel).
 * <p>
 * As input connector it reads one file per call (file mode: the first matching file by the sort
 * order; wildcard or regular expression), or archives a directory as XML or ZIP (directory mode).
 * The read file is named in the workflow variables (ReadFileName, ReadFileDate, ReadFileSize,
 * ReadFileWildcardName, ReadFileExists). As listener, each call waits on a watch service of the
 * directory until a matching file is there. As output connector it writes the input message to a
 * file, or unpacks an XML directory archive or a ZIP archive into a directory.
 */
public class FileConnector extends IBISBaseConnector implements I_IBISPluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(FileConnector.class);

	/** Watch services of the listening modules, by module name. */
	private static final Map<String, WatchService> WATCH_SERVICES = new ConcurrentHashMap<>();

	private static final String FILE_NAME = "FileName";

	/**
	 * Closes the watch service of a listening module; its waiting listener call ends.
	 */
	public static void closeWatchService(String moduleName) {
		if (moduleName == null) {
			return;
		}
		// Lower-cased to match the key built in waitForFile, so the case of the module name does
		// not matter.
		WatchService watchService = WATCH_SERVICES.remove(moduleName.toLowerCase());
		if (watchService != null) {
			try {
				// Closing makes a blocked take throw ClosedWatchServiceException, which execute
				// wraps as InternalPluginError.
				watchService.close();
			} catch (IOException e) {
				Tracer.error("Unable to close the watch service of module " + moduleName, e);
			}
		}
	}

	/**
	 * Closes the watch services of all listening modules.
	 */
	public static void closeWatchServices() {
		// Iterates over a copy of the keys, since closeWatchService removes entries from the map.
		for (String moduleName : new ArrayList<>(WATCH_SERVICES.keySet())) {
			closeWatchService(moduleName);
		}
	}

	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}
		if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
			throw new VelnonexException("MissingOutputInputMessage");
		}
		IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
		// Without a second property stream an empty handler is used, so workflow variables read as
		// absent.
		IBISPropertyHandler sph = propertyMessages.length > 1 && propertyMessages[1] != null
				? new IBISPropertyHandler(propertyMessages[1]) : new IBISPropertyHandler();
		if (propertyMessages.length > 2) {
			initializeModuleAndWorkflowNames(ph, propertyMessages[2]);
		}
		// Updated workflow variables are written out only when a second property output stream is
		// given.
		OutputStream wfVariablesOut = propertyOutputMessages != null && propertyOutputMessages.length > 1
				? propertyOutputMessages[1] : null;
		try {
			if (ph.isOutputConnector()) {
				// Only output mode needs an input message; both input modes ignore inputMessages.
				if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
					throw new VelnonexException("MissingOutputInputMessage");
				}
				write(inputMessages[0], outputMessages[0], ph, sph, wfVariablesOut);
			} else if (ph.getBoolProperty("DirectoryMode")) {
				archiveDirectory(outputMessages[0], ph, sph, wfVariablesOut);
			} else {
				readFile(outputMessages[0], ph, sph, wfVariablesOut);
			}
		} catch (VelnonexException e) {
			throw e;
		} catch (Exception e) {
			Tracer.error("File Connector failed.", e);
			throw new VelnonexException("InternalPluginError", e, "File Connector");
		}
	}

	// ------------------------------------------------------------------------------------------
	// input connector
	// ------------------------------------------------------------------------------------------

	private void readFile(OutputStream out, IBISPluginPropertyHandler ph, IBISPropertyHandler sph, OutputStream wfOut)
			throws Exception {
		Path directory = getDirectory(ph);
		DirectoryStream.Filter<Path> filter = getFilter(ph, sph);
		// findFile returns null when the directory is missing or nothing matches; only a listener
		// then waits.
		Path file = findFile(directory, filter, ph);
		if (file == null && ph.isListenerConnector()) {
			file = waitForFile(directory, filter, ph);
		}

		boolean checkExists = ph.getBoolProperty("CheckExists", false);
		boolean checkNotExists = ph.getBoolProperty("CheckNotExists", false);
		boolean checkNotExistsXml = ph.getBoolProperty("CheckNotExistsXML", false);
		// Any check mode skips reading, deleting and the processed mark.
		if (checkExists || checkNotExists || checkNotExistsXml) {
			checkFile(file, directory, out, ph, sph, wfOut, checkExists, checkNotExists);
			return;
		}
		if (file == null) {
			throw new VelnonexException("WrongWFConfigurationMMInput");
		}

		// Data is copied first; the variables and the processed mark are set only after a complete
		// copy, so a failed read leaves the file eligible for the next call.
		try (InputStream in = Files.newInputStream(file)) {
			IBISPluginStreamUtils.readStream(in, out);
		}
		out.flush();
		setReadFileVariables(file, sph, true);
		addFileAlreadyProcessed(file.toString());
		if (ph.getBoolProperty("DeleteFile")) {
			// With DeleteFileError false, a failed delete is only traced.
			delete(file, ph.getBoolProperty("DeleteFileError"));
		}
		storeFileNameAndWildcardInSystemProperties(file.getFileName().toString(), getWildcardPart(file, ph), sph, wfOut,
				true);
	}

	/**
	 * The file checks read no data: a file that is there (or not) is reported in the workflow
	 * variable ReadFileExists; the two "no file" checks also write the status as XML.
	 */
	private void checkFile(Path file, Path directory, OutputStream out, IBISPluginPropertyHandler ph,
			IBISPropertyHandler sph, OutputStream wfOut, boolean checkExists, boolean checkNotExists) throws Exception {
		boolean exists = file != null;
		// CheckExists fails on a missing file and writes nothing to the output stream.
		if (checkExists && !exists) {
			throw new VelnonexException("FileConnectorFileNotFound", ph.getProperty(FILE_NAME, ""));
		}
		if (checkNotExists && exists) {
			throw new VelnonexException("FileConnectorFileExists", file.toString());
		}
		// CheckNotExists and CheckNotExistsXML both get here; example: directory /in with no match
		// writes <FileExists directory="/in">false</FileExists>, with the path XML-escaped.
		if (!checkExists) {
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FileExists directory=\""
					+ org.apache.commons.text.StringEscapeUtils.escapeXml10(directory.toString()) + "\">" + exists
					+ "</FileExists>").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		// Set here for both outcomes, which is why setReadFileVariables gets false below.
		sph.setProperty("ReadFileExists", String.valueOf(exists));
		if (exists) {
			setReadFileVariables(file, sph, false);
			storeFileNameAndWildcardInSystemProperties(file.getFileName().toString(), getWildcardPart(file, ph), sph,
					wfOut, true);
		} else if (wfOut != null) {
			// Without a file the helper that saves the variables is not called, so they are saved
			// here.
			sph.save(wfOut);
		}
	}

	private void archiveDirectory(OutputStream out, IBISPluginPropertyHandler ph, IBISPropertyHandler sph,
			OutputStream wfOut) throws Exception {
		Path directory = getDirectory(ph);
		DirectoryStream.Filter<Path> filter = getFilter(ph, sph);
		// A listener waits only until one matching file exists; that file is discarded and the
		// whole directory is archived.
		if (ph.isListenerConnector() && findFile(directory, filter, ph) == null) {
			waitForFile(directory, filter, ph);
		}
		AbstractArchivister archivister;
		// OutputStyle ZIP builds a ZIP archive; any other value, default DATA, builds the XML
		// archive configured below.
		if ("ZIP".equalsIgnoreCase(ph.getProperty("OutputStyle", "DATA"))) {
			archivister = new ZipArchivister(out);
			archivister.setEncoding(ph.getProperty("zipEncoding", "UTF-8"));
		} else {
			XMLArchivister xmlArchivister = new XMLArchivister(out);
			xmlArchivister.setEncoding(ph.getProperty("XMLEncoding", "UTF-8"));
			xmlArchivister.setStoreData(ph.getBoolProperty("XMLData"));
			xmlArchivister.setEncode(ph.getBoolProperty("XMLDataEncode"));
			xmlArchivister.setCompress(ph.getBoolProperty("XMLDataCompress"));
			xmlArchivister.setAbsolutePath(ph.getBoolProperty("XMLAbsolutePath"));
			xmlArchivister.setSort(true);
			xmlArchivister.setSortBy(ph.getProperty("WildcardSort", "Name"));
			xmlArchivister.setSortOrder(ph.getProperty("WildcardOrder", "Asc"));
			archivister = xmlArchivister;
		}
		archivister.setFilter(filter);
		archivister.setDirectories(ph.getBoolProperty("DirectoriesInclusive"));
		archivister.setRecursive(ph.getBoolProperty("DirectoriesRecursive"));
		if (ph.getBoolProperty("DirectoryFileLimit")) {
			// -1 is the fallback when DirectoryFileLimitValue is not set.
			archivister.setLimitNumber(ph.getIntProperty("DirectoryFileLimitValue", -1));
		}
		if (ph.getBoolProperty("DirectorySizeLimit")) {
			archivister.setLimitSize(new FileSizeProperty("DirectorySizeLimitvalue",
					ph.getProperty("DirectorySizeLimitvalue", "10MB")).longValue());
		}
		// start returns the archived paths; they drive the deletions below.
		List<Path> archived = archivister instanceof ZipArchivister ? ((ZipArchivister) archivister).start(directory)
				: ((XMLArchivister) archivister).start(directory);
		out.flush();

		if (ph.getBoolProperty("DeleteFile")) {
			for (Path path : archived) {
				// Only regular files are deleted here; directories are left to the two options
				// below.
				if (Files.isRegularFile(path)) {
					delete(path, ph.getBoolProperty("DeleteFileError"));
				}
			}
			if (ph.getBoolProperty("DeleteEmptySubDirectory")) {
				// Removes emptied subdirectories bottom-up but never the archived directory
				// itself.
				deleteEmptySubDirectories(directory, directory);
			}
		}
		if (ph.getBoolProperty("DeleteDirectory")) {
			// Runs independent of DeleteFile and removes every subdirectory tree, whether or not
			// its files were archived.
			deleteSubDirectories(directory);
		}
		// The directory's own name, or the whole path for a root such as "/", which has no file
		// name.
		sph.setProperty("ReadFileName", directory.getFileName() == null ? directory.toString()
				: directory.getFileName().toString());
		// In directory mode ReadFileSize holds the number of archived paths, not a byte size.
		sph.setProperty("ReadFileSize", String.valueOf(archived.size()));
		if (wfOut != null) {
			sph.save(wfOut);
		}
	}

	private Path getDirectory(IBISPluginPropertyHandler ph) throws VelnonexException {
		String fileName = ph.getProperty(FILE_NAME, "").trim();
		if (fileName.isEmpty()) {
			throw new VelnonexException("FileConnectorMissingFilename");
		}
		if (ph.getBoolProperty("RegExp")) {
			return Paths.get(fileName);
		}
		Path parent = Paths.get(fileName).getParent();
		return parent == null ? Paths.get(".") : parent;
	}

	private DirectoryStream.Filter<Path> getFilter(IBISPluginPropertyHandler ph, IBISPropertyHandler sph)
			throws VelnonexException {
		boolean invert = ph.getBoolProperty("InvertSelection");
		boolean ignoreCase = ph.getBoolProperty("IgnoreCase");
		if (ph.getBoolProperty("RegExp")) {
			String expression = ph.getProperty("RegExpExpression", "");
			// Expressions not starting with '/' are wrapped, with inner slashes escaped and an i
			// flag for IgnoreCase, e.g. a/b becomes /a\/b/ or /a\/b/i; an expression already
			// starting with '/' is used as it is, ignoring IgnoreCase.
			String perlExpression = expression.startsWith("/") ? expression
					: "/" + expression.replace("/", "\\/") + "/" + (ignoreCase ? "i" : "");
			try {
				// A trial match on an empty string rejects a malformed expression before any file
				// is listed.
				IBISRegExp.match(perlExpression, "");
			} catch (Exception ex) {
				throw new VelnonexException("FileConnectorErrorRegExp", ex);
			}
			// Only regular files can match; != invert flips the result for InvertSelection.
			return path -> Files.isRegularFile(path)
					&& IBISRegExp.match(perlExpression, path.getFileName().toString()) != invert;
		}
		return new NioInputFilenameFilter(getPattern(ph, sph), invert, ignoreCase);
	}

	private String getPattern(IBISPluginPropertyHandler ph, IBISPropertyHandler sph) {
		Path name = Paths.get(ph.getProperty(FILE_NAME, "").trim()).getFileName();
		// A FileName without a name part falls back to the inherited default wildcard.
		String pattern = name == null ? DEFAULT_FILENAME_WILDCARD : name.toString();
		String wildcardName = sph.getProperty("ReadFileWildcardName");
		if (ph.getBoolProperty("UseFileWildcardNameFromWF") && wildcardName != null && !wildcardName.isEmpty()) {
			// Every '*' is replaced, e.g. pattern "*.xml" with ReadFileWildcardName "order1"
			// becomes "order1.xml".
			pattern = pattern.replace("*", wildcardName);
		}
		return pattern;
	}

	/**
	 * The first matching file by the configured order that was not read before in this run and,
	 * with file clearance, that has not been changed for the clearance interval (seconds).
	 */
	private Path findFile(Path directory, DirectoryStream.Filter<Path> filter, IBISPluginPropertyHandler ph)
			throws IOException {
		if (!Files.isDirectory(directory)) {
			return null;
		}
		List<Path> paths = NioFileUtils.listPaths(directory, filter);
		boolean asc = !ph.isProperty("WildcardOrder", "Desc");
		// Sorts by Timestamp or else by name, ascending unless WildcardOrder is Desc; the name
		// comparator gets the configured pattern.
		Comparator<Object> comparator = ph.isProperty("WildcardSort", "Timestamp") ? new PathTimestampComparator(asc)
				: new PathNameComparator(String.valueOf(Paths.get(ph.getProperty(FILE_NAME, "").trim()).getFileName()), asc);
		Collections.sort(paths, comparator);
		// FileClearanceInterval is in seconds, e.g. 5 gives 5000 ms; a non-numeric value throws
		// NumberFormatException.
		long clearance = ph.getBoolProperty("FileClearance")
				? Long.parseLong(ph.getProperty("FileClearanceInterval", "1").trim()) * 1000L : 0L;
		for (Path path : paths) {
			// Files read before are skipped only when files are not deleted after reading.
			if (checkIfFileAlreadyProcessed(path.toString()) && !ph.getBoolProperty("DeleteFile")) {
				continue;
			}
			// A file modified less than the clearance ago is passed over for now.
			if (clearance > 0
					&& System.currentTimeMillis() - Files.getLastModifiedTime(path).toMillis() < clearance) {
				continue;
			}
			return path;
		}
		return null;
	}

	/**
	 * Waits (listener) until a matching file shows up in the directory; the watch service of the
	 * module is closed by closeWatchService when the listener is stopped.
	 */
	private Path waitForFile(Path directory, DirectoryStream.Filter<Path> filter, IBISPluginPropertyHandler ph)
			throws Exception {
		// Same key scheme as closeWatchService: lower-cased module name, else the absolute
		// directory path.
		String key = myModuleName != null ? myModuleName.toLowerCase() : directory.toAbsolutePath().toString();
		WatchService watchService = WATCH_SERVICES.get(key);
		if (watchService == null) {
			watchService = FileSystems.getDefault().newWatchService();
			// Registered once per key on first use; later calls reuse it, so the directory of the
			// first call stays the watched one for that key.
			directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			WATCH_SERVICES.put(key, watchService);
		}
		while (true) {
			// The directory is searched before each wait, so files present before registration or
			// arriving between events are not missed.
			Path file = findFile(directory, filter, ph);
			if (file != null) {
				return file;
			}
			// take blocks until an event arrives; the events are discarded and reset re-arms the
			// key, as findFile rescans the directory anyway.
			WatchKey watchKey = watchService.take();
			watchKey.pollEvents();
			watchKey.reset();
		}
	}

	private void setReadFileVariables(Path file, IBISPropertyHandler sph, boolean exists) throws IOException {
		sph.setProperty("ReadFileDate",
				TimestampValidatorUtil.getDateFormatted(new Date(Files.getLastModifiedTime(file).toMillis())));
		sph.setProperty("ReadFileSize", String.valueOf(Files.size(file)));
		if (exists) {
			sph.setProperty("ReadFileExists", "true");
		}
	}

	/**
	 * The part of the file name that stands for the '*' of the pattern (the whole name without
	 * wildcard).
	 */
	private String getWildcardPart(Path file, IBISPluginPropertyHandler ph) {
		String name = file.getFileName().toString();
		// Defaults to "*", so a missing FileName yields the whole file name.
		String pattern = Paths.get(ph.getProperty(FILE_NAME, "*")).getFileName().toString();
		int index = pattern.indexOf('*');
		if (ph.getBoolProperty("RegExp") || index < 0) {
			return name;
		}
		// Example: pattern "in_*.txt" gives index 3 and suffixLength 4, so "in_4711.txt" yields
		// "4711"; only the first '*' is considered.
		int suffixLength = pattern.length() - index - 1;
		// A name shorter than prefix plus suffix is returned whole instead of throwing.
		if (name.length() < index + suffixLength) {
			return name;
		}
		return name.substring(index, name.length() - suffixLength);
	}

	private void delete(Path file, boolean failOnError) throws VelnonexException {
		try {
			// Files.delete also throws for a missing file, so a file removed meanwhile counts as a
			// failed delete.
			Files.delete(file);
		} catch (IOException e) {
			Tracer.error("Unable to delete " + file, e);
			if (failOnError) {
				throw new VelnonexException("FileConnectorCannotDeleteFile", e, file.toString());
			}
		}
	}

	private void deleteEmptySubDirectories(Path directory, Path base) throws IOException {
		// Children first, so a directory whose subdirectories were all removed is empty when
		// checked.
		for (Path sub : NioFileUtils.listPaths(directory, Files::isDirectory)) {
			deleteEmptySubDirectories(sub, base);
		}
		if (!directory.equals(base)) {
			try (Stream<Path> content = Files.list(directory)) {
				if (!content.findAny().isPresent()) {
					Files.delete(directory);
				}
			}
		}
	}

	private void deleteSubDirectories(Path directory) throws IOException {
		for (Path sub : NioFileUtils.listPaths(directory, Files::isDirectory)) {
			try (Stream<Path> tree = Files.walk(sub)) {
				// Reverse order lists children before parents, so each directory is empty when
				// deleted.
				for (Path path : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// output connector
	// ------------------------------------------------------------------------------------------

	private void write(InputStream in, OutputStream out, IBISPluginPropertyHandler ph, IBISPropertyHandler sph,
			OutputStream wfOut) throws Exception {
		String inputStyle = ph.getProperty("InputStyle", "DATA");
		// The whole input is buffered; it is needed for parsing ZIP or XML and for the
		// pass-through copy at the end.
		byte[] data = in.readAllBytes();
		Path target;
		// DATA writes one file; ZIP and any other value (XML) restore a directory named by
		// DirectoryName.
		if ("DATA".equalsIgnoreCase(inputStyle)) {
			target = writeData(data, ph, sph);
			sph.setProperty("WriteFileDir", target.toAbsolutePath().getParent().toString());
			sph.setProperty("WriteFileDate",
					TimestampValidatorUtil.getDateFormatted(new Date(Files.getLastModifiedTime(target).toMillis())));
			sph.setProperty("WriteFileSize", String.valueOf(Files.size(target)));
			// lastWildcardName holds the final name writeData chose, also when writing was
			// skipped.
			storeFileNameAndWildcardInSystemProperties(target.getFileName().toString(), lastWildcardName, sph, wfOut,
					false);
		} else {
			// DirectoryName goes through processTimestampAndProcessId like file names do.
			target = Paths.get(processTimestampAndProcessId(sph, ph.getProperty("DirectoryName", "").trim(), ph));
			createDirectory(target, ph);
			if ("ZIP".equalsIgnoreCase(inputStyle)) {
				unzip(data, target, ph.getProperty("zipEncoding", "UTF-8"), ph);
			} else {
				Document document = new SAXReader().read(new ByteArrayInputStream(data));
				for (Element element : document.getRootElement().elements()) {
					restore(element, target, ph);
				}
			}
			// Renaming happens after all entries are written; the new name is a sibling, so only
			// the last path part changes.
			if (ph.getBoolProperty("renameDir") && !ph.getProperty("RenameDirectoryTo", "").trim().isEmpty()) {
				Path renamed = target.resolveSibling(
						processTimestampAndProcessId(sph, ph.getProperty("RenameDirectoryTo").trim(), ph));
				// Without a replace option, Files.move fails if the new name already exists.
				target = Files.move(target, renamed);
			}
			sph.setProperty("WriteFileDir", target.toAbsolutePath().toString());
			if (wfOut != null) {
				sph.save(wfOut);
			}
		}
		// The input message is copied unchanged to the output; without DataPassThrough only a
		// flush happens.
		if (ph.getBoolProperty("DataPassThrough")) {
			out.write(data);
		}
		out.flush();
	}

	private Path writeData(byte[] data, IBISPluginPropertyHandler ph, IBISPropertyHandler sph) throws Exception {
		Path configured = Paths.get(ph.getProperty(FILE_NAME, "").trim());
		Path directory = configured.getParent() == null ? Paths.get(".") : configured.getParent();
		String name = configured.getFileName() == null ? "" : configured.getFileName().toString();
		String readFileName = sph.getProperty("ReadFileName");
		String wildcardName = sph.getProperty("ReadFileWildcardName");
		// Name priority: ReadFileName from the workflow, else the configured name with '*'
		// replaced by ReadFileWildcardName, else the configured name.
		if (ph.getBoolProperty("UseFileNameFromWF") && readFileName != null && !readFileName.isEmpty()) {
			name = readFileName;
		} else if (ph.getBoolProperty("UseFileWildcardNameFromWF") && wildcardName != null && !wildcardName.isEmpty()) {
			name = name.replace("*", wildcardName);
		}
		name = processTimestampAndProcessId(sph, name, ph);
		if (name.contains("*")) {
			// A '*' still left after the replacements is resolved by the inherited counter helper.
			name = getFileNameWithNextFileCounter(name, ph);
		}
		if (name.isEmpty()) {
			throw new VelnonexException("File name not set.");
		}
		// Set before the existence checks, so write reports this name even when writing is
		// skipped.
		lastWildcardName = name;
		createDirectory(directory, ph);
		Path target = directory.resolve(name);
		boolean exists = Files.exists(target);
		// SkipIfFileExist wins over AppendData and OverwriteData, and the existing file is
		// returned untouched.
		if (exists && ph.getBoolProperty("SkipIfFileExist")) {
			Tracer.debug("File exists, writing skipped: " + target);
			return target;
		}
		boolean append = ph.getBoolProperty("AppendData");
		// An existing file needs AppendData or OverwriteData; otherwise FileConnectorFileExists.
		if (exists && !append && !ph.getBoolProperty("OverwriteData")) {
			throw new VelnonexException("FileConnectorFileExists", target.toString());
		}
		if (ph.getBoolProperty("SafeWriting")) {
			// The temp file lies in the target directory, so the move stays on one file system as
			// ATOMIC_MOVE needs.
			Path temp = Files.createTempFile(directory, "." + name, ".tmp");
			if (append && exists) {
				// For append the old content is copied in first, so the move leaves old plus new
				// data.
				Files.copy(target, temp, StandardCopyOption.REPLACE_EXISTING);
			}
			// APPEND without CREATE works because createTempFile already created the file.
			Files.write(temp, data, StandardOpenOption.APPEND);
			// Readers see either the old or the complete new file; where no atomic move is
			// possible, Files.move throws.
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} else if (append) {
			// CREATE with APPEND creates a missing file; Files.write without options truncates an
			// existing one.
			Files.write(target, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else {
			Files.write(target, data);
		}
		setPermissions(target, ph);
		return target;
	}

	private void createDirectory(Path directory, IBISPluginPropertyHandler ph) throws Exception {
		if (Files.isDirectory(directory)) {
			return;
		}
		// Without mkDirs a missing directory is an error; with it all missing parents are created.
		if (!ph.getBoolProperty("mkDirs")) {
			throw new VelnonexException("FileConnectorDirectoryNotFound", directory.toString());
		}
		Files.createDirectories(directory);
	}

	/**
	 * Restores a File or Directory element of an XML directory archive (see XMLArchivister).
	 */
	private void restore(Element element, Path directory, IBISPluginPropertyHandler ph) throws Exception {
		String name = element.attributeValue("name");
		// Entries without a name or marked exists="false" are skipped.
		if (name == null || "false".equals(element.attributeValue("exists"))) {
			return;
		}
		// Only the last name part is used, so names are flattened into this directory; the prefix
		// check rejects ".", ".." and the like resolving outside it.
		Path path = directory.resolve(Paths.get(name).getFileName().toString());
		if (!path.toAbsolutePath().normalize().startsWith(directory.toAbsolutePath().normalize())) {
			throw new VelnonexException("FileConnectorInvalidZipEntry", name);
		}
		if ("Directory".equals(element.getName())) {
			Files.createDirectories(path);
			for (Element child : element.elements()) {
				restore(child, path, ph);
			}
			return;
		}
		Element dataElement = element.element("Data");
		// A File element without Data is restored as an empty file.
		byte[] content = new byte[0];
		if (dataElement != null) {
			String text = dataElement.getText();
			// gzip compression is honoured only together with base64 encoding.
			if ("base64".equals(dataElement.attributeValue("encoding"))) {
				content = Encoder.decode(text.getBytes(StandardCharsets.US_ASCII));
				if ("gzip".equals(dataElement.attributeValue("compression"))) {
					try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(content))) {
						content = gzip.readAllBytes();
					}
				}
			} else {
				// Plain text is encoded with the document's declared XML encoding, else UTF-8.
				content = text.getBytes(element.getDocument().getXMLEncoding() != null
						? Charset.forName(element.getDocument().getXMLEncoding()) : StandardCharsets.UTF_8);
			}
		}
		writeRestored(path, content, ph);
	}

	private void unzip(byte[] data, Path directory, String encoding, IBISPluginPropertyHandler ph) throws Exception {
		Path base = directory.toAbsolutePath().normalize();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data), Charset.forName(encoding))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Each entry is resolved and normalized against the absolute target; one that
				// leaves it, e.g. "../x", fails the call.
				Path path = base.resolve(entry.getName()).normalize();
				if (!path.startsWith(base)) {
					throw new VelnonexException("FileConnectorInvalidZipEntry", entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(path);
				} else {
					// Parents are created because a ZIP need not contain entries for its
					// directories.
					Files.createDirectories(path.getParent());
					// readAllBytes on the ZipInputStream reads only the current entry.
					writeRestored(path, zip.readAllBytes(), ph);
				}
			}
		}
	}

	private void writeRestored(Path path, byte[] content, IBISPluginPropertyHandler ph) throws Exception {
		boolean exists = Files.exists(path);
		// The same existence rules as writeData, without the temp file step.
		if (exists && ph.getBoolProperty("SkipIfFileExist")) {
			return;
		}
		if (exists && ph.getBoolProperty("AppendData")) {
			Files.write(path, content, StandardOpenOption.APPEND);
		} else if (exists && !ph.getBoolProperty("OverwriteData")) {
			throw new VelnonexException("FileConnectorFileExists", path.toString());
		} else {
			Files.write(path, content);
		}
		setPermissions(path, ph);
	}

	/**
	 * Sets the POSIX permissions given as octal value (e.g. 644), where the file system has them.
	 */
	private void setPermissions(Path path, IBISPluginPropertyHandler ph) throws IOException {
		if (!ph.getBoolProperty("FilePermission")
				|| !FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
			return;
		}
		String value = ph.getProperty("PermissionValue", "644").trim();
		// Parsed as octal; a non-octal value throws NumberFormatException.
		int mode = Integer.parseInt(value, 8);
		// The array index equals the mode bit, lowest first: bit 0 is others execute, bit 8 owner
		// read.
		PosixFilePermission[] all = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
				PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
				PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
				PosixFilePermission.OWNER_READ };
		Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
		for (int bit = 0; bit < all.length; bit++) {
			// Example: 644 octal is 420, with bits 8, 7, 5 and 2 set, giving owner read and write,
			// group read and others read.
			if ((mode & (1 << bit)) != 0) {
				permissions.add(all[bit]);
			}
		}
		Files.setPosixFilePermissions(path, permissions);
	}
}
