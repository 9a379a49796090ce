/*
 * A children node that keeps a second immutable map, keyed by NameAndPriority, next to the
 * inherited map keyed by name. Iteration, both visitor forms, first and last child and predecessor
 * lookups all read the sorted map, so they follow NameAndPriority order rather than name order.
 * Both maps must hold the same children: updateImmediateChild removes and inserts in both, while
 * updatePriority shares them unchanged. Every update builds a new node instead of changing this
 * one.
 */
package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;
import com.firebase.client.collection.LLRBNode;
import com.firebase.client.utilities.tuple.NameAndPriority;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class SortedChildrenNode extends ChildrenNode {

    private ImmutableSortedMap<NameAndPriority, Node> sortedChildren;
    /**
     * Uses NameAndPriority's own compareTo as the order of the sorted map.
     */
    public static Comparator<NameAndPriority> defaultComparator = new Comparator<NameAndPriority>() {
        @Override
        public int compare(NameAndPriority x, NameAndPriority y) {
            return x.compareTo(y);
        }
    };

    public SortedChildrenNode(NodePriority priority, ImmutableSortedMap<ChildName, Node> children, ImmutableSortedMap<NameAndPriority, Node> sortedChildren) {
        super(priority, children);
        this.sortedChildren = sortedChildren;
    }

    /**
     * Builds the sorted map by inserting each child under its name and current priority, and
     * reuses the source node's priority and name-keyed map as they are.
     */
    public static SortedChildrenNode from(ChildrenNode node) {
        ImmutableSortedMap<NameAndPriority, Node> sortedChildren = new ImmutableSortedMap<NameAndPriority, Node>(defaultComparator);
        for (Map.Entry<ChildName, Node> entry: node) {
            Node childNode = entry.getValue();
            NameAndPriority key = new NameAndPriority(entry.getKey(), childNode.getPriority());
            // insert returns a new map, so the result must be assigned back or the child is lost.
            sortedChildren = sortedChildren.insert(key, childNode);
        }
        return new SortedChildrenNode(node.priority, node.children, sortedChildren);
    }

    @Override
    public void forEachChild(final ChildVisitor visitor) {
        LLRBNode.NodeVisitor<NameAndPriority, Node> nodeAdapter = new LLRBNode.NodeVisitor<NameAndPriority, Node>() {
            @Override
            public void visitEntry(NameAndPriority key, Node value) {
                // The visitor receives only the ChildName; the priority half of the key is
                // dropped.
                visitor.visitEntry(key.getName(), value);
            }
        };
        sortedChildren.inOrderTraversal(nodeAdapter);
    }

    @Override
    public void forEachChild(final ShortCircuitingChildVisitor predicate, boolean reverse) {
        LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node> nodePredicateAdapter = new LLRBNode.ShortCircuitingNodeVisitor<NameAndPriority, Node>() {
            @Override
            public boolean shouldContinue(NameAndPriority key, Node value) {
                return predicate.shouldContinue(key.getName(), value);
            }
        };

        // The reverse flag chooses which end of the sorted map the traversal starts from.
        if (reverse) {
            sortedChildren.shortCircuitingReverseOrderTraversal(nodePredicateAdapter);
        } else {
            sortedChildren.shortCircuitingInOrderTraversal(nodePredicateAdapter);
        }
    }

    @Override
    public ChildName getFirstChildName() {
        NameAndPriority key = this.sortedChildren.getMinKey();
        // A null min key yields a null name rather than an exception.
        return key != null ? key.getName() : null;
    }

    @Override
    public ChildName getLastChildName() {
        NameAndPriority key = this.sortedChildren.getMaxKey();
        return key != null ? key.getName() : null;
    }

    @Override
    public ChildName getPredecessorChildName(ChildName childName, Node childNode) {
        // The lookup key is rebuilt from the name and childNode's priority, so it finds the entry
        // stored under that priority.
        NameAndPriority key = this.sortedChildren.getPredecessorKey(new NameAndPriority(childName, childNode.getPriority()));
        return key == null ? null : key.getName();
    }

    @Override
    public Iterator<Map.Entry<ChildName, Node>> iterator() {
        final Iterator<Map.Entry<NameAndPriority, Node>> iter = this.sortedChildren.iterator();
        return new Iterator<Map.Entry<ChildName, Node>>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Map.Entry<ChildName, Node> next() {
                // Each entry wraps a sorted-map entry and exposes only the name and node; setValue
                // and remove throw, so callers cannot change the maps through the iterator.
                final Map.Entry<NameAndPriority, Node> wrapped = iter.next();
                return new Map.Entry<ChildName, Node>() {
                    @Override
                    public ChildName getKey() {
                        return wrapped.getKey().getName();
                    }

                    @Override
                    public Node getValue() {
                        return wrapped.getValue();
                    }

                    @Override
                    public Node setValue(Node node) {
                        throw new UnsupportedOperationException("setValue called on immutable collection");
                    }
                };
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove called on immutable collection");
            }
        };
    }

    @Override
    public Node updateImmediateChild(ChildName name, Node newChildNode) {
        // The old child's priority rebuilds the exact sorted key to remove; a key built with
        // another priority would not match, and the old entry would stay behind.
        Node oldChild = getImmediateChild(name);
        ImmutableSortedMap<ChildName, Node> newChildren = this.children.remove(name);
        ImmutableSortedMap<NameAndPriority, Node> newSortedChildren = this.sortedChildren.remove(new NameAndPriority(name, oldChild.getPriority()));

        // An empty new child means deletion: both removals stand and nothing is inserted, so
        // setting child "a" to empty drops it from both maps.
        if (!newChildNode.isEmpty()) {
            newChildren = newChildren.insert(name, newChildNode);
            newSortedChildren = newSortedChildren.insert(new NameAndPriority(name, newChildNode.getPriority()), newChildNode);
        }

        return new SortedChildrenNode(this.priority, newChildren, newSortedChildren);
    }

    @Override
    public SortedChildrenNode updatePriority(NodePriority newPriority) {
        // Only this node's own priority changes; the children's sorted keys do not depend on it,
        // so both maps are shared.
        return new SortedChildrenNode(newPriority, this.children, this.sortedChildren);
    }
}
