/*
 * Collects vertices in immediate-mode style and turns them into GPU buffer objects drawn by a
 * single drawCallArrays. Between beginUpdate and endUpdate, the color, normal and texcoord calls
 * set current attributes that each later vertex call captures. The runtime triangulation mode
 * decides whether a vertex is stored directly or held until enough vertices are pending to emit
 * triangles or line segments. endUpdate only marks the builder dirty. The next draw rebuilds the
 * buffers from the stored vertices, reusing the existing buffer set when the color and texcoord
 * layout is unchanged, then renders size vertices with the given matrices and GL mode.
 */
package org.welrano.lib3d2.buffers;

import static org.welrano.lib3d2.buffers.C3DBufferObjects.Type.COLOR;
import static org.welrano.lib3d2.buffers.C3DBufferObjects.Type.NORMAL;
import static org.welrano.lib3d2.buffers.C3DBufferObjects.Type.TEXTURE;
import static org.welrano.lib3d2.buffers.C3DBufferObjects.Type.VERTEX;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.buffers.C3DBufferObjects.C3DBufferObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject.C3DGLHandle;

public class C3DVboBuilder implements IC3DDisposable
{
	/**
	 * Controls how vertex calls turn pending vertices into stored elements; NONE stores each
	 * vertex as it arrives.
	 */
	public static enum RuntimeTriangulation
	{
		TRIANGLE_FAN, QUADS, QUAD_STRIP, LINE_STRIP, NONE
	};

	RuntimeTriangulation runtimeTriang = RuntimeTriangulation.NONE;

	/**
	 * Holds vertices waiting for triangulation. beginUpdate does not clear it; only endUpdate,
	 * setRuntimeTriangulation and restartRuntimeTriangulation do, so separate fans or strips
	 * within one update need a restart between them.
	 */
	ArrayList<BufferElement> elementsRuntimeTriang = new ArrayList<>();

	private static final float[] defaultNormal = new float[] { 0, 1, 0 };
	private static final float[] defaultTexcoord = new float[] { 0, 0 };

	/**
	 * Each new vertex stores these current attributes by reference; a null color means the buffers
	 * get no color channel.
	 */
	private float[] currentColor = null;
	private float[] currentNormal = defaultNormal;
	private float[] currentTexcoord = defaultTexcoord;
	ArrayList<BufferElement> elements = new ArrayList<>();
	C3DBufferObjects bufferObjects = null;
	C3DGLHandle bufferObjectsHandle = null;
	/**
	 * Vertex count passed to drawCallArrays; it is set from elements.size() when buffers are built
	 * and zeroed by beginUpdate.
	 */
	int size = 0;
	/**
	 * This and previousTexcoordLength record the layout of the current buffer set, which each
	 * build compares to decide whether the set can be reused.
	 */
	boolean previousHasColor = false;
	int previousTexcoordLength = 0;
	/**
	 * Widest texcoord set during the current update; 0 means no texture channel, even when an
	 * older texcoord is still current after beginUpdate(false).
	 */
	int maxTexCoordLength = 0;

	boolean isDirty = false;

	/**
	 * Scratch arrays handed to the MatricesStack getters by the stack-based draw.
	 */
	double[] mvMatrix = new double[16];
	double[] projMatrix = new double[16];

	private static class BufferElement
	{
		float[] vertex;
		float[] texcoord;
		float[] normal;
		float[] color;
	}

	public C3DVboBuilder()
	{
	}

	public void setRuntimeTriangulation(RuntimeTriangulation runtimeTriang)
	{
		this.runtimeTriang = runtimeTriang;
		this.elementsRuntimeTriang = new ArrayList<>();
	}

	public void restartRuntimeTriangulation()
	{
		this.elementsRuntimeTriang = new ArrayList<>();
	}

	public void beginUpdate()
	{
		beginUpdate(false);
	}

	/**
	 * Clears the stored vertices but leaves the GPU buffers and isDirty untouched; without reset,
	 * the last color, normal and texcoord carry over into the next update.
	 */
	public void beginUpdate(boolean reset)
	{
		elements.clear();
		if (reset)
		{
			currentColor = null;
			currentNormal = defaultNormal;
			currentTexcoord = defaultTexcoord;
		}

		// Because size is now 0, a draw before the next endUpdate makes a zero-count call on the
		// old buffers.
		size = 0;
		maxTexCoordLength = 0;

	}

	public void endUpdate()
	{
		isDirty = true;
		// Discards pending vertices that never completed a quad, triangle or segment.
		restartRuntimeTriangulation();
	}

	private void buildBuffers(GL4 gl)
	{
		// Cleared first so an empty update also counts as built; with no elements the old buffer
		// set is kept and size 0 gives a zero-count draw.
		isDirty = false;
		size = elements.size();
		if (size == 0)
			return;

		// Color presence comes from the current color at build time, not from each element, so
		// every element's color array is read whenever it is non-null.
		boolean hasColor = (currentColor != null);
		boolean hasTexcoord = (maxTexCoordLength > 0);

		// When the layout matches the last build, the buffers are kept and only grown to size
		// elements. Otherwise the old handle is disposed and a new set is made with 3 vertex
		// floats, 3 normal floats, an optional texture channel and 4 color floats per vertex.
		if (bufferObjects != null && (hasColor == previousHasColor) && previousTexcoordLength == maxTexCoordLength)
		{
			bufferObjects.growElements(size);
		} else
		{
			List<C3DBufferObject> cbos = new ArrayList<>();
			cbos.add(new C3DBufferObjects.C3DBufferObject(VERTEX, 3));
			cbos.add(new C3DBufferObjects.C3DBufferObject(NORMAL, 3));

			if (hasTexcoord)
				cbos.add(new C3DBufferObjects.C3DBufferObject(TEXTURE, maxTexCoordLength));

			if (hasColor)
				cbos.add(new C3DBufferObjects.C3DBufferObject(COLOR, 4));

			if (bufferObjectsHandle != null)
			{
				bufferObjectsHandle.dispose(gl);
			}
			bufferObjects = new C3DBufferObjects("C3DBufferBuilder", cbos.toArray(new C3DBufferObjects.C3DBufferObject[] {}));
			bufferObjectsHandle = bufferObjects.newHandle();
			bufferObjects.growElements(size);
		}

		this.previousHasColor = hasColor;
		this.previousTexcoordLength = maxTexCoordLength;

		// Write positions are rewound to 0 so that each build overwrites from the start.
		C3DBufferObject vboVertex = bufferObjects.getBufferObject(VERTEX);
		C3DBufferObject vboNormal = bufferObjects.getBufferObject(NORMAL);
		vboVertex.setFPosition(0);
		vboNormal.setFPosition(0);

		C3DBufferObject vboTexcoord = null;
		if (hasTexcoord)
		{
			vboTexcoord = bufferObjects.getBufferObject(TEXTURE);
			vboTexcoord.setFPosition(0);
		}

		C3DBufferObject vboColor = null;
		if (hasColor)
		{
			vboColor = bufferObjects.getBufferObject(COLOR);
			vboColor.setFPosition(0);
		}

		for (int i = 0; i < size; i++)
		{
			BufferElement element = elements.get(i);

			vboVertex.putFloats(element.vertex, 0, 3);
			vboNormal.putFloats(element.normal, 0, 3);

			if (hasTexcoord)
			{
				// Texcoords shorter than the widest one are padded with zeros; with a maximum of
				// 3, an element with 2 floats writes them and then one 0.
				vboTexcoord.putFloats(element.texcoord, 0, Math.min(element.texcoord.length, maxTexCoordLength));
				if (element.texcoord.length < maxTexCoordLength)
					for (int s = 0; s < (maxTexCoordLength - element.texcoord.length); s++)
						vboTexcoord.putFloat(0);
			}

			if (hasColor)
			{
				// A 3-float color gets alpha 1 appended, and any other length is read as 4 floats.
				if (element.color.length == 3)
				{
					vboColor.putFloats(element.color, 0, 3);
					vboColor.putFloat(1);
				} else
				{
					vboColor.putFloats(element.color, 0, 4);
				}
			}
		}

		// Set all buffer objects as readable
		bufferObjects.getBufferObject(VERTEX).setBPosition();
		bufferObjects.getBufferObject(NORMAL).setBPosition();

		if (hasTexcoord)
			bufferObjects.getBufferObject(TEXTURE).setBPosition();

		if (hasColor)
			bufferObjects.getBufferObject(COLOR).setBPosition();

		bufferObjects.update();
	}

	public void endUpdateAndDraw(C3DContext context, GL4 gl, IImmutableState state, MatricesStack ms, int glMode)
	{
		endUpdate();
		// endUpdate always sets isDirty, so this path always rebuilds the buffers before drawing.
		if (isDirty)
		{
			buildBuffers(gl);
		}
		draw(gl, context, state, ms, glMode);
	}

	public void endUpdateAndDraw(C3DContext context, GL4 gl, IImmutableState state, double[] mvMatrix, double[] projMatrix, int glMode)
	{
		endUpdate();
		if (isDirty)
		{
			buildBuffers(gl);
		}
		draw(gl, context, state, mvMatrix, projMatrix, glMode);
	}

	public void draw(GL4 gl, C3DContext context, IImmutableState state, MatricesStack ms, int glMode)
	{
		// Fills the builder's own matrix arrays from the stack and draws with what the getters
		// return.
		draw(gl, context, state, ms.getMvCurrent(mvMatrix), ms.getProjCurrent(projMatrix), glMode);
	}

	public void draw(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix, int glMode)
	{
		// Rebuilds lazily on the first draw after endUpdate or dispose, using the GL passed here.
		if (isDirty)
		{
			buildBuffers(gl);
		}
		// This is null until a build has had at least one element, and again after dispose if no
		// elements remain.
		if (bufferObjects != null)
		{
			IImmutableState drawState = bufferObjects.getImmutableStateHandle(gl, context, state, 0);
			context.getRenderer().drawCallArrays(drawState, mvMatrix, projMatrix, glMode, 0, size);
		}
	}

	public void vertex(float[] pos) // 3
	{
		vertex(pos[0], pos[1], pos[2]);
	}

	public void vertex(float x, float y, float z) // 3
	{
		// The element keeps references to the current attribute arrays, so later changes to an
		// array passed to a float[] setter without copying show up in vertices already stored.
		BufferElement element = new BufferElement();
		element.vertex = new float[] { x, y, z };
		element.texcoord = currentTexcoord;
		element.normal = currentNormal;
		element.color = currentColor;

		switch (runtimeTriang)
		{
		// Every 4 vertices become the triangles (0,1,3) and (1,2,3), then the pending list is
		// emptied for the next quad.
		case QUADS:
			elementsRuntimeTriang.add(element);
			if (elementsRuntimeTriang.size() >= 4)
			{
				elements.add(elementsRuntimeTriang.get(0));
				elements.add(elementsRuntimeTriang.get(1));
				elements.add(elementsRuntimeTriang.get(3));

				elements.add(elementsRuntimeTriang.get(1));
				elements.add(elementsRuntimeTriang.get(2));
				elements.add(elementsRuntimeTriang.get(3));

				elementsRuntimeTriang.clear();
			}
			break;

		// Each vertex from the third on adds the triangle (first, previous, current), so 5
		// vertices give 3 triangles; this local size shadows the field.
		case TRIANGLE_FAN:
			elementsRuntimeTriang.add(element);
			int size = elementsRuntimeTriang.size();
			if (size >= 3)
			{
				elements.add(elementsRuntimeTriang.get(0));
				elements.add(elementsRuntimeTriang.get(size - 2));
				elements.add(elementsRuntimeTriang.get(size - 1));
			}
			break;

		case NONE:
			elements.add(element);
			break;

		// The pending list is not cleared here, so the strip keeps growing until a restart.
		case QUAD_STRIP:
			elementsRuntimeTriang.add(element);
			size = elementsRuntimeTriang.size();
			if (size >= 4)
			{
				// only after each complete pair of vertices
				if (Integer.lowestOneBit(size) != 1)
				{
					elements.add(elementsRuntimeTriang.get(size - 4));
					elements.add(elementsRuntimeTriang.get(size - 3));
					elements.add(elementsRuntimeTriang.get(size - 2));

					elements.add(elementsRuntimeTriang.get(size - 3));
					elements.add(elementsRuntimeTriang.get(size - 1));
					elements.add(elementsRuntimeTriang.get(size - 2));
				}
			}
			break;

		// Each vertex after the first adds the segment (previous, current) as two elements.
		case LINE_STRIP:
			elementsRuntimeTriang.add(element);
			size = elementsRuntimeTriang.size();
			if (size >= 2)
			{
				elements.add(elementsRuntimeTriang.get(size - 2));
				elements.add(elementsRuntimeTriang.get(size - 1));
			}
			break;
		}
		;
	}

	public void vertex(float x, float y) // 2
	{
		vertex(x, y, 0);
	}

	public void vertex(double x, double y) // 2
	{
		vertex((float) x, (float) y, 0f);
	}

	public void vertex(double x, double y, double z) // 3
	{
		vertex((float) x, (float) y, (float) z);
	}

	/**
	 * Stores the caller's array without copying and widens maxTexCoordLength to its length.
	 */
	public void texcoord(float[] pos)
	{
		currentTexcoord = pos;
		maxTexCoordLength = Math.max(maxTexCoordLength, currentTexcoord.length);
	}

	public void normal(float[] pos)
	{
		currentNormal = pos;
	}

	public void color(float[] pos)
	{
		currentColor = pos;
	}

	/**
	 * Copies count floats starting at offset, and count alone widens the texture channel.
	 */
	public void texcoord(float[] p, int offset, int count)
	{
		currentTexcoord = Arrays.copyOfRange(p, offset, offset + count);
		maxTexCoordLength = Math.max(maxTexCoordLength, count);
	}

	public void normal(float[] p, int offset)
	{
		currentNormal = Arrays.copyOfRange(p, offset, offset + 3);
	}

	/**
	 * Copies count floats; at build time a count of 3 gets alpha 1, and any other count is read as
	 * 4 floats.
	 */
	public void color(float[] p, int offset, int count)
	{
		currentColor = Arrays.copyOfRange(p, offset, offset + count);
	}

	public void vertex(float[] p, int offset) // 3
	{
		C3DVboBuilder.this.vertex(p[offset], p[offset + 1], p[offset + 2]);
	}

	public void vertex2(float[] p, int offset) // 2
	{
		C3DVboBuilder.this.vertex(p[offset], p[offset + 1], 0);
	}

	public void texcoord(float x, float y)
	{
		currentTexcoord = new float[] { x, y };
		maxTexCoordLength = Math.max(maxTexCoordLength, 2);
	}

	public void texcoord(double x, double y)
	{
		currentTexcoord = new float[] { (float) x, (float) y };
		maxTexCoordLength = Math.max(maxTexCoordLength, 2);
	}

	public void normal(float x, float y, float z)
	{
		currentNormal = new float[] { x, y, z };
	}

	public void normal(double x, double y, double z)
	{
		currentNormal = new float[] { (float) x, (float) y, (float) z };
	}

	public void color(float r, float g, float b)
	{
		color(r, g, b, 1f);
	}

	public void color(float r, float g, float b, float a)
	{
		currentColor = new float[] { r, g, b, a };
	}

	@Override
	public void dispose(GL4 gl)
	{
		// Releases the GPU buffers but keeps the elements and sets isDirty, so a later draw
		// rebuilds the buffers from the same vertices.
		if (bufferObjectsHandle != null)
			bufferObjectsHandle.dispose(gl);
		bufferObjectsHandle = null;
		bufferObjects = null;
		isDirty = true;
	}

}
