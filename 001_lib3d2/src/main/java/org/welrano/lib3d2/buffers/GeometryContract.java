/*
 * Validates the array layout of an IC3DGeometryContainer and renders it as text for debugging.
 * check runs three tests over the faces, indices and vertex arrays. The faces array must hold a
 * count row and a material row with no zero counts, and the summed face counts must equal the
 * number of vertex indices, each of which must address an existing vertex. Any hole indices must
 * name existing faces. Because DBGOUT is true, each failure writes a message to standard error;
 * checkTexCoordUniqueness and toDBGString are separate entry points that only read the same
 * arrays.
 */
package org.welrano.lib3d2.buffers;

import static org.welrano.lib3d2.buffers.IC3DGeometryContainer.*;

import org.welrano.collections.SortedIntSet;

public final class GeometryContract {
	// F I E L D S ///////////////////////////////////////////////////////////////////////
	private static final boolean DBGOUT=true;
	// M E T H O D S /////////////////////////////////////////////////////////////////////

	static public boolean check(IC3DGeometryContainer g){
		// Every check runs even after an earlier one fails (the index check only when the count
		// row exists), so one call reports all problems found.
		boolean result=true;
        result&=checkFaceCounts(g);
        if(!result){
            if(DBGOUT) System.err.println("checkFaceCounts(g) failed");
        }

		// Guards the reads of row 0 in checkIndexRanges; an empty faces array skips the index
		// check instead of throwing.
		if(g.getFaces().length>FCS_ATTR_CNT){
			result&=checkIndexRanges(g);
		}
		if(!result){
			if(DBGOUT) System.err.println("checkIndexRanges(g) failed");
		}

		result&=checkHoles(g);
		if(!result){
			if(DBGOUT) System.err.println("checkHoles(g) failed");
		}

		return result;
	}

	static private boolean checkFaceCounts(IC3DGeometryContainer g){
		final int faces[][]=g.getFaces();
		// FCS_ATTR_M2F is 1, so two rows (counts and material mapping) are required, while a
		// missing hole row is accepted.
		if(faces.length<FCS_ATTR_M2F+1){ //2
			if(DBGOUT) {
				System.err.println("geometry check: faces array does not contain 2 mandatory sub-arrays for counts and materials!");
			}
			return false;
		}
		for(int i: faces[FCS_ATTR_CNT]){ //0
			// Only the value zero is rejected, and the first zero ends the scan.
			if(i==0) {
				if(DBGOUT) {
					System.err.println("geometry check: face counts array must not contain value zero");
				}
				return false;
			}
		}
		return true;
	}

	// check if indices and attributes match up
	// the sum of the face counts must equal the number of vertex indices
	static private boolean checkIndexRanges(IC3DGeometryContainer g){
		// The sum of all face counts is the expected length of index row 0, e.g. counts {3,4}
		// expect 7 vertex indices.
		int nidxexp=0;
        for(int f=0;f<g.getFaces()[FCS_ATTR_CNT].length;f++){
			nidxexp+=g.getFaces()[FCS_ATTR_CNT][f];
		}
		if(nidxexp!=g.getIndices()[IDX_ATTR_VTX].length){
			if(DBGOUT) {
				System.err.println("geometry check: number of indices mismatch! nr. face indices: "+ nidxexp +
				", nr. actual indices: " + g.getIndices()[IDX_ATTR_VTX].length);
			}
			return false;
		}
		// Positions are packed xyz triples, so a 12-float array gives 4 vertices and valid indices
		// 0 to 3.
		final int nvtx = g.getVertexAttr()[VTX_ATTR_VTX].length/3;
		// vbpos is where face f starts in the flat index row; it advances by each face's count, so
		// counts {3,4} read indices 0-2, then 3-6.
		int vbpos=0;
		boolean fail=false;
        for(int f=0;f<g.getFaces()[FCS_ATTR_CNT].length;f++){
			final int nfidx = g.getFaces()[FCS_ATTR_CNT][f];
			for(int i=vbpos;i<vbpos+nfidx;i++){
				final int fidx=g.getIndices()[IDX_ATTR_VTX][i];
				if(fidx<0||fidx>=nvtx){
					// Every out-of-range index is reported before returning false, rather than
					// stopping at the first.
					fail=true;
					if(DBGOUT) {
						System.err.println("geometry check: face index out of range! faceIdx: " + f + ", index: " + fidx);
					}
				}
			}
			vbpos+=nfidx;
		}
		return !fail;
	}

	static private boolean checkHoles(IC3DGeometryContainer g){
		final int faces[][]=g.getFaces();
		// No hole row, or a null hole row, means the geometry has no holes and passes.
		if(faces.length>FCS_ATTR_HLS){ //all good
			if(faces[FCS_ATTR_HLS]==null){//but never mind
				return true;
			}
		}else{
			return true;//still ok
		}
        final int nfaces = faces[FCS_ATTR_CNT].length;
		for(int i: faces[FCS_ATTR_HLS]){ //2
			// -1 is accepted as an entry that names no face; any other negative value fails.
			if(i==-1){
				continue;
			}
			if(i<0){
				if(DBGOUT) {
					System.err.println("geometry check: hole index " + i + " invalid!" );
				}
				return false;
			}
			// Hole entries are face numbers bounded by the length of the count row, so with 5
			// faces only 0 to 4 pass.
			if(i>=nfaces){
				if(DBGOUT) {
					System.err.println("geometry check: hole index " + i + " invalid! Number of faces: " + nfaces );
				}
				return false;
			}
		}
		return true;
	}

	/** check if vertex indices have unique texture coordinates.
	 * @return true if ok */
	@SuppressWarnings("unused")
    static public boolean checkTexCoordUniqueness(IC3DGeometryContainer g){
		// Only the UV0 index row is tested; a container without UV index rows passes.
		if(g.getIndices().length<IDX_ATTR_UV0+1) return true; // has no texture coords
		final SortedIntSet ssi = new SortedIntSet();
		boolean result=true;
		for(int i=0;i<g.getIndices()[IDX_ATTR_UV0].length;i++){
			final int txcIdx = g.getIndices()[IDX_ATTR_UV0][i];
			// Every repeat is reported, not just the first; e.g. UV indices {0,1,1} report
			// position 2.
			if(ssi.contains(txcIdx)){
                if(DBGOUT){
					System.err.println("geometry check: TexCoord index not unique! idx: "+i+" txcIdx: "+txcIdx);
				}
                result=false;
			}
			ssi.add(txcIdx);
		}
		return result;
	}


	/**
	 * Builds the text by concatenation: face counts, the material mapping if row 1 exists, vertex
	 * and UV index rows, then xyz positions and uv pairs if present.
	 */
	static public String toDBGString(IC3DGeometryContainer g){
        String str="CEGeometry{\n";

		//************* FACES

        int s[]=g.getFaces()[FCS_ATTR_CNT]; //0
		// s[0] is read before the loop, so the count row must not be empty; the same holds for the
		// index rows below.
		str+="  face counts [ "+s.length+" ]:  "+s[0];
		for(int i=1;i<s.length;i++){
            str+=", "+s[i];
        }
        str+="\n\n";

		if(g.getFaces().length>FCS_ATTR_M2F){ //1
			final int m2f[] = g.getFaces()[FCS_ATTR_M2F]; //1
			str+="  materials [ "+m2f.length+":="+ g.getMaterials().length +" ]:\n";
            for(int i=0;i<m2f.length;i++){
				str+="    "+m2f[i]+" := "+g.getMaterials()[i].getWSTexturePath()+"\n";
			}
			str+="\n";
        }

		// **************IDXS

		final int vi[] = g.getIndices()[IDX_ATTR_VTX]; //0
		str+="  vertex indices [ "+vi.length+" ]:  "+vi[0];
		for(int i=1;i<vi.length;i++){
			str+=", "+vi[i];
		}
		str+="\n\n";

        if(g.getIndices().length>IDX_ATTR_UV0){ //1
			final int ti[] = g.getIndices()[IDX_ATTR_UV0]; //1
			str+="      uv indices [ "+ti.length+" ]:  "+ti[0];
			for(int i=1;i<ti.length;i++){
				str+=", "+ti[i];
			}
			str+="\n\n";
		}

		// **************VERTEX DATA

		final float vd[] = g.getVertexAttr()[VTX_ATTR_VTX]; //0
		str+="  vertices [ "+vd.length+" ]:\n";
		// Prints vd.length/3 triples, so a trailing partial triple is not printed.
		for(int i=0;i<vd.length/3;i++){
			str+="    ( "+vd[3*i]+", "+vd[3*i+1]+", "+vd[3*i+2]+" )\n";
		}

		if(g.getVertexAttr().length>VTX_ATTR_UV0){ //1
			str+="\n";
			final float td[] = g.getVertexAttr()[VTX_ATTR_UV0]; //1
			str+="  UVs [ "+td.length+" ]:\n";
			// UVs are pairs, so td.length/2 rows are printed.
			for(int i=0;i<td.length/2;i++){
				str+="    ( "+td[2*i]+", "+td[2*i+1]+" )\n";
			}
		}

		str+="}\n";
		return str;

	}

}
