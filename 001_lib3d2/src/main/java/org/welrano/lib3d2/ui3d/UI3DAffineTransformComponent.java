/*
 * Computes, from the dispatcher's current selection, whether the component is enabled, whether it
 * is drawn, and whether objects can be transformed one by one. updateWithSelection must run
 * whenever the selection changes. It clears all four flags and then rebuilds them from the
 * selected elements, while needsRendering, isEnabled, canTransformIndividually and
 * isSinglePointObjectSelected only read the stored results. Subclasses can change what counts as
 * transformable by overriding canTransform.
 */
package org.welrano.lib3d2.ui3d;

import java.util.Set;

import org.welrano.caf.IAssociatedObjectProvider;
import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DUIVertexProvider;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.ui.SelectionUtilities;

public abstract class UI3DAffineTransformComponent extends UI3DComponent {

	private boolean hasSelection = false;
	/**
	 * Equals the result of canTransform at the last update and is returned by isEnabled.
	 */
	private boolean canTransform = false;
	private boolean canTransformIndividually = false;
	private boolean isSinglePointObjectSelected = false;

	protected UI3DAffineTransformComponent() {
		setUseDPIScaling(true);
	}

	@Override
	public void refresh(AbstractToolDispatcher<?> dispatcher, Vector3Df position, Matrix4x4f direction) {
		super.refresh(dispatcher, position, direction);
	}

	@Override
	protected boolean needsRendering() {
		if (isHideOnEmptySelection() && !hasSelection) {
			return false;
		}
		return true;
	}

	protected boolean isSinglePointObjectSelected() {
		return isSinglePointObjectSelected;
	}

	/**
	 * Hook for subclasses. By default, any selected mutable object makes the component
	 * transformable, while a vertex provider alone does not.
	 */
	protected boolean canTransform(Set<IC3DMutableObject> selectedObjects) {
		return !selectedObjects.isEmpty();
	}

	public void updateWithSelection(AbstractToolDispatcher<?> dispatcher) {
		canTransform = false;
		canTransformIndividually = false;
		hasSelection = false;
		isSinglePointObjectSelected = false;

		// Without an AdvancedToolDispatcher, all flags stay false, so the component is disabled
		// and, when hide-on-empty is set, hidden.
		if (!(dispatcher instanceof AdvancedToolDispatcher)) {
			return;
		}
		// Identity set, so an element reached twice through the selection is counted once in the
		// size checks below.
		final Set<IC3DMutableObject> selectedObjects = new IdentityHashSet<>();

		boolean haveAnExclusivePointProvider = false;
		boolean isComponentSelection = false;

		final AdvancedToolDispatcher<?> atd = (AdvancedToolDispatcher<?>) dispatcher;
		for (Object o : SelectionUtilities.elements(atd.getSelectionPromotedDerivableSources(), true)) {
			if (o instanceof IC3DMutableObject) {
				selectedObjects.add((IC3DMutableObject) o);
				if (o instanceof C3DBufferGeometry.Component) {
					isComponentSelection = true;
				}
			} else if (o instanceof IC3DUIVertexProvider) {
				haveAnExclusivePointProvider = true;
			}

			else if (o instanceof IAssociatedObjectProvider && !haveAnExclusivePointProvider) {
				final Set<Object> associatedObjects = new IdentityHashSet<>();
				((IAssociatedObjectProvider) o).getAssociatedObjects(associatedObjects);
				for (Object associatedObject : associatedObjects) {
					if (associatedObject instanceof IC3DUIVertexProvider) {
						haveAnExclusivePointProvider = true;
						break;
					}
				}
			}
		}

		hasSelection = !selectedObjects.isEmpty() || haveAnExclusivePointProvider;
		// True only when exactly one distinct mutable object is selected and it has a single
		// vertex.
		if (selectedObjects.size() == 1) {
			isSinglePointObjectSelected = selectedObjects.iterator().next().getVertexCount() == 1;
		}
		canTransform = canTransform(selectedObjects);
		// Needs at least two objects, and none of them may be a buffer geometry component.
		canTransformIndividually = selectedObjects.size() > 1 && !isComponentSelection;
	}

	@Override
	public boolean isEnabled() {
		return canTransform;
	}

	public boolean canTransformIndividually() {
		return canTransformIndividually;
	}
}
