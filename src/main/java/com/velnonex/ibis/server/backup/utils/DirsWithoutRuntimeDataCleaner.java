package com.velnonex.ibis.server.backup.utils;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DirsWithoutRuntimeDataCleaner {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(DirsWithoutRuntimeDataCleaner.class);
    
    /**
     * Deletes each listed user or group directory under baseDirectory when neither it nor any
     * descendant holds runtime data. Returns the list without the deleted names. Entries that are
     * not user or group names are kept untouched.
     */
    public List<String> deleteDirsWithoutRuntimeData(File baseDirectory, List<String> directories) throws IOException {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("compressDirectories: ");
        }
        // Works on a copy so that removing names does not disturb iteration over the caller's
        // list.
        List<String> resultingDirectories = new ArrayList<String>(directories); 
        for (String directoryName : directories) {
            File directory = new File(baseDirectory, directoryName);
            if (isUserOrGroupDir(directory)) {
                boolean containsRuntimeData = cleanUpUserOrUserGroupWithoutRuntimeData(directory);
                if (! containsRuntimeData) {
                    FileUtils.deleteDirectory(directory);
                    resultingDirectories.remove(directoryName);
                }
            }
        }
        return resultingDirectories;
    }
    
    /**
     * Deletes all sub groups / sub users, which doesn't contain any runtime data.
     * Returns true if the given directory itself or any subgroup/subuser directories contains runtime data 
     * @param userOrGroupDir is a user or user group directory
     * @return True if the directory or any of its sub groups / sub users contains runtime data
     * @throws IOException 
     */
    boolean cleanUpUserOrUserGroupWithoutRuntimeData(final File userOrGroupDir) throws IOException  {
        
        // Children are recognised by name only: any entry named after a known user or group.
        final File[] userGroups = userOrGroupDir.listFiles(new UserGroupFilter());
        
        boolean containsRuntimeDataInSubGroupsOrUsers=false;
        for (File userOrUserGroup : userGroups) {
            boolean containsRuntimeData = cleanUpUserOrUserGroupWithoutRuntimeData(userOrUserGroup);
            if (! containsRuntimeData) {
                FileUtils.deleteDirectory(userOrUserGroup);
            } else {
                containsRuntimeDataInSubGroupsOrUsers=true;
            }
        }

        final boolean containsRuntimeDataInWorkflowDirs = cleanUpWorkflowDirs(userOrGroupDir);
        // Deletions below have already happened; the result only tells the caller whether this
        // directory itself may go.
        return (containsRuntimeDataInWorkflowDirs || containsRuntimeDataInSubGroupsOrUsers);
    }

    /**
     * Deletes workflow dirs that contain no runtime data
     * @param userOrGroupDir
     * @return Returns true, if runtime data exists in a workflow dir or the tasks dir contains entries
     * @throws IOException if an I/O errors occurs
     */
    private boolean cleanUpWorkflowDirs(File userOrGroupDir) throws IOException {
        File workflowDir=new File(userOrGroupDir, "workflow");
        boolean runtimeDataExist=false;

        File[] workflowDirFolders = workflowDir.listFiles();
        // Workflow subfolders are inspected whenever there is at least one entry. With no
        // entries, nothing is checked or deleted.
        if (workflowDirFolders != null && workflowDirFolders.length > 0) {
            for (File workflowDirFolder : workflowDirFolders) {
                // No early exit, so every folder without runtime data is deleted even after one
                // with data has been found.
                if (cleanUpWorkflowDir(workflowDirFolder)) {
                    runtimeDataExist=true;
                }
            }
        }
        
        // The tasks directory is consulted only if no workflow data was found. Any entry counts,
        // and a missing directory counts as none.
        if (! runtimeDataExist) {
            //check tasks directory for entries
            File tasksDir=new File(userOrGroupDir, "tasks");
            File[] tasksRelatedFiles = tasksDir.listFiles();
            runtimeDataExist = tasksRelatedFiles != null && tasksRelatedFiles.length > 0; 
        }
        
        return runtimeDataExist;
    }

    /**
     * Checks the directories error, pool, retry, timeout, work, suspend and tasks below the given
     * workflow directory. If none of them contains entries, the workflow directory is deleted.
     * 
     * @param workflowDirFolder
     * @return true, if runtime data was found
     * @throws IOException
     */
    private boolean cleanUpWorkflowDir(File workflowDirFolder) throws IOException {
        // Plain files directly under "workflow" are left in place and do not count as runtime
        // data.
        if (workflowDirFolder.isDirectory()) {
            // a non-empty (or unreadable) runtime data directory counts as runtime data
            File[] userOrUserGroupRuntimeData = workflowDirFolder.listFiles(new RunTimeDataFilter());
            for (File runTimeData : userOrUserGroupRuntimeData) {
                File[] containsRuntime = runTimeData.listFiles();
                // A plain file with one of these names also lists as null.
                if (containsRuntime == null || containsRuntime.length > 0) {
                    return true;
                }
            }
            // no runtime data found
            FileUtils.deleteDirectory(workflowDirFolder);
        }
        return false;
    }

    /**
     * Return true, if the given directory is a user or a user group dir
     * @param exceptDir
     * @return
     */
    private boolean isUserOrGroupDir(File exceptDir) {
        // Decided by the directory name alone, not by its location or contents.
        return new UserGroupFilter().accept(exceptDir, exceptDir.getName());
    }
    
    private static class UserGroupFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            IBISUserEntity clientUserEntity = IBISUserEngine.getInstance().getUserOrUserGroup(name);
            return clientUserEntity != null; // in case of user or user group
        }
    }
    
    private static class RunTimeDataFilter implements FilenameFilter 
    {
        @Override
        public boolean accept(File dir, String name) 
        {
            // "tasks" is included here, so a non-empty tasks folder keeps its workflow folder.
            return (name.equals("error") || name.equals("pool") || name.equals("retry") || name.equals("timeout") || name.equals("work") || name
                    .equals("suspend")) || name.equals("tasks");
        }
    }
}
