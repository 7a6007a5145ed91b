/*
 * Shows repository images as clickable thumbnails in a scrolling pane and reports which one the
 * user picked. The components are created in createInputPane and the first is preselected. A
 * background thread then downloads each object into the user's temp directory and hands the file
 * to its component on the Swing event thread. validateDialog deletes the downloaded files and
 * always accepts.
 */
package com.velnonex.ibis.configuration.repository.browser;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.crumbcomponent.AbstractCrumbPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class RepositoryImageBrowserDialog extends AbstractDialog {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryImageBrowserDialog.class);

    /**
     * Copy of the list given to the constructor, so later changes to the caller's list do not
     * alter the thumbnails.
     */
    private ArrayList<RepositoryObject> repositoryObjects;

    /**
     * One component per repository object, filled in createInputPane in the same order; the
     * download thread and the style setters walk this list.
     */
    private ArrayList<RepositoryObjectComponent> repositoryObjectComponents;

    /**
     * Currently chosen component. The constructor sets it to the first one and clicks only ever
     * replace it with another component, so it is null only when there are no objects.
     */
    private RepositoryObjectComponent selectedRepositoryObjectComponent = null;

    /**
     * -1 means unset, so the component keeps its own thumbnail size. These sizes and the colors
     * are read in createInputPane, and the setters also apply them to the components already created.
     */
    private int thumbnailWidth = -1;

    private int thumbnailHeight = -1;

    /**
     * A null color means the component keeps its own default.
     */
    private Color backgroundColor = null;

    private Color backgroundFocusColor = null;

    private Color borderColor = null;

    private Color borderSelectionColor = null;

    public RepositoryImageBrowserDialog(Component parent, List<RepositoryObject> repositoryObjects) {
        super(parent);
        this.repositoryObjects = new ArrayList<RepositoryObject>(repositoryObjects);
        repositoryObjectComponents = new ArrayList<RepositoryObjectComponent>();
        buildDialog();
        // Preselecting the first thumbnail means an immediate OK returns an object, and it lets
        // the click handler rely on a previous selection existing.
        if (!repositoryObjectComponents.isEmpty()) {
            selectedRepositoryObjectComponent = repositoryObjectComponents.get(0);
            selectedRepositoryObjectComponent.setSelected(true);
            selectedRepositoryObjectComponent.repaint();
        }
        // Populate the RepositoryObjectComponent with the image
        new Thread(() -> {
            // Runs off the event thread so the downloads do not hold up the dialog, using its own
            // client built on the non-blocking instance.
            RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
            for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
                RepositoryObject repositoryObject = repositoryObjectComponent.getRepositoryObject();
                try {
                    // Each image is saved under its object name in the user's temp directory, so
                    // two objects with the same name share one file.
                    File imageFile = new File(WorkSpace.getDirectoryUserTmp(), repositoryObject.getName());
                    MultipartDownloadThread dlThread = repositoryClient.downloadData(imageFile, repositoryObject.getPath(), null);
                    dlThread.start();
                    // Downloads run one after another: join waits for each, and an error kept by
                    // the download thread is rethrown so the catch below logs it.
                    dlThread.join();
                    if (dlThread.exceptionOccured()) {
                        throw dlThread.getException();
                    }
                    // The image is handed over on the Swing event thread because Swing components
                    // must only be changed there.
                    SwingUtilities.invokeLater(() -> repositoryObjectComponent.loadImage(imageFile));
                } catch (Exception ex) {
                    // A failed download is only logged; the loop moves on, so one failure does not
                    // stop the remaining images.
                    TRACER.error("Could not download the repository object:" + repositoryObject.getName(), ex);
                }
            }
        }).start();
    }

    /**
     * Set the size of thumbnail images.
     * 
     * @param thumbnailWidth it's width
     * @param thumbnailHeight it's height
     */
    public void setThumbnailSize(int thumbnailWidth, int thumbnailHeight) {
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
            repositoryObjectComponent.setThumbnailSize(thumbnailWidth, thumbnailHeight);
            repositoryObjectComponent.repaint();
        }
    }

    /**
     * Set the background color of the component.
     * 
     * @param backgroundColor is the background color.
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
            repositoryObjectComponent.setBackgroundColor(backgroundColor);
            repositoryObjectComponent.repaint();
        }
    }

    /**
     * Set the background color of the component when mouse is over component.
     * 
     * @param backgroundFocusColor mouse is over color.
     */
    public void setBackgroundFocusColor(Color backgroundFocusColor) {
        this.backgroundFocusColor = backgroundFocusColor;
        for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
            repositoryObjectComponent.setBackgroundFocusColor(backgroundFocusColor);
            repositoryObjectComponent.repaint();
        }
    }

    /**
     * Set the border color of the component.
     * 
     * @param borderColor
     */
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
            repositoryObjectComponent.setBorderColor(borderColor);
            repositoryObjectComponent.repaint();
        }
    }

    /**
     * Set the border color of the component when the it is selected.
     * 
     * @param borderSelectionColor selection color.
     */
    public void setBorderSelectionColor(Color borderSelectionColor) {
        this.borderSelectionColor = borderSelectionColor;
        for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
            repositoryObjectComponent.setBorderSelectionColor(borderSelectionColor);
            repositoryObjectComponent.repaint();
        }
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("Repository.ImageBrowser.title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("Repository.ImageBrowser.description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return null;
    }

    @Override
    protected boolean validateDialog() {
        // Every downloaded temp file is removed before the dialog is accepted, so the preview
        // files do not stay behind. A failed delete is only logged and never blocks acceptance.
        for (RepositoryObjectComponent repositoryObjectComponent : repositoryObjectComponents) {
            File repositoryObjectFile = repositoryObjectComponent.getFile();
            if (repositoryObjectFile != null) {
                try {
                    Files.deleteIfExists(repositoryObjectFile.toPath());
                } catch (IOException e) {
                    TRACER.warn("Unable to delete :" + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Get the selected repository object or null.
     * 
     * @return the selected object or null.
     */
    public RepositoryObject getSelectedRepositoryObject() {
        // Returns null only when the dialog was built with no objects, since otherwise a component
        // is always selected.
        return selectedRepositoryObjectComponent == null ? null : selectedRepositoryObjectComponent.getRepositoryObject();
    }

    @Override
    protected JComponent createInputPane() {
        AbstractCrumbPane.CrumbContainer container = new AbstractCrumbPane.CrumbContainer();
        // Present each repository object available for selection 
        for (RepositoryObject repositoryObject : repositoryObjects) {
            RepositoryObjectComponent repositoryObjectComponent = new RepositoryObjectComponent(repositoryObject);
            // Both dimensions must be set for the size to apply; a width of 120 with height -1
            // leaves the component's default size.
            if (thumbnailWidth != -1 && thumbnailHeight != -1) {
                repositoryObjectComponent.setThumbnailSize(thumbnailWidth, thumbnailHeight);
            }
            if (backgroundColor != null) {
                repositoryObjectComponent.setBackgroundColor(backgroundColor);
            }
            if (backgroundFocusColor != null) {
                repositoryObjectComponent.setBackgroundFocusColor(backgroundFocusColor);
            }
            if (borderColor != null) {
                repositoryObjectComponent.setBorderColor(borderColor);
            }
            if (borderSelectionColor != null) {
                repositoryObjectComponent.setBorderSelectionColor(borderSelectionColor);
            }
            repositoryObjectComponent.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // Clicking the selected thumbnail again changes nothing. Another thumbnail
                        // takes the selection and the old one is unmarked; the old reference is
                        // never null here because the constructor preselected the first component.
                        if (selectedRepositoryObjectComponent != repositoryObjectComponent) {
                            RepositoryObjectComponent oldSelectedRepositoryObjectComponent = selectedRepositoryObjectComponent;
                            selectedRepositoryObjectComponent = repositoryObjectComponent;
                            selectedRepositoryObjectComponent.setSelected(true);
                            selectedRepositoryObjectComponent.repaint();
                            oldSelectedRepositoryObjectComponent.setSelected(false);
                            oldSelectedRepositoryObjectComponent.repaint();
                        }
                        // A double click first selects the thumbnail, then presses OK, so it
                        // confirms that thumbnail.
                        if (e.getClickCount() >= 2) {
                            getOkButton().doClick();
                        }
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // Hovering only toggles the focus highlight; it never changes the selection.
                    repositoryObjectComponent.setHasFocus(true);
                    repositoryObjectComponent.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    repositoryObjectComponent.setHasFocus(false);
                    repositoryObjectComponent.repaint();
                }
            });
            repositoryObjectComponents.add(repositoryObjectComponent);
            container.add(repositoryObjectComponent);
        }
        return new JScrollPane(container, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * An explicit name is kept unless it is unset or ends in ".Dialog". In those cases the result
     * is "RepositoryImage.FileChooser", built from getComponentName.
     */
    @Override
    public String getName() {
        // Create and return the name of the component.
        if (StringUtil.isSet(super.getName()) && !super.getName().endsWith(".Dialog")) {
            return super.getName();
        } else {
            return getComponentName() + ".FileChooser";
        }
    }

    @Override
    public String getComponentName() {
        return "RepositoryImage";
    }
}
