/*
 * Base for renderers that draw a C3DContext scene through a custom pass. The equirectangular
 * renderer renders the scene six times into the faces of a cube-map framebuffer, one camera
 * rotation per face, then draws a full-screen rect with the cubeToEquirect shader sampling that
 * cube map. Around the six passes it snapshots the context's viewport, lighting qualities,
 * animation delay and camera, applies a second settings set for the faces, and restores the
 * snapshot afterwards, with camera change triggers suppressed while settings are swapped.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;

public abstract class AbstractC3DRenderer {

	/**
	 * Camera rotations used to turn the camera toward each cube-map face.
	 */
	static final Vector3Df ROT_ZERO = Vector3Df.ZERO;
	static final Vector3Df ROT_Y90P = new Vector3Df(0f, 90f, 0f);
	static final Vector3Df ROT_Y180P = new Vector3Df(0f, 180f, 0f);
	static final Vector3Df ROT_Y270P = new Vector3Df(0f, 270f, 0f);
	static final Vector3Df ROT_X90P = new Vector3Df(90f, 0f, 0f);
	static final Vector3Df ROT_X90N = new Vector3Df(-90f, 0f, 0f);

	protected C3DContext ctx;

	public AbstractC3DRenderer(C3DContext ctx) {
		this.ctx = ctx;
	}

	public abstract void render(GL4 gl,
			IRenderer.IImmutableState rendererState, C3DOnscreen onscreen);

	/**
	 * Context settings that a custom pass overrides. A null viewport, camTrans or camRot means
	 * that setting is left unchanged when applied.
	 */
	private static final class C3DContextInfo {
		UIRectangle viewport;
		C3DLightState.SSAOSamples ssao;
		C3DLightState.ShadowQuality shadow;
		C3DLightState.TransparencyQuality transparency;
		int animDelay;
		int camBits;
		Vector3D camTrans;
		Vector3Df camRot;
		float camAOV;
		boolean camPersp;
	}

	/**
	 * Reuses i when it is given, so repeated renders fill the same holder instead of allocating a
	 * new one.
	 */
	private static final C3DContextInfo saveC3DContextInfo(C3DContext ctx, C3DContextInfo i) {
		if (i == null)
			i = new C3DContextInfo();
		i.viewport = ctx.getViewport();
		i.ssao = ctx.light.ssaoSamples;
		i.shadow = ctx.light.lightShadowQuality;
		i.transparency = ctx.light.transparencyQuality;
		i.animDelay = ctx.animationDelay;
		C3DCameras.Camera c = ctx.getCamera();
		i.camBits = c.getBits();
		i.camTrans = new Vector3D(c.getTranslateWC());
		i.camRot = c.getRotation();
		i.camAOV = c.angleOfView;
		i.camPersp = c.perspective;
		return i;
	}

	/**
	 * Skips the viewport, translation and rotation when they are null. Every other field is
	 * written back as stored.
	 */
	private static final void applyC3DContextInfo(GL4 gl, C3DContext ctx, C3DContextInfo i) {
		if (i.viewport != null)
			ctx.setViewport(gl, i.viewport);
		ctx.light.ssaoSamples = i.ssao;
		ctx.light.lightShadowQuality = i.shadow;
		ctx.light.transparencyQuality = i.transparency;
		ctx.animationDelay = i.animDelay;
		C3DCameras.Camera c = ctx.getCamera();
		c.setBits(i.camBits);
		if (i.camTrans != null)
			c.setTranslate(i.camTrans);
		if (i.camRot != null)
			c.setRotation(i.camRot);
		c.setAngleOfView(i.camAOV);
		c.setPerspective(i.camPersp);
	}

	public static final class C3DEquiRectRenderer extends AbstractC3DRenderer {

		private C3DGLFrameBufferObject.C3DFBOHandle equiRectFbo = new C3DGLFrameBufferObject.C3DFBOHandle();
		private int equirectResolution = 512;
		private C3DGLSLProgram equiRectShader = null;

		public C3DEquiRectRenderer(C3DContext ctx) {
			super(ctx);
		}

		/**
		 * Entry i is used for GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, so the order must follow the GL
		 * face order +X, -X, +Y, -Y, +Z, -Z.
		 */
		private static final Vector3Df[] ROTATIONS = {
				ROT_Y270P,
				ROT_Y90P,
				ROT_X90N,
				ROT_X90P,
				ROT_ZERO,
				ROT_Y180P };

		/**
		 * Lazily creates the cube-map FBO with colour and depth-stencil faces, the shader and the
		 * pass settings. Each call also refreshes the viewport and copies camera bits and
		 * qualities from cachedCtxInfo, so that snapshot must exist before this runs, as render
		 * ensures.
		 */
		public void init() {
			if (equiRectFbo.fbo == null) {
				C3DGLTexture.C3DGLTextureSettings colorTex = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_TEXTURE_CUBE_MAP, GL4
						.GL_RGBA, equirectResolution, C3DTexture.FilterMode.LINEAR);
				C3DGLTexture.C3DGLTextureSettings depthTex = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_TEXTURE_CUBE_MAP, GL4
						.GL_DEPTH24_STENCIL8, equirectResolution, C3DTexture.FilterMode.LINEAR);
				equiRectFbo.init(colorTex, depthTex);
			}
			if (equiRectShader == null) {
				equiRectShader = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "cubeToEquirect");
			}

			if (rendererCtxInfo == null) {
				rendererCtxInfo = new C3DContextInfo();
				rendererCtxInfo.viewport = new UIRectangle(UIVector.ZERO, UIVector.ZERO);
				rendererCtxInfo.ssao = C3DLightState.SSAOSamples.A;
				rendererCtxInfo.shadow = C3DLightState.ShadowQuality.LOW;
				rendererCtxInfo.transparency = C3DLightState.TransparencyQuality.HIGH;
				rendererCtxInfo.animDelay = 0;
				rendererCtxInfo.camBits = 21;
				// Null translation and rotation keep the camera where the caller had it; render
				// sets each face's rotation itself.
				rendererCtxInfo.camTrans = null;
				rendererCtxInfo.camRot = null;
				// A 90 degree view angle makes each face's frustum cover exactly one cube face.
				rendererCtxInfo.camAOV = 90f;
				rendererCtxInfo.camPersp = true;
			}
			// Viewport size is the FBO size divided by the context's viewport scale; for example,
			// 512 with scale 2 gives 256.
			rendererCtxInfo.viewport = new UIRectangle(rendererCtxInfo.viewport.getPos(),
					UIVector.fromGL(equiRectFbo.fbo.getDimI() / ctx.viewportScaleX, equiRectFbo.fbo
							.getDimJ() / ctx.viewportScaleY));
			rendererCtxInfo.camBits = cachedCtxInfo.camBits;
			rendererCtxInfo.ssao = cachedCtxInfo.ssao;
			rendererCtxInfo.shadow = cachedCtxInfo.shadow;
			rendererCtxInfo.transparency = cachedCtxInfo.transparency;
		}

		/**
		 * Clears both references so the next init builds a fresh framebuffer.
		 */
		public void dispose(GL4 gl) {
			if (equiRectFbo.handle != null) {
				equiRectFbo.handle.dispose(gl);
				equiRectFbo.handle = null;
				equiRectFbo.fbo = null;
			}
		}

		private C3DContextInfo cachedCtxInfo;
		private C3DContextInfo rendererCtxInfo;

		@Override
		public void render(GL4 gl, IRenderer.IImmutableState rendererState, C3DOnscreen onscreen) {
			// Taking the snapshot must come first, because init copies camera bits and qualities
			// from it.
			cachedCtxInfo = saveC3DContextInfo(ctx, cachedCtxInfo);
			init();

			C3DCameras.Camera c = ctx.getCamera();
			// Change triggers are suppressed while many camera fields are set, so no listener
			// reacts to a half-applied state.
			try {
				c.preventChangeTrigger();
				applyC3DContextInfo(gl, ctx, rendererCtxInfo);
			} finally {
				c.allowChangeTrigger();
			}

			C3DGLTexture.C3DGLTextureHandle equirect = equiRectFbo.fbo
					.getTextureHandle(C3DGLFrameBufferObject.FBOAttachmentPoint.COLOR_0);
			C3DGLNamedObject.C3DGLHandle equirectDepth = equiRectFbo.fbo
					.getTextureHandle(C3DGLFrameBufferObject.FBOAttachmentPoint.DEPTH_STENCIL);

			// Keeps the caller's offscreen target so it can be rebound after the six passes.
			C3DGLNamedObject.C3DGLHandle offscreen = ctx.getOffscreen();
			ctx.setOffscreen(equiRectFbo.handle);
			ctx.bindDefaultRenderTarget(gl);
			// Each pass attaches one cube face as colour and depth-stencil target, clears it,
			// turns the camera to that face and renders the whole scene with a fresh matrix stack.
			for (int i = 0; i < 6; i++) {
				gl.glFramebufferTexture2D(GL4.GL_FRAMEBUFFER,
						GL4.GL_COLOR_ATTACHMENT0,
						GL4.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i,
						equirect.getNamedObject().getGLNames()[0],
						0);
				gl.glFramebufferTexture2D(GL4.GL_FRAMEBUFFER,
						GL4.GL_DEPTH_STENCIL_ATTACHMENT,
						GL4.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i,
						equirectDepth.getNamedObject().getGLNames()[0],
						0);
				ctx.getRenderer().clearColor(0f, 0f, 0f, 0f);
				ctx.getRenderer().clearDepth(1f);
				c.setRotation(ROTATIONS[i]);
				ctx.resetPerRenderPassVars();
				MatricesStack mvs = new MatricesStack();

				onscreen.preRender(gl, 0, mvs, rendererState);
				ctx.render(gl, mvs, rendererState);
				onscreen.postRender(gl, 0, mvs, rendererState);
			}
			ctx.setOffscreen(offscreen);
			ctx.bindDefaultRenderTarget(gl);

			// Restores the caller's settings before the final draw, so the equirectangular image
			// lands in the original viewport.
			try {
				c.preventChangeTrigger();
				applyC3DContextInfo(gl, ctx, cachedCtxInfo);
			} finally {
				c.allowChangeTrigger();
			}
			// Unbinds the cube map before it is bound again as the colorMap input of the
			// conversion shader.
			equirect.directUnbind(gl, ctx);

			// With depth testing off, depth left in the target cannot reject the full-screen rect.
			rendererState = ctx.getRenderer().setUnitOff(rendererState, IRenderer.UnitOff.DEPTH_TEST);
			rendererState = equirect.getImmutableState(gl, ctx, rendererState, "colorMap",
					C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
			rendererState = ctx.getRenderer().setProgram(rendererState, equiRectShader);
			ctx.getQuadrics().drawCallRect(gl, ctx,
					rendererState, Matrix4x4.identity, Matrix4x4.identity);
		}

	}

}
