package org.welrano.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * ISelection helpers. Selections other than structured ones have no elements.
 */
public class SelectionUtilities {
	/**
	 * @return the distinct elements in selection order; empty for null
	 */
	public static Set<Object> elements(ISelection selection) {
		Set<Object> result = new LinkedHashSet<Object>();
		for (Object o : list(selection))
			result.add(o);
		return result;
	}

	/**
	 * @param unique
	 *            whether repeated elements are dropped
	 * @return the elements in selection order
	 */
	public static Iterable<Object> elements(ISelection selection, boolean unique) {
		return unique ? elements(selection) : list(selection);
	}

	/**
	 * @return the lead of a LeadStructuredSelection; null for other selections
	 */
	public static Object leadElement(ISelection selection) {
		return selection instanceof LeadStructuredSelection ? ((LeadStructuredSelection) selection).lead : null;
	}

	/**
	 * @return the selection itself if it is a LeadStructuredSelection, else a new one with its
	 *         elements and without lead
	 */
	public static LeadStructuredSelection toLeadStructuredSelection(ISelection selection) {
		return selection instanceof LeadStructuredSelection ? (LeadStructuredSelection) selection
				: new LeadStructuredSelection(list(selection));
	}

	/**
	 * Replaces selected objects derived from another object by that source object. No type of
	 * this library is derived from a source, so the selection comes back unchanged.
	 */
	public static ISelection promoteToDerivableSources(ISelection selection) {
		return selection;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(ISelection selection) {
		return selection instanceof IStructuredSelection ? new ArrayList<Object>(((IStructuredSelection) selection).toList())
				: Collections.emptyList();
	}
}
