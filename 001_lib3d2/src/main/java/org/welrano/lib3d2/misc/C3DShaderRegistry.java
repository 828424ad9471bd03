/*
 * Loads GLSL shader and program definitions from the "glslShader" and "glslProgram" extension
 * points and caches them per render host, keyed by the host that
 * C3DRenderHostRegistry.getReferenceHostOf returns. A host's maps are built once, on its first
 * getGLSLProgram call, and every program is then compiled against that caller's GL before the
 * lookup is answered. disposeGLSLPrograms releases the programs and drops both maps, so the next
 * request loads and compiles them again. The two static weak maps are shared state, and the public
 * methods are synchronized on the class.
 */
package org.welrano.lib3d2.misc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.media.opengl.GL3;
import javax.media.opengl.GL4;

import org.welrano.collections.IdentityHashSet;
import org.welrano.io.IOUtilities;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DRenderHostRegistry;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.util.TextUtilities;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public final class C3DShaderRegistry {
	
	private static final boolean DBG = false;
	private static boolean DBG_LIST_DUMPED = false;
	private static boolean DBG_COMPILATION_TEST = false;

	/**
	 * Keeps shaders for each render host.
	 */
	private static final Map<IC3DRenderHost, Map<String, C3DGLSLShader>> render2shaders = new WeakHashMap<IC3DRenderHost, Map<String, C3DGLSLShader>>();
	
	/**
	 * Keeps programs for each render host.
	 */
	private static final Map<IC3DRenderHost, Map<String, C3DGLSLProgram>> render2programs = new WeakHashMap<IC3DRenderHost, Map<String, C3DGLSLProgram>>();
	
	/**
	 * Returns null when no program was registered under id; the compile step uses the GL of the
	 * host passed in, not of the reference host.
	 */
	public synchronized static C3DGLSLProgram getGLSLProgram(IC3DRenderHost rh, String id) {
		
		IC3DRenderHost rh0 = C3DRenderHostRegistry.getReferenceHostOf(rh);
		
		// Must be read before loadShaders, which inserts the entry and would make this check
		// always false.
		boolean justCreated = !render2programs.containsKey(rh0);
		loadShaders(rh0);
		if(DBG_COMPILATION_TEST || justCreated) {
			compile(rh0, rh.getGL());
			// Cleared so a debug compilation test runs only once, not on every lookup.
			DBG_COMPILATION_TEST = false;
		}	
		
		return render2programs.get(rh0).get(id);
	}
	
	/**
	 * Without a loaded entry for the reference host this does nothing; otherwise both maps are
	 * dropped after disposal, so a later lookup reloads and recompiles.
	 */
	public synchronized static void disposeGLSLPrograms(IC3DRenderHost rh, GL4 gl) {
		
		IC3DRenderHost rh0 = C3DRenderHostRegistry.getReferenceHostOf(rh);
		
		Map<String, C3DGLSLProgram> progs = render2programs.get(rh0);
		if(progs == null)
			return;
		
		for(C3DGLSLProgram p: progs.values()) {
			p.dispose(gl);
		}
		
		render2programs.remove(rh0);
		render2shaders.remove(rh0);
	}
	
	/**
	 * Opens filename as a path inside the bundle that contributed the element, with no path
	 * variable substitution; a null or empty filename yields null.
	 */
	private static InputStream getStream(IConfigurationElement e, String filename) throws InvalidRegistryObjectException, IOException {
		
		if(filename == null)
			return null;
		
		if(filename.length()==0)
			return null;
		
		return FileLocator.openStream( Platform.getBundle(e.getNamespaceIdentifier()), new Path(filename), false);
	}
	
	/**
	 * An unknown type string maps to -1; the assert only fires when assertions are enabled.
	 */
	private static int getShaderType(String t) {
		if("GL_VERTEX_SHADER".equals(t))
			return GL3.GL_VERTEX_SHADER;
		else if("GL_FRAGMENT_SHADER".equals(t))
			return GL3.GL_FRAGMENT_SHADER;
		else if("GL_GEOMETRY_SHADER".equals(t))
			return GL3.GL_GEOMETRY_SHADER;
		else
			assert false;
		return -1;
	}
	
	private static String getShaderTypeString(int t) {
		if(t==GL3.GL_VERTEX_SHADER)
			return "GL_VERTEX_SHADER";
		else if(t==GL3.GL_FRAGMENT_SHADER)
			return "GL_FRAGMENT_SHADER";
		else if(t==GL3.GL_GEOMETRY_SHADER)
			return "GL_GEOMETRY_SHADER";
		else
			assert false;
		return "unknown";
	}

	/**
	 * Runs only if the host has no programs yet, so existing shaders and programs are never
	 * replaced.
	 */
	private static void loadShaders(IC3DRenderHost rh) {
		// shaders not overwritten
		if(render2programs.containsKey(rh))
			return ;
		
		Map<String, C3DGLSLShader> shaders = new HashMap<String, C3DGLSLShader>();
		Map<String, C3DGLSLProgram> programs = new HashMap<String, C3DGLSLProgram>();
		
		// Without an extension registry, empty maps are stored, so every lookup for this host
		// returns null.
		if(Platform.getExtensionRegistry() != null) {
			
			Map<String, C3DGLSLShader> shaders2 = null;
			
			if(DBG) shaders2 = new TreeMap<String, C3DGLSLShader>();
			
			// create shader
			for(IConfigurationElement e: Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.ID, "glslShader")) {
				// Each element has its own try, so a broken shader is logged and skipped while the
				// rest still load.
				try {
					String id = e.getAttribute("id");
					String filename = e.getAttribute("filename");
					String defines = e.getAttribute("defines");
					int type = getShaderType(e.getAttribute("type"));
					String source;
					try(InputStream in =  getStream(e, filename)) {
						source = IOUtilities.readFullyString(in, StandardCharsets.UTF_8);
					}
					C3DGLSLShader s;
					shaders.put(id, s = new C3DGLSLShader(id, source, type, defines));
					if(shaders2 != null)
						shaders2.put(filename + "@" + id, s);
				} catch (Exception err) {
					Activator.getDefault().log.severeNoDialog("Error while creating gl shaders.", err);
				}
			}
			
			// create programs
			for(IConfigurationElement e: Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.ID, "glslProgram")) {
				try {
					String id = e.getAttribute("id");
					// Programs refer to shaders by id; a missing id adds null to the set unless
					// assertions are enabled.
					Set<C3DGLSLShader> usedShaders = new IdentityHashSet<>();
					for(IConfigurationElement s: e.getChildren("shader")) {
						C3DGLSLShader glShader = shaders.get(s.getAttribute("id"));
						assert glShader != null;
						usedShaders.add(glShader);
					}
					
					programs.put(id, new C3DGLSLProgram(id, usedShaders));
				} catch (Exception err) {
					Activator.getDefault().log.severeNoDialog("Error while creating gl programs.", err);
				}
			}
			
			if(shaders2 != null) {
				System.out.println("Shaders: ");
				for(Map.Entry<String, C3DGLSLShader> e: shaders2.entrySet()) {
					// The key was built as filename@id, so the part before the first @ is the
					// filename.
					String filename = e.getKey().split("@")[0];
					System.out.println(
							"\t" +
							TextUtilities.fillToSize(filename, 40) +
							TextUtilities.fillToSize(getShaderTypeString(e.getValue().getType()), 20) +
							TextUtilities.fillToSize(" (" + e.getValue().getDefines() + ")", 35) + 
							"-> " + e.getValue().getID());
					for(C3DGLSLProgram p: programs.values()) {
						if(p.hasShader(e.getValue()))
							System.out.println("\t\tused in " + p.getID());
					}
					
				}
				
				System.out.println("Programs: ");
				for(String name: new TreeSet<String>(programs.keySet())) {
					C3DGLSLProgram p = programs.get(name);
					System.out.println(
							"\t" + name);
					for(C3DGLSLShader s: p.getShaders()) {
						System.out.println("\t\tusing " + s.getID());
					}
				}
			}
		}
		
		// add objects to collection of all objects
		render2shaders.put(rh, shaders);
		// Stored even when empty, which marks the host as loaded for later calls.
		render2programs.put(rh, programs);
	}
	
	private static void compile(IC3DRenderHost host, GL4 gl) {
		if(DBG_COMPILATION_TEST)
			System.out.println("Compiling programs: ");
		Map<String, C3DGLSLProgram> programs = render2programs.get(host);
		// Visits programs in sorted id order, asking each for its GL name with the given GL.
		for(String name: new TreeSet<String>(programs.keySet())) {
			C3DGLSLProgram p = programs.get(name);
			int n = p.getGLName(gl);
			if(DBG_COMPILATION_TEST)
				System.out.println(
						"\t" + name + " -> " + n);
		}
	}
	
}
