/*
 * Holds the options for one recovery run as plain mutable fields that a caller fills through the
 * setters and the restore code reads back through the RecoverySettings getters. Most getters
 * return their field as stored. Three derive their answer: the tasks flag reads the executions
 * flag, the extension-libs flag combines the two library flags, and the group-archive flag is the
 * negation of the system-archive flag. Nothing is validated or synchronized, so each getter
 * reports whatever was last set.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.server.migration.IBISVersionMigration;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple implementation of {@link RecoverySettings}
 *
 */
public class RecoverySettingsImpl implements RecoverySettings
{
  /**
   * Like the other boolean flags without an initializer, this starts as false, so a new instance
   * requests no migration until the setter is called.
   */
  private boolean isDoMigration;

  private boolean isDoRepositoryRestore;

  private boolean isDoRepositoryGlobalRestore;

  private boolean isDoMonitoringRestore;

  private boolean isDoExecutionsRestore;

  private String ibisRootPath;

  /**
   * Stays null until setUsersAndGroups is called; the getter hands back the same reference, null
   * included.
   */
  private Set<String> usersAndGroups;

  private boolean isDoLibExtLibsRestore;
  
  private boolean isDoLibSystemLibsRestore;

  /**
   * Backs both archive-type getters: it is false by default, which makes a fresh instance report a
   * group archive.
   */
  private boolean isSystemArchive;

  /**
   * Source and target both start at IBIS_VERSION_71, so a pair that was never set describes the
   * same version on both sides.
   */
  private IBISVersionMigration sourceVersion = new IBISVersionMigration(IbisVersions.IBIS_VERSION_71.toString());

  private IBISVersionMigration targetVersion = new IBISVersionMigration(IbisVersions.IBIS_VERSION_71.toString());

  private boolean isDoBlockProcesses = false;

  private boolean isDoModelRestore;

  private boolean isDoClearUserEntity;

  private boolean isDoAssignNewProcessIds;

  private boolean isDoRuntimeDataImport = false;

  private boolean isDoRestore;

  /**
   * -1 is what the getter reports when no restriction has been set.
   */
  private int versionNumberToRestrict = -1;

	/**
	 * Starts as an empty set rather than null, so reading the exclusions before any setter call
	 * yields an empty set.
	 */
	private Set<String> tablestobeExcluded = new HashSet<String>();

  @Override
  public boolean isDoClearAffectedUserEntities() {
    return isDoClearUserEntity;
  }

  public void setDoClearUserEntity (boolean isDoClearUserEntity) {
    this.isDoClearUserEntity = isDoClearUserEntity;
  }

  @Override
  public boolean isDoMigration ()
  {
    return isDoMigration;
  }

  public void setDoMigration (boolean isDoMigration)
  {
    this.isDoMigration = isDoMigration;
  }

  @Override
  public boolean isDoAssignNewProcessIds() {
    return isDoAssignNewProcessIds;
  }

  public void setDoAssignNewProcessIds(boolean doAssignNewProcessIds) {
    isDoAssignNewProcessIds = doAssignNewProcessIds;
  }

  @Override
  public boolean isDoBlockProcesses() {
    return isDoBlockProcesses;
  }

  public void setDoBlockProcesses(boolean doBlockProcesses) {
    isDoBlockProcesses = doBlockProcesses;
  }

  @Override
  public boolean isDoModelRestore () {
    return isDoModelRestore;
  }

  public void setDoModelRestore (boolean isDoModelRestore) {
    this.isDoModelRestore = isDoModelRestore;
  }

  @Override
  public boolean isDoRepositoryRestore ()
  {
    return isDoRepositoryRestore;
  }

  public void setDoRepositoryRestore (boolean isDoRepositoryRestore)
  {
    this.isDoRepositoryRestore = isDoRepositoryRestore;
  }

  @Override
  public boolean isDoRepositoryGlobalRestore() {
    return isDoRepositoryGlobalRestore;
  }

  public void setDoRepositoryGlobalRestore(boolean doRepositoryGlobalRestore) {
    isDoRepositoryGlobalRestore = doRepositoryGlobalRestore;
  }

  @Override
  public boolean isDoMonitoringRestore ()
  {
    return isDoMonitoringRestore;
  }

  public void setDoMonitoringRestore (boolean isDoMonitoringRestore)
  {
    this.isDoMonitoringRestore = isDoMonitoringRestore;
  }

  @Override
  public boolean isDoTasksRestore ()
  {
    // Has no field of its own and reports exactly the executions flag, so setDoExecutionsRestore
    // controls both getters.
    return isDoExecutionsRestore();
  }

  @Override
  public boolean isDoExecutionsRestore () {
    return isDoExecutionsRestore;
  }

  public void setDoExecutionsRestore (boolean isDoExecutionsRestore)
  {
    this.isDoExecutionsRestore = isDoExecutionsRestore;
  }

  @Override
  public boolean isDoExtensionLibsRestore() {
    // True when either library kind is requested: for example, ext false and system true gives
    // true. It is false only when both flags are false.
    return isDoLibExtLibsRestore || isDoLibSystemLibsRestore;
  }

  @Override
  public boolean isDoLibExtLibsRestore() {
    return isDoLibExtLibsRestore;
  }

  @Override
  public boolean isDoLibSystemLibsRestore() {
    return isDoLibSystemLibsRestore;
  }

  public void setDoLibExtLibsRestore(boolean isDoLibExtLibsRestore) {
    this.isDoLibExtLibsRestore = isDoLibExtLibsRestore;
  }
  
  public void setDoLibSystemLibsRestore(boolean isDoLibSystemLibsRestore) {
    this.isDoLibSystemLibsRestore = isDoLibSystemLibsRestore;
  }
  
  @Override
  public String getIbisRootPath ()
  {
    return ibisRootPath;
  }

  public void setIbisRootPath (String ibisRootPath)
  {
    this.ibisRootPath = ibisRootPath;
  }

  @Override
  public Set<String> getUserAndGroupNames() {
    return usersAndGroups;
  }

  public void setUsersAndGroups (Set<String> usersAndGroups)
  {
    this.usersAndGroups = usersAndGroups;
  }

  /**
   * true marks a system archive and false a group archive; one boolean backs both getters, so
   * there is no third state.
   */
  public void setArchiveType(boolean isSystemArchive)
  {
    this.isSystemArchive = isSystemArchive;
  }

  @Override
  public boolean isSystemArchive(){
    return this.isSystemArchive;
  }

  @Override
  public boolean isGroupArchive(){
    // Always the opposite of isSystemArchive.
    return !this.isSystemArchive;
  }

  public void setSourceIbisVersion(IBISVersionMigration sourceIbisVersion) {
    this.sourceVersion = sourceIbisVersion;
  }

  @Override
  public IBISVersionMigration getSourceIbisVersion() {
    return sourceVersion;
  }

  public void setTargetIbisVersion(IBISVersionMigration targetIbisVersion) {
    this.targetVersion = targetIbisVersion;
  }

  @Override
  public IBISVersionMigration getTargetIbisVersion() {
    return targetVersion;
  }

  @Override
  public void setDoRuntimeDataImport(boolean doRuntimeDataImport) {
    isDoRuntimeDataImport = doRuntimeDataImport;
  }

  @Override
  public boolean isDoRuntimeDataImport() {
    return isDoRuntimeDataImport;
  }

  @Override
  public boolean isDoRestore() {
    return isDoRestore;
  }

  public void setDoRestore(boolean doRestore) {
    isDoRestore = doRestore;
  }

  @Override
  public int getVersionNumberToRestrict() {
    return versionNumberToRestrict;
  }

  @Override
  public void setVersionNumberToRestrict(int versionNumberToRestrict) {
    this.versionNumberToRestrict = versionNumberToRestrict;
  }

  @Override
  public void setTablesToBeExcluded(Set<String> tablesToBeExcluded) {
      // Stores the caller's set itself, so later changes to that set show up through the getter;
      // passing null replaces the default empty set with null.
      tablestobeExcluded = tablesToBeExcluded;
  }

  @Override
  public Set<String> getTablesToBeExcluded() {
      return tablestobeExcluded;
  }
}
