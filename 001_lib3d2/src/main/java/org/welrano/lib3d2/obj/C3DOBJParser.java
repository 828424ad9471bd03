/*
 * Reads Wavefront OBJ text line by line into a C3DMesh, choosing the mesh call from each line's
 * first token. It adds vertices, texture coordinates, normals, faces, lines, points, groups and
 * material settings; the current material is kept across lines and reapplied to each new group.
 * parseMTLTextures then reads the material library the mesh names and maps each material to its
 * diffuse texture file.
 */
package org.welrano.lib3d2.obj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.welrano.io.IOUtilities;
import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.util.TextUtilities;

public final class C3DOBJParser {
	
	private static final boolean DBG = false;
	
	/**
	 * Splits an index group on slashes; an empty component becomes 0, so 0 marks an absent vertex,
	 * texture or normal index.
	 */
	private static int[] parseIdxs(String s) {
		String tokens[] = TextUtilities.split(s, '/');
		int idxs[] = new int[tokens.length]; 
		for(int i=0; i<idxs.length; ++i)
			idxs[i] = (tokens[i].length()==0) ? 0 : Integer.parseInt(tokens[i]);
		return idxs;
	}
	
	/**
	 * Parses a Wavefront OBJ stream into a mesh.
	 */
	public static C3DMesh parse(String name, BufferedReader in) throws IOException {
		
		String line;
		String materialNow = null;
		C3DMesh mesh = new C3DMesh(name);
		
		while(true) {
			
			line = in.readLine();
			if(line == null)
				break;
			
			// join continuation lines ending with a backslash (trailing blanks allowed; none at EOF)
			while(line.trim().endsWith("\\")) {
				line = line.trim();
				// Loops so several continued lines chain; at end of input an empty string is
				// appended instead of "null".
				line = line.substring(0, line.length()-1) + " " + Objects.toString(in.readLine(), "");
			}
			
			// tokens
			String tokens[] = TextUtilities.tokens(line);
			
			// Lines with one token, such as a bare "g", are skipped as well.
			if(tokens.length < 2) // empty
				continue;
			if(tokens[0].startsWith("#")) // comment
				continue;
			if(tokens[0].startsWith("$")) // comment
				continue;
			
			// new vertex
			if(tokens[0].equals("v")) {
				// x is required; missing y or z become 0, and a malformed number throws out of
				// parse.
				mesh.addVertex(
					Float.parseFloat(tokens[1]),
					tokens.length > 2 ? Float.parseFloat(tokens[2]) : 0,
					tokens.length > 3 ? Float.parseFloat(tokens[3]) : 0);
			}
			
			// new texture
			else if(tokens[0].equals("vt")) {
				float uvw[] = {0, 0, 0 };
				int dim = 0;
				// dim counts the values given, e.g. "vt 0.5 0.25" gives (0.5, 0.25, 0) with dim 2;
				// it is at least 1, since short lines were skipped.
				if(tokens.length > 1) { dim = 1; uvw[0] = Float.parseFloat(tokens[1]); }
				if(tokens.length > 2) { dim = 2; uvw[1] = Float.parseFloat(tokens[2]); }
				if(tokens.length > 3) { dim = 3; uvw[2] = Float.parseFloat(tokens[3]); }
				
				mesh.addTexture(uvw[0], uvw[1], uvw[2], dim);
			}
			
			// new normal
			else if(tokens[0].equals("vn")) {
				// Needs at least two components; "vn 1" fails on tokens[2].
				mesh.addNormal(
					Float.parseFloat(tokens[1]),
					Float.parseFloat(tokens[2]),
					tokens.length > 3 ? Float.parseFloat(tokens[3]) : 0);
			}
			
			// new face
			else if(tokens[0].equals("f")) {
				int fId = mesh.newFace(); // face Id
				// Stops at an inline comment, so "f 1/1 2/2 3/3 # tri" adds three index groups.
				for(int i=1; i<tokens.length && !tokens[i].startsWith("#"); ++i)
					mesh.addFaceIndexes(fId, parseIdxs(tokens[i]));
			}
			
			// new line
			else if(tokens[0].equals("l")) {
				int fId = mesh.newLine();
				for(int i=1; i<tokens.length && !tokens[i].startsWith("#"); ++i)
					mesh.addLineIndexes(fId, parseIdxs(tokens[i]));
			}
			
			// new group
			else if(tokens[0].equals("g")) {
				// The name joins all remaining tokens, and the material last set by usemtl,
				// possibly null, is applied to the new group.
				mesh.group(TextUtilities.cat(tokens, 1, ' ').trim());
				mesh.setMaterial(materialNow);
			}
			
			// new points
			else if(tokens[0].equals("p")) {
				// Unlike faces, points do not stop at an inline comment, and each token must be a
				// plain integer.
				for(int i=1; i<tokens.length; ++i)
					mesh.addPointIndex(Integer.parseInt(tokens[i]));
			}

			//MTL
			
			// material library
			else if(tokens[0].equals("mtllib")) {
				mesh.setMaterialLibrary(tokens[1]);
			}
			
			// use material id
			else if(tokens[0].equals("usemtl")) {
				materialNow = tokens[1];
				mesh.setMaterial(materialNow);
			}
			
			else if(tokens[0].equals("s")) { // smoothing?
				; // silently ignore
			}
			else if(tokens[0].equals("o")) { // object id?
				; // silently ignore
			}
			
			// unknown command
			else {
				// Unknown commands are reported on stderr and parsing continues.
				System.err.println("unknown command: <"+line+">");
			}
		}
		
		return mesh;
	}
	
	/**
	 * Resolves the library next to the OBJ file and looks only at two-token lines, matching
	 * keywords case-insensitively. The first map_Kd after a newmtl is recorded and the material is
	 * then cleared, so later map_Kd lines count only after another newmtl. Any error empties the
	 * map, so the result is all or nothing; a mesh with no library gives an empty map.
	 */
	public static Map<String, String> parseMTLTextures(File from, C3DMesh mesh) {
		Map<String, String> tex2material = new TreeMap<String, String>();
		if(mesh.getMaterialLibrary() != null) {
			BufferedReader in = null;
			try {
				String path = from.getParent();
				path = (path != null) ? (path+"/") : "";
				in = new BufferedReader(new FileReader(path+mesh.getMaterialLibrary()));
				
				String lastMtl = null;
				String line;
				while((line = in.readLine()) != null) {
					String s[] = TextUtilities.tokens(line.trim());
					/*
					* newmtl moon
					* map_Ka ...moon.jpg
					* map_Kd ...moon.jpg
					* Ka 1.000000 1.000000 1.000000
					* Kd 1.000000 1.000000 1.000000
					* Ks 0.000000 0.000000 0.000000
					* Tf 1.000000 1.000000 1.000000
					*/
					if(s.length != 2)
						continue;
					if(s[0].toLowerCase().equals("newmtl")) {
						if(DBG) System.out.println("Found material: " + s[1]);
						lastMtl = s[1];
					}
					else if(lastMtl != null && s[0].toLowerCase().equals("map_kd")) {
						if(DBG) System.out.println("Found texture: " + lastMtl + "/" + s[1]);
						tex2material.put(lastMtl, s[1]);
						lastMtl = null;
					}
				}				
				
			} catch(Throwable t) {
				t.printStackTrace();
				tex2material.clear();
			} finally {
				IOUtilities.closeWithoutException(in);
			}
		}
		return tex2material;
	}
	
}
