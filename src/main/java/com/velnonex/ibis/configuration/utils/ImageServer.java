/*
 * Loads, converts and caches the images and icons used by the configuration UI, and hands out one
 * shared instance through getInstance. A named image resolves either to a Font Awesome glyph or to
 * a class-path resource. Its folder is chosen from the name, and the result is kept in a plain
 * cache and a size-keyed cache. Plugin images take their own path: preloadPluginImages fills the
 * active image cache and the SVG painter cache. Later calls derive gray, 16-pixel tree and
 * 40-pixel icons from those entries, caching each variant per active flag. Repository images and
 * SVGs are fetched as bytes through a logged-in SOAP client or a repository URL, and are held only
 * through soft references.
 */
package com.velnonex.ibis.configuration.utils;

import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import de.virtimo.FontAwesomeIcon;
import de.virtimo.IconCode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Every cache is a synchronized map, so a single get or put is atomic but a lookup followed by a
 * put is not; two threads can load the same image and the later put wins.
 */
public class ImageServer implements Singleton {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ImageServer.class);
    private static final String DEFAULT_IMAGE_PATH = "com/velnonex/ibis/configuration/gif/";
    private static final String PNG_IMAGE_PATH = "com/velnonex/ibis/configuration/png/";
    private static final String JPG_IMAGE_PATH = "com/velnonex/ibis/configuration/jpg/";
    public static final String NEXT_GEN_IMAGE_PATH = "icons/";
    /**
     * Created eagerly when the class is initialised, so getInstance needs no locking.
     */
    private static final ImageServer INSTANCE = new ImageServer();
    /**
     * Keyed by the exact name passed to getImageIcon; holds resource icons as well as Font Awesome
     * glyph icons.
     */
    private final Map<String, Object> imageCache = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Keyed by name, width and height joined with "@", e.g. "save.png@24@24", so each requested
     * size of one image gets its own entry.
     */
    private final Map<String, Object> scaledImageCache = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Full-size active plugin images keyed by plugin name; the gray, tree icon and scaled icon
     * caches are all derived from entries here.
     */
    private final Map<String, BufferedImage> pluginImageCache = Collections
            .synchronizedMap(new HashMap<String, BufferedImage>());
    /**
     * Gray versions made lazily by createDeactivatedPluginImage from the matching active image.
     */
    private final Map<String, BufferedImage> deactivatedPluginImageCache = Collections
            .synchronizedMap(new HashMap<String, BufferedImage>());
    /**
     * 16-pixel icons from getTreeIconForPlugin, split by the active flag between this map and the
     * next.
     */
    private final Map<String, ImageIcon> activatedPluginTreeIconsCache = Collections
            .synchronizedMap(new HashMap<String, ImageIcon>());
    private final Map<String, ImageIcon> deactivatedPluginTreeIconsCache = Collections
            .synchronizedMap(new HashMap<String, ImageIcon>());
    /**
     * 40-pixel icons from getScaledIconForPlugin, split by the active flag in the same way.
     */
    private final Map<String, ImageIcon> activatedPluginIconsCache = Collections
            .synchronizedMap(new HashMap<String, ImageIcon>());
    private final Map<String, ImageIcon> deactivatedPluginIconsCache = Collections
            .synchronizedMap(new HashMap<String, ImageIcon>());
    /**
     * One SvgPainter per plugin name, filled only by preloadPluginImageAsSVG; the same painter
     * object is returned to every caller.
     */
    private final Map<String, Object> pluginSVGsCache = Collections
            .synchronizedMap(new HashMap<String, Object>());
    /**
     * Soft references let the garbage collector drop repository images under memory pressure; a
     * cleared reference is treated as a miss and the image is fetched again.
     */
    private final Map<String, SoftReference<Image>> repositoryImagesCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<Image>>());
    /**
     * Same soft-reference rule for SVG painters built from repository bytes.
     */
    private final Map<String, SoftReference<SvgPainter>> repositorySVGsCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<SvgPainter>>());
    /**
     * Matches names that begin with a size folder such as "16x16/" or "60x40/", marking them as
     * next-generation icons kept under the icons folder.
     */
    private static final Pattern IMAGE_FILE_NAME_PATTERN = Pattern.compile("^[0-9]+x[0-9]+\\/.*");

    private ImageServer() {
        //singleton, avoid instanciation
    }

    public static ImageServer getInstance() {
        return ImageServer.INSTANCE;
    }
    
    /**
     * Preloads the images for the given plugins
     * 
     * @param plugins the plugins whose images are preloaded
     */
    public void preloadPluginImages(Collection<PluginData> plugins) {
        TRACER.debug("preloadPluginImages()");
        // Each plugin is handled on its own: a failure loading the raster image is logged, and the
        // loop still runs the SVG step and goes on to the next plugin.
        for (PluginData pluginData : plugins) {
            String pluginKey = pluginData.getPluginName();
            String imagePath = pluginData.getImageName();
            try {
                // Fills pluginImageCache for the plugin, with the undefined placeholder stored
                // when its own image cannot be loaded.
                getImageForPlugin(pluginKey, imagePath);
            } catch (Exception e) {
                TRACER.info("Could not handle image for plugin:'" + pluginKey
                        + "', imagePath:'" + imagePath + "'");
            }
            
            preloadPluginImageAsSVG(pluginKey, imagePath);
        }
    }

	/**
	 * Registers an SVG painter only for a plugin whose image name ends in ".svg"; any other name
	 * leaves no painter entry, so getSVGPainterForPlugin returns null for it.
	 */
	private void preloadPluginImageAsSVG(String pluginKey, String imagePath) {
		
		final String svg = ".svg";
		
		if (StringUtil.isNotSet(imagePath) || !imagePath.endsWith(svg)) {
		    return;
		}
		
		// Splitting on dots must give exactly two parts: "icons/60x40/colored/mail.svg" gives the
		// base and "svg", while "mail.v2.svg" gives three parts and no painter is made.
		String[] fileNameParts = imagePath.split("\\.");
		
		if (fileNameParts.length != 2) {
		    return;
		}
		
		// For every name that passes the checks above, this rebuilds the same path as imagePath.
		String svgPluginPath = fileNameParts[0] + svg;
		
		URL svgPluginURL = SvgUtil.getSVGIconURL(svgPluginPath);
		
		//Avoid failures in case there is no svg
		if (svgPluginURL == null) {
		    // Falling back to the undefined placeholder means a plugin whose SVG is not found
		    // still gets a painter.
		    svgPluginURL = SvgUtil.getSVGIconURL(NEXT_GEN_IMAGE_PATH+"60x40/colored/undefined.svg");
		}
		
		// Only when the placeholder resource is missing too does the plugin stay without a
		// painter.
		if (svgPluginURL != null) {
		    SvgPainter pluginSvgPainter = new SvgPainter(svgPluginURL);
		    pluginSVGsCache.put(pluginKey, pluginSvgPainter);
		}
	}
	
	/**
	 * Sets the active flag on the stored painter before returning it; because the painter is
	 * shared, the flag from the latest call applies to every holder of it.
	 */
	public Object getSVGPainterForPlugin(String pluginName, boolean activeImage) {
		
		Object svg = pluginSVGsCache.get(pluginName);
		
		if (svg == null) {
			return null;
		}
		
		((SvgPainter) svg).setIsActive(activeImage);
		
		return svg;
	}
    
    private synchronized void placePluginImageInCache(String pluginName, BufferedImage image) {
        pluginImageCache.put(pluginName, image);
    }

    private BufferedImage getPluginImageFromCache(String pluginName) {
        return pluginImageCache.get(pluginName);
    }
    
    private synchronized void placeDeactivatedPluginImageInCache(String pluginName,
            BufferedImage image) {
        deactivatedPluginImageCache.put(pluginName, image);
    }

    private BufferedImage getDeactivatedPluginImageFromCache(String pluginName) {
        return deactivatedPluginImageCache.get(pluginName);
    }

    /**
     * Provides an image for the plugin with the given key.
     * 
     * @param pluginName
     *            the unique key of the plugin
     * @param component
     *            a swing component needed to convert an image to gray
     * @param activeImage
     *            decides if activated or deactivated image should be returned
     * @return an image for the plugin
     */
    public BufferedImage getImageForPlugin(String pluginName, Component component,
            boolean activeImage) {
        // The active image is only read from the cache here, never loaded. It stays null until
        // preloadPluginImages or getImageForPlugin with a path has stored one.
        if (activeImage) {
            return getPluginImageFromCache(pluginName);
        } else {
            BufferedImage result = getDeactivatedPluginImageFromCache(pluginName);
            // On a gray-cache miss, the gray image is built from the cached active image; if that
            // is missing as well, null is returned and nothing is cached.
            if (result == null) {
                return createDeactivatedPluginImage(pluginName, getPluginImageFromCache(pluginName),
                        component);
            } else {
                return result;
            }
        }
    }

    private BufferedImage createDeactivatedPluginImage(String pluginName, BufferedImage image,
            Component component) {
        TRACER.debug("createDeactivatedPluginImage(pluginName=" + pluginName + ", image=" + image
                    + ", component=" + component + ")");
        if (image == null) {
            return null;
        }
        // The component serves only as image observer while reading the size and drawing; the
        // caller in this class passes null.
        BufferedImage result = convertToGray(image, component);
        placeDeactivatedPluginImageInCache(pluginName, result);
        return result;
    }

    /**
     * Returns null only when both the image at the new path and the undefined placeholder fail to
     * load.
     */
    public ImageIcon getImageIconForPluginChanged(String pluginName, String fileNameWithPath) {
        Image image = getImageForPluginChanged(pluginName, fileNameWithPath);
        if (image == null) {
            return null;
        } else {
            return new ImageIcon(image);
        }
    }

    /**
     * Cache-first lookup: an image already cached for the name wins even when a different path is
     * passed, so a new path takes effect only through getImageIconForPluginChanged.
     */
    public BufferedImage getImageForPlugin(String pluginName, String fileNameWithPath) {

        try {
            if (StringUtil.isSet(pluginName) && StringUtil.isSet(fileNameWithPath)) {
                // check if a plugin-image is already put in the cache -> good
                BufferedImage cachedImage = getPluginImageFromCache(pluginName);
                if (cachedImage != null) {
                    return cachedImage;
                }
                BufferedImage bufferedImage = loadImageAsBufferedImage(fileNameWithPath);
                if (bufferedImage != null) {
                    placePluginImageInCache(pluginName, bufferedImage);
                    return bufferedImage;
                }
            }
        } catch (Exception e) {
            TRACER.info("Could not get the image for the plugin " + pluginName + " ("
                    + fileNameWithPath + ")");
        }

        // Reached when the name or path is unset, or when loading returned null or threw. The
        // placeholder is cached under the plugin name; if it also fails, null is stored, which
        // reads back as a miss.
        BufferedImage bufferedImage = loadImageAsBufferedImage("icons/60x40/colored/undefined.svg");
        placePluginImageInCache(pluginName, bufferedImage);
        return bufferedImage;

    }

    /**
     * Same load and fallback as getImageForPlugin but without the cache read, so the image at the
     * path always replaces the cached one. The gray and icon caches built from the old image keep
     * their entries.
     */
    private BufferedImage getImageForPluginChanged(String pluginName, String fileNameWithPath) {

        try {
            if (StringUtil.isSet(pluginName) && StringUtil.isSet(fileNameWithPath)) {
                BufferedImage bufferedImage = loadImageAsBufferedImage(fileNameWithPath);
                if (bufferedImage != null) {
                    placePluginImageInCache(pluginName, bufferedImage);
                    return bufferedImage;
                }
            }
        } catch (Exception e) {
            TRACER.info("Could not get the image for the plugin " + pluginName + " ("
                    + fileNameWithPath + ")");
        }

        BufferedImage bufferedImage = loadImageAsBufferedImage("icons/60x40/colored/undefined.svg");
        placePluginImageInCache(pluginName, bufferedImage);
        return bufferedImage;

    }

    public ImageIcon getTreeIconForPlugin(String pluginName, boolean active) {
        ImageIcon icon = getPluginTreeIconFromCache(pluginName, active);
        if (icon != null) {
            return icon;
        }
        // Plugin images are BufferedImages, whose size is known without an observer, so a null
        // component is enough for the gray conversion.
        BufferedImage pluginImage = getImageForPlugin(pluginName, null, active);

        // A null here means nothing was cached for the plugin. Loading the placeholder fills the
        // active cache, and for an inactive request the colored placeholder is used without gray
        // conversion.
        if (pluginImage == null) {
            pluginImage = getImageForPlugin(pluginName, "icons/60x40/colored/undefined.svg");
        }

        if (pluginImage != null) {
            // Example: a 60x40 image gives scale 16/60, so the icon is 16 wide and 10 high, 10.67
            // being truncated.
            Image scaledPluginImage = createThumbnail(pluginImage, 16);
            ImageIcon imageIcon = new ImageIcon(scaledPluginImage);
            setPluginTreeIconIntoCache(pluginName, imageIcon, active);
            return imageIcon;
        } else {
            return null;
        }
    }

    private ImageIcon getPluginTreeIconFromCache(String pluginName, boolean active) {
        if (active) {
            return this.activatedPluginTreeIconsCache.get(pluginName);
        } else {
            return this.deactivatedPluginTreeIconsCache.get(pluginName);
        }
    }

    private void setPluginTreeIconIntoCache(String pluginName, ImageIcon imageIcon, boolean active) {
        if (active) {
            activatedPluginTreeIconsCache.put(pluginName, imageIcon);
        } else {
            deactivatedPluginTreeIconsCache.put(pluginName, imageIcon);
        }
    }

    public ImageIcon getScaledIconForPlugin(String pluginName, boolean active) {
        ImageIcon icon = getPluginIconFromCache(pluginName, active);
        if (icon != null) {
            return icon;
        }
        BufferedImage pluginImage = getImageForPlugin(pluginName, null, active);
        if (pluginImage == null) {
            pluginImage = getImageForPlugin(pluginName, "icons/60x40/colored/undefined.svg");
        }
        if (pluginImage != null) {
            // Example: a 60x40 image gives scale 40/60, so the icon is 40x26, 26.67 being
            // truncated.
            Image scaledPluginImage = createThumbnail(pluginImage, 40);
            ImageIcon imageIcon = new ImageIcon(scaledPluginImage);
            setPluginIconIntoCache(pluginName, imageIcon, active);
            return imageIcon;
        } else {
            return null;
        }
    }

    private ImageIcon getPluginIconFromCache(String pluginName, boolean active) {
        if (active) {
            return this.activatedPluginIconsCache.get(pluginName);
        } else {
            return this.deactivatedPluginIconsCache.get(pluginName);
        }
    }

    private void setPluginIconIntoCache(String pluginName, ImageIcon imageIcon, boolean active) {
        if (active) {
            activatedPluginIconsCache.put(pluginName, imageIcon);
        } else {
            deactivatedPluginIconsCache.put(pluginName, imageIcon);
        }
    }

    private synchronized void placeImageInCache(String key, Object image) {
        imageCache.put(key, image);
    }

    private ImageIcon getImageIconFromCache(String key) {
        return (ImageIcon) imageCache.get(key);
    }

    private synchronized void placeScaledImageInCache(String key, Object image) {
        scaledImageCache.put(key, image);
    }

    private ImageIcon getScaledImageIconFromCache(String key) {
        return (ImageIcon) scaledImageCache.get(key);
    }

    /**
     * Lookup order is the cache first, then a Font Awesome glyph at 16x16, then a class-path
     * resource in the folder that getImageIconPath picks from the name.
     */
    public ImageIcon getImageIcon(String imageFileName) {
        TRACER.info("Load image icon " + imageFileName);

        ImageIcon icon = getImageIconFromCache(imageFileName);
        if (icon != null) {
            return icon;
        }

        ImageIcon fontAwesomeIcon = getFontAwesomeIcon(imageFileName, 16, 16);

        if (fontAwesomeIcon != null) {
            placeImageInCache(imageFileName, fontAwesomeIcon);
            return fontAwesomeIcon;
        }

        String imageIconPath = getImageIconPath(imageFileName);
        ImageIcon imageIcon = loadImageAsImageIcon(imageIconPath);
        // The result is cached even when it is null; a null entry reads back as a miss, so a
        // missing resource is looked up again on every call.
        placeImageInCache(imageFileName, imageIcon);
        return imageIcon;
    }

    /**
     * Gets the FontAwesomeIcon. There are multiple possible cases for the specification of an Icon.
     * 
     * <p>
     * <ul>
     * <li>FontAwesomeCode: Gives we the IconCode belonging to the Character, and uses the default
     * width and height</li>
     * <li>FontAwesomeCode@width@height: Give you the IconCode belonging to the Character and use
     * the width and height (if width and height could not be transformed to an int they are
     * ignored)</li>
     * </ul>
     * 
     * @param iconDetail
     *            the specification of the icon to retrieve
     * @param iconWidth
     *            the width of the icon
     * @param iconHeight
     *            the height of the icon
     * @return the icon, or null if no icon could be found
     */
    private ImageIcon getFontAwesomeIcon(String iconDetail, int iconWidth, int iconHeight) {
        if (StringUtil.isSet(iconDetail)) {
            String[] iconDetails = iconDetail.split("@");
            // Only a name that is one character in total takes this branch: "a" yields a glyph at
            // the default size, while "a@20" has two parts and yields null.
            if (iconDetail.length() == 1) {
                // first case, we simply retrieve the Image
                IconCode code = new FontAwesomeIcon(iconDetails[0].charAt(0));
                return getFontAwesomeIcon(code, iconWidth, iconHeight);
            } else if (iconDetails.length == 3 && iconDetails[0].length() == 1
                    && iconDetails[1].matches("\\d+") && iconDetails[2].matches("\\d+")) {
                // second case, we create the Code manually with this method signature
                IconCode code = new FontAwesomeIcon(iconDetails[0].charAt(0));
                return getFontAwesomeIcon(code, getIntValue(iconDetails[1], iconWidth),
                        getIntValue(iconDetails[2], iconHeight));
            }
        }
        return null;
    }

    /**
     * Digit-only text can still overflow int, e.g. "99999999999", in which case the caller's
     * default size is used.
     */
    private int getIntValue(String intValue, int defaultValue) {
        try {
            return Integer.parseInt(intValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private ImageIcon getFontAwesomeIcon(IconCode code, int iconWidth, int iconHeight) {
        // Glyphs are always drawn in black.
        return IconProvider.getImageIcon(code, iconWidth, iconHeight, Color.BLACK);
    }

    /**
     * Examples: "16x16/save.svg" maps to "icons/16x16/save.svg", "save.png" to the png folder and
     * "photo.jpg" to the jpg folder. Any other name, including one with no suffix or an upper-case
     * one like "SAVE.PNG", goes to the gif folder.
     */
    public static String getImageIconPath(String imageFileName) {
        if (ImageServer.isNextGenImage(imageFileName)) {
            return ImageServer.NEXT_GEN_IMAGE_PATH + imageFileName;
        } else {
            if (imageFileName.endsWith(".png")) {
                return ImageServer.PNG_IMAGE_PATH + imageFileName;
            } else if (imageFileName.endsWith(".jpg")) {
                return ImageServer.JPG_IMAGE_PATH + imageFileName;
            } else {
                return ImageServer.DEFAULT_IMAGE_PATH + imageFileName;
            }
        }
    }

    private static boolean isNextGenImage(String imageFileName) {
        return IMAGE_FILE_NAME_PATTERN.matches(imageFileName);
    }

    public Image getImage(String imageFileName) {
        ImageIcon icon = getImageIcon(imageFileName);
        if (icon != null) {
            return icon.getImage();
        }
        return null;
    }

    public ImageIcon getScaledImageIcon(String imageFileName, int width, int height) {
        // Font Awesome specs are handled here too, with width and height as defaults; a spec
        // carrying its own sizes, such as "x@24@24", overrides them but is still cached under this
        // key.
        String key = imageFileName + "@" + width + "@" + height;

        ImageIcon cachedImageIcon = getScaledImageIconFromCache(key);
        if (cachedImageIcon != null) {
            return cachedImageIcon;
        }

        ImageIcon icon = getFontAwesomeIcon(imageFileName, width, height);

        if (icon != null) {
            placeScaledImageInCache(key, icon);
            return icon;
        }

        ImageIcon imageIcon = loadImageAsScaledImageIcon(getImageIconPath(imageFileName), width,
                height);
        // Unlike getImageIcon, a null result is not cached here.
        if (imageIcon != null) {
            placeScaledImageInCache(key, imageIcon);
        }
        return imageIcon;
    }

    private ImageIcon loadImageAsScaledImageIcon(String imageFileAndPathName, int scaleWidth,
            int scaleHeight) {
        Image scaledImage = loadImageAsScaledImage(imageFileAndPathName, scaleWidth, scaleHeight);
        if (scaledImage == null) {
            return null;
        } else {
            return new ImageIcon(scaledImage);
        }
    }

    private Image loadImageAsScaledImage(String imageFileAndPathName, int scaleWidth,
            int scaleHeight) {
        ImageIcon icon = loadImageAsImageIcon(imageFileAndPathName);
        if (icon == null) {
            return null;
        }
        // Scales to exactly the requested width and height, so the aspect ratio is not kept,
        // unlike createThumbnail.
        return icon.getImage().getScaledInstance(scaleWidth, scaleHeight, Image.SCALE_SMOOTH);

    }

    public static ImageIcon loadImageAsImageIcon(String imageFileAndPathName) {
        TRACER.info("loadImageAsImageIcon(" + imageFileAndPathName + ")");
        // The thread's context class loader is tried first; the system class loader is asked only
        // when that finds nothing.
        java.net.URL iconURL = Thread.currentThread().getContextClassLoader()
                .getResource(imageFileAndPathName);
        if (iconURL == null) {
            iconURL = ClassLoader.getSystemClassLoader().getResource(imageFileAndPathName);
        }

        ImageIcon result = null;
        // A non-null icon only means the resource was found. ImageIcon reads the data itself, so
        // broken data still yields an icon whose load status reports the error.
        if (iconURL != null) {
            result = new ImageIcon(iconURL, imageFileAndPathName);
        }

        if (result == null) {
            TRACER.info("Could not load the image (as imageIcon) with the filename '"
                    + imageFileAndPathName + "'!");
            TRACER.info("iconURL ='" + iconURL + "'!");
        }
        return result;
    }

    /**
     * Returns null for a missing resource, an IOException, or data that the reader cannot decode.
     */
    public BufferedImage loadImageAsBufferedImage(String imageFileAndPathName) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("loadImageAsBufferedImage(" + imageFileAndPathName + ")");
        }
        URL imageURL = Thread.currentThread().getContextClassLoader().getResource(
                imageFileAndPathName);
        if (imageURL == null) {
            imageURL = ClassLoader.getSystemClassLoader().getResource(imageFileAndPathName);
        }
        if (imageURL == null) {
            TRACER.info("Could not load the image with the filename '" + imageFileAndPathName
                    + "'!");
            return null;
        }

        try {
        	BufferedImage result;
            
        	// SVG resources are rasterised through SvgUtil; other formats go to ImageIO, which
        	// returns null when no reader fits the data.
        	if (imageURL.getFile().endsWith(".svg")) {
        		result = SvgUtil.svgToBufferedImage(imageURL);
        	} else {
        		result = ImageIO.read(imageURL);
        	}
        	
            if (result == null) {
                TRACER.info("Could not load the image (as buffered image) with the filename '"
                        + imageFileAndPathName + "'!");
            }
            return result;
        } catch (IOException e) {
            TRACER.info("Could not load the image (as buffered image) with the filename '"
                    + imageFileAndPathName + "'!", e);
            return null;
        }

    }
    
    public static BufferedImage convertToGray(Image image,
            Component imageObserverComponent) {
        // The image's size must be known when this runs. An image that is still loading reports
        // -1, and the BufferedImage constructor rejects that size.
        int width = image.getWidth(imageObserverComponent);
        int height = image.getHeight(imageObserverComponent);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bufferedImage.createGraphics();
        g2.drawImage(image, 0, 0, imageObserverComponent);
        // brighten:
        BufferedImage grayedImage = GfxUtil.changeToGray(GfxUtil.changeBrightnessAlpha(bufferedImage, 1.35f));
        g2.dispose();
        return grayedImage;
    }

	/**
	 * Same conversion for an icon, taking the size from the icon and drawing with no observer.
	 */
	public static ImageIcon convertToGray(ImageIcon icon) {
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.drawImage(icon.getImage(), 0, 0, null);
		// brighten:
		BufferedImage grayedImage = GfxUtil.changeToGray(GfxUtil.changeBrightnessAlpha(bufferedImage, 1.35f));
		g2.dispose();
		return new ImageIcon(grayedImage);
	}
    
    /**
     * Creates a scaled copy of the given image. The longer side of the resulting image is
     * scaled to the given maximum dimension, keeping the aspect ratio.
     * 
     * @param inImage
     *            the source image.
     * @param maxDim
     *            the size of the longer side of the new image.
     * @return the scaled image.
     */
    public static Image createThumbnail(Image inImage, double maxDim) {
    
        // get dimensions of image
        double inImageWidth = inImage.getWidth(null);
        double inImageHeight = inImage.getHeight(null);

        // determine thumbnail size from WIDTH and HEIGHT
        double scale = inImageWidth > inImageHeight ? maxDim / inImageWidth : maxDim / inImageHeight;
        // Casting truncates, so a very thin image can reach zero: 200x1 with maxDim 16 gives a
        // height of 0.08, cast to 0, and getScaledInstance throws IllegalArgumentException for a
        // zero size.
        int scaledW = (int) (scale * inImageWidth);
        int scaledH = (int) (scale * inImageHeight);

        return inImage.getScaledInstance(scaledW, scaledH, Image.SCALE_SMOOTH);
    }
    
	public Image getRepositoryImage(String imagePathInRepository) {
		
		if (StringUtil.isNotSet(imagePathInRepository)) {
			return null;
		}
		
		// A key whose soft reference has been cleared falls through to a new fetch, and the put
		// below replaces that entry.
		if (repositoryImagesCache.containsKey(imagePathInRepository)) {
			Image image = repositoryImagesCache.get(imagePathInRepository).get();
			if (image != null) {
				return image;
			}
		}
		
		try {
			// Any exception while fetching or decoding is logged and gives null; nothing is cached
			// for the failure, so the next call tries again.
			byte[] imageData = getImageData(imagePathInRepository);
			Image image = new ImageIcon(imageData).getImage();
			repositoryImagesCache.put(imagePathInRepository, new SoftReference<Image>(image));
			return image;
		} catch (Exception e) {
			TRACER.info("Could not load the image from the repository:"+imagePathInRepository, e);
		}
		
		return null;
	}
	
	public SvgPainter getSvgPainter(String imagePathInRepository) {
		
		if (StringUtil.isNotSet(imagePathInRepository)) {
			return null;
		}
		
		// Same lookup as getRepositoryImage: only a live soft reference counts as a hit.
		if (repositorySVGsCache.containsKey(imagePathInRepository)) {
			SvgPainter svgPainter = repositorySVGsCache.get(imagePathInRepository).get();
			if (svgPainter != null) {
				return svgPainter;
			}
		}
		
		try {
			byte[] imageData = getImageData(imagePathInRepository);
			// The painter is built from the raw bytes; any failure is logged and null is returned
			// without caching.
			SvgPainter svgPainter = new SvgPainter(imageData);
			repositorySVGsCache.put(imagePathInRepository, new SoftReference<SvgPainter>(svgPainter));
			return svgPainter;
		} catch (Exception e) {
			TRACER.info("Could not load the SVG from the repository:"+imagePathInRepository, e);
		}
		
		return null;
	}

	private byte[] getImageData(String imagePathInRepository)
			throws VelnonexException, IOException {
		// When a portal controller exists, the bytes come through the SOAP repository client.
		if (PortalController.isControllerCreated()) {
			return getImageDataFromRepository(imagePathInRepository);
		}
		
		// Otherwise the path is appended to the repository URL scheme, which needs a registered
		// stream handler; without one the URL constructor throws MalformedURLException, an
		// IOException passed to the caller.
		URL url = new URL("inubitrepository://" + imagePathInRepository);
		InputStream inputStream = url.openStream();
		return IBISUtilsHandler.readStream(inputStream).toByteArray();
	}

	private byte[] getImageDataFromRepository(String imagePathInRepository)
			throws VelnonexException {
		// A new SOAP client is created and logged in with the portal's stored credentials on every
		// call; no client or session is reused between downloads.
		IBISSoapClient client = new IBISSoapClient(PortalController.getInstance().getIbisURL(), "");
		client.loginUser(PortalController.getInstance().getIbisLogin(), PortalController.getInstance().getIbisPassword());
		
		RepositoryClient repositoryClient = new RepositoryClient(client, PortalController.getInstance().getIbisLogin(), "Portal", null);
		// The object is looked up by its repository path first, and its data is then downloaded
		// through the same client.
		RepositoryObject repositoryObject = repositoryClient.getObject(imagePathInRepository);
		
		return repositoryClient.downloadData(repositoryObject);
	}
}
