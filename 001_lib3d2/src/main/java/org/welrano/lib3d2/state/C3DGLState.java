/*
 * Captures and reports a snapshot of OpenGL 4 context state through JOGL. An instance reads every
 * StateVariable into typed arrays; a snapshot can then be printed, filtered by name with a regular
 * expression, or compared against another snapshot. A static initializer runs once and uses
 * reflection over the GL4 constants to build two tables: a value-to-name table used to print
 * symbolic values, and LOCATION, which holds the query enums in the same order as
 * StateVariable.valuesro(). The nested TextureState and ClientState classes take separate one-shot
 * snapshots of per-unit texture bindings and per-index vertex attribute arrays. Every query
 * assumes a GL context is current on the calling thread.
 */
package org.welrano.lib3d2.state;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.collections.SortedIntMap;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;

/**
 * Each instance keeps one Value per StateVariable, at the same index as the variable in valuesro()
 * and as its enum in LOCATION.
 */
public class C3DGLState
{
	
	/**
	 * Builds a text summary of the textures bound on every texture unit, plus which unit was
	 * active when the summary was built.
	 */
	public static class TextureState
	{
		/**
		 * Parallel to TARGETSTRINGS: entry j here is printed with label j there, so both arrays
		 * must keep the same order and length.
		 */
		private static int[] TARGETS = new int[]
		{
			GL4.GL_TEXTURE_BINDING_1D,
			GL4.GL_TEXTURE_BINDING_1D_ARRAY,
			GL4.GL_TEXTURE_BINDING_2D,
			GL4.GL_TEXTURE_BINDING_2D_ARRAY,
			GL4.GL_TEXTURE_BINDING_2D_MULTISAMPLE,
			GL4.GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY,
			GL4.GL_TEXTURE_BINDING_3D,
			GL4.GL_TEXTURE_BINDING_BUFFER,
			GL4.GL_TEXTURE_BINDING_CUBE_MAP,
			GL4.GL_TEXTURE_BINDING_RECTANGLE
		};

		private static String[] TARGETSTRINGS = new String[]
		{
			"TEXTURE_BINDING_1D",
			"TEXTURE_BINDING_1D_ARRAY",
			"TEXTURE_BINDING_2D",
			"TEXTURE_BINDING_2D_ARRAY",
			"TEXTURE_BINDING_2D_MULTISAMPLE",
			"TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY",
			"TEXTURE_BINDING_3D",
			"TEXTURE_BINDING_BUFFER",
			"TEXTURE_BINDING_CUBE_MAP",
			"TEXTURE_BINDING_RECTANGLE"
		};

		/**
		 * One entry per texture unit; an entry stays null when no target on that unit has a
		 * non-zero binding.
		 */
		private String[] bindings;
		private String activeUnit;
		public TextureState(GL4 gl)
		{
			int maxUnits = getInt(gl, GL4.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
			bindings = new String[maxUnits];
			int origActive = getInt(gl, GL4.GL_ACTIVE_TEXTURE);
			// The enum is turned into a unit index, so GL_TEXTURE0 + 3 prints as "Active Unit: 3".
			activeUnit = "Active Unit: " + (origActive-GL4.GL_TEXTURE0);
			for (int i=0;i<maxUnits;i++)
			{
				// The binding queries report only for the active unit, so each unit is made active
				// in turn before it is read.
				gl.glActiveTexture(GL4.GL_TEXTURE0+i);
				StringBuilder builder = new StringBuilder();
				boolean first = true;
				
				for (int j=0;j<TARGETS.length;j++)
				{
					int ret = getInt(gl, TARGETS[j]);
					// A binding of zero means no texture object is bound, so it is left out. For
					// example, unit 2 with texture 5 on the 2D target yields "Unit 2:
					// TEXTURE_BINDING_2D=5 ".
					if (ret != 0)
					{
						if (first)
						{
							builder.append("Unit " + i + ": ");
							first = false;
						}
						builder.append(TARGETSTRINGS[j] + '=' + ret + ' ');
					}
				}
				if (first == false)
					bindings[i] = builder.toString();
			}
			// Puts back the unit that was active on entry, because the loop above leaves the last
			// unit active.
			gl.glActiveTexture(origActive);
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(activeUnit + '\n');
			for (String string : bindings)
				if (string != null)
					sb.append(string + '\n');
			return sb.toString();
		}
		
	}
	
    /**
     * Snapshot of every generic vertex attribute array, one VPointer per index up to
     * GL_MAX_VERTEX_ATTRIBS.
     */
    public static class ClientState
	{
		/**
		 * Holds one array's settings. The pointer field is set to -1 and is never queried or
		 * printed.
		 */
		public static class Pointer
		{
			protected final String name;
			protected boolean enabled;
			protected int binding;
			protected int size;
			protected int stride;
			protected int type;
			protected long pointer;

			Pointer(String name)
			{
				this.name = name;
			}

			/**
			 * Reads each setting with a global query. Passing -1 as stateVar3 skips the size query
			 * and stores -1 instead.
			 */
			Pointer(GL4 gl, String name, int stateVar1, int stateVar2, int stateVar3, int stateVar4, int stateVar5, int stateVar6)
			{
				this(name);
				this.enabled = getEnabled(gl, stateVar1);
				this.binding = getInt(gl, stateVar2);
				this.size = stateVar3 == -1 ? -1 : getInt(gl, stateVar3);
				this.stride = getInt(gl, stateVar4);
				this.type = getInt(gl, stateVar5);
				this.pointer = -1;
			}

			@Override
			public String toString()
			{
				// Tab-separated columns in the order name, enabled, binding, size, stride, type.
				return name + "\t" + enabled + "\t" + binding + "\t" + size + "\t" + stride + "\t" + type + "\t";
			}
		}
		
		/**
		 * Reads the settings of attribute index through glGetVertexAttribiv. The enabled flag is
		 * any non-zero result.
		 */
		public static class VPointer extends Pointer
		{
			VPointer(GL4 gl, String name, int index)
			{
				super(name);
				this.enabled = C3DGLState.getAttr(gl, index, GL4.GL_VERTEX_ATTRIB_ARRAY_ENABLED) != 0;
				this.binding = C3DGLState.getAttr(gl, index, GL4.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING);
				this.size = C3DGLState.getAttr(gl, index, GL4.GL_VERTEX_ATTRIB_ARRAY_SIZE);
				this.stride = C3DGLState.getAttr(gl, index, GL4.GL_VERTEX_ATTRIB_ARRAY_STRIDE);
				this.type = C3DGLState.getAttr(gl, index, GL4.GL_VERTEX_ATTRIB_ARRAY_TYPE);
				this.pointer = -1;
			}
		}
		

		/**
		 * Indexed by attribute number, so entry i describes attribute i.
		 */
		private final VPointer[] vatters;
		
		
		
		public ClientState(GL4 gl)
		{
			int numVatters = C3DGLState.getInt(gl, GL4.GL_MAX_VERTEX_ATTRIBS);
			vatters = new VPointer[numVatters];
		
			for (int i=0;i<numVatters;i++)
				vatters[i] = new VPointer(gl, "VAttr" + i, i);
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			for (VPointer ptr : vatters)
				sb.append(ptr).append('\n');
			return sb.toString();
		}
	}
	
	/**
	 * GL query enum for each StateVariable, filled by parseArray in valuesro() order. If the
	 * static block fails, the remaining entries stay 0.
	 */
	private static final int[] LOCATION = new int[StateVariable.valuesro().length];
	/**
	 * Maps a GL constant value to its field name. When several GL_ fields share one value, their
	 * names are joined, for example "GL_X or GL_Y". The join order follows Class.getFields, which
	 * is unspecified.
	 */
	private static final SortedIntMap<String> ID2NAME = new SortedIntMap<String>();
	static
	{
		
		try 
		{
			for (Field field : GL4.class.getFields())
			{
				if (field.getName().startsWith("GL_"))
				{
					// Static fields need no instance, hence the null receiver. Any numeric field
					// type is narrowed to int here.
					int value = ((Number)field.get(null)).intValue();
					if (ID2NAME.containsKey(value))
						ID2NAME.put(value, ID2NAME.get(value) + " or " + field.getName());
					else
						ID2NAME.put(value, field.getName());
				}
			}
			// Must run after ID2NAME is built, and in the same class initialization, so LOCATION
			// is ready before any instance calls grab.
			parseArray(StateVariable.valuesro(), LOCATION);
		} catch (Throwable ex)
		{
			// Any exception stops the rest of the setup; it is only printed, so the class still
			// loads with partly filled tables.
			ex.printStackTrace();
		}
	}
	
	/**
	 * These helpers read one value through a one-element array, since the JOGL getters write into
	 * an array at an offset.
	 */
	static boolean getEnabled(GL4 gl, int name)
    {
		return gl.glIsEnabled(name);
    }

	static boolean getBoolean(GL4 gl, int name)
    {
		byte[] val = new byte[1];
		gl.glGetBooleanv(name, val, 0);
		return (val[0] != 0);
    }

	static int getInt(GL4 gl, int name)
    {
		int[] val = new int[1];
		gl.glGetIntegerv(name, val, 0);
		return val[0];
    }

	static long getLong(GL4 gl, int name)
    {
		long[] val = new long[1];
		gl.glGetInteger64v(name, val, 0);
		return val[0];
    }
	
	static float getFloat(GL4 gl, int name)
    {
		float[] val = new float[1];
		gl.glGetFloatv(name, val, 0);
		return val[0];
    }

	static double getDouble(GL4 gl, int name)
    {
		double[] val = new double[1];
		gl.glGetDoublev(name, val, 0);
		return val[0];
    }
	
	static int getAttr(GL4 gl, int index, int name)
    {
		int[] val = new int[1];
		gl.glGetVertexAttribiv(index, name, val, 0);
		return val[0];
    }
	
	/**
	 * Looks up each enum constant's name as a public GL4 field and stores that field's value at
	 * the same index. This works only while every constant name exactly matches a GL4 field.
	 */
	private static void parseArray(StateVariable[] stateVars, int[] array) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException
	{
		for (int i=0;i<stateVars.length;i++)
		{
			StateVariable stateVar = stateVars[i];
			Field field = GL4.class.getField(stateVar.name());
			array[i] = ((Number)field.get(null)).intValue();
		}
	}
	

	/**
	 * Constant names double as GL4 field names for the reflective lookup. The order of the
	 * constants fixes the indices used by LOCATION and by every instance's values array.
	 */
	public enum StateVariable
	{
		GL_ACTIVE_TEXTURE(Type.Symb, 1),
		GL_ARRAY_BUFFER_BINDING(Type.Int, 1),
		GL_BLEND(Type.Bool, 1),
		GL_BLEND_COLOR(Type.Float, 4),
		GL_BLEND_DST_ALPHA(Type.Symb, 1),
		GL_BLEND_DST_RGB(Type.Symb, 1),
		GL_BLEND_EQUATION_RGB(Type.Symb, 1),
		GL_BLEND_EQUATION_ALPHA(Type.Symb, 1),
		GL_BLEND_SRC_ALPHA(Type.Symb, 1),
		GL_BLEND_SRC_RGB(Type.Symb, 1),
		GL_COLOR_CLEAR_VALUE(Type.Float, 4),
		GL_COLOR_LOGIC_OP(Type.Bool, 1),
		GL_COLOR_WRITEMASK(Type.Bool, 4),
		GL_CONTEXT_FLAGS(Type.Int, 1),
		GL_CULL_FACE(Type.Bool, 1),
		GL_CULL_FACE_MODE(Type.Int, 1),
		GL_CURRENT_PROGRAM(Type.Int, 1),
		GL_DEPTH_CLEAR_VALUE(Type.Float, 1),
		GL_DEPTH_FUNC(Type.Symb, 1),
		GL_DEPTH_RANGE(Type.Float, 2),
		GL_DEPTH_TEST(Type.Bool, 1),
		GL_DEPTH_WRITEMASK(Type.Bool, 1),
		GL_DITHER(Type.Bool, 1),
		GL_DOUBLEBUFFER(Type.Bool, 1),
		GL_DRAW_BUFFER(Type.Symb, 1),
		GL_DRAW_FRAMEBUFFER_BINDING(Type.Int, 1),
		GL_READ_FRAMEBUFFER_BINDING(Type.Int, 1),
		GL_ELEMENT_ARRAY_BUFFER_BINDING(Type.Int, 1),
		GL_LINE_SMOOTH(Type.Bool, 1),
		GL_LINE_SMOOTH_HINT(Type.Symb, 1),
		GL_LINE_WIDTH(Type.Float, 1),
		GL_MAJOR_VERSION(Type.Int, 1),
		GL_MAX_3D_TEXTURE_SIZE(Type.Int, 1),
		GL_MAX_ARRAY_TEXTURE_LAYERS(Type.Int, 1),
		GL_MAX_CLIP_DISTANCES(Type.Int, 1),
		GL_MAX_COLOR_TEXTURE_SAMPLES(Type.Int, 1),
		GL_MAX_COMBINED_FRAGMENT_UNIFORM_COMPONENTS(Type.Int, 1),
		GL_MAX_COMBINED_GEOMETRY_UNIFORM_COMPONENTS(Type.Int, 1),
		GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS(Type.Int, 1),
		GL_MAX_COMBINED_UNIFORM_BLOCKS(Type.Int, 1),
		GL_MAX_COMBINED_VERTEX_UNIFORM_COMPONENTS(Type.Int, 1),
		GL_MAX_CUBE_MAP_TEXTURE_SIZE(Type.Int, 1),
		GL_MAX_DRAW_BUFFERS(Type.Int, 1),
		GL_MAX_ELEMENTS_INDICES(Type.Int, 1),
		GL_MAX_ELEMENTS_VERTICES(Type.Int, 1),
		GL_MAX_FRAGMENT_INPUT_COMPONENTS(Type.Int, 1),
		GL_MAX_FRAGMENT_UNIFORM_COMPONENTS(Type.Int, 1),
		GL_MAX_FRAGMENT_UNIFORM_VECTORS(Type.Int, 1),
		GL_MAX_FRAGMENT_UNIFORM_BLOCKS(Type.Int, 1),
		/**
		 * Entries flagged true are neither allocated nor queried on macOS, so they print
		 * "(unknown)" there.
		 */
		GL_MAX_FRAMEBUFFER_WIDTH(Type.Int, 1, true),
		GL_MAX_FRAMEBUFFER_HEIGHT(Type.Int, 1, true),
		GL_MAX_FRAMEBUFFER_LAYERS(Type.Int, 1, true),
		GL_MAX_FRAMEBUFFER_SAMPLES(Type.Int, 1, true),
		GL_MAX_GEOMETRY_INPUT_COMPONENTS(Type.Int, 1),
		GL_MAX_GEOMETRY_OUTPUT_COMPONENTS(Type.Int, 1),
		GL_MAX_GEOMETRY_TEXTURE_IMAGE_UNITS(Type.Int, 1),
		GL_MAX_GEOMETRY_UNIFORM_BLOCKS(Type.Int, 1),
		GL_MAX_GEOMETRY_UNIFORM_COMPONENTS(Type.Int, 1),
		GL_MAX_INTEGER_SAMPLES(Type.Int, 1),
		GL_MAX_RECTANGLE_TEXTURE_SIZE(Type.Int, 1),
		GL_MAX_RENDERBUFFER_SIZE(Type.Int, 1),
		GL_MAX_TEXTURE_BUFFER_SIZE(Type.Int, 1),
		GL_MAX_TEXTURE_IMAGE_UNITS(Type.Int, 1),
		GL_MAX_TEXTURE_SIZE(Type.Int, 1),
		GL_MAX_UNIFORM_BUFFER_BINDINGS(Type.Int, 1),
		GL_MAX_UNIFORM_BLOCK_SIZE(Type.Int, 1),
		GL_MAX_UNIFORM_LOCATIONS(Type.Int, 1, true),
		GL_MAX_VARYING_COMPONENTS(Type.Int, 1, true),
		GL_MAX_VARYING_VECTORS(Type.Int, 1, true),
		GL_MAX_VARYING_FLOATS(Type.Int, 1, true),
		GL_MAX_VERTEX_ATTRIBS(Type.Int, 1),
		GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS(Type.Int, 1),
		GL_MAX_VERTEX_UNIFORM_COMPONENTS(Type.Int, 1),
		GL_MAX_VERTEX_UNIFORM_VECTORS(Type.Int, 1),
		GL_MAX_VERTEX_OUTPUT_COMPONENTS(Type.Int, 1),
		GL_MAX_VERTEX_UNIFORM_BLOCKS(Type.Int, 1),
		GL_MAX_VIEWPORT_DIMS(Type.Int, 2),
		GL_MAX_VIEWPORTS(Type.Int, 1),
		GL_MINOR_VERSION(Type.Int, 1),
		GL_PROGRAM_POINT_SIZE(Type.Bool, 1),
		GL_POINT_SIZE(Type.Float, 1),
		GL_POINT_SIZE_GRANULARITY(Type.Float, 1),
		GL_POINT_SIZE_RANGE(Type.Float, 2),
		GL_POLYGON_OFFSET_FACTOR(Type.Float, 1),
		GL_POLYGON_OFFSET_UNITS(Type.Float, 1),
		GL_POLYGON_OFFSET_FILL(Type.Bool, 1),
		GL_POLYGON_OFFSET_LINE(Type.Bool, 1),
		GL_POLYGON_OFFSET_POINT(Type.Bool, 1),
		GL_POLYGON_SMOOTH(Type.Bool, 1),
		GL_POLYGON_SMOOTH_HINT(Type.Symb, 1),
		GL_READ_BUFFER(Type.Int, 1),
		GL_RENDERBUFFER_BINDING(Type.Int, 1),
		GL_SMOOTH_LINE_WIDTH_RANGE(Type.Float, 2),
		GL_SMOOTH_LINE_WIDTH_GRANULARITY(Type.Float, 1),
		GL_STEREO(Type.Bool, 1),
		GL_TEXTURE_BINDING_1D(Type.Int, 1),
		GL_TEXTURE_BINDING_1D_ARRAY(Type.Int, 1),
		GL_TEXTURE_BINDING_2D(Type.Int, 1),
		GL_TEXTURE_BINDING_2D_ARRAY(Type.Int, 1),
		GL_TEXTURE_BINDING_2D_MULTISAMPLE(Type.Int, 1),
		GL_TEXTURE_BINDING_2D_MULTISAMPLE_ARRAY(Type.Int, 1),
		GL_TEXTURE_BINDING_3D(Type.Int, 1),
		GL_TEXTURE_BINDING_BUFFER(Type.Int, 1),
		GL_TEXTURE_BINDING_CUBE_MAP(Type.Int, 1),
		GL_TEXTURE_BINDING_RECTANGLE(Type.Int, 1),
		GL_UNIFORM_BUFFER_BINDING(Type.Int, 1),
		GL_VERTEX_ARRAY_BINDING(Type.Int, 1),
		GL_MAX_VERTEX_ATTRIB_RELATIVE_OFFSET(Type.Int, 1, true),
		GL_MAX_VERTEX_ATTRIB_BINDINGS(Type.Int, 1, true),
		GL_VIEWPORT(Type.Int, 4),
		GL_MAX_ELEMENT_INDEX(Type.Int, 1, true);
		
		
		protected static enum Type 
		{
			Bool,
			Int,
			Float,
			Double,
			Symb
		};
		
		Type type;
		/**
		 * Number of values the query writes; it must be at least what the GL returns for that
		 * name, for example 4 for GL_VIEWPORT.
		 */
		int numComponents;
		boolean disabledOnOSX;

		StateVariable(Type type, int numComponents)
		{
			this(type, numComponents, false);
		}
		
		StateVariable(Type type, int numComponents, boolean disabledOnOSX)
		{
			this.type = type;
			this.numComponents = numComponents;
			this.disabledOnOSX = disabledOnOSX;
		}
		
		/**
		 * Holds exactly one non-null array, chosen by the variable's Type. It holds none when the
		 * variable is skipped on macOS.
		 */
		public static class Value
		{
			private byte bools[];
			private int ints[];
			private int symbs[];
			private float floats[];
			private double doubles[];
			
			/**
			 * Two Values are equal when all five arrays match element by element; arrays that are
			 * null on both sides count as equal.
			 */
			public boolean equals(Value other)
			{
				if (	Arrays.equals(bools, other.bools) &&
						Arrays.equals(ints, other.ints) &&
						Arrays.equals(symbs, other.symbs) &&
						Arrays.equals(floats, other.floats) &&
						Arrays.equals(doubles, other.doubles)
					)
					return true;
				return false;
			}

			/**
			 * Prints the first non-null array. Symbolic values are printed as GL constant names
			 * rather than numbers.
			 */
			public String toString()
			{
				if (bools != null)
					return TextUtilities.toString(bools);
				if (ints != null)
					return TextUtilities.toString(ints);
				if (symbs != null)
					return TextUtilities.toString(expand(symbs));
				if (floats != null)
					return TextUtilities.toString(floats);
				if (doubles != null)
					return TextUtilities.toString(doubles);
				return "(unknown)";
			}
		}
		
		// cached copy of values() so the array is not cloned on every call
		private static StateVariable[] valuesro;
		/**
		 * Lazily caches values() so callers share one array instead of cloning it on each call.
		 * Callers must not modify it, because every index-based table depends on its order.
		 */
		public static final StateVariable[] valuesro()
		{
			if (valuesro == null)
				valuesro = values();
			return valuesro;
		}
		
	}
	
	/**
	 * Unknown values come back as null names, because getName returns whatever ID2NAME holds for
	 * the value.
	 */
	private static String[] expand(int[] vals)
	{
		String[] res = new String[vals.length];
		for (int i=0;i<res.length;i++)
			res[i] = getName(vals[i]);
		return res;
	}

	private static String getName(int n)
    {
		return ID2NAME.get(n);
    }

	private StateVariable.Value[] values = new StateVariable.Value[StateVariable.valuesro().length];

	/**
	 * Only allocates storage, sized by numComponents and typed by Type. Nothing is read from GL
	 * until grab runs.
	 */
	public C3DGLState()
	{
        // Both i and j advance once per variable, so i always equals j and stays aligned with
        // valuesro() and LOCATION.
        for (int i=0, j=0;j<values.length;j++)
        {
        	StateVariable sVar = StateVariable.valuesro()[j];
        	values[i] = new StateVariable.Value();
        	
        	// Skipped variables keep a Value with no array, which grab then skips again.
        	if (Version.getOS() == Version.OS.MACOSX && sVar.disabledOnOSX)
        		i++;
        	else
        	{
			switch (sVar.type)
        	{
			case Bool:
				values[i].bools = new byte[sVar.numComponents];
				break;
			case Int:
				values[i].ints = new int[sVar.numComponents];
				break;
			case Float:
				values[i].floats = new float[sVar.numComponents];
				break;
			case Double:
				values[i].doubles = new double[sVar.numComponents];
				break;
			case Symb:
				values[i].symbs = new int[sVar.numComponents];
				break;
			}
        	i++;
        	}
        }
	}

	public C3DGLState(GL4 gl)
	{
		this();
		grab(gl);
	}
	
	/**
	 * Overwrites the arrays in place with the current GL values, so one instance can be grabbed
	 * repeatedly.
	 */
	public void grab(GL4 gl)
	{
        for (int i=0, j=0;j<values.length;j++)
        {
        	StateVariable sVar = StateVariable.valuesro()[j];
        	if (Version.getOS() == Version.OS.MACOSX && sVar.disabledOnOSX)
        		i++;
        	else
        	{

        		try
        		{
        			switch (sVar.type)
				{
				case Bool:
					// The enum comes from LOCATION at the same index, and the result is written
					// into the array that was allocated for this variable's Type.
					gl.glGetBooleanv(LOCATION[i], values[i].bools, 0);
					break;
				case Int:
					gl.glGetIntegerv(LOCATION[i], values[i].ints, 0);
					break;
				case Float:
					gl.glGetFloatv(LOCATION[i], values[i].floats, 0);
					break;
				case Double:
					gl.glGetDoublev(LOCATION[i], values[i].doubles, 0);
					break;
				case Symb:
					// Symbolic values are read as plain integers; only printing turns them into
					// names.
					gl.glGetIntegerv(LOCATION[i], values[i].symbs, 0);
					break;
				}
        		}
        		catch(GLException ex)
        		{
        			// A failed query is reported and the loop continues, so that entry keeps its
        			// previous contents, which are zeros right after construction.
        			System.out.println("Error: glGet failed on "+ sVar.name());
        		}
        		i++;
        	}
        }
	}
	
	/**
	 * Returns a line for each variable whose values differ, showing this snapshot's value on the
	 * left. The result is the empty string when nothing differs. The timestamp header is added
	 * only when there is at least one difference.
	 */
	public String compareTo(C3DGLState o)
	{
		StringBuilder sb = new StringBuilder();
        for (int i=0, j=0;j<values.length;j++)
        {
        	StateVariable sVar = StateVariable.valuesro()[j];
        	
        	if (values[i].equals(o.values[i]) == false)
        		sb.append("{"+sVar.name()+":" + values[i].toString() + " != " + o.values[i].toString() + "} \n");
        	i++;
        }
        if (sb.length() > 0)
    		sb.insert(0, "---- "+ new Date() + " ----\n");
        return sb.toString();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
        for (int i=0, j=0;j<values.length;j++)
        {
        	StateVariable sVar = StateVariable.valuesro()[j];
        	
    		sb.append("{"+sVar.name()+":" + values[i].toString() + "} \n");
        	i++;
        }
		// The timestamp header is always added, unlike in compareTo.
		sb.insert(0, "---- "+ new Date() + " ----\n");
        return sb.toString();
	}
	
	public String toString(String regexp)
	{
		StringBuilder sb = new StringBuilder();
		Pattern p = Pattern.compile(regexp);
        for (int i=0, j=0;j<values.length;j++)
        {
        	StateVariable sVar = StateVariable.valuesro()[j];
        	
        	// matches() needs the whole name to match, so "GL_MAX_.*" selects every limit, while
        	// "MAX" alone selects nothing. The header is still added even if nothing matches.
        	if (p.matcher(sVar.name()).matches())
        		sb.append("{"+sVar.name()+":" + values[i].toString() + "} \n");
        	i++;
        }
		sb.insert(0, "---- "+ new Date() + " ----\n");
        return sb.toString();
	}
	

}
