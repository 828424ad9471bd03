/*
 * Keeps a registry of live GL texture names and reports their memory use in a system-info tree. A
 * static sorted map links each name to a wrapper: addTextureNames and removeTextureNames keep the
 * map in step with texture creation and deletion, and setTextureTarget records the bind target
 * each texture needs. Every C3DGLTextureInfo node lists those wrappers as its children.
 * getTotalSize adds up their sizes and caches the sum per generation. Each wrapper measures itself
 * by making the shared render host's context current, binding its texture and querying level 0.
 */
package org.welrano.lib3d2.state;

import com.esri.renderer.TexGL;

import java.io.PrintWriter;

import javax.media.opengl.GL4;

import org.welrano.collections.SortedIntMap;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.util.IMemoryTrackerObject;
import org.welrano.util.SystemInfo;
import org.welrano.util.SystemInfoNode;

public class C3DGLTextureInfo extends SystemInfoNode {
	
	/**
	 * Static, so every C3DGLTextureInfo instance sees the same texture set, keyed by GL texture
	 * name.
	 */
	private static SortedIntMap<GLNameWrapper> name2wrapper = new SortedIntMap<C3DGLTextureInfo.GLNameWrapper>();

	public C3DGLTextureInfo(String name) {
		super(null,name);
	}	

	@Override
	public Object[] getChildren( Object obj ) {
		// Only this node's children are the wrappers; any other object is answered by the
		// superclass.
		if( obj == this ) {
			GLNameWrapper[] result = new GLNameWrapper[name2wrapper.size()];
			return name2wrapper.values(result);
		}
		else
			return super.getChildren(obj);
	}
	
	public int getChildCount() {
		return name2wrapper.size();
	}

	int lastSizeGeneration;
	/**
	 * Needed beside lastSizeGeneration because that field starts at 0. Without it, a first call
	 * with generation 0 would return the unset total of 0.
	 */
	boolean sizeComputed;
	int totalSize;
	
	/**
	 * The total is computed on the first call and cached per generation. Calling again with the
	 * same generation returns the cached sum. A different generation queries GL again for every
	 * texture.
	 */
	public synchronized int getTotalSize( int sizeGeneration ) {
		if( !sizeComputed || sizeGeneration != lastSizeGeneration ) {
			totalSize = 0;
			// Children that are not wrappers are skipped, so they add nothing to the sum.
			for( Object obj : getChildren(this) )
				if( obj instanceof GLNameWrapper ) 
					totalSize += ((GLNameWrapper)obj).getMemoryTrackerSize();
			lastSizeGeneration = sizeGeneration;
			sizeComputed = true;
		}
		return totalSize;
	}


	/**
	 * Only the first howMany entries are read, so howMany must not exceed names.length. A name
	 * already present gets a fresh wrapper with target -1, so its recorded target is lost.
	 */
	public static final void addTextureNames( int howMany, int[] names ) {
		for( int i=0; i<howMany; i++ )
			name2wrapper.put(names[i], new GLNameWrapper(names[i]));
	}
	
	public static final void removeTextureNames( int howMany, int[] names ) {
		for( int i=0; i<howMany; i++ )
			name2wrapper.remove(names[i]);
	}
	
	/**
	 * Names that are not registered are ignored.
	 */
	public static void setTextureTarget( int gluName, int target ) {
		GLNameWrapper wrapper = name2wrapper.get(gluName);
		if( wrapper != null )
			wrapper.setTarget(target);
	}
	
	/**
	 * One texture name with the level-0 details found by its last size query; these feed the
	 * memory tracker's name string.
	 */
	public static final class GLNameWrapper implements IMemoryTrackerObject {
		
		final int name;
		final int creation = SystemInfo.generation;
		/**
		 * -1 means the target is not known yet, and getMemoryTrackerSize then reports 0 without
		 * touching GL.
		 */
		int target;
		boolean mipmapped;
		int width;
		int height;
		/**
		 * Sum of all component bit sizes, including depth and stencil, from the last query.
		 */
		int cmpsize;
		boolean compressed;
		
		public GLNameWrapper( int gluName, int target ) {
			name = gluName;
			this.target = target;
		}
		
		public GLNameWrapper( int gluName ) {
			this(gluName,-1);
		}
		
		public void setTarget( int target ) {
			this.target = target;
		}

		@Override
		public String toString() {
			return Integer.toString(name);
		}
		
		public String getMemoryTrackerInfo() {
			return Integer.toString(name);
		}

		/**
		 * Static scratch buffers shared by all wrappers; each GL query overwrites tmpInt[0] before
		 * the value is read.
		 */
		static int[] tmpInt = new int[1];
		static float[] tmpFloat = new float[1];
		
		/**
		 * Returns 0 when the target is unknown or there is no shared render host. The context is
		 * released in the finally block even if a GL call throws.
		 */
		public long getMemoryTrackerSize() {
			int result = 0;
			if( target >= 0 ) {
				IC3DRenderHost renderHost = C3DUtilities.getSharedRenderHost();
				if( renderHost != null ) {
					renderHost.makeContextCurrent();
					try {
						GL4 gl = renderHost.getGL();

						// glGetTexLevelParameteriv reads from the texture bound to target, so this
						// texture must be bound first.
						int oldName = TexGL.bindTex(gl,target,name,true);

						result = computTextureSize(gl, 0);
						
						// Binds back the name the first bind returned.
						TexGL.bindTex(gl,target,oldName);
					}
					finally {
						renderHost.releaseContext();
					}
				}				
			}
			return result;
		}

		
		/**
		 * Uncompressed size is width*height*depth*component bits/8. For example, 256x256x1 RGBA8
		 * gives 8+8+8+8=32 bits, so 4 bytes and 262144 in total. Compressed size is the image size
		 * the driver reports. Width and height are recorded only for level 0.
		 */
		private int computTextureSize(GL4 gl, int level) {
			int result = 0;
			gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_COMPRESSED,tmpInt,0);
			// Zero means the level is not compressed. Its size is then computed from its
			// dimensions and component bits.
			if( tmpInt[0] == 0 ) {
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_WIDTH,tmpInt,0);
				result = tmpInt[0];
				if( level == 0 )
					width = tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_HEIGHT,tmpInt,0);
				result *= tmpInt[0];
				if( level == 0 )
					height = tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_DEPTH,tmpInt,0);
				result *= tmpInt[0];
				// Reset before summing so values from an earlier query do not build up.
				cmpsize = 0;
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_RED_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_GREEN_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_BLUE_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_ALPHA_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_DEPTH_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_STENCIL_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				// Bits are summed over all texels before dividing, so 12 component bits count as 1.5 bytes per texel.
				result = (int)(((long)result * cmpsize + 7) / 8);
			}
			else {
				// Never cleared afterwards, so the flag stays true once any query has seen
				// compression.
				compressed = true;
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_COMPRESSED_IMAGE_SIZE,tmpInt,0);
				result = tmpInt[0];
				// In this branch cmpsize only feeds getMemoryTrackerName; the size comes from the
				// driver's image size.
				cmpsize = 0;
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_RED_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_GREEN_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_BLUE_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_ALPHA_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_DEPTH_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
				gl.glGetTexLevelParameteriv(target,level,GL4.GL_TEXTURE_STENCIL_SIZE,tmpInt,0);
				cmpsize += tmpInt[0];
			}
			return result;
		}

		public String getMemoryTrackerName() {
			// Shows what the last size query recorded, so before any query this is "0x0x0".
			return width +"x"+ height + "x" + cmpsize + (mipmapped ? " (mipmapped)" : "") + (compressed ? " (compressed)" : "");
		}

		public int getCreationTime() {
			return creation;
		}
		
		/**
		 * No stack trace is kept, so printStackTrace writes nothing.
		 */
		public boolean hasStackTrace() {
			return false;
		}

		public void printStackTrace(PrintWriter pWriter) {
			// do nothing
		}
	}
}
