package com.firebase.client.core.view;

import com.firebase.client.core.Constants;
import com.firebase.client.core.Path;
import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.NodeUtilities;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.ChildrenNode;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reports differences between two snapshots at a path through a callback. Every changed node under
 * the path gets a callback, and so does every ancestor above it when the diff mask covers that
 * ancestor.
 */
public class SnapshotDiffer {

    public static interface DiffCallback {
        public void onDiff(Path path, Node snapshot, List<Change> changes);
    }

    private Tree diffMask;
    private DiffCallback callback;

    private SnapshotDiffer(Tree diffMask, DiffCallback callback) {
        this.diffMask = diffMask;
        this.callback = callback;
    }

    /**
     * A null entry sorts after any real entry, so once one iterator runs out, the other side
     * drains as all removals or all additions. Equal keys return 0 before priorities are looked
     * at, so a child whose priority changed is still matched with itself.
     */
    private int compareChildren(Map.Entry<ChildName, Node> entry, Map.Entry<ChildName, Node> entry2) {
        if (entry == null) {
            return 1;
        } else if (entry2 == null) {
            return -1;
        } else if (entry.getKey().equals(entry2.getKey())) {
            return 0;
        } else {
            return NodeUtilities.nameAndPriorityCompare(entry.getKey(), entry.getValue().getPriority(), entry2.getKey(), entry2.getValue().getPriority());
        }
    }

    /**
     * Diffs the subtree at path. If the subtree or its own priority changed, each ancestor is then
     * told about it as well.
     */
    public static void diff(Node before, Node after, Path path, Tree diffMask, DiffCallback callback) {
        Node beforeChild = before.getChild(path);
        Node afterChild = after.getChild(path);

        SnapshotDiffer diffTracker = new SnapshotDiffer(diffMask, callback);
        boolean somethingChanged = diffTracker.diffRecursive(path, beforeChild, afterChild);

        boolean priorityChanged = false;
        // Priority is compared only when both sides exist. An addition or removal already makes
        // somethingChanged true.
        if (!beforeChild.isEmpty() && !afterChild.isEmpty()) {
            priorityChanged = beforeChild.getPriority().compareTo(afterChild.getPriority()) != 0;
        }

        if (somethingChanged || priorityChanged) {
            diffTracker.propagateDiffUpward(path, before, after, somethingChanged, priorityChanged);
        }
    }

    /**
     * This method performs a recursive diff on the children of two ChildrenNode objects. Both maps
     * are traversed together, and appropriate discrete events are collected:
     *  - CHILD_CHANGED events for children which changed
     *  - CHILD_MOVED events for children whose priority changed
     *  - CHILD_ADDED events for children that were added
     *  - CHILD_REMOVED events for children that were removed
     * A child that shows up both as removed and as added is reported as CHILD_MOVED.
     *
     * Events for a child are only returned if they are not already covered by the diff mask. For
     * a "masked" child, the diffChildrenRecursive does not return any events. However, its return
     * value will indicate if anything in the child tree has changed
     *
     * @param basePath The path of the children being processed
     * @param before The map of the children before
     * @param after The map of the children after
     * @param optEvents The (optional if a masked child) list of events to collect the events in
     * @return true, if changes were detected, otherwise false
     */
    private boolean diffChildrenRecursive(final Path basePath, ChildrenNode before, ChildrenNode after, List<Change> optEvents) {
        boolean changed = false;
        // Events are collected only when there is no mask or the mask has something under
        // basePath. Otherwise just the changed flag matters.
        boolean shouldProduceEvents = diffMask == null || !diffMask.subTree(basePath).isEmpty();

        // Don't actually report changes for children in a masked subtree

        final List<Map.Entry<ChildName, Node>> addedChildren = new ArrayList<Map.Entry<ChildName, Node>>();
        final List<Map.Entry<ChildName, Node>> removedChildren = new ArrayList<Map.Entry<ChildName, Node>>();
        final List<Pair<Map.Entry<ChildName, Node>>> movedChildren = new ArrayList<Pair<Map.Entry<ChildName, Node>>>();
        final List<Map.Entry<ChildName, Node>> changedChildren = new ArrayList<Map.Entry<ChildName, Node>>();

        // These map a child key to its index in addedChildren or removedChildren. A child whose
        // sort position moved shows up once as removed and once as added, and the two sightings
        // are paired as a move.
        final Map<ChildName, Integer> addedChildrenInverse = new HashMap<ChildName, Integer>();
        final Map<ChildName, Integer> removedChildrenInverse = new HashMap<ChildName, Integer>();

        final Iterator<Map.Entry<ChildName, Node>> iteratorBefore = before.iterator();
        final Iterator<Map.Entry<ChildName, Node>> iteratorAfter = after.iterator();
        Map.Entry<ChildName, Node> beforeChild = iteratorBefore.hasNext() ? iteratorBefore.next() : null;
        Map.Entry<ChildName, Node> afterChild = iteratorAfter.hasNext() ? iteratorAfter.next() : null;
        int comparison;
        // Merge walk over two iterators that share one sort order, advancing the side that sorts
        // first.
        while (beforeChild != null || afterChild != null) {
            comparison = compareChildren(beforeChild, afterChild);
            if (comparison < 0) {
                // before < after: Child was removed
                assert (beforeChild != null);
                if (addedChildrenInverse.containsKey(beforeChild.getKey())) {
                    final int added = addedChildrenInverse.get(beforeChild.getKey());
                    movedChildren.add(new Pair<Map.Entry<ChildName, Node>>(beforeChild, addedChildren.get(added)));
                    // The slot is cleared rather than removed so that indices already stored in
                    // addedChildrenInverse stay valid. The null is skipped when events are
                    // emitted.
                    addedChildren.set(added, null);
                } else {
                    removedChildrenInverse.put(beforeChild.getKey(), removedChildren.size());
                    removedChildren.add(beforeChild);
                }
                changed = true;
                beforeChild = iteratorBefore.hasNext() ? iteratorBefore.next() : null;
            } else if (comparison > 0) {
                // before > after: Child was added
                assert (afterChild != null);
                if (removedChildrenInverse.containsKey(afterChild.getKey())) {
                    final int removed = removedChildrenInverse.get(afterChild.getKey());
                    movedChildren.add(new Pair<Map.Entry<ChildName, Node>>(removedChildren.get(removed), afterChild));
                    // Cleared for the same reason: the indices in removedChildrenInverse must keep
                    // pointing at the right slots.
                    removedChildren.set(removed, null);
                } else {
                    addedChildrenInverse.put(afterChild.getKey(), addedChildren.size());
                    addedChildren.add(afterChild);
                }
                changed = true;
                afterChild = iteratorAfter.hasNext() ? iteratorAfter.next() : null;
            } else {
                // before == after: Did the child move or change?
                assert (afterChild != null);
                final Path childPath = basePath.child(afterChild.getKey().asString());
                assert (beforeChild != null);
                // A matched child whose priority differs is reported as moved even if its content
                // is unchanged. The moved loop below diffs it and reports any change, so it is not
                // diffed here.
                final boolean priorityChanged = beforeChild.getValue().getPriority().compareTo(afterChild.getValue().getPriority()) != 0;
                if (!priorityChanged && diffRecursive(childPath, beforeChild.getValue(), afterChild.getValue())) {
                    changedChildren.add(afterChild);
                    changed = true;
                }
                if (priorityChanged) {
                    movedChildren.add(new Pair<Map.Entry<ChildName, Node>>(beforeChild, afterChild));
                    changed = true;
                }
                beforeChild = iteratorBefore.hasNext() ? iteratorBefore.next() : null;
                afterChild = iteratorAfter.hasNext() ? iteratorAfter.next() : null;
            }

            // With no events to report, the first change answers the question, so the rest of the
            // walk is skipped.
            if (!shouldProduceEvents && changed) {
                return true;
            }
        }

        // Events are appended in a fixed order: removed, added, moved, changed. Diffing against
        // Empty makes every descendant of a removed child get its own callback.
        for (int i = 0; i < removedChildren.size(); i++) {
            if (removedChildren.get(i) != null) {
                diffRecursive(basePath.child(removedChildren.get(i).getKey().asString()), removedChildren.get(i).getValue(), EmptyNode.Empty());
                optEvents.add(new Change(Constants.EventType.CHILD_REMOVED, removedChildren.get(i).getValue(), removedChildren.get(i).getKey()));
            }
        }

        for (int i = 0; i < addedChildren.size(); i++) {
            if (addedChildren.get(i) != null) {
                final Path childPath = basePath.child(addedChildren.get(i).getKey().asString());
                // The predecessor is looked up in the after ordering, so it names the child the
                // added one now follows, or null if it is first.
                final ChildName prevChild = after.getPredecessorChildName(addedChildren.get(i).getKey(), addedChildren.get(i).getValue());
                diffRecursive(childPath, EmptyNode.Empty(), addedChildren.get(i).getValue());
                optEvents.add(new Change(Constants.EventType.CHILD_ADDED, addedChildren.get(i).getValue(), addedChildren.get(i).getKey(), prevChild));
            }
        }

        for (int i = 0; i < movedChildren.size(); i++) {
            final Pair<Map.Entry<ChildName, Node>> move = movedChildren.get(i);
            final Map.Entry<ChildName, Node> beforeNode = move.getFirst();
            final Map.Entry<ChildName, Node> afterNode = move.getSecond();
            final Path childPath = basePath.child(afterNode.getKey().asString());
            final ChildName prevChild = after.getPredecessorChildName(afterNode.getKey(), afterNode.getValue());
            optEvents.add(new Change(Constants.EventType.CHILD_MOVED, afterNode.getValue(), afterNode.getKey(), prevChild));
            // moved nodes might also have been changed, in that case, report a change event
            final boolean childChanged = diffRecursive(childPath, beforeNode.getValue(), afterNode.getValue());
            if (childChanged) {
                changedChildren.add(afterNode);
            }
        }

        for (int i = 0; i < changedChildren.size(); i++) {
            final Map.Entry<ChildName, Node> child = changedChildren.get(i);
            final ChildName prevChild = after.getPredecessorChildName(child.getKey(), child.getValue());
            optEvents.add(new Change(Constants.EventType.CHILD_CHANGED, child.getValue(), child.getKey(), prevChild));
        }

        return changed;
    }

    /**
     * Returns true, if changes were detected
     */
    private boolean diffRecursive(Path path, Node before, Node after) {
        boolean changed = false;
        List<Change> events = new ArrayList<Change>();

        if (!before.equals(after)) {
            if (before.isLeafNode() && after.isLeafNode()) {
                changed = !before.getValue().equals(after.getValue());
            } else if (before.isLeafNode()) {
                diffChildrenRecursive(path, (ChildrenNode)EmptyNode.Empty(), (ChildrenNode)after, events);
                changed = true;
            } else if (after.isLeafNode()) {
                diffChildrenRecursive(path, (ChildrenNode)before, (ChildrenNode)EmptyNode.Empty(), events);
                changed = true;
            } else {
                changed = diffChildrenRecursive(path, (ChildrenNode)before, (ChildrenNode)after, events);
            }
        }

        if (changed) {
            // Fires even when events is empty, for example when leaf values differ.
            callback.onDiff(path, after, events);
        } else if (before.getPriority().compareTo(after.getPriority()) != 0) {
            callback.onDiff(path, after, null);
        }

        return changed;
    }

    /**
     * Walks from path up to the root. Each ancestor the mask covers gets one event for the child
     * on the path.
     */
    private void propagateDiffUpward(Path path, Node before, Node after, boolean somethingChanged, boolean priorityChanged) {
        while (path.getParent() != null) {
            final Node oldNode = before.getChild(path);
            final Node newNode = after.getChild(path);
            final Path parentPath = path.getParent();
            if (diffMask == null || !diffMask.subTree(parentPath).isEmpty()) {
                final Node parentAfter = after.getChild(parentPath);
                final List<Change> events = new ArrayList<Change>();
                final ChildName changedChild = ChildName.fromString(path.getBack());
                // An empty old node means the child was added, and an empty new node means it was
                // removed. Otherwise it moved, changed, or both.
                if (oldNode.isEmpty()) {
                    final ChildName prevKey = parentAfter.getPredecessorChildName(changedChild, newNode);
                    events.add(new Change(Constants.EventType.CHILD_ADDED, newNode, changedChild, prevKey));
                } else if (newNode.isEmpty()) {
                    events.add(new Change(Constants.EventType.CHILD_REMOVED, oldNode, changedChild));
                } else {
                    final ChildName prevKey = parentAfter.getPredecessorChildName(changedChild, newNode);
                    if (priorityChanged) {
                        events.add(new Change(Constants.EventType.CHILD_MOVED, newNode, changedChild, prevKey));
                    }
                    if (somethingChanged) {
                        events.add(new Change(Constants.EventType.CHILD_CHANGED, newNode, changedChild, prevKey));
                    }
                }
                callback.onDiff(parentPath, parentAfter, events);
            }
            // Above the first level, the parent's child changed because a descendant changed. Only
            // the starting node's own priority moved it, so the flags are reset here.
            priorityChanged = false;
            somethingChanged = true;
            path = parentPath;
        }
    }
}
