/*
 * Tests the adapter layer against a small annotated bean. Field adapters read, convert and write
 * fields and notify their updaters, blocked inspector updates are held back, stored beans load as
 * new instances, a list adapter maps model rows, and a coordinate formatter fills format slots.
 * Recorder collects every redraw so each test compares the exact sequence of notifications. The
 * inspector block is global state on ChangeCore, so the test that sets it lifts it in a finally
 * block.
 */
package org.welrano.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.IUpdater;

public class AdaptersTest {

	public enum Mode {
		LOW, HIGH
	}

	public static class Bean extends AdaptableHelper implements IStorableAdaptableObject {
		float size = 1;

		@AdaptableField(name = "mode", prefix = "2")
		public Mode mode = Mode.LOW;

		/**
		 * The test expects size as the first field info with max 10, a bound only this setter's
		 * annotation gives.
		 */
		@AdaptableField(name = "size", prefix = "1", min = 0, max = 10)
		private void setSize(float size) {
			this.size = size;
		}

		@AdaptableField(name = "size", prefix = "1")
		float getSize() {
			return size;
		}

		@Override
		public IStorableAdaptableObject copy() {
			return null;
		}

		@Override
		public Object getParent(Object key) {
			return null;
		}
	}

	/** Records the adapters it is told about. */
	static class Recorder implements IUpdater {
		final List<AbstractAdapter<?>> redrawn = new ArrayList<AbstractAdapter<?>>();

		@Override
		public void redraw(AbstractAdapter<?> adapter) {
			redrawn.add(adapter);
		}
	}

	@Test
	public void fieldAdaptersConvertWriteAndNotify() {
		Bean bean = new Bean();
		FieldInfo[] infos = bean.getFieldInfos();
		assertEquals("size", infos[0].getName());
		assertEquals(10, infos[0].getMax(), 0);
		Recorder recorder = new Recorder();
		AbstractAdapter<Object> size = bean.getFieldInfo("size").getAdapter();
		size.register(recorder);
		// The same recorder is registered twice on purpose; the later assertion expects two
		// redraws, one per registration.
		size.register(recorder);
		// A double goes in and the float field receives 2.5f, so the adapter converts the value.
		size.set(2.5);
		assertEquals(2.5f, bean.size, 0);
		assertEquals(2.5f, size.get());
		// An enum field is set from its constant's name as a string.
		bean.getFieldInfo("mode").getAdapter().set("HIGH");
		assertEquals(Mode.HIGH, bean.mode);
		// getNear in C3DCameraState switches enabled state without notifying
		size.setEnabled(false, false);
		bean.updateAll();
		// Only updateAll's notifications reach the recorder: the set calls and setEnabled(false,
		// false) add none.
		assertEquals(Arrays.asList(size, size), recorder.redrawn);
	}

	@Test
	public void blockedUpdatesArePassedOnOnceWhenTheBlockIsLifted() {
		Bean bean = new Bean();
		Recorder recorder = new Recorder();
		AbstractAdapter<Object> size = bean.getFieldInfo("size").getAdapter();
		size.register(recorder);
		ChangeCore.setBlockInspectorUpdates(true);
		try {
			size.set(3f);
			size.update();
			// While blocked, even a flush delivers nothing; lifting the block passes on one
			// redraw, despite both set and update.
			ChangeCore.flushAllCores();
			assertEquals(0, recorder.redrawn.size());
		} finally {
			ChangeCore.setBlockInspectorUpdates(false);
		}
		assertEquals(Arrays.asList(size), recorder.redrawn);
	}

	@Test
	public void storedObjectsLoadAsNewInstances() {
		Map<String, String> map = new HashMap<String, String>();
		IAdaptableObjectStore store = new IAdaptableObjectStore() {
			@Override
			public String get(String key) {
				return map.get(key);
			}

			@Override
			public void set(String key, String value) {
				map.put(key, value);
			}
		};
		Bean bean = new Bean();
		bean.size = 4.5f;
		bean.mode = Mode.HIGH;
		AdaptableHelper.store(store, "b", bean);
		Bean loaded = (Bean) AdaptableHelper.load(store, Bean.class, "b");
		assertEquals(4.5f, loaded.size, 0);
		assertEquals(Mode.HIGH, loaded.mode);
		// A key never stored loads as null.
		assertNull(AdaptableHelper.load(store, Bean.class, "other"));
	}

	@Test
	public void listAdapterShowsRowsAndSetsTheModel() {
		// The null row shows as "" through createRow.
		List<String> model = new ArrayList<String>(Arrays.asList("a", null));
		ListAdapter<String> list = new ListAdapter<String>() {
			@Override
			protected String createRow(String data) {
				return data == null ? "" : data;
			}

			@Override
			protected List<String> getFromModel() {
				return model;
			}

			@Override
			protected void setModelTo(List<String> values) {
				model.clear();
				model.addAll(values);
			}
		};
		Recorder recorder = new Recorder();
		list.register(recorder);
		assertEquals(Arrays.asList("a", ""), list.get());
		list.set(Arrays.asList("x"));
		assertEquals(Arrays.asList("x"), model);
		assertEquals(Arrays.asList(list), recorder.redrawn);
	}

	@Test
	public void worldCoordinatesFillLocationAndElevationSlots() {
		DefaultCoordsFormatter world = new DefaultCoordsFormatter();
		// For COORD the first and third values fill the location and the second the elevation,
		// each with two decimals; angles print one decimal with a degree sign.
		assertEquals("at 1.00, 3.00 up 2.00", world.format("at %s up %s", ICoordsFormatter.Type.COORD, 1, 2, 3, 2));
		assertEquals("rot 10.0\u00b0 20.0\u00b0", world.format("rot %s %s", ICoordsFormatter.Type.ANGLE_DEG, 10, 20, 30, 1));
	}
}
