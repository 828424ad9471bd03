/*
 * Shows grabbed video frames in a separate SWT window for each name, for debugging. getGrabber
 * keeps one instance per name in a static map, replaces it once its shell is disposed, and makes
 * the shell visible. grab swaps the label's image for one built from the frame and packs the
 * window around it. These calls touch SWT widgets, so they belong on the display thread.
 */
package org.welrano.lib3d2;

import java.util.HashMap;
import java.util.Map;

import org.welrano.video.Frame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class C3DDebugGrabber implements IC3DGrabber {
	
	private static final Map<String, C3DDebugGrabber> grabbers = new HashMap<String, C3DDebugGrabber>();
	
	private Shell shell = new Shell(Display.getDefault());
	private Label image;	
	
	public C3DDebugGrabber(String name) {
		shell.setText(name);
		shell.setLayout(new FillLayout());
		image = new Label(shell, SWT.NONE);
	}
	
	public static IC3DGrabber getGrabber(String name) {
		C3DDebugGrabber grabber = grabbers.get(name);
		if(grabber == null || grabber.shell.isDisposed()) {
			grabber = new C3DDebugGrabber(name);
			grabbers.put(name, grabber);
		}
		if(!grabber.shell.isVisible()) {
			grabber.shell.setVisible(true);
		}
		return grabber;
	}

	@Override
	public void grab(Frame frame) {		
		// Disposes the previous image before replacing it, since each grab allocates a new one.
		Image img = image.getImage();
		if(img != null)  img.dispose();
		
		img = new Image(shell.getDisplay(), frame.toImageData());
		
		image.setImage(img);
		image.setSize(frame.dimI, frame.dimJ);
		shell.pack();
	}

}
