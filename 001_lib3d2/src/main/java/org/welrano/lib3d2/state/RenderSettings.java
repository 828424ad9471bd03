/*
 * Holds the viewport's render options as annotated public fields for the adaptable framework. The
 * instance initializer sets defaults. init then copies the current values from an onscreen view's
 * context and camera, and updateCamera writes them back onto a camera. Two flags are kept inverted
 * against the camera: onCameraLight is the opposite of lighted, and singleSidedLighting is the
 * opposite of two-sided lighting.
 */
package org.welrano.lib3d2.state;

import com.esri.renderer.IRenderer.Mode;

import java.util.Optional;
import java.util.stream.Stream;

import org.welrano.adapters.AdaptableHelper;
import org.welrano.caf.AdaptableField;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.lib3d2.state.C3DCameras.Camera;

public class RenderSettings extends AdaptableHelper {
	/**
	 * Maps one-to-one onto the renderer's Mode.
	 */
	public enum RenderMode {
		MODE_WIREFRAME(Mode.M_WIREFRAME),
		MODE_SHADED(Mode.M_SHADED),
		MODE_TEXTURED(Mode.M_TEXTURED),
		;

		public static RenderMode fromInternal( Mode mode ) {
			// Linear search; a mode with no matching constant, null included, fails the assert
			// when assertions are on, or else makes get() throw NoSuchElementException.
			Optional<RenderMode> rm = Stream.of(RenderMode.values()).filter( m -> m.getInternal().equals(mode) ).findFirst();
			assert rm.isPresent();
			return rm.get();
		}
		
		private Mode mode;
		
		private RenderMode(Mode mode) {
			this.mode = mode;
		}
		
		public Mode getInternal() {
			return mode;
		}
	}
	
	static {
		// Runs at class init and only with assertions enabled. It compares counts only, not which
		// constant maps to which.
		assert Mode.values().length == RenderMode.values().length;
	}
	
	@AdaptableField(name="Render Mode",tooltip="Describes how the viewport is rendered.")
	public RenderMode mode;
	
	@AdaptableField(name="Wireframe on Shaded",tooltip="If true the wireframe will be rendered on shaded models.")
	public boolean wireframeOnShaded;
	
	@AdaptableField(name="Shadows",tooltip="If true shadows will be rendered.")
	public boolean shadows;

	@AdaptableField(name="Ambient Occlusion",tooltip="If true ambient occlusion will be rendered.")
	public boolean ambientOcclusion;
	
	@AdaptableField(name="On Camera Light",tooltip="If true the light will be coming from the camera instead of the sun.")
	public boolean onCameraLight;

	@AdaptableField(name="Single Sided Lighting",tooltip="If true the lighting will be single sided.")
	public boolean singleSidedLighting;
	
	@AdaptableField(name="Backface Culling",tooltip="If true faces seen from the back will not be rendered.")
	public boolean backFaceCulling;
	
	@AdaptableField(name="Terrain Masking",tooltip="If true overlapping terrains will be masked.")
	public boolean terrainMasking;

	@AdaptableField(name="Info Display Visibility",tooltip="If true the info display will be rendered.")
	public boolean infoDisplayVisible;

	@AdaptableField(name="Axis Visibility",tooltip="If true the axes will be rendered.")
	public boolean axesVisible;

	@AdaptableField(name="Compass Visibility",tooltip="If true the compass will be rendered.")
	public boolean compassVisible;

	@AdaptableField(name="Grid Visibility",tooltip="If true the grid will be rendered.")
	public boolean gridVisible;

	@AdaptableField(name="Bookmark Gizmo Visibility",tooltip="If true the bookmark gizmos will be rendered.")
	public boolean gizmosVisible;

	{
		// Mode.valueOf throws IllegalArgumentException if the preference string names no Mode
		// constant. !true simply means false.
		mode					= RenderMode.fromInternal(Mode.valueOf(PreferenceConstants.MODE));
		wireframeOnShaded		= false;
		shadows					= true;
		ambientOcclusion		= true;
		onCameraLight			= true;
		singleSidedLighting		= !true;
		backFaceCulling			= false;
		terrainMasking			= true;
		infoDisplayVisible		= false;
		axesVisible				= false;
		compassVisible			= false;
		gridVisible				= true;
		gizmosVisible			= false;
	}
	
	public void init(C3DOnscreen onscreen) {
		// Overwrites every field, so the defaults above only last until init is called. The
		// context and its camera must be non-null.
		mode					= RenderMode.fromInternal(onscreen.getC3DContext().getInitialUiMode());
		wireframeOnShaded		= onscreen.getC3DContext().hasWireframeOnShaded();
		shadows					= onscreen.getC3DContext().hasShadows();
		ambientOcclusion		= onscreen.getC3DContext().hasSSAO();
		// Light from the camera means the context is not lighted, so the value is inverted here
		// and again in updateCamera.
		onCameraLight			= !onscreen.getC3DContext().isLighted();
		singleSidedLighting		= !onscreen.getC3DContext().getCamera().hasTwoSidedLighting();
		backFaceCulling			= onscreen.getC3DContext().getCamera().hasBackFaceCulling();
		terrainMasking			= onscreen.getC3DContext().getCamera().hasTerrainMasking();
		infoDisplayVisible		= onscreen.getC3DContext().getCamera().showInfoDisplay();
		axesVisible				= onscreen.getC3DContext().getCamera().showAxes();
		compassVisible			= onscreen.getC3DContext().getCamera().showCompass();
		gridVisible				= onscreen.getC3DContext().getCamera().showGrid();
		gizmosVisible			= onscreen.getC3DContext().getCamera().showGizmos();
	}

	public void updateCamera(Camera camera) {
		// Inverse of init. Shadows and SSAO are set through setBit flags, not their own setters.
		camera.setMode(getMode());
		camera.setWireframeOnShaded(wireframeOnShaded);
		camera.setBit(C3DContext.SHADOWS, shadows);
		camera.setBit(C3DContext.SSAO, ambientOcclusion);
		camera.setLighted(!onCameraLight);
		camera.setTwoSidedLighting(!singleSidedLighting);
		camera.setBackFaceCulling(backFaceCulling);
		camera.setTerrainMasking(terrainMasking);
		camera.setShowInfoDisplay(infoDisplayVisible);
		camera.setShowAxes(axesVisible);
		camera.setShowCompass(compassVisible);
		camera.setShowGrid(gridVisible);
		camera.setShowGizmos(gizmosVisible);
	}

	/**
	 * A null mode falls back to the preference default, so updateCamera always passes a Mode.
	 */
	private Mode getMode() {
		if( mode != null )
			return mode.getInternal();
		else
			return Mode.valueOf(PreferenceConstants.MODE);
	}
}
