/*
 * Wraps an OpenGL framebuffer object together with its color and depth-stencil attachments, each
 * either a texture handle or a renderbuffer allocated lazily. The constructors fill the
 * attachments map, and initObjects lays out the shared objects array with the framebuffer first
 * and then the attachments in enum order; genGLNames and deleteGLNames walk the same order, so
 * names[i] belongs to objects[i]. An attachment allocates or attaches its storage on its first
 * bind after construction, a resize or a layer change. Helpers read the color buffer back to
 * memory, resolving multisampled content through a second FBO, and dump single pixels for
 * debugging.
 */
package org.welrano.lib3d2.misc;

import com.esri.renderer.IRenderer.BindingTarget;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.TexGL;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL3;
import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DGLTexture.C3DGLTextureHandle;
import org.welrano.lib3d2.misc.C3DGLTexture.C3DGLTextureSettings;
import org.welrano.lib3d2.misc.C3DGLTexture.TextureObject;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.video.Frame;

public final class C3DGLFrameBufferObject extends C3DGLNamedObject {
	
    /**
     * Ordinal order matters: COLOR_0 to COLOR_7 must stay first and consecutive, because
     * getGLAttachment derives the GL enum for the unlisted colors from the ordinal, and the name
     * and object loops follow this order.
     */
    public static enum FBOAttachmentPoint {
        COLOR_0,
        COLOR_1,
        COLOR_2,
        COLOR_3,
        COLOR_4,
        COLOR_5,
        COLOR_6,
        COLOR_7,
        DEPTH,
        STENCIL,
        DEPTH_STENCIL;
    }
    
	/**
	 * Colors 3 to 7 fall out of the switch to the arithmetic below. For example, COLOR_5 has
	 * ordinal 5, so it maps to GL_COLOR_ATTACHMENT0 + 5.
	 */
	static private int getGLAttachment(FBOAttachmentPoint attachment) {
		switch (attachment) {
			case COLOR_0:
		        return GL.GL_COLOR_ATTACHMENT0;    			
			case COLOR_1:
		        return GL4.GL_COLOR_ATTACHMENT1;
			case COLOR_2:
		        return GL4.GL_COLOR_ATTACHMENT2;
			case DEPTH:
		        return GL.GL_DEPTH_ATTACHMENT;
			case STENCIL:
		        return GL.GL_STENCIL_ATTACHMENT;
			case DEPTH_STENCIL:
		        return GL4.GL_DEPTH_STENCIL_ATTACHMENT;
		}
		// remaining color attachments are consecutive
		assert(attachment.name().startsWith("COLOR_"));
		return GL.GL_COLOR_ATTACHMENT0 + attachment.ordinal() - FBOAttachmentPoint.COLOR_0.ordinal();
	}
    
    /**
     * Index of the framebuffer's own name in names; the attachments' names start at 1.
     */
    private static final int FBO = 0;
    
    /**
     * Non-null only with the Frame constructor. The frame then supplies sizes and pixel format,
     * and setSize is refused.
     */
    final Frame frame;
    /**
     * Handle to the COLOR_0 texture. It is null for frame-based FBOs, where COLOR_0 is a
     * renderbuffer.
     */
    final C3DGLTextureHandle colorTextureHandle;
    final int fsaaLevel;
    /**
     * Only slot 1 is used: grabColorBuffer stores there the name of the framebuffer it reads from.
     */
    final int tmpNames[] = new int[2];
    
    /**
     * An identity map has no enum ordering, so the code that needs a fixed order iterates
     * FBOAttachmentPoint.values() and looks each point up here.
     */
    private final Map<FBOAttachmentPoint, C3DFBOAttachment> attachments = new IdentityHashMap<FBOAttachmentPoint, C3DFBOAttachment>();
    
    public C3DGLFrameBufferObject(C3DGLTexture color, C3DGLTexture depthStencil, int fsaaLevel) {
        this.fsaaLevel = fsaaLevel;
        this.frame = null;
    	this.colorTextureHandle = color.newHandle();
        attachments.put(FBOAttachmentPoint.COLOR_0, new ColorBuffer(FBOAttachmentPoint.COLOR_0, colorTextureHandle));
        attachments.put(FBOAttachmentPoint.DEPTH_STENCIL, new DepthStencilBuffer(depthStencil.newHandle()));  
        initObjects();
    }
    
    public C3DGLFrameBufferObject(C3DGLTexture color, boolean depthStencil, int fsaaLevel) {
        this.fsaaLevel = fsaaLevel;
    	this.frame = null;
        this.colorTextureHandle = color.newHandle();
        attachments.put(FBOAttachmentPoint.COLOR_0, new ColorBuffer(FBOAttachmentPoint.COLOR_0, colorTextureHandle));
        if (depthStencil)
            attachments.put(FBOAttachmentPoint.DEPTH_STENCIL, new DepthStencilBuffer(null));  
        initObjects();
    }
    
    public C3DGLFrameBufferObject(C3DGLTexture color0, C3DGLTexture color1, boolean depthStencil, int fsaaLevel) {
        this.fsaaLevel = fsaaLevel;
    	this.frame = null;
        this.colorTextureHandle = color0.newHandle();
        attachments.put(FBOAttachmentPoint.COLOR_0, new ColorBuffer(FBOAttachmentPoint.COLOR_0, colorTextureHandle));
        attachments.put(FBOAttachmentPoint.COLOR_1, new ColorBuffer(FBOAttachmentPoint.COLOR_1, color1.newHandle()));
        if (depthStencil)
            attachments.put(FBOAttachmentPoint.DEPTH_STENCIL, new DepthStencilBuffer(null));  
        initObjects();
    }
    
    /**
     * Both attachments become renderbuffers, since there is no texture to attach; sizes and format
     * come from the frame.
     */
    public C3DGLFrameBufferObject(Frame frame, int fsaaLevel) {
    	assert(frame!=null);
        this.fsaaLevel = fsaaLevel;
    	this.frame = frame;
        this.colorTextureHandle = null;
        // colorTextureHandle was just set to null, so COLOR_0 is a renderbuffer here.
        attachments.put(FBOAttachmentPoint.COLOR_0, new ColorBuffer(FBOAttachmentPoint.COLOR_0, colorTextureHandle));
        attachments.put(FBOAttachmentPoint.DEPTH_STENCIL, new DepthStencilBuffer(null));
        initObjects();
    }
    
    /**
     * Attaches only the given layer of color0 (through glFramebufferTextureLayer) and always uses
     * a single sample.
     */
    public C3DGLFrameBufferObject(C3DGLTexture color0, int layer, C3DGLTexture depthStencil) {
        this.fsaaLevel = 1;
        this.frame = null;
        this.colorTextureHandle = color0.newHandle();
        attachments.put(FBOAttachmentPoint.COLOR_0, new ColorBuffer(FBOAttachmentPoint.COLOR_0, colorTextureHandle, layer));
        attachments.put(FBOAttachmentPoint.DEPTH_STENCIL, new DepthStencilBuffer(depthStencil.newHandle()));  
        initObjects();
    }
    
    /**
     * Slot 0 holds the FrameBuffer, so it is bound before any attachment. The attachments' init
     * calls attach to whatever framebuffer is bound on GL_FRAMEBUFFER.
     */
    private void initObjects() {
    	objects = new IC3DGLNamedObject[attachments.size()+1];
        objects[0] = new FrameBuffer();
        // idx advances only for present attachments, so the array is dense. With COLOR_0 and
        // DEPTH_STENCIL, for example, the layout is {FrameBuffer, COLOR_0, DEPTH_STENCIL}.
        for (int idx=1, i = 0; i<FBOAttachmentPoint.values().length; i++) {
        	C3DFBOAttachment attachment = getAttachment(FBOAttachmentPoint.values()[i]);
        	if (attachment != null) {
                objects[idx++] = attachment;
        	}
        }
    }
    
    public boolean hasAttachment(FBOAttachmentPoint attachment) {
    	return attachments.containsKey(attachment);
    }
    
    public C3DFBOAttachment getAttachment(FBOAttachmentPoint attachment) {
    	return attachments.get(attachment);
    }
        
    /**
     * Texture attachments generate no name here, because they use the texture's own name. Their
     * slot in names keeps whatever value it already had.
     */
    @Override
    protected void genGLNames(GL4 gl, int[] names) {
        gl.glGenFramebuffers(1, names, 0);
        for (int idx=1, i = 0; i<FBOAttachmentPoint.values().length; i++) {
        	C3DFBOAttachment attachment = getAttachment(FBOAttachmentPoint.values()[i]);
        	if (attachment != null) {
                attachment.genGLName(gl, names, idx++);
        	}
        }
    }

    @Override
    protected void deleteGLNames(GL4 gl, int[] names) {
    	gl.glDeleteFramebuffers(1, names, 0);
        for (int idx=1, i = 0; i<FBOAttachmentPoint.values().length; i++) {
        	C3DFBOAttachment attachment = getAttachment(FBOAttachmentPoint.values()[i]);
        	if (attachment != null) {
                attachment.deleteGLName(gl, names, idx++);
        	}
        }
    }

	/**
	 * Maps a texture target to the glGet enum that reports its current binding, or returns -1 for
	 * targets not listed.
	 */
	public static int getGLBinding(int glTarget) {
    	switch(glTarget) {
	        case GL2.GL_TEXTURE_1D: return GL2.GL_TEXTURE_BINDING_1D;
	        case GL.GL_TEXTURE_2D: return GL.GL_TEXTURE_BINDING_2D;
	        case GL2.GL_TEXTURE_3D: return GL2.GL_TEXTURE_BINDING_3D;
	        case GL2.GL_TEXTURE_CUBE_MAP: return GL2.GL_TEXTURE_BINDING_CUBE_MAP;
	        case GL4.GL_TEXTURE_2D_MULTISAMPLE: return GL4.GL_TEXTURE_BINDING_2D_MULTISAMPLE;
	        case GL4.GL_TEXTURE_CUBE_MAP_ARRAY: return GL4.GL_TEXTURE_BINDING_CUBE_MAP_ARRAY;
	        case GL3.GL_TEXTURE_2D_ARRAY: return GL3.GL_TEXTURE_BINDING_2D_ARRAY;
    	}
    	return -1;
    }
    
    public void bindToReadPixels(GL4 gl) {
        gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, names[FBO]);
    }
    
    /**
     * Reads the whole color buffer, using the size from getDimI and getDimJ.
     */
    public void grabColorBuffer(GL4 gl, ByteBuffer out, C3DGLFrameBufferObject tmp) {	
    	final int rect[] = { 0, 0, getDimI(), getDimJ() };
    	grabColorBuffer(gl, rect, out, tmp);
    }

    /**
     * out_rect is {x, y, width, height}. out_buffer must hold width*height*pixelSize bytes. For
     * example, a 640x480 RGBA read takes 1,228,800 bytes, plus row padding for RGB under GL's
     * default pack alignment of 4. tmp_fbo is used only when fsaaLevel > 1 and must be a
     * single-sample FBO at least width x height.
     */
    public void grabColorBuffer(GL4 gl, int[] out_rect,
    		ByteBuffer out_buffer, C3DGLFrameBufferObject tmp_fbo) {
    	    
    	final int width = out_rect[2];
    	final int height =  out_rect[3];

    	final int color_draw_format = 
    			frame.pixelSize == 3 ? GL.GL_RGB : GL.GL_RGBA;

    	// glReadPixels cannot read a multisampled framebuffer, so the samples are first resolved
    	// by a blit into tmp_fbo at the origin.
    	if (fsaaLevel > 1)
    	{
			tmpNames[1] = tmp_fbo.getGLNames()[0];

        	//	Blit to the temporary FBO
			gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, names[FBO]);
			gl.glBindFramebuffer(GL4.GL_DRAW_FRAMEBUFFER, tmpNames[1]);
			gl.glBlitFramebuffer(
					out_rect[0], out_rect[1],
					out_rect[0] + width, out_rect[1] + height,
				 0, 0, width, height,
				 GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST);
			
			// Leaves GL_READ_FRAMEBUFFER and GL_DRAW_FRAMEBUFFER bound to the FBOs used here;
			// callers must rebind what they need.
			gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, 0);
        }
		else
		{
			tmpNames[1] = names[FBO];
		}
		
		// Read from the temporary FBO
        gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, tmpNames[1]);
        // Resets position to 0 so glReadPixels writes from the start of the buffer.
        out_buffer.clear();
    	// The resolved copy starts at 0,0; the FBO itself is read at the rectangle's offset.
    	gl.glReadPixels(fsaaLevel > 1 ? 0 : out_rect[0], fsaaLevel > 1 ? 0 : out_rect[1], width, height,
    	         color_draw_format, GL.GL_UNSIGNED_BYTE, out_buffer);
    }
    
    /**
     * Checks both the draw binding (GL_FRAMEBUFFER) and the read binding, and throws a GLException
     * naming the status if either is incomplete.
     */
    static void GL_CHECK_FB_STATUS(GL4 gl) { 
    	int status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
    	if(status != GL.GL_FRAMEBUFFER_COMPLETE) {
    		throw new GLException("Incomplete framebuffer:"+toString(status));
    	}
    	status = gl.glCheckFramebufferStatus(GL4.GL_READ_FRAMEBUFFER);
    	if(status != GL.GL_FRAMEBUFFER_COMPLETE) {
    		throw new GLException("Incomplete framebuffer:"+toString(status));
    	}
    }

    /**
     * Turns a GL enum into its symbolic name for error messages. Any other value prints as
     * "unknown:" followed by the decimal number.
     */
    private static String toString(int val) {
    	switch (val) {
    		case GL2.GL_MAX_RENDERBUFFER_SIZE:             return "GL_MAX_RENDERBUFFER_SIZE";
    		case GL.GL_INVALID_FRAMEBUFFER_OPERATION:      return "GL_INVALID_FRAMEBUFFER_OPERATION";
    		case GL2.GL_FRAMEBUFFER_BINDING:               return "GL_FRAMEBUFFER_BINDING";
    		case GL4.GL_MAX_COLOR_ATTACHMENTS:              return "GL_MAX_COLOR_ATTACHMENTS";
    		case GL.GL_RENDERBUFFER_BINDING:               return "GL_RENDERBUFFER_BINDING";
    		case GL.GL_FRAMEBUFFER_COMPLETE:               return "GL_FRAMEBUFFER_COMPLETE";
    		case GL.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:  return "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
    		case GL.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT: return "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
    		case GL2.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE: return "GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE";
    		case GL2.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME: return "GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME";
    		case GL2.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL: return "GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL";
    		case GL2.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE: return "GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE";
    		case GL.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:  return "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS";
    		case GL.GL_FRAMEBUFFER_INCOMPLETE_FORMATS:     return "GL_FRAMEBUFFER_INCOMPLETE_FORMATS_";
    		case GL.GL_FRAMEBUFFER_UNSUPPORTED:            return "GL_FRAMEBUFFER_UNSUPPORTED";
    		case GL2.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER: return "GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER";
    		case GL2.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER: return "GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER";
    		default: 
    			return "unknown:"+val;
    	}
    }

    /**
     * A texture-based FBO reports the current size of its COLOR_0 texture, and a frame-based one
     * the frame's size.
     */
    public int getDimI() { return  
    		( frame == null ?
    			((C3DGLTexture)colorTextureHandle.getNamedObject()).getDimI() :
    			frame.dimI);
    }
    public int getDimJ() { return  
    		( frame == null ?
    			((C3DGLTexture)colorTextureHandle.getNamedObject()).getDimJ() :
    			frame.dimJ);
    }
    public int getDimK() { return  
    		( frame == null ?
    				((C3DGLTexture)colorTextureHandle.getNamedObject()).getDimK() :
    				frame.dimK);
    }
    
    /**
     * For frames, a pixelSize of 3 gives GL_RGB and anything else GL_RGBA. ColorBuffer uses this
     * as the renderbuffer storage format.
     */
    int getGLInternalFormat() { return  
    		( frame == null ?
    			((C3DGLTexture)colorTextureHandle.getNamedObject()).getGLInternalFormat() :
    			(frame.pixelSize == 3 ? GL.GL_RGB : GL.GL_RGBA));
    }
    
    /**
     * Resizes texture attachments right away and flags every attachment, so renderbuffers are
     * reallocated on their next bind.
     */
    public void setSize(int i, int j, int k) {
    	if(frame == null) {
		    for (C3DFBOAttachment attachment : attachments.values()) {
		    	attachment.requestResize(i, j, k);
		    }
    	} else {
    		throw new UnsupportedOperationException("setSize not allowed for frame based FBOs");
    	}
    }
    
    public void setSize(int i, int j) {
    	setSize(i, j, 1);
    }

    /**
     * The attachment must exist, and the result is null for a renderbuffer-backed attachment.
     */
    public C3DGLTextureHandle getTextureHandle(FBOAttachmentPoint ap) {
    	return getAttachment(ap).texHandle;
    }

    public C3DGLTextureHandle getTextureHandle() {
    	return colorTextureHandle;
    }
    
    public int getFSAALevel() {
        return fsaaLevel;
    }

    public int getFrameBufferId() { return names[FBO]; } 
    
    /**
     * Generates fbo_id.length framebuffers and binds the first. It then fills renderbuffer slots
     * in order, for color (RGBA8) and for depth-stencil (DEPTH24_STENCIL8), according to
     * clear_bits. With only GL_DEPTH_BUFFER_BIT set, depth-stencil uses other_rb_ids[0]. An
     * incomplete result is only printed, not thrown.
     */
    private static void createTemporaryFBO(GL4 gl,
    		int width, int height, int[] fbo_id, int[] other_rb_ids, int clear_bits) {
		int index = 0;
        gl.glGenFramebuffers(fbo_id.length, fbo_id, 0);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo_id[index]);
        gl.glGenRenderbuffers(other_rb_ids.length, other_rb_ids, 0);
        index = 0;
        if ((clear_bits & GL.GL_COLOR_BUFFER_BIT) != 0) {
            gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, other_rb_ids[index]);
            gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL.GL_RGBA8, width, height);
            gl.glFramebufferRenderbuffer(
            		GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_RENDERBUFFER, other_rb_ids[index]);
            index++;
        }
        if ((clear_bits & GL.GL_DEPTH_BUFFER_BIT) != 0) {
            gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, other_rb_ids[index]);
            gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL4.GL_DEPTH24_STENCIL8, width, height);
            gl.glFramebufferRenderbuffer(
            		GL.GL_FRAMEBUFFER,
                    GL4.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL.GL_RENDERBUFFER, other_rb_ids[index]);
            index++;
        }

        int status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
        if (status != GL.GL_FRAMEBUFFER_COMPLETE) {
            System.err.println("Error creating temporary FBO");
        }
    }
        
    /**
     * Unbinds the framebuffer before deleting it, so the binding does not point at a deleted name.
     */
    private static void deleteTemporaryFBO(GL4 gl, int[] fbo_id, int[] other_rb_ids) {
        gl.glDeleteRenderbuffers(other_rb_ids.length, other_rb_ids, 0);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        gl.glDeleteFramebuffers(fbo_id.length, fbo_id, 0);
    }
        
    /**
     * Debugging aid that prints the color and/or depth of one pixel of fbo, or of the default
     * framebuffer when fbo is null. A negative coordinate selects the center; for example, x_read
     * = -1 with width 800 reads column 400.
     */
    public static void printFBOValues(GL4 gl, C3DFBOHandle fbo, int width, int height, 
    		int x_read, int y_read, int clear_bits) {
    			
    	int[] last_bound = new int[2];
    	// GL_FRAMEBUFFER_BINDING reports the draw binding; both bindings are saved because
    	// deleteTemporaryFBO resets them to 0.
    	gl.glGetIntegerv(GL.GL_FRAMEBUFFER_BINDING, last_bound, 0);
    	gl.glGetIntegerv(GL4.GL_READ_FRAMEBUFFER_BINDING, last_bound, 1);

    	int[] fbo_id = new int[1];
        int[] other_rb_ids = new int[2];
        C3DGLFrameBufferObject.createTemporaryFBO(gl, width, height, fbo_id, other_rb_ids, clear_bits);
        gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, fbo == null ? 0 : fbo.handle.getNamedObject().getGLNames()[0]);
        gl.glBindFramebuffer(GL4.GL_DRAW_FRAMEBUFFER, fbo_id[0]);
        // Blitting into a single-sample copy resolves multisampling so the pixel can be read. GL
        // requires GL_NEAREST when the mask includes depth.
        gl.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, clear_bits, GL.GL_NEAREST);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo_id[0]);
        
        if (x_read < 0) x_read = width / 2;
        if (y_read < 0) y_read = height / 2;

        if ((clear_bits & GL.GL_COLOR_BUFFER_BIT)!=0) {
            FloatBuffer buffer = FloatBuffer.allocate(4);
            gl.glReadPixels(x_read, y_read, 1, 1, GL.GL_RGBA, GL.GL_FLOAT, buffer);
            System.out.println("Color "+Arrays.toString(buffer.array()));
        }
        if ((clear_bits & GL.GL_DEPTH_BUFFER_BIT)!=0) {
            FloatBuffer buffer = FloatBuffer.allocate(1);
            gl.glReadPixels(x_read, y_read, 1, 1, GL4.GL_DEPTH_COMPONENT, GL.GL_FLOAT, buffer);
            System.out.println("Depth "+Arrays.toString(buffer.array()));
        }
        C3DGLFrameBufferObject.deleteTemporaryFBO(gl, fbo_id, other_rb_ids);
        
    	gl.glBindFramebuffer(GL4.GL_DRAW_FRAMEBUFFER, last_bound[0]);
    	gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, last_bound[1]);
    }

	/**
	 * Named object for the framebuffer itself, stored at objects[FBO].
	 */
	static final class FrameBuffer implements IC3DGLNamedObject {
		
		@Override
		final public int directBind(GL4 gl, C3DContext ctx, int name) {
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, name);
			return name;
		}
		
		/**
		 * Lets callers bind to GL_READ_FRAMEBUFFER or GL_DRAW_FRAMEBUFFER separately, where the
		 * other directBind binds both.
		 */
		final public int directBind(GL4 gl, C3DContext ctx, int name, int target) {
			gl.glBindFramebuffer(target, name);
			return name;
		}

		@Override
		final public void directUnbind(GL4 gl, C3DContext ctx, int name) {
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
		}

		@Override
		public long getMemorySize() {
			return 0;
		}

		@Override
		public IImmutableState getImmutableState(GL4 gl, C3DContext ctx, IImmutableState prev, int name, int index) {
			return ctx.getRenderer().setBinding(prev, BindingTarget.FRAMEBUFFER, name);
		}			
	}

    public final class C3DGLFrameBufferObjectHandle extends C3DGLHandle {
    	     
    	/**
    	 * Index 0 is the FBO slot, where initObjects places the FrameBuffer.
    	 */
    	public IImmutableState getImmutableState(GL4 gl, C3DContext ctx, IImmutableState state) {
    		return C3DGLFrameBufferObject.this.getImmutableStateHandle(gl, ctx, state, 0);
    	}
     }

    public C3DGLFrameBufferObjectHandle newHandle() {
    	return new C3DGLFrameBufferObjectHandle();
    }
    
	/**
	 * Pairs an FBO with one handle to it. Each init builds the FBO, usually from new textures, and
	 * replaces both fields.
	 */
	public static class C3DFBOHandle {
		public C3DGLFrameBufferObject fbo = null;
		public C3DGLHandle handle = null;
		
		public void init(C3DGLFrameBufferObject fbo) {
	    	this.fbo = fbo;
	    	handle = this.fbo.newHandle();
		}

		public void init(C3DGLTextureSettings color0Settings, C3DGLTextureSettings color1Settings, boolean depthStencil) {
			init(new C3DGLFrameBufferObject(
					new C3DGLTexture(color0Settings),
					new C3DGLTexture(color1Settings), depthStencil, 1));
		}
	
		public void init(C3DGLTextureSettings colorSettings, boolean depthStencil) {
			init(new C3DGLFrameBufferObject(
					new C3DGLTexture(colorSettings), depthStencil, 1));
		}

		public void init(C3DGLTextureSettings colorSettings, C3DGLTextureSettings depthStencilSettings) {
			init(new C3DGLFrameBufferObject(
					new C3DGLTexture(colorSettings),
					new C3DGLTexture(depthStencilSettings), 1));
		}
		
		/**
		 * sam is passed as the FBO's fsaaLevel.
		 */
		public void init(
				C3DGLTextureSettings colorSettings,
				C3DGLTextureSettings depthStencilSettings, int sam) {
			init(new C3DGLFrameBufferObject(
					new C3DGLTexture(colorSettings),
					new C3DGLTexture(depthStencilSettings), sam));
		}
		
		public void init(C3DGLTexture colorSettings, C3DGLTexture depthStencilSettings) {
			init(new C3DGLFrameBufferObject(colorSettings, depthStencilSettings, 1));
		}
		
		public void init(C3DGLTexture colorSettings, int layer, C3DGLTexture depthStencilSettings) {
			init(new C3DGLFrameBufferObject(colorSettings, layer, depthStencilSettings));
		}

		/**
		 * Color-only FBO without a depth-stencil attachment, single sample.
		 */
		public void init(C3DGLTexture colorSettings) {
				init(new C3DGLFrameBufferObject(colorSettings, false, 1));
		}		
	}
	
	/**
	 * Inner class, so init reads the enclosing FBO's frame, colorTextureHandle and fsaaLevel.
	 */
	public abstract class C3DFBOAttachment implements IC3DGLNamedObject {

		protected final C3DGLTextureHandle texHandle; // null if no texture-attachment
		/**
		 * Starts true so storage is allocated or attached on the first bind. requestResize and
		 * changeLayer set it again.
		 */
		protected boolean realloc = true;
		/**
		 * -1 attaches the whole texture; 0 or more attaches only that layer.
		 */
		protected int layer;
		
		public C3DFBOAttachment(C3DGLTextureHandle def, int layer) {
			this.texHandle = def;
			this.layer = layer;
		}
		
		public C3DFBOAttachment(C3DGLTextureHandle def) {
			this.texHandle = def;
			this.layer = -1;
		}
		
	    abstract protected FBOAttachmentPoint getAttachmentPoint();

	    abstract protected int getInternalFormat();
	    
	    /**
	     * Renderbuffer path: takes the size from the frame, or else from the color texture's first
	     * object. If neither exists the size stays 0x0. Texture path: attaches mip level 0 of the
	     * texture. Both paths attach to the framebuffer currently bound on GL_FRAMEBUFFER.
	     */
	    protected final void init(GL4 gl, C3DContext ctx, int name) {
	    	int dimI = 0, dimJ = 0;
	    	if(texHandle == null) {
	    		if(frame != null) {
	    			dimI = frame.dimI; dimJ = frame.dimJ;
	    		} else
	    		if(colorTextureHandle != null) {
	    			final TextureObject tobj = (TextureObject) colorTextureHandle.getNamedObject().objects[0];
	    			dimI = tobj.dimI; dimJ = tobj.dimJ;
	    		}
	    		final int internalFormat = getInternalFormat();
	    		if(C3DRenderCore.GPU_MEMORY_CHECK) {
		    		// Logged estimate = width*height*bytesPerPixel*samples. For example, 1920x1080
		    		// RGBA8 with 4 samples gives 33,177,600 bytes, printed as 31MB after integer
		    		// division. A negative product prints Unknown.
		    		final int bytesPerPixel = TextureObject.getGLInternalFormatByteSize(internalFormat);
		    		final int clMulti = ( fsaaLevel > 0 ? fsaaLevel : 1 );
		    		final int bytes = dimI * dimJ * bytesPerPixel * clMulti;
		    		final String sz = ( bytes < 0 ? "Unknown" : ( (bytes / (1024 * 1024)) + "MB (estimated)" ) ); 
		    		System.out.println("Allocating renderbuffer "+ dimI + "x" + dimJ +			
		    				" (ctx:" + ctx.hashCode() + ", name:" + name + "): "+ sz);
	    		}
		    	gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, name);
		    	
		    	// fsaaLevel 0 and 1 both mean single-sample storage; higher values request that
		    	// many samples.
		    	if( fsaaLevel <= 1 ) {
					gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, internalFormat, dimI, dimJ);
		    	} else {
					gl.glRenderbufferStorageMultisample(GL.GL_RENDERBUFFER, 
								fsaaLevel, internalFormat, dimI, dimJ);
		    	}
		        gl.glFramebufferRenderbuffer(GL.GL_FRAMEBUFFER, getGLAttachment(getAttachmentPoint()), GL.GL_RENDERBUFFER, name);
		        C3DGLFrameBufferObject.GL_CHECK_FB_STATUS(gl);
		        // Leaves no renderbuffer bound after the allocation.
		        gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, 0);
	    	} else {
	    		final int target = ((C3DGLTexture)texHandle.getNamedObject()).getTarget();
            	// Starts at -1 so that, if glGetIntegerv leaves it untouched (for instance when
            	// getGLBinding returns -1), no restore is attempted.
            	final int[] last_bound = { -1 };
            	gl.glGetIntegerv(getGLBinding(target), last_bound, 0);
				texHandle.directBind(gl, ctx);
	            if (layer >= 0) {
					gl.glFramebufferTextureLayer(GL.GL_FRAMEBUFFER, 
	        				getGLAttachment(getAttachmentPoint()), texHandle.getNamedObject().getGLNames()[0], 0, layer);
	            } else {
					gl.glFramebufferTexture(GL.GL_FRAMEBUFFER, 
	        				getGLAttachment(getAttachmentPoint()), texHandle.getNamedObject().getGLNames()[0], 0);
	            }
            	// restore the previously bound texture
            	if(last_bound[0] != -1)
            		TexGL.bindTex(gl, target, last_bound[0]);
		        C3DGLFrameBufferObject.GL_CHECK_FB_STATUS(gl);
	    	}
	    	// Cleared only after the status checks pass; if GL_CHECK_FB_STATUS throws, the next
	    	// bind retries.
	    	realloc = false;
	    }
	    
	    @Override
		final public int directBind(GL4 gl, C3DContext ctx, int name) {
			// Allocation is deferred to bind time because it needs a current GL context and this
			// FBO bound.
			if(realloc) init(gl, ctx, name);
			return name;
		}
	    
		@Override
		final public void directUnbind(GL4 gl, C3DContext ctx, int name) {
		}
	    
		@Override
		final public IImmutableState getImmutableState(GL4 gl, C3DContext ctx, final IImmutableState prev, int name, int index) {
			if(realloc) init(gl, ctx, name);
			final IImmutableState next;
			// Only renderbuffers record a binding; texture attachments return the state unchanged.
			if(texHandle == null)
				next = ctx.getRenderer().setBinding(prev, BindingTarget.RENDERBUFFER, name);
			else
				next = prev;
			return next;
		}
		
		/**
		 * Renderbuffers ignore i, j and k: on reallocation they read the size again from the frame
		 * or the color texture.
		 */
		void requestResize(int i, int j, int k) {
			if(texHandle != null)
				((C3DGLTexture)texHandle.getNamedObject()).setSize(i, j, k);
			realloc = true;
		}
		
		/**
		 * Texture attachments already own a GL name through their handle, so only renderbuffers
		 * generate one.
		 */
		void genGLName(GL4 gl, int[] names, int idx) {
	    	if(texHandle == null)
	    		gl.glGenRenderbuffers(1, names, idx);
		}
		
		/**
		 * Disposing the texture handle takes the place of deleting a renderbuffer name; names[idx]
		 * is untouched in that case.
		 */
		void deleteGLName(GL4 gl, int[] names, int idx) {
	    	if(texHandle != null)
	    		texHandle.dispose(gl);
	    	else gl.glDeleteRenderbuffers(1, names, idx);
		}

		/**
		 * Takes effect on the next bind, which attaches the texture again with the new layer.
		 */
		public void changeLayer(int layer) {
			this.layer = layer;
			realloc = true;
		}
	}
	
	/**
	 * Color attachment at any COLOR_n point, with its format taken from the enclosing FBO.
	 */
	final class ColorBuffer extends C3DFBOAttachment {

		protected final FBOAttachmentPoint attachmentPt;		

	    public ColorBuffer(FBOAttachmentPoint point, C3DGLTextureHandle def) {
			super(def);
			attachmentPt = point;	
	    }
	    
	    public ColorBuffer(FBOAttachmentPoint point, C3DGLTextureHandle def, int layer) {
			super(def, layer);
			attachmentPt = point;	
	    }
	    
		@Override
	    protected FBOAttachmentPoint getAttachmentPoint() {
	    	return attachmentPt;
	    }

		@Override
	    protected int getInternalFormat() { return getGLInternalFormat(); }

		@Override
		public long getMemorySize() {
			// Reports the frame's tracked size for frame-based FBOs, and 0 otherwise.
			return frame == null ? 0 : frame.getMemoryTrackerSize();
		}
	}
	
	/**
	 * Always attaches at DEPTH_STENCIL with a packed 24-bit depth and 8-bit stencil format when
	 * renderbuffer-backed.
	 */
	final class DepthStencilBuffer extends C3DFBOAttachment {

	    public DepthStencilBuffer(C3DGLTextureHandle def) {
			super(def);
	    }
	    
		@Override
	    protected FBOAttachmentPoint getAttachmentPoint() { return FBOAttachmentPoint.DEPTH_STENCIL; }

		@Override
	    protected int getInternalFormat() { return GL4.GL_DEPTH24_STENCIL8; }
		
		@Override
		public long getMemorySize() {
			// 4 bytes per pixel for DEPTH24_STENCIL8. For example, a 1280x720 frame gives
			// 3,686,400, and 0 without a frame.
			return frame == null ? 0 : (frame.dimI * frame.dimJ * 4); 
		}
	}	

}
