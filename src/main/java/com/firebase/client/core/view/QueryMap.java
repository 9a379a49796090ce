/*
 * Holds, for one path, the views keyed by query parameters along with the callback that stops
 * listening there, and counts as active exactly while that callback is held. activate stores the
 * callback, deactivate runs it once and drops it, and removeStopListener hands it back without
 * running it, so the caller then owns stopping.
 */
package com.firebase.client.core.view;

import com.firebase.client.core.Path;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the views for a path and the listener that stops listening on it.
 */
public class QueryMap {
    private Path path;
    private Map<QueryParams, View> views;
    /**
     * Null means inactive; isActive and hasActiveDefaultQuery read only this field.
     */
    private QueryMap.StopListener stopListener;

    public QueryMap(Path path) {
        this.path = path;
        this.views = new HashMap<QueryParams, View>();
    }

    public void activate(QueryMap.StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public boolean contains(QueryParams queryParams) {
        return this.views.containsKey(queryParams);
    }

    /**
     * Does nothing when inactive, and clearing the field afterwards keeps a second call from
     * stopping twice.
     */
    public void deactivate() {
        if (this.stopListener != null) {
            this.stopListener.stopListening();
            this.stopListener = null;
        }
    }

    /**
     * Null when no view is registered under the default parameters.
     */
    public View getDefaultView() {
        return this.views.get(QueryParams.DEFAULT_PARAMS);
    }

    /**
     * The map's live key set, so removing a key from it also removes that view.
     */
    public Set<QueryParams> getParamsSet() {
        return views.keySet();
    }

    public Path getPath() {
        return this.path;
    }

    public View getView(QueryParams queryParams) {
        return this.views.get(queryParams);
    }

    public Collection<View> getViews() {
        return this.views.values();
    }

    public boolean hasActiveDefaultQuery() {
        return this.hasDefaultQuery() && this.isActive();
    }

    public boolean hasDefaultQuery() {
        return this.views.containsKey(QueryParams.DEFAULT_PARAMS);
    }

    public boolean isActive() {
        return this.stopListener != null;
    }

    public boolean isEmpty() {
        return this.views.isEmpty();
    }

    public void markComplete() {
        for (View view : views.values()) {
            view.markComplete();
        }
    }

    public QueryMap.StopListener removeStopListener() {
        QueryMap.StopListener l = this.stopListener;
        this.stopListener = null;
        return l;
    }

    /**
     * Replaces any view already stored under equal parameters.
     */
    public void set(QueryParams queryParams, View view) {
        this.views.put(queryParams, view);
    }

    @Override
    public String toString() {
        return this.views.keySet().toString();
    }

    public interface StopListener {
        void stopListening();
    }
}
