/*
 * Renders a sky panorama, an environment texture on a normalised sphere drawn around the viewer
 * without depth testing. When lighting is on it adds a sun flare placed by light longitude and
 * latitude. The sky tint blends between duskDawn and day colours using light intensity and sun
 * height. The setters dispose old textures before building new ones, and dispose releases all
 * textures and the sphere.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DMutableColor;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.leaf.C3DQuad;
import org.welrano.lib3d2.misc.C3DAssets;
import org.welrano.lib3d2.misc.C3DFixedNearFar;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.obj.C3DObject;
import org.welrano.lib3d2.trans.C3DProjectionMatrix;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.math.Vector2Df;
import org.welrano.video.Frame;

public class C3DPanoramaContentUnit extends C3DAbstractContentUnit {
	/**
	 * Flare tint at low light, blended toward white as light intensity rises.
	 */
	private static final C3DColor DARK_SUN = new C3DColor(0.8f, 0.8f, 0.1f);

	private C3DTexture environmentTexture;
	private C3DTexture reflectionTexture;
	private C3DTexture flareTexture;

	private C3DColor duskDawn = new C3DColor(0.3f, 0.2f, 0.2f);
	private C3DColor day = new C3DColor(1f, 1f, 1f);

	private C3DMutableColor color = new C3DMutableColor(day);

	/**
	 * Scratch array reused on every frame for the column-first projection matrix.
	 */
	protected float[] projectionMatrixA = new float[16];
	private C3DObject sphere;

	public C3DPanoramaContentUnit(C3DRenderCore renderCore) {
		super(renderCore,"Panorama", IC3DRenderContentUnit.RenderContent.PANORAMA);
	}

	@Override
	public void renderContent(IC3DRenderContentUnit.RenderContent contentType, GL4 gl, C3DContext context, MatricesStack matricesStack,
			IRenderer.IImmutableState in) {
		// Draws only for PANORAMA content, in textured UI mode, once an environment texture
		// exists.
		if (contentType != IC3DRenderContentUnit.RenderContent.PANORAMA) {
			return;
		}

		if (context.getRenderer().getUiMode(in) != IRenderer.Mode.M_TEXTURED) {
			return;
		}

		if (environmentTexture == null) {
			return;
		}

		// The flare is built on the first frame that needs it as a unit quad centred at the
		// origin; if building throws it stays null, this frame is skipped and the next frame
		// retries.
		if (flareTexture == null) {
			try {
				flareTexture = new C3DTexture(C3DAssets.Frames.FLARE.getFrame(), C3DTexture.WrapMode.REPEAT, false);
				C3DQuad sun = new C3DQuad(new float[][] { { -0.5f, -0.5f, 0 }, { 0.5f, -0.5f, 0 }, { 0.5f, 0.5f, 0 },
						{ -0.5f, 0.5f, 0 } }, false);
				sun.setBlendingOverride(false);
				flareTexture.add(sun);
			} catch (final Throwable e) {
				flareTexture = null;
			}
		}

		if (flareTexture == null) {
			return;
		}

		if (context.isLighted()) {
			final float h = (float) context.light.getLightLatitude();
			float l;
			// Sun-height term: latitude 30 gives 60, and anything above 45 gives 90, which is also
			// what 45 doubles to.
			if (h > 45) {
				l = 90;
			} else {
				l = h * 2;
			}

			// Example: light 0.5, ambient 0.8, latitude 30 gives 0.5*2*0.8 + 60/160 = 1.175 as the
			// duskDawn-to-day weight; clamp then limits the resulting colour.
			final float f = (context.light.getLightInt() * 2) * context.light.getAmbientInt() + l / 160;
			color.set(duskDawn, day, f);
			color.clamp();
		} else {
			color.set(1f, 1f, 1f, 1f);
		}

		final Vector2Df glSize = context.getSize().getGL();

		final float aspect = glSize.y() / glSize.x();

		final C3DRotateXYZ rotation = context.getCamera().getRotate();
		// Tall viewports enlarge the sphere: aspect 1.5 with ortho scale 1 gives 45, so the far
		// plane becomes 67.5.
		final float scale = (aspect > 1 ? aspect : 1) * context.getOrthoScale() * 30;

		matricesStack.getProj().pushMatrix();

		final C3DProjectionMatrix mm = context.getShallowCopyProjectionMatrix();
		final C3DFixedNearFar nf = new C3DFixedNearFar(0.01f, 1.5f * scale);

		matricesStack.getProj().loadMatrix(mm.getTransform(nf).toArrayColumnFirst(projectionMatrixA));

		matricesStack.getMv().pushMatrix();

		IRenderer.IImmutableState st = color.iStateColor4(context.getRenderer(), in);
		st = context.getRenderer().setUnitOff(st, IRenderer.UnitOff.DEPTH_TEST);

		// Starts from identity and applies only the negated camera rotations in x, y, z order,
		// with no translation, so the sky stays centred on the viewer.
		matricesStack.getMv().loadIdentity();
		matricesStack.getMv().rotate(-rotation.x(), 1, 0, 0);
		matricesStack.getMv().rotate(-rotation.y(), 0, 1, 0);
		matricesStack.getMv().rotate(-rotation.z(), 0, 0, 1);
		// Scales the sphere uniformly by scale but mirrors it along x.
		matricesStack.getMv().scale(-scale, scale, scale);
		
		environmentTexture.renderNode(gl, context, matricesStack, st);
	
		if (context.isLighted()) {
			final C3DMutableColor sunC = new C3DMutableColor(day);
			// Weight is light intensity doubled: 0 gives DARK_SUN, 0.5 or more gives white after
			// clamp.
			sunC.set(DARK_SUN, C3DColor.WHITE, context.light.getLightInt() * 2);
			sunC.clamp();

			st = sunC.iStateColor4(context.getRenderer(), st);
			// Culling is off so the quad shows whichever way it faces, and SRC_COLOR/ONE blending
			// adds the flare onto the sky.
			st = context.getRenderer().setUnitOff(st, IRenderer.UnitOff.CULL_FACE);
			st = context.getRenderer().setBlendOn(st, IRenderer.BlendFunc.SRC_COLOR, IRenderer.BlendFunc.ONE);

			// place the sun flare on the sky sphere in the light direction
			matricesStack.getMv().rotate(180 - (float) context.light.getLightLongitude(), 0, 1, 0);
			matricesStack.getMv().rotate((float) context.light.getLightLatitude(), 1, 0, 0);
			final float sunScale = 0.2f;
			matricesStack.getMv().scale(sunScale, -sunScale, sunScale);
			// The translation runs in the 0.2-scaled space, so -2.5 local units place the flare
			// 0.5 units out along the light direction.
			matricesStack.getMv().translate(0, 0, -0.5f / sunScale);

			flareTexture.renderNode(gl, context, matricesStack, st);
		}

		// Pops in reverse push order, restoring both stacks for later units.
		matricesStack.getMv().popMatrix();
		matricesStack.getProj().popMatrix();
	}

	private C3DTexture createPanoramaTexture(String name, Frame image) {
		final C3DGLTexture tex = new C3DGLTexture(image, C3DTexture.FilterMode.LINEAR, C3DTexture.FilterMode.LINEAR, C3DTexture.WrapMode.REPEAT, false);
		// Repeats along the first texture axis and clamps to the border along the second.
		tex.setWrapMode(C3DTexture.WrapMode.REPEAT, C3DTexture.WrapMode.CLAMP_TO_BORDER);
		return new C3DTexture(name, tex);
	}

	public void setEnvironmentFrame(Frame environmentFrame) {
		// The old texture is released first, so a null frame simply leaves no environment and
		// renderContent returns early.
		environmentTexture = C3DUtilities.tryDispose(environmentTexture);

		if (environmentFrame != null) {
			environmentTexture = createPanoramaTexture("environmentTexture", environmentFrame);
		}
		if (environmentTexture != null) {
			if(sphere == null) {
				// The sphere is loaded once and reused; if it cannot be loaded, the new texture is
				// released so nothing is drawn.
				sphere = C3DAssets.Geometries.SPHERE.getNormalizedObject();
				if(sphere == null) {
					environmentTexture = C3DUtilities.tryDispose(environmentTexture);
				}
			}
			if(environmentTexture != null) {
				environmentTexture.add(sphere);
			}
		}
	}

	public void setReflectionFrame(Frame reflectionFrame) {
		reflectionTexture = C3DUtilities.tryDispose(reflectionTexture);

		if (reflectionFrame != null) {
			// The reflection image is flipped along J before upload; it is only stored and
			// returned by getReflectionTexture.
			reflectionTexture = createPanoramaTexture("reflectionTexture", reflectionFrame.flipJ());
		}
	}

	@Override
	public void dispose() {
		if (reflectionTexture != null) {
			reflectionTexture.disposeThisAndAllChildren();
			reflectionTexture = null;
		}
		if (environmentTexture != null) {
			environmentTexture.disposeThisAndAllChildren();
			environmentTexture = null;
		}
		if (flareTexture != null) {
			flareTexture.disposeThisAndAllChildren();
			flareTexture = null;
		}
		sphere = C3DUtilities.tryDispose(sphere);
	}

	public C3DTexture getReflectionTexture() {
		return reflectionTexture;
	}
}
