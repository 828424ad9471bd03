/*
 * Colors the scene by what is visible from observer positions, using viewsheds, view domes and
 * view corridors. Entries are added to a per-context state through addViewshedLayer and
 * addViewshed. Each frame, evaluateTargetForEffect decides whether the effect runs and prices the
 * resolution options, and initEffect sizes the textures shared by all attached hosts and builds
 * per-context FBOs. Then one preEffectInstance/postEffectInstance pair renders each entry's depth
 * map, and applyEffect blends full-screen quads per layer. Textures are owned by the unit and
 * sized to the largest demand across hosts, while FBOs, entry lists and occlusion data live in
 * each context's state.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.util.LinkedList;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.Log;
import org.eclipse.swt.graphics.RGB;

/**
 * Effect unit coloring viewsheds, view domes and view corridors by rendering
 * their depth maps and blending the visibility result over the scene.
 */
public final class ViewshedColoringEffectUnit extends C3DAbstractEffectUnit {

	private static final Log LOG = Activator.getDefault().log;
	/**
	 * Upper bound on the count handed to the blend programs as numViewsheds; maxViewsheds exposes
	 * it to callers.
	 */
	private static final int MAX_VIEWSHEDS = 50;
	private static final int MAYBE_TOO_MANY_VIEWDOMES = 4;
	public static final int VIEWSHED_MAP_LOWRES = 512;
	public static final int VIEWSHED_MAP_MEDIUMRES = 1024;
	public static final int VIEWSHED_MAP_HIGHRES = 2048;
	private static final int ID_VIEWSHED = 0;
	private static final int ID_VIEWDOME = 1;
	private static final int ID_VIEWSHED_DEPTH = 2;
	private static final int ID_VIEWDOME_DEPTH = 3;
	/**
	 * Slots follow the ID_ constants: 0 and 1 hold the viewshed and view dome maps, 2 and 3 their
	 * depth companions. Viewsheds and corridors share slot 0, one layer each.
	 */
	private final C3DGLTexture[] mapsTex;
	private final C3DGLTexture.C3DGLTextureHandle[] mapsTexHandle;
	/**
	 * Resolution and layer count of the textures currently in mapsTex, per type (0 viewsheds and
	 * corridors, 1 domes); zero means nothing is allocated for that type.
	 */
	private final TexturesTarget mapsTarget;
	/**
	 * All domes render into one shared FBO, so it is cleared only for the first dome of a frame;
	 * preEffectInstance resets this at instance 0.
	 */
	private boolean viewdomeFBOhasBeenCleared;
	public static final Class<ViewshedColoringEffectUnit.ViewshedColoringContextState> ViewshedColoringContextState_CLS = ViewshedColoringEffectUnit.ViewshedColoringContextState.class;
	/**
	 * Resolution choices offered to the coordinator; their values match the VIEWSHED_MAP_
	 * constants.
	 */
	private static final ViewshedColoringEffectTargetOption EFFECT_TARGET_LOW = new ViewshedColoringEffectTargetOption(
			512);
	private static final ViewshedColoringEffectTargetOption EFFECT_TARGET_MEDIUM = new ViewshedColoringEffectTargetOption(
			1024);
	private static final ViewshedColoringEffectTargetOption EFFECT_TARGET_HIGH = new ViewshedColoringEffectTargetOption(
			2048);
	private static final ViewshedColoringEffectTargetOption[] EFFECT_TARGET_OPTIONS = { EFFECT_TARGET_LOW,
			EFFECT_TARGET_MEDIUM, EFFECT_TARGET_HIGH };
	/**
	 * Static, so it is shared by every unit: the many-domes warning is logged once until the dome
	 * count drops below four again.
	 */
	private static boolean alreadyWarned;
	/**
	 * Cached result of the cubemap-array framebuffer probe, null until the first probe; the probe
	 * runs at most once per process once it has a result.
	 */
	private static Boolean supportsCubemapArraysFBO;

	public static final int maxViewsheds() {
		return MAX_VIEWSHEDS;
	}

	/**
	 * The corridor flag wins over the angle; otherwise a positive horizontal angle means a
	 * viewshed and zero or negative means a view dome. Example: corridor false, horizontal angle 0
	 * gives a dome.
	 */
	public static boolean isViewshed(final ViewshedInfo info) {
		return !info.viewCorridor && info.viewshedHorizAngle > 0.0f;
	}

	public static boolean isViewDome(final ViewshedInfo info) {
		return !info.viewCorridor && info.viewshedHorizAngle <= 0.0f;
	}

	public static boolean isViewCorridor(final ViewshedInfo info) {
		return info.viewCorridor;
	}

	/**
	 * Textures and FBOs are not created here; initEffect allocates them lazily once the
	 * coordinator has chosen a resolution.
	 */
	public ViewshedColoringEffectUnit(final C3DRenderCore core) {
		super(core, "ViewshedColoringEffectUnit");
		this.mapsTex = new C3DGLTexture[4];
		this.mapsTexHandle = new C3DGLTexture.C3DGLTextureHandle[4];
		this.mapsTarget = new TexturesTarget();
		this.viewdomeFBOhasBeenCleared = false;
	}

	@Override
	public void evaluateTargetForEffect(final GL4 gl, final C3DContext context,
			final C3DUnitsCoordinator coordinator) {
		// Creates the coordinator's per-context info on first use, so initEffect and
		// getMinimalTexSize can later look it up with getUnitInfo.
		final ViewshedColoringContextInfo unitInfo = coordinator.getOrAddUnitInfo(
				this, context, ViewshedColoringContextInfo.class);
		final ViewshedColoringContextState stateForContext = C3DContextStateManager.getStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
		// All four checks must hold; with an empty layer list, or without the ANALYSIS view flag,
		// the effect is off for this context.
		unitInfo.active = (this.contextAcceptEffect(context)
				&& context.getCamera().hasBit(16)
				&& !stateForContext.viewshedLayerInfos.isEmpty()
				&& context.isViewFlagSet("ANALYSIS"));
		unitInfo.options.clear();
		if (unitInfo.active) {
			// remove view domes if not supported
			final boolean hasViewDomes = stateForContext.viewshedLayerInfos.stream()
					.anyMatch(layerInfo -> layerInfo.numViewDomes > 0);
			// When domes are present but the probe fails, dome entries and counts are removed from
			// the state itself, so later steps never allocate cube map arrays. The first call here
			// issues GL calls for the probe.
			if (hasViewDomes && !ViewshedColoringEffectUnit.hasSupportForCubemapArrayFBO(gl)) {
				stateForContext.viewshedColoringInfos.removeIf(info -> isViewDome(info));
				stateForContext.viewshedLayerInfos.forEach(info -> info.numViewDomes = 0);
			}
			// get how many corridors/views/domes we have
			for (int layerType = 0; layerType <= 1; ++layerType) {
				unitInfo.layers[layerType] = 0;
				for (final ViewshedLayerInfo layerInfo : stateForContext.viewshedLayerInfos) {
					unitInfo.layers[layerType] += ((layerType == 0) ? (layerInfo.numViewsheds
							+ layerInfo.numViewCorridors) : layerInfo.numViewDomes);
				}
			}
			coordinator.addInteractiveOptions(context, unitInfo, ViewshedColoringEffectUnit.EFFECT_TARGET_HIGH,
					ViewshedColoringEffectUnit.EFFECT_TARGET_OPTIONS);
		} else {
			// An inactive context has no chosen option and zero counts; getMinimalTexSize skips it
			// because it checks the active flag.
			unitInfo.bestOption = null;
			for (int layerType = 0; layerType <= 1; ++layerType) {
				unitInfo.layers[layerType] = 0;
			}
		}
		// Each option is priced by the whole shared texture set it would require, with this
		// context at the candidate resolution and the other hosts at their chosen ones. The list
		// is empty when inactive, so nothing is priced.
		final TexturesTarget target = new TexturesTarget();
		unitInfo.options.forEach(option -> {
			this.getMinimalTexSize(target, coordinator, context,
					((ViewshedColoringEffectUnit.ViewshedColoringEffectTargetOption) option).texResolution);
			option.setMemImpact(target.getMemUsage());
		});
	}

	/**
	 * Fills target with the maximum resolution and layer count over the active contexts of all
	 * attached hosts. Example: this context at 1024 needing {3, 0}, and another host at 2048
	 * needing {1, 2}, give resolution {2048, 2048} and layers {3, 2}. A type with zero layers
	 * still gets the resolution; getMemUsage ignores that type.
	 */
	private void getMinimalTexSize(final TexturesTarget target, final C3DUnitsCoordinator coordinator,
			final C3DContext context, final int texResolution) {
		target.reset();
		for (final IC3DRenderHost host : this.core.getAttachedRenderHosts()) {
			final C3DContext c3DContext = host.getC3DContext();
			final ViewshedColoringContextInfo unitInfo = (ViewshedColoringContextInfo) coordinator
					.getUnitInfo(this, c3DContext);
			if (unitInfo != null && unitInfo.active) {
				for (int layerType = 0; layerType <= 1; ++layerType) {
					final int resolution = (c3DContext == context) ? texResolution
							: ((ViewshedColoringEffectTargetOption) unitInfo.bestOption).texResolution;
					target.resolution[layerType] = Math.max(target.resolution[layerType], resolution);
					target.layers[layerType] = Math.max(target.layers[layerType], unitInfo.layers[layerType]);
				}
			}
		}
	}

	/**
	 * Runs after evaluateTargetForEffect, whose unit info and bestOption it reads. Shared textures
	 * are sized first, then this context's FBOs are built on them, then texture layers are
	 * assigned.
	 */
	@Override
	public void initEffect(final GL4 gl, final C3DContext context, final MatricesStack stack,
			final IRenderer.IImmutableState state, final C3DUnitsCoordinator coordinator) {
		final ViewshedColoringContextInfo unitInfo = (ViewshedColoringContextInfo) coordinator
				.getUnitInfo(this, context);
		final ViewshedColoringEffectTargetOption bestOption = (ViewshedColoringEffectTargetOption) unitInfo.bestOption;
		final ViewshedColoringContextState stateForContext = C3DContextStateManager.getStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
		stateForContext.isActive = unitInfo.active;
		final TexturesTarget target = new TexturesTarget();
		// bestOption is null when inactive; the 0 passed then has no effect, because
		// getMinimalTexSize skips inactive contexts.
		this.getMinimalTexSize(target, coordinator, context, (bestOption != null) ? bestOption.texResolution : 0);
		// Runs even when inactive, so shared textures shrink or are freed once no host needs them.
		this.allocateTextures(gl, context, target);
		if (stateForContext.isActive) {
			// Records this context's own resolution, which can be below the shared texture's;
			// calcOcclusionData uses it for the viewport and applyEffectMultipleViewsheds for the
			// UV scale.
			stateForContext.mapsTarget.set(bestOption.texResolution, unitInfo.layers[0], unitInfo.layers[1]);
			stateForContext.allocateFBOs(gl, context, this.mapsTex);
			this.assignTextureLayersAndOcclusionData(stateForContext);
			final C3DAttributeEffectUnit.AttributeEffectContextState attributeState = C3DContextStateManager
					.getStateForContext(context, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
			// Main pass 1 is always requested; pass 2 only when a layer has corridors, whose blend
			// reads attributeState.getTexHandle(0, 2).
			attributeState.requestMainPass(1);
			for (final ViewshedLayerInfo layerInfo : stateForContext.viewshedLayerInfos) {
				if (layerInfo.numViewCorridors > 0) {
					attributeState.requestMainPass(2);
					break;
				}
			}
		} else {
			// Inactive contexts release their FBOs and occlusion data; the shared textures were
			// already handled by allocateTextures above.
			stateForContext.mapsTarget.reset();
			stateForContext.disposeFBOs(gl);
			stateForContext.viewshedOcclusionData.clear();
		}
	}

	/**
	 * Chooses the depth program by entry kind, in the same precedence as the is* tests: corridor,
	 * then dome, else viewshed.
	 */
	private static C3DGLSLProgram getGLSLDepthProgram(final C3DContext context, final ViewshedInfo info) {
		C3DGLSLProgram glslProgram = null;
		if (isViewCorridor(info)) {
			glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "depthForViewCorridors");
		} else if (isViewDome(info)) {
			glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "depthForViewdomes");
		} else {
			glslProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "depthForViewsheds");
		}
		return glslProgram;
	}

	/**
	 * index is a position in viewshedColoringInfos, since numInstances returns that list's size;
	 * occlusion data at the same index was sized to match in initEffect.
	 */
	@Override
	public IRenderer.IImmutableState preEffectInstance(final GL4 gl, final C3DContext context,
			final MatricesStack stack, final int index, final IRenderer.IImmutableState state) {
		if (index == 0) {
			this.viewdomeFBOhasBeenCleared = false;
		}
		final ViewshedColoringContextState stateForContext = C3DContextStateManager.getStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
		final int infoIndex = index;
		final ViewshedInfo info = stateForContext.viewshedColoringInfos.get(infoIndex);
		final boolean viewDome = isViewDome(info);
		final C3DGLSLProgram glslDepthProgram = getGLSLDepthProgram(context, info);
		RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
		helper.uniform2f("filterID", -1.0f, 1.0f);
		helper.uniform1i("biasFactor", 256);
		// The eye-to-POI distance is the viewing range; it goes in the third component of
		// viewshedParams and also drives near and far in calcOcclusionData.
		final float distance = Vector3Df.distance(info.viewshedEye.c, info.viewshedPOI.c);
		helper.uniform4f("viewshedParams", info.viewshedHorizAngle, info.viewshedVertiAngle, distance, 0.0f);
		final Matrix4x4 invView = C3DContextStateManager.getStateForContext(context,
				C3DAttributeEffectUnit.AttributeEffectContextState_CLS).viewInverse;
		final C3DShadowMappingData.OcclusionData data = stateForContext.viewshedOcclusionData.get(infoIndex);
		// Uses this context's resolution for the entry's type (1 for domes, 0 otherwise), not the
		// shared texture's.
		calcOcclusionData(invView, info, data, stateForContext.mapsTarget.resolution[viewDome ? 1 : 0]);
		if (viewDome) {
			helper.uniformMatrix4fv("projMatrix", new Matrix4x4f(data.transforms.projMat).toArrayColumnFirst(null));
			// A dome's texLayer selects its slot in the dome texture, so every dome can draw into
			// the same FBO.
			helper.uniform1i("cubemapOffset", info.texLayer);
		}
		// Domes share one bound FBO, so clearing it for each dome would erase the earlier ones.
		// Viewsheds and corridors instead retarget the color attachment to their own layer and
		// clear only that layer.
		if (viewDome) {
			stateForContext.mapsFBO[1].handle.directBind(gl, context);
			if (!this.viewdomeFBOhasBeenCleared) {
				context.getRenderer().clearColor(1.0f, 1.0f, 1.0f, 1.0f);
				context.getRenderer().clearDepth(1.0f);
				this.viewdomeFBOhasBeenCleared = true;
			}
		} else {
			stateForContext.mapsFBO[0].fbo.getAttachment(C3DGLFrameBufferObject.FBOAttachmentPoint.COLOR_0)
					.changeLayer(info.texLayer);
			stateForContext.mapsFBO[0].handle.directBind(gl, context);
			context.getRenderer().clearColor(1.0f, 1.0f, 1.0f, 1.0f);
			context.getRenderer().clearDepth(1.0f);
		}
		// Blending is switched off for the depth render. postEffectInstance pops the projection
		// and modelview matrices, so each call here must be followed by it.
		return C3DShadowMappingEffect.preEffect(glslDepthProgram, helper, gl, context, stack,
				context.getRenderer().setUnitOff(state, IRenderer.UnitOff.BLEND), data.transforms);
	}

	/**
	 * Builds the observer's view by looking from the eye toward the POI, with near at 1% and far
	 * at 101% of the range. For non-domes the second perspective argument is tan(h/2)/tan(v/2), a
	 * width-to-height ratio rather than an angle. Example: h = 90, v = 45, distance 100 gives a
	 * ratio of about 2.414, near 1 and far 101. Domes use 90 degrees and a ratio of 1.
	 */
	public static void calcOcclusionData(final Matrix4x4 invView, final ViewshedInfo info,
			final C3DShadowMappingData.OcclusionData data, final int textureRes) {
		final Vector3D eye = new Vector3D();
		final Vector3D up = new Vector3D();
		final Vector3Df direction = info.viewshedPOI.sub(info.viewshedEye).normalize();
		data.observerDir.set(direction);
		eye.set(info.viewshedEye);
		up.set(info.viewshedUp);
		Matrix4x4.lookAt(eye, eye.add(data.observerDir), up, data.observerView);
		final C3DShadowMappingData.OcclusionTransforms transforms = data.transforms;
		final float distance = Vector3Df.distance(info.viewshedEye.c, info.viewshedPOI.c);
		final double near = 0.01 * distance;
		final double far = 1.01 * distance;
		final double fovX;
		final double fovY;
		if (!isViewDome(info)) {
			fovX = Math.tan(0.5 * MathUtilities.deg2rad(info.viewshedHorizAngle))
					/ Math.tan(0.5 * MathUtilities.deg2rad(info.viewshedVertiAngle));
			fovY = info.viewshedVertiAngle;
		} else {
			fovX = 1.0;
			fovY = 90.0;
		}
		transforms.mvMat.set(data.observerView);
		transforms.near = near;
		transforms.far = far;
		transforms.projMat = Matrix4x4.perspective(fovY, fovX, near, far);
		transforms.lightMat.set(transforms.mvMat);
		// lightMat combines the observer view with the camera's inverse view; the blend pass
		// uploads it as viewshedViewInvMatrix.
		transforms.lightMat.multiply(invView);
		// The viewport covers only the textureRes square, so a context with a lower resolution
		// writes into one corner of a larger shared texture.
		transforms.viewport[0] = 0.0;
		transforms.viewport[1] = 0.0;
		transforms.viewport[2] = textureRes;
		transforms.viewport[3] = textureRes;
	}

	@Override
	public void postEffectInstance(final GL4 gl, final C3DContext context, final MatricesStack stack, final int index,
			final IRenderer.IImmutableState state) {
		// Restores the default render target and the full scaled viewport that preEffectInstance
		// replaced.
		context.bindDefaultRenderTarget(gl);
		final C3DAttributeEffectUnit.AttributeEffectContextState attributeState = C3DContextStateManager
				.getStateForContext(context, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		context.setViewportPrescaled(gl, 0, 0, attributeState.dimIScaled, attributeState.dimJScaled);
		stack.getProj().popMatrix();
		stack.getMv().popMatrix();
	}

	/**
	 * For each layer there are up to two blend passes, corridors first and then viewsheds together
	 * with domes, all with depth testing off. layerIndex follows list order, matching the layerId
	 * given to addViewshed.
	 */
	@Override
	public void applyEffect(final GL4 gl, final C3DContext context, final MatricesStack stack,
			final IRenderer.IImmutableState state) {
		final IRenderer.IImmutableState stateNoDepthTest = context.getRenderer().setUnitOff(state,
				IRenderer.UnitOff.DEPTH_TEST);
		final ViewshedColoringContextState coloringState = C3DContextStateManager.getStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
		final C3DAttributeEffectUnit.AttributeEffectContextState attributeState = C3DContextStateManager
				.getStateForContext(context, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		int layerIndex = 0;
		for (final ViewshedLayerInfo layerInfo : coloringState.viewshedLayerInfos) {
			if (layerInfo.numViewCorridors > 0) {
				this.applyEffectMultipleViewsheds(gl, context, stack, stateNoDepthTest, attributeState, coloringState,
						layerIndex, true); // corridors
			}
			if (layerInfo.numViewsheds + layerInfo.numViewDomes > 0) {
				this.applyEffectMultipleViewsheds(gl, context, stack, stateNoDepthTest, attributeState, coloringState,
						layerIndex, false); // viewsheds
			}
			++layerIndex;
		}
	}

	/**
	 * Uploads per-entry uniforms for the entries of one layer and one kind, binds the needed maps
	 * and draws one full-screen quad. Viewsheds get the three layer colors. Corridors get
	 * colorNoneVisible for both visible cases and black for all-occluded.
	 */
	private void applyEffectMultipleViewsheds(final GL4 gl, final C3DContext context, final MatricesStack stack,
			final IRenderer.IImmutableState state,
			final C3DAttributeEffectUnit.AttributeEffectContextState attributeState,
			final ViewshedColoringContextState coloringState, final int layerIndex, final boolean viewCorridors) {
		context.setViewportPrescaled(gl, 0, 0, attributeState.dimIScaled, attributeState.dimJScaled);
		IRenderer.IImmutableState immutableState = attributeState.getNormalDepthTexHandle().getImmutableState(gl,
				context, state, "depthTex", C3DGLTexture.TextureUnit.DEPTH_MAP_UNIT);
		final RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
		helper.uniform4f("projInfo", attributeState.projInfo);
		helper.uniform1f("lightShadowAtt", 0.5f);
		C3DAttributeEffectUnit.getNearFarParams(helper, context);
		final ViewshedLayerInfo layerInfo = coloringState.viewshedLayerInfos.get(layerIndex);
		if (!viewCorridors) {
			helper.uniform3f("colorAllVisible", layerInfo.colorAllVisible.getRed(), layerInfo.colorAllVisible.getGreen(),
					layerInfo.colorAllVisible.getBlue());
			helper.uniform3f("colorOneVisible", layerInfo.colorOneVisible.getRed(), layerInfo.colorOneVisible.getGreen(),
					layerInfo.colorOneVisible.getBlue());
			helper.uniform3f("colorAllOccluded", layerInfo.colorNoneVisible.getRed(),
					layerInfo.colorNoneVisible.getGreen(), layerInfo.colorNoneVisible.getBlue());
		} else {
			helper.uniform3f("colorAllVisible", layerInfo.colorNoneVisible.getRed(),
					layerInfo.colorNoneVisible.getGreen(), layerInfo.colorNoneVisible.getBlue());
			helper.uniform3f("colorOneVisible", layerInfo.colorNoneVisible.getRed(),
					layerInfo.colorNoneVisible.getGreen(), layerInfo.colorNoneVisible.getBlue());
			helper.uniform3f("colorAllOccluded", 0.0f, 0.0f, 0.0f);
		}
		// infoIndex follows the full entry list to stay aligned with the occlusion data, while
		// viewshedIndex counts only uploaded entries and so forms a dense uniform array.
		int infoIndex = 0;
		int viewshedIndex = 0;
		for (final ViewshedInfo viewshedInfo : coloringState.viewshedColoringInfos) {
			final C3DShadowMappingData.OcclusionData data = coloringState.viewshedOcclusionData.get(infoIndex);
			++infoIndex;
			if (viewshedInfo.layerId != layerIndex) {
				continue;
			}
			if (viewCorridors != isViewCorridor(viewshedInfo)) {
				continue;
			}
			final String prefix = "viewsheds[" + viewshedIndex + "].";
			final C3DShadowMappingData.OcclusionTransforms transforms = data.transforms;
			helper.uniformMatrix4fv(prefix + "viewshedViewInvMatrix",
					new Matrix4x4f(transforms.lightMat).toArrayColumnFirst(null));
			helper.uniformMatrix4fv(prefix + "viewshedProjMatrix",
					new Matrix4x4f(transforms.projMat).toArrayColumnFirst(null));
			helper.uniform2f(prefix + "viewshedNearFar", (float) transforms.near, (float) transforms.far);
			final float distance = Vector3Df.distance(viewshedInfo.viewshedEye.c, viewshedInfo.viewshedPOI.c);
			helper.uniform4f(prefix + "viewshedParams", viewshedInfo.viewshedHorizAngle, viewshedInfo.viewshedVertiAngle,
					distance, 0.0f);
			helper.uniform1i(prefix + "texLayer", viewshedInfo.texLayer);
			++viewshedIndex;
		}
		// The half-pixel size is based on the shared texture's resolution, not this context's.
		helper.uniform1f("viewshedHalfPixelSz", 0.5f / this.mapsTarget.resolution[0]);
		for (int texType = 0; texType <= 1; ++texType) {
			final String uvScaleName = (texType == 0) ? "viewshedUvScale" : "viewdomeUvScale";
			// Scales UVs down when this context rendered at a lower resolution than the shared
			// texture. Example: context 512 and shared 2048 give 0.25, so sampling stays in the
			// 512 by 512 corner that the depth pass wrote.
			if (coloringState.mapsTarget.resolution[texType] < this.mapsTarget.resolution[texType]) {
				helper.uniform1f(uvScaleName,
						coloringState.mapsTarget.resolution[texType] / (float) this.mapsTarget.resolution[texType]);
			} else {
				helper.uniform1f(uvScaleName, 1.0f);
			}
		}
		// Binds only the map textures the layer actually uses; a layer without domes leaves the
		// dome unit unbound.
		if (!viewCorridors) {
			if (layerInfo.numViewsheds > 0) {
				immutableState = this.mapsTexHandle[0].getImmutableState(gl, context, immutableState,
						"viewshedsMaps", C3DGLTexture.TextureUnit.VIEWSHEDS_MAP_UNIT);
			}
			if (layerInfo.numViewDomes > 0) {
				immutableState = this.mapsTexHandle[1].getImmutableState(gl, context, immutableState, "viewdomesMaps",
						C3DGLTexture.TextureUnit.VIEWDOMES_MAP_UNIT);
			}
			// Domes count toward the same capped total as viewsheds, since they are blended in the
			// same pass.
			helper.uniform1i("numViewsheds",
					Math.min(layerInfo.numViewsheds + layerInfo.numViewDomes, maxViewsheds()));
			C3DShadowMappingEffect.applyEffectRenderQuad(gl, context, immutableState,
					C3DShaderRegistry.getGLSLProgram(context.renderHost, "blendWithViewsheds"), helper);
		} else {
			// The corridor pass also reads the attribute unit's texture from main pass 2, which
			// initEffect requested for that reason.
			immutableState = attributeState.getTexHandle(0, 2).getImmutableState(gl, context, immutableState,
					"indicesTex", C3DGLTexture.TextureUnit.INDICES_MAP_UNIT);
			immutableState = this.mapsTexHandle[0].getImmutableState(gl, context, immutableState, "viewshedsMaps",
					C3DGLTexture.TextureUnit.VIEWSHEDS_MAP_UNIT);
			helper.uniform1i("numViewsheds", Math.min(layerInfo.numViewCorridors, maxViewsheds()));
			C3DShadowMappingEffect.applyEffectRenderQuad(gl, context, immutableState,
					C3DShaderRegistry.getGLSLProgram(context.renderHost, "blendWithViewCorridors"), helper);
		}
	}

	/**
	 * One depth instance per entry across all layers; this matches the index handling in
	 * preEffectInstance.
	 */
	@Override
	public int numInstances(final C3DContext context) {
		return C3DContextStateManager.getStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS).viewshedColoringInfos.size();
	}

	@Override
	public int numPasses(final C3DContext context) {
		return 1;
	}

	@Override
	public IC3DRenderContentUnit.RenderContent requestedContent() {
		return IC3DRenderContentUnit.RenderContent.ATTRIBUTES;
	}

	@Override
	public boolean isActive(final C3DContext context) {
		return C3DContextStateManager.getStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS).isActive;
	}

	/**
	 * Slot 0 gets a layered texture with one layer per viewshed or corridor, and slot 2 a
	 * companion built from texRes; allocateFBOs pairs the two for the slot-0 FBO.
	 */
	private void allocateViewshedTexture(final int texRes, final int layers) {
		final C3DGLTexture.C3DGLTextureSettings settings = new C3DGLTexture.C3DGLTextureSettings(35866, 33326, texRes,
				texRes, layers, C3DTexture.FilterMode.NEAREST, C3DTexture.FilterMode.NEAREST,
				C3DTexture.WrapMode.CLAMP_TO_EDGE, 1);
		this.mapsTex[0] = new C3DGLTexture(settings);
		this.mapsTexHandle[0] = this.mapsTex[0].newHandle();
		final C3DGLTexture.C3DGLTextureSettings settings2 = new C3DGLTexture.C3DGLTextureSettings(3553, 35056, texRes,
				C3DTexture.FilterMode.NEAREST);
		this.mapsTex[2] = new C3DGLTexture(settings2);
		this.mapsTexHandle[2] = this.mapsTex[2].newHandle();
	}

	/**
	 * Warns once when four or more domes are requested, and resets the flag below that so a later
	 * rise warns again. Slots 1 and 3 are both layered by the dome count.
	 */
	private void allocateViewDomeTexture(final int texRes, final int layers) {
		if (layers >= 4) {
			if (!ViewshedColoringEffectUnit.alreadyWarned) {
				ViewshedColoringEffectUnit.LOG.warning("Number of active view domes (" + layers + ") "
						+ "might exceed the capability of your graphics card and lead to instabilities.\n"
						+ "Consider reducing this number by disabling some of them.");
				ViewshedColoringEffectUnit.alreadyWarned = true;
			}
		} else {
			ViewshedColoringEffectUnit.alreadyWarned = false;
		}
		C3DGLTexture.C3DGLTextureSettings settings = new C3DGLTexture.C3DGLTextureSettings(36873, 33326, texRes,
				texRes, layers, C3DTexture.FilterMode.NEAREST, C3DTexture.FilterMode.NEAREST,
				C3DTexture.WrapMode.CLAMP_TO_EDGE, 1);
		this.mapsTex[1] = new C3DGLTexture(settings);
		this.mapsTexHandle[1] = this.mapsTex[1].newHandle();
		settings = new C3DGLTexture.C3DGLTextureSettings(36873, 35056, texRes, texRes, layers,
				C3DTexture.FilterMode.NEAREST, C3DTexture.FilterMode.NEAREST, C3DTexture.WrapMode.CLAMP_TO_EDGE, 1);
		this.mapsTex[3] = new C3DGLTexture(settings);
		this.mapsTexHandle[3] = this.mapsTex[3].newHandle();
	}

	/**
	 * For each type, the textures are rebuilt when the target differs from what is held or is
	 * zero. Example: held {1024, 3} and target {1024, 3} keeps them, target {1024, 4} rebuilds,
	 * target {0, 0} frees without allocating.
	 */
	private void allocateTextures(final GL4 gl, final C3DContext context, final TexturesTarget target) {
		for (int layerType = 0; layerType <= 1; ++layerType) {
			boolean mustReallocate = false;
			if (target.resolution[layerType] != this.mapsTarget.resolution[layerType]
					|| target.layers[layerType] != this.mapsTarget.layers[layerType] || target.resolution[layerType] == 0
					|| target.layers[layerType] == 0) {
				mustReallocate = true;
			}
			if (this.mapsTex[layerType] != null && mustReallocate) {
				// Every host's FBO of this type refers to the textures, so those FBOs are disposed
				// first; allocateFBOs recreates them later because their fbo is then null.
				for (final IC3DRenderHost host : this.core.getAttachedRenderHosts()) {
					final ViewshedColoringContextState stateForContext = C3DContextStateManager.getStateForContext(
							host.getC3DContext(), ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
					if (stateForContext.mapsFBO[layerType].handle != null) {
						stateForContext.mapsFBO[layerType].handle.dispose(gl);
						stateForContext.mapsFBO[layerType].fbo = null;
						stateForContext.mapsFBO[layerType].handle = null;
					}
				}
				if (this.mapsTexHandle[layerType] != null) {
					this.mapsTexHandle[layerType].dispose(gl);
					this.mapsTex[layerType] = null;
				}
				final int otherIndex = (layerType == 0) ? 2 : 3;
				if (this.mapsTexHandle[otherIndex] != null) {
					this.mapsTexHandle[otherIndex].dispose(gl);
					this.mapsTex[otherIndex] = null;
				}
				this.mapsTarget.layers[layerType] = 0;
				this.mapsTarget.resolution[layerType] = 0;
			}
			// Allocation runs only for a non-zero target, and mapsTarget is updated to match, so
			// the next frame with the same target skips this branch.
			if (this.mapsTex[layerType] == null && target.resolution[layerType] > 0 && target.layers[layerType] > 0) {
				if (layerType == 0) {
					this.allocateViewshedTexture(target.resolution[layerType], target.layers[layerType]);
				}
				if (layerType == 1) {
					this.allocateViewDomeTexture(target.resolution[layerType], target.layers[layerType]);
				}
				this.mapsTarget.layers[layerType] = target.layers[layerType];
				this.mapsTarget.resolution[layerType] = target.resolution[layerType];
			}
		}
	}

	/**
	 * Domes take layers from their own counter, and viewsheds and corridors share the other.
	 * Example: viewshed, dome, corridor, dome get layers 0, 0, 1, 1. The occlusion list is then
	 * padded or trimmed from the front to match the entry count.
	 */
	private void assignTextureLayersAndOcclusionData(final ViewshedColoringContextState state) {
		int viewshedTexLayer = 0;
		int domeTexLayer = 0;
		for (final ViewshedInfo info : state.viewshedColoringInfos) {
			if (isViewDome(info)) {
				info.texLayer = domeTexLayer++;
			} else {
				info.texLayer = viewshedTexLayer++;
			}
		}
		while (state.viewshedOcclusionData.size() < state.viewshedColoringInfos.size()) {
			state.viewshedOcclusionData.add(new C3DShadowMappingData.OcclusionData());
		}
		while (state.viewshedOcclusionData.size() > state.viewshedColoringInfos.size()) {
			state.viewshedOcclusionData.remove(0);
		}
	}

	/**
	 * Disposes each attached host's context state, with its FBOs, before the shared textures those
	 * FBOs use.
	 */
	@Override
	public void dispose() {
		for (final IC3DRenderHost host : this.core.getAttachedRenderHosts()) {
			C3DContextStateManager.disposeStateForContext(host.getC3DContext(),
					ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
		}
		for (int i = 0; i < this.mapsTex.length; ++i) {
			this.mapsTexHandle[i] = C3DUtilities.tryDispose(this.mapsTexHandle[i]);
			this.mapsTex[i] = null;
		}
		super.dispose();
	}

	@Override
	public void disposeContextSpecificData(final C3DContext context) {
		C3DContextStateManager.disposeStateForContext(context,
				ViewshedColoringEffectUnit.ViewshedColoringContextState_CLS);
		super.disposeContextSpecificData(context);
	}

	/**
	 * Creates a small cube-map-array texture, attaches it to a temporary framebuffer and caches
	 * whether the framebuffer is complete. The framebuffer read into previousFramebuffer is
	 * rebound afterwards, and both temporary objects are deleted. A failed probe logs a severe
	 * message once, because later calls return the cached value.
	 */
	private static boolean hasSupportForCubemapArrayFBO(final GL4 gl) {
		if (ViewshedColoringEffectUnit.supportsCubemapArraysFBO != null) {
			return ViewshedColoringEffectUnit.supportsCubemapArraysFBO;
		}
		final int textureTarget = 36873;
        final int dataType = 5121;
        final int internalFormat = 32849;
        final int format = 6407;
        final int attachment = 36064;
        final int size = 32;
        // Create a cubemap array texture
        final int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(textureTarget, textureIds[0]);
		gl.glTexParameteri(textureTarget, 10240, 9728);
		gl.glTexParameteri(textureTarget, 10241, 9728);
		gl.glTexImage3D(textureTarget, 0, internalFormat, size, size, 6, 0, format, dataType, null);
		gl.glBindTexture(textureTarget, 0);
		// Create a FBO and bind the cubemap array texture to it
		final int[] previousFramebuffer = new int[1];
		gl.glGetIntegerv(36006, previousFramebuffer, 0);
		final int[] framebufferIds = new int[1];
		gl.glGenFramebuffers(1, framebufferIds, 0);
		gl.glBindFramebuffer(36160, framebufferIds[0]);
		gl.glFramebufferTexture(36160, attachment, textureIds[0], 0);
		// Check if the FBO is complete
		ViewshedColoringEffectUnit.supportsCubemapArraysFBO = (gl.glCheckFramebufferStatus(36160) == 36053);
		gl.glBindFramebuffer(36160, previousFramebuffer[0]);
		gl.glDeleteFramebuffers(1, framebufferIds, 0);
		gl.glDeleteTextures(1, textureIds, 0);
		if (!ViewshedColoringEffectUnit.supportsCubemapArraysFBO) {
			ViewshedColoringEffectUnit.LOG.severe(
					"Your graphics card does not seem to be compatible with view domes. The coloring in the viewport will be wrong, but the inspector should still work. Make sure your graphics driver is up-to-date.");
		}
		return ViewshedColoringEffectUnit.supportsCubemapArraysFBO;
	}

	static {
		ViewshedColoringEffectUnit.alreadyWarned = false;
		ViewshedColoringEffectUnit.supportsCubemapArraysFBO = null;
	}

	/**
	 * qualityImpact is derived by mapTo01 over the 512 to 2048 span of the offered resolutions.
	 */
	private static final class ViewshedColoringEffectTargetOption extends C3DUnitsCoordinator.ResourceImpact {
		public final int texResolution;

		public ViewshedColoringEffectTargetOption(final int texResolution) {
			this.texResolution = texResolution;
			this.qualityImpact = MathUtilities.mapTo01(512.0, 2048.0, this.texResolution);
		}
	}

	/**
	 * Per-context data. Entries refer to layers by list index through layerId. After initEffect
	 * the occlusion data is parallel by index to viewshedColoringInfos. mapsTarget holds this
	 * context's own resolution and counts, not the shared ones.
	 */
	public static class ViewshedColoringContextState implements IC3DDisposable {
		List<ViewshedInfo> viewshedColoringInfos;
		List<ViewshedLayerInfo> viewshedLayerInfos;
		List<C3DShadowMappingData.OcclusionData> viewshedOcclusionData;
		boolean isActive;
		TexturesTarget mapsTarget;
		C3DGLFrameBufferObject.C3DFBOHandle[] mapsFBO;

		public ViewshedColoringContextState() {
			this.viewshedColoringInfos = new LinkedList<ViewshedInfo>();
			this.viewshedLayerInfos = new LinkedList<ViewshedLayerInfo>();
			this.viewshedOcclusionData = new LinkedList<C3DShadowMappingData.OcclusionData>();
			this.isActive = false;
			this.mapsTarget = new TexturesTarget();
			(this.mapsFBO = new C3DGLFrameBufferObject.C3DFBOHandle[2])[0] = new C3DGLFrameBufferObject.C3DFBOHandle();
			this.mapsFBO[1] = new C3DGLFrameBufferObject.C3DFBOHandle();
		}

		/**
		 * An FBO is created only when none exists, this context needs layers of that type and the
		 * shared texture exists. It is bound and unbound at once; slot 0 starts on layer 0 and
		 * preEffectInstance switches the layer per entry.
		 */
		public void allocateFBOs(final GL4 gl, final C3DContext context, final C3DGLTexture[] tex) {
			for (int layerType = 0; layerType <= 1; ++layerType) {
				if (this.mapsFBO[layerType].fbo == null && this.mapsTarget.layers[layerType] > 0
						&& tex[layerType] != null) {
					if (layerType == 0) {
						this.mapsFBO[layerType].init(tex[0], 0, tex[2]);
					}
					if (layerType == 1) {
						this.mapsFBO[layerType].init(tex[1], tex[3]);
					}
					this.mapsFBO[layerType].handle.directBind(gl, context);
					this.mapsFBO[layerType].handle.directUnbind(gl, context);
				}
			}
		}

		public void disposeFBOs(final GL4 gl) {
			for (int layerType = 0; layerType <= 1; ++layerType) {
				if (this.mapsFBO[layerType].handle != null) {
					this.mapsFBO[layerType].handle.dispose(gl);
					this.mapsFBO[layerType].fbo = null;
					this.mapsFBO[layerType].handle = null;
				}
			}
		}

		/**
		 * mapsFBO is set to null, so the state cannot be reused after this.
		 */
		@Override
		public void dispose(final GL4 gl) {
			this.disposeFBOs(gl);
			this.mapsFBO = null;
			this.clearViewshedInfos();
		}

		/**
		 * Colors are taken in the order all visible, one visible, none visible.
		 */
		public void addViewshedLayer(final RGB color0, final RGB color1, final RGB color2) {
			final ViewshedLayerInfo info = new ViewshedLayerInfo();
			info.colorAllVisible = new C3DColor(color0);
			info.colorOneVisible = new C3DColor(color1);
			info.colorNoneVisible = new C3DColor(color2);
			this.viewshedLayerInfos.add(info);
		}

		/**
		 * layerId must index a layer already added, because the matching counter is read with get.
		 * texLayer stays -1 until initEffect assigns it. The three tests cover every case, so
		 * exactly one counter is incremented.
		 */
		public void addViewshed(final int layerId, final Vector3Df eye, final Vector3Df poi, final Vector3Df up,
				final float horizAngle, final float vertiAngle, final boolean corridor) {
			final ViewshedInfo info = new ViewshedInfo();
			info.viewshedEye = eye;
			info.viewshedPOI = poi;
			info.viewshedUp = up;
			info.viewshedHorizAngle = horizAngle;
			info.viewshedVertiAngle = vertiAngle;
			info.layerId = layerId;
			info.texLayer = -1;
			info.viewCorridor = corridor;
			this.viewshedColoringInfos.add(info);
			if (isViewCorridor(info)) {
				++this.viewshedLayerInfos.get(layerId).numViewCorridors;
			} else if (isViewshed(info)) {
				++this.viewshedLayerInfos.get(layerId).numViewsheds;
			} else if (isViewDome(info)) {
				++this.viewshedLayerInfos.get(layerId).numViewDomes;
			}
		}

		/**
		 * Occlusion data is kept here; initEffect trims it to the new entry count.
		 */
		public void clearViewshedInfos() {
			this.viewshedColoringInfos.clear();
			this.viewshedLayerInfos.clear();
		}
	}

	/**
	 * layers holds the per-context totals from evaluateTargetForEffect: index 0 is viewsheds plus
	 * corridors, index 1 is domes.
	 */
	public static final class ViewshedColoringContextInfo extends C3DUnitsCoordinator.RenderUnitContextInfo {
		int[] layers;

		public ViewshedColoringContextInfo() {
			this.layers = new int[2];
		}
	}

	/**
	 * Index 0 describes the viewshed and corridor textures and index 1 the dome textures. The
	 * unit-wide instance tracks what is allocated; a temporary one is used for requests.
	 */
	private static class TexturesTarget {
		final int[] resolution;
		final int[] layers;

		public TexturesTarget() {
			this.resolution = new int[2];
			this.layers = new int[2];
		}

		void set(final int res, final int viewsheds, final int viewdomes) {
			this.resolution[0] = res;
			this.resolution[1] = res;
			this.layers[0] = viewsheds;
			this.layers[1] = viewdomes;
		}

		void reset() {
			this.set(0, 0, 0);
		}

		/**
		 * Estimate used as the memory impact of an option. Example: resolution 1024 with 3
		 * viewsheds and 1 dome gives 1048576 × 15 + 1048576 × 42 = 59,768,832.
		 */
		long getMemUsage() {
			long size = 0L;
			if (this.layers[0] > 0) {
				size += (long) this.resolution[0] * this.resolution[0] * (this.layers[0] * 4 + 3);
			}
			if (this.layers[1] > 0) {
				size += (long) this.resolution[1] * this.resolution[1] * 6 * (this.layers[1] * 7);
			}
			return size;
		}
	}

	/**
	 * One observer entry. Its kind is derived by the is* tests, and texLayer is written by
	 * assignTextureLayersAndOcclusionData.
	 */
	public static class ViewshedInfo {
		public Vector3Df viewshedEye;
		public Vector3Df viewshedPOI;
		public Vector3Df viewshedUp;
		public float viewshedHorizAngle;
		public float viewshedVertiAngle;
		public int layerId;
		public int texLayer;
		public boolean viewCorridor;
	}

	/**
	 * Colors and per-kind counts for one layer; the counts are updated only by addViewshed and can
	 * be zeroed by evaluateTargetForEffect for domes.
	 */
	private static class ViewshedLayerInfo {
		public C3DColor colorAllVisible;
		public C3DColor colorOneVisible;
		public C3DColor colorNoneVisible;
		public int numViewsheds;
		public int numViewDomes;
		public int numViewCorridors;

		private ViewshedLayerInfo() {
			this.numViewsheds = 0;
			this.numViewDomes = 0;
			this.numViewCorridors = 0;
		}
	}
}
