/*
 * Shows an SWT composite inside the 3D view. The composite lives in a hidden trimless shell, is
 * printed into an image, and the image is uploaded as a texture drawn as a rectangle at `pos`. As
 * an event grabber registered in the constructor and removed in `dispose`, it receives mouse
 * events from the GL canvas. It maps them into composite coordinates, calls the listeners of the
 * enabled child under the cursor, and emulates button pressing and selection itself. Any change to
 * a button's look sets `updateTexture` so the next render reprints the composite. Push buttons
 * made through `newControl` become toggle buttons that are shown held while the mouse is down.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.ColorRegistry;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IEventGrabber;
import org.welrano.ui.hid.UIVector;
import org.welrano.util.ClassUtilities;
import org.welrano.video.Frame;
import org.welrano.video.RGBA8Frame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class C3DSWTComposite extends C3DLeaf implements IEventGrabber {
	/**
	 * Control data key whose `Boolean.TRUE` value marks a toggle button that stands in for a push
	 * button.
	 */
	private static final String TOGGLE_ON_MOUSE_DOWN = C3DSWTComposite.class.getName() + ".toggleOnMouseDown";
	private final Shell shell;
	private final Composite composite;
	/**
	 * A 16x16 placeholder; the first render replaces it with the printed composite.
	 */
	private final C3DGLTexture texture = new C3DGLTexture(new RGBA8Frame(16, 16));
	private final C3DGLTexture.C3DGLTextureHandle textureHandle = texture.newHandle();
	private boolean updateTexture = true;
	/**
	 * Cached bounds. It is cleared only by `setLocation`, not when the composite's content or size
	 * changes.
	 */
	private C3DBoundingBox bb;
	private UIVector pos = UIVector.ZERO;
	private UIVector offset = UIVector.ZERO;
	/**
	 * The button that got the last left mouse-down, cleared on the matching mouse-up.
	 */
	private Control mouseDownControl;
	C3DVboBuilder vboBuilder = new C3DVboBuilder();

	public C3DSWTComposite(String name) {
		super(name);
		shell = new Shell(Display.getDefault(), SWT.NO_TRIM);
		SWTUtilities.addSWTBotKey(shell, "C3DSWTComposite." + name);
		composite = new Composite(shell, SWT.NONE);
		// This colour also becomes the image's transparent pixel value in `render`.
		composite.setBackground(ColorRegistry.getSWTColor(0xde, 0xdf, 0xe0));
		HIDTargetManager.getDefault().addEventGrabber(this);
	}

	@Override
	public void dispose() {
		HIDTargetManager.getDefault().removeEventGrabber(this);
		shell.dispose();
		super.dispose();
	}

	@Override
	public void disposeInternal(GL4 gl) {
		vboBuilder.dispose(gl);
		textureHandle.dispose(gl);
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		if (bb == null) {
			bb = new C3DBoundingBox();
			Vector2Df pf = pos.getGL();
			// `computeSize(-1, -1)` asks for the preferred size (`SWT.DEFAULT`), so the box spans
			// from `pos` to `pos` plus that size, both converted to GL coordinates.
			Vector2Df ps = pos.add(UIVector.fromSWT(composite.computeSize(-1, -1))).getGL();
			bb.add(pf.x(), pf.y(), 0.0f);
			bb.add(ps.x(), ps.y(), 0.0f);
		}
		return bb;
	}

	public void setLocation(UIVector pos) {
		if (!this.pos.equals(pos)) {
			this.pos = pos;
			bb = null;
		}
	}

	public void setMouseOffset(UIVector offset) {
		this.offset = offset;
	}

	/**
	 * Copies each composite's background down to all its descendants, so every child matches the
	 * colour treated as transparent.
	 */
	private static void setBackground(Composite comp) {
		for (Control c : comp.getChildren()) {
			c.setBackground(comp.getBackground());
			if (c instanceof Composite) {
				setBackground((Composite) c);
			}
		}
	}

	@Override
	protected void render(GL4 gl, C3DContext rc, MatricesStack ms, IRenderer.IImmutableState state) {
		// Reprints only when flagged: lay out, size the composite to its preferred size, print it
		// into a 24-bit image, then upload that as the texture.
		if (updateTexture) {
			setBackground(composite);
			composite.layout();
			Point pt = composite.computeSize(-1, -1);
			composite.setSize(pt.x, pt.y);
			ImageData data = new ImageData(pt.x, pt.y, 24, ImageRegistry.RGB888);
			// Marks the pixel value of the background colour as transparent in the image data.
			data.transparentPixel = data.palette.getPixel(composite.getBackground().getRGB());
			Image image = new Image(Display.getDefault(), data);
			GC gc = new GC(image);
			gc.setBackground(composite.getBackground());
			// Showing the hidden shell while printing can change the active shell, so the previous
			// one is remembered and reactivated afterwards.
			Shell oldmod = Display.getDefault().getActiveShell();
			render(composite, gc);
			// restore the previously active shell
			if (oldmod != null) {
				oldmod.setActive();
			}
			gc.dispose();
			// The GC is disposed before the image data is read. The SWT image is disposed once its
			// pixels are copied into a frame.
			texture.setTexture(Frame.newFrame(image.getImageData()));
			image.dispose();
			updateTexture = false;
		}
		IRenderer.IImmutableState imutableState = textureHandle.getImmutableState(gl, rc, state, "colorMap",
				C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
		RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();
		ph.uniform1i("textured", 1);
		imutableState = rc.getRenderer().setUniforms(imutableState, ph);
		// The rectangle starts at `pos` in GL coordinates and its size comes from the local
		// bounds, so the texture's size follows the composite's preferred size.
		float w = getLocalBoundingBox().getExtentX();
		float h = getLocalBoundingBox().getExtentY();
		Vector2Df bbmin = pos.getGL();
		rc.getQuadrics().drawCallRect(gl, rc, imutableState, ms.getMvCurrent(null), ms.getProjCurrent(null), bbmin.x(),
				bbmin.y(), bbmin.x() + w, bbmin.y() + h);
	}

	private static void render(Composite comp, GC gc) {
		// the shell is shown only while the composite is printed
		comp.getShell().setVisible(true);
		comp.print(gc);
		comp.getShell().setVisible(false);
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * Only events from a live `C3DOnscreen` count. The pointer is shifted by the mouse offset
	 * before the GL-space point test against the bounding box.
	 */
	private boolean isInside(MouseEvent e) {
		if (!(e.widget instanceof C3DOnscreen)) {
			return false;
		}
		if (e.widget.isDisposed()) {
			return false;
		}
		Vector2Df vec2df = UIVector.fromSWT(e.x, e.y).sub(offset).getGL();
		return getBoundingBox().contains(new Vector3Df(vec2df.x(), vec2df.y(), 0.0f));
	}

	@Override
	public boolean handle(Event e) {
		return false;
	}

	/**
	 * Returns whether the pointer is over the composite. When it is outside, a held toggle button
	 * is released.
	 */
	@Override
	public boolean handle(MouseEvent me, IEventGrabber.State state, int eventType) {
		boolean inside = isInside(me);
		boolean refresh = false;
		if (inside) {
			Point pt = new Point(0, 0);
			// The point is made relative to the composite by subtracting both `pos` and the mouse
			// offset.
			org.eclipse.swt.widgets.Control cursorControl = getCursorControl(composite,
					UIVector.fromSWT(me.x, me.y).sub(pos).sub(offset), pt);
			if (cursorControl != null) {
				Event event = SWTUtilities.newEvent(me, eventType);
				// Calls the child's listeners directly with an event built from the mouse event,
				// because the real mouse never reaches the hidden shell.
				for (org.eclipse.swt.widgets.Listener l : cursorControl.getListeners(eventType)) {
					l.handleEvent(event);
				}
				if (cursorControl instanceof Button) {
					refresh |= forwardForSelection((Button) cursorControl, pt, me, eventType);
				}
			}
		} else {
			refresh = fixToggleItem(null);
		}
		if (refresh) {
			updateTexture = true;
			((C3DOnscreen) me.widget).doRedraw(Exec.ASYNC);
		}
		return inside;
	}

	/**
	 * Searches depth first, trying nested composites before the composite itself, and returns the
	 * first enabled child whose bounds contain `loc`. It writes that child-local point into `pt`.
	 * For example, `loc` (50,30) and a child composite at (40,20) recurse with (10,10). If the
	 * composite is disposed, the grabber unregisters itself and returns null.
	 */
	private org.eclipse.swt.widgets.Control getCursorControl(Composite comp, UIVector loc, Point pt) {
		if (comp.isDisposed()) {
			HIDTargetManager.getDefault().removeEventGrabber(this);
			return null;
		}
		for (org.eclipse.swt.widgets.Control c : comp.getChildren()) {
			if (c instanceof Composite) {
				org.eclipse.swt.widgets.Control cf = getCursorControl((Composite) c,
						loc.sub(UIVector.fromSWT(c.getLocation())), pt);
				if (cf != null) {
					return cf;
				}
			}
			Point plocal = loc.getSWT();
			if (c.isEnabled()) {
				if (c.getBounds().contains(plocal.x, plocal.y)) {
					pt.x = plocal.x;
					pt.y = plocal.y;
					return c;
				}
			}
		}
		return null;
	}

	@Override
	public boolean handle(KeyEvent e, int eventType) {
		return false;
	}

	/**
	 * Keeps a pressed toggle-on-press button selected only while `item` is that button, and
	 * deselects it otherwise. Returns true when the selection actually changed, so the texture
	 * needs reprinting.
	 */
	private boolean fixToggleItem(Control item) {
		boolean refresh = false;
		if (mouseDownControl instanceof Button && toggleOnMouseDown((Button) mouseDownControl)) {
			if (item == mouseDownControl) {
				refresh = !((Button) mouseDownControl).getSelection();
				((Button) mouseDownControl).setSelection(true);
			} else {
				refresh = ((Button) mouseDownControl).getSelection();
				((Button) mouseDownControl).setSelection(false);
			}
		}
		return refresh;
	}

	/**
	 * Only the left button is emulated. Mouse-down shows a toggle-on-press button selected and
	 * remembers it. Mouse-up on the same button deselects it again, or flips a real toggle. It
	 * then redraws synchronously so the new look shows before the Selection listeners run, and
	 * returns false because that refresh already happened. Mouse-up on another button just forgets
	 * the pressed one.
	 */
	private boolean forwardForSelection(Button item, Point pt, MouseEvent me, int eventType) {
		Event swtEvent = new Event();
		swtEvent.display = me.display;
		swtEvent.time = me.time;
		swtEvent.widget = item; // instead of gl canvas
		swtEvent.data = me.data;
		swtEvent.item = item;
		swtEvent.x = pt.x;
		swtEvent.y = pt.y;
		swtEvent.width = item.getSize().x;
		swtEvent.height = item.getSize().y;
		swtEvent.stateMask = me.stateMask;
		swtEvent.doit = true;
		boolean updatetexture = fixToggleItem(item);
		if (me.button == 1) {
			switch (eventType) {
			// Always returns true so the caller redraws with the button shown pressed.
			case SWT.MouseDown:
				if (toggleOnMouseDown(item)) {
					item.setSelection(true);
				}
				mouseDownControl = item;
				return true;
			case SWT.MouseUp:
				if (mouseDownControl != item) {
					mouseDownControl = null;
					break;
				}
				if (toggleOnMouseDown(item)) {
					item.setSelection(false);
				} else {
					item.setSelection(!item.getSelection());
				}
				mouseDownControl = null;
				updateTexture = true;
				((C3DOnscreen) me.widget).doRedraw(Exec.SYNC);
				swtEvent.type = SWT.Selection;
				for (org.eclipse.swt.widgets.Listener l : item.getListeners(SWT.Selection)) {
					l.handleEvent(swtEvent);
				}
				updatetexture = false;
				break;
			}
		}
		return updatetexture;
	}

	/**
	 * Builds the control through its `(Composite, int)` constructor by reflection and returns null
	 * on any failure. For example, `SWT.PUSH | SWT.FLAT` becomes `SWT.TOGGLE | SWT.FLAT`, with the
	 * toggle-on-press marker set to true.
	 */
	public <T extends Control> T newControl(Class<T> cl, Composite parent, int style) {
		try {
			Boolean toggleOnMouseDown = Boolean.FALSE;
			if ((style & SWT.PUSH) != 0) {
				style = (style & ~SWT.PUSH) | SWT.TOGGLE;
				toggleOnMouseDown = Boolean.TRUE;
			}
			T toReturn = cl.getConstructor(Composite.class, ClassUtilities.CLS_int).newInstance(parent, style);
			toReturn.setData(TOGGLE_ON_MOUSE_DOWN, toggleOnMouseDown);
			return toReturn;
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean toggleOnMouseDown(Control cc) {
		return cc != null && Boolean.TRUE.equals(cc.getData(TOGGLE_ON_MOUSE_DOWN));
	}
}
