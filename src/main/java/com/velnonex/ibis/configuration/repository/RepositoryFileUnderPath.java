/*
 * Holds a repository path, a file name and a recursive flag, parsed by build from a
 * comma-separated "path,file,recursive" string. The path is normalized on construction.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RepositoryFileUnderPath {

   private static final String SLASH = "/";

   private final String fileName;
   private final String repositoryPath;
   private boolean recursive;

   RepositoryFileUnderPath(String fileName, String repositoryPath) {
      this.fileName = fileName;
      this.repositoryPath = normalizePath(repositoryPath);
   }

   /**
    * Blank or null input becomes ""; otherwise one trailing slash is dropped, e.g. "/cfg/" becomes
    * "/cfg", while "/" stays as it is.
    */
   String normalizePath(String repositoryPath) {
      if (StringUtils.isNotBlank(repositoryPath)) {
         String path = repositoryPath;
         path = removeTailingSlashes(path);
         return path;
      }
      return "";
   }

   private String removeTailingSlashes(String path) {
      if (StringUtils.isNotBlank(path)) {
         // The length check keeps the root "/" from turning into an empty path.
         if (path.length() > 1 && path.endsWith(SLASH)) {
            return path.substring(0, path.length() - SLASH.length());
         }
         return path;
      }
      return "";
   }

   public String getFileName() {
      return fileName;
   }

   public String getRepositoryPath() {
      return repositoryPath;
   }

   public boolean isRecursive() {
      return recursive;
   }

   public void setRecursive(boolean recursive) {
      this.recursive = recursive;
   }

   /**
    * Example: "/cfg/,tools.xml,true" gives path "/cfg", file "tools.xml" and recursive true; any
    * third part other than "true", in any case, gives false.
    */
   public static RepositoryFileUnderPath build(String fileUnderPath) {
      List<String> split = StringUtil.explode(",", fileUnderPath);

      String repositoryPath = split.get(0);
      String fileName = split.get(1);

      RepositoryFileUnderPath path = new RepositoryFileUnderPath(fileName, repositoryPath);
      path.setRecursive(Boolean.parseBoolean(split.get(2)));

      return path;
   }

}
