/*
 * ViewManager keeps a tree of QueryMaps keyed by path, each holding one View per QueryParams, and
 * uses the PersistentConnection to listen and unlisten as callbacks come and go. Server updates
 * pass through pruneUpdate, which trims them to what listening views can see. raiseEventsForChange
 * then diffs the remembered oldDataNode against the SnapshotHolder's current root and feeds the
 * changes to the views. oldDataNode is shared state: each raiseEventsForChange call advances it to
 * the current root, and updateOldData can reset it. An active default query at a path covers
 * everything below it, so listens beneath it are deactivated or skipped, and removals return
 * descendant paths that must be listened to again.
 */
package com.firebase.client.core;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.core.utilities.TreeNode;
import com.firebase.client.core.view.Change;
import com.firebase.client.core.view.DefaultView;
import com.firebase.client.core.view.QueryMap;
import com.firebase.client.core.view.QueryParams;
import com.firebase.client.core.view.QueryView;
import com.firebase.client.core.view.SnapshotDiffer;
import com.firebase.client.core.view.View;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.LogWrapper;
import com.firebase.client.utilities.tuple.NodeAndPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewManager {
    private Context ctx;
    private LogWrapper logger;
    private PersistentConnection connection;
    /**
     * Current merged data; new views are seeded from it and every diff runs against its root.
     */
    private SnapshotHolder data;
    /**
     * Base snapshot for the next diff, i.e. the data as of the last raised events.
     */
    private Node oldDataNode;
    /**
     * At most one QueryMap per path; a node's value is null when no listener lives exactly there.
     */
    private Tree<QueryMap> viewsTree;

    ViewManager(PersistentConnection connection, SnapshotHolder data, Context ctx) {
        this.ctx = ctx;
        this.logger = ctx.getLogger("ViewManager");
        this.connection = connection;
        this.data = data;
        this.viewsTree = new Tree();
        // Starting from the current root means the first diff only reports changes made after
        // construction.
        this.oldDataNode = data.getRootNode();
    }

    /**
     * Either attaches the callback to an existing view with equal params, or builds a view from
     * the current data at the path, registers it and starts listening, then decides whether it
     * starts complete.
     */
    public void addEventCallback(Query query, final ListenerContainer callback) {
        Path path = query.getPath();
        Tree<QueryMap> queryTree = this.viewsTree.subTree(path);
        if (this.logger.logsDebug()) {
            this.logger.debug("Adding " + callback.toString() + " callback for path: " + path);
        }

        QueryMap queryMap = queryTree.getValue();
        // The QueryMap for a path is created lazily on the first callback there.
        if (queryMap == null) {
            queryMap = new QueryMap(query.getPath());
            queryTree.setValue(queryMap);
        }

        if (!queryMap.contains(query.getParams())) {
            Node snapshotNode = this.data.getNode(path);
            View view = this.createView(query, snapshotNode, this.ctx);
            this.ensureListening(queryTree, view);
            view.addCallback(callback);

            // If the walk finds a QueryMap whose default view is already complete, the data under
            // it is fully loaded, so the new view needs no wait for the server.
            boolean complete = queryTree.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
                public boolean filterTreeNode(Tree<QueryMap> tree) {
                    QueryMap queryMap = tree.getValue();
                    if (queryMap != null) {
                        View defaultView = queryMap.getDefaultView();
                        if (defaultView != null && defaultView.isComplete()) {
                            return true;
                        }
                    }

                    return false;
                }
            }, true);

            // && binds tighter than ||, so with no connection any non-empty local data at the path
            // also counts as complete.
            if (complete || this.connection == null && !this.data.getNode(path).isEmpty()) {
                view.markComplete();
            }
        } else {
            // Duplicate params reuse the existing view; no new listen is started.
            View existingView = queryMap.getView(query.getParams());
            existingView.addCallback(callback);
        }

    }

    public boolean hasListeners() {
        return !this.viewsTree.isEmpty();
    }

    /**
     * Returns (node, path) pairs for the parts of an update at path that matter to listeners:
     * ancestors are asked first, then this path either takes the whole node for a default query,
     * prunes it to relevant children for other queries, or descends to deeper listeners when
     * nothing listens here.
     */
    public List<NodeAndPath> pruneUpdate(Path path, Node node, SnapshotHolder mergedSnapshot) {
        List<NodeAndPath> ancestorUpdate = this.getAncestorUpdate(path, node, mergedSnapshot);
        // A single ancestor result with an empty node, or an empty update, is already the full
        // answer and nothing below needs pruning.
        if (ancestorUpdate.size() == 1 && (ancestorUpdate.get(0).getNode().isEmpty() || node.isEmpty())) {
            return ancestorUpdate;
        } else {
            Tree<QueryMap> tree = this.viewsTree.subTree(path);
            QueryMap queryMap = tree.getValue();
            if (queryMap != null) {
                if (queryMap.hasDefaultQuery()) {
                    ancestorUpdate.add(new NodeAndPath(node, path));
                } else {
                    ancestorUpdate.addAll(this.pruneNonDefaultQuery(queryMap, tree, node, mergedSnapshot));
                }
            } else {
                ancestorUpdate.addAll(this.pruneObjectToListeners(node, tree, mergedSnapshot));
            }

            return ancestorUpdate;
        }
    }

    void updateOldData(Node snapshot) {
        // The next raiseEventsForChange diffs from this snapshot.
        this.oldDataNode = snapshot;
    }

    /**
     * Builds a tree flagging each changed path, diffs old against current data under changePath,
     * and lets each view process its changes, marking queries complete around processing where the
     * flags say so.
     */
    public void raiseEventsForChange(final Path changePath, final List<Path> changedPaths) {
        if (this.logger.logsDebug()) {
            this.logger.debug("Raising events for " + changePath.toString());
        }

        final Tree<Boolean> completeTree = new Tree<Boolean>();
        Iterator<Path> changed = changedPaths.iterator();

        while (changed.hasNext()) {
            Path changedPath = changed.next();
            Tree<Boolean> tree = completeTree.subTree(changedPath);
            tree.setValue(Boolean.valueOf(true));
        }

        final Node snapshot = this.oldDataNode;
        // The previous base is held in snapshot and the field is advanced before the diff, so the
        // next call starts from this root.
        this.oldDataNode = this.data.getRootNode();
        SnapshotDiffer.diff(snapshot, this.oldDataNode, changePath, this.viewsTree, new SnapshotDiffer.DiffCallback() {
            public void onDiff(Path basePath, Node basePathSnapshot, List<Change> localChanges) {
                if (ViewManager.this.logger.logsDebug()) {
                    ViewManager.this.logger.debug("Doing onDiff with changes: " + (localChanges == null ? "null changes" : localChanges.toString()));
                }
                if (changePath.contains(basePath)) {
                    // Because shouldMarkComplete reads the deepest existing node on the path, a
                    // base path below a flagged path counts too: with changedPaths [/a] and
                    // basePath /a/b it lands on /a, whose value is true.
                    boolean complete = ViewManager.shouldMarkComplete(completeTree, basePath);
                    if (complete) {
                        // Queries are marked complete once before processChanges and once after,
                        // with different isInitial flags passed on to the tree walk.
                        ViewManager.this.markQueriesComplete(basePath, false);
                    }

                    ViewManager.this.processChanges(basePath, basePathSnapshot, localChanges);
                    if (complete) {
                        ViewManager.this.markQueriesComplete(basePath, true);
                    }
                } else {
                    ViewManager.this.processChanges(basePath, basePathSnapshot, localChanges);
                }

            }
        });
        // The change root itself is checked after the diff so queries at changePath are also
        // completed.
        if (shouldMarkComplete(completeTree, changePath)) {
            this.markQueriesComplete(changePath, true);
        }

    }

    /**
     * A null callback passes null params, so every view at the path is examined; returns null when
     * no QueryMap exists there, otherwise the paths removeQueries reports for re-listening.
     */
    public List<Path> removeEventCallback(Query query, ListenerContainer callback) {
        Path path = query.getPath();
        Tree<QueryMap> queryTree = this.viewsTree.subTree(path);
        QueryMap queryMap = queryTree.getValue();
        return queryMap != null ? this.removeQueries(queryMap, callback != null ? query.getParams() : null, callback) : null;
    }

    /**
     * Activates inactive QueryMaps in the subtree by starting their listens and gathers the paths
     * whose listens now cover them: a default query needs only its own path, otherwise one path
     * per distinct child of any view plus whatever the child trees yield.
     */
    private List<Path> collectListeners(Tree<QueryMap> tree) {
        final List newListenerPaths = new ArrayList();
        QueryMap queryMap = tree.getValue();
        if (queryMap != null && !queryMap.isActive()) {
            queryMap.activate(this.startListening(queryMap));
        }

        if (queryMap != null && queryMap.hasDefaultQuery()) {
            newListenerPaths.add(queryMap.getPath());
        } else {
            if (queryMap != null) {
                HashSet addedPrefixes = new HashSet();

                for (View view : queryMap.getViews()) {
                    // Every view here is expected to hold a ChildrenNode; children {x,y} and {y,z}
                    // at /p yield /p/x, /p/y and /p/z once each.
                    ChildrenNode node = (ChildrenNode) view.getSnapshotNode();

                    for (Map.Entry entry : node) {
                        String childName = ((ChildName) entry.getKey()).asString();
                        if (!addedPrefixes.contains(childName)) {
                            addedPrefixes.add(childName);
                            newListenerPaths.add(queryMap.getPath().child(childName));
                        }
                    }
                }
            }

            // Recursion into child trees happens only when this path has no default query, since a
            // default listen already covers them.
            tree.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                public void visitTree(Tree<QueryMap> tree) {
                    newListenerPaths.addAll(ViewManager.this.collectListeners(tree));
                }
            });
        }

        return newListenerPaths;
    }

    private View createView(Query query, Node snapshot, Context ctx) {
        // Default params get a DefaultView, any other params a QueryView.
        return query.getParams().isDefault() ? new DefaultView(query, snapshot, ctx) : new QueryView(query, snapshot, ctx);
    }

    /**
     * Removes the callback from matching views and drops, through the iterator, each view left
     * with no callbacks, returning the params of the dropped views.
     */
    private List<QueryParams> doRemoveQueries(QueryMap queryMap, QueryParams params, ListenerContainer callback) {
        List activeQueries = new ArrayList<QueryParams>();
        Iterator queryParamsSetIter = queryMap.getParamsSet().iterator();

        while (queryParamsSetIter.hasNext()) {
            QueryParams thisParams = (QueryParams) queryParamsSetIter.next();
            // Null or default params match every view at the path; other params match only an
            // equal entry.
            boolean paramsMatch = params == null || params.isDefault() || thisParams.equals(params);
            if (paramsMatch) {
                View thisView = queryMap.getView(thisParams);
                thisView.removeCallback(callback);
                if (!thisView.hasCallbacks()) {
                    queryParamsSetIter.remove();
                    activeQueries.add(thisParams);
                    // With specific params the loop stops after the first emptied view, while a
                    // null params call keeps sweeping.
                    if (params != null) {
                        break;
                    }
                }
            }
        }

        return activeQueries;
    }

    /**
     * Adds the view to its QueryMap and makes sure something listens for it without duplicating
     * listens already covered higher up.
     */
    private void ensureListening(Tree<QueryMap> tree, View listeningView) {
        QueryMap queryMap = tree.getValue();
        // An active default query here or above already delivers this data, so the view is only
        // registered.
        if (queryMap.hasActiveDefaultQuery() || hasActiveAncestor(tree)) {
            queryMap.set(listeningView.getParams(), listeningView);
        } else {
            Set oldParams = null;
            if (!queryMap.isEmpty()) {
                oldParams = new HashSet(queryMap.getParamsSet());
            }

            queryMap.set(listeningView.getParams(), listeningView);
            queryMap.activate(this.startListening(queryMap));
            if (oldParams != null) {
                // The new listen with the full param set starts before the old param set is
                // unlistened, which avoids a gap with nothing listening.
                this.connection.unlisten(listeningView.getQuery().getPath().toString(), oldParams);
            }
        }

        // Once this path has an active default query, every descendant QueryMap is deactivated
        // because this listen covers it.
        if (queryMap.hasActiveDefaultQuery()) {
            tree.forEachDescendant(new Tree.TreeVisitor<QueryMap>() {
                public void visitTree(Tree<QueryMap> tree) {
                    QueryMap queryMap = tree.getValue();
                    if (queryMap != null) {
                        queryMap.deactivate();
                    }

                }
            });
        }

    }

    /**
     * Walks up from the parent of changePath while subtree tracks the child of the current node on
     * the way to changePath, so subtree.getName() is the step from node toward the change.
     */
    private List<NodeAndPath> getAncestorUpdate(Path changePath, Node snapshot, SnapshotHolder mergedSnapshot) {
        Tree<QueryMap> subtree = this.viewsTree.subTree(changePath);
        Tree<QueryMap> node = subtree.getParent();
        ArrayList results = new ArrayList();

        while (node != null) {
            QueryMap queryMap = node.getValue();
            if (queryMap != null) {
                // An ancestor default query sees the whole change, so any earlier results are
                // dropped for a single full entry.
                if (queryMap.hasDefaultQuery()) {
                    results = new ArrayList();
                    results.add(new NodeAndPath(snapshot, changePath));
                    return results;
                }

                // For a change at /a/b/c with a non-default query at /a, the name checked there is
                // b; if b is IN_VIEW or ENTERING_VIEW the result is [(snapshot, /a/b/c)].
                Map childRelevance = this.getChildRelevance(changePath, queryMap, snapshot, mergedSnapshot);
                ChildName childName = ChildName.fromString(subtree.getName());
                if (childRelevance.containsKey(childName)) {
                    QueryView.ViewState childState = (QueryView.ViewState) childRelevance.get(childName);
                    if (childState != QueryView.ViewState.IN_VIEW && childState != QueryView.ViewState.ENTERING_VIEW) {
                        if (childState == QueryView.ViewState.LEAVING_VIEW) {
                            // A child leaving an ancestor's view contributes an empty node at
                            // changePath and the walk continues upward.
                            results.add(new NodeAndPath(EmptyNode.Empty(), changePath));
                        }
                    } else {
                        results = new ArrayList();
                        results.add(new NodeAndPath(snapshot, changePath));
                        return results;
                    }
                }
            }

            node = node.getParent();
            subtree = subtree.getParent();
        }

        return results;
    }

    /**
     * Merges per-child view states across every view at the QueryMap, which must all be QueryViews
     * since each is cast; callers reach it only when no default query exists there.
     */
    private Map<ChildName, QueryView.ViewState> getChildRelevance(Path changePath, QueryMap queryMap, Node oldSnapshot, SnapshotHolder mergedSnapshot) {
        final Map<ChildName, QueryView.ViewState> childRelevance = new HashMap<ChildName, QueryView.ViewState>();

        for (View view : queryMap.getViews()) {
            Map<ChildName, QueryView.ViewState> viewRelevance = ((QueryView) view).getChildRelevance(changePath, oldSnapshot, mergedSnapshot);

            for (Map.Entry<ChildName, QueryView.ViewState> entry : viewRelevance.entrySet()) {
                ChildName childName = entry.getKey();
                QueryView.ViewState newState = entry.getValue();
                // IN_VIEW always wins, and two views disagreeing also yield IN_VIEW: LEAVING_VIEW
                // from one and ENTERING_VIEW from another for child c stores IN_VIEW.
                if (newState == QueryView.ViewState.IN_VIEW) {
                    childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                } else if (!childRelevance.containsKey(childName)) {
                    childRelevance.put(childName, newState);
                } else if (childRelevance.get(childName) != newState) {
                    childRelevance.put(childName, QueryView.ViewState.IN_VIEW);
                }
            }
        }

        // A leaf snapshot has no children, so this fill step is skipped for it.
        if (!oldSnapshot.isLeafNode()) {
            ChildrenNode childrenSnapshot = (ChildrenNode) oldSnapshot;
            // Children not covered by any view are out of view
            childrenSnapshot.forEachChild(new ChildrenNode.ChildVisitor() {
                public void visitChild(ChildName name, Node child) {
                    if (!childRelevance.containsKey(name)) {
                        childRelevance.put(name, QueryView.ViewState.OUT_OF_VIEW);
                    }
                }
            });
        }

        return childRelevance;
    }

    private boolean hasActiveAncestor(Tree<QueryMap> queryTree) {
        // Uses the one-argument forEachAncestor and is true when a QueryMap found on that walk has
        // an active default query.
        return queryTree.forEachAncestor(new Tree.TreeFilter<QueryMap>() {
            public boolean filterTreeNode(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();
                return queryMap != null && queryMap.hasActiveDefaultQuery();
            }
        });
    }

    /**
     * Marks every QueryMap in the subtree at path complete; tree nodes with no QueryMap are
     * skipped.
     */
    private void markQueriesComplete(Path path, boolean isInitial) {
        if (this.logger.logsDebug()) {
            this.logger.debug("Marking queries complete for " + path.toString());
        }

        Tree<QueryMap> tree = this.viewsTree.subTree(path);
        Tree.TreeVisitor completeVisitor = new Tree.TreeVisitor<QueryMap>() {
            public void visitTree(Tree<QueryMap> tree) {
                QueryMap queryMap = tree.getValue();

                if (ViewManager.this.logger.logsDebug()) {
                    ViewManager.this.logger.debug("Marking queryMap complete:" + queryMap);
                }

                if (queryMap != null) {
                    queryMap.markComplete();
                }

            }
        };
        tree.forEachDescendant(completeVisitor, isInitial, true);
    }

    /**
     * Null changes mean nothing to apply; only views at exactly path receive the node and changes.
     */
    private void processChanges(Path path, Node node, List<Change> changes) {
        if (changes != null) {
            Tree<QueryMap> tree = this.viewsTree.subTree(path);
            QueryMap queryMap = tree.getValue();
            if (queryMap != null) {
                Iterator viewIterator = queryMap.getViews().iterator();

                while (viewIterator.hasNext()) {
                    View view = (View) viewIterator.next();
                    view.processChanges(node, changes);
                }
            }

        }
    }

    /**
     * Splits an update at a non-default query's path: IN_VIEW and ENTERING_VIEW children are
     * copied into a trimmed node, LEAVING_VIEW children get an explicit empty node, and leaving or
     * out-of-view children are still pruned toward deeper listeners.
     */
    private List<NodeAndPath> pruneNonDefaultQuery(QueryMap queryMap, Tree<QueryMap> snapshotTree, Node node, SnapshotHolder mergedSnapshot) {
        Path listenPath = queryMap.getPath();
        Map childRelevance = this.getChildRelevance(listenPath, queryMap, node, mergedSnapshot);
        Node newRemoteNode = EmptyNode.Empty();
        Iterator i = childRelevance.entrySet().iterator();
        List childUpdates = new ArrayList();

        while (true) {
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                ChildName childName = (ChildName) entry.getKey();
                QueryView.ViewState childState = (QueryView.ViewState) entry.getValue();
                Path childPath = new Path(childName.asString());
                if (childState != QueryView.ViewState.IN_VIEW && childState != QueryView.ViewState.ENTERING_VIEW) {
                    if (childState == QueryView.ViewState.LEAVING_VIEW) {
                        childUpdates.add(new NodeAndPath(EmptyNode.Empty(), listenPath.child(childName.asString())));
                        childUpdates.addAll(this.pruneObjectToListeners(node.getChild(childPath), snapshotTree.subTree(childPath), mergedSnapshot));
                    } else {
                        childUpdates.addAll(this.pruneObjectToListeners(node.getChild(childPath), snapshotTree.subTree(childPath), mergedSnapshot));
                    }
                } else {
                    // For node {a:1,b:2,c:3} with a IN_VIEW, b LEAVING_VIEW and c OUT_OF_VIEW,
                    // only a is copied here, b gets an empty entry, and both b and c are searched
                    // for deeper listeners.
                    newRemoteNode = newRemoteNode.updateChild(childPath, node.getImmediateChild(childName));
                }
            }

            // The trimmed node for the listen path is placed first in the list, ahead of child
            // entries.
            childUpdates.add(0, new NodeAndPath(newRemoteNode, listenPath));
            return childUpdates;
        }
    }

    /**
     * Routes a node to the listeners in snapshotTree: a default query takes the whole node at the
     * tree's path, a non-default query is pruned, and a tree with no QueryMap recurses into its
     * children.
     */
    private List<NodeAndPath> pruneObjectToListeners(final Node node, Tree<QueryMap> snapshotTree, final SnapshotHolder mergedSnapshot) {
        List snapshots = null;
        QueryMap queryMap = snapshotTree.getValue();
        if (queryMap != null) {
            if (queryMap.hasDefaultQuery()) {
                snapshots = Arrays.asList(new NodeAndPath[]{new NodeAndPath(node, snapshotTree.getPath())});
            } else {
                snapshots = this.pruneNonDefaultQuery(queryMap, snapshotTree, node, mergedSnapshot);
            }
        } else {
            snapshots = new ArrayList();
            final List finalSnapshots = snapshots;
            snapshotTree.forEachChild(new Tree.TreeVisitor<QueryMap>() {
                public void visitTree(Tree<QueryMap> tree) {
                    Node childNode = null;
                    if (node.isLeafNode()) {
                        // A leaf has no children, so each child listener receives an empty node.
                        childNode = EmptyNode.Empty();
                    } else {
                        ChildName childName = ChildName.fromString(tree.getName());
                        childNode = node.getImmediateChild(childName);
                    }

                    finalSnapshots.addAll(ViewManager.this.pruneObjectToListeners(childNode, tree, mergedSnapshot));
                }
            });
        }

        return snapshots;
    }

    /**
     * Each view raises cancel events with the error, and then every query at the map is removed.
     */
    private void raiseCancelEvents(QueryMap queryMap, FirebaseError error) {
        Iterator viewIterator = queryMap.getViews().iterator();

        while (viewIterator.hasNext()) {
            View activeView = (View) viewIterator.next();
            activeView.raiseCancelEvents(error);
        }

        this.removeQueries(queryMap);
    }

    private List<Path> removeQueries(QueryMap queryMap) {
        return this.removeQueries(queryMap, null, null);
    }

    /**
     * Removes matching views and, if any view was emptied and no ancestor default listen covers
     * the path, returns the listener paths that must now be established beneath it.
     */
    private List<Path> removeQueries(QueryMap queryMap, QueryParams params, ListenerContainer callback) {
        Path path = queryMap.getPath();
        Tree subtree = this.viewsTree.subTree(path);

        List activeQueries = this.doRemoveQueries(queryMap, params, callback);
        List results = null;

        // An emptied QueryMap is detached so the tree no longer reports a listener here.
        if (queryMap.isEmpty()) {
            subtree.setValue(null);
        }

        if (activeQueries.size() <= 0 || this.hasActiveAncestor(subtree)) {
            return results;
        } else {
            Tree parent = subtree.getParent();
            Tree childTree = subtree;

            // Check whether an ancestor query's view still contains this child
            boolean foundAncestorDefault;
            String name;
            // parent and childTree advance together, so name is always the step from parent toward
            // the removed path; every view of an ancestor map is cast to QueryView.
            for (foundAncestorDefault = false; !foundAncestorDefault && parent != null; parent = parent.getParent()) {
                QueryMap parentMap = (QueryMap) parent.getValue();
                if (parentMap != null) {
                    name = childTree.getName();
                    Iterator viewIterator = parentMap.getViews().iterator();

                    while (!foundAncestorDefault && viewIterator.hasNext()) {
                        View view = (View) viewIterator.next();
                        foundAncestorDefault = ((QueryView) view).hasChild(name);
                    }
                }

                childTree = parent;
            }

            if (!queryMap.hasActiveDefaultQuery()) {
                // The stop listener is taken out and descendant listens are collected, which can
                // start new listens, before the old listen is stopped.
                final QueryMap.StopListener stopListener = queryMap.removeStopListener();
                results = this.collectListeners(subtree);
                if (stopListener != null) {
                    stopListener.stopListening();
                }
            }

            // If an ancestor view still contains this child, no paths are returned even though
            // listens may have been collected above.
            if (foundAncestorDefault) {
                results = null;
            }

            return results;
        }
    }

    private static boolean shouldMarkComplete(Tree<Boolean> completeTree, Path changePath) {
        // lastNodeOnPath yields the deepest existing node along the path; a null value counts as
        // not complete.
        TreeNode<Boolean> changedNode = completeTree.lastNodeOnPath(changePath);
        return changedNode.value != null && changedNode.value.booleanValue();
    }

    /**
     * Starts a server listen for the QueryMap and returns the handle that later stops it; path,
     * params and the default flag are captured now, with params copied into a new HashSet, so
     * later edits to the map do not change what the completion callback and stopListening act on.
     */
    private QueryMap.StopListener startListening(final QueryMap queryMap) {
        QueryMap.StopListener stopListener = null;
        if (this.connection != null) {

            final Path path = queryMap.getPath();
            final Set params = new HashSet(queryMap.getParamsSet());
            final Boolean isDefault = queryMap.hasDefaultQuery();

            class StopListenerImpl implements QueryMap.StopListener {
                /**
                 * Set before unlistening so a listen completion arriving afterwards leaves the
                 * views untouched.
                 */
                public Boolean stopped = Boolean.valueOf(false);

                public void stopListening() {
                    // Expects a non-empty param set; the assert is checked only when assertions
                    // are enabled.
                    assert (!params.isEmpty());

                    this.stopped = Boolean.valueOf(true);
                    ViewManager.this.connection.unlisten(queryMap.getPath().toString(), params);
                }
            }

            final StopListenerImpl listener = new StopListenerImpl();
            stopListener = listener;
            this.connection.listen(queryMap, new Firebase.CompletionListener() {
                public void onComplete(FirebaseError error, Firebase firebase) {
                    // A failed listen cancels every view at the map and removes all its queries.
                    if (error != null) {
                        if (ViewManager.this.logger.logsDebug()) {
                            ViewManager.this.logger.debug("Adding a listener failed for " + queryMap.getPath());
                        }

                        ViewManager.this.raiseCancelEvents(queryMap, error);
                    } else if (!listener.stopped.booleanValue()) {
                        // A default listen completes the whole subtree at path, while other
                        // listens complete only their own views that are still registered.
                        if (isDefault.booleanValue()) {
                            ViewManager.this.markQueriesComplete(path, true);
                        } else {
                            Iterator paramsIterator = params.iterator();

                            while (paramsIterator.hasNext()) {
                                QueryParams queryParams = (QueryParams) paramsIterator.next();
                                View view = queryMap.getView(queryParams);
                                if (view != null) {
                                    view.markComplete();
                                }
                            }
                        }
                    }

                }
            });
        } else {
            // Without a connection nothing is listened to, so stopping does nothing.
            stopListener = new QueryMap.StopListener() {
                public void stopListening() {
                }
            };
        }

        return stopListener;
    }
}
