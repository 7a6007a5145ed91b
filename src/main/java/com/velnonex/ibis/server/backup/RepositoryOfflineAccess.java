package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Used to work with the repository offline, e.g. restore models
 *
 */
public class RepositoryOfflineAccess
{

  private RepositoryHandler repositoryHandler;

  private IBISWorkspaceHandler workspaceHandler;

  private ExecutionContext execCtx;

  /**
   * opens Repository and Workspace for the given execution context
   *
   * @param context execution context providing the data facade and engines
   * @throws VelnonexException
   */
  void open (ExecutionContext context) throws VelnonexException
  {
    // Calling open again first shuts down the handlers from the previous open, so they are not
    // left running.
    if (repositoryHandler != null || workspaceHandler != null)
    {
      shutdown ();
    }
    // This must be set before createRepositoryHandler runs, because that method reads the data
    // facade and engines from execCtx.
    execCtx = context;
    repositoryHandler = createRepositoryHandler ();
    repositoryHandler.startup ();
    repositoryHandler.initIBIS ();
    // The workspace is created only after startup and initIBIS, because it logs in through the
    // repository handler that was just started.
    workspaceHandler = createWorkspaceHandler ();
  }

  /**
   * Loads and creates the Repository Handler,
   * subclasses can overload this
   * @throws VelnonexException
   */
  protected RepositoryHandler createRepositoryHandler() throws VelnonexException
  {
    return new RepositoryHandler(IBISController.getTmpFileFactory(), execCtx.getDataFacade(), execCtx.getUserEngine(), execCtx.getTaggingEngine(), null);
  }

  protected IBISWorkspaceHandler createWorkspaceHandler() throws VelnonexException
  {
    // Offline access always logs in as "root".
    return repositoryHandler.loginIBIS("root");
  }

  /**
   * retrieve repository handler
   */
  public RepositoryHandler getRepositoryHandler ()
  {
    return repositoryHandler;
  }

  /**
   * retrieve workspace handler
   */
  public IBISWorkspaceHandler getWorkspaceHandler ()
  {
    return workspaceHandler;
  }

  /**
   * shutdown repository and close access to workspace
   */
  public void shutdown ()
  {
    // The workspace is logged off before the repository it came from is shut down.
    if (workspaceHandler != null)
    {
      workspaceHandler.logoff ();
    }
    if (repositoryHandler != null)
    {
      repositoryHandler.shutdown ();
    }
  }
}
