package org.welrano.lib3d2.buffers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.welrano.collections.FloatList;
import org.welrano.collections.IntList;
import org.welrano.math.TexCoordUtilities;
import org.welrano.util.TextUtilities;

/**
 * Builds indexed geometry. Unit 0 holds positions (3 floats each) and unit n+1 holds UV set n (2
 * floats each). Identical values within a unit share one index, and faces with fewer than 3
 * vertices are dropped.
 */
public class GeomCompressor {

	Unit[] units = new Unit[1];
	IntList counts;
	int currentCount = 0;
	boolean ignore = false;

	public GeomCompressor(int uvSetEst, int vertEst, int idxEst) {

		units[0] = new Unit(3, vertEst, idxEst);

		// uv units
		ensureUnits(uvSetEst + 1);

		// One entry per kept face: its vertex count.
		counts = new IntList(idxEst * 2);
	}

	private void ensureUnits(int newSize) {
		int oldEnd = units.length;
		if (oldEnd < newSize) {
			units = Arrays.copyOf(units, newSize);
			for (int i = oldEnd; i < newSize; i++)
				units[i] = new Unit(2, units[0].vertices.getCapacity() * 2 / 3, units[0].vertIndices.getCapacity());
		}
	}

	// pass in remap values for U and V
	// if you set none, everything will be OK unless you
	// need to remap to U-V space
	public void remapU(final int uvsetframeset, float uMin, float uMax) {
		// modify the right Unit values
		int whichUV = uvsetframeset + 1;
		// UV set n lives in unit n+1 because unit 0 is positions.
		ensureUnits(whichUV + 1);
		units[whichUV].setMinMaxU(uMin, uMax);
	}

	public void remapV(final int uvsetframeset, float vMin, float vMax) {
		// modify the right Unit values
		int whichUV = uvsetframeset + 1;
		ensureUnits(whichUV + 1);
		units[whichUV].setMinMaxV(vMin, vMax);
	}

	/**
	 * For each vertex the unit-0 point must come first. If the position is rejected, the following
	 * points for the other units are dropped until the next unit-0 point.
	 */
	public void addPt(final int unit, final float[] data, final int offset) {
		ensureUnits(unit + 1);

		if (unit == 0) { // vertex
			// Incremented before Unit.addPt because that method uses currentCount to find this
			// face's first index.
			currentCount++;
			ignore = units[unit].addPt(data, offset);
			if (ignore) {
				currentCount--;
			}
		}
		else if (!ignore) { // normal or texcoord
			units[unit].addPt(data, offset);
		}
	}

	public void endFace() {
		// The position unit decides whether the face is kept. If it is removed, every UV unit is
		// forced to remove the same face.
		boolean flipped = units[0].endFace(false);

		for (int idx = 1; idx < units.length; idx++) {
			units[idx].endFace(flipped);
		}

		if (!flipped) {
			counts.add(currentCount);
		}
		currentCount = 0;
	}

	public void killFace() {
		for (Unit un : units) {
			un.endFace(true);
		}

		currentCount = 0;
		// no add to counts
	}

	public C3DGeometry getGeometry() {

		// no place to start?
		if (counts.size() == 0) {
			return null;
		}

		// any empty face invalidates the geometry
		for (Integer i : counts) {
			if (i == 0) {
				return null;
			}
		}

		return new C3DGeometry(this);
	}

	public void append(C3DGeometry geom) {
		// faces
		int startIdx = 0;
		for (int count : geom.getFaces()[0]) {
			for (int i = startIdx; i < count + startIdx; i++) {
				// add vertices
				addPt(0, geom.getVertexAttr()[0], geom.getIndices()[0][i] * 3);
				// add uv sets
				for (int u = 1; u < geom.getVertexAttr().length; u++) {
					addPt(u, geom.getVertexAttr()[u], geom.getIndices()[u][i] * 2);
				}
			}
			endFace();
			startIdx+=count;
		}

	}

	public int getUVSetCount() {
		return units.length - 1;
	}

	public float[] getVertices(final int unit) {
		return (float[]) units[unit].vertices.toSimpleArray();
	}

	public int[] getIndices(final int unit) {
		return (int[]) units[unit].vertIndices.toSimpleArray();
	}

	public int[] getCounts() {
		if (counts.isEmpty()){
			// Never returns an empty array; with no faces the result is a single 0.
			return new int[1];
		}
		else {
			return counts.toSimpleArray();
		}
	}

	public void createStitchedUVs(int uvSet) {
		if (units[0].vertIndices.size() == 0) {
			// no data, so return
			return;
		}
		// Replaces UV set uvSet with coordinates stitched from the current positions and faces.
		TexCoordUtilities.TextureCoordinates tcs = TexCoordUtilities.texCoordsStitch(
				(float[]) units[0].vertices.toSimpleArray(),
				(int[]) units[0].vertIndices.toSimpleArray(), getCounts());
		ensureUnits(uvSet + 2);
		units[uvSet + 1].vertices.clear();
		units[uvSet + 1].vertices.addAll(tcs.coords);
		units[uvSet + 1].vertIndices.clear();
		units[uvSet + 1].vertIndices.addAll(tcs.indices);
	}

	private class Unit {
		int stepSize;
		FloatList vertices;
		IntList vertIndices;

		Map<FArray, Integer> vertToIndex = new HashMap<FArray, Integer>();

		float uMin = 0;
		float uMax = 1;
		float vMin = 0;
		float vMax = 1;

		public Unit(int step, int vEst, int idxEst) {
			this.stepSize = step;

			vertices = new FloatList(vEst * step);
			vertIndices = new IntList(idxEst);

			// pad with one index per vertex of the finished faces and of the current face so far
			for (int it = 0; counts != null && it < counts.size(); it++) {
				for (int jt = 0; jt < counts.get(it); jt++) {
					vertIndices.add(0);
				}
			}
			for (int it = 1; it < currentCount; it++)
				vertIndices.add(0);
		}

		// return true if this bad packet should kill the whole line
		// or face, or shell
		public boolean addPt(float[] data, int offset) {
			float buf[] = new float[stepSize];
			// do bounds checking...
			for (int i = 0; i < stepSize; i++) {
				float datum = data[i + offset];
				// A non-finite position rejects the vertex, while a non-finite UV component is
				// replaced by 0.
				if (Float.isInfinite(datum) || Float.isNaN(datum)) {
					if (stepSize == 3) {
						// nope, kill this face immediately
						return true;
					}
					else {
						datum = 0;
					}
				}
				// The first component maps into the U range and the rest into the V range. With
				// the default 0..1 ranges the value is unchanged. With uMin 0.5 and uMax 1.5, u
				// 0.25 becomes 0.75.
				if (i % stepSize == 0) {
					buf[i] = (datum * (uMax - uMin)) + uMin;
				}
				else {
					buf[i] = (datum * (vMax - vMin)) + vMin;
				}
			}

			FArray test = new FArray(buf);
			// Matching is exact, using Arrays.equals on floats, so 0.0 and -0.0 give different
			// indices.
			Integer idx = vertToIndex.get(test);

			if (idx == null) {
				idx = vertices.size() / stepSize;
				vertToIndex.put(test, idx);
				vertices.addAll(test.value);
			}

			assert idx != null;

			// reject a vertex repeating the previous or the first vertex of the face
			if (stepSize == 3 && currentCount > 1) {
				// Returning true drops only this vertex, because the caller decrements
				// currentCount. The input sequence 0,1,2,1,1,2,0 gives indices 0,1,2,1,2 with a
				// count of 5.
				if (idx == vertIndices.get(vertIndices.size() - 1) || idx == vertIndices.get(vertIndices.size() - currentCount + 1)) {
					return true;
				}
			}

			vertIndices.add(idx);
			return false;
		}

		// return true if removed poly
		public boolean endFace(boolean force) {
			// Pops currentCount indices, which assumes every unit added exactly that many for this
			// face.
			if (!force && currentCount >= 3) {
				return false; // face kept
			}
			for (int i = 0; i < currentCount; i++) {
				vertIndices.removeLast();
			}
			return true;
		}

		public void setMinMaxU(float u, float newU) {
			uMin = u;
			uMax = newU;
		}

		public void setMinMaxV(float v, float newV) {
			vMin = v;
			vMax = newV;
		}
	}

	// used for map lookup
	static class FArray {
		/**
		 * Used as a map key, so the array must not change after it is stored.
		 */
		float value[];

		public FArray(float[] val) {
			value = val;
		}

		public FArray(float[] val, int offset, int num) {
			value = Arrays.copyOfRange(val, offset, offset + num);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(value);
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof FArray) {
				FArray other = (FArray) object;
				return Arrays.equals(value, other.value);
			}
			return false;
		}
	}

	public static void main(String[] args) {
		GeomCompressor gc = new GeomCompressor(0, 0, 0);
		// test whether we are OK with various values
		for (int val : new int[] { 0, 1, 2, 1, 1, 2, 0 }) {
			gc.addPt(0, new float[] { val + 0.1f, val + 0.2f, val + 0.3f }, 0); // vertex
			gc.addPt(1, new float[] { val + 0.11f, val + 0.22f }, 0); // uv
			gc.addPt(2, new float[] { (float) Math.random(), (float) Math.random() }, 0); // uv2
		}
		gc.endFace();
		// try some dangerous numbers
		for (float v : new float[] { 0, Float.POSITIVE_INFINITY, 1, 2, Float.NaN }) {
			gc.addPt(0, new float[] { v + 0.1f, v + 0.2f, v + 0.3f }, 0); // vertex
			gc.addPt(1, new float[] { v + 0.11f, v + 0.22f }, 0); // uv
			gc.addPt(2, new float[] { (float) Math.random(), (float) Math.random() }, 0); // uv2
		}
		gc.endFace();

		System.out.println("vertIdxs " + TextUtilities.toString(gc.units[0].vertIndices));
		System.out.println("counts " + TextUtilities.toString(gc.counts));
		C3DGeometry geom = gc.getGeometry();
		for (int i = 0; i < gc.units.length; i++) {
			System.out.println(i + " " + (gc.units[i].vertices.size() / gc.units[i].stepSize));
		}

		System.out.println();
		for (int f = 0; f < geom.getFaceCount(); f++) {
			C3DBufferGeometry.Face face = geom.getFace(f);
			for (int i = 0; i < face.getVertexCount(); i++) {
				System.out.println(i + " " + face.getVertex(i).getPosition(null));
				System.out.println("  " + face.getTexcoord(i, null));
			}
			System.out.println("new face");
		}
	}
}
