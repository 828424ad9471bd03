/*
 * Requests one fixed kind of render content with one instance and one pass, and runs whenever the
 * context says this unit should.
 */
package org.welrano.lib3d2.units;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;

public class C3DBasicContentEffectUnit extends C3DAbstractEffectUnit {
	private RenderContent content;
	
	/**
	 * The unit name appends the content name, so a null content throws at content.name() before
	 * the assert runs.
	 */
	public C3DBasicContentEffectUnit(C3DRenderCore core, RenderContent content) {
		super(core, C3DBasicContentEffectUnit.class.getSimpleName() + " " + content.name());
		assert content != null;
		this.content = content;
	}

	@Override
	public int numInstances(C3DContext c) {
		return 1;
	}

	@Override
	public int numPasses(C3DContext c) {
		return 1;
	}
	
	@Override
	public RenderContent requestedContent() {
		return content;
	}
	
	@Override
	public boolean isActive(C3DContext c) {
		return c.shouldRunUnit(this);
	}
}
