/*
 * Paints a background that cycles through images with a fade. A slow timer fires at the configured
 * interval, given in seconds and converted to milliseconds, and starts a 50 ms fade timer that
 * lowers the shared alpha by 0.1 per tick. When alpha reaches zero, counter moves to the next
 * image. paint draws the image at counter with that alpha. Images load lazily, and a single
 * default image is used when none load.
 */
package com.velnonex.ibis.configuration;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.DirectoryProperty;
import com.velnonex.ibis.utils.property.type.ExternalFileProperty;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class IBISFadingPanel extends IBISJPanel implements ActionListener {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISFadingPanel.class);

	/**
	 * Ten ticks of -0.1 take alpha from 1 to about zero, so one fade lasts roughly half a second
	 * at the 50 ms rate.
	 */
	private static final float DELTA = -0.1f;
	private final Timer imageChangeTimer;
	private final Timer fadeOutTimer;

	private List<Image> backgroundImages = Collections.emptyList();

	private Image defaultVirtimoImage;
	private int counter;
	private float alpha;
	private boolean useDefaultImage;

	public IBISFadingPanel() {
		setLayout(new BorderLayout());
		setOpaque(false);
		setBackground(Colors.transparentBackgroundColor);
		final int refreshInterval = WorkSpace.getProperty(SystemUserOptions.LoginBackgroundImageRefreshInterval).integerValue() * 1000;
		imageChangeTimer = new Timer(refreshInterval, this);
		counter = 0;
		alpha = 1.0f;
		fadeOutTimer = new Timer(50, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				alpha += DELTA;
				// Reaching zero ends the fade: alpha returns to 1 so the next image shows fully,
				// and with eight images counter wraps from 7 to 0.
				if (alpha <= 0) {
					alpha = 1.0f;
					fadeOutTimer.stop();
					counter++;
					if (counter >= getBackgroundImages().size()) {
						counter = 0;
					}
				}
				repaintFadingPanel();
			}
		});
	}

	private List<Image> loadBackgroundImages() {
		final File fileValue = ((DirectoryProperty) WorkSpace.getProperty(SystemUserOptions.LoginBackgroundImages)).fileValue();
		// A folder named "Default images" selects the bundled bg1.jpg to bg8.jpg; range(1, 9)
		// excludes 9.
		if ("Default images".equals(fileValue.getName())) {
			return IntStream.range(1, 9)
					.mapToObj(i -> loadImage(String.format("workbenchBackground/bg%d.jpg", i)))
					.collect(Collectors.toUnmodifiableList());
		}
		final File[] imageFiles = fileValue.listFiles();
		if (imageFiles != null) {
			return loadCustomBackgroundImages(imageFiles);
		}
		return Collections.emptyList();
	}

	private List<Image> loadCustomBackgroundImages(File[] imageFiles) {
		final List<Image> customBackgroundImages = new ArrayList<>();
		for (File imageFile : imageFiles) {
			try {
				Image image = ImageIO.read(imageFile);
				if (image != null) {
					// Images are scaled to the panel size at load time, and later resizes do not
					// rescale them; unreadable files are skipped with a warning.
					customBackgroundImages.add(image.getScaledInstance(getWidth(), getHeight(), Image.SCALE_SMOOTH));
				} else {
					TRACER.warn("Error when loading login background image : " + imageFile);
				}
			} catch (IOException e) {
				TRACER.warn("Error when loading login background image : " + imageFile);
			}
		}
		return Collections.unmodifiableList(customBackgroundImages);
	}

	private Image loadImage(String imageFileName) {
		return ImageServer.getInstance()
					.getImageIcon(imageFileName)
					.getImage()
					.getScaledInstance(getWidth(), getHeight(), Image.SCALE_SMOOTH);
	}

	private List<Image> getBackgroundImages() {
		// An empty list counts as not loaded, so a folder that yields no images is reread on every
		// call.
		if (backgroundImages.isEmpty()) {
			backgroundImages = loadBackgroundImages();
		}
		return backgroundImages;
	}

	private Image getDefaultVirtimoImage() {
		if (defaultVirtimoImage == null) {
			final File backgroundImagePath = ((ExternalFileProperty) WorkSpace.getProperty(SystemUserOptions.BackgroundImage)).fileValue();
			// The name "Default image" selects the bundled image; otherwise the configured file is
			// read, and if that fails the field stays null and loading is retried on the next
			// call.
			if ("Default image".equals(backgroundImagePath.getName())) {
				defaultVirtimoImage = loadImage("Virtimo_Background.png");
			} else {
				try {
					Image image = ImageIO.read(backgroundImagePath);
					if (image != null) {
						defaultVirtimoImage = image.getScaledInstance(getWidth(), getHeight(), Image.SCALE_SMOOTH);
					} else {
						TRACER.warn("Error when loading background image");
					}
				} catch (IOException e) {
					TRACER.warn("Error when loading background image");
				}
			}
		}
		return defaultVirtimoImage;
	}

	@Override
	public void paint(Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		final Composite originalComposite = g2d.getComposite();
		// The default image is drawn without the fade composite, and the original composite is
		// restored before super.paint so child components draw unfaded.
		if (!useDefaultImage) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, alpha));
		}
		Image backgroundImage = getBackgroundImage(counter);
		g2d.drawImage(backgroundImage, 0, 0, this);
		g2d.setComposite(originalComposite);
		super.paint(g);
	}

	private Image getBackgroundImage(int counter) {
		if (useDefaultImage) {
			return getDefaultVirtimoImage();
		}
		final List<Image> images = getBackgroundImages();
		if (images.isEmpty()) {
			return getDefaultVirtimoImage();
		}
		return images.get(counter);
	}

	public void startImageAnimation() {
		imageChangeTimer.start();
	}

	public void stopImageAnimation() {
		fadeOutTimer.stop();
		imageChangeTimer.stop();
	}
	
	public void setDefaultBackgroundImage() {
		// This takes effect only while the change timer is stopped. No code in this class resets
		// useDefaultImage, so the default image stays even if the animation restarts.
		if (!imageChangeTimer.isRunning()) {
			useDefaultImage = true;
			repaintFadingPanel();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each interval tick starts a fresh fade from full opacity.
		alpha = 1.0f;
		fadeOutAnimation();
		repaintFadingPanel();
	}

	private void repaintFadingPanel() {
		// Invalidation and repaint are queued onto the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			invalidate();
			repaint();
		});
	}

	private void fadeOutAnimation() {
		fadeOutTimer.start();
	}
}
