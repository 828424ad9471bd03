package org.welrano.lib3d2.buffers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.IntList;
import org.welrano.collections.SortedIntMap;
import org.welrano.math.BasisUtilities;
import org.welrano.math.GeometryUtilities;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Utilities3D;
import org.welrano.math.Vector2D;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.util.ArrayUtilities;

/**
 * contains namely various utility methods. Some focus on the 'vertex'
 * attributes values.
 */
public class IC3DGeometryContainerUtils {

	/**
	 * v1 and v2 are positions in the index arrays, used for both positions and texcoords since
	 * indices[0] and indices[1] are parallel. frac is the point's distance from the first vertex
	 * over the segment length. Example: a point a quarter of the way along gives 0.75·t0 +
	 * 0.25·t1.
	 */
	public static Vector2Df interpolateTexcoord(int v1, int v2, Vector3Df point, IC3DGeometryContainer data) {

		Vector3Df tmpVert0 = getVertexPosition(data.getIndices()[0][v1], data.getVertexAttr()[0]);
		Vector3Df tmpVert1 = getVertexPosition(data.getIndices()[0][v2], data.getVertexAttr()[0]);

		Vector2Df tmpTexc0 = getTextureCoordinates(data.getIndices()[1][v1], data.getVertexAttr()[1]);
		Vector2Df tmpTexc1 = getTextureCoordinates(data.getIndices()[1][v2], data.getVertexAttr()[1]);

		float total = tmpVert0.distance(tmpVert1);
		float frac = tmpVert0.distance(point) / total;

		return tmpTexc0.mul(1 - frac, tmpTexc0).add(tmpTexc1.mul(frac, tmpTexc1));
	}

	/**
	 * simple nearest intersection of segment against all lines in polyline
	 * useful checking for intersection in planar polygon projected from 3d
	 * 
	 * @param polyline
	 * @param start
	 * @param end
	 * @return nearest intersection
	 */
	public static Vector3Df nearestIntersection(List<Vector3Df> polyline, Vector3Df start, Vector3Df end) {
		Vector3Df nearestPoint = null;
		// The polyline is treated as closed, so the last edge runs back to the first point.
		// Returns null when no edge comes within the threshold; otherwise the midpoint of the
		// closest points counts as the intersection.
		for (int k = 0; k < polyline.size(); k++) {
			Vector3Df p0 = polyline.get(k);
			Vector3Df p1 = polyline.get((k + 1) % polyline.size());
			IntersectionUtilities.SegmentSegment3DResult result = new IntersectionUtilities.SegmentSegment3DResult();
			IntersectionUtilities.segmentSegment3D(start, end, p0, p1, result);
			if (result.isBelowTreshhold()) {
				Vector3Df isection = result.getMidPoint(null);
				if (nearestPoint == null)
					nearestPoint = isection;
				// when new intersection is closer to start than last
				else if (nearestPoint.distance(start) > isection.distance(start))
					nearestPoint = isection;
			}
		}

		return nearestPoint;
	}

	/**
	 * Writes into the given vector, or a new one when null, and returns it.
	 */
	public static Vector3Df getVertexPosition(int vertexIndex, float[] positions, Vector3Df vector) {
		if (vector == null)
			vector = new Vector3Df();
		vector.set(positions[vertexIndex * 3 + 0], positions[vertexIndex * 3 + 1], positions[vertexIndex * 3 + 2]);
		return vector;
	}

	public static Vector3Df getVertexPosition(int vertexIndex, float[] positions) {
		return new Vector3Df(positions[vertexIndex * 3 + 0], positions[vertexIndex * 3 + 1], positions[vertexIndex * 3 + 2]);
	}

	public static Vector2Df getTextureCoordinates(int vertexIndex, float[] texcoord) {
		return new Vector2Df(texcoord[vertexIndex * 2 + 0], texcoord[vertexIndex * 2 + 1]);
	}

	/**
	 * PolylineIndex is a position in indices[0], not a vertex index.
	 */
	public static Vector3Df getVertexPosition(int PolylineIndex, IC3DGeometryContainer cdata) {
		return getVertexPosition(cdata.getIndices()[0][PolylineIndex], cdata.getVertexAttr()[0]);
	}

	public static void setVertexPosition(int VertexIndex, float[] positions, Vector3Df Position) {
		positions[VertexIndex * 3 + 0] = Position.c[0];
		positions[VertexIndex * 3 + 1] = Position.c[1];
		positions[VertexIndex * 3 + 2] = Position.c[2];
	}

	/**
	 * Generic version of swap that uses floats rather that vector 3f's to define
	 * the positions of the vertices. Use this if you have an arbitrarily long
	 * list of vertex components, e.g. where vertices could have arbitrary long
	 * normal or RGB data behind them.
	 * 
	 * @param v0
	 *            The first vertex index to swap
	 * @param v1
	 *            The second vertex index to swap
	 * @param vertices
	 *            List of vertices to swap
	 * @param fpc
	 *            Number of FLOATS per components
	 */
	public static void swapVertexPositions(int v0, int v1, float[] vertices, int fpc) {
		// fpc floats per vertex, e.g. 6 for position plus normal. Vertex v occupies [v*fpc,
		// v*fpc+fpc).
		for (int i = 0; i < fpc; i++) {
			final float vb = vertices[(v0 * fpc) + i];
			vertices[(v0 * fpc) + i] = vertices[(v1 * fpc) + i];
			vertices[(v1 * fpc) + i] = vb;
		}
	}

	public static List<Vector3Df> getFacePositions(int FaceIndex, IC3DGeometryContainer data) {
		List<Vector3Df> polyline = new ArrayList<>();
		int firstIndex = getFirstEdgeIndex(FaceIndex, data);
		for (int k = 0; k < data.getFaces()[0][FaceIndex]; k++) {
			int index = data.getIndices()[0][firstIndex + k];
			polyline.add(getVertexPosition(index, data.getVertexAttr()[0]));
		}
		return polyline;
	}

	public static int[] getFaceIndices(int faceIndex, IC3DGeometryContainer geometry) {
		int firstIndex = getFirstEdgeIndex(faceIndex, geometry);
		return Arrays.copyOfRange(geometry.getIndices()[0], firstIndex, firstIndex + geometry.getFaces()[0][faceIndex]);
	}
	
	public static int[] getFaceIndicesTxc(int faceIndex, IC3DGeometryContainer geometry)
	{
		// Null when there is no texcoord index array. Uses the same range as the position indices
		// since both arrays are parallel.
		if(geometry.getIndices().length <= 1) return null;
		int firstIndex = getFirstEdgeIndex(faceIndex, geometry);
		return Arrays.copyOfRange(geometry.getIndices()[1], firstIndex, firstIndex + geometry.getFaces()[0][faceIndex]);
	}

	/**
	 * Destructive // removes the Face. thanks to direct access fast
	 * implementation - FaceIndex : index of the face // data : data where the
	 * face gets removed from
	 */
	public static void removeFace(int FaceIndex, IC3DGeometryContainer data) {
		// The first index is computed while faces[0] still lists this face. removeEmptyFace runs
		// last because it removes the face's size entry and does not touch the index arrays.
		int Index = getFirstEdgeIndex(FaceIndex, data);
		int Count = data.getFaces()[0][FaceIndex];

		// remove the entrys
		data.getIndices()[0] = ArrayUtilities.remove(data.getIndices()[0], Index, Count);
		if (data.getIndices().length > 1) {
			data.getIndices()[1] = ArrayUtilities.remove(data.getIndices()[1], Index, Count);
		}
		removeEmptyFace(FaceIndex, data);
	}

	public static void insertFace(int[] indices, int[] indicesTxc, int FaceIndex, IC3DGeometryContainer data) {
		// Taken before the size is inserted, so the new indices go where face FaceIndex used to
		// start. That face and all later ones move up by one.
		int Index = getFirstEdgeIndex(FaceIndex, data);

		// insert the entries
		data.getIndices()[0] = ArrayUtilities.splice(data.getIndices()[0], Index, 0, indices);
		if(indicesTxc != null && data.getIndices().length > 1)
		{
			data.getIndices()[1] = ArrayUtilities.splice(data.getIndices()[1], Index, 0, indicesTxc);
		}
		data.getFaces()[0] = ArrayUtilities.insert(data.getFaces()[0], indices.length, FaceIndex);

		int[] sub_index = data.getFaces()[1];
		// Entries equal to FaceIndex are not shifted and so now refer to the inserted face.
		for (int k = 0; k < sub_index.length; k++) {
			if (sub_index[k] > FaceIndex)
				sub_index[k]++;
		}

		if(data.getFaces().length >= 3 && data.getFaces()[2] != null)
		{
			int[] holes = data.getFaces()[2];
			for (int k = 0; k < holes.length; k++) {
				if (holes[k] > FaceIndex)
					holes[k]++;
			}
		}
	}

	/**
	 * Utility for adding an individual face to the faceList. No attempt to
	 * check'
	 * 
	 * @param polygon
	 *            Polygon describing the face to add
	 * @return Index of face (e.g. to use to retrieve indices for).
	 */
	public static int appendFace(List<Vector3Df> polygon, IC3DGeometryContainer geometry) {
		/* Append Vertices. */
		float[] verticesAdd = new float[polygon.size() * 3];
		int vertexOffset = 0;
		for (Vector3Df vertex : polygon) {
			verticesAdd[vertexOffset++] = vertex.c[0];
			verticesAdd[vertexOffset++] = vertex.c[1];
			verticesAdd[vertexOffset++] = vertex.c[2];
		}
		int[] indicesAdd = new int[polygon.size()];
		int[] indicesTxcAdd = null;
		if(geometry.getVertexAttr().length > 1)
		{
			// indices for textures
			indicesTxcAdd = new int[polygon.size()];
		}

		/* Append index for both lists. */
		int servedIndex = 0;
		for (Vector3Df p : polygon) {
			// New corners refer to the vertices appended after the current ones. Example: with 30
			// floats (10 vertices), a triangle gets 10, 11, 12. This relies on reading the length
			// before the append below.
			indicesAdd[servedIndex] = (geometry.getVertexAttr()[0].length / 3) + servedIndex;
			if(indicesTxcAdd != null)
			{
				// Every new corner points at texcoord 0.
				indicesTxcAdd[servedIndex] = 0;
			}
			servedIndex++;
		}

		geometry.getVertexAttr()[0] = ArrayUtilities.append(geometry.getVertexAttr()[0], verticesAdd);
		geometry.getIndices()[0] = ArrayUtilities.append(geometry.getIndices()[0], indicesAdd);
		if(indicesTxcAdd != null)
			geometry.getIndices()[1] = ArrayUtilities.append(geometry.getIndices()[1], indicesTxcAdd);

		/* List done, set add it into the array and return new number of faces. */
		geometry.getFaces()[0] = ArrayUtilities.append(geometry.getFaces()[0], polygon.size());
		return geometry.getFaces()[0].length - 1;
	}

	/**
	 * Find global index of a vertex within a Face Searchrange in Face
	 * Returns first occurrence.
	 * 
	 * @param c_Face
	 *            = which Face // c_Node = index of the vertex
	 */
	public static int findVertexIndex(int c_Face, int c_vertexIndex, IC3DGeometryContainer data) {
		int Index = getFirstEdgeIndex(c_Face, data);
		// The result is relative to the face's first corner, or -1 if absent.
		return findVertexIndex(data.getIndices()[0], c_vertexIndex, Index, Index + data.getFaces()[0][c_Face]);
	}

	/**
	 * Method to find an index of a value in an int array
	 * 
	 * @param aValue
	 *            The value to search for.
	 * @param startIndex
	 *            The minimum index in the allowed search range within the value
	 *            provided.
	 * @param endIndex
	 *            The maximum index in the allowed search range within the value
	 *            provided.
	 * @return The first occurrence of the vertexIndex, or -1 if it doesn't
	 *         exist in region.
	 */
	public static int findVertexIndex(int[] values, int aValue, int startIndex, int endIndex) {
		assert (endIndex <= values.length);
		// Returns the position relative to startIndex, end exclusive. Example: searching 7 in
		// {5,7,9,7} from 1 to 4 gives 0.
		for (int i = startIndex; i < endIndex; i++) {
			if (values[i] == aValue) {
				return i - startIndex; // to provide a relative.
			}
		}
		return -1;
	}

	/**
	 * Get global index of the vertex at a local position within a Face.
	 * 
	 * @param faceIndex
	 *            index of the face
	 */
	public static int getVertexIndex(int faceIndex, int localIndex, IC3DGeometryContainer data) {
		int Index = getFirstEdgeIndex(faceIndex, data);
		return data.getIndices()[0][Index+localIndex];
	}

	/**
	 * faceIndex = index of the Face localIndex = which point gets removed starting at
	 * 0 data = which data needs to be modified
	 */
	public static void removeIndexFromFace(int faceIndex, int localIndex, IC3DGeometryContainer data) {
		int Index = getFirstEdgeIndex(faceIndex, data);

		// remove the entrys
		data.getIndices()[0] = ArrayUtilities.remove(data.getIndices()[0], Index+localIndex);
		if (data.getIndices().length > 1){
			data.getIndices()[1] = ArrayUtilities.remove(data.getIndices()[1], Index+localIndex);
		}
		data.getFaces()[0][faceIndex]--;
	}
	
	/** 
	 * remove given pos within total struct --> direct indices array
	 * @param faceIndex
	 * @param realIndex
	 * @param data
	 * @return true, when still has face vertices
	 */
	public static boolean removeIndexFromFaceAbsIdx(int faceIndex, int realIndex, IC3DGeometryContainer data)
	{
		// Removes that absolute position from every index array. Returns false when the face is
		// left empty, which the caller has to handle.
		int[][] indices = data.getIndices();
		for(int k = 0; k < indices.length; k++)
		{
			indices[k] = ArrayUtilities.remove(indices[k], realIndex);
		}
		data.getFaces()[0][faceIndex]--;
		if(data.getFaces()[0][faceIndex] > 0)
			return true;
		return false;
	}
	
	/**
	 * finds index inside facelist, then removes
	 * @param faceIndex
	 * @param vertexIndex
	 * @param data
	 */
	public static void removeIndexFromFaceAbsVId(int faceIndex, int vertexIndex, IC3DGeometryContainer data)
	{
		int Index = getFirstEdgeIndex(faceIndex, data);
		int[][] indices = data.getIndices();
		int Count = data.getFaces()[0][faceIndex];
		// Removes only the first corner with that vertex index, and does nothing if the face lacks
		// it.
		for(int k = 0; k < Count; k++)
		{
			if(indices[0][Index + k] == vertexIndex)
			{
				for(int j = 0; j < indices.length; j++)
				{
					indices[j] = ArrayUtilities.remove(indices[j], Index +k);
				}
				data.getFaces()[0][faceIndex]--;
				return;
			}
		}
	}

	/**
	 * removes all edges of face and sets 0 vertices
	 * 
	 * @param faceIndex
	 *            the face to be emptied
	 * @param data
	 *            data where the face gets removed
	 */
	public static void makeFaceEmpty(int faceIndex, IC3DGeometryContainer data) {
		int Index = getFirstEdgeIndex(faceIndex, data);
		int Count = data.getFaces()[0][faceIndex];

		// remove the entrys
		for(int k=0;k<data.getIndices().length;++k)
			data.getIndices()[k] = ArrayUtilities.remove(data.getIndices()[k], Index, Count);
		// Keeps the face entry with size 0 so that face numbering and hole relations stay valid
		// until the empty faces are removed.
		data.getFaces()[0][faceIndex] = 0;
	}

	/**
	 * removes an empty face. Destructive// removes faceindex and adjusts
	 * sub indices and holes.
	 * 
	 * @param faceIndex
	 *            = index of the face data = data where the face gets removed
	 *            from
	 */
	public static void removeEmptyFace(int faceIndex, IC3DGeometryContainer data) {
		// Expects the face to be empty already, since the index arrays are not touched here.
		// Entries equal to faceIndex in faces[1] keep their value. Relations with this face as
		// outer are dropped, it leaves all inner lists, and higher faces shift down.
		data.getFaces()[0] = ArrayUtilities.remove(data.getFaces()[0], faceIndex);
		int[] sub_index = data.getFaces()[1];
		for (int k = 0; k < sub_index.length; k++) {
			if (sub_index[k] > faceIndex)
				sub_index[k]--;
		}
		if(data.getFaces().length >= 3)
		{
			int[] holes = data.getFaces()[2];
			if (holes != null && holes.length > 0) {
				HoleHelper hh = new HoleHelper(holes);
				BitSet removed = new BitSet(data.getFaces()[0].length);
				removed.set(faceIndex, true);
				hh.removeFaces(removed);
				data.getFaces()[2] = hh.createArray();
			}
		}
	}

	/**
	 * removes all empty faces, optionally records to reassign holes
	 * @param data
	 * @param removed receives the removed face indices, may be null
	 */
	public static void removeEmptyFaces(IC3DGeometryContainer data, IntList removed)
	{
		int[] faces = data.getFaces()[0];
		// Goes backwards so removing face k does not renumber faces not yet visited. The recorded
		// indices are therefore the original ones, in descending order.
		for(int k=faces.length-1;k >=0; --k)
		{
			if(faces[k] == 0) {
				removeEmptyFace(k, data);
				if (removed != null) {
					removed.add(k);
				}
			}
		}
	}
	
	/**
	 * Adds a Nod before Localindex with globalindex
	 * 
	 * @param faceIndex
	 *            = the new node gets added in this face // localIndex = local
	 *            index , the node is added before this position FaceIndex R:
	 *            local index , Count+1 //
	 * @param srcLocalIndex
	 *            = local Index of source vertex. R: 0,Count
	 * @param globalindex
	 *            = globalindex of the node that is added //
	 * @param txcindex
	 *            global index of texture coordinates ( use <code>-1</code> for
	 *            auto appending
	 *            first index in texcoord))
	 * @param data
	 *            data where the node gets added
	 */
	public static void addIndexToFace(int faceIndex, int localIndex, int srcLocalIndex, int globalindex, int txcindex, IC3DGeometryContainer data) {
		int firstEIndex = getFirstEdgeIndex(faceIndex, data);

		// Both index arrays get the new entry at the same position, which keeps them parallel.
		// localIndex may equal the face size to append at the end.
		data.getIndices()[0] = ArrayUtilities.insert(data.getIndices()[0], globalindex, firstEIndex + localIndex);
		if (data.getIndices().length > 1) {
			if (txcindex == -1) {
				// Reads the source texcoord before indices[1] gets the new entry, so srcLocalIndex
				// refers to the face's corners before this insertion. The new texcoord index is
				// the old texcoord count, e.g. a length of 8 gives 4.
				Vector2Df old = getTextureCoordinates(data.getIndices()[1][firstEIndex + srcLocalIndex], data.getVertexAttr()[1]);
				txcindex = data.getVertexAttr()[1].length / 2;
				data.getVertexAttr()[1] = ArrayUtilities.append(data.getVertexAttr()[1], old.c);
			}
			data.getIndices()[1] = ArrayUtilities.insert(data.getIndices()[1], txcindex, firstEIndex + localIndex);
		}
		data.getFaces()[0][faceIndex]++;
	}

	/**
	 * replaces indices for a face.
	 * @param faceIndex
	 * @param start
	 * @param indices
	 * @param indicesTxc
	 *            not mandatory
	 * @param data
	 */
	public static void replaceFace(int faceIndex, int start, int[] indices, int[] indicesTxc, IC3DGeometryContainer data) {
		// start must be the face's first edge index. The old size is read here before it is
		// overwritten below.
		data.getIndices()[0] = ArrayUtilities.splice(data.getIndices()[0], start, data.getFaces()[0][faceIndex], indices);
		if (data.hasTextures() && indicesTxc != null) {
			data.getIndices()[1] = ArrayUtilities.splice(data.getIndices()[1], start, data.getFaces()[0][faceIndex], indicesTxc);
		}
		data.getFaces()[0][faceIndex] = indices.length;
	}

	/**
	 * @param d
	 * @return index of first Edge of a face ; ;
	 */
	public static int getFirstEdgeIndex(int d, IC3DGeometryContainer data) {
		// The first corner of face d is the sum of the sizes before it. Example: sizes {3,4,5}
		// give 7 for face 2. Cost is linear in d.
		int sum = 0;
		for (int k = 0; k < d; k++) {
			sum += data.getFaces()[0][k];
		}
		return sum;
	}

	/**
	 * 
	 * @param faceIndex
	 * @param faceIndices
	 *            [0] format
	 * @return index of first Edge of a face. ; ;
	 */
	public static int getFirstEdgeIndex(int faceIndex, int[] faceIndices) {
		int sum = 0;
		for (int k = 0; k < faceIndex; k++) {
			sum += faceIndices[k];
		}
		return sum;
	}

	/**
	 * returns first edge indices. last element represents total vertex number.
	 * preliminary for loop.
	 * @return
	 */
	public static int[] getFirstEdgeIndices(IC3DGeometryContainer data) {
		// Example: sizes {3,4,5} give {0,3,7,12}. The extra last entry is the total, so face k
		// spans [result[k], result[k+1]).
		int[] firstEdgeIndices = new int[data.getFaces()[0].length + 1];
		int run = 0;
		for (int k = 0; k < data.getFaces()[0].length; k++) {
			firstEdgeIndices[k] = run;
			run += data.getFaces()[0][k];
		}
		firstEdgeIndices[data.getFaces()[0].length] = run;
		return firstEdgeIndices;
	}

	/**
	 * Make a Texcoordinate unique (not used by any further vertex)
	 * 
	 * @param data
	 *            Container List for Vertex Attibutes and Indices
	 * @param Index
	 *            The globalindex of the Texcoordinate that needs to be made
	 *            separate.
	 */
	public static void makeTexcoordUnique(IC3DGeometryContainer data, int Index) {
		int[] indicesTxc = data.getIndices()[1];
		float[] texcoord = data.getVertexAttr()[1];

		IntList Unused = new IntList();
		for (int k = 0; k < indicesTxc.length; k++) {
			if (indicesTxc[k] == Index)
				Unused.add(k);
		}
		// The first corner keeps Index, and each further corner gets its own appended copy.
		// Example: Index used at 3 corners with 5 texcoords stored, so the second and third
		// corners get 5 and 6. indicesTxc is changed in place.
		if (Unused.size() > 1) {
			float[] AddTexcoord = new float[2 * (Unused.size() - 1)];

			for (int k = 0; k < Unused.size() - 1; k++) {
				AddTexcoord[k * 2 + 0] = texcoord[Index * 2 + 0];
				AddTexcoord[k * 2 + 1] = texcoord[Index * 2 + 1];
				indicesTxc[Unused.get(k + 1)] = (texcoord.length / 2) + k;
			}
			data.getVertexAttr()[1] = ArrayUtilities.append(texcoord, AddTexcoord);
		}
	}

	/**
	 * replaces indices of one vertex with a new one.
	 * this method must bee done before indices are reordered.
	 * 
	 * @param vertexIndices
	 * @param faceSizes
	 * @return
	 */
	public static float[] fixDuplicateIndicesInFaces(float[] vertexAttributes, final int[] vertexIndices, final int[] faceSizes) {
		float[] newCoordinates = new float[3];
		int globalIndex = 0;
		for (int i = 0; i < faceSizes.length; i++) {
			for (int j = 0; j < faceSizes[i] - 1; j++) {
				final int p1i = vertexIndices[globalIndex + j];
				for (int k = j + 1; k < faceSizes[i]; k++) {
					final int p2i = vertexIndices[globalIndex + k];
					if (p1i == p2i) {
						// Each repeat of an index within a face, after the first, is pointed at a
						// fresh copy appended at the end. Example: face {4,7,4} with 10 vertices
						// becomes {4,7,10}. vertexIndices changes in place, but the returned array
						// may be a new one, so callers must store it.
						vertexIndices[globalIndex + k] = (vertexAttributes.length / 3);
						newCoordinates[0] = vertexAttributes[p2i * 3 + 0];
						newCoordinates[1] = vertexAttributes[p2i * 3 + 1];
						newCoordinates[2] = vertexAttributes[p2i * 3 + 2];
						vertexAttributes = ArrayUtilities.append(vertexAttributes, newCoordinates);
					}
				}
			}
			globalIndex += faceSizes[i];
		}
		return vertexAttributes;
	}
	
	/**
	 * merges vertices within a face that share the same position.
	 * this method must be done before indices are reordered.
	 * @param vertexAttributes
	 * @param vertexIndices
	 * @param faceSizes
	 * @return
	 */
	public static float[] mergeDuplicateIndicesInFaces(float[] vertexAttributes, final int[] vertexIndices, final int[] faceSizes) {
		boolean wasModified = false;
		int globalIndex = 0;
		Vector3Df p1 = new Vector3Df();
		Vector3Df p2 = new Vector3Df();
		for (int i = 0; i < faceSizes.length; i++) {
			for (int j = 0; j < faceSizes[i] - 1; j++) {
				final int p1i = vertexIndices[globalIndex + j];
				p1.set(vertexAttributes[p1i * 3 + 0], vertexAttributes[p1i * 3 + 1], vertexAttributes[p1i * 3 + 2]);
				for (int k = j + 1; k < faceSizes[i]; k++) {
					final int p2i = vertexIndices[globalIndex + k];
					p2.set(vertexAttributes[p2i * 3 + 0], vertexAttributes[p2i * 3 + 1], vertexAttributes[p2i * 3 + 2]);
					// Only later corners are rewritten, to the earlier corner's index. A distance
					// below 1e-6 counts as the same position. Utilities3D.cleanup runs only when
					// an index changed.
					if (p1i != p2i && p1.distance(p2) < 0.000001f) {
						vertexIndices[globalIndex + k] = p1i;
						wasModified = true;
					}
				}
			}
			globalIndex += faceSizes[i];
		}
		if(wasModified)
			vertexAttributes = Utilities3D.cleanup(vertexAttributes, vertexIndices);
		return vertexAttributes;
	}
	
	/**
	 * turns holes into planar faces that have no inside holes anymore.
	 * @return 
	 */
	public static IntList flattenHoleStructure(IC3DGeometryContainer data)
	{
		// Returns null when there are no holes.
		if(!data.hasHoles()) return null;
		IntList insertedFaces = new IntList();
		HoleHelper hh = new HoleHelper(data.getFaces()[2]);
		ArrayList<HoleHelper.HoleRelation> skipped = new ArrayList<HoleHelper.HoleRelation>();
		for(int k=0;k<hh.getHoleRelations().size();k++)
		{
			HoleHelper.HoleRelation hr = hh.getHoleRelations().get(k);
			// For a relation without inners, a copy of the outer is inserted at the outer's own
			// index. addedFace shifts higher faces in hh, and remapOuter points the relation at
			// outer+1, the original face.
			if(hr.getInner().isEmpty())
			{
				skipped.add(hr);
				// insert a copy
				insertFace(getFaceIndices(hr.getOuterId(), data), getFaceIndicesTxc(hr.getOuterId(), data), hr.getOuterId(), data);
				hh.addedFace(hr.getOuterId());
				insertedFaces.add(hr.getOuterId());
				hh.remapOuter(hr.getOuterId(), hr.getOuterId()+1);
			}
		}
		if(skipped.size()>0)
		{
			hh.getHoleRelations().removeAll(skipped);
			// faces[2] is replaced from hh only when relations were dropped.
			data.getFaces()[2] = hh.createArray();
		}
		return insertedFaces;
	}
	
	public interface IntFilter
	{
		boolean filter(int value);
	}
	
	public static class IntFilterRange implements IntFilter
	{
		int min,max;
		public IntFilterRange(int min, int max) {
			this.min = min;
			this.max = max;
		}
		@Override
		public boolean filter(int value) {
			// Inclusive on both ends.
			if(value >= min && value <= max)
				return true;
			return false;
		}
		
	}
	
	public static class IntFilterList implements IntFilter
	{
		IntList values;
		public IntFilterList(IntList values) {
			this.values = values;
		}
		@Override
		public boolean filter(int value) {
			if(values.contains(value))
				return true;
			return false;
		}
	}

	/**
	 * removes duplicate vertices and adjusts indices accordingly
	 * @param data
	 * @param verticesFilter contains id's that refer to vertices to be merged only.
	 * @param tolerance
	 * @param fixFaces
	 * @return
	 */
	public static float[] mergeVertices(IC3DGeometryContainer data, IntFilter verticesFilter, float tolerance, boolean fixFaces)
	{
		return mergeVertices(data.getVertexAttr()[0], data.getIndices()[0], data.getFaces()[0], verticesFilter, tolerance, fixFaces);
	}
	
	/**
	 * removes duplicate vertices and adjusts indices accordingly
	 * @param vertAttr
	 * @param indices
	 * @param faces
	 * @param verticesFilter contains id's that refer to vertices to be merged only.
	 * @param tolerance
	 * @param fixFaces
	 * @return
	 */
	public static float[] mergeVertices(float vertAttr[], int[] indices, int[] faces, IntFilter verticesFilter, float tolerance, boolean fixFaces)
	{
		
		SortedIntMap<Integer> vertexReplacements = new SortedIntMap<Integer>();
		Vector3Df p1 = new Vector3Df(), p2 = new Vector3Df();
		
		// Compares all vertex pairs, quadratic in the vertex count. The filter only limits which
		// vertices b may be replaced; a can be any vertex.
		for (int a = 0; a < vertAttr.length/3; ++a) {
			
			p1.set(vertAttr[a*3+0],vertAttr[a*3+1],vertAttr[a*3+2]);
			for (int b = 0; b < vertAttr.length/3; ++b) {
				
				if(verticesFilter != null && !verticesFilter.filter(b))
					continue;
				// skip the vertex itself
				if(b == a) continue;
				
				p2.set(vertAttr[b*3+0],vertAttr[b*3+1],vertAttr[b*3+2]);
				
				if(p1.distance(p2) < tolerance)
				{
					// Follows the replacement chain so that b maps to a vertex not replaced at
					// this point. The b != vi check stops a vertex mapping to itself, e.g. when
					// a=1 and b=0 after 1 was already mapped to 0.
					int vi = a;
					while(vertexReplacements.containsKey(vi)) vi = vertexReplacements.get(vi);
					if(b != vi)
						vertexReplacements.put(b, vi);
				}
					
			}
		}
		
		// apply replacements that still exist as vertices
		for(int k=0;k<indices.length;++k)
		{
			if(vertexReplacements.containsKey(indices[k]))
				indices[k] = vertexReplacements.get(indices[k]);
		}
		
		// remove unneeded vertices. otherwise not compact anymore
		int[] sortedVids = (int[]) vertexReplacements.keySet();
		// After each removal, every higher index and every higher pending id drops by one, so
		// later ids still point at the right vertex. Example: for ids {2,5}, after 2 is removed,
		// the old 5 is removed as 4.
		for(int x=0;x<sortedVids.length;++x)
		{
			int id = sortedVids[x];
			vertAttr = ArrayUtilities.remove(vertAttr, id*3, 3);
			// must adjust indices
			for(int k=0;k<indices.length;++k)
			{
				if(indices[k] > id)
					indices[k]--;
			}
			for(int k=0;k<sortedVids.length;++k)
			{
				if(sortedVids[k] > id)
					sortedVids[k]--;
			}
		}
		
		// Merging can put the same index twice into one face, and fixFaces splits those again by
		// appending copies.
		if(fixFaces)
			vertAttr = fixDuplicateIndicesInFaces(vertAttr, indices, faces);
		
		return vertAttr;
	}
	
	public static Vector3Df[] calcNormals(IC3DGeometryContainer g, boolean leaveNull)
	{
		float[] coords = g.getVertexAttr()[0];
		int[] indices = g.getIndices()[0];
		int[] faceSizes = g.getFaces()[0];
		
		Vector3Df[] normals = new Vector3Df[faceSizes.length];
		Vector3D accu = new Vector3D();
		int faceOffset = 0;
		for(int k=0;k<normals.length;++k)
		{
			accu.set(0.0,0.0,0.0);
			for(int j=0;j<faceSizes[k];++j) 
			{
				int ai = j;
				int bi = (j+1) % faceSizes[k];
				int aci = 3*indices[faceOffset+ai];
				int bci = 3*indices[faceOffset+bi];

				// Newell's method sums over the edges and gives a normal even for concave faces.
				// For a planar face its length is twice the area. Example: triangle
				// (0,0,0),(1,0,0),(0,1,0) sums to (0,0,1). Doubles keep precision while summing.
				accu.c[0] += ((double) coords[aci+1]-coords[bci+1]) * ((double) coords[aci+2]+coords[bci+2]);
				accu.c[1] += ((double) coords[aci+2]-coords[bci+2]) * ((double) coords[aci+0]+coords[bci+0]);
				accu.c[2] += ((double) coords[aci+0]-coords[bci+0]) * ((double) coords[aci+1]+coords[bci+1]);
			}
			
			double len = accu.length();
			// Zero-area faces, such as collinear or fewer than three vertices, get null when
			// leaveNull is set, else a zero vector.
			if (len > 1e-25) {
				
				accu.mulEq(1/len);
				normals[k] = new Vector3Df(accu);
				
			} else
				if(!leaveNull)
				{
					normals[k] = new Vector3Df();
				}
			faceOffset += faceSizes[k];
		}
		return normals;
	}
	
	public static void setNonplanarToNull(Vector3Df[] normals,IC3DGeometryContainer g,float planeTolerance)
	{
		float[] vertAttr = g.getVertexAttr()[0];
		int[] indices = g.getIndices()[0];
		int[] faceSizes = g.getFaces()[0];
		Vector3Df p = new Vector3Df();
		int faceOffset = 0;
		for(int k=0;k<faceSizes.length;++k)
		{
			int faceSize = faceSizes[k];
			float baseDist = 0;
			// Faces without a normal are left as is, and faceOffset still advances below so later
			// faces read their own indices.
			Vector3Df faceNormal = normals[k];
			if(faceNormal != null)
			{
				for(int j=0;j<faceSize;++j)
				{
					int index = indices[faceOffset+j];
					getVertexPosition(index, vertAttr, p);
					if(j==0)
						baseDist = faceNormal.dot(p);
					else
					{
						float planeDist = faceNormal.dot(p);
						// With a unit normal, the dot products differ by the vertex's distance
						// from the plane through the first vertex.
						if(Math.abs(baseDist - planeDist) > planeTolerance)
						{
							// vertex off the face plane: face is non planar
							normals[k] = null;
							break;
						}
					}
				}
			}
			faceOffset += faceSize;
		}
	}

	/**
	 * creates java-like code for unit testing
	 * @return
	 */
	public static String serializeForUnitTest(IC3DGeometryContainer g) {
		
		String code = "new CESingleDerivableSource(model, \"name\",";
		code += " new float[][]{";
		float[][] fa = g.getVertexAttr();
		for( int a = 0; a < fa.length; ++a ) {
			code += "{";
			float[] fb = fa[a];
			for( int b = 0; b < fb.length; ++b )
				code += fb[b] + "f" + (b != fb.length-1 ? "," : "");
			code += "}" + (a != fa.length-1 ? "," : "");
		}
		
		code += "},\n";
		// Arrays are printed via deepToString with brackets turned into braces.
		code += "new int[][]" + Arrays.deepToString(g.getIndices()).replace('[', '{').replace(']', '}') + ",\n";
		code += "new int[][]" + Arrays.deepToString(g.getFaces()).replace('[', '{').replace(']', '}') + ",\n";
		code += "new Material[]{";
		
		IC3DMaterial[] materials = g.getMaterials();
		for(int x=0;x<materials.length;++x)
		{
			code +=  "new Material(\"" + materials[x].getWSTexturePath() + "\")" + (x != materials.length-1 ? "," : "");
		}
		code += "})";
		return code;
	}
	
	/**
	 * finds a face that has same positions in order.
	 * @param positions
	 * @param g
	 * @return
	 */
	public static int findFace(List<Vector3Df> positions, IC3DGeometryContainer g)
	{
		float[] vertexAttr = g.getVertexAttr()[0];
		int[] indices = g.getIndices()[0];
		int[] faceSizes = g.getFaces()[0];
		int faceOffset = 0;
		for(int k=0;k<faceSizes.length;++k)
		{
			int faceSize = faceSizes[k];
			// A face matches only with the same size and the same vertices in the same order from
			// the same start, within 1e-5. A rotated start does not match, and the first match is
			// returned.
			if(faceSize == positions.size())
			{
				Vector3Df tmp = new Vector3Df();
				boolean broken = false;
				for(int j=0;j<faceSize;++j)
				{
					int i = indices[faceOffset+j];
					getVertexPosition(i, vertexAttr, tmp);
					if(tmp.distance(positions.get(j)) > 0.00001f)
					{
						broken = true;
						break;
					}
				}
				if(!broken) return k;
			}
			faceOffset += faceSizes[k];
		}
		return -1;
	}
	
	
	/**
	 * projects the Polyline onto a plane and tests if inside 2D not full inside 3D
	 * @param polyline
	 * @param polygon
	 * @param skipEnds
	 * @return
	 */
	public static boolean isPolylineInsideFace(List<Vector3Df> polyline, List<Vector3Df> polygon, Vector3Df planeNormal, boolean skipEnds)
	{
		return isPolylineInsideFace(polyline, polygon, planeNormal, skipEnds, Float.MAX_VALUE);
	}
	
	public static boolean isPolylineInsideFace(List<Vector3Df> polyline, List<Vector3Df> polygon, Vector3Df planeNormal, boolean skipEnds, float allowedLineFaceEdgeIntersectionDist)
	{
		boolean fromTwoPoint = false;
		// skipEnds would skip both points of a lone segment, so a midpoint is inserted into a copy
		// and the caller's list stays as is.
		if(polyline.size() == 2)
		{
			// insert the midpoint so a single segment gets a point test too
			fromTwoPoint = true;
			polyline = new ArrayList<Vector3Df>(polyline);
			polyline.add(1, polyline.get(0).add(polyline.get(1)).mul(0.5f));
		}
		Matrix4x4 nf = BasisUtilities.createPlaneTransformationD(new Vector3D(planeNormal), new Vector3D(polygon.get(0)));
		OverlapUtilities.Polygon2D fp = OverlapUtilities.convert3Dto2DPolygon(polygon, nf);
		for (int k = 0; k < polyline.size(); k++) {
			if(skipEnds && (k==0 || k==polyline.size()-1)) continue;
			if(!OverlapUtilities.pointPolygon3D(fp, nf, polyline.get(k), allowedLineFaceEdgeIntersectionDist))
				return false;
		}
		
		// The midpoint is removed again so the segment test below runs on the original segment
		// only.
		if(fromTwoPoint)
			polyline.remove(1);
		
		// second test: line segments against the face edges.
		Vector3Df lineStart = new Vector3Df(), lineEnd = new Vector3Df();
		Vector3Df faceStart = new Vector3Df(), faceEnd = new Vector3Df();
		for(int k=0;k<polyline.size()-1;++k)
		{
			lineStart.set(polyline.get(k));
			lineEnd.set(polyline.get(k+1));
			// translate into rotated plane
			nf.multiply4v(lineStart, lineStart);
			nf.multiply4v(lineEnd, lineEnd);
			// After the plane transform, only x and z are compared, since y is zeroed for both
			// segments.
			lineStart.c[1] = 0.f; lineEnd.c[1] = 0.f;
			List<IntersectionUtilities.SegmentSegment3DResult> nearestIntersections = new ArrayList<IntersectionUtilities.SegmentSegment3DResult>();
			for(int j=0;j<polygon.size();++j)
			{
				faceStart.set(polygon.get(j)); faceEnd.set(polygon.get((j+1)%polygon.size()));
				nf.multiply4v(faceStart, faceStart);
				nf.multiply4v(faceEnd, faceEnd);
				faceStart.c[1] = 0.f; faceEnd.c[1] = 0.f;
				IntersectionUtilities.SegmentSegment3DResult result = new IntersectionUtilities.SegmentSegment3DResult();
				IntersectionUtilities.segmentSegment3D(lineStart, lineEnd, faceStart, faceEnd, result);
				// With skipEnds, contact at shared T vertices does not count. Otherwise any
				// segment pair below the threshold rejects the polyline.
				if(skipEnds ?  result.isIntersectingIgnoreSharedTvert() : result.isBelowTreshhold())
					nearestIntersections.add(result);
			}
			if(nearestIntersections.size() > 0)
				return false;
		}
		return true;
	}
	
	/**
	 * checks if a single line in x/z plane is inside selected face on same dimension plane.
	 * Note: Only usefull if face lies in that plane.
	 * @param polyline
	 * @param face
	 * @return
	 */
	public static boolean isPolylineInsideFace2DProjection(List<Vector3Df> polyline, C3DBufferGeometry.Face face)
	{
		List<Vector3Df> polylineXZ = polyline.stream().map(v -> new Vector3Df(v.x(), 0.0, v.z()))
				.collect(Collectors.toCollection(ArrayList<Vector3Df>::new));
		
		List<Vector3Df> polygonXZ = face.getVerticesList().stream().map(v -> new Vector3Df(v.x(), 0.0, v.z()))
				.collect(Collectors.toCollection(ArrayList<Vector3Df>::new));
		
		// Both inputs are flattened to y = 0 and tested with Y as normal, skipping the polyline's
		// ends and allowing 1e-3.
		return isPolylineInsideFace(polylineXZ, polygonXZ, Vector3Df.Y, true, 1.e-3f);
	}
	
	/**
	 * checks if a polyline projected on X/Z plane is self intersecting excluding closed-line start-end and shared tvert.
	 * @param polyline
	 * @return
	 */
	public static boolean isPolylineSelfIntersecting2DProjection(List<Vector3Df> polyline)
	{
		// Three points form two adjacent segments, which meet only at their shared vertex. A
		// closed line of four points is a triangle.
		if(polyline.size() <= 3) return false;
		
		boolean isClosed = polyline.get(0).equals(polyline.get(polyline.size()-1));
		
		IntersectionUtilities.LineLine2DResult result = new IntersectionUtilities.LineLine2DResult();
		List<Vector2D> points = polyline.stream().map(v -> new Vector2D(v.x(), v.z()))
				.collect(Collectors.toCollection(ArrayList<Vector2D>::new));
	
		int size = points.size();
		// A closed line repeats its first point at the end. size excludes it, but points.get(j+1)
		// still reaches it, so the closing segment is tested.
		if(isClosed) size--;
		
		for(int k=0;k<size-2;++k)
		{	
			Vector2D al0 = points.get(k);
			Vector2D al1 = points.get(k+1);
			
			// the closing segment is adjacent to the first one, so only later segments test it
			for(int j=k+2;j<size-(k!=0 && isClosed ? 0 : 1);++j)
			{
				Vector2D bl0 = points.get(j);
				Vector2D bl1 = points.get(j+1);
				IntersectionUtilities.lineLine2D(al0, al1, bl0, bl1, result, 1.0e-6f, 1.0e-4f);
				if(result.type == IntersectionUtilities.LineLine2DResult.Type.INTERSECTING)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * checks if a face projected on x/z plane is self intersecting.
	 * @param face
	 * @return
	 */
	public static boolean isFaceSelfIntersecting2DProjection(C3DBufferGeometry.Face face)
	{
		// Triangles cannot self intersect, so only faces with four or more vertices are tested.
		if(face.getVertexCount() <= 3)
			return false;
		List<Vector3Df> polyline = face.getVerticesList();
		// Appends the first vertex to close the ring.
		polyline.add(polyline.get(0));
		return isPolylineSelfIntersecting2DProjection(polyline);
	}

	/**
	 * tells if face even has holes
	 * 
	 * @param g
	 * @return
	 */
	public static boolean hasHoles(IC3DGeometryContainer g) {
		// Holes exist only when faces has a third array that is non-null and non-empty.
		if (g.getFaces().length < 3)
			return false;
		if(g.getFaces()[2] == null)
			return false;
		if (g.getFaces()[2].length == 0)
			return false;
		return true;
	}
	
	/**
	 * Consistency: returns false if an unfilled hole winds opposite to its outer face
	 * @param geometry
	 * @return
	 */
	public static boolean checkHoleWindings(IC3DGeometryContainer geometry)
	{
		if(!geometry.hasHoles()) return true;
		
		int[] faceSizes = geometry.getFaces()[0];
		HoleHelper hh = new HoleHelper(geometry.getFaces()[2]);
		for(int k=0;k<faceSizes.length;++k)
		{
			if(!hh.hasHoles(k)) continue;
			Vector3Df normal = GeometryUtilities.calculateNormal(getFacePositions(k, geometry));
			// Only unfilled holes are checked; filled holes are outer faces themselves.
			for(int hi : hh.getUnfilledHoles(k))
			{
				Vector3Df holeNormal = GeometryUtilities.calculateNormal(getFacePositions(hi, geometry));
				if(normal.dot(holeNormal) < 0.f)
					return false;
			}
		}
		return true;
	}
	
	public static boolean overlapInXZPlane(C3DBufferGeometry geo1, C3DBufferGeometry geo2) {
		int geo1FaceNum = geo1.getFaceCount();
		int geo2FaceNum = geo2.getFaceCount();
		Matrix4x4 planeTransform = Matrix4x4.identity();
		OverlapUtilities.Polygon2D[] geo2PolysXZ = new OverlapUtilities.Polygon2D[geo2FaceNum];
		
		for (int i = 0; i < geo1FaceNum; i++) {
			OverlapUtilities.Polygon2D poly1XZ = OverlapUtilities.convert3Dto2DPolygon(geo1.getFace(i).getVerticesList(), planeTransform);
			for (int j = 0; j < geo2FaceNum; j++) {
				// geo2's polygons are converted once, in the first pass, and reused afterwards.
				// With no faces in geo1 the result is false.
				if (i == 0) {
					// Transform polygon to xz plane
					geo2PolysXZ[j] = OverlapUtilities.convert3Dto2DPolygon(geo2.getFace(j).getVerticesList(), planeTransform);
				}
				if (OverlapUtilities.polygonPolygon2D(poly1XZ, geo2PolysXZ[j])) {
					return true;
				}
			}
		}
		
		return false;
	}
	

	/**
	 * Mirrors the flat hole array kept in faces[2]. Each relation is an outer face index, then its
	 * inner (hole) face indices, then a -1 terminator. A face that is inner in one relation and
	 * outer in another is a filled hole. A relation with no inners just marks its outer as solid.
	 * Example: {4,5,6,-1,7,-1} gives face 4 with holes 5 and 6, and face 7 as a solid face.
	 */
	public static class HoleHelper {

		/**
		 * holds the relations of a polygon structure with outer and inner holes
		 */
		private final ArrayList<HoleRelation> holeRelations = new ArrayList<HoleRelation>();

		private SortedIntMap<HoleRelation> face2Holes = null;
		private SortedIntMap<HoleRelation> face2Parent = null;

		/**
		 * inits with empty relations
		 */
		public HoleHelper() {
			
		}
		
		/**
		 * compare if two objects are equal. problem that order in relation inners is not relevant, thus
		 * we cannot just traditionally check array elements.
		 * 
		 * @param a
		 * @param b
		 * @return
		 */
		public static boolean equals(HoleHelper a, HoleHelper b) {
			// Relation order and inner order are ignored. Each relation of a needs an equal
			// relation in b, and the counts must match.
			if(a.holeRelations.size() != b.holeRelations.size())
				return false;
			for(HoleRelation ar : a.holeRelations) {
				boolean found = false;
				for(HoleRelation br : b.holeRelations) {
					if(HoleRelation.equals(ar, br)) {
						found = true;
						break;
					}
				}
				if(!found) return false;
			}
			return true;
		}

		/**
		 * removes all relations having given face as outer
		 * 
		 * @param face
		 */
		public void removeOuter(int face) {
			Set<HoleRelation> removeHoles = new IdentityHashSet();
			for (HoleRelation hr : holeRelations) {
				if (hr.outer == face)
					removeHoles.add(hr);
			}
			if (removeHoles.size() > 0) {
				holeRelations.removeAll(removeHoles);
				refresh();
			}
		}

		/**
		 * removes given face as outer and as hole. relations left without
		 * holes are removed too.
		 * 
		 * @param face
		 */
		public void removeHole(int face) {
			// A relation with face as outer is dropped whole. A relation that loses its last inner
			// through this removal is dropped too.
			Set<HoleRelation> removeHoles = new IdentityHashSet();
			for (HoleRelation hr : holeRelations) {
				if (hr.outer == face) {
					removeHoles.add(hr);
					continue;
				}
				int pos = hr.inner.indexOf(face);
				if (pos >= 0) {
					hr.inner.remove(pos);
					if (hr.inner.isEmpty())
						removeHoles.add(hr);
				}
			}
			if (removeHoles.size() > 0) {
				holeRelations.removeAll(removeHoles);
				refresh();
			}
		}

		/**
		 * initializes from given hole array
		 * 
		 * @param holesArray
		 */
		public HoleHelper(int[] holesArray) {
			if (holesArray == null)
				return;
			for (int k = 0; k < holesArray.length; k++) {
				HoleRelation hr = new HoleRelation();
				hr.outer = holesArray[k];
				// Steps past the outer entry. The inner loop then reads inners up to the -1, and
				// the increment in the for header steps past that -1 to the next outer.
				k++;
				for (; k < holesArray.length; k++) {
					if (holesArray[k] == -1)
						break;
					hr.inner.add(holesArray[k]);
				}
				holeRelations.add(hr);
			}
			refresh();
		}

		/**
		 * invalidates the lookup maps
		 */
		private void refresh() {
			face2Holes = null;
			face2Parent = null;
		}

		/**
		 * call before usage to setup maps
		 */
		private void lazyInitMaps() {
			// The maps are rebuilt on demand from holeRelations, so every method that changes
			// relations must call refresh, or later lookups see stale maps. If a face is outer in
			// several relations, the last one put wins.
			if (face2Holes != null && face2Parent != null)
				return;
			face2Holes = new SortedIntMap<HoleRelation>();
			face2Parent = new SortedIntMap<HoleRelation>();

			for (HoleRelation hr : holeRelations) {
				face2Holes.put(hr.outer, hr);
				for (int i : hr.inner) {
					face2Parent.put(i, hr);
				}
			}
		}

		public List<HoleRelation> getHoleRelations() {
			return this.holeRelations;
		}

		public void setHoleRelation(int face, int hole,boolean holeIsPartOfPlane)
		{
			// getHoles returns the live inner list, so adding to it changes the existing relation
			// directly.
			IntList holes = getHoles(face);
			if (holes != null) {
				holes.add(hole);
			} else {
				HoleRelation hr = new HoleRelation();
				hr.outer = face;
				hr.inner.add(hole);
				holeRelations.add(hr);
			}
			// holeIsPartOfPlane marks the hole as filled by giving it its own solid relation.
			// Otherwise any relation with the hole as outer is removed, so the hole stays
			// unfilled.
			if (holeIsPartOfPlane) {
				// add hole as solid too.
				HoleRelation hr = new HoleRelation();
				hr.outer = hole;
				holeRelations.add(hr);
			} else {
				// face2Holes is not null here because getHoles above ran lazyInitMaps.
				HoleRelation hr = face2Holes.get(hole);
				if (hr != null)
					holeRelations.remove(hr);
			}
			refresh();
		}

		/**
		 * returns all holes as index array, null if no holes available
		 * 
		 * @param faceIndex
		 * @return
		 */
		public IntList getHoles(int faceIndex) {
			if (isOuter(faceIndex))
				return face2Holes.get(faceIndex).inner;
			return null;
		}

		private HoleRelation getHoleRelation(int faceIndex) {
			if (isOuter(faceIndex))
				return face2Holes.get(faceIndex);
			return null;
		}

		/**
		 * returns all holes not connected to another face in outer space
		 * 
		 * @param faceIndex
		 * @return
		 */
		public IntList getUnfilledHoles(int faceIndex) {
			if (isOuter(faceIndex)) {
				IntList arr = face2Holes.get(faceIndex).inner;
				IntList filtered = new IntList();
				for (int k = 0; k < arr.size(); k++) {
					int h = arr.get(k);
					if (isUnfilledHole(h))
						filtered.add(h);
				}
				return filtered;
			}
			return null;
		}

		/**
		 * returns an array of edge/vertex start and end indices for each face
		 * hole.
		 * 
		 * @param faceIndex
		 * @param edgeCounts
		 * @return
		 */
		int[] calcHolesStartEnd(int faceIndex, int[] edgeCounts) {
			// Precondition: faceIndex is an outer face, otherwise getHoles returns null. Each hole
			// yields a start/end pair in the flat index array, end exclusive. Example: edgeCounts
			// {4,3,3} and holes {1,2} give {4,7,7,10}.
			IntList holes = getHoles(faceIndex);
			int[] holeEdges = new int[holes.size() * 2];
			for (int k = 0; k < holes.size(); k++) {
				int hole = holes.get(k);
				int start = IC3DGeometryContainerUtils.getFirstEdgeIndex(hole, edgeCounts);

				int edgeCount = edgeCounts[hole];
				holeEdges[k * 2] = start;
				holeEdges[k * 2 + 1] = start + edgeCount;
			}
			return holeEdges;
		}

		/**
		 * tell if faceIndex is an outer face. Needed to correctly check for
		 * conditions to work.
		 * 
		 * @param faceIndex
		 * @return
		 */
		public boolean isOuter(int faceIndex) {
			lazyInitMaps();
			if (face2Holes.containsKey(faceIndex))
				return true;
			return false;
		}

		public boolean hasHoles(int faceIndex) {
			if (isOuter(faceIndex)) {
				HoleRelation hr = face2Holes.get(faceIndex);
				return !hr.inner.isEmpty();
			}
			return false;
		}

		/**
		 * tell if faceIndex is an inner face (a hole of some outer face).
		 * 
		 * @param faceIndex
		 * @return
		 */
		public boolean isInner(int faceIndex) {
			lazyInitMaps();
			if (face2Parent.containsKey(faceIndex))
				return true;
			return false;
		}

		/**
		 * An unfilled hole is inner to some face and is not itself an outer.
		 */
		public boolean isUnfilledHole(int faceIndex) {
			if (isInner(faceIndex) && !isOuter(faceIndex))
				return true;
			return false;
		}

		public boolean isFilledHole(int faceIndex) {
			if (isInner(faceIndex) && isOuter(faceIndex))
				return true;
			return false;
		}
		
		/**
		 * returns outer when given faceIndex is inner. -1 otherwise.
		 * @param faceIndex
		 * @return
		 */
		public int getParentOuter(int faceIndex) {
			lazyInitMaps();
			if (face2Parent.containsKey( faceIndex ))
				return face2Parent.get(faceIndex).outer;
			return -1;
		}
		
		public boolean hasHoles() {
			if (holeRelations.size() > 0)
				return true;
			else
				return false;
		}

		/**
		 * relation of an outer face to its hole faces
		 */
		public static class HoleRelation {
			int outer;
			IntList inner = new IntList();
			
			HoleRelation() {}
			
			HoleRelation(int outer, IntList inner) {
				this.outer = outer;
				this.inner = inner;
			}
			
			/**
			 * compares outer and inner faces, ignoring the order of inners
			 * @param a
			 * @param b
			 * @return
			 */
			public static boolean equals(HoleRelation a, HoleRelation b) {
				if(a.outer != b.outer)
					return false;
				if(a.inner.size() != b.inner.size())
					return false;
				for(int i = 0; i < a.inner.size(); ++i) {
					if(!b.inner.contains(a.inner.get(i)))
						return false;
				}
				return true;
			}
			
			public int getOuterId() {
				return outer;
			}
			
			public IntList getInner() {
				return inner;
			}
		}

		/**
		 * splits a face and updates all arrays and holes
		 * 
		 * @param face
		 */
		public void splitFace(int face) {
			insertOrSplitFace(face, true);
		}

		/**
		 * just updates all indices above given face
		 * 
		 * @param face
		 */
		public void addedFace(int face) {
			insertOrSplitFace(face, false);
		}

		/**
		 * inserted or split face into current face
		 * 
		 * @param face
		 *            splitting face index
		 * @param split
		 *            if true splits otherwise solely adjusts indices
		 */
		private void insertOrSplitFace(int face, boolean split) {
			for (HoleRelation hr : holeRelations) {
				if (hr.outer > face)
					hr.outer++;
				// The size is taken before the loop, so inners appended for a split are not
				// revisited. Indices equal to face are kept and only higher ones shift. With
				// split, every relation that had face as inner also gets face+1 as inner.
				int size = hr.inner.size();
				for (int k = 0; k < size; k++) {
					int fid = hr.inner.get(k);
					if (fid > face)
						hr.inner.set(k, fid + 1);
					else if (split && fid == face)
						hr.inner.add(face + 1);
				}
			}
			// A split filled hole keeps both halves filled by giving face+1 its own solid
			// relation.
			if (split && isFilledHole(face))
				holeRelations.add(new HoleRelation(face+1,new IntList()));
			refresh();
		}

		/**
		 * adjust indices by added faces
		 * 
		 * @param faceOffsets
		 *            offset from beginning where additional faces are inserted
		 * @param newFaces
		 *            number of additionally inserted faces at given position
		 *            must have same length as faceOffsets
		 */
		public void addedFaces(int[] faceOffsets, int[] newFaces) {
			for (HoleRelation hr : this.holeRelations) {
				// faceOffsets must be sorted ascending for binarySearch. The outer is shifted by
				// the sum of the newFaces entries of all offsets strictly below it. An outer that is
				// itself an offset keeps its added faces after it.
				int io = Arrays.binarySearch(faceOffsets, hr.outer);
				int offsetIndex = io < 0 ? -io - 1 : io;
				int outerOffset = 0;
				if (offsetIndex > 0)
					outerOffset = sumBefore(newFaces, offsetIndex);
				hr.outer += outerOffset;
				int size = hr.inner.size();
				for (int k = 0; k < size; k++) {
					int inner = hr.inner.get(k);
					int ii = Arrays.binarySearch(faceOffsets, inner);
					// An inner that is itself an offset also takes the faces added after it as
					// further inners, so the added pieces remain holes.
					if (ii >= 0) {
						int innerOffset = 0;
						if (ii > 0)
							innerOffset = sumBefore(newFaces, ii);
						// add the original face and all added faces
						hr.inner.set(k, inner + innerOffset);
						for (int n = 0; n < newFaces[ii]; n++)
							hr.inner.add(inner + innerOffset + n + 1);
					} else {
						// not an offset itself: shift by the preceding insertion
						int lastOffset = - ii - 1;
						if(lastOffset > 0)
							hr.inner.set(k, inner + sumBefore(newFaces, lastOffset));
					}
				}
			}
			refresh();
		}

		private static int sumBefore(int[] newFaces, int count) {
			int sum = 0;
			for (int n = 0; n < count; n++)
				sum += newFaces[n];
			return sum;
		}

		/**
		 * replaces the outer face of all relations having given outer
		 * 
		 * @param face
		 * @param newOuter
		 */
		public void remapOuter(int face, int newOuter) {
			for (HoleRelation hr : holeRelations) {
				if (hr.outer == face)
					hr.outer = newOuter;
			}
			refresh();
		}

		/**
		 * Use for contraction functions that do not collapse the edges of a
		 * face.
		 * 
		 * @param oldIndexToNew
		 * @param collapsedFaces
		 * @param removeSolidFromNewHole
		 *            outer faces whose collapsed inner faces keep their plain
		 *            remapped index.
		 */
		public void remapFaces(int[] oldIndexToNew, SortedIntMap<Integer> collapsedFaces, IntList removeSolidFromNewHole) {
			HashSet<HoleRelation> reassignHoles = new HashSet<HoleRelation>();
			Set<HoleRelation> removeHoles = new HashSet<HoleRelation>();
			HoleHelper original = new HoleHelper(createArray());
			for (HoleRelation hr : this.holeRelations) {
				// occurs if structurally not correct or probably if you dont
				// calc faceStructure after computation and do a face -> tri ->
				// face computation before remapping!
				if (hr.outer == -1)
					continue;
				int oldOuter = hr.outer;
				// A -1 in oldIndexToNew marks a face with no new index. Any relation left with a
				// -1 outer or inner is dropped after the loop.
				hr.outer = oldIndexToNew[oldOuter];
				boolean mapOuter = collapsedFaces.containsKey(oldOuter);
				for (int i = 0; i < hr.inner.size(); i++) {
					int c = hr.inner.get(i);
					boolean removed = collapsedFaces.containsKey(c);
					if (mapOuter && removed) {
						// inner mapped outer.
						HoleRelation reassigned = new HoleRelation();
						reassigned.outer = oldIndexToNew[collapsedFaces.get(oldOuter)];
						reassigned.inner.add(oldIndexToNew[collapsedFaces.get(c)]);
						hr.inner.set(i, oldIndexToNew[c]);
						reassignHoles.add(reassigned);
					} else if (!mapOuter && removed && !removeSolidFromNewHole.contains(oldOuter)) {
						// outer unmapped but inner mapped.
						hr.inner.set(i, oldIndexToNew[collapsedFaces.get(c)]);
					} else {
						hr.inner.set(i, oldIndexToNew[c]);
					}
				}
				if (mapOuter && original.isInner(oldOuter)) {
					int parent = original.getParentOuter(oldOuter);
					if (collapsedFaces.containsKey(parent))
						hr.outer = oldIndexToNew[collapsedFaces.get(oldOuter)];
					else
						removeHoles.add(hr);
				}
				if (hr.outer == -1)
					removeHoles.add(hr);

				for (int i = 0; i < hr.inner.size(); i++)
					if (hr.inner.get(i) == -1)
						removeHoles.add(hr);
			}
			// add all reassigned...
			for (HoleRelation toReassign : reassignHoles) {
				boolean found = false;
				for (HoleRelation hr : this.holeRelations) {
					if (hr.outer == toReassign.outer) {
						hr.inner.addAllIfUnique(toReassign.inner);
						found = true;
						break;
					}
				}
				if (!found)
					this.holeRelations.add(toReassign);
			}
			// and remove all erased relations
			this.holeRelations.removeAll(removeHoles);
			refresh();
		}

		/**
		 * removes given by marked removed faces. Used to completely remove
		 * faces on collapsing, thus parent relations. input data always must
		 * match (precondition).
		 * 
		 * @param removed
		 */
		public void removeFaces(BitSet removed) {
			if (removed.isEmpty() || holeRelations.isEmpty())
				return;
			// generate access table for parents.
			int n = removed.length();
			for (HoleRelation hr : this.holeRelations) {
				n = Math.max(n, hr.outer + 1);
				for (int i : hr.inner)
					n = Math.max(n, i + 1);
			}
			int[] ait = new int[n];
			int sm = 0;
			for (int k = 0; k < n; k++) {
				ait[k] = sm;
				if (removed.get(k))
					sm++;
			}
			// then remove and remap the relations.
			Set<HoleRelation> removeHoles = new HashSet<HoleRelation>();
			for (HoleRelation hr : this.holeRelations) {
				// outer is marked to remove. remove relation
				if (removed.get(hr.outer)) {
					removeHoles.add(hr);
					continue;
				}
				// fix due removing face.
				hr.outer -= ait[hr.outer];
				// remove or fix holes
				if (hr.inner.isEmpty())
					continue;
				// Walks backwards so that removing entry k does not shift entries still to be
				// visited.
				for (int k = hr.inner.size() - 1; k >= 0; k--) {
					int i = hr.inner.get(k);
					// inner is marked to remove. remove solid for this face
					if (removed.get(i))
						hr.inner.remove(k);
					else
						// fix it.
						hr.inner.set(k, i - ait[i]);
				}
				// if no solids remove empty relation
				if (hr.inner.isEmpty())
					removeHoles.add(hr);
			}
			this.holeRelations.removeAll(removeHoles);
			refresh();
		}

		/**
		 * reassigns holes from face structure
		 * @param faceToReplace
		 * @param newFace
		 * @param holes
		 */
		public void reassignHoles(int faceToReplace, int newFace, IntList holes) {
			// remove old values
			if(holes.isEmpty()) return;
			// getHoleRelation builds the maps, and the removal below does not refresh them, so the
			// refresh at the end is required.
			HoleRelation senderRelation = getHoleRelation(faceToReplace);
			if(senderRelation != null) {
				if (senderRelation != null && senderRelation.inner != null) {
					senderRelation.inner.removeValues(holes);
					if (senderRelation.inner.isEmpty())
						this.holeRelations.remove(senderRelation);
				}
			}
			// add new values
			IntList recieverRelation = getHoles(newFace);
			if (recieverRelation != null)
				recieverRelation.addAll(holes);
			else
				holeRelations.add(new HoleRelation(newFace,holes));
			
			refresh();
		}
		

		/**
		 * creates the flat hole array: per relation the outer face, its
		 * inner faces and a terminating -1.
		 * 
		 * @return
		 */
		public int[] createArray() {
			int size = 0;
			for (HoleRelation hr : this.holeRelations) {
				// Two slots per relation hold the outer and the -1 terminator. Example: 4:{5,6}
				// and 7:{} need 4 + 2 = 6 entries, {4,5,6,-1,7,-1}.
				size += 2 + hr.inner.size();
			}
			int[] result = new int[size];
			int i = 0;
			for (HoleRelation hr : this.holeRelations) {
				result[i++] = hr.outer;
				for (int k = 0; k < hr.inner.size(); k++)
					result[i++] = hr.inner.get(k);
				result[i++] = -1;
			}
			return result;
		}
	}
	
	public static class HoleBuilder {

		private HashMap<Integer, IntList> faceToHolesMap = new HashMap<Integer, IntList>();
		
		/**
		 * adds hole to face. if face has no holes yet it  becomes setup
		 * @param faceIndex
		 * @param holeFace
		 */
		public void addHole(int faceIndex, int holeFace) {
			if (faceToHolesMap.get(faceIndex) == null) {
				faceToHolesMap.put(faceIndex, new IntList(1));
			}
			faceToHolesMap.get(faceIndex).add(holeFace);
		}
		
		/**
		 * creates the flat hole array: face, holes..., -1 per face
		 */
		public int[] createArray() {
			IntList holeArray = new IntList(faceToHolesMap.size()*2);
			
			// Relations come out in HashMap iteration order, not in face order. HoleHelper.equals
			// ignores that order.
			for (Map.Entry<Integer, IntList> e : faceToHolesMap.entrySet()) {
				holeArray.add(e.getKey());
				IntList value = e.getValue();
				for (int i = 0; i < value.size(); i++) {
					holeArray.add(value.get(i));
				}
				holeArray.add(-1);
			}
			return holeArray.toSimpleArray();
		}
	}
}
