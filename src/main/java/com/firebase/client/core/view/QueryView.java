/*
 * Keeps a child-level copy of the data at a query's path, limited to the query's start, end and
 * limit bounds, and turns raw child changes into the events those bounds imply. filterChanges
 * turns the parameters into name-and-priority predicates, checks each change against them while
 * updating the snapshotNode field in place, then walks the new complete data to refill or trim the
 * limit window. getChildRelevance runs filterChanges as a dry run on a hypothetical write and
 * restores the field afterwards.
 */
package com.firebase.client.core.view;

import com.firebase.client.Query;
import com.firebase.client.core.Constants;
import com.firebase.client.core.Context;
import com.firebase.client.core.Path;
import com.firebase.client.core.SnapshotHolder;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A view that applies a query's start, end and limit constraints.
 */
public class QueryView extends View {

    /**
     * Starts from an empty node and passes the changes generated for the given snapshot to
     * processChanges, so the initial contents arrive as changes rather than being copied in
     * directly.
     */
    public QueryView(Query query, Node snapshot, final Context context) {
        super(query, EmptyNode.Empty(), context);
        this.processChanges(snapshot, this.generateChangesForSnapshot(snapshot));
    }

    /**
     * Walks children from the front, or from the back when reverse is set, counting only those
     * passing every constraint, and returns the one where the count reaches the limit, the last
     * passing child if fewer pass, or null for a leaf or when none pass; with a to d all passing
     * and limit 2 it gives b forward and c in reverse.
     */
    private ChildName findLastChildWithinLimit(Node node, final List<ChildConstraint> constraints, int limit, boolean reverse) {
        ChildName lastChild = null;
        if (!node.isLeafNode()) {
            final LimitProgress progress = new LimitProgress(limit, null);
            final ChildrenNode.ShortCircuitingChildVisitor predicate = new ChildrenNode.ShortCircuitingChildVisitor() {
                @Override
                public boolean shouldContinue(ChildName childName, Node node) {
                    if (meetsAllConstraints(node, childName, constraints)) {
                        progress.setLastChild(childName);
                        // Stopping as soon as the count hits zero keeps lastChild at the limit-th
                        // match; a limit of zero or below never hits zero, so every match is
                        // visited.
                        if (progress.decrementLimit()) {
                            return false;
                        }
                    }
                    return true;
                }
            };
            ((ChildrenNode) node).forEachChild(predicate, reverse);
            lastChild = progress.getLastChild();
        }
        return lastChild;
    }

    /**
     * Tests the child's name with the node's own priority against each predicate and fails on the
     * first miss; an empty list passes everything.
     */
    private boolean meetsAllConstraints(Node node, ChildName childName, List<ChildConstraint> childConstraints) {
        NodePriority priority = node.getPriority();
        for (ChildConstraint childConstraint : childConstraints) {
            if (!childConstraint.meetsConstraint(childName, priority)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines which children enter, stay in or leave this view when value is set at path.
     */
    public Map<ChildName, ViewState> getChildRelevance(Path path, Node value, SnapshotHolder snapshotHolder) {
        // Every child now in the view starts as IN_VIEW; children that were never in the view and
        // do not enter are left out of the map.
        final Map<ChildName, ViewState> childRelevance = new HashMap<ChildName, ViewState>();
        if (!snapshotNode.isLeafNode()) {
            ((ChildrenNode) snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName childName, Node childNode) {
                    childRelevance.put(childName, ViewState.IN_VIEW);
                }
            });
        }

        // filterChanges rewrites the snapshotNode field while the hypothetical write is diffed, so
        // the field is saved here and restored before returning.
        Node saved = this.snapshotNode;

        // This local shadows the field: below, the bare name is the holder's root, while
        // this.snapshotNode is the view's own node.
        Node snapshotNode = snapshotHolder.getRootNode();

        Tree<Boolean> affectedTree = new Tree<Boolean>();

        affectedTree.subTree(query.getPath()).setValue(true);

        // Diffs the root before and after placing value at path; only change lists reported for
        // the query's own path go through filterChanges, and its returned events are ignored,
        // since only its update of the field is used.
        SnapshotDiffer.diff(snapshotNode, snapshotNode.updateChild(path, value), path, affectedTree, new SnapshotDiffer.DiffCallback() {
            @Override
            public void onDiff(Path path, Node afterNode, List<Change> changeList) {
                if (changeList != null && path.equals(QueryView.this.query.getPath())) {
                    filterChanges(afterNode, changeList);
                }
            }
        });
        if (!this.snapshotNode.isLeafNode()) {
            ((ChildrenNode) this.snapshotNode).forEachChild(new ChildrenNode.ChildVisitor() {
                @Override
                public void visitChild(ChildName childName, Node childNode) {
                    if (!childRelevance.containsKey(childName)) {
                        childRelevance.put(childName, ViewState.ENTERING_VIEW);
                    }
                }
            });
            // Add everything that was removed
            for (Map.Entry<ChildName, ViewState> entry : childRelevance.entrySet()) {
                // Entering children are present in the view, so only earlier children that
                // vanished are switched here.
                if (this.snapshotNode.getImmediateChild(entry.getKey()).isEmpty()) {
                    entry.setValue(ViewState.LEAVING_VIEW);
                }
            }
        } else {
            // The view is now a leaf, so every child seen before leaves the view
            for (Map.Entry<ChildName, ViewState> entry : childRelevance.entrySet()) {
                entry.setValue(ViewState.LEAVING_VIEW);
            }
        }
        this.snapshotNode = saved;
        return childRelevance;
    }

    public boolean hasChild(String name) {
        return !this.snapshotNode.getImmediateChild(ChildName.fromString(name)).isEmpty();
    }

    /**
     * Applies the query's constraints to the changes and returns the resulting events.
     */
    @Override
    protected List<Change> filterChanges(Node newComplete, List<Change> changes) {
        // Returns null, not an empty list, when there is nothing to filter; otherwise the result
        // can still be empty.
        if (changes == null || changes.isEmpty()) {
            return null;
        }

        final QueryParams params = query.getParams();
        // Each bound becomes a predicate, and a child belongs to the view only if every predicate
        // passes.
        final List<ChildConstraint> childConstraints = new ArrayList<ChildConstraint>();
        if (params.hasStartSet()) {
            if (params.getStartName() != null) {
                final NameAndPriority start = new NameAndPriority(ChildName.fromString(params.getStartName()), params.getStartPriority());
                childConstraints.add(new ChildConstraint() {
                    @Override
                    public boolean meetsConstraint(ChildName childName, NodePriority priority) {
                        // compareTo below 1 means the start is at or before the child, so the
                        // start bound is inclusive.
                        return start.compareTo(new NameAndPriority(childName, priority)) < 1;
                    }
                });
            }

            // Added whenever a start is set, with or without a start name, so the child's priority
            // must also be at or after the start priority.
            childConstraints.add(new ChildConstraint() {
                @Override
                public boolean meetsConstraint(ChildName childName, NodePriority priority) {
                    return params.getStartPriority().compareTo(priority) < 1;
                }
            });
        }

        if (params.hasEndSet()) {
            if (params.getEndName() != null) {
                final NameAndPriority end = new NameAndPriority(ChildName.fromString(params.getEndName()), params.getEndPriority());
                childConstraints.add(new ChildConstraint() {
                    @Override
                    public boolean meetsConstraint(ChildName childName, NodePriority priority) {
                        // compareTo above -1 means the end is at or after the child, so the end
                        // bound is inclusive.
                        return end.compareTo(new NameAndPriority(childName, priority)) > -1;
                    }
                });
            } else {
                // Without an end name only priority is checked, and no end predicate is added when
                // the end priority is null.
                if (params.getEndPriority() != null) {
                    childConstraints.add(new ChildConstraint() {
                        @Override
                        public boolean meetsConstraint(ChildName childName, NodePriority priority) {
                            return params.getEndPriority().compareTo(priority) > -1;
                        }
                    });
                }
            }
        }

        ChildName startLimitAt = null;
        ChildName endLimitAt = null;
        // The limit is anchored at the start when one is set and at the end otherwise, and is
        // found over newComplete, the data after the change; with a to e all in bounds and limit
        // 2, a start anchor caps the view at b, while no start walks back from e and floors it at
        // d.
        if (params.hasLimitSet()) {
            if (params.hasStartSet()) {
                endLimitAt = findLastChildWithinLimit(newComplete, childConstraints, params.getLimit(), false);
                if (endLimitAt != null) {
                    NodePriority priorityOfLimit = newComplete.getImmediateChild(endLimitAt).getPriority();
                    final NameAndPriority endLimit = new NameAndPriority(endLimitAt, priorityOfLimit);
                    childConstraints.add(new ChildConstraint() {
                        @Override
                        public boolean meetsConstraint(ChildName childName, NodePriority priority) {
                            return endLimit.compareTo(new NameAndPriority(childName, priority)) > -1;
                        }
                    });
                }
            } else {
                startLimitAt = this.findLastChildWithinLimit(newComplete, childConstraints, params.getLimit(), true);
                if (startLimitAt != null) {
                    NodePriority priorityOfLimit = newComplete.getImmediateChild(startLimitAt).getPriority();
                    final NameAndPriority startLimit = new NameAndPriority(startLimitAt, priorityOfLimit);
                    childConstraints.add(new ChildConstraint() {
                        @Override
                        public boolean meetsConstraint(ChildName childName, NodePriority priority) {
                            return startLimit.compareTo(new NameAndPriority(childName, priority)) < 1;
                        }
                    });
                }
            }
        }

        Iterator<Change> iterator = changes.iterator();
        // Removals go to out at once; additions, moves and changes are held so their predecessors
        // can be computed against the final view, and every accepted change updates the
        // snapshotNode field as it goes.
        List<Change> out = new ArrayList<Change>();
        List<Change> addedChildren = new ArrayList<Change>();
        List<Change> changedChildren = new ArrayList<Change>();
        List<Change> movedChildren = new ArrayList<Change>();
        while (iterator.hasNext()) {
            Change change = iterator.next();
            ChildName childName = change.getChildName();
            Node childNode = change.getSnapshotNode();
            switch (change.getEventType()) {
                case CHILD_ADDED:
                    if (meetsAllConstraints(childNode, childName, childConstraints)) {
                        snapshotNode = snapshotNode.updateImmediateChild(childName, childNode);
                        addedChildren.add(change);
                    }
                    break;
                case CHILD_CHANGED:
                    // Reported only for a child already in the view that still passes the bounds.
                    if (!this.snapshotNode.getImmediateChild(childName).isEmpty() && meetsAllConstraints(childNode, childName, childConstraints)) {
                        snapshotNode = snapshotNode.updateImmediateChild(childName, childNode);
                        changedChildren.add(change);
                    }
                    break;
                case CHILD_REMOVED:
                    if (!this.snapshotNode.getImmediateChild(childName).isEmpty()) {
                        snapshotNode = snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                        out.add(change);
                    }
                    break;
                case CHILD_MOVED:
                    // Split by whether the child was in the view and passes the bounds now: both
                    // gives a move, only before gives a removal carrying the old node, only now
                    // gives an addition, neither is dropped.
                    boolean oldMatches = !snapshotNode.getImmediateChild(childName).isEmpty();
                    boolean newMatches = meetsAllConstraints(childNode, childName, childConstraints);
                    if (oldMatches) {
                        if (newMatches) {
                            snapshotNode = snapshotNode.updateImmediateChild(childName, childNode);
                            movedChildren.add(change);
                        } else {
                            out.add(new Change(Constants.EventType.CHILD_REMOVED, snapshotNode.getImmediateChild(childName), childName));
                            snapshotNode = snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                        }
                    } else {
                        // Not in the view before, so it is reported as added rather than moved
                        if (newMatches) {
                            snapshotNode = snapshotNode.updateImmediateChild(childName, childNode);
                            addedChildren.add(change);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // With a limit anchor, walks newComplete from the anchored end to fill the view up to the
        // anchor and drop anything beyond it, since the changes may have left it short or
        // overfull.
        if (endLimitAt != null || startLimitAt != null) {
            ChildName windowEnd = endLimitAt != null ? endLimitAt : startLimitAt;

            ChildrenNode oldChildren = (ChildrenNode) snapshotNode;
            ChildrenNode afterChildren = (ChildrenNode) newComplete;

            boolean reversed = startLimitAt != null;
            // Children up to and including this edge of the view are already present; those after
            // it are added until windowEnd is reached.
            final ChildName startAddingAt = reversed ? oldChildren.getFirstChildName() : oldChildren.getLastChildName();
            final WindowProgress progress = new WindowProgress();
            final List<Change> expandedChanges = out;
            afterChildren.forEachChild(new ChildrenNode.ShortCircuitingChildVisitor() {
                @Override
                public boolean shouldContinue(ChildName childName, Node childNode) {
                    // An empty view has no edge, so adding starts with the first child visited.
                    if (!progress.isAdding() && startAddingAt == null) {
                        progress.setAdding(true);
                    }
                    // Past both the window end and the old edge, nothing further can change.
                    if (progress.isAdding() && progress.isDeleting()) {
                        return false;
                    }
                    // Children past the window end are removed, children past the old edge are added
                    if (progress.isDeleting()) {
                        // Removals carry the node from newComplete and go straight to out, while
                        // additions wait in addedChildren for a predecessor.
                        expandedChanges.add(new Change(Constants.EventType.CHILD_REMOVED, childNode, childName));
                        snapshotNode = snapshotNode.updateImmediateChild(childName, EmptyNode.Empty());
                    } else if (progress.isAdding()) {
                        addedChildren.add(new Change(Constants.EventType.CHILD_ADDED, childNode, childName));
                        snapshotNode = snapshotNode.updateImmediateChild(childName, childNode);
                    }
                    // Flags are set after handling the child, so neither edge child is itself
                    // added or removed; with limit 3 from start a, view a, c and newComplete a, c,
                    // d, e, adding starts after c, d is added and ends the window, and the walk
                    // stops at e.
                    if (startAddingAt != null && startAddingAt.equals(childName)) {
                        progress.setAdding(true);
                    }
                    if (windowEnd.equals(childName)) {
                        progress.setDeleting(true);
                    }
                    return true;
                }
            }, reversed);
        }

        // Predecessors are looked up in the final view, after every addition and removal has been
        // applied.
        for (Change addedEvent : addedChildren) {
            ChildName oldPredecessor = snapshotNode.getPredecessorChildName(addedEvent.getChildName(), addedEvent.getSnapshotNode());
            out.add(new Change(Constants.EventType.CHILD_ADDED, addedEvent.getSnapshotNode(), addedEvent.getChildName(), oldPredecessor));
        }

        for (Change movedEvent : movedChildren) {
            ChildName oldPredecessor = snapshotNode.getPredecessorChildName(movedEvent.getChildName(), movedEvent.getSnapshotNode());
            out.add(new Change(Constants.EventType.CHILD_MOVED, movedEvent.getSnapshotNode(), movedEvent.getChildName(), oldPredecessor));
        }

        for (Change changedEvent : changedChildren) {
            ChildName oldPredecessor = snapshotNode.getPredecessorChildName(changedEvent.getChildName(), changedEvent.getSnapshotNode());
            out.add(new Change(Constants.EventType.CHILD_CHANGED, changedEvent.getSnapshotNode(), changedEvent.getChildName(), oldPredecessor));
        }

        // complete comes from View; a VALUE event carrying the whole filtered node follows only
        // when the view is complete and at least one child event was produced.
        if (this.complete) {
            if (out.size() > 0) {
                out.add(new Change(Constants.EventType.VALUE, snapshotNode));
            }
        }

        return out;
    }

    /**
     * Predicate on a child's name and priority; filterChanges turns each bound and limit into one.
     */
    private interface ChildConstraint {
        boolean meetsConstraint(ChildName childName, NodePriority priority);
    }

    /**
     * As set by getChildRelevance: IN_VIEW for children present before and after, ENTERING_VIEW
     * for present only after, LEAVING_VIEW for present only before.
     */
    public enum ViewState {
        ENTERING_VIEW,
        LEAVING_VIEW,
        IN_VIEW,
        OUT_OF_VIEW
    }

    /**
     * Mutable count and last match for findLastChildWithinLimit, held in an object because the
     * anonymous visitor cannot assign the method's locals.
     */
    private static class LimitProgress {
        private int limit;
        private ChildName lastChild;

        private LimitProgress(int limit, ChildName lastChild) {
            this.limit = limit;
            this.lastChild = lastChild;
        }

        public boolean decrementLimit() {
            // Pre-decrements, so it returns true exactly when this call brings the count to zero.
            return --this.limit == 0;
        }

        public ChildName getLastChild() {
            return this.lastChild;
        }

        public void setLastChild(ChildName lastChild) {
            this.lastChild = lastChild;
        }
    }

    /**
     * Flags for the window walk in filterChanges, changed from inside the anonymous visitor:
     * adding turns on after the view's old edge, deleting after the window end.
     */
    private static class WindowProgress {
        private boolean adding = false;
        private boolean deleting = false;

        public boolean isAdding() {
            return this.adding;
        }

        public boolean isDeleting() {
            return this.deleting;
        }

        public void setAdding(boolean adding) {
            this.adding = adding;
        }

        public void setDeleting(boolean deleting) {
            this.deleting = deleting;
        }
    }


}
