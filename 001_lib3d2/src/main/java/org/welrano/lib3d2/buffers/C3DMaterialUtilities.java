/*
 * Helpers that map faces to materials through a material-start array, where entry i is the first
 * face of material i and the entries ascend. assignMaterial reorders a geometry's faces and
 * indices so that selected faces join one material. C3DSimpleMaterial is a material with an
 * optional texture handle and no texture paths.
 */
package org.welrano.lib3d2.buffers;

import javax.media.opengl.GL4;

import org.welrano.collections.SortedIntSet;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.util.ArrayUtilities;

public class C3DMaterialUtilities {
	
	/**
	 * Linear scan that keeps the last material whose start is at or below the face. With starts
	 * {0,3,7}, face 5 gives 1 and face 7 gives 2; a first start above the face gives -1.
	 */
	public static int getMaterialIndex(int[] materialStarts, int face) {
		int tex = -1;
		for (int i = 0; i < materialStarts.length && materialStarts[i] <= face; ++i)
			tex = i;
		return tex;
	}

	public static String getWSTexturePath(IC3DMaterial[] materials,
			int[] materialStarts, int face) {
		int tex = getMaterialIndex(materialStarts, face);
		
		// -1 means no material covers the face, so null is returned instead of indexing.
		return tex != -1 ? materials[tex].getWSTexturePathShortened() : null;
	}

	/**
	 * Removes the selected faces from their materials and appends them after material's own
	 * remaining faces; indices and counts are cloned, while positions and materials stay shared
	 * with base. For example, counts {3,4,3}, starts {0,2}, selected {0} and material 1 give
	 * counts {4,3,3} and starts {0,1}.
	 */
	public static <M extends IC3DMaterial> C3DGeometryData<M> assignMaterial(
			final C3DGeometryData<M> base, int selectedFaces[], int material) {
		final int[][] oldIndices = base.getIndices();
		final int[] oldFaces = base.getFaces()[0];
		final int[] oldMaterialOffsets = base.getFaces()[1];

		final int[][] indices = ArrayUtilities.deepClone(oldIndices);
		final int[] faces = oldFaces.clone();
		final int[] matsOffsets = oldMaterialOffsets.clone();

		final SortedIntSet selectedSet = new SortedIntSet(selectedFaces);

		// Data orchestration
		int indexOffset = 0;

		int materialStart = 0;

		int newFaceIndex = 0;
		int newIndexIndex = 0;

		for (int oldMaterial = 0; oldMaterial < oldMaterialOffsets.length; ++oldMaterial) {
			matsOffsets[oldMaterial] = newFaceIndex;

			// Assume no "empty" materials.
			final int next = oldMaterial + 1 == oldMaterialOffsets.length ? oldFaces.length
					: oldMaterialOffsets[oldMaterial + 1];

			// For every face
			for (; materialStart < next; ++materialStart) {
				// indexOffset moves to the end of each face even when the face is skipped, so it
				// keeps tracking the old index arrays.
				final int newIndexOffset = indexOffset + oldFaces[materialStart];

				// Migrate all unselected faces (= eliminate selected faces)
				if (!selectedSet.contains(materialStart)) {
					faces[newFaceIndex++] = oldFaces[materialStart];

					// Also process the indices
					for (int i = indexOffset; i < newIndexOffset; i++) {
						copyInd(oldIndices, indices, i, newIndexIndex++);
					}
				}

				indexOffset = newIndexOffset;
			}

			// Every selected face, from any material, is appended here in its original order,
			// inside the target material's range.
			if (oldMaterial == material) { // Add selected faces to this
											// material
				// Scan list for selected faces
				int oo = 0;
				for (int i = 0; i < oldFaces.length; ++i) {
					final int no = oo + oldFaces[i];

					if (selectedSet.contains(i)) {
						faces[newFaceIndex++] = oldFaces[i];

						// Also process the indices
						for (int j = oo; j < no; j++) {
							copyInd(oldIndices, indices, j, newIndexIndex++);
						}
					}

					oo = no;
				}

			}
		}

		// No leftovers
		assert newFaceIndex == oldFaces.length;
		assert newIndexIndex == oldIndices[0].length;

		return new C3DGeometryData<M>(base.getVertexAttr(), indices,
				new int[][] { faces, matsOffsets }, base.getMaterials());
	}

	/**
	 * Copies one corner's vertex index, and its texture index only when exactly two index rows
	 * exist.
	 */
	private static void copyInd(int[][] src, int[][] dst, int si, int di) {
		dst[0][di] = src[0][si];
		if (src.length == 2)
			dst[1][di] = src[1][si];
	}


	public static class C3DSimpleMaterial implements IC3DMaterial {
		public C3DSimpleMaterial(C3DGLTexture.C3DGLTextureHandle handle, boolean hasAlpha) {
			this.handle = handle;
			this.hasAlpha = hasAlpha;
		}

		@Override
		public C3DGLTexture.C3DGLTextureHandle getTextureHandle() {
			return handle;
		}

		@Override
		public String getWSTexturePath() {
			return null;
		}

		@Override
		public String getWSTexturePathShortened() {
			return null;
		}

		@Override
		public void dispose(GL4 gl) {
			// Releases the handle once and clears it, so later calls do nothing.
			if (null != handle) {
				handle.dispose(gl);
				handle = null;
			}
		}

		@Override
		public boolean textureHasAlpha() {
			return hasAlpha;
		}
	
		private C3DGLTexture.C3DGLTextureHandle handle;
		boolean hasAlpha = false;
	}

}
