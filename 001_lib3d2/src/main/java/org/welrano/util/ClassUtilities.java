package org.welrano.util;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reflection helpers, shared empty arrays and object ids.
 */
public final class ClassUtilities {

	public static final Class<?> CLS_int = int.class;

	public static final byte[] EMPTY_byteA = new byte[0];
	public static final float[] EMPTY_floatA = new float[0];
	public static final int[] EMPTY_intA = new int[0];

	private static final AtomicLong lastObjectID = new AtomicLong();

	private ClassUtilities() {
	}

	/**
	 * Looks up a method declared by cls or one of its superclasses, whatever its visibility, and
	 * makes it accessible.
	 * 
	 * @return the method, or null if there is none or access is denied
	 */
	public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, parameterTypes);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// try the superclass
			} catch (RuntimeException e) {
				// the module system denies access
				return null;
			}
		}
		return null;
	}

	/**
	 * @return a new id, unique within the running process, counting up from 1
	 */
	public static long getNewObjectID() {
		return lastObjectID.incrementAndGet();
	}
}
