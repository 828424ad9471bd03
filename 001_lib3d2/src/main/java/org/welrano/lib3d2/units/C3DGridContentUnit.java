/*
 * Renders a reference grid and the world X and Z axis lines. Three grid planes share one C3DGrid,
 * each under its own rotation, and each is tinted through a C3DAlpha. The TRANSPARENT pass, and
 * the WIREFRAME pass when in wireframe mode, draw the thin grid. In orthographic views the side
 * planes fade in only when the view is nearly aligned with them. The AUX pass snaps the planes to
 * the camera point of interest by the context grid scale and draws the thick axis lines with
 * blending off. It switches each axis line on only while that axis crosses the grid.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.attrib.C3DAlpha;
import org.welrano.lib3d2.attrib.C3DColorNode;
import org.welrano.lib3d2.attrib.C3DLineStyle;
import org.welrano.lib3d2.leaf.C3DGrid;
import org.welrano.lib3d2.leaf.C3DLine;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.C3DTransRotXYZScale;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;

/**
 * Grid render unit. Renders all grids.
 *
 */
public class C3DGridContentUnit extends C3DAbstractContentUnit {
	/**
	 * Number of grid cells per side; GRID_SIZE2, half of it, is the extent on either side of the
	 * snapped centre.
	 */
	private static final int GRID_SIZE = 40;
	private static final int GRID_SIZE2 = GRID_SIZE/2;

	/**
	 * Wraps a line that can be detached from and reattached to a line style. The added flag makes
	 * repeated enable or disable calls do nothing.
	 */
	class ToggleableLine {
		public C3DLine line = new C3DLine();
		private C3DLineStyle lineStyle;
		private boolean added;

		public ToggleableLine(final C3DLineStyle lineStyle) {
			this.lineStyle = lineStyle;
			lineStyle.add(line);
			added = true;
		}

		void enable() {
			if (!added) {
				lineStyle.add(line);
				added = true;
			}
		}
		void disable() {
			if (added) {
				lineStyle.remove(line);
				added = false;
			}
		}
	}

	/**
	 * The X plane is the grid rotated 90 about Y, the Y plane is rotated 90 about X, and the Z
	 * plane is unrotated; all three reuse the same grid node.
	 */
	C3DTransRotXYZScale gridTransX = new C3DTransRotXYZScale(0, 0, 0, 0, 90, 0, 1, 1, 1);
	C3DTransRotXYZScale gridTransY = new C3DTransRotXYZScale(0, 0, 0, 90, 0, 0, 1, 1, 1);
	C3DTransRotXYZScale gridTransZ = new C3DTransRotXYZScale(0, 0, 0, 0, 0, 0, 1, 1, 1);

	C3DAlpha gridAlpahX = new C3DAlpha(C3DColor.GREY, 0.5f, gridTransX);
	C3DAlpha gridAlpahY = new C3DAlpha(C3DColor.GREY, 0.5f, gridTransY);
	C3DAlpha gridAlpahZ = new C3DAlpha(C3DColor.GREY, 0.5f, gridTransZ);

	C3DLineStyle gridXYZLineStyle;
	C3DLineStyle gridThinLineStyle;
	ToggleableLine gridXLine;
	ToggleableLine gridZLine;

	C3DColorNode gridColor;
	C3DColorNode gridColorThinAlpha;

	public C3DGridContentUnit(final C3DRenderCore renderCore) {
		// The unit is registered for AUX, WIREFRAME and TRANSPARENT; OPAQUE, BOUNDING_BOXES and
		// OVERLAY fall to the empty default branch.
		super(renderCore, "Grid", RenderContent.AUX, RenderContent.WIREFRAME, RenderContent.TRANSPARENT);

		gridThinLineStyle = new C3DLineStyle(1f, true, C3DLineStyle.WidthMode.ABSOLUTE);
		gridThinLineStyle.add(gridAlpahX, gridAlpahY, gridAlpahZ);
		gridColorThinAlpha = new C3DColorNode(C3DColor.GREY, gridThinLineStyle);
		final C3DGrid grid = new C3DGrid(GRID_SIZE, GRID_SIZE, 1f, 1f);
		gridTransX.add(grid);
		gridTransY.add(grid);
		gridTransZ.add(grid);

		gridXYZLineStyle = new C3DLineStyle(3f, false, C3DLineStyle.WidthMode.ABSOLUTE);
		gridColor = new C3DColorNode(C3DColor.GREY, gridXYZLineStyle);
		gridXLine = new ToggleableLine(gridXYZLineStyle);
		gridZLine = new ToggleableLine(gridXYZLineStyle);
	}

	@Override
	public IRenderer.IImmutableState initContent(
			final GL4 gl,
			final C3DContext ctx,
			final MatricesStack ms,
			final IRenderer.IImmutableState unitState)
	{
		// The grid scale is refreshed before any pass reads getGridScale in calcGridPositions.
		ctx.updateGridScale();
		return null;
	}

	@Override
	public void renderContent(
			final RenderContent renderState1,
			final GL4 gl,
			final C3DContext ctx,
			final MatricesStack ms,
			final IRenderer.IImmutableState unitState)
	{
		// In wireframe mode, WIREFRAME turns alpha off on the thin lines and falls through to the
		// TRANSPARENT drawing code. In any other mode, WIREFRAME returns and TRANSPARENT draws
		// with alpha on, so the thin grid is drawn once in either case.
		switch (renderState1) {
			case WIREFRAME:
				// inhibit wild blending in wireframe mode
				if (ctx.getRenderer().getUiMode(unitState) != IRenderer.Mode.M_WIREFRAME) {
					return;
				}
				gridThinLineStyle.setAlpha(false);
				// FALLTHROUGH
			case TRANSPARENT:
				if (ctx.getRenderer().getUiMode(unitState) != IRenderer.Mode.M_WIREFRAME) {
					gridThinLineStyle.setAlpha(true);
				}

				final C3DCameras.Camera cam = ctx.getCamera();
				if (cam.showGrid()) {
					gridThinLineStyle.setWidth(ctx.lineWidth);
					float cosX = 0;
					float cosZ = 0;
					// The power of 128 makes a plane show only near exact alignment. A dot product
					// of 0.99 gives about 0.28, which is cut to 0, while 0.995 gives about 0.53.
					// In perspective views both stay 0, so only the Y plane keeps alpha.
					if (!cam.perspective) {
						cosZ = (float) Math.pow(cam.getNegatedViewVector().dot(Vector3Df.Z), 128);
						if (cosZ < 0.3) {
							cosZ = 0;
						}
						cosX = (float) Math.pow(cam.getNegatedViewVector().dot(Vector3Df.X), 128);
						if (cosX < 0.3) {
							cosX = 0;
						}
					}
					gridAlpahX.setAlpha(cosX);
					gridAlpahZ.setAlpha(cosZ);

					gridColorThinAlpha.renderNode(gl, ctx, ms, unitState);
				}
				break;
			case AUX:
				if (ctx.getCamera().showGrid()) {
					gridXYZLineStyle.setWidth(ctx.lineWidth + 2f);

					calcGridPositions(ctx);

					// Blending is turned off only in the derived state for the axis lines;
					// unitState itself is unchanged.
					final IRenderer.IImmutableState state = ctx.getRenderer().setUnitOff(unitState, IRenderer.UnitOff.BLEND);
					gridColor.renderNode(gl, ctx, ms, state);
				}
				break;
			case OPAQUE:
			case BOUNDING_BOXES:
			case OVERLAY:
			default:
				break;
		}
	}

	private void calcGridPositions(final C3DContext ctx) {
		// shift grid to camera look at
		final double gridScale = ctx.getGridScale();
		final Vector3D cameraIWC = ctx.getCamera().getPoIWC();
		final double cammX = cameraIWC.c[0];
		final double cammY = cameraIWC.c[1];
		final double cammZ = cameraIWC.c[2];
		final C3DOrigin origin = ctx.getRenderCore().getOrigin();
		// Java % keeps the sign of the dividend, so snapping moves toward zero. With scale 2, 7.5
		// becomes 6 and -7.5 becomes -6.
		final double gridLookAtX = cammX - (cammX % gridScale);

		// force "render" grid at y=0
		final float gridRenderPos = origin.wc2renderY(0);
		final double gridLookAtZ = cammZ - (cammZ % gridScale);
		final double gridLookAtY = cammY - (cammY % gridScale);

		gridTransX.t(origin.wc2renderX(gridLookAtX), origin.wc2renderY(gridLookAtY), origin.wc2renderZ(gridLookAtZ));
		gridTransY.t(origin.wc2renderX(gridLookAtX), gridRenderPos, origin.wc2renderZ(gridLookAtZ));
		gridTransZ.t(origin.wc2renderX(gridLookAtX), origin.wc2renderY(gridLookAtY), origin.wc2renderZ(gridLookAtZ));

		gridTransX.s((float)gridScale);
		gridTransY.s((float)gridScale);
		gridTransZ.s((float)gridScale);
		gridColor.setColor(ctx.gridColor);
		gridAlpahX.setColor(ctx.gridColor);
		gridAlpahY.setColor(ctx.gridColor);
		gridAlpahZ.setColor(ctx.gridColor);

		// dynamic switching of XYZ axis line
		final double minX = gridLookAtX - GRID_SIZE2 * gridScale;
		final double maxX = gridLookAtX + GRID_SIZE2 * gridScale;
		final double minZ = gridLookAtZ - GRID_SIZE2 * gridScale;
		final double maxZ = gridLookAtZ + GRID_SIZE2 * gridScale;
		// The X axis line is shown only when world z=0 lies inside the grid's Z extent, and it is
		// clipped to the grid's X extent.
		if (0 <= maxZ && 0 >= minZ) {
			gridXLine.enable();
			gridXLine.line.set(origin.wc2renderX(minX), gridRenderPos, origin.wc2renderZ(0),
				origin.wc2renderX(maxX), gridRenderPos, origin.wc2renderZ(0));
		} else {
			gridXLine.disable();
		}

		if (0 <= maxX && 0 >= minX) {
			gridZLine.enable();
			gridZLine.line.set(origin.wc2renderX(0), gridRenderPos, origin.wc2renderZ(minZ),
				origin.wc2renderX(0), gridRenderPos, origin.wc2renderZ(maxZ));
		} else {
			gridZLine.disable();
		}
	}

	@Override
	public void dispose() {
		// Both lines are reattached first so that disposing the node trees also disposes lines
		// that were detached at the time.
		gridXLine.enable();
		gridZLine.enable();
		gridColor.disposeThisAndAllChildren();
		gridColorThinAlpha.disposeThisAndAllChildren();
	}

	public void addDecorationsBoundingBox(final C3DContext ctx, final C3DBoundingBox boundingBox) {
		calcGridPositions(ctx);
		// The box follows the Y plane's translation. It spans half the grid on each side in X and
		// Z, with a small Y thickness. At scale 2, max is 40, giving ±40 in X and Z and ±1 in Y.
		final float max = GRID_SIZE2 * gridTransY.sx();
		boundingBox.add(gridTransY.tx() - max, gridTransY.ty() - max / GRID_SIZE, gridTransY.tz() - max);
		boundingBox.add(gridTransY.tx() + max, gridTransY.ty() + max / GRID_SIZE, gridTransY.tz() + max);
	}
}
