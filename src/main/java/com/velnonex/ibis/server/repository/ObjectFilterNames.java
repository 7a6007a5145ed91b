/*
 * Defines six shared string constants (type, contentType, fileExtension, attic, content,
 * fileUnderPath) so callers refer to these keys by name.
 */
package com.velnonex.ibis.server.repository;

public class ObjectFilterNames {

    public static final String TYPE = "type";
    public static final String CONTENT_TYPE = "contentType";
    public static final String FILE_EXTENSIONS = "fileExtension";
    public static final String ATTIC = "attic";
    public static final String CONTENT = "content";
    public static final String FILE_UNDER_PATH = "fileUnderPath";

}
