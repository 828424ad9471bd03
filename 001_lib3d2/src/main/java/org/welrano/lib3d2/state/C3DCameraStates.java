package org.welrano.lib3d2.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.welrano.adapters.ListAdapter;
import org.welrano.collections.CollectionUtilities;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.eclipse.core.runtime.ListenerList;

/**
 * A collection of {@link C3DCameraState}. Names are unique within this
 * collection.
 */
public abstract class C3DCameraStates<T extends C3DCameraState> extends ListAdapter<String> {

    /**
     * Preferences key under which the ordered state names are stored.
     */
    public static String PSL_STATES="names";

    /** map of the states */
    protected HashMap<String, T> name2state = new HashMap<String, T>();

    /** names of the states, in order */
    private List<String> names = new ArrayList<String>();

    protected IC3DPreferencesCallback prefs;

    private ListenerList<IC3DStateListener> postStoreListeners = new ListenerList<IC3DStateListener>();

    public C3DCameraStates(IC3DPreferencesCallback prefs){
        this.prefs = prefs;

        // Each stored name is created through get, which also schedules a deferred list refresh
        // per name.
        for (String name : PreferencesUtilities.getStringlist(prefs.getStore(this), PSL_STATES)) {
            get(name);
        }

        update();
    }

    /**
     * Adds a named state.
     *
     * @param name
     * @param config
     *            the state to initialize from, may be null
     * @return the added state
     */
    public T addState(String name, C3DCameraState config) {
        addInternal(name, config);
        T renderConfig;
        // A null name is kept out of the map, so this returns a state created just for this call.
        if (name == null){
            renderConfig = newState(this, null, config);
        }
        else {
            renderConfig = name2state.get(name);
        }

        // set the new list of values asynchronously
        ExecDomain.SWT.schedule(deferredSet, Exec.ASYNC);
        return renderConfig;
    }

    /**
     * Removes the named state.
     * @param name
     */
    public String remove(String name) {
        // The list is re-set only when something was removed; the name is returned either way.
        if (removeInternal(name) != null){
            set(get());
        }
        return name;
    }

    private T addInternal(String name, C3DCameraState config) {
        T state = name2state.get(name);
        // if it does not exist, create the config
        if (state == null) {
            state = newState(this, name, config);
            // remember a new config in the array list
            if (name != null) {
                names.add(name);
            }
        }

        if (name != null) {
            name2state.put(name, state);
        }
        return state;

    }

    private T removeInternal(String name){
        names.remove(name);
        T removed = name2state.remove(name);
        return removed;
    }

    public abstract T newState(C3DCameraStates<T> states, String name, C3DCameraState config);

    public T get(String name) {
        T state = name2state.get(name);
        if (state == null){
            // Looking up an unknown name creates it and schedules a list refresh; getNoAdd only
            // queries.
            state = addState(name, null);
        }
        return state;
    }

    public T getNoAdd(String name) {
        return name2state.get(name);
    }

    public Collection<T> getAll() {
        List<T> values = new ArrayList<T>();
        for (String name : names) {
            values.add(get(name));
        }
        return values;
    }

    public String[] getNames() {
        return names.toArray(new String[names.size()]);
    }

    @Override
    protected String createRow(String data) {
        // Null names show as an empty row.
        return data == null ? "" : data;
    }

    @Override
    protected List<String> getFromModel() {
        return names;
    }

    @Override
    protected void setModelTo(List<String> values) {
        if (values == names) {
            // Names are cleared below, so passing the live list would wipe the values being
            // copied; a copy keeps them.
            values = new ArrayList<String>(values);
        }

        // copy the current names, so we have no concurrent modification exception
        for (String name : getNames()) {
            if (!values.contains(name)) {
                removeInternal(name);
            }
        }

        // add all values that don't exist yet
        for (String name : values) {
            if (!name2state.containsKey(name)) {
                addInternal(name, null);
            }
        }

        this.names.clear();
        CollectionUtilities.addAll(names, values);

        storeToPreferences();
    }


    public T rename(String oldName, String newName) {
        // The old name must be present; otherwise indexOf gives -1 and set throws.
        int index = names.indexOf(oldName);
        names.set(index, newName);

        T renderConfig = name2state.get(oldName);
        name2state.remove(oldName);
        name2state.put(newName, renderConfig);

        // The map entry moves before the state learns its new name, so listeners fired next find
        // it under the new name.
        renderConfig.setName(newName);

        renderConfig.fireValuesChanged();
        // stores the renamed list, as remove does
        set(get());

        return renderConfig;
    }

    /* re-sets the current list of values, scheduled by addState */
    private GuardedRunnable deferredSet = new GuardedRunnable() {
        @Override
        public void runGuarded() {
            // set the new list of values
            C3DCameraStates.this.set(get());
        }
    };

    public void storeToPreferences() {
        // Writes the names even when the list is empty, then notifies post-store listeners.
        PreferencesUtilities.set(prefs.getStore(this), PSL_STATES, getNames());

        postStoreListeners.forEach((l) -> {
            l.valuesChanged(this);
        });
    }

    public void addPostStoreListener(IC3DStateListener listener) {
        postStoreListeners.add(listener);
    }

    public void removePostStoreStateListener(IC3DStateListener listener) {
        postStoreListeners.remove(listener);
    }

    public boolean hasState(String name) {
        return name2state.containsKey(name);
    }

    public IC3DPreferencesCallback getPrefs() {
        return prefs;
    }
}
