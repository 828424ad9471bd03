package org.welrano.caf;

import java.util.EnumMap;
import java.util.Map;

/**
 * The flags of one property, each with an optional value (an image for IMAGE, the choices for
 * FIXED_LIST).
 */
public class Flags {

	public enum Flag {
		/** not shown in inspectors */
		HIDDEN,
		/** not offered to scripts */
		NO_SCRIPTING,
		/** a time of day in hours, shown as hours:minutes */
		TIME,
		/** shown with the image given as value */
		IMAGE,
		/** chosen from the items of the IFixedListProvider given as value */
		FIXED_LIST
	}

	private final Map<Flag, Object> flags = new EnumMap<Flag, Object>(Flag.class);

	public void set(Flag flag, Object value) {
		flags.put(flag, value);
	}

	public void remove(Flag flag) {
		flags.remove(flag);
	}

	public boolean has(Flag flag) {
		return flags.containsKey(flag);
	}

	/**
	 * The flag's value, null if the flag has none or is not set.
	 */
	public Object get(Flag flag) {
		return flags.get(flag);
	}
}
