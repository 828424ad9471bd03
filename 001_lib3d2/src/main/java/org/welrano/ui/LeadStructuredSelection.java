package org.welrano.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A structured selection with a lead element, the one most recently selected on its own. The
 * lead is null when no element leads.
 */
public class LeadStructuredSelection extends StructuredSelection {
	public static final LeadStructuredSelection EMPTY_SELECTION = new LeadStructuredSelection(Collections.emptyList());

	final Object lead;

	/**
	 * A selection without lead.
	 */
	public LeadStructuredSelection(Collection<?> elements) {
		this(elements, null);
	}

	public LeadStructuredSelection(Collection<?> elements, Object lead) {
		super(new ArrayList<Object>(elements));
		this.lead = lead;
	}
}
