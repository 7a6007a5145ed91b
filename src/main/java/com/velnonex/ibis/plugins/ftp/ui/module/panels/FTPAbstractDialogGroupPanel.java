/*
 * Base for the FTP plugin's dialog group panels. It passes the title key on to the compressor
 * group panel and makes every subclass look up language strings through the FTP client's shared
 * resource manager.
 */
package com.velnonex.ibis.plugins.ftp.ui.module.panels;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.compressor.AbstractDialogGroupPanel;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.plugins.ftp.FTPStatics;

public abstract class FTPAbstractDialogGroupPanel extends AbstractDialogGroupPanel implements
    FTPStatics {

  public FTPAbstractDialogGroupPanel(String title) {
    super(title);
  }

  @Override
  public ResourceManager getResourceManager() {
    return FTPConnectorClient.RM;
  }
}
