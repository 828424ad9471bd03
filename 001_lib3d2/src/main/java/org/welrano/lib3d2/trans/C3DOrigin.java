/*
 * Keeps a double-precision world offset so scene geometry can be held as float render coordinates
 * near zero, and converts between the two as world = render + offset. setOriginNoUpdate hands each
 * registered IC3DRelocatable the old-minus-new delta before changing the offset and, when a store
 * and key are bound, writes the new offset to it. adjustOrigin decides from a bounding box whether
 * to move, either at once or through a DeferredRelocator waiting on the SWT display timer; a
 * shield counter and a pending relocator both block unforced moves.
 */
package org.welrano.lib3d2.trans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.welrano.adapters.AdaptableHelper;
import org.welrano.adapters.IAdaptableObjectStore;
import org.welrano.adapters.IStorableAdaptableObject;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.IModelProvider;
import org.welrano.collections.CollectionUtilities;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.IDisposable;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.widgets.Display;

public final class C3DOrigin<M> extends AdaptableHelper implements IDisposable, IStorableAdaptableObject,
		IModelProvider<M> {
	/**
	 * Used both as the timer delay in milliseconds for deferred moves and as the minimum world
	 * distance adjustOrigin needs before moving.
	 */
	private static final int RELOCATE_DELAY = 5000;
	private static final String OFF_X = "x";
	private static final String OFF_Y = "y";
	private static final String OFF_Z = "z";
	public final static C3DOrigin<?> ZERO = new C3DOrigin<>(null);
	public final static IC3DOriginProvider ZERO_PROVIDER = new IC3DOriginProvider() {

		@Override
		public C3DOrigin<?> getOrigin() {
			return ZERO;
		}

	};

	/**
	 * Set to null by dispose, which is what isDisposed tests.
	 */
	private List<IC3DRelocatable> relocatables = new ArrayList<IC3DRelocatable>();
	// offset in world coords
	private double[] offset = new double[3];

	private String key;
	private String label;
	private IAdaptableObjectStore store;
	/**
	 * Counts preventRelocate calls not yet matched by allowRelocate; canRelocate needs it at zero.
	 */
	private AtomicInteger relocateShield = new AtomicInteger();
	// pending deferred relocation, null if none
	DeferredRelocator deferredRelocator;
	private M model;

	/**
	 * Reached through the adaptable field mapping; it rebuilds the whole offset as floats,
	 * replaces one component and applies it without force, so nothing changes while relocation is
	 * blocked and updateAll is not called. Example: from (0,0,0), setOffX(1234.6) rounds to
	 * (1235,0,0) and relocatables receive (-1235,0,0).
	 */
	@AdaptableField(name = OFF_X)
	void setOffX(double offX) {
		Vector3Df off = new Vector3Df(offset);
		off.c[0] = (float) offX;
		setOriginNoUpdate(off, false);
	}

	@AdaptableField(name = OFF_Y)
	void setOffY(double offY) {
		Vector3Df off = new Vector3Df(offset);
		off.c[1] = (float) offY;
		setOriginNoUpdate(off, false);
	}

	@AdaptableField(name = OFF_Z)
	void setOffZ(double offZ) {
		Vector3Df off = new Vector3Df(offset);
		off.c[2] = (float) offZ;
		setOriginNoUpdate(off, false);
	}

	@AdaptableField(name = OFF_X)
	double getOffX() {
		return offset[0];
	}

	@AdaptableField(name = OFF_Y)
	double getOffY() {
		return offset[1];
	}

	@AdaptableField(name = OFF_Z)
	double getOffZ() {
		return offset[2];
	}

	public C3DOrigin() {
	}

	public C3DOrigin(M model) {
		this.model = model;
	}

	@Override
	public void dispose() {
		relocatables.clear();
		relocatables = null;
		offset = null;
	}

	@Override
	public boolean isDisposed() {
		if (relocatables == null)
			return true;
		return false;
	}

	/**
	 * @param off
	 *            in world coords
	 * @param force
	 */
	public void setOrigin(Vector3Df off, boolean force) {
		// updateAll runs only when setOriginNoUpdate reports a move.
		if (isDisposed())
			return;
		if (setOriginNoUpdate(off, force))
			updateAll();
	}

	/**
	 * Copies the first three values as given, with no rounding, no canRelocate check and no delta
	 * sent to relocatables, then persists and calls updateAll.
	 */
	public void setOriginDirect(double[] off) {
		if (isDisposed())
			return;
		offset[0] = off[0];
		offset[1] = off[1];
		offset[2] = off[2];

		if (!relocatables.isEmpty())
			System.err.println("### moving origin " + TextUtilities.toString(offset));
		if (store != null)
			store(store, key, this);
		updateAll();
	}

	/**
	 * @param off
	 *            - origin in world coords
	 * @param force
	 * @return true if relocation took place
	 */
	private boolean setOriginNoUpdate(Vector3Df off, boolean force) {
		// A NaN or infinite target is rejected; with a bound store the current offset is written
		// again.
		if (off.isNaNorInf() && store != null)
			store(store, key, this);
		if (!isDisposed() && !off.isNaNorInf() && (force || canRelocate())) {
			float newX;
			float newY;
			float newZ;

			// round to whole units unless the new origin is close to zero
			if (Math.abs(off.c[0]) + Math.abs(off.c[1]) + Math.abs(off.c[2]) > 1) {
				newX = Math.round(off.c[0]);
				newY = Math.round(off.c[1]);
				newZ = Math.round(off.c[2]);
			}
			else {
				newX = off.c[0];
				newY = off.c[1];
				newZ = off.c[2];
			}
			// Old minus new keeps world positions fixed: with old 0 and new 1000, a render x of
			// 1500 (world 1500) becomes 500.
			double relX = offset[0] - newX;
			double relY = offset[1] - newY;
			double relZ = offset[2] - newZ;
			for (IC3DRelocatable relocatable : relocatables) {
				relocatable.relocate(relX, relY, relZ);
			}
			offset[0] = newX;
			offset[1] = newY;
			offset[2] = newZ;
			if (!relocatables.isEmpty())
				System.err.println("### relocating to " + TextUtilities.toString(offset));
			if (store != null)
				store(store, key, this);
			return true;
		}
		return false;
	}

	/**
	 * Moves the origin to the center of the bbox, unless the center is closer
	 * than 5000 or than a fifth of the bbox's largest extent. An invalid bbox
	 * re-applies the current non-zero origin. Without force the relocation is
	 * deferred.
	 * 
	 * @param abbox
	 *            new bounding box
	 * @param force
	 *            - do not use thresholds, unconditional reset
	 */
	public void adjustOrigin(C3DBoundingBox abbox, boolean force) {
		// The bbox centre is in render coordinates, so adding offset makes it world before
		// measuring its distance to the current origin. Example with offset 0: centre 3000, extent
		// 20000 stays put (3000 < 5000); centre 8000, extent 20000 moves (8000 is at least 5000
		// and 4000).
		if (force || canRelocate()) {
			Vector3Df c = null;
			if (abbox.isValid()) {
				c = abbox.getCenter();
				c.c[0] += offset[0];
				c.c[1] += offset[1];
				c.c[2] += offset[2];
				float absDistance = (float) c.distance((float) offset[0], (float) offset[1], (float) offset[2]);
				float extentMax = abbox.getExtentMax();
				if (absDistance < C3DOrigin.RELOCATE_DELAY || absDistance < extentMax * 0.2f) {
					c = null;
				}
			}
			else if (offset[0] != 0d || offset[1] != 0d || offset[2] != 0d) {
				c = new Vector3Df();
				c.c[0] = (float) offset[0];
				c.c[1] = (float) offset[1];
				c.c[2] = (float) offset[2];
			}
			if (c != null) {
				// Forced moves apply now; otherwise a relocator is scheduled with timerExec, which
				// runs it on the SWT UI thread after RELOCATE_DELAY milliseconds.
				if (force)
					setOrigin(c, true);
				else {
					if (deferredRelocator == null) {
						deferredRelocator = new DeferredRelocator(c);
						Display.getDefault().timerExec(C3DOrigin.RELOCATE_DELAY, deferredRelocator);
					}
					else {
						deferredRelocator.setNewOrigin(c);
					}
				}
			}
		}
	}

	/**
	 * @return 500000 use when need to decide if bbox is to large to be
	 *         recentered
	 */
	public static float getWobbleThreshold() {
		return 500000f;
	}

	/**
	 * @param bbox
	 * @return true if this bbox is to large to be recentered
	 */
	public static boolean isBBoxTooLarge(C3DBoundingBox bbox) {
		// Strictly greater, so an extent of exactly 500000 is not too large.
		if (bbox.getExtentMax() > getWobbleThreshold())
			return true;
		return false;
	}

	/**
	 * Must balance preventRelocate; extra calls push the counter below zero and canRelocate stays
	 * false.
	 */
	public void allowRelocate() {
		relocateShield.decrementAndGet();
	}

	public void preventRelocate() {
		relocateShield.incrementAndGet();
	}

	public boolean canRelocate() {
		if (relocateShield.get() == 0 && deferredRelocator == null)
			return true;
		return false;
	}

	public void addRelocatable(IC3DRelocatable e) {
		CollectionUtilities.addIfUnique(relocatables, e);
	}

	public void removeRelocatable(IC3DRelocatable e) {
		relocatables.remove(e);
	}

	/**
	 * @param off
	 *            - out array for world coords offset
	 * @return same as out array for chaining.
	 */
	public double[] getOffset(double[] off) {
		off[0] = offset[0];
		off[1] = offset[1];
		off[2] = offset[2];
		return off;
	}

	/**
	 * Relocate source to target.
	 * 
	 * @param src
	 *            - some object with same offset as this
	 * @param target
	 *            - other origin
	 */
	public void relocateRelative(IC3DMutableObject src, C3DOrigin<?> target) {
		// delta in world coords
		final double[] trg = target.offset;
		double aX = trg[0] - offset[0];
		double aY = trg[1] - offset[1];
		double aZ = trg[2] - offset[2];
		src.relocate(aX, aY, aZ);
	}

	public double render2wcX(float x) {
		return x + offset[0];
	}

	public double render2wcY(float y) {
		return y + offset[1];
	}

	public double render2wcZ(float z) {
		return z + offset[2];
	}

	public double[] render2wc(float[] f) {
		return render2wc(f, 0, null);
	}

	/**
	 * Output starts at index off, and a null d gets off + f.length elements; f is read three
	 * values at a time, so its length should be a multiple of three. Example: six floats with off
	 * 3 fill d[3..8] of a new nine-element array.
	 */
	public double[] render2wc(float[] f, int off, double[] d) {
		if (d == null)
			d = new double[off + f.length];
		int min = Math.min(f.length, d.length);
		for (int i = 0; i < min; i += 3) {
			d[off++] = render2wcX(f[i]);
			d[off++] = render2wcY(f[i + 1]);
			d[off++] = render2wcZ(f[i + 2]);
		}
		return d;
	}

	public Vector3D render2wc(Vector3Df v) {
		return render2wc(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3D render2wc(float x, float y, float z) {
		return new Vector3D(render2wcX(x), render2wcY(y), render2wcZ(z));
	}

	public float wc2renderX(double x) {
		return (float) (x - offset[0]);
	}

	public float wc2renderY(double y) {
		return (float) (y - offset[1]);
	}

	public float wc2renderZ(double z) {
		return (float) (z - offset[2]);
	}

	public float[] wc2render(double[] d) {
		return wc2render(d, null, 0);
	}

	/**
	 * Here off stays fixed and i indexes both arrays, so f[off + i] receives converted d[i]; a
	 * null f gets off + d.length elements.
	 */
	public float[] wc2render(double[] d, float[] f, int off) {
		if (f == null)
			f = new float[off + d.length];
		for (int i = 0; i < d.length; i += 3) {
			f[off + i] = wc2renderX(d[i]);
			f[off + i + 1] = wc2renderY(d[i + 1]);
			f[off + i + 2] = wc2renderZ(d[i + 2]);
		}
		return f;
	}

	public Vector3Df wc2render(Vector3Df v) {
		return wc2render(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df wc2render(Vector3D v) {
		return wc2render(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df wc2render(double x, double y, double z) {
		return new Vector3Df(wc2renderX(x), wc2renderY(y), wc2renderZ(z));
	}

	/**
	 * Copies only the stored offset, sends no delta and calls no updateAll, and returns false when
	 * the store yields nothing for key.
	 */
	public boolean loadFromStore(IAdaptableObjectStore store, String key) {
		C3DOrigin<?> that = (C3DOrigin<?>) load(store, getClass(), key);
		if (that != null) {
			System.arraycopy(that.offset, 0, offset, 0, Math.min(offset.length, that.offset.length));
			return true;
		}
		return false;
	}

	/**
	 * Binding comes first, so every later offset change is written back under this key.
	 */
	public boolean loadAndBindStore(IAdaptableObjectStore store, String key) {
		this.store = store;
		this.key = key;
		return loadFromStore(store, key);
	}

	public void copyFrom(C3DOrigin<?> ret) {
		System.arraycopy(ret.offset, 0, offset, 0, offset.length);
		if (store != null)
			store(store, key, this);
	}

	/**
	 * The copy shares the model and offset values but has no store, key, label or relocatables.
	 */
	@Override
	public IStorableAdaptableObject copy() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		C3DOrigin<M> ret = new C3DOrigin(model);
		ret.copyFrom(this);
		return ret;
	}

	public String getKey() {
		return key;
	}

	public String getPresetLabel() {
		return label == null ? getKey() : label;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPresetLabel(String label) {
		this.label = label;
	}

	@Override
	public M getModel() {
		return model;
	}

	@Override
	public Object getParent(Object key) {
		return null;
	}

	@Override
	public String toString() {
		return new StringBuilder(TextUtilities.toString("(", ",", ")", offset)).append(relocatables).toString();
	}

	public AtomicInteger getShildCount() {
		return relocateShield;
	}

	public void initForLoad(String placeholder) {
	}

	/**
	 * While one exists canRelocate is false. A run after rearm waits one more delay; otherwise the
	 * field is cleared before setOrigin, because setOriginNoUpdate needs canRelocate and would
	 * refuse the move while it is still set. A shield count above zero at that moment drops the
	 * move.
	 */
	class DeferredRelocator implements Runnable {
		Vector3Df origin = new Vector3Df();
		boolean rearm;

		public DeferredRelocator(Vector3Df c) {
			origin.set(c);
		}

		public void setNewOrigin(Vector3Df c) {
			rearm = true;
			origin.set(c);
		}

		@Override
		public void run() {
			if (rearm) {
				rearm = false;
				Display.getDefault().timerExec(C3DOrigin.RELOCATE_DELAY, this);
			}
			else {
				deferredRelocator = null;
				setOrigin(origin, false);
			}
		}
	}
}
