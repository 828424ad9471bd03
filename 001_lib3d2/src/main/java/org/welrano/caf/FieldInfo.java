/*
 * Finds an object's AdaptableField properties by reflection and reads and writes them. scan walks
 * the class chain from the root class down and merges the annotated fields and methods that share
 * a name into one FieldInfo through add, then sorts the results by prefix. The adapter reads
 * through getValue, and it writes through convert, then setValue, then update. Reading prefers the
 * getter over the field, and writing prefers the setter over the field.
 */
package org.welrano.caf;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One {@link AdaptableField} property of an object: its getter and setter (or its field), the
 * merged values of their annotations, its flags, and the adapter inspectors read and write it
 * through.
 */
public class FieldInfo {

	private final Object object;
	private final String name;
	private String prefix = "";
	private String tooltip = "";
	private double min;
	private double max;
	private final Flags flags = new Flags();
	private Method getter;
	private Method setter;
	private Field field;

	/**
	 * Holds no value of its own, so each get reads the object again.
	 */
	private final AbstractAdapter<Object> adapter = new AbstractAdapter<Object>() {
		@Override
		public Object get() {
			return getValue();
		}

		/**
		 * Converts the value to the property's type (numbers to the width wanted, texts parsed),
		 * writes it and updates.
		 */
		@Override
		public void set(Object value) {
			setValue(convert(value, getType()));
			update();
		}
	};

	private FieldInfo(Object object, String name) {
		this.object = object;
		this.name = name;
	}

	/**
	 * The properties of object, from its class and superclasses, in the order of their prefixes
	 * (base class first, then declaration order, among equal prefixes).
	 */
	public static List<FieldInfo> scan(Object object) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Inserting at position 0 puts Object first and the object's own class last, so base-class
		// members are added first.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
			classes.add(0, c);
		Map<String, FieldInfo> infos = new LinkedHashMap<String, FieldInfo>();
		for (Class<?> c : classes) {
			List<AccessibleObject> members = new ArrayList<AccessibleObject>(List.of(c.getDeclaredFields()));
			members.addAll(List.of(c.getDeclaredMethods()));
			for (AccessibleObject member : members) {
				AdaptableField a = member.getAnnotation(AdaptableField.class);
				// Bridge methods are skipped so that a synthetic bridge does not take the place of
				// the method it forwards to.
				if (a != null && !(member instanceof Method && ((Method) member).isBridge()))
					infos.computeIfAbsent(a.name(), n -> new FieldInfo(object, n)).add(member, a);
			}
		}
		List<FieldInfo> result = new ArrayList<FieldInfo>(infos.values());
		// List.sort is stable, so properties with equal prefixes keep the order in which they were
		// first added.
		result.sort(Comparator.comparing(info -> info.prefix));
		return result;
	}

	private void add(AccessibleObject member, AdaptableField a) {
		member.setAccessible(true);
		if (member instanceof Field)
			field = (Field) member;
		else if (((Method) member).getParameterCount() == 0)
			getter = (Method) member;
		else
			setter = (Method) member;
		// The first non-empty prefix and tooltip are kept, and later members cannot replace them.
		if (prefix.isEmpty())
			prefix = a.prefix();
		if (tooltip.isEmpty())
			tooltip = a.tooltip();
		// With the default min 0 and max 0 no range is set, while min 0 and max 10 sets one. When
		// several members set a range, the last one wins.
		if (a.min() < a.max()) {
			min = a.min();
			max = a.max();
		}
		// Flags from the annotation get a null value, and values such as an image are supplied
		// later through set.
		for (Flags.Flag flag : a.flags())
			flags.set(flag, null);
	}

	public String getName() {
		return name;
	}

	public String getTooltip() {
		return tooltip;
	}

	/**
	 * The range of a numeric property; none when min is not below max.
	 */
	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public Class<?> getType() {
		// add always assigns at least one member, so one of these three is always present.
		return getter != null ? getter.getReturnType() : setter != null ? setter.getParameterTypes()[0] : field.getType();
	}

	public boolean isReadOnly() {
		// A property with only a getter, or with a final field, is read-only.
		return setter == null && (field == null || Modifier.isFinal(field.getModifiers()));
	}

	public Flags getFlags() {
		return flags;
	}

	public void set(Flags.Flag flag, Object value) {
		flags.set(flag, value);
	}

	public AbstractAdapter<Object> getAdapter() {
		return adapter;
	}

	public void update() {
		adapter.update();
	}

	private Object getValue() {
		try {
			// A property that has only a setter reads as null.
			return getter != null ? getter.invoke(object) : field != null ? field.get(object) : null;
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the getter reach the caller as they are if unchecked, and
			// wrapped in IllegalStateException otherwise.
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void setValue(Object value) {
		if (isReadOnly())
			throw new UnsupportedOperationException(name + " is read-only");
		try {
			if (setter != null)
				setter.invoke(object, value);
			else
				field.set(object, value);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException rethrow(Throwable t) {
		return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
	}

	private static Object convert(Object value, Class<?> type) {
		// Boolean.valueOf gives false for any text except "true" in any case. Texts for other
		// types are parsed as a double, e.g. "2.6" for an int property becomes 2.6 and then 3.
		if (value instanceof String && type != String.class) {
			String s = (String) value;
			if (type.isEnum())
				return enumConstant(type, s);
			if (type == boolean.class || type == Boolean.class)
				return Boolean.valueOf(s);
			value = Double.valueOf(s);
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == double.class || type == Double.class)
				return n.doubleValue();
			if (type == float.class || type == Float.class)
				return n.floatValue();
			// Math.round rounds halves up, e.g. 2.5 becomes 3 and -2.5 becomes -2.
			if (type == int.class || type == Integer.class)
				return (int) Math.round(n.doubleValue());
			if (type == long.class || type == Long.class)
				return Math.round(n.doubleValue());
			if (type == short.class || type == Short.class)
				return (short) Math.round(n.doubleValue());
		}
		// Values not matched above pass through unchanged to the setter or field.
		return value;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumConstant(Class<?> type, String name) {
		return Enum.valueOf((Class) type, name);
	}
}
