package org.welrano.adapters;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.IAdaptableObject;

/**
 * The {@link IAdaptableObject} plumbing of an object, found from its {@link org.welrano.caf.AdaptableField}
 * annotations on first use: extended by an adaptable class, or held by one and called. Also stores
 * adaptable objects in an {@link IAdaptableObjectStore}, each property under key.name.
 */
public class AdaptableHelper implements IAdaptableObject {

	private final IAdaptableObject object;
	private FieldInfo[] infos;
	private final Map<String, FieldInfo> byName = new HashMap<String, FieldInfo>();
	private AbstractAdapter<String> labelAdapter;

	/**
	 * Adapts this object (for subclasses).
	 */
	public AdaptableHelper() {
		object = this;
	}

	public AdaptableHelper(IAdaptableObject object) {
		this.object = object;
	}

	private synchronized FieldInfo[] infos() {
		if (infos == null) {
			List<FieldInfo> list = FieldInfo.scan(object);
			for (FieldInfo info : list)
				byName.put(info.getName(), info);
			infos = list.toArray(new FieldInfo[list.size()]);
		}
		return infos;
	}

	@Override
	public FieldInfo getFieldInfo(String name) {
		infos();
		return byName.get(name);
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		return infos().clone();
	}

	/**
	 * The simple name of the object's class.
	 */
	@Override
	public String getLabel() {
		return object.getClass().getSimpleName();
	}

	/**
	 * A read-only adapter of the object's label.
	 */
	@Override
	public synchronized AbstractAdapter<String> getLabelAdapter() {
		if (labelAdapter == null) {
			labelAdapter = new AbstractAdapter<String>() {
				@Override
				public String get() {
					return object.getLabel();
				}

				@Override
				public void set(String value) {
					throw new UnsupportedOperationException("The label is read-only");
				}
			};
		}
		return labelAdapter;
	}

	/**
	 * Updates the adapters made so far; properties nobody has asked for have no updaters.
	 */
	@Override
	public void updateAll() {
		FieldInfo[] infos;
		AbstractAdapter<String> label;
		synchronized (this) {
			infos = this.infos;
			label = labelAdapter;
		}
		if (infos != null)
			for (FieldInfo info : infos)
				info.update();
		if (label != null)
			label.update();
	}

	/**
	 * Writes every property of object that has a value to store, under key.name. Enum constants
	 * are written by name.
	 */
	public static void store(IAdaptableObjectStore store, String key, IStorableAdaptableObject object) {
		for (FieldInfo info : object.getFieldInfos()) {
			Object value = info.getAdapter().get();
			if (value != null)
				store.set(key + "." + info.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		}
	}

	/**
	 * A new instance of type (through its constructor without arguments) with the writable
	 * properties found in store under key.name set.
	 * 
	 * @return null if the store holds none of them
	 */
	public static Object load(IAdaptableObjectStore store, Class<?> type, String key) {
		IAdaptableObject object;
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			object = (IAdaptableObject) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
		boolean found = false;
		for (FieldInfo info : object.getFieldInfos()) {
			String value = info.isReadOnly() ? null : store.get(key + "." + info.getName());
			if (value != null) {
				info.getAdapter().set(value);
				found = true;
			}
		}
		return found ? object : null;
	}
}
