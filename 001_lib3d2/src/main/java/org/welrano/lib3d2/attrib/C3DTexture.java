/*
 * Node that binds a C3DGLTexture to the colorMap unit and sets a "textured" flag for its children,
 * but only while enabled and while the renderer's UI mode is M_TEXTURED. Constructors without a
 * frame start from a 16x16 RGB8 frame, and those without modes use LINEAR_MIPMAP_LINEAR filtering
 * and REPEAT wrapping. Every constructor ends by holding a handle, either newly taken from a
 * texture or passed in. setTexture replaces the image in the texture behind that handle, and
 * disposeInternal releases the handle after the node's own disposal.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL;
import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.video.Frame;
import org.welrano.video.RGB8Frame;

public final class C3DTexture extends C3DINode {

    public static enum FilterMode {
        LINEAR(GL.GL_LINEAR), NEAREST(GL.GL_NEAREST), NEAREST_MIPMAP_NEAREST(GL.GL_NEAREST_MIPMAP_NEAREST), 
        LINEAR_MIPMAP_NEAREST(GL.GL_LINEAR_MIPMAP_NEAREST), 
        NEAREST_MIPMAP_LINEAR(GL.GL_NEAREST_MIPMAP_LINEAR), 
        LINEAR_MIPMAP_LINEAR(GL.GL_LINEAR_MIPMAP_LINEAR);
        private int glMode;

        FilterMode(int glMode) {
            this.glMode = glMode;
        }

        public int getGLMode() {
            return glMode;
        }

		public static FilterMode getDefault() {
			return LINEAR_MIPMAP_LINEAR;
		}
		
		/**
		 * Only the plain LINEAR and NEAREST filters read no mipmap levels; every other mode
		 * returns true.
		 */
		public static boolean supportsMipmaps(FilterMode mode) {
			return (mode != LINEAR && mode != NEAREST);
		}
    }
    
    public static enum WrapMode {
        // CLAMP_TO_BORDER is mapped to edge clamping
        REPEAT(GL.GL_REPEAT), MIRRORED_REPEAT(GL.GL_MIRRORED_REPEAT), CLAMP_TO_BORDER(GL.GL_CLAMP_TO_EDGE), CLAMP_TO_EDGE(GL.GL_CLAMP_TO_EDGE);
        private int glMode;

        WrapMode(int glMode) {
            this.glMode = glMode;
        }

        public int getGLMode() {
            return glMode;
        }

		public static WrapMode getDefault() {
			return REPEAT;
		}
    }

    private C3DGLTexture.C3DGLTextureHandle textureHandle;
	private boolean enabled = true;
	/**
	 * Size of the last image given to setTexture; both stay 0 until it is called, since no
	 * constructor sets them.
	 */
	private int dimX;
	private int dimY;

    public C3DTexture() {
        this(new RGB8Frame(16,16));
    }
    
    public C3DTexture(WrapMode wrapMode) {
        this(new RGB8Frame(16,16), FilterMode.getDefault(), wrapMode);
	}
    
    public C3DTexture(FilterMode minMode) {
        this(new RGB8Frame(16,16), minMode, WrapMode.getDefault());
	}
    
    public C3DTexture(Frame frame) {
        this(frame, FilterMode.getDefault(), WrapMode.getDefault());
    }

    public C3DTexture(FilterMode minMode, WrapMode wrapMode) {
        this(new RGB8Frame(16,16), minMode, wrapMode);
	}
    
    public C3DTexture(Frame frame, WrapMode wrapMode, boolean plain) {
        this(frame, FilterMode.getDefault(), wrapMode, plain);
    }

    public C3DTexture(Frame frame, C3DNode... children) {
        this(frame, FilterMode.getDefault(), WrapMode.getDefault());
        add(children);
    }

    public C3DTexture(Frame frame, FilterMode minMode, WrapMode wrapMode) {
        // Frames given without the plain flag are created with plain set to true.
        this(frame, minMode, wrapMode, true);
	}
    
    public C3DTexture(Frame frame, FilterMode minMode, WrapMode wrapMode, boolean plain) {
        this("texture",frame, minMode, wrapMode, plain);
    }

    private C3DTexture(String name, Frame frame, FilterMode minMode, WrapMode wrapMode, boolean plain) {
    	this(name,new C3DGLTexture(frame, minMode, minMode, wrapMode,plain));
    }
    
	public C3DTexture(String name, C3DGLTexture texture) {
		super(name);
		// A new handle is taken on the given texture; the handle constructor below adopts an
		// existing handle instead.
		this.textureHandle = texture.newHandle();
	}

    public C3DTexture(C3DGLTexture.C3DGLTextureHandle textureHandle) {
    	super("texture");
        this.textureHandle = textureHandle;
	}

	public void setTexture(Frame image) {
		((C3DGLTexture)textureHandle.getNamedObject()).setTexture(image);
		// The frame's dimI and dimJ become the values reported by getDimX and getDimY.
		dimX = image.dimI;
		dimY = image.dimJ;
    }

	public Frame getFrame() {
		return ((C3DGLTexture)textureHandle.getNamedObject()).getTexture();
    }

	public void setTexture(Frame image, FilterMode min, FilterMode mag) {
		((C3DGLTexture)textureHandle.getNamedObject()).setTexture(image,min,mag);
		dimX = image.dimI;
		dimY = image.dimJ;
    }

    public C3DGLTexture.C3DGLTextureHandle getHandle() {
        return textureHandle;
    }

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getDimX() {
		return dimX;
	}
	
	public int getDimY() {
		return dimY;
	}

    public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
        
        IRenderer.IImmutableState newState = stateOld;
		final IRenderer.Mode mode = context.getRenderer().getUiMode(stateOld);
		// When disabled or in another mode, stateOld is returned unchanged, so no texture is
		// bound.
		if (enabled && mode == IRenderer.Mode.M_TEXTURED) {
			newState = textureHandle.getImmutableState(gl, context, stateOld, "colorMap",
					C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
			final RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
			// Setting "textured" to 1 is layered onto the state that already has the texture
			// bound.
			helper.uniform1i("textured", 1);
			newState = context.getRenderer().setUniforms(newState,
					helper);
		}
	
		return newState;
	}

    public void postRender(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
    }

    @Override
    public void disposeInternal(final GL4 gl) {
    	// The node's own disposal runs before the texture handle is released.
    	super.disposeInternal(gl);
        textureHandle.dispose(gl);
    }

}
