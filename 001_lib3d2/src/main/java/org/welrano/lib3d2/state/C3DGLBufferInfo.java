/*
 * Exposes the GL buffer names recorded in a static sorted map as children of a system info node,
 * and sums their sizes by querying each buffer through the shared render host. Callers report
 * created and deleted buffer names through addBufferNames and removeBufferNames; the map is shared
 * by all instances. getTotalSize keeps a total per generation so that the GL queries are not
 * repeated.
 */
package org.welrano.lib3d2.state;

import java.io.PrintWriter;

import javax.media.opengl.GL4;

import org.welrano.collections.SortedIntMap;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.util.IMemoryTrackerObject;
import org.welrano.util.SystemInfo;
import org.welrano.util.SystemInfoNode;

/**
 * This class is used to manage the gl buffer information
 */
public class C3DGLBufferInfo extends SystemInfoNode {

	/**
	 * Child type definition
	 */
	public static final class GLNameWrapper implements IMemoryTrackerObject {
		/**
		 * Scratch array shared by all wrappers, which receives the GL size query result.
		 */
		static final int[] tmpi1 = new int[1];
		final int name;
		/**
		 * Generation number read from SystemInfo when the wrapper was created.
		 */
		final int creation;

		public GLNameWrapper(int name) {
			this.name = name;
			this.creation = SystemInfo.generation;
		}

		@Override
		public String toString() {
			return Integer.toString(name);
		}

		public String getMemoryTrackerInfo() {
			return Integer.toString(name);
		}

		/**
		 * Makes the shared context current, binds the buffer as an array buffer, reads
		 * GL_BUFFER_SIZE in bytes, unbinds, and releases the context in finally even if a GL call
		 * throws.
		 */
		public long getMemoryTrackerSize() {
			IC3DRenderHost host = C3DUtilities.getSharedRenderHost();
			if(host!=null) {
				host.makeContextCurrent();
				try {
					GL4 gl = host.getGL();
					//Bind the buffer as array!
					gl.glBindBuffer(GL4.GL_ARRAY_BUFFER, name);
					gl.glGetBufferParameteriv(GL4.GL_ARRAY_BUFFER, GL4.GL_BUFFER_SIZE, tmpi1, 0);
					gl.glBindBuffer(GL4.GL_ARRAY_BUFFER,0);
				} finally {
					host.releaseContext();
				}
			}
			return tmpi1[0];
		}

		public String getMemoryTrackerName() {
			return "glBufferObject";
		}

		public int getCreationTime() {
			return creation;
		}

		public boolean hasStackTrace() {
			return false;
		}

		public void printStackTrace(PrintWriter out) {
		}
	}

	/**
	 * Keyed by GL buffer name; adding a name already present replaces its wrapper and resets its
	 * creation generation.
	 */
	static SortedIntMap<GLNameWrapper> name2wrapper = new SortedIntMap<>();


	int lastSizeGeneration;
	boolean sizeComputed;
	int totalSize;

	public C3DGLBufferInfo(String name) {
		super(null, name);
	}


	@Override
	public Object[] getChildren(Object element) {
		//Root children are the actual buffer objects
		if(element==this) {
			// Returns a snapshot array sized to the current map.
			return name2wrapper.values(new GLNameWrapper[name2wrapper.size()]);
		}
		return super.getChildren(element);
	}

	public int getChildCount() {
		return name2wrapper.size();
	}


	/**
	 * The total is computed on the first call and recomputed only when a different generation is
	 * passed; within one generation, buffers added later are not counted.
	 */
	public synchronized int getTotalSize(int generation) {
		// Example: calling getTotalSize(3) twice queries GL once, and a later getTotalSize(4)
		// queries again.
		boolean force = !sizeComputed || generation!=lastSizeGeneration;
		if(force) {
			//recompute
			totalSize = 0;
			for(Object c : getChildren(this)) {
				if(c instanceof GLNameWrapper) {
					GLNameWrapper wrapper = (GLNameWrapper)c;
					totalSize += wrapper.getMemoryTrackerSize();
				}
			}
			lastSizeGeneration = generation;
			sizeComputed = true;
		}
		return totalSize;
	}

	/**
	 * Reads only the first n entries of names.
	 */
	public static final void addBufferNames(int n, int[] names) {
		for(int i=0;i<n;i++) {
			name2wrapper.put(names[i], new GLNameWrapper(names[i]));
		}
	}


	public static final void removeBufferNames(int n, int[] names) {
		for(int i=0;i<n;i++) name2wrapper.remove(names[i]);
	}


}
