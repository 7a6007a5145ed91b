package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.PathNotFoundException;

/**
 * A class to show a dialog for the selection of images from the repository.<br/>
 * To preview the images and download them into the local workspace, they are
 * loaded as RepositoryObjects first.
 * 
 *
 */
public class RepositoryImageBrowser {
    private static IBISTracer Tracer = IBISTracer.getTracer(RepositoryImageBrowser.class);

    /**
     * Show a dialog to browse the image in the repository path.
     * 
     * @param parentComponent is the component of the dialog.
     * @param repositoryPath is the path in repository where are the images.
     * @param thumbnailWidth the width of the thumbnails view
     * @param thumbnailHeight the height of the thumbnails view
     * @return the selected repository object if user submit the dialog or null otherwise.
     * @throws VelnonexException error can happen.
     */
    public static RepositoryObject browse(Component parentComponent, String repositoryPath, int thumbnailWidth, int thumbnailHeight) throws VelnonexException {
        // Blocking client: the listing runs synchronously on the calling thread.
        RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                CurrentUser.getUsedAdditionalUserGroup());
        try {
            // Get the RepositoryObjects
            List<RepositoryObject> repositoryObjects = getImageRepositoryObjects(client.getObjects(repositoryPath));
            // Also reached when the path holds objects but none of them is an image.
            if (repositoryObjects == null || repositoryObjects.isEmpty()) {
                IBISMessage.getInstance().showInformation(BasePanel.getLangString("Repository.ImageBrowser.noImages", new String[] { repositoryPath }));
                return null;
            }
            // Launch the selection dialog
            RepositoryImageBrowserDialog dialog = new RepositoryImageBrowserDialog(parentComponent, repositoryObjects);
            dialog.setThumbnailSize(thumbnailWidth, thumbnailHeight);
            dialog.setSize(500, 400);
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
            // Null on cancel; otherwise the chosen object, which is the first one if the user
            // never clicked.
            return dialog.isCanceled() ? null : dialog.getSelectedRepositoryObject();
        } catch (VelnonexException ex) {
            // Only a missing path is reported to the user and turned into null; it is recognised
            // by the exception class name inside the error key. Every other error is rethrown.
            if (ex.getErrorKey().contains(PathNotFoundException.class.getName())) {
                Tracer.error("Could not find the repository path:" + repositoryPath, ex);
                IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, BasePanel.getLangString("Repository.ImageBrowser.PathNotFound", new String[] { repositoryPath }));
                return null;
            }
            throw ex;
        }
    }

    /**
     * Filter the given repository objects.
     * 
     * @param repositoryObjects the list of repository objects to filter.
     * @return the repository objects with an image content type.
     */
    public static List<RepositoryObject> getImageRepositoryObjects(List<RepositoryObject> repositoryObjects) {
        // Always a new list, empty for null input.
        ArrayList<RepositoryObject> result = new ArrayList<RepositoryObject>();
        if (repositoryObjects != null) {
            for (RepositoryObject repositoryObject : repositoryObjects) {
                // Keeps content types starting with "image", e.g. "image/png".
                if (repositoryObject.getContentType() != null && repositoryObject.getContentType().startsWith("image")) {
                    result.add(repositoryObject);
                }
            }
        }
        return result;
    }

}
