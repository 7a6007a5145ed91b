/*
 * Names the backup directory that holds repository exports; the private constructor prevents
 * instances.
 */
package com.velnonex.ibis.server.backup.repository;

public class RepositoryFileConstants {

    public static final String BACKUP_REPOSITORY_DIRECTORY_NAME = "__RepositoryExport";

    private RepositoryFileConstants() {
    }
}
