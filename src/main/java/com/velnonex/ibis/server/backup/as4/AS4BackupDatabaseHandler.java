/*
 * Backs up rows of IBIS_AS4_MSG_STATUS and IBIS_AS4_MSG_CONTENT into a zip, keeping only messages
 * whose CPA ids are referenced by "AS4 Connector" modules. Data flows from modules, to their XML
 * repository references, to the partner agreements parsed from those files, to CPA ids, to message
 * ids queried from the status table, and finally to one AS4TableBackup per table that is not
 * excluded. The inherited connection and execCtx are shared by every step, and both public backup
 * methods close the connection on exit, so a second call on the same instance would run against a
 * closed connection. The lookup helpers log failures and return empty or partial collections, so a
 * lookup failure shrinks the backup instead of aborting it. Only table-writing errors and
 * exceptions that reach the public methods honour the fail-on-error setting.
 */
package com.velnonex.ibis.server.backup.as4;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.ServerSideRepositoryAccess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.jentrata.ebms.cpa.PartnerAgreement;
import org.jentrata.ebms.cpa.PartnerAgreements;

public class AS4BackupDatabaseHandler extends AbstractAS4DatabaseHandler {

	/**
	 * The tracer is registered under the Migration class, so this handler's output appears in that
	 * logging category.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	/**
	 * This prefix is followed by the exception text, in both the thrown VelnonexException and the
	 * message appended to the settings.
	 */
	public static final String COULD_NOT_BACKUP_AS_4_DATABASE_EXCEPTION_WAS = "Could not backup as4 database. Exception was: ";
	public static final String TABLE_IS_BACKED_UP = " table is backed up";
	public static final String TABLE_IS_EXCLUDED = " table is excluded";
	
	/**
	 * Supplies the offline flag, the excluded-table set, the AS4-included flag, the fail-on-error
	 * flag and the sink for collected error messages.
	 */
	private final ArchiveSettings archiveSettings;
	
	public AS4BackupDatabaseHandler(ExecutionContext execCtx, ArchiveSettings archiveSettings) throws VelnonexException {
		super(execCtx);
		this.archiveSettings = archiveSettings;
	}

	/**
	 * With fail-on-error set, any exception from the steps is rethrown as a VelnonexException
	 * carrying the exception's toString(). Otherwise only its message is appended to
	 * archiveSettings and the method returns normally. An SQLException from closing the connection
	 * still propagates.
	 */
	public void doSystemBackup(ZipOutputStream out) throws VelnonexException, SQLException {
		Tracer.debug("Starting backup of as4 table entries");
		try {
			boolean isOfflineBackup = archiveSettings.isOfflineBackup();
			Tracer.debug("Is offline system backup : " + isOfflineBackup );
			// updateExcludedTablesForAS4 may add the two AS4 table names to this same set, so the
			// set must accept additions.
			Set<String> tablesToBeExcluded = archiveSettings.getTablesToBeExcluded();
			Tracer.debug("Tables count to be excluded during system offline backup : "+tablesToBeExcluded.size());
			boolean as4DataIncluded = archiveSettings.isAS4DataIncluded();
			Tracer.debug("Is As4 tables included in system backup connector module : "+as4DataIncluded);
			updateExcludedTablesForAS4(isOfflineBackup, tablesToBeExcluded, as4DataIncluded);
			Tracer.debug("Is As4 tables excluded in system backup connector module : "+as4DataIncluded);
			// A system backup takes the AS4 modules of every user and group, with no per-user
			// filter.
			List<GlobalModuleData> as4ModuleList = getAS4ModuleListForAdmin();
			Tracer.debug("As4 modules count "+as4ModuleList.size());
			Set<String> cpaIdList = getCpaIdList(as4ModuleList);
			Tracer.debug("Cpa Id count referred in AS4 modules "+cpaIdList.size());
			// An empty CPA set skips the loop in getMessageIdsForCPA and yields an empty message
			// id set.
			Set<String> messageIdList = getMessageIdsForCPA(cpaIdList);
			Tracer.debug("Message Id count referred in CPA Ids "+messageIdList.size());
			// Writes each of the two AS4 tables that is not in the exclusion set, filtering both
			// by these message ids.
			excludeAS4TablesForSystem(out, tablesToBeExcluded, messageIdList);
		} catch (Exception e) {
			if (archiveSettings.isFailOnError()) {
				throw new VelnonexException(COULD_NOT_BACKUP_AS_4_DATABASE_EXCEPTION_WAS + e);
			} else {
				archiveSettings.appendErrorMessage(COULD_NOT_BACKUP_AS_4_DATABASE_EXCEPTION_WAS + e.getMessage());
			}
		} finally {
			connection.close();
		}
		Tracer.debug("Backup of as4 table entries done");
	}

	
	/**
	 * For example, included=false and offline=false adds both table names. If either flag is true,
	 * the set is left unchanged, so an offline backup relies on the excluded set exactly as
	 * configured.
	 */
	private void updateExcludedTablesForAS4(boolean isOfflineBackup, Set<String> tablesToBeExcluded, boolean as4DataIncluded) {
		if (!as4DataIncluded && !isOfflineBackup) {
			tablesToBeExcluded.add("IBIS_AS4_MSG_STATUS");
			tablesToBeExcluded.add("IBIS_AS4_MSG_CONTENT");
			Tracer.debug("Updating excluded table set with AS4 related table.");
		}
	}
	
	/**
	 * The status table is written before the content table, and each table is checked against the
	 * exclusion set on its own.
	 */
	private void excludeAS4TablesForSystem(ZipOutputStream out, Set<String> tablesToBeExcluded, Set<String> messageIdList)
			throws XMLStreamException, IOException, SQLException {
		if (!tablesToBeExcluded.contains("IBIS_AS4_MSG_STATUS")) {
			this.backupTableForSystem("IBIS_AS4_MSG_STATUS", out, messageIdList);
			Tracer.info("IBIS_AS4_MSG_STATUS"+TABLE_IS_BACKED_UP);
		} else
			Tracer.info("IBIS_AS4_MSG_STATUS"+TABLE_IS_EXCLUDED);
		if (!tablesToBeExcluded.contains("IBIS_AS4_MSG_CONTENT")) {
			this.backupTableForSystem("IBIS_AS4_MSG_CONTENT", out, messageIdList);
			Tracer.info("IBIS_AS4_MSG_CONTENT"+TABLE_IS_BACKED_UP);
		} else
			Tracer.info("IBIS_AS4_MSG_CONTENT"+TABLE_IS_EXCLUDED);
		
	}

	/**
	 * The users are processed one at a time. Because doUserWiseBackup wraps every failure, the
	 * first failing user ends the loop: the remaining users are skipped, and the error is either
	 * rethrown or recorded according to fail-on-error. An empty set writes nothing but still
	 * closes the connection.
	 */
	public void doUserBackup(ZipOutputStream out, Set<String> users) throws VelnonexException, SQLException {
		Tracer.debug("Starting backup of as4 table entries");
		try {
			Iterator<String> iterator = users.iterator();
			while (iterator.hasNext()) {
				String user = iterator.next();
				doUserWiseBackup(user, out, archiveSettings);
			}
		} catch (Exception e) {
			if (archiveSettings.isFailOnError()) {
				throw new VelnonexException(COULD_NOT_BACKUP_AS_4_DATABASE_EXCEPTION_WAS + e);
			} else {
				archiveSettings.appendErrorMessage(COULD_NOT_BACKUP_AS_4_DATABASE_EXCEPTION_WAS + e.getMessage());
			}
		} finally {
			connection.close();
		}
		Tracer.debug("Backup of as4 table entries done");
	}
	
	

	/**
	 * Every failure is wrapped as an VelnonexException, leaving doUserBackup to decide between
	 * aborting and recording the error.
	 */
	private void doUserWiseBackup(String user, ZipOutputStream out, ArchiveSettings arcSettings) throws VelnonexException, SQLException {
		try {
			boolean isOfflineBackup = arcSettings.isOfflineBackup();
			Tracer.debug("Is offline user backup : " + isOfflineBackup );
			Set<String> tablesToBeExcluded = arcSettings.getTablesToBeExcluded();
			Tracer.debug("Tables count to be excluded during offline user backup : "+tablesToBeExcluded.size());
			boolean isAS4TablesExcluded = arcSettings.isAS4DataIncluded();
			Tracer.debug("Is As4 tables excluded in user backup connector module : "+isAS4TablesExcluded);
			updateExcludedTablesForAS4(isOfflineBackup, tablesToBeExcluded, isAS4TablesExcluded);
			// Only modules whose getUser() exactly equals this user name are kept, so a module
			// without an owner is skipped.
			List<GlobalModuleData> as4ModuleList = getAS4ModuleListForUser(user);
			Tracer.debug("As4 modules count "+as4ModuleList.size());
			Set<String> cpaIdList = getCpaIdList(as4ModuleList);
			Tracer.debug("Cpa Id count referred in AS4 modules "+cpaIdList.size());
			Set<String> messageIdList = getMessageIdsForCPA(cpaIdList);
			Tracer.debug("Message Id count referred in CPA Ids "+messageIdList.size());
			// Per-user entries go under "__AS4/<user>/<table>", so several users can share one zip
			// without their names colliding.
			excludeAS4TablesForUser(user, out, tablesToBeExcluded, messageIdList);
		} catch (Exception e) {
			throw new VelnonexException(COULD_NOT_BACKUP_AS_4_DATABASE_EXCEPTION_WAS + e);
		}
	}

	private void excludeAS4TablesForUser(String user, ZipOutputStream out, Set<String> tablesToBeExcluded,
			Set<String> messageIdList) throws XMLStreamException, IOException, SQLException {
		if (!tablesToBeExcluded.contains("IBIS_AS4_MSG_STATUS")) {
			this.backupTableForUser("IBIS_AS4_MSG_STATUS", out,messageIdList,user);
			Tracer.info("IBIS_AS4_MSG_STATUS"+TABLE_IS_BACKED_UP);
		} else
			Tracer.info("IBIS_AS4_MSG_STATUS"+TABLE_IS_EXCLUDED);
		if (!tablesToBeExcluded.contains("IBIS_AS4_MSG_CONTENT")) {
			this.backupTableForUser("IBIS_AS4_MSG_CONTENT", out, messageIdList,user);
			Tracer.info("IBIS_AS4_MSG_CONTENT"+TABLE_IS_BACKED_UP);
		} else
			Tracer.info("IBIS_AS4_MSG_CONTENT"+TABLE_IS_EXCLUDED);
	}
	
	/**
	 * Entries go under "__AS4/<table>". Unless fail-on-error is set, errors for one table are
	 * logged and swallowed, so the other table is still attempted.
	 */
	private void backupTableForSystem(String tableName, ZipOutputStream out,Set<String> messageIdList) throws XMLStreamException, IOException, SQLException  {
		
		try {
			// For example, IBIS_AS4_MSG_STATUS becomes the base name "__AS4/IBIS_AS4_MSG_STATUS".
			String baseName = AS4FileConstants.BACKUP_AS4_DIRECTORY_NAME+"/" + tableName;
			// A new AS4TableBackup is built for each table, and all of them share the same zip
			// stream, connection and settings.
			new AS4TableBackup(out, connection, baseName, archiveSettings).backup(tableName,messageIdList);
		} catch (Exception e) {
			Tracer.error("Error in getting backupTableForSystem. TableName =" + tableName, e);
			if (archiveSettings.isFailOnError()) {
				throw new IOException("Error in getting backupTableForSystem. TableName =" + tableName, e);
			}
		}
	}
	
	/**
	 * For example, user "u1" and table IBIS_AS4_MSG_CONTENT give the base name
	 * "__AS4/u1/IBIS_AS4_MSG_CONTENT". With fail-on-error set, a failure becomes an IOException,
	 * which doUserWiseBackup then wraps again.
	 */
	private void backupTableForUser(String tableName, ZipOutputStream out, Set<String> messageIdList, String user) throws XMLStreamException, IOException, SQLException  {
		
		try {
			String baseName = AS4FileConstants.BACKUP_AS4_DIRECTORY_NAME+ "/"+user +"/"+ tableName;
			new AS4TableBackup(out, connection, baseName, archiveSettings).backup(tableName,messageIdList);
		} catch (Exception e) {
			Tracer.error("Error in getting backupTableForUser. TableName =" + tableName, e);
			if (archiveSettings.isFailOnError()) {
				throw new IOException("Error in getting backupTableForUser. TableName =" + tableName, e);
			}
		}
	}
	
	
	
	/**
	 * Every call reloads the modules of all users and groups before filtering, so a backup of N
	 * users loads the full module list N times.
	 */
	private List<GlobalModuleData> getAS4ModuleListForUser(String user) {
		
		Tracer.debug("Entering getAS4ModuleListForUser");
		List<GlobalModuleData> as4ModulesList = getAS4ModuleList();
		List<GlobalModuleData> filteredList = new ArrayList<GlobalModuleData>();
		for (GlobalModuleData as4Module : as4ModulesList) {
			if(user.equals( as4Module.getUser()))
				filteredList.add(as4Module);
		}
		return  filteredList;
	}
	

	/**
	 * The admin path returns the unfiltered list of modules across all users and groups.
	 */
	private List<GlobalModuleData> getAS4ModuleListForAdmin() {

		return getAS4ModuleList();
		
	}
	
	/**
	 * Collects the modules whose plugin name equals "AS4 Connector" exactly, across all users and
	 * groups. Duplicates are not removed here; getCpaIdList's HashSet later collapses any repeated
	 * CPA ids.
	 */
	private List<GlobalModuleData> getAS4ModuleList() {
		
		Tracer.debug("Entering getAS4ModuleList");
		List<GlobalModuleData> as4ModulesList = new ArrayList<GlobalModuleData>();
		try {
			ModelDataFacade dataFacade = execCtx.getDataFacade().getModelDataFacade();
			Collection<IBISUserEntity> usersAndGroups = getIbisUserEntities();
			for (IBISUserEntity userEntity : usersAndGroups) {
				for (GlobalModuleData module : dataFacade
						.getModulesForUser(userEntity.getUserName())) {
					String pluginName = module.getPluginName();
					// A null plugin name throws here. The catch below then returns the modules
					// gathered so far, which is a partial list.
					if (pluginName.equals("AS4 Connector")) {
						as4ModulesList.add(module);
					}
				}
			}
		} catch (Exception e) {
			Tracer.error("Could not get as4 module list. Exception was: ", e);
		}
		return as4ModulesList;
	}
	
	
	/**
	 * Returns the users followed by the groups. If either lookup fails, it returns an empty list,
	 * which leads to no modules, no CPA ids and no AS4 rows in the backup.
	 */
	private Collection<IBISUserEntity> getIbisUserEntities() {

		try {
			Tracer.debug("Entering getIbisUserEntities");
			UserDataFacade userDataFacade = execCtx.getDataFacade().getUserDataFacade();
			Collection<IBISUserEntity> usersAndGroups = userDataFacade.getUsers();
			// This adds into the collection returned by getUsers(). If that collection rejects
			// additions, the exception is caught and the method returns the empty list.
			usersAndGroups.addAll(userDataFacade.getUserGroups());
			Tracer.debug("Exiting getIbisUserEntities - "+usersAndGroups);
			return usersAndGroups;
		} catch (Exception e) {
			Tracer.error("Error with getIbisUserEntities.", e);
		}
		return Collections.emptyList();
	}
	
	
	/**
	 * Returns the union of the CPA ids found in every XML reference of every module. An exception
	 * ends the whole scan, so the ids already gathered are returned and the remaining modules are
	 * skipped.
	 */
	protected Set<String> getCpaIdList(List<GlobalModuleData> as4ModuleList) {

		Tracer.debug("Entering getCpaIdList");
		Set<String> cpaIdList = new HashSet<String>();
		try {
			for (GlobalModuleData moduleData : as4ModuleList) {
				Tracer.debug("ModuleData Name - "+moduleData.getModuleNameObject().getName());
				for (RepositoryReferenceInfo reference : getRepositoryReferences(moduleData)) {
					// References whose type is not XML are skipped without being read.
					if(AS4BackupRestoreUtils.isXmlFile(reference)){
						List<String> cpaIds = getCpaIdsFromReferencedFile(reference.getRepositoryObjectPath(), moduleData.getModuleNameObject().getName());
						Tracer.debug("cpaIds - "+cpaIds);
						Tracer.debug("cpaIds size - "+cpaIds.size());
						cpaIdList.addAll(cpaIds);
					}
				}
			}
		} catch (Exception e) {
			Tracer.error("Error with getCpaIdList.", e);
		}
		return cpaIdList;
	}

	
	/**
	 * Collects every reference inside the module using the ALL filter. If the finder fails
	 * partway, whatever it had added is returned.
	 */
	private ArrayList<RepositoryReferenceInfo> getRepositoryReferences(GlobalModuleData moduleData) {
		
		Tracer.debug("Entering getRepositoryReferences - "+moduleData.getModuleNameObject().getName());
		ArrayList<RepositoryReferenceInfo> resultList = new ArrayList<RepositoryReferenceInfo>();
		try {
			FinderContext finderContext = new FinderContext(null, null);
			ServerSideInsideModuleDataFinder finder = new ServerSideInsideModuleDataFinder(finderContext, moduleData);
			finder.findReferences(RepositoryReferenceFinder.Filter.ALL, resultList);
		} catch (Exception e) {
			Tracer.error("Error in getRepositoryReferences", e);
		}
		Tracer.debug("Exiting getRepositoryReferences with references size - "+resultList.size());
		return resultList;
	}

	/**
	 * A missing repository node produces a warning and no ids. An IOException propagates instead
	 * and ends getCpaIdList's scan.
	 */
	private List<String> getCpaIdsFromReferencedFile(String reference, String moduleName) throws IOException {

		Tracer.debug("getCpaIdsFromReferencedFile - "+reference+"-"+moduleName);
		try {
			String agreementsAsString = getFileContent(reference);
			return pickCpaIdsFrom(agreementsAsString);
		} catch (RepositoryException e) {
			Tracer.warn("Error on AS4 message store backup: could not find referenced CPA file for module "
					+ AS4BackupRestoreUtils.quoted(moduleName)
					+ " at "
					+ AS4BackupRestoreUtils.quoted(reference) + "! Omitting database backup of all containing partner agreements.");
			return Collections.emptyList();
		}
	}
	
	private String getFileContent(String reference) throws RepositoryException, IOException {
		
		Tracer.debug("getFileContent - "+reference);
		IBISNode node = execCtx.getWorkspaceHandler().getIBISNodeByPath(reference);
		InputStream inputStream = node.getIBISContentStream();
		// The content is decoded with the JVM's default charset.
		return IOUtils.toString(inputStream, Charset.defaultCharset());
	}

	/**
	 * The text is parsed as partner agreements and each agreement's id is taken in order. A parse
	 * failure returns the ids collected so far, which may be none.
	 */
	private List<String> pickCpaIdsFrom(String agreementsAsString) {

		Tracer.debug("Entering pickCpaIdsFrom - "+agreementsAsString);
		List<String> cpaIdList = new ArrayList<String>();
		try {			
			CpaUtils cpaUtils = new CpaUtils(ServerSideRepositoryAccess.getInstance("root"));
			PartnerAgreements agreements = cpaUtils.xmlToAgreement(agreementsAsString);
			for (PartnerAgreement agreement : agreements.getPartnerAgreements()) {
					cpaIdList.add(agreement.getId());
			}
		} catch (Exception e) {
			Tracer.error("Error in getting pickCpaIdsFrom. ", e);
		}
		Tracer.debug("Exiting pickCpaIdsFrom - "+cpaIdList);
		return cpaIdList;
	}
	
	
	/**
	 * One prepared statement is reused with its parameter rebound for each CPA id, and every
	 * result set is closed per iteration. For example, CPA A has messages m1 and m2 and CPA B has
	 * m2, giving {m1, m2}. On error, the ids gathered so far are returned.
	 */
	private Set<String> getMessageIdsForCPA(Set<String> cpaList) {

		Tracer.debug("Entering getMessageIdsForCPA -"+cpaList);
		Set<String> messageIdList = new HashSet<String>();
		final String sql = "SELECT message_id FROM IBIS_AS4_MSG_STATUS WHERE cpa_id = ?";
		try (final PreparedStatement statement = connection.prepareStatement(sql)) {
			for (String cpa : cpaList) {
				Tracer.debug("Getting mesages for the cpa "+cpa);
				statement.setString(1, cpa);
				try (final ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next()) {
						messageIdList.add(resultSet.getString("message_id"));
					}
				}
			}
		} catch (Exception e) {
			Tracer.error("Error in getting getMessageIdsForCPA. ", e);
		}
		Tracer.debug("Exiting getMessageIdsForCPA -"+messageIdList.size());
		return messageIdList;
	}

}
