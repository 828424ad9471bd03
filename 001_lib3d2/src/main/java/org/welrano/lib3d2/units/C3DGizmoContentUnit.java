/*
 * Draws a camera mesh and a text label at each bookmark in the overlay pass, when the context has
 * gizmos turned on. Bookmarks are sorted by squared distance from the camera, nearest first.
 * Bookmarks whose name has a saved camera state are skipped, and so are those not beyond the near
 * plane along the view axis. Each mesh is placed with a pushed model-view matrix, and one shared
 * label is rewritten and drawn per bookmark after that matrix is popped.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.leaf.C3DLabel;
import org.welrano.lib3d2.leaf.C3DText;
import org.welrano.lib3d2.misc.C3DAssets;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.obj.C3DObject;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIScalar;

/**
 * Renders gizmos for bookmarks.
 */
public class C3DGizmoContentUnit extends C3DAbstractContentUnit {
	public static final int GIZMO_SIZE= 20 * C3DText.getFontSizeFactor();
	private final C3DObject camMesh = C3DAssets.Geometries.CAMERAMESH.getNormalizedObject(false);
	private final C3DLabel gizmoLabel;

	public C3DGizmoContentUnit(final C3DRenderCore renderCore) {
		super(renderCore, "GizmoRenderUnit", RenderContent.OVERLAY);
		final C3DColor bgColor = new C3DColor(1f, 1f, 1f, 0.6f);
		final C3DText.FontHandle fontHandle = C3DText.getFont(C3DText.Size.NORMAL);
		gizmoLabel = new C3DLabel(fontHandle, "", C3DColor.BLACK);
		gizmoLabel.setBackground(true, bgColor);
		gizmoLabel.setLineLength(UIScalar.fromSWT(10).getGL());
	}

	@Override
	public void dispose() {
		camMesh.dispose();
		gizmoLabel.dispose();
	}

	@Override
	public void renderContent(
			final RenderContent renderContent,
			final GL4 gl,
			final C3DContext ctx,
			final MatricesStack ms,
			final IRenderer.IImmutableState unitState)
	{
		// The unit is registered only for OVERLAY, so any other pass returns at once.
		if (renderContent != RenderContent.OVERLAY) {
			return;
		}
		if (!ctx.showGizmos()) {
			return;
		}

		final IRenderer.IImmutableState state = ctx.getRenderer().setProgram(
				unitState, C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "nvcHeadLight"));
		// Sizes are recomputed before the loop because getRenderSize is read per bookmark below.
		ctx.calcBookmarkSizes();

		// Sorting works on a copy, so the context's own bookmark collection keeps its order.
		final List<C3DBookmarks.Bookmark> bookmarkList = new ArrayList<>(ctx.getBookmarks());
		final float camZDistance = ctx.updateAndGetNearFar().getNear();
		final C3DOrigin origin = ctx.getRenderCore().getOrigin();
		final Vector3Df camTranslate = ctx.getCamera().getTranslate(origin);
		// The order is ascending squared distance, so the nearest bookmark is drawn first and
		// farther ones are drawn after it.
		Collections.sort(bookmarkList, new Comparator<C3DBookmarks.Bookmark>() {
			@Override
			public int compare(final C3DBookmarks.Bookmark first, final C3DBookmarks.Bookmark second) {
				return Float.valueOf(first.getTranslate(origin).distanceSquared(camTranslate)).compareTo(
						Float.valueOf(second.getTranslate(origin).distanceSquared(camTranslate)));
			}
		});

		for (final C3DBookmarks.Bookmark b : bookmarkList) {
			if (ctx.getPreferences().getCameras().hasState(b.getName())) {
				continue;
			}

			// The matrix is pushed before the culling test, so the skip branch must pop it to keep
			// the stack balanced.
			ms.getMv().pushMatrix();

			final Vector3Df translate = b.getTranslate(origin);
			final Vector3Df posDistVec = translate.sub(camTranslate);
			final float dist = posDistVec.dot(ctx.getCamera().getNegatedViewVector());
			// dist is the offset projected onto the negated view vector. With near 0.1, a bookmark
			// 5 units ahead gives dist -5 and is drawn. One behind the camera gives a positive
			// dist, and one closer than the near plane gives for example -0.05; both are skipped.
			if (dist > -camZDistance) {
				ms.getMv().popMatrix();
				continue;
			}

			float renderSize = b.getRenderSize();
			final C3DColor color = ctx.renderSelected(b) ? ctx.wireframeSel2Color : ctx.objectColor;
			final IRenderer.IImmutableState colorState = color.iStateColor3(ctx.getRenderer(), state);

			// The vertices are rotated about X, then Y, then Z, then uniformly scaled by the
			// render size, then moved to the bookmark position.
			ms.getMv().translate(translate.c[0], translate.c[1], translate.c[2]);
			ms.getMv().scale(renderSize, renderSize, renderSize);
			ms.getMv().rotate(b.getRotate().z(), 0, 0, 1);
			ms.getMv().rotate(b.getRotate().y(), 0, 1, 0);
			ms.getMv().rotate(b.getRotate().x(), 1, 0, 0);

			camMesh.renderNode(gl, ctx, ms, colorState);

			ms.getMv().popMatrix();

			// The label is drawn after the pop at the unscaled bookmark position, with the program
			// state but without the mesh's color state.
			updateGizmoLabel(ctx, b, translate);
			gizmoLabel.renderNode(gl, ctx, ms, state);
		}
	}

	private void updateGizmoLabel(final C3DContext ctx, final C3DBookmarks.Bookmark b, final Vector3Df translate) {
		gizmoLabel.setText(b.getLabel());
		gizmoLabel.setColor(ctx.renderSelected(b) ? ctx.wireframeSel2Color : C3DColor.BLACK);
		// The label is laid out along world X, facing the bookmark's own normalized negated view
		// vector.
		final Vector3Df negatedViewVector = b.getNegatedViewVector().normalize();
		gizmoLabel.setPosition(translate, Vector3Df.X, negatedViewVector, true);
	}
}
