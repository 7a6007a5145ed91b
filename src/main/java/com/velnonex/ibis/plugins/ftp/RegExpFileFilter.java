package com.velnonex.ibis.plugins.ftp;

import com.enterprisedt.net.ftp.FTPFile;
import com.velnonex.ibis.utils.IBISRegExp;
import com.jcraft.jsch.ChannelSftp;

/**
 * RegExp-Implementation
 *
 */

public class RegExpFileFilter implements FTPFileFilter {
    
    private String regExp;
    
    /**
     * constructor with the regular expression
     * @param regExp the regular expression, according to which the files will be filtered
     */
    public RegExpFileFilter(String regExp){
        this.regExp = regExp;
    }

    @Override
    public boolean accept(FTPFile file) {
        // Only plain files pass; directories are rejected whatever the pattern.
        return !file.isDir() && !file.isLink() && IBISRegExp.match(this.regExp, file.getName());
    }

	@Override
	public boolean accept(ChannelSftp.LsEntry file) {
		// Only directories are excluded here; any other entry is matched on its name.
		return !file.getAttrs().isDir() && IBISRegExp.match(this.regExp, file.getFilename());
	}
	
	

}
