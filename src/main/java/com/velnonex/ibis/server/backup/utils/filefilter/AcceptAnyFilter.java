/*
 * Provides one shared DirectoryStream filter that accepts every path, for directory listings that
 * need no filtering. The private constructor prevents instantiation.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

public class AcceptAnyFilter
{
    private AcceptAnyFilter()
    {
        
    }
    
    public static DirectoryStream.Filter<Path> INSTANCE = new DirectoryStream.Filter<Path>()
    {
        
        @Override
        public boolean accept(Path entry) throws IOException
        {
            return true;
        }
    };
}
