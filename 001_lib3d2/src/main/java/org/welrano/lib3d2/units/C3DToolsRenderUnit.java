/*
 * Renders, in the overlay pass, a scene graph holding the UI root's setup node, then adds a pivot
 * icon and a translucent terrain highlight circle. Those two extras are drawn only when the render
 * context is the tool dispatcher's own context. The show/hide and activate/deactivate methods only
 * set position and flag fields, and renderContent reads these fields on each frame. The highlight
 * radius is recomputed every frame from the current context.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.AdHocGuide;
import org.welrano.lib3d2.C3DAdHocGuides;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.leaf.C3DArc;
import org.welrano.lib3d2.leaf.C3DPivotIcon;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui3d.UI3DRoot;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class C3DToolsRenderUnit extends C3DSceneGraphContentUnit {

	private final C3DAdHocGuides adHocGuidesNode = new C3DAdHocGuides();

	public C3DToolsRenderUnit(AbstractToolDispatcher<?> toolDispatcher,
			C3DRenderCore core, UI3DRoot uiRoot) {
		super("ToolsRenderUnit", core, new C3DINode("sceneRoot"),
				RenderContent.OVERLAY);
		this.toolDispatcher = toolDispatcher;
		this.uiRoot = uiRoot;
		// Putting the setup node under the render root lets the inherited scene graph rendering
		// draw it.
		this.getRenderRoot().add(this.uiRoot.getSetupNode());

		terrainHighlight.setNumSegments(NUM_SEGS);

		// The ad-hoc guides node is owned by this unit but registered with the UI root, and
		// updateAdHocGuidesUI refreshes it using the dispatcher's context.
		this.uiRoot.addRenderNode(adHocGuidesNode);
	}

	public void updateAdHocGuidesUI(AdHocGuide[] adGuides) {
		adHocGuidesNode.updateAdHocGuides(toolDispatcher.getC3DContext(),
				adGuides);
	}

	@Override
	public void dispose() {
		// Flags are cleared before the nodes are disposed, then children are detached and the UI
		// root disposed, with the base class released last.
		showPivot = false;
		pivotNode.dispose();
		terrainHighlightActive = false;
		terrainHighlight.dispose();
		getRenderRoot().removeAllChildren();
		uiRoot.dispose();

		super.dispose();
	}

	private final UI3DRoot uiRoot;
	private final AbstractToolDispatcher<?> toolDispatcher;

	public UI3DRoot getUIRoot() {
		return uiRoot;
	}

	final C3DPivotIcon pivotNode = new C3DPivotIcon();
	boolean showPivot = false;
	private final C3DArc terrainHighlight = new C3DArc("terrainHighlight");
	private boolean terrainHighlightActive = false;
	/**
	 * These are static and not final, so a change affects every instance; NUM_SEGS is applied only
	 * in the constructor, while HIGHLIGHT_SIZE is read on each frame.
	 */
	protected static int NUM_SEGS = 64;
	protected static float HIGHLIGHT_SIZE = 25f;

	@Override
	public void renderContent(RenderContent content, GL4 gl,
			C3DContext context, MatricesStack matrix, IImmutableState state) {

		super.renderContent(content, gl, context, matrix, state);

		// The base scene graph still renders for other contexts; only the pivot and highlight are
		// limited to the dispatcher's context.
		if (this.toolDispatcher.getC3DContext() != context)
			return;

		if (showPivot)
			pivotNode.renderNode(gl, context, matrix, state);

		if (terrainHighlightActive) {
			// HIGHLIGHT_SIZE (25) is converted at the circle center on each frame, so the radius
			// follows camera changes.
			float terrainResolution = context.mapViewportToRenderScale(
					terrainHighlight.getCenter(), HIGHLIGHT_SIZE);
			terrainHighlight.setRadius(terrainResolution);
			terrainHighlight.setColor(new C3DColor(context.measurementColor,
					0.5f));
			// Zero factor and units leave the arc without any depth shift from polygon offset.
			state = context.getRenderer().setPolygonOffsetOn(state, 0, 0);

			terrainHighlight.renderNode(gl, context, matrix, state);
		}

	}

	/*
	 * places the pivot icon on the view ray through the given screen position,
	 * at the given distance from the camera
	 */
	public void showPivotIcon(C3DContext context, UIVector dstScreen,
			double dist) {
		showPivot = true;
		Vector3D viewRay = new Vector3D();
		Vector3D geocentricOrigin = new Vector3D();
		context.getViewRay(dstScreen, geocentricOrigin, viewRay);

		// intersect with plane at dist
		C3DCameras.Camera camera = context.getCamera();
		Vector3D viewFrom = camera.getNegatedViewVector().toVector3D();
		// camera position
		Vector3D camPos = camera.getTranslate(context.getRenderCore().getOrigin())
				.toVector3D();

		Vector3Df pivotPos = null;
		if (camera.perspective) {
			// viewFrom points against the view direction, so lambda = dist divided by the ray's
			// component along the view direction. If both vectors are unit length, an on-axis ray
			// has a dot of -1 and lambda = dist, and a ray 60 degrees off-axis has a dot of -0.5
			// and lambda = 2 * dist.
			double lambda = -dist / viewRay.dot(viewFrom);
			pivotPos = new Vector3Df(camPos.x() + lambda * viewRay.x(), //
					camPos.y() + lambda * viewRay.y(), //
					camPos.z() + lambda * viewRay.z());
		} else {
			// In orthographic mode, dPlane adds dist to the offset from the ray start to the
			// camera along the ray, and the point is measured from the ray start.
			double dPlane = camPos.subEq(geocentricOrigin).dot(viewRay) + dist;
			pivotPos = new Vector3Df(geocentricOrigin.x() + dPlane * viewRay.x(), //
					geocentricOrigin.y() + dPlane * viewRay.y(), //
					geocentricOrigin.z() + dPlane * viewRay.z());
		}

		pivotNode.setPosition(pivotPos);
	}

	public void hidePivotIcon() {
		showPivot = false;
	}

	/**
	 * Moves the icon without making it visible; showPivot is left unchanged.
	 */
	public void setPivotIcon(Vector3Df pivotPosVec) {
		pivotNode.setPosition(pivotPosVec);
	}

	public void activateTerrainHighlight(Vector3Df centerVec,
			Vector3Df normalVec) {
		terrainHighlightActive = true;
		terrainHighlight.setFullCircle(0, centerVec, normalVec);
	}

	public void deactivateTerrainHighlight() {
		terrainHighlightActive = false;
	}

}
