/*
 * Keeps the canvas scroll bars in step with the 3D camera and turns scroll bar drags into camera
 * moves. update recomputes each bar's thumb and selection from the padded bounding box of the
 * visible objects and from the area the viewport covers. It only does this after cameraChanged has
 * been called or the visible set has changed, and it stores the selection it sets in selX and
 * selY. widgetSelected then moves the camera by the change from that stored selection and passes
 * the event on to registered listeners. With custom scrolling on, neither step touches the camera,
 * and the bars are left to the setters.
 */
package org.welrano.lib3d2;

import org.welrano.math.MathUtilities;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.threads.Exec;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.services.IDisposable;

public class C3DScrollManager implements IDisposable, SelectionListener
{
	private C3DOnscreen canvas;
	private ScrollBar hbar, vbar;
	private boolean updateScrollbars;
	/**
	 * spanX and spanY are the world extents mapped onto the full bar range; selX and selY are the
	 * selections last set or applied, which serve as the baseline for the next drag.
	 */
	private float spanX, spanY;
	private float selX, selY;
	private boolean customScrolling;

	/**
	 * Bars work on a fixed range up to SCROLLBAR_MAX, and thumb and selection are fractions of it,
	 * so an increment of 10000 is 1 percent of the range.
	 */
	private static final int SCROLLBAR_MAX = 1000000;
	private static final float SCENE_BORDER = 0.05f;
	private static final Vector3Df Z_UNIT = new Vector3Df(0, 0, 1);
	private ListenerList<SelectionListener> listeners = new ListenerList<>();

	C3DScrollManager(C3DOnscreen canvas)
	{
		this.canvas = canvas;
		hbar = canvas.getHorizontalBar();
		if (hbar != null)
		{
			hbar.setMaximum(SCROLLBAR_MAX);
			hbar.setIncrement(10000);
			hbar.setPageIncrement(20000);
			hbar.addSelectionListener(this);
		}
		vbar = canvas.getVerticalBar();
		if (vbar != null)
		{
			vbar.setMaximum(SCROLLBAR_MAX);
			vbar.setIncrement(10000);
			vbar.setPageIncrement(20000);
			vbar.addSelectionListener(this);
		}
	}

	@Override
	public void dispose()
	{
		if (hbar != null)
		{
			hbar.removeSelectionListener(this);
			hbar.dispose();
		}
		if (vbar != null)
		{
			vbar.removeSelectionListener(this);
			vbar.dispose();
		}
	}

	void cameraChanged()
	{
		updateScrollbars = true;
	}

	void update()
	{
		if (customScrolling)
			return;
		// Update scroll bars
		C3DContext context = canvas.getC3DContext();
		if (!updateScrollbars && !context.getVisibleObjects().hasChanged())
			return;
		updateScrollbars = false;
		C3DBoundingBox objectsBox = context.getVisibleObjectsBoundingBox();
		if (!objectsBox.isValid())
			return;
		// The box is padded by 5 percent of its extent on each side; x from 0 to 100 becomes -5 to
		// 105.
		float minX = objectsBox.ext[0] - SCENE_BORDER * objectsBox.getExtentX();
		float maxX = objectsBox.ext[3] + SCENE_BORDER * objectsBox.getExtentX();
		float minY = objectsBox.ext[1] - SCENE_BORDER * objectsBox.getExtentY();
		float maxY = objectsBox.ext[4] + SCENE_BORDER * objectsBox.getExtentY();
		Vector2Df viewportSize = context.getViewport().getSize().getGL();
		Vector3Df cameraPos = context.getCamera().getTranslate(canvas.getOrigin());
		// Two opposite viewport corners are mapped to render coordinates using Z_UNIT and the
		// camera's z; if either cannot be mapped, the bars keep their current state.
		Vector3Df radarLeft = context.mapToRenderCoordinatesPlanar(UIVector.fromGL(0, viewportSize.y()), Z_UNIT, cameraPos.c[2]);
		Vector3Df radarRight = context.mapToRenderCoordinatesPlanar(UIVector.fromGL(viewportSize.x(), 0), Z_UNIT, cameraPos.c[2]);
		if (radarLeft == null || radarRight == null)
			return;

		float cameraX = cameraPos.c[0];
		float cameraY = cameraPos.c[1];
		float viewportW = radarRight.c[0] - radarLeft.c[0];
		float viewportH = radarRight.c[1] - radarLeft.c[1];
		// The span covers both the padded box and the viewport's extent, so it is never smaller
		// than viewportW computed above.
		spanX = Math.max(radarRight.c[0], maxX) - Math.min(radarLeft.c[0], minX);
		spanY = Math.max(radarRight.c[1], maxY) - Math.min(radarLeft.c[1], minY);

		selX = setScrollbar(hbar, minX, maxX, cameraX, viewportW, spanX, false);
		selY = setScrollbar(vbar, minY, maxY, cameraY, viewportH, spanY, true);
	}

	private static float setScrollbar(ScrollBar bar, float minX, float maxX, float camX, float viewportW, float spanX, boolean invert)
	{
		if (bar == null)
			return 0;

		// When the whole span fits in the viewport there is nothing to scroll, so the bar is
		// disabled and 0 is returned.
		if (spanX > viewportW)
		{
			bar.setEnabled(true);
			// With viewportW 200 and spanX 1000, the thumb is 200000 and max is 800000; a camera
			// midway gives frac 0.5 and a selection of 400000.
			float thumb = viewportW / spanX * SCROLLBAR_MAX;
			float max = SCROLLBAR_MAX - thumb;
			float frac;
			if (camX < minX + viewportW / 2)
				frac = 0;
			else if (camX > maxX - viewportW / 2)
				frac = 1;
			else
				frac = (camX - (minX + viewportW / 2)) / ((maxX - viewportW / 2) - (minX + viewportW / 2));
			// The vertical bar is inverted, so a larger y gives a smaller selection.
			if (invert)
				frac = 1 - frac;
			float sel = frac * max;
			bar.setThumb((int) thumb);
			bar.setSelection((int) sel);
			return sel;
		}
		else
		{
			bar.setEnabled(false);
		}
		return 0;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (e.widget == null)
			return;
		if (!customScrolling)
		{
			if (e.widget == hbar)
				scrolled(hbar, spanX, selX, hbar.getSelection());
			if (e.widget == vbar)
				scrolled(vbar, spanY, selY, vbar.getSelection());
		}
		// Listeners are notified only while a bar is visible, and this happens even in custom
		// scrolling.
		if ((hbar != null && hbar.isVisible()) || (vbar != null && vbar.isVisible()))
			listeners.forEach(c -> c.widgetSelected(e));
	}

	private void scrolled(ScrollBar scrollBar, float spanX, float selX, float sel)
	{
		// The selection is clamped to the range the thumb can reach.
		sel = MathUtilities.clamp(0f, SCROLLBAR_MAX - scrollBar.getThumb(), sel);
		Vector3D camera = canvas.getC3DContext().getCamera().getTranslateWC();
		// A move from 400000 to 410000 gives frac 0.01, which with a span of 1000 is 10 world
		// units.
		float frac = (sel - selX) / SCROLLBAR_MAX;

		if (scrollBar == hbar)
		{
			camera.c[0] += frac * spanX;
			this.selX = sel;
		}
		else
		{
			// Subtracting here mirrors the inversion applied to the vertical bar in setScrollbar.
			camera.c[1] -= frac * spanX;
			this.selY = sel;
		}
		canvas.doRedraw(Exec.ASYNC);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		listeners.forEach(c -> c.widgetDefaultSelected(e));
	}

	public void setCusomScrolling(boolean customScrolling)
	{
		this.customScrolling = customScrolling;
	}

	public void addSelectionListener(SelectionListener listener)
	{
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * These accessors use the bars directly, so they require that the canvas supplied them.
	 */
	public int getHPosition()
	{
		return hbar.getSelection();
	}

	public void setHPosition(int n)
	{
		hbar.setSelection(n);
	}

	public int getVPosition()
	{
		return vbar.getSelection();
	}

	public void setVPosition(int n)
	{
		vbar.setSelection(n);
	}

	public void setVScroll(int mini, int max, int n)
	{
		setScroll(vbar, mini, max, n);
	}

	public void setHScroll(int mini, int max, int n)
	{
		setScroll(hbar, mini, max, n);
	}

	public void setScroll(ScrollBar bar, int mini, int max, int n)
	{
		bar.setMinimum(mini);
		bar.setMaximum(max);
		bar.setThumb(n);
		// Passing n = 50 gives an increment of 5 and a page increment of 50.
		bar.setIncrement(n / 10);
		bar.setPageIncrement(n);
	}

	public int getVMaximum()
	{
		return vbar.getMaximum();
	}

	public int getHMaximum()
	{
		return hbar.getMaximum();
	}

	public int getVThumb()
	{
		return vbar.getThumb();
	}

	public int getHThumb()
	{
		return hbar.getThumb();
	}

	public void setVScrollVisible(boolean vscroll)
	{
		vbar.setVisible(vscroll);
	}

	public void setHScrollVisible(boolean hscroll)
	{
		hbar.setVisible(hscroll);
	}

	public boolean isVScrollVisible()
	{
		if (vbar != null && vbar.isVisible())
			return true;
		return false;
	}

	public boolean isHScrollVisible()
	{
		if (hbar != null && hbar.isVisible())
			return true;
		return false;
	}
}
