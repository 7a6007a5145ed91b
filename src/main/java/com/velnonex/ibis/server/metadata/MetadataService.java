/*
 * Carries out metadata administration for one user session. processGetObject checks the Metadata
 * Manager right, then dispatches on the request element's name to rename, deprecate, test or
 * deploy operations. importRegistry and exportRegistry move the metadata registry and allocations
 * in and out as a zip whose comment carries a ZipInfo. Registry and allocations are read from
 * ServerConfiguration, changed in place, written back through the controller and recorded in the
 * audit log. Deployment exports a zip once and uploads it to each remote system over a SOAP
 * client, where the receiving server's importRegistry applies it with the Deployment flag set.
 */
package com.velnonex.ibis.server.metadata;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.plugins.compressor.StreamReadOnlyFile;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.xsltext.Misc;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Process metadata requests from clients.
 *
 */
public class MetadataService {

	private final static IBISTracer Tracer = IBISTracer.getTracer(MetadataService.class);
	
	/**
	 * Name of the use right that processGetObject demands before any operation.
	 */
	public static final String METADATA_MANAGER_RIGHT_NAME = "Metadata Manager";
	
	private final IBISController c;
	private final IBISUserEngine ue;
	private final IBISProfileEngine pe;
	private final String user;
	/**
	 * When set, suUser is recorded as the exporting user in the zip info instead of user; both,
	 * together with clientUID, are passed to every controller and workflow-engine call.
	 */
	private final String suUser;
	private final String clientUID;
	
	/**
	 * Package-private, so instances come from MetadataServiceFactory, with the caller's identity
	 * fixed for the life of the instance.
	 */
	MetadataService(IBISController c, 
			IBISUserEngine ue, 
			IBISProfileEngine pe,
			String user,
			String suUser,
			String clientUID) {
		this.c = c;
		this.ue = ue;
		this.pe = pe;
		this.user = user;
		this.suUser = suUser;
		this.clientUID = clientUID;
	}

	/**
	 * Throws unless right is non-blank and the role of this.user holds it as a use right; a blank
	 * or null right always denies.
	 */
	private void requestPermission(String right) throws VelnonexException {
		boolean useRight = false;
		if(StringUtil.isSet(right)) {
			useRight = pe.existsUseRight(ue.getUserWithCheck(this.user).getRole(), right);
		}
		if(!useRight) throw new VelnonexException("Metadata.AccessDeniedException");
	}
	
	public void requestMetadataManagerPermission() throws VelnonexException {
		requestPermission(MetadataService.METADATA_MANAGER_RIGHT_NAME);
	}
	
	/**
	 * Every operation needs the Metadata Manager right first. Non-Velnonex failures, including
	 * failed casts of malformed properties, are wrapped in a VelnonexException with an empty
	 * message.
	 */
	public void processGetObject(Element request) throws VelnonexException {
		requestMetadataManagerPermission();
		try {
			IBISPropertyHandler getObjectProperties = new IBISPropertyHandler(request);
			// Deployment and TestDeployment expect a RemoteSystems list whose items are maps with
			// url, login and password. A missing or empty list returns without doing anything, and
			// a wrong property type throws.
			if("Deployment".equals(request.getName()) || "TestDeployment".equals(request.getName())) {
				
				List<RemoteSystem> remoteSystemsList = new ArrayList<RemoteSystem>();
				
				if(!"Deployment".equals(request.getName()) && !"TestDeployment".equals(request.getName())) {
					return;
				}
				if(!getObjectProperties.containsProperty("RemoteSystems")) {
					Tracer.debug("no remote systems found");
					return;
				}
				IBISProperty remoteSystems = getObjectProperties.get("RemoteSystems");
				if(!(remoteSystems instanceof ListProperty))
					throw new VelnonexException("Illegal property type of RemoteSystems"); 
				for(IBISProperty remoteSystem : ((ListProperty) remoteSystems).getListValue()) {
					if(!(remoteSystem instanceof MapProperty))
						throw new VelnonexException("Illegal property type of RemoteSystems");
					remoteSystemsList.add(new RemoteSystem(
							((MapProperty)remoteSystem).getStringPropertyValue("url", null),
							((MapProperty)remoteSystem).getStringPropertyValue("login", null),
							((MapProperty)remoteSystem).getStringPropertyValue("password", null), null));
				}
				
				// if no remote system is provided, silent return
				if(remoteSystemsList.isEmpty()) {
					Tracer.debug("no remote systems found");
					return;
				}
				// Deployment exports the entries listed under Names and uploads them with the
				// Replace flag; TestDeployment only asks each remote system to run
				// TestLocalDeployment.
				if(!"TestDeployment".equals(request.getName()))
					deploy(remoteSystemsList, (StringListProperty) getObjectProperties.get("Names"), getObjectProperties.getBoolProperty("Replace"));
				else
					testDeployment(getObjectProperties, remoteSystemsList);
				
			} else if("TestLocalDeployment".equals(request.getName())) {
				testLocalDeployment();
			} else if("Rename".equals(request.getName())) {
				IBISPropertyHandler ph = new IBISPropertyHandler(request);
				IBISProperty oldName = ph.get("oldName");
				IBISProperty newName = ph.get("newName");
				
				// A plain string newName goes through the full rename of registry, allocations and
				// workflows. A map newName is read as translatable text, and only its
				// default-language text reaches the workflow-engine rename.
				if(oldName instanceof StringProperty && newName instanceof StringProperty) {
					renameMetadata(oldName.getStringValue(), newName.getStringValue());
				} else if(oldName instanceof StringProperty && newName instanceof MapProperty) {
					TranslatableText newTT = new TranslatableText((MapProperty)newName);
					Map<String,String> renames = new HashMap<String, String>(1);
					renames.put(oldName.getStringValue(), newTT.getDefaultLanguageText());
					renameMetadata(renames);
				} else {
					throw new VelnonexException("Missing or invalid arguments.");
				}
			} else if("Renames".equals(request.getName())) {
				IBISPropertyHandler ph = new IBISPropertyHandler(request);
				Map<String,String> m = new HashMap<String, String>(ph.size());

				// In Renames each property's name is the old name, and its map value is the
				// translatable new name.
				for(IBISProperty p : ph.getPropertyList())
					m.put(p.getName(), new TranslatableText((MapProperty)p).getDefaultLanguageText());
				renameMetadata(m);
			} else if("Delete".equals(request.getName())) {
				// single delete is a no-op
			} else if("Deletes".equals(request.getName())) {
				IBISPropertyHandler ph = new IBISPropertyHandler(request);
				List<TranslatableText> deletes = new ArrayList<TranslatableText>(ph.size());
				// Each Deletes property must be a map; any other type fails the cast and surfaces
				// through the wrapping catch.
				for(IBISProperty p : ph.getPropertyList())
					deletes.add(new TranslatableText((MapProperty)p));
				deleteMetadata(deletes);
			} else
				throw new VelnonexException("Unknown operation: " + request.getName());
		} catch (VelnonexException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new VelnonexException("", t);
		} 
		
	}

	private void deleteMetadata(List<TranslatableText> tts) throws VelnonexException { 
		
		// A null list is rejected; an empty list just produces an empty report.
		if(tts == null)
			throw new VelnonexException("Missing or invalid arguments.");
		WizardProtocol report = new WizardProtocol();
		report.setReportType("ReportMetadata.Deprecate");
		
		// Each entry is deprecated by the workflow engine, which adds its results to the shared
		// report; the report is asked to throw only after the loop.
		for(TranslatableText tt : tts) {
			this.c.getWorkflowEngine().deprecateMetadata(this.user, report, tt, this.suUser,this.clientUID);
		
		}
		
		report.throwException();
	}

	private void renameMetadata(Map<String,String> renames) throws VelnonexException { 
		
		if(Tracer.isDebugEnabled())
			Tracer.debug("renameMetadata size: " + renames.size());
		
		WizardProtocol report = new WizardProtocol();
		report.setReportType("ReportMetadata.Rename");
		
		// Only the workflow engine renames here; registry and allocations are left as they are.
		for(Map.Entry<String, String> rename : renames.entrySet()) {
			this.c.getWorkflowEngine().renameMetadata(this.user, report, rename.getKey(), rename.getValue(), this.suUser,this.clientUID);
		}
		
		report.throwException();
	}
	
	private void renameMetadata(String oldName, String newName) throws VelnonexException { 
		
		// A blank new name is rejected, and an unchanged name returns at once, before anything is
		// read or written.
		if(!StringUtil.isSet(newName))
			throw new VelnonexException("Illegal value for name: " + newName);
		
		if(newName.equals(oldName))
			return;
		
		// rename registry
		MapProperty registry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		
		IBISProperty oldProperty = registry.get(oldName);
		// Both checks run before any change, so a missing source or an already taken target leaves
		// the registry untouched.
		if(oldProperty == null)
			throw new VelnonexException("Metadata not found: " + oldName);
		if(registry.containsProperty(newName))
			throw new VelnonexException("Metadata already exist: " + newName);
		
		// The old entry is copied under the new name and swapped in. The registry is then saved
		// under a key built from clientUID and audited before allocations are touched.
		IBISProperty newProperty = oldProperty.copy(newName);
		
		registry.removeProperty(oldName);
		registry.setProperty(newProperty);
		
		this.c.setIBISProperty(this.suUser, this.user, "IBISProperty###" + this.clientUID, registry.toElement().asXML());
		this.c.getLoggerInstance().logsDAO.insertAuditLog(
				"ReportMetadata.Rename", 
				"Metadata Registry",
				System.currentTimeMillis(), true, null,this.user,this.suUser);
		
		// rename allocations
		
		MapProperty categories = ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault);
		
		boolean allocationsModified = false;
		// Each category is a list of names, and the renamed entry keeps its position: [a, old, b]
		// gives index 1 and becomes [a, new, b].
		for (IBISProperty category : categories.getPropertyArray()) {
			ListProperty catList = (ListProperty)category;
			if(catList.containsProperty(oldName)) {
				allocationsModified = true;
				int index = catList.getIndex(oldName);
				catList.removeProperty(oldName);
				catList.addProperty(index, new StringProperty(newProperty.getName(), ""));
			}
		}
		
		// Allocations are saved and audited only when some category actually contained the old
		// name.
		if(allocationsModified) {
			this.c.setIBISProperty(this.suUser, this.user, "IBISProperty###" + this.clientUID, categories.toElement().asXML());
			this.c.getLoggerInstance().logsDAO.insertAuditLog(
					"ReportMetadata.Rename", 
					"Metadata Allocations",
					System.currentTimeMillis(), true, null,this.user,this.suUser);
		}
		
		WizardProtocol report = new WizardProtocol();
		report.setReportType("ReportMetadata.Rename");
		// Last, the workflow engine renames references to the metadata.
		this.c.getWorkflowEngine().renameMetadata(this.user, report, oldName, newProperty.getName(), this.suUser,this.clientUID);
	}

	/**
	 * Reads a zip in the exportRegistry format. Its comment must parse as ZipInfo with version 6.0
	 * or later, so an archive stamped 5.x is rejected. Replace clears the registry and replaces
	 * allocations instead of merging them; Deployment only changes the report type and the audit
	 * names.
	 */
	public void importRegistry(InputStream importFile, IBISPropertyHandler importProperties) throws VelnonexException, IOException {
		ZipFile zipFile = null;
		try {
			
			zipFile = new ZipFile(new StreamReadOnlyFile(importFile), StandardCharsets.UTF_8);
			if(Tracer.isDebugEnabled())
				Tracer.debug("Info: " + zipFile.getComment());
			
			ZipInfo info = new ZipInfo(new StringReader(zipFile.getComment()));
			
			if(info.getVersion().isSmallerThan(IBISVersion.valueOf("6.0")))
				throw new VelnonexException("Unsupported version: " + info.getVersion());
			
			boolean replace = importProperties.getBoolProperty("Replace");
			
			boolean deployment = importProperties.getBoolProperty("Deployment");
			if(Tracer.isDebugEnabled())
				Tracer.debug("Import is deployment: " + deployment);
			
			WizardProtocol importReport = new WizardProtocol();
			if(deployment)
				importReport.setReportType("DeployReportType.Metadata");
			else
				importReport.setReportType("ImportReportType.Metadata");
				
			// import metadata registry
			InputStream is = zipFile.getInputStream("MetadataRegistry.xml");
			// An absent entry yields a null stream, and that part of the import is skipped.
			if(is != null) {
				Tracer.debug("Import registry...");
				IBISPropertyHandler importRegistry = new IBISPropertyHandler(is);
				MapProperty registry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
				if(replace) {
					registry.clear();
					importReport.addInfoToReport("ReportMetadata.RegistryCleared");
				}
				// Every imported entry overwrites any entry of the same name. The report records
				// Modified for existing names and Created for new ones, decided before setProperty
				// runs.
				for(IBISProperty p : importRegistry.getPropertyList()) {
					if(Tracer.isDebugEnabled()) Tracer.debug("Replace property: " + p.getName());
					WizardProtocolResult result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_INFORMATION);
					if(registry.containsProperty(p.getName())) {
						result.setDescription("ReportMetadata.Modified", new String[] { p.getName() });
					} else {
						result.setDescription("ReportMetadata.Created", new String[] { p.getName() });
					}
					registry.setProperty(p);
					importReport.addResult(result);
				}
				
				this.c.setIBISProperty(this.suUser, this.user, "IBISProperty###" + this.clientUID, registry.toElement().asXML());
				String auditString = deployment ? "AuditLogMetadataDeployRegistry" : "AuditLogMetadataImportRegistry";
				this.c.getLoggerInstance().logsDAO.insertAuditLog(
						auditString, 
						"Metadata Registry",
						System.currentTimeMillis(), true, null,this.user,this.suUser);
			}
			
			// import metadata allocations
			is = zipFile.getInputStream("MetadataAllocations.xml");
			if(is != null) {
				Tracer.debug("Import allocations...");
				IBISPropertyHandler importCategories = new IBISPropertyHandler(is);
				MapProperty categories = ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault);
				// Allocations are merged in memory, then the whole map is saved and audited.
				mergeAllocations(categories, importCategories.toMapProperty(), replace);
				
				this.c.setIBISProperty(this.suUser, this.user, "IBISProperty###" + this.clientUID, categories.toElement().asXML());
				String auditString = deployment ? "AuditLogMetadataDeployAllocations" : "AuditLogMetadataImportAllocations";
				this.c.getLoggerInstance().logsDAO.insertAuditLog(
						auditString, 
						"Metadata Allocations",
						System.currentTimeMillis(), true, null,this.user,this.suUser);
			}
			
			importReport.throwException();
		} catch (VelnonexException ex) {
			throw ex;
		} catch (Throwable ex) {
			Tracer.debug(ex);
			throw new IllegalArgumentException("Illegal file format.");
		} finally {
			if(zipFile != null) {
				// Errors on close are swallowed, so they never hide the outcome of the import.
				try {zipFile.close();} catch (Throwable e) {}
			}
		}
	}


	/**
	 * Merge potentially modified allocations into current server allocations.
	 * @param categories current server allocations
	 * @param importCategories imported allocations
	 * @param replace replace all categories or add allocations to existing categories
	 */
	static void mergeAllocations(MapProperty categories, MapProperty importCategories, boolean replace) {
		// Example: current {A:[x,y], B:[z]}, import {A:[y,w], C:[q]}. Without replace, A becomes
		// [x,y,w] because y is removed and appended again, B stays and C is added. With replace, B
		// is removed, A becomes [y,w] and C is added.
		for(IBISProperty category : categories.getPropertyArray()) {
			if(!importCategories.containsProperty(category.getName())) {
				if(replace) {
					if(Tracer.isDebugEnabled()) Tracer.debug("Remove category: " + category.getName());
					categories.removeProperty(category);
				}
			} else {
				ListProperty importCategory = (ListProperty)importCategories.get(category.getName());
				if(replace) ((ListProperty)category).clear();
				for(IBISProperty importAllocation : importCategory.getListValue()) {
					((ListProperty)category).removeProperty(importAllocation.getName());
					((ListProperty)category).addProperty(importAllocation);
				}
			}
		}
		// Categories present only in the import are added whole, in both modes.
		for(IBISProperty importCategory : importCategories.getPropertyArray()) {
			if(!categories.containsProperty(importCategory.getName()))
				categories.setProperty(importCategory);
		}
	}
	
	/**
	 * Builds the zip from copy() results of the registry and allocations. A null or empty
	 * exportNames keeps every entry. Otherwise, registry entries and allocations whose names are
	 * not listed are dropped, while the categories themselves stay even if emptied.
	 */
	public File exportRegistry(List<String> exportNames) throws VelnonexException {
		IBISPropertyHandler registry = new IBISPropertyHandler(ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault).copy());
		registry.setRootTagName(ServerConfiguration.MetadataRegistryDefault.getName());
		if(exportNames != null && !exportNames.isEmpty()) {
			for(String name : registry.getPropertyNames()) {
				if(!exportNames.contains(name))
					registry.removeProperty(name);
			}
		}
		IBISPropertyHandler alloc = new IBISPropertyHandler(ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault).copy());
		alloc.setRootTagName(ServerConfiguration.MetadataAllocationsDefault.getName());
		if(exportNames != null && !exportNames.isEmpty()) {
			for(IBISProperty p : alloc.getPropertyList()) {
				if(!(p instanceof ListProperty))
					continue;
				for(IBISProperty allocation : ((ListProperty)p).getPropertyArray()) {
					if(!exportNames.contains(allocation.getName()))
						((ListProperty)p).removeProperty(allocation.getName());
				}
			}
		}
		
		OutputStream os = null;
		try {
			// The file gets a unique name in the temp directory and is deleted on JVM exit; the
			// caller uses it until then.
			File exportFile = new File(IBISController.getIBISTempDirectory(), Misc.guid() +".metadata.export.zip");
			exportFile.deleteOnExit();
			ZipInfo info = new ZipInfo();
			// The version written here is the minimum that importRegistry accepts.
			info.setVersion(IBISVersion.valueOf("6.0"));
			info.setDate(new Date());
			info.setType("MetadataExport");
			info.setUser(StringUtil.isSet(this.suUser) ? this.suUser : this.user);
			os = new FileOutputStream(exportFile);
			ZipOutputStream zos = new ZipOutputStream(os, StandardCharsets.UTF_8);
			// The ZipInfo text goes into the archive comment, where importRegistry reads it back.
			zos.setComment(info.toString());
			if(registry != null) {
				ZipEntry entry = new ZipEntry("MetadataRegistry.xml");
				zos.putNextEntry(entry);
				IBISPluginStreamUtils.readStream(registry.getInputStream(), zos);
				zos.closeEntry();
			}
			if(alloc != null) {
				ZipEntry entry = new ZipEntry("MetadataAllocations.xml");
				zos.putNextEntry(entry);
				IBISPluginStreamUtils.readStream(alloc.getInputStream(), zos);
				zos.closeEntry();
			}
			// Closing the zip stream finishes the archive before the file is returned; the finally
			// block also closes os, which covers failures that happen before this point.
			zos.close();
			return exportFile;
		} catch (Exception ex) {
			Tracer.error(ex);
			throw new VelnonexException("", ex);
		} finally {
			IBISPluginStreamUtils.close(os);
		}
	}

	/**
	 * Each remote system gets a copy of the request, renamed to TestLocalDeployment and without
	 * RemoteSystems, sent as a Metadata getObject after logging in with that system's login.
	 * Failures are collected per system, so every system is tried, and are then combined into one
	 * exception with one line per system.
	 */
	private void testDeployment(IBISPropertyHandler getObjectProperties, List<RemoteSystem> remoteSystems) throws Exception {
		
		Map<RemoteSystem, Throwable> errors = new HashMap<RemoteSystem, Throwable>();
		
		for(RemoteSystem rs : remoteSystems) {
			try {
				I_IBISClientInterface remoteClient = new IBISSoapClient(rs.getUrl(), (String) null);
				remoteClient.loginUser(rs.getLogin(), rs.getPassword());
				IBISPropertyHandler properties = getObjectProperties.copy();
				properties.setRootTagName("TestLocalDeployment");
				properties.removeProperty("RemoteSystems");
				remoteClient.getObject(rs.getLogin(), "Metadata", properties.saveToString());
				remoteClient.logoutUser(rs.getLogin());
			} catch (Throwable t) {
				errors.put(rs, t);
			}
		}
		
		if(errors.size() != 0) {
			StringBuilder errorMessage = new StringBuilder();
			for(RemoteSystem rs : errors.keySet()) {
				Throwable t = errors.get(rs);
				if(Tracer.isDebugEnabled()) Tracer.debug(t);
				String msg = IBISUtilsHandler.getErrorLangString("Metadata.TestDeploymentFailed", rs.getUrl(), rs.getLogin());
				errorMessage.append(msg).append(t.getMessage()).append("\r\n");
			}
			throw new VelnonexException(errorMessage.toString());
		}
	}

	private void testLocalDeployment() throws Exception {
	}
	
	/**
	 * The export file is built once and uploaded to each remote system as a MetadataImport with
	 * Replace and Deployment set, which the remote importRegistry reads.
	 */
	private void deploy(List<RemoteSystem> remoteSystems, List<String> deployNames, boolean replace) throws Exception {
		// file export to deploy zip-file
		File exportFile = exportRegistry(deployNames);
		
		Map<RemoteSystem, Throwable> errors = new HashMap<RemoteSystem, Throwable>();
		
		for(RemoteSystem rs : remoteSystems) {
			try {
				I_IBISClientInterface remoteClient = new IBISSoapClient(rs.getUrl(), (String) null);
				remoteClient.loginUser(rs.getLogin(), rs.getPassword());
				IBISPropertyHandler properties = new IBISPropertyHandler();
				properties.setProperty("Replace", replace);
				properties.setProperty("Deployment", true);
				MultipartUploadThread t = new MultipartUploadThread(remoteClient, this.user, this.clientUID, properties.saveToString(), "MetadataImport");
				t.setInputFile(exportFile);
				t.start();
				// join waits for the upload to finish so its exception can be read; an upload
				// failure is rethrown and recorded for that system only.
				t.join();
				Exception ex = t.getException();
				if(ex != null)
					throw ex;
				
			} catch (Throwable t) {
				errors.put(rs, t);
			}
		}
		
		// All failures are reported together; each line gives the localized message for the
		// system's url and login, followed by the cause's message.
		if(errors.size() != 0) {
			StringBuilder errorMessage = new StringBuilder();
			for(RemoteSystem rs : errors.keySet()) {
				Throwable t = errors.get(rs);
				if(Tracer.isDebugEnabled()) Tracer.debug(t);
				String msg = IBISUtilsHandler.getErrorLangString("Metadata.DeploymentFailed", rs.getUrl(), rs.getLogin());
				errorMessage.append(msg).append(t.getMessage()).append("\r\n");
			}
			throw new VelnonexException(errorMessage.toString());
		}
	}

	public void moduleLinkChange(String oldName, String newName) {
		// No renaming for metadata
	}
	
	public void workflowLinkChange(String oldName, String newName) {
		// No renaming for metadata
	}
	
}
