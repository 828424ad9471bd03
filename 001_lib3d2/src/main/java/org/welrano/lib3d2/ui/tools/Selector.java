package org.welrano.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.ui.LeadStructuredSelection;
import org.welrano.ui.SelectionUtilities;
import org.welrano.ui.hid.ITarget;
import org.eclipse.jface.viewers.ISelectionProvider;

/**
 * Helper class for creating various selections based on a set selection mode.
 */
public class Selector {
	private ITarget.SelectionMode mode;
	ISelectionProvider selectionProvider;

	public Selector(ISelectionProvider selectionProvider) {
		// New selectors start in REPLACE.
		this.mode = ITarget.SelectionMode.REPLACE;
		this.selectionProvider = selectionProvider;
	}

	/**
	 * Returns current selection mode.
	 * 
	 * @return current selection mode
	 */
	public ITarget.SelectionMode getSelectionMode() {
		return mode;
	}

	/**
	 * Sets a specific selection mode.
	 * 
	 * @param mode
	 *            selection mode
	 */
	public void setSelectionMode(ITarget.SelectionMode mode) {
		this.mode = mode;
	}

	/**
	 * Rolls the current selection mode to the next mode.
	 */
	public void setNextSelectionMode() {
		// Cycles REPLACE, ADD, SUBTRACT, INVERT, then back to REPLACE.
		switch (mode) {
		case REPLACE:
			mode = ITarget.SelectionMode.ADD;
			break;
		case ADD:
			mode = ITarget.SelectionMode.SUBTRACT;
			break;
		case SUBTRACT:
			mode = ITarget.SelectionMode.INVERT;
			break;
		case INVERT:
			mode = ITarget.SelectionMode.REPLACE;
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the model selection.
	 * 
	 * @param toSelect
	 *            objects to select
	 */
	public void setModelSelection(final Collection<?> toSelect) {
		setModelSelection(toSelect, ITarget.SelectionMode.REPLACE);
	}

	/**
	 * Sets the model selection.
	 * 
	 * @param toSelect
	 *            objects to select
	 * @param setMode
	 *            selection setMode to use
	 */
	public void setModelSelection(final Collection<?> toSelect, ITarget.SelectionMode setMode) {
		// The lead of the current selection is kept unless a mode below changes it.
		Object lead = SelectionUtilities.leadElement(selectionProvider.getSelection());
		// set the new selection
		Set<Object> set = new IdentityHashSet<Object>();
		switch (setMode) {
		case REPLACE: {
			// A single object becomes the lead. For any other count, the old lead survives only if
			// it is still included.
			if (toSelect.size() == 1) {
				lead = toSelect.iterator().next();
			}
			else if (!toSelect.contains(lead)) {
				lead = null;
			}
			CollectionUtilities.addAll(set, toSelect);
			break;
		}
		case ADD: {
			CollectionUtilities.addAll(set, SelectionUtilities.elements(selectionProvider
					.getSelection()));
			CollectionUtilities.addAll(set, toSelect);
			// Components whose super object is also selected are dropped. The lead moves to a
			// single added object only if that object survived this filter.
			filterDuplicateComponents(set);
			if (toSelect.size() == 1 && set.contains(toSelect.iterator().next())) {
				lead = toSelect.iterator().next();
			}
			break;
		}
		case INVERT: {
			if (toSelect.contains(lead)) {
				lead = null;
			}
			final Set<Object> oldSelection = SelectionUtilities.elements(selectionProvider
					.getSelection());
			// The symmetric difference: objects in both the old and the given selection end up
			// deselected.
			final Set<Object> commonPrimitives = new IdentityHashSet<Object>(oldSelection);
			commonPrimitives.retainAll(toSelect);
			CollectionUtilities.addAll(set, oldSelection);
			CollectionUtilities.addAll(set, toSelect);
			CollectionUtilities.removeAll(set, commonPrimitives);
			break;
		}
		case SUBTRACT: {
			if (toSelect.contains(lead)) {
				lead = null;
			}
			CollectionUtilities.addAll(set, SelectionUtilities.elements(selectionProvider
					.getSelection()));
			CollectionUtilities.removeAll(set, toSelect);
			// Subtracting an object also removes its selected components.
			subtractComponents(set, toSelect);
			break;
		}
		}

		// An empty result uses the shared empty selection and drops the lead.
		selectionProvider
				.setSelection(set.isEmpty() ? LeadStructuredSelection.EMPTY_SELECTION
						: new LeadStructuredSelection(set, lead));
	}

	/**
	 * Removes components whose super object is in the subtracted collection.
	 */
	private static void subtractComponents(final Set<Object> set, Collection<?> subtractList) {
		// Removals are collected first because the set is being iterated.
		final ArrayList<Object> remove = new ArrayList<Object>();
		for (final Object o : set) {
			if (o instanceof C3DBufferGeometry.Component) {
				final C3DBufferGeometry.Component comp = ((C3DBufferGeometry.Component) o);
				if (!subtractList.contains(comp.getSuperObject())) continue;
				remove.add(comp);
			}
		}
		CollectionUtilities.removeAll(set, remove);
	}

	/**
	 * Removes components whose super object is also in the set.
	 */
	private static void filterDuplicateComponents(final Set<Object> set) {
		final ArrayList<Object> remove = new ArrayList<Object>();
		for (final Object o : set) {
			if (o instanceof C3DBufferGeometry.Component) {
				final C3DBufferGeometry.Component comp = ((C3DBufferGeometry.Component) o);
				if (!set.contains(comp.getSuperObject())) continue;
				remove.add(comp);
			}
		}
		CollectionUtilities.removeAll(set, remove);
	}

}
