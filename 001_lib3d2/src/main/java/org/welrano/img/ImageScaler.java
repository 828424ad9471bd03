package org.welrano.img;

import java.awt.image.ImageObserver;

/**
 * AWT image helpers.
 */
public final class ImageScaler {

	/**
	 * Observer for drawing images: it asks for further updates until the image is complete or
	 * failed.
	 */
	public static final ImageObserver AWT_OBSERVER = (img, flags, x, y, width, height) ->
			(flags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;

	private ImageScaler() {
	}
}
