package org.welrano.adapters;

import java.util.ArrayList;
import java.util.List;

import org.welrano.caf.AbstractAdapter;

/**
 * Adapts a list held by a model. get reads the model's elements as rows; set hands a new list to
 * the model and updates.
 */
public abstract class ListAdapter<T> extends AbstractAdapter<List<T>> {

	/**
	 * The row showing data.
	 */
	protected abstract T createRow(T data);

	protected abstract List<T> getFromModel();

	/**
	 * Makes values the model's list. values may be the list getFromModel returned.
	 */
	protected abstract void setModelTo(List<T> values);

	/**
	 * A new list with a row per element of the model.
	 */
	@Override
	public List<T> get() {
		List<T> rows = new ArrayList<T>();
		for (T data : getFromModel())
			rows.add(createRow(data));
		return rows;
	}

	@Override
	public void set(List<T> values) {
		setModelTo(values);
		update();
	}
}
