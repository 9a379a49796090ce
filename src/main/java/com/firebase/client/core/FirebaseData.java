/*
 * Keeps server, merged and visible snapshot trees, plus a tree of pending local write ids keyed by
 * path. set applies local writes straight to merged data and tags each path with a fresh id.
 * Server updates land in server data and reach merged data only where no pending write sits at the
 * path or an ancestor. setCompleted and clearPutIfMatching drop a path's id only when it still
 * equals the finished write's id, so a newer write to the same path keeps its mark.
 */
package com.firebase.client.core;

import com.firebase.client.core.utilities.Tree;
import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.EmptyNode;
import com.firebase.client.snapshot.Node;
import com.firebase.client.utilities.tuple.NodeAndPath;
import com.firebase.client.utilities.tuple.PathAndId;

import java.util.ArrayList;
import java.util.List;

class FirebaseData {

    /**
     * Ids come from a post-increment counter, so the first write gets 0 and the next gets 1; all
     * paths in one markPaths call share a single id.
     */
    private long currentSetId = 0;
    private SnapshotHolder serverData = new SnapshotHolder();
    private SnapshotHolder mergedData = new SnapshotHolder();
    private SnapshotHolder visibleData = new SnapshotHolder();
    /**
     * Holds at each path the id of the latest write there that is not yet completed, or null when
     * none is pending.
     */
    private Tree<Long> pendingPuts = new Tree<>();

    /**
     * Three cases. When the pending tree here is empty, server data wins. When a write sits
     * exactly here, pending data wins whole. Otherwise the method recurses into each pending child
     * and overlays the results on a copy of server data. For example, with server {a:1,b:3},
     * pending {a:5,b:2} and a write only at a, the result is {a:5,b:3}.
     */
    private static Node mergeSnapshotNodes(final Node serverData, final Node pendingData, Tree<Long> pendingPutsAtPath) {
        if (pendingPutsAtPath.isEmpty()) {
            return serverData;
        } else if (pendingPutsAtPath.getValue() != null) {
            return pendingData;
        } else {
            final SnapshotHolder holder = new SnapshotHolder();
            final Path rootPath = new Path("");
            holder.update(rootPath, serverData);
            pendingPutsAtPath.forEachChild(new Tree.TreeVisitor<Long>() {
                @Override
                public void visitTree(Tree<Long> tree) {
                    ChildName childKey = ChildName.fromString(tree.getName());
                    Node childResult = mergeSnapshotNodes(serverData.getImmediateChild(childKey), pendingData.getImmediateChild(childKey), tree);
                    holder.update(new Path(childKey.asString()), childResult);
                }
            });
            return holder.getNode(rootPath);
        }

    }

    private long nextSetId() {
        return currentSetId++;
    }

    boolean clearPutIfMatching(long setId, Path path) {
        Tree<Long> node = pendingPuts.subTree(path);
        Long id = node.getValue();
        // Clears only when the id still matches; a newer write to the same path has a larger id
        // and keeps its mark.
        if (id != null && id.equals(setId)) {
            node.setValue(null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the server nodes at the listed paths, wipes caller to empty, then restores those
     * nodes, so the rest of caller's server data is dropped before the merge is recomputed.
     */
    boolean forget(Path caller, List<Path> children) {
        List<Node> serverNodes = new ArrayList<Node>();
        for (int i = 0; i < children.size(); ++i) {
            Node serverNode = this.serverData.getNode(children.get(i));
            serverNodes.add(serverNode);
        }
        this.serverData.update(caller, EmptyNode.Empty());
        for (int i = 0; i < children.size(); ++i) {
            this.serverData.update(children.get(i), serverNodes.get(i));
        }

        return mergeServerAndPendingData(caller);
    }

    public SnapshotHolder getMergedData() {
        return mergedData;
    }

    public SnapshotHolder getServerData() {
        return serverData;
    }

    public SnapshotHolder getVisibleData() {
        return visibleData;
    }

    long markPaths(List<Path> paths) {
        long setId = nextSetId();
        for (int i = 0; i < paths.size(); i++) {
            pendingPuts.subTree(paths.get(i)).setValue(setId);
        }
        return setId;
    }

    boolean mergeServerAndPendingData(Path caller) {
        Node serverData = this.serverData.getNode(caller);
        Node oldMergedData = this.mergedData.getNode(caller);
        Tree<Long> pendingPutsAtPath = pendingPuts.subTree(caller);
        // Only recalculate merged data if we don't have pending sets at this path or above it
        boolean hasPendingSets = false;
        // Walks from this path up through its parents; any non-null id on the way means a local
        // write still shadows this location, so merged data is left as it is.
        Tree<Long> current = pendingPutsAtPath;
        while (current != null) {
            if (current.getValue() != null) {
                hasPendingSets = true;
                break;
            } else {
                current = current.getParent();
            }
        }
        if (!hasPendingSets) {
            Node newMergedData = mergeSnapshotNodes(serverData, oldMergedData, pendingPutsAtPath);
            // Compares by reference, not content, so an equal but distinct node still counts as a
            // change and is written back.
            if (newMergedData != oldMergedData) {
                this.mergedData.update(caller, newMergedData);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    List<PathAndId> set(List<NodeAndPath> values) {
        List<PathAndId> pathsAndIds = new ArrayList<PathAndId>(values.size());
        for (NodeAndPath update : values) {
            Path path = update.getPath();
            Node node = update.getNode();
            long id = nextSetId();
            // The path is tagged before merged data is updated, so later server updates at or
            // below it leave this local value in place.
            pendingPuts.subTree(path).setValue(id);
            mergedData.update(path, node);
            pathsAndIds.add(new PathAndId(path, id));
        }
        return pathsAndIds;
    }

    void setCompleted(List<PathAndId> pathsAndIds) {
        for (PathAndId pathAndId : pathsAndIds) {
            Tree<Long> idNode = pendingPuts.subTree(pathAndId.getPath());
            Long id = idNode.getValue();
            // Each completed path must still carry some id; if a newer set replaced it, the ids
            // differ and the newer mark is kept.
            assert id != null;
            if (id.equals(pathAndId.getId())) {
                idNode.setValue(null);
            }
        }
    }

    public boolean updateServerData(Path path, Node snapshotNode) {
        this.serverData.update(path, snapshotNode);
        return mergeServerAndPendingData(path);
    }
}
