/*
 * Manages one OpenGL texture built from a video Frame or from an explicit format and size. The
 * outer class holds a single TextureObject in objects[0] and forwards its setters and getters to
 * it. The TextureObject keeps the CPU-side frame, formats, dimensions, filter and wrap modes, and
 * an update flag. Setters only change fields and raise that flag. The real allocation and upload
 * happen in init, which runs lazily from directBind or getImmutableState on the next use with a GL
 * context and then clears the flag. Deleting the GL name raises the flag again, so a later bind
 * rebuilds the texture storage.
 */
package org.welrano.lib3d2.misc;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.TexGL;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DGLVersion;
import org.welrano.lib3d2.IC3DGLNamedObject;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.state.C3DGLTextureInfo;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.rcp.preferences.GlobalPreferencePage;
import org.welrano.util.Version;
import org.welrano.video.FloatFrame;
import org.welrano.video.Frame;
import org.welrano.video.Grey16Frame;
import org.welrano.video.RGB8Frame;
import org.welrano.video.RGBA8Frame;

/**
 * Each instance owns exactly one TextureObject and one GL name: genGLNames and deleteGLNames
 * assert both array lengths are 1, and every accessor reads objects[0].
 */
public class C3DGLTexture extends C3DGLNamedObject {

	/** Texture units; the ordinal is used as the GL texture unit index. **/
	public static enum TextureUnit {
		COLOR_MAP_UNIT,
		BUMP_MAP_UNIT,
		DIRT_MAP_UNIT,
		SPECULAR_MAP_UNIT,
		OPACITY_MAP_UNIT,
		NORMAL_MAP_UNIT,
		EMISSIVE_MAP_UNIT,
		OCCLUSION_MAP_UNIT,
		ROUGHNESS_MAP_UNIT,
		METALLIC_MAP_UNIT,
		REFLECTION_MAP_UNIT,
		DEPTH_MAP_UNIT,
		SHADOW_MAP_UNIT,
		INDICES_MAP_UNIT,
		VIEWSHEDS_MAP_UNIT,
		VIEWDOMES_MAP_UNIT,
		MASK_MAP_UNIT,
		COLOR_ID_MAP_UNIT,
		COLOR_LOOKUP_MAP_UNIT,
		ELEVATION_MAP_UNIT
	}

	/**
	 * Per-texture state read by init. dimI, dimJ, dimK and oldFormat start at -1, so the first
	 * setTexture call always counts as a change of format and size.
	 */
	static final class TextureObject implements IC3DGLNamedObject {
		boolean hasAlpha;
		int target;
		int fsaa;
		/**
		 * Frame that is actually uploaded: either the input frame itself or a converted RGBA8 or
		 * RGB8 copy, which init may replace with a rescaled copy.
		 */
		Frame texture;
		/**
		 * The frame and modification count from the last setTexture call, compared on the next
		 * call so an unchanged frame is not converted again.
		 */
		Frame inputTexture;
		int inputModCount;
		int format, internalFormat, dimI = -1, dimJ = -1, dimK = -1, oldFormat = -1;
		C3DTexture.FilterMode minFilterMode;
		C3DTexture.FilterMode magFilterMode;
		C3DTexture.WrapMode wrapModeS;
		C3DTexture.WrapMode wrapModeT;
		/**
		 * When true, the next directBind or getImmutableState runs init; init clears it as its
		 * last step.
		 */
		boolean update;

		/**
		 * Constructors given only filter and wrap modes pass -1 for format and sizes and end with
		 * update false, so nothing is uploaded until setTexture supplies a frame.
		 */
		public TextureObject(C3DTexture.FilterMode filterMode, C3DTexture.WrapMode wrapMode) {
			this(filterMode, filterMode, wrapMode);
			// Overrides the true set by the full constructor, because there is no size or data to
			// allocate yet.
			update = false;
		}

		public TextureObject(C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode, C3DTexture.WrapMode wrapMode) {
			this(-1, -1, -1, -1, minFilterMode, magFilterMode, wrapMode, 1);
			update = false;
		}

		public TextureObject(int internalFormat, int dimI,
				int dimJ, int dimK,
				C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode,
				C3DTexture.WrapMode wrapMode, int fsaa) {
			// A target of -1 asks the full constructor to choose the target from dimK and fsaa.
			this(-1/*auto target*/, internalFormat, dimI, dimJ, dimK, minFilterMode, magFilterMode, wrapMode, fsaa);
		}

		public TextureObject(int target, int internalFormat, int dimI,
				int dimJ, int dimK,
				C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode,
				C3DTexture.WrapMode wrapModeS, int fsaa) {
			// Raised here so storage is allocated on first use even when no pixel data is ever
			// supplied.
			this.update = true;
			this.dimI = dimI;
			this.dimJ = dimJ;
			this.dimK = dimK;
			this.minFilterMode = overrideMinFilterMode(minFilterMode);
			this.magFilterMode = overrideMagFilterMode(magFilterMode);
			this.wrapModeS = wrapModeS;
			// Both wrap axes start from the single mode given; setWrapMode can set them apart
			// later.
			this.wrapModeT = wrapModeS;

			this.internalFormat = internalFormat;
			this.format = getFormat(internalFormat);
			// dimK above 1 always gives a 3D texture, even with fsaa. Otherwise fsaa of 1 or less
			// gives 2D and any higher value gives multisampled 2D: dimK 1 with fsaa 4 yields
			// GL_TEXTURE_2D_MULTISAMPLE.
			if (target == -1) {
				if (fsaa <= 1) {
					this.target = dimK > 1 ? GL4.GL_TEXTURE_3D : GL4.GL_TEXTURE_2D;
				} else {
					this.target = dimK > 1 ? GL4.GL_TEXTURE_3D : GL4.GL_TEXTURE_2D_MULTISAMPLE;
				}
			} else {
				this.target = target;
			}
			this.fsaa = fsaa;
			// Derived from the transfer format that getFormat returns: GL_RGBA16F maps to GL_RGBA
			// and so counts as having alpha, while GL_R32F maps to GL_RED and does not.
			hasAlpha = format == GL4.GL_RGBA8 ||
					format == GL4.GL_COMPRESSED_RGBA ||
					format == GL4.GL_RGBA;
		}

		@Override
		public int directBind(GL4 gl, C3DContext context, int nameBuffer) {
			// Binds first so that init's parameter and upload calls act on this name. When update
			// is false, binding is all that happens.
			TexGL.bindTex(gl, target, nameBuffer);
			if (!update) {
				return nameBuffer;
			}

			init(gl, context, nameBuffer);
			return nameBuffer;
		}

		/**
		 * Texture targets for which mipmaps are generated.
		 */
		private static boolean targetSupportsMipmaps(int target) {
			// Multisample, rectangle and buffer targets return false, so init never calls
			// glGenerateMipmap on them.
			if (!(target == GL4.GL_TEXTURE_1D
					|| target == GL4.GL_TEXTURE_2D
					|| target == GL4.GL_TEXTURE_3D
					|| target == GL4.GL_TEXTURE_1D_ARRAY
					|| target == GL4.GL_TEXTURE_2D_ARRAY
					|| target == GL4.GL_TEXTURE_CUBE_MAP
					|| target == GL4.GL_TEXTURE_CUBE_MAP_ARRAY)) {
				return false;
			}
			return true;
		}

		private boolean isUnsupportedOnAti(int dimI, int dimJ) {
			// True when either dimension is not a power of two.
			return !Frame.isPOT(dimI) || !Frame.isPOT(dimJ);
		}

		/**
		 * Closest power-of-two dimensions, used to generate mipmaps for
		 * compressed textures on ATI.
		 */
		private int[] getSupportedOnAti(int dimI, int dimJ) {
			int iSize = Frame.closestPot(dimI);
			int jSize = Frame.closestPot(dimJ);
			return new int[] {
					iSize,
					jSize
			};
		}

		/**
		 * Requires this name to be bound to target on the active unit; both callers bind it first.
		 * It sets sampling parameters, allocates storage for the target, uploads the frame's
		 * pixels if there are any, then applies the grey swizzle and mipmaps where they fit.
		 */
		private void init(GL4 gl, C3DContext context, int nameBuffer) {
			C3DGLTextureInfo.setTextureTarget(nameBuffer, target);
			// Multisampled textures take no sampler parameters, so filters and wraps are skipped
			// for them. The R axis reuses the S wrap mode.
			if (target != GL4.GL_TEXTURE_2D_MULTISAMPLE) {
				gl.glTexParameteri(target, GL4.GL_TEXTURE_MIN_FILTER, minFilterMode.getGLMode());
				gl.glTexParameteri(target, GL4.GL_TEXTURE_MAG_FILTER, magFilterMode.getGLMode());
				gl.glTexParameteri(target, GL4.GL_TEXTURE_WRAP_R, wrapModeS.getGLMode());
				gl.glTexParameteri(target, GL4.GL_TEXTURE_WRAP_S, wrapModeS.getGLMode());
				gl.glTexParameteri(target, GL4.GL_TEXTURE_WRAP_T, wrapModeT.getGLMode());
			}

			// Mipmaps need both a mipmapping min filter and a target that supports them.
			// overrideMinFilterMode may already have removed mipmapping through the global
			// preference.
			boolean enableMipmaps = C3DTexture.FilterMode.supportsMipmaps(minFilterMode)
					&& targetSupportsMipmaps(target);

			ByteBuffer pixels = null;
			if (texture != null) {
				if (C3DGLVersion.isATI()
						&& Version.getOS() == Version.OS.WINDOWS
						&& enableMipmaps
						&& isCompressed()
						&& isUnsupportedOnAti(texture.dimI, texture.dimJ)) {
					/*
					 * ATI: rescale to power-of-two dimensions before
					 * generating mipmaps.
					 */
					int sizes[] = getSupportedOnAti(texture.dimI, texture.dimJ);
					// The field now points at the scaled copy, so the dimensions read below are
					// the power-of-two ones.
					texture = texture.scale(sizes[0], sizes[1]);
				}

				// A frame's dimensions replace the stored ones, so the allocation always matches
				// the data being uploaded.
				dimI = texture.dimI;
				dimJ = texture.dimJ;
				dimK = texture.dimK;
				pixels = texture.pixels;
				// clear sets the position to 0 and the limit to the capacity, so remaining() below
				// measures the whole buffer.
				if(pixels != null){//Resets position
					pixels.clear();
				}
			}

			//Check provided buffer size
			//This is important since OpenGL may read unallocated memory that could cause a crash.
			int startTextureIndex = 0;
			// Bytes expected from the buffer. For a 256x256 RGBA8 2D array this is 256*256*4 =
			// 262144, the size of one layer. For a compressed format the byte size is -1, which
			// makes the product negative.
			int totalTextureSize = 0;
			if (pixels != null) {
				startTextureIndex = pixels.position();
				switch (target) {
				case GL4.GL_TEXTURE_2D:
				case GL4.GL_TEXTURE_2D_ARRAY: {
					//2D arrays upload the same layer content to every layer
					totalTextureSize = dimI * dimJ * getGLInternalFormatByteSize(internalFormat);
					break;
				}
				case GL4.GL_TEXTURE_3D: {
					totalTextureSize = dimI * dimJ * dimK * getGLInternalFormatByteSize(internalFormat);
					break;
				}
				case GL4.GL_TEXTURE_CUBE_MAP:
				case GL4.GL_TEXTURE_CUBE_MAP_ARRAY: {
					// Six faces per cube. For example 64x64 RGBA16F gives 6*64*64*8 = 196608
					// bytes. For cube map arrays this covers only one cube, which is reused for
					// every array entry.
					totalTextureSize = 6 * dimI * dimJ * getGLInternalFormatByteSize(internalFormat);
					break;
				}
				case GL4.GL_TEXTURE_2D_MULTISAMPLE: {
					Activator.getDefault().log.severe("Error: multisampled textured cannot be directly initialized with data.");
					break;
				}
				default: {
					Activator.getDefault().log.severe("Error: Unhandled texture target. Texture could not be allocated and initialized.");
					break;
				}
				}

				// The check is skipped for the 2D target and for non-positive sizes, which come
				// from compressed or unknown formats. A mismatch is only logged, and the upload
				// below still runs.
				if (target != GL4.GL_TEXTURE_2D
						&& totalTextureSize > 0
						&& pixels.remaining() != totalTextureSize) {
					Activator.getDefault().log.severe("Error: Provided content for texture does not match the expected size.");
				}
			}

			// Estimate printed only when memory checking is on. A 1024x1024x1 RGBA8 texture gives
			// 4194304 bytes, printed as 4MB. A -1 byte size makes the product negative and prints
			// Unknown.
			if (C3DRenderCore.GPU_MEMORY_CHECK) {
				long memoryUsed = (long) (dimI * dimJ * dimK) * getGLInternalFormatByteSize(internalFormat)
						* (target == GL4.GL_TEXTURE_CUBE_MAP ? 6 : 1);

				System.out.println("Allocating texture " + dimI + "x" + dimJ + "x" + dimK + " (ctx:" + context.hashCode() + ", target:" + target + ", name:" + nameBuffer + "): "
						+ (memoryUsed < 0L
								? "Unknown"
								: (memoryUsed / (1024L * 1024L)) + ("MB (estimated)")));
			}

			//Send texture content OpenGL side
			switch (target) {
			// With null pixels, OpenGL only allocates storage of the given size and leaves its
			// content undefined.
			case GL4.GL_TEXTURE_2D: {
				gl.glTexImage2D(target, 0, internalFormat, dimI, dimJ, 0, format, getType(internalFormat), pixels);
				break;
			}
			case GL4.GL_TEXTURE_3D: {
				gl.glTexImage3D(target, 0, internalFormat, dimI, dimJ, dimK, 0, format, getType(internalFormat), pixels);
				break;
			}
			case GL4.GL_TEXTURE_2D_ARRAY: {
				// Allocates all dimK layers empty, then copies the same buffer into each layer.
				// The position is reset before each copy so that every layer reads from the same
				// start.
				gl.glTexImage3D(target, 0, internalFormat, dimI, dimJ, dimK, 0, format, getType(internalFormat), null);
				if (pixels != null) {
					for (int k = 0; k < dimK; k++) {
						pixels.position(startTextureIndex);
						gl.glTexSubImage3D(target, 0, 0, 0, k, dimI, dimJ, 1, format, getType(internalFormat), pixels);
					}
				}
				break;
			}
			case GL4.GL_TEXTURE_CUBE_MAP: {
				for (int face = 0; face < 6; face++) {
					if (pixels != null) {
						// Each face reads its sixth of the buffer: with 196608 total bytes, face 2
						// starts 2*196608/6 = 65536 bytes past the start. Multiplying before
						// dividing keeps the offset exact when the total is a multiple of 6.
						pixels.position(startTextureIndex + face * totalTextureSize / 6);
					}
					// The six cube face enums are consecutive in OpenGL, starting at positive X,
					// so adding the face index selects each face.
					gl.glTexImage2D(GL4.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, internalFormat, dimI, dimJ, 0, format, getType(internalFormat), pixels);
				}
				break;
			}
			case GL4.GL_TEXTURE_CUBE_MAP_ARRAY: {
				// Layers are counted in faces, so array entry k holds faces at layers k*6 to
				// k*6+5. Every entry receives the same six faces from the buffer.
				gl.glTexImage3D(target, 0, internalFormat, dimI, dimJ, dimK * 6, 0, format, getType(internalFormat), null);
				if (pixels != null) {
					for (int k = 0; k < dimK; k++) {
						for (int face = 0; face < 6; face++) {
							pixels.position(startTextureIndex + face * totalTextureSize / 6);
							gl.glTexSubImage3D(target, 0, 0, 0, k * 6 + face, dimI, dimJ, 1, format, getType(internalFormat), pixels);
						}
					}
				}
				break;
			}
			// fsaa is passed as the sample count. Sample locations are not fixed.
			case GL4.GL_TEXTURE_2D_MULTISAMPLE: {
				//Multisampled textures are only allocated, without data.
				gl.glTexImage2DMultisample(target, fsaa, internalFormat, dimI, dimJ, false);
				break;
			}
			default: {
				Activator.getDefault().log.severe("Error: Unhandled texture target. Texture could not be allocated and initialized.");
				break;
			}
			}

			//Free initialization content 
			if (texture != null) {
				// The frame is told that its pixels have been uploaded; it stays referenced for
				// memory tracking.
				texture.disposeBuffer();
			}

			//Specify a RED texture to be GRAY
			if ((target == GL4.GL_TEXTURE_2D
					|| target == GL4.GL_TEXTURE_CUBE_MAP
					|| target == GL4.GL_TEXTURE_2D_ARRAY
					|| target == GL4.GL_TEXTURE_CUBE_MAP_ARRAY) && format == GL4.GL_RED) {
				// Maps red into the R, G and B channels and one into alpha, so single-channel
				// textures such as R32F float frames sample as opaque grey. This is skipped for 3D
				// textures.
				int[] swizzles = new int[] {
						GL4.GL_RED,
						GL4.GL_RED,
						GL4.GL_RED,
						GL4.GL_ONE
				};
				gl.glTexParameteriv(
						target,
						GL4.GL_TEXTURE_SWIZZLE_RGBA,
						swizzles,
						0);
			}

			// Runs after the upload so the mip levels are built from the level 0 data just sent.
			if (enableMipmaps) {
				gl.glGenerateMipmap(target);
			}

			// Cleared last, so later binds skip init until a setter or a name deletion raises the
			// flag again.
			update = false;
		}

		/**
		 * Estimated size of an OpenGL internal format in bytes.
		 * 
		 * @param internalFormat
		 *            OpenGL internal format
		 * @return Byte size, or -1 if it cannot be estimated
		 */
		public static int getGLInternalFormatByteSize(int internalFormat) {
			// Unsized GL_RED, GL_RGB and GL_RGBA are counted at 4 bytes per channel (4, 12, 16).
			// Compressed and unlisted formats return -1, which init treats as an unknown size.
			switch (internalFormat) {
			/*
			 * Unsized OpenGL formats.
			 */
			case GL4.GL_RED: {
				if (C3DRenderCore.GPU_MEMORY_CHECK) {
					System.out.println("GL_RED should not be used as an internal OpenGL format ");
				}
				return 4;

			}
			case GL4.GL_RGB: {
				if (C3DRenderCore.GPU_MEMORY_CHECK) {
					System.out.println("GL_RGB should not be used as an internal OpenGL format ");
				}
				return 12;
			}
			case GL4.GL_RGBA: {
				if (C3DRenderCore.GPU_MEMORY_CHECK) {
					System.out.println("GL_RGBA should not be used as an internal OpenGL format ");
				}
				return 16;
			}

				/*
				 * Integer RGB, RGBA formats
				 */
			case GL4.GL_RGB8:
			case GL4.GL_RGB8UI:
				return 3;
			case GL4.GL_RGBA8:
			case GL4.GL_RGBA8UI:
				return 4;

				/*
				 * Depth formats
				 */
			case GL4.GL_DEPTH_COMPONENT16:
				return 2;
			case GL4.GL_DEPTH_COMPONENT24:
				return 3;
			case GL4.GL_DEPTH_COMPONENT32:
				return 4;

				/*
				 * Single channel formats
				 */
			case GL4.GL_R16F:
				return 2;
			case GL4.GL_R32F:
				return 4;
			case GL4.GL_R8UI:
				return 1;

				/*
				 * OpenGL compressed formats (Cannot be determined)
				 */
			case GL4.GL_COMPRESSED_RGB: {
				if (C3DRenderCore.GPU_MEMORY_CHECK) {
					System.out.println("GL_COMPRESSED_RGB size cannot be estimated");
				}
				return -1;
			}
			case GL4.GL_COMPRESSED_RGBA: {
				if (C3DRenderCore.GPU_MEMORY_CHECK) {
					System.out.println("GL_COMPRESSED_RGBA size cannot be estimated");
				}
				return -1;
			}

				/*
				 * Float RGB, RGBA formats
				 */
			case GL4.GL_RGBA32F: {
				return 16;
			}
			case GL4.GL_RGB32F:
				return 12;
			case GL4.GL_RGBA16F: {
				return 8;
			}
			case GL4.GL_RGB16F: {
				return 6;
			}

				/*
				 * Depth stencil format
				 */
			case GL4.GL_DEPTH24_STENCIL8: {
				return 4;
			}
			default:
				if (C3DRenderCore.GPU_MEMORY_CHECK) {
					System.out.println("Unable to know size of internal OpenGL format " + internalFormat);
				}
				return -1;
			}


		}

		/**
		 * Returns the glGet query enum that reports the texture bound to the given target, or -1
		 * for targets not listed.
		 */
		public static int getGLBinding(int target) {
			switch (target) {
			case GL4.GL_TEXTURE_1D:
				return GL4.GL_TEXTURE_BINDING_1D;
			case GL4.GL_TEXTURE_2D:
				return GL4.GL_TEXTURE_BINDING_2D;
			case GL4.GL_TEXTURE_2D_MULTISAMPLE:
				return GL4.GL_TEXTURE_BINDING_2D_MULTISAMPLE;
			case GL4.GL_TEXTURE_2D_MULTISAMPLE_ARRAY:
				return GL4.GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY;
			case GL4.GL_TEXTURE_CUBE_MAP:
				return GL4.GL_TEXTURE_BINDING_CUBE_MAP;
			case GL4.GL_TEXTURE_3D:
				return GL4.GL_TEXTURE_BINDING_3D;
			case GL4.GL_TEXTURE_1D_ARRAY:
				return GL4.GL_TEXTURE_BINDING_1D_ARRAY;
			case GL4.GL_TEXTURE_2D_ARRAY:
				return GL4.GL_TEXTURE_BINDING_2D_ARRAY;
			case GL4.GL_TEXTURE_BUFFER:
				return GL4.GL_TEXTURE_BINDING_BUFFER;
			case GL4.GL_TEXTURE_CUBE_MAP_ARRAY:
				return GL4.GL_TEXTURE_BINDING_CUBE_MAP_ARRAY;

			case GL4.GL_TEXTURE_RECTANGLE:
				return GL4.GL_TEXTURE_BINDING_RECTANGLE;

			default:
				return -1;
			}
		}

		/**
		 * When init is needed, it binds on the requested unit and then restores the previous unit
		 * and binding, so the surrounding GL state is left as it was. It then records the binding
		 * in the renderer's immutable state.
		 */
		@Override
		public IRenderer.IImmutableState getImmutableState(GL4 gl, C3DContext context, IRenderer.IImmutableState state, int nameBuffer, int textureUnit) {
			//Textures are only (re)initialized here when the update field is set
			if (update) {
				//Save previous unit and target
				int previousActiveUnit = TexGL.activeUnit(gl, textureUnit, true);

				// The previous binding is captured so it can be rebound after init, which leaves
				// this texture bound.
				int previousBoundTexture = TexGL.bindTex(gl, target, nameBuffer, true);

				init(gl, context, nameBuffer);

				//Restore previous unit and target
				TexGL.bindTex(gl, target, previousBoundTexture);
				TexGL.activeUnit(gl, previousActiveUnit);
			}

			// 2D textures on units 0 to 2 and other targets on unit 0 use predefined binding
			// constants; any other unit gets a new BindingTarget. An unlisted target leaves this
			// null.
			IRenderer.BindingTarget bindingTarget = null;
			switch (target) {
			case GL4.GL_TEXTURE_2D:
				switch (textureUnit) {
				case 0:
					bindingTarget = IRenderer.BindingTarget.TEXTURE_2D_0;
					break;
				case 1:
					bindingTarget = IRenderer.BindingTarget.TEXTURE_2D_1;
					break;
				case 2:
					bindingTarget = IRenderer.BindingTarget.TEXTURE_2D_2;
					break;
				default:
					bindingTarget = new IRenderer.BindingTarget(IRenderer.BindingTarget.BindingTargetName.TEXTURE_2D, textureUnit);
					break;
				}
				break;
			case GL4.GL_TEXTURE_3D:
				bindingTarget = textureUnit == 0
				?
				IRenderer.BindingTarget.TEXTURE_3D_0
				:
				new IRenderer.BindingTarget(IRenderer.BindingTarget.BindingTargetName.TEXTURE_3D, textureUnit);

				break;
			case GL4.GL_TEXTURE_2D_ARRAY:
				bindingTarget = textureUnit == 0
				?
				IRenderer.BindingTarget.TEXTURE_2D_ARRAY_0
				:
				new IRenderer.BindingTarget(IRenderer.BindingTarget.BindingTargetName.TEXTURE_2D_ARRAY, textureUnit);

				break;
			case GL4.GL_TEXTURE_CUBE_MAP_ARRAY:
				bindingTarget = textureUnit == 0
				?
				IRenderer.BindingTarget.TEXTURE_CUBE_MAP_ARRAY_0
				:
				new IRenderer.BindingTarget(IRenderer.BindingTarget.BindingTargetName.TEXTURE_CUBE_MAP_ARRAY, textureUnit);

				break;
			case GL4.GL_TEXTURE_CUBE_MAP:
				bindingTarget = textureUnit == 0
				?
				IRenderer.BindingTarget.TEXTURE_CUBE_MAP_0
				:
				new IRenderer.BindingTarget(IRenderer.BindingTarget.BindingTargetName.TEXTURE_CUBE_MAP, textureUnit);

				break;
			case GL4.GL_TEXTURE_2D_MULTISAMPLE:
				bindingTarget = textureUnit == 0
				?
				IRenderer.BindingTarget.TEXTURE_2D_MULTISAMPLE_0
				:
				new IRenderer.BindingTarget(IRenderer.BindingTarget.BindingTargetName.TEXTURE_2D_MULTISAMPLE, textureUnit);
				break;

			default:
				assert (false);
				break;
			}

			// With no binding target the state is returned unchanged; the assert above only fires
			// when assertions are enabled.
			return bindingTarget != null
					?
					context.getRenderer().setBinding(state, bindingTarget, nameBuffer)
					:
					state;

		}

		/**
		 * Pixel data type for uploads. Float formats and DEPTH_COMPONENT24 use GL_FLOAT,
		 * depth-stencil uses the packed 24_8 type, and everything else, including RGB8, RGBA8 and
		 * the compressed formats, uses unsigned bytes.
		 */
		private static int getType(int internalFormat) {
			switch (internalFormat) {
			case GL4.GL_DEPTH_COMPONENT24:
			case GL4.GL_R16F:
			case GL4.GL_R32F:
			case GL4.GL_RGBA32F:
			case GL4.GL_RGB32F:
			case GL4.GL_RGBA16F:
			case GL4.GL_RGB16F:
				return GL4.GL_FLOAT;
			case GL4.GL_DEPTH24_STENCIL8:
				return GL4.GL_UNSIGNED_INT_24_8;
			default:
				return GL4.GL_UNSIGNED_BYTE;
			}
		}

		/**
		 * Only records the sizes. If a frame is set, init overwrites them again with the frame's
		 * dimensions.
		 */
		public void setSize(int dimI, int dimJ, int dimK) {
			this.dimI = dimI;
			this.dimJ = dimJ;
			this.dimK = dimK;
			update = true;
		}

		public void setWrapMode(C3DTexture.WrapMode wrapModeS, C3DTexture.WrapMode wrapModeT) {
			this.wrapModeS = wrapModeS;
			this.wrapModeT = wrapModeT;
			update = true;
		}

		public void setTexture(Frame texture) {
			setTexture(texture, true);
		}

		/**
		 * Filters are assigned after setTexture, so they apply even when setTexture returned early
		 * for an unchanged frame; update is raised again for the same reason.
		 */
		public void setTexture(Frame texture, C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode) {
			setTexture(texture, true);
			this.minFilterMode = overrideMinFilterMode(minFilterMode);
			this.magFilterMode = overrideMagFilterMode(magFilterMode);
			update = true;
		}

		public void setTexture(Frame texture, boolean compress) {
			setTexture(texture, compress, false);
		}

		public void setFloatTexture(FloatFrame texture, boolean compress) {
			setTexture(texture, compress, true);
		}

		/**
		 * Chooses the GL formats from the frame's class, converting frames where needed, and
		 * raises update so the next bind uploads the result.
		 */
		public void setTexture(Frame inputTexture, boolean compress, boolean isFloat) {
			// The same frame instance with an unchanged modification count is ignored. A null
			// frame throws NullPointerException either here or when its modification count is read
			// below.
			if (inputTexture == this.inputTexture
					&& inputTexture.getModCount() == this.inputModCount) {
				return;
			}
			this.inputTexture = inputTexture;
			this.inputModCount = inputTexture.getModCount();
			// Replaces any target given at construction: frames with depth above 1 become 3D, all
			// others 2D.
			this.target = inputTexture.dimK > 1 ? GL4.GL_TEXTURE_3D : GL4.GL_TEXTURE_2D;

			//Determines used internalFormat and allocates proper size
			if (inputTexture instanceof RGBA8Frame) {
				this.texture = inputTexture;
				this.format = GL4.GL_RGBA;
				this.internalFormat = GL4.GL_RGBA8;
				hasAlpha = true;
			} else if (inputTexture instanceof RGB8Frame
					|| (Object) inputTexture instanceof Grey16Frame) {
				// RGB8 and Grey16 frames below 128 in either dimension become RGBA8 copies. A
				// 100x300 RGB8 frame is converted because 100 < 128, while a 256x256 RGB8 frame is
				// kept as RGB8 and a 256x256 Grey16 frame becomes an RGB8 copy.
				if (inputTexture.dimI < 128
						|| inputTexture.dimJ < 128) {
					//Small textures are converted to RGBA
					texture = new RGBA8Frame(inputTexture);
					this.format = GL4.GL_RGBA;
					this.internalFormat = GL4.GL_RGBA8;
				} else {
					if ((Object) inputTexture instanceof Grey16Frame) {
						this.texture = new RGB8Frame(inputTexture);
						this.format = GL4.GL_RGB;
						this.internalFormat = GL4.GL_RGB8;
					} else {
						this.texture = inputTexture;
						this.format = GL4.GL_RGB;
						this.internalFormat = GL4.GL_RGB8;
					}
				}
				hasAlpha = false;
			} else if (inputTexture instanceof FloatFrame) {
				// With isFloat, a float frame stays single-channel R32F with a GL_RED transfer
				// format, which init swizzles to grey. Without it, the frame is converted to
				// RGBA8.
				if (isFloat) {
					this.texture = inputTexture;
					this.format = GL4.GL_RED;
					this.internalFormat = GL4.GL_R32F;
					hasAlpha = false;
				} else {
					this.texture = new RGBA8Frame(inputTexture);
					this.format = GL4.GL_RGBA;
					this.internalFormat = GL4.GL_RGBA8;
					hasAlpha = true;
				}
			} else {
				throw new GLException("Unsuported format:" + inputTexture.getClass().getName());
			}

			// When compression is requested, RGB8 becomes GL_COMPRESSED_RGB and RGBA8 becomes
			// GL_COMPRESSED_RGBA. An R32F float frame must therefore be set with compress false,
			// or with compression disabled globally, or this call throws. The transfer format
			// stays uncompressed.
			this.internalFormat = overrideInternalFormat(internalFormat, compress);

			// After this block the stored dimensions always equal the frame's, and oldFormat holds
			// the current format.
			if (format != oldFormat
					|| dimI != texture.dimI
					|| dimJ != texture.dimJ
					|| dimK != texture.dimK) {
				dimI = texture.dimI;
				dimJ = texture.dimJ;
				dimK = texture.dimK;
				oldFormat = format;
			}
			update = true;
		}

		public Frame getTexture() {
			return texture;
		}

		public boolean hasAlpha() {
			return hasAlpha;
		}

		@Override
		public void directUnbind(GL4 gl, C3DContext context, int names) {
			TexGL.bindTex(gl, target, 0);
		}

		/**
		 * Reads level 0 back as RGBA unsigned bytes into pixels from position 0; for a 2D texture
		 * OpenGL writes dimI*dimJ*4 bytes. The texture stays bound afterwards.
		 */
		public void capture(GL4 gl, ByteBuffer pixels, int nameBuffer) {
			pixels.rewind();
			TexGL.bindTex(gl, target, nameBuffer);
			gl.glGetTexImage(target, 0, GL4.GL_RGBA, GL4.GL_UNSIGNED_BYTE, pixels);
		}

		public int getGLInternalFormat() {
			return this.internalFormat;
		}

		/**
		 * Only the two generic compressed formats produced by overrideInternalFormat count as
		 * compressed.
		 */
		public boolean isCompressed() {
			return internalFormat == GL4.GL_COMPRESSED_RGB
					|| internalFormat == GL4.GL_COMPRESSED_RGBA;
		}

		/**
		 * Obtain the texture memory size from the texture frame, 0 when
		 * there is no texture.
		 */
		@Override
		public long getMemorySize() {
			return texture == null
					?
					0
					:
					texture.getMemoryTrackerSize();
		}

		/**
		 * When the disable_gl_mipmaps preference is set, a mipmapping min filter is replaced by
		 * LINEAR. Non-mipmapping filters always pass through.
		 */
		private static C3DTexture.FilterMode overrideMinFilterMode(C3DTexture.FilterMode modeNature) {
			if (!getGlobalPref("disable_gl_mipmaps")
					|| !C3DTexture.FilterMode.supportsMipmaps(modeNature)) {
				return modeNature;
			}
			return C3DTexture.FilterMode.LINEAR;
		}

		/**
		 * Magnification cannot use mipmaps, so every mode other than NEAREST becomes LINEAR.
		 */
		private static C3DTexture.FilterMode overrideMagFilterMode(C3DTexture.FilterMode modeNature) {
			return modeNature == C3DTexture.FilterMode.NEAREST
					?
					C3DTexture.FilterMode.NEAREST
					:
					C3DTexture.FilterMode.LINEAR;
		}

		/**
		 * The disable_gl_texture_compression preference wins over the argument. Only RGB8 and
		 * RGBA8 can be compressed; any other format throws, but only when compression is still
		 * requested.
		 */
		private static int overrideInternalFormat(int internalFormat, boolean compress) {
			if (getGlobalPref("disable_gl_texture_compression")) {
				compress = false;
			}

			if(!compress) {
				return internalFormat;
			}

			switch (internalFormat) {
			case GL4.GL_RGB8:
				return GL4.GL_COMPRESSED_RGB;
			case GL4.GL_RGBA8:
				return GL4.GL_COMPRESSED_RGBA;
			default:
				throw new GLException("GL Texture Compression: unsupported internalFormat : " + internalFormat);
			}

		}

		/**
		 * Read from the global preference store on every call, so a changed preference affects
		 * textures set up afterwards.
		 */
		private static boolean getGlobalPref(String prefName) {
			return GlobalPreferencePage.getPrefsStore().getBoolean(prefName);
		}

	}

	public C3DGLTextureHandle newHandle() {
		return new C3DGLTextureHandle();
	}

	public final class C3DGLTextureHandle extends C3DGLNamedObject.C3DGLHandle {

		public C3DGLTextureHandle() {
			super();
		}

		/**
		 * Sets the sampler uniform to the unit's ordinal and then binds the texture on that same
		 * unit. For example, NORMAL_MAP_UNIT, ordinal 5, gives sampler value 5 and GL unit 5.
		 */
		public IRenderer.IImmutableState getImmutableState(
				GL4 gl,
				C3DContext context,
				IRenderer.IImmutableState state,
				String samplerName,
				TextureUnit textureUnit) {
			RendererHelper.ParameterHelper parameterHelper = new RendererHelper.ParameterHelper();
			parameterHelper.uniform1i(samplerName, textureUnit.ordinal());
			IRenderer.IImmutableState withState = context.getRenderer().setUniforms(state, parameterHelper);
			return C3DGLTexture.this.getImmutableStateHandle(gl, context, withState, textureUnit.ordinal());
		}

	}

	private static final int MIN_TEX_SIZE = 128;

	/**
	 * Mutable parameter holder for the explicit-allocation constructor. AUTOMATIC leaves the
	 * choice of target to TextureObject, based on dimK and fsaa.
	 */
	public static class C3DGLTextureSettings {

		public static final int AUTOMATIC = -1;
		public int target = AUTOMATIC;
		public int internalFormat, dimI, dimJ, dimK;
		public C3DTexture.FilterMode minFilterMode, magFilterMode;
		public C3DTexture.WrapMode wrapMode;
		public int fsaa;

		public C3DGLTextureSettings(int target, int internalFormat, int dimI, int dimJ, int dimK,
				C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode, C3DTexture.WrapMode wrapMode,
				int fsaa) {
			this.target = target;
			this.internalFormat = internalFormat;
			this.dimI = dimI;
			this.dimJ = dimJ;
			this.dimK = dimK;
			this.minFilterMode = minFilterMode;
			this.magFilterMode = magFilterMode;
			this.wrapMode = wrapMode;
			this.fsaa = fsaa;
		}

		public C3DGLTextureSettings(int target, int internalFormat, int size, C3DTexture.FilterMode filterMode) {
			// A square texture with depth 1, clamp-to-edge wrapping and no multisampling.
			this(target, internalFormat, size, size, 1/*dimK*/, filterMode, filterMode, C3DTexture.WrapMode.CLAMP_TO_EDGE, 1/*fsaa*/);
		}

		public C3DGLTextureSettings(int internalFormat, int size, C3DTexture.FilterMode filterMode) {
			this(AUTOMATIC, internalFormat, size, filterMode);
		}

		public C3DGLTextureSettings(int target, int internalFormat, int dimI, int dimJ, C3DTexture.FilterMode filterMode) {
			this(target, internalFormat, dimI, dimJ, 1/*dimK*/, filterMode, filterMode, C3DTexture.WrapMode.CLAMP_TO_EDGE, 1/*fsaa*/);
		}

		public C3DGLTextureSettings(int internalFormat, C3DTexture.FilterMode filterMode) {
			// Defaults to 16x16. With GL_R32F this gives an AUTOMATIC target, 16x16x1 and fsaa 1,
			// which becomes GL_TEXTURE_2D.
			this(internalFormat, 16/*size*/, filterMode);
		}

	}

	public C3DGLTexture(Frame texture) {
		this(texture, C3DTexture.FilterMode.getDefault(), C3DTexture.WrapMode.getDefault());
	}

	public C3DGLTexture(Frame texture, C3DTexture.FilterMode filterMode, C3DTexture.WrapMode wrapMode) {
		this(texture, filterMode, filterMode, wrapMode);
	}

	public C3DGLTexture(Frame texture, C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode, C3DTexture.WrapMode wrapMode) {
		this(texture, minFilterMode, magFilterMode, wrapMode, true);
	}

	/**
	 * Starts from a TextureObject with no size and update false, then lets setTexture derive
	 * format, size and target from the frame. The shorter constructors pass compress true.
	 */
	public C3DGLTexture(Frame texture, C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode, C3DTexture.WrapMode wrapMode, boolean compress) {
		super(new TextureObject(minFilterMode, magFilterMode, wrapMode));
		setTexture(texture, compress);
	}

	public C3DGLTexture(
			int target,
			int internalFormat,
			int dimI,
			int dimJ,
			int dimK,
			C3DTexture.FilterMode minFilterMode,
			C3DTexture.FilterMode magFilterMode,
			C3DTexture.WrapMode wrapModeS,
			int fsaa) {
		// Explicit allocation without pixel data; the storage is created on the first bind.
		super(new TextureObject(target, internalFormat, dimI, dimJ, dimK, minFilterMode, magFilterMode, wrapModeS, fsaa));
	}

	public C3DGLTexture(C3DGLTextureSettings settings) {
		this(
				settings.target,
				settings.internalFormat,
				settings.dimI,
				settings.dimJ,
				settings.dimK,
				settings.minFilterMode,
				settings.magFilterMode,
				settings.wrapMode,
				settings.fsaa);
	}

	/**
	 * Compression is requested by default; the preference can still turn it off.
	 */
	public void setTexture(Frame texture) {
		setTexture(texture, true);
	}

	public void setTexture(Frame texture, C3DTexture.FilterMode minFilterMode, C3DTexture.FilterMode magFilterMode) {
		((TextureObject) objects[0]).setTexture(texture, minFilterMode, magFilterMode);
	}

	public void setTexture(Frame texture, boolean compress) {
		((TextureObject) objects[0]).setTexture(texture, compress);
	}

	public void setFloatTexture(FloatFrame texture, boolean compress) {
		((TextureObject) objects[0]).setFloatTexture(texture, compress);
	}

	public Frame getTexture() {
		return ((TextureObject) objects[0]).getTexture();
	}

	/**
	 * -1 until a size or a frame is known; after setTexture or init it matches the frame.
	 */
	public int getDimI() {
		return ((TextureObject) objects[0]).dimI;
	}

	public boolean hasAlpha() {
		return ((TextureObject) objects[0]).hasAlpha();
	}

	public int getDimJ() {
		return ((TextureObject) objects[0]).dimJ;
	}

	public int getDimK() {
		return ((TextureObject) objects[0]).dimK;
	}

	/**
	 * Creates one GL name and registers it, together with the object count, in C3DGLTextureInfo.
	 */
	@Override
	protected void genGLNames(GL4 gl, int[] nameBuffer) {
		assert (objects.length == 1 && nameBuffer.length == 1);
		nameBuffer[0] = TexGL.createTex(gl);
		C3DGLTextureInfo.addTextureNames(objects.length, nameBuffer);
	}

	/**
	 * Pixel transfer format for a sized internal format; other formats are
	 * returned unchanged.
	 */
	static int getFormat(int internalFormat) {
		// For example, GL_R32F gives GL_RED, which triggers the grey swizzle in init, and
		// GL_DEPTH24_STENCIL8 gives GL_DEPTH_STENCIL.
		switch (internalFormat) {
		case GL4.GL_DEPTH_COMPONENT24:
			return GL4.GL_DEPTH_COMPONENT;
		case GL4.GL_R16F:
		case GL4.GL_R32F:
			return GL4.GL_RED;
		case GL4.GL_RGBA32F:
		case GL4.GL_RGBA16F:
			return GL4.GL_RGBA;
		case GL4.GL_RGB32F:
		case GL4.GL_RGB16F:
			return GL4.GL_RGB;
		case GL4.GL_DEPTH24_STENCIL8:
			return GL4.GL_DEPTH_STENCIL;
		default:
			return internalFormat;
		}
	}

	/**
	 * Raising update means that if a new name is generated later, the next bind allocates and
	 * initializes it again.
	 */
	@Override
	protected void deleteGLNames(GL4 gl, int[] nameBuffer) {
		assert (objects.length == 1 && nameBuffer.length == 1);
		TexGL.deleteTex(gl, nameBuffer[0]);
		((TextureObject) objects[0]).update = true;
		C3DGLTextureInfo.removeTextureNames(objects.length, nameBuffer);
	}

	public int getTarget() {
		return ((TextureObject) objects[0]).target;
	}

	public int getFsaa() {
		return ((TextureObject) objects[0]).fsaa;
	}

	public void setSize(int dimI, int dimJ, int dimK) {
		((TextureObject) objects[0]).setSize(dimI, dimJ, dimK);
	}

	public void setWrapMode(C3DTexture.WrapMode wrapModeS, C3DTexture.WrapMode wrapModeT) {
		((TextureObject) objects[0]).setWrapMode(wrapModeS, wrapModeT);
	}

	public int getGLInternalFormat() {
		return ((TextureObject) objects[0]).getGLInternalFormat();
	}

	/**
	 * Returns a placeholder when the object array is gone after disposal or when no frame has been
	 * set.
	 */
	public String getMemoryTrackerName() {
		if (objects == null) {
			return "(*Disposed*)";
		}
		Frame frame = ((TextureObject) objects[0]).texture;

		return frame != null
				?
				frame.getMemoryTrackerName()
				:
				"(no texture)";
	}

	@Override
	public String getMemoryTrackerInfo() {
		if (objects == null) {
			return "(*Disposed*)";
		}
		Frame frame = ((TextureObject) objects[0]).texture;
		return frame != null
				?
				frame.getMemoryTrackerInfo()
				:
				"(no texture)";
	}

}
