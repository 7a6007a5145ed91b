package com.velnonex.ibis.server.backup.model.utils;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * a util class for migration operation
 * 
 *
 */
public class MigrationUtils {

   /**
    * get the latest version data files of a workflow data directory,
    * based on the version number at the end of the file name
    * 
    * @param versionNUmberToRestrict the number of latest versions to keep
    * 
    * @param wfDataDir the workflow data directory
    * 
    * @return Map version number with its migrated file
    */
   public static Map<Integer, String> getFileWithRestrictedVersions(int versionNUmberToRestrict, File wfDataDir) {
      // Only files whose lower-cased name starts with "version_data.xml.@@@." count as version
      // data files; the version number follows that marker.
      String[] vdFileNames = wfDataDir.list((dir, name) -> name.toLowerCase().startsWith("version_data.xml.@@@."));

      // Descending order puts the highest version numbers first, so the limit below keeps the
      // newest ones.
      TreeMap<Integer, String> versiondFileList = new TreeMap<Integer, String>(Collections.reverseOrder());
      // parse through returned files
      for (String vdFileName : vdFileNames) {
         // The suffix after the marker must be an integer or parsing throws; a repeated version
         // number keeps the last file name listed.
         versiondFileList.put(Integer.parseInt(vdFileName.split(".@@@.")[1]), vdFileName);
      }
      // Keeps the first versionNUmberToRestrict entries and collects them into a naturally ordered
      // map. For versions 1 to 5 and a limit of 2 the result is {4, 5}. A limit of 0 gives an
      // empty map.
      return versiondFileList.entrySet().stream().limit(versionNUmberToRestrict).collect(TreeMap::new,
            (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
   }
}
