package com.velnonex.ibis.plugins.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.jcraft.jsch.ChannelSftp;

/**
 * Wildcard-Implementation
 *
 * Wildcard syntax:
 * if the string contains a wildcards * the filter will only check if the filename
 * begins with the string before the * and ends with the string after the *.
 * If the string contains no wildcard the names are compared and have to be equal
 */

public class WildcardFileFilter implements FTPFileFilter {

    /** The String before the wildcard */
    private String startString;
    /** the String after the wildcard */
    private String endString;
    /** the fileName */
    private String fileName;
    /** does the Filter contain a wildcard */
    private boolean containsWildcard;

    /**
     * constructor with the file name
     * the fileName could also have a wildcard as described above
     * @param fileName the fileName
     */
    public WildcardFileFilter(String fileName){
        // Only the first '*' is a wildcard; later ones stay literal in endString. For example,
        // "a*b*c" gives a start of "a" and an end of "b*c".
        int indexWildcard = fileName.indexOf("*");
        if(indexWildcard != -1){
            this.containsWildcard = true;
            startString = fileName.substring(0, indexWildcard);
            endString = fileName.substring(indexWildcard + 1, fileName.length());
        }else{
            this.fileName = fileName;
        }
    }

    @Override
    public boolean accept(FTPFile file) {
        if(file.isDir() || file.isLink()){
            return false;
        }
        if(containsWildcard){
            // Prefix and suffix may overlap, so "ab*ba" accepts "aba". A lone "*" accepts every
            // file.
            return file.getName().startsWith(startString) &&
                    file.getName().endsWith(endString);
        }else{
            // Without a wildcard the name must match exactly, including case.
            return fileName.equals(file.getName());
        }
    }

	@Override
	public boolean accept(ChannelSftp.LsEntry file) {
		// Unlike the FTPFile variant, which requires isFile(), this one rejects only directories.
		if(file.getAttrs().isDir()) {
			return false;
		}

        if(containsWildcard){
            return file.getFilename().startsWith(startString) &&
                    file.getFilename().endsWith(endString);
        }else{
            return fileName.equals(file.getFilename());
        }
	}
}
