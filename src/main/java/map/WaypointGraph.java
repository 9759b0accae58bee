package map;

import geom.Vec2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A landscape's waypoints on the ground (x, z) and the paths between them. Answers the node,
 * nearest node, nearest segment and route queries of the actors. Java, so that Kotlin callers may
 * read a node's position both as a property and as a call.
 */
public class WaypointGraph {
    public static final class Node {
        private final int id;
        private final Vec2 position;
        private final List<Integer> links = new ArrayList<>();

        Node(int id, Vec2 position) {
            this.id = id;
            this.position = position;
        }

        public int getId() { return id; }
        public Vec2 getPosition() { return position; }
        public Vec2 position() { return position; }
        /** A copy of the node's point. */
        public Vec2 copy() { return position.copy(); }
        public List<Integer> getLinks() { return links; }
    }

    /** A path between two linked nodes. */
    public static final class Segment {
        private final int start;
        private final int end;

        Segment(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int start() { return start; }
        public int end() { return end; }
    }

    /**
     * A TreeMap keeps ids in ascending order, so the scans below visit nodes by id and ties go to
     * the lowest id.
     */
    private final Map<Integer, Node> nodes = new TreeMap<>();

    /** Reads {"nodes": [{"id", "x", "z"}...], "links": [[a, b]...]}. */
    public static WaypointGraph fromJson(String text) throws JSONException {
        WaypointGraph g = new WaypointGraph();
        JSONObject json = new JSONObject(text);
        JSONArray nodes = json.getJSONArray("nodes");
        // Every node is added before any link, because link looks up both ends and throws for an
        // unknown id.
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            // Positions are narrowed to float.
            g.addNode(n.getInt("id"), (float) n.getDouble("x"), (float) n.getDouble("z"));
        }
        JSONArray links = json.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            JSONArray l = links.getJSONArray(i);
            g.link(l.getInt(0), l.getInt(1));
        }
        return g;
    }

    public Node get(int id) { return getNode(id); }

    public Node getPoint(int id) { return getNode(id); }

    public Node nodeAt(int id) { return getNode(id); }

    public WaypointGraph getSubset(int[] ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) list.add(id);
        return subgraph(list);
    }

    /**
     * An id added again gets a new node with no links, while its neighbours still list the id.
     */
    public void addNode(int id, float x, float z) {
        nodes.put(id, new Node(id, new Vec2(x, z)));
    }

    public void link(int a, int b) {
        Node na = getNode(a);
        Node nb = getNode(b);
        // Links are undirected and stored once at each end; repeats are ignored. A self-link
        // appears once in its own list.
        if (!na.links.contains(b)) na.links.add(b);
        if (!nb.links.contains(a)) nb.links.add(a);
    }

    public Collection<Node> getNodes() { return nodes.values(); }

    /**
     * An unknown id throws instead of returning null. The queries below rely on this.
     */
    public Node getNode(int id) {
        Node n = nodes.get(id);
        if (n == null) throw new IllegalArgumentException("no waypoint " + id);
        return n;
    }

    public Node node(int id) { return getNode(id); }

    public boolean hasNodes(List<Integer> ids) {
        for (int id : ids) {
            if (!nodes.containsKey(id)) return false;
        }
        return true;
    }

    /** The given nodes, with the links among them. */
    public WaypointGraph subgraph(List<Integer> ids) {
        WaypointGraph g = new WaypointGraph();
        // All nodes are added first, so that link finds both ends. An id not in this graph throws.
        for (int id : ids) {
            Vec2 p = getNode(id).position;
            g.addNode(id, p.v[0], p.v[1]);
        }
        for (int id : ids) {
            for (int other : getNode(id).links) {
                // Links to nodes outside ids are dropped. Each link is met from both ends, and
                // link ignores the second.
                if (g.nodes.containsKey(other)) g.link(id, other);
            }
        }
        return g;
    }

    /** The id of the node nearest to a point, or -1 when there are none. */
    public int findNearest(Vec2 p) {
        return findNearest(p, nodes.keySet());
    }

    /** The id of the node among ids nearest to a point, or -1 when there are none. */
    public int findNearest(Vec2 p, Collection<Integer> ids) {
        int best = -1;
        float bestD = Float.MAX_VALUE;
        // A strict < keeps the first of equally near nodes. Empty ids give -1.
        for (int id : ids) {
            float d = getNode(id).position.subtract(p).length();
            if (d < bestD) {
                bestD = d;
                best = id;
            }
        }
        return best;
    }

    /** The linked pair of nodes whose path passes nearest to a point, or null when there are no links. */
    public Segment nearestSegment(Vec2 p) {
        Segment best = null;
        float bestD = Float.MAX_VALUE;
        for (Node a : nodes.values()) {
            for (int bId : a.links) {
                // Each link is stored at both ends and measured once, from the smaller id, so a
                // Segment's start is its smaller id.
                if (bId < a.id) continue;
                float d = distanceToSegment(p, a.position, getNode(bId).position);
                if (d < bestD) {
                    bestD = d;
                    best = new Segment(a.id, bId);
                }
            }
        }
        return best;
    }

    /** The point of the paths nearest to the given one. */
    public Vec2 snap(Vec2 p) {
        Segment s = nearestSegment(p);
        // With no links the same point object is returned.
        if (s == null) return p;
        Vec2 a = getNode(s.start()).position;
        Vec2 ab = getNode(s.end()).position.subtract(a);
        float len2 = ab.dot(ab);
        // t is the projection's fraction from a to b, clamped to the ends. E.g. a=(0,0), b=(10,0),
        // p=(4,3): t=0.4, snap (4,0).
        float t = len2 == 0f ? 0f : Math.max(0f, Math.min(1f, p.subtract(a).dot(ab) / len2));
        return a.add(ab.scale(t));
    }

    private static float distanceToSegment(Vec2 p, Vec2 a, Vec2 b) {
        Vec2 ab = b.subtract(a);
        float len2 = ab.dot(ab);
        // A zero-length path measures to a alone.
        float t = len2 == 0f ? 0f : Math.max(0f, Math.min(1f, p.subtract(a).dot(ab) / len2));
        return p.subtract(a.add(ab.scale(t))).length();
    }

    /** The shortest route from one node to another, both included; empty when none leads there. */
    public List<Integer> path(int from, int to) {
        Map<Integer, Float> dist = new HashMap<>();
        Map<Integer, Integer> prev = new HashMap<>();
        // Dijkstra over straight-line lengths. Entries are {distance, id}; ids must stay within
        // ±16777216 to pass through float exactly.
        PriorityQueue<float[]> queue = new PriorityQueue<>((x, y) -> Float.compare(x[0], y[0]));
        // Checks that the target exists, so an unknown id throws instead of giving an empty route.
        getNode(to);
        dist.put(from, 0f);
        queue.add(new float[] {0f, getNode(from).id});
        while (!queue.isEmpty()) {
            float[] top = queue.poll();
            int id = (int) top[1];
            // Skips a stale entry when a shorter distance was queued later, so no node is expanded
            // twice.
            if (top[0] > dist.get(id)) continue;
            // The target's distance is final once it is polled, so the search can stop.
            if (id == to) break;
            Node n = getNode(id);
            for (int next : n.links) {
                float d = top[0] + getNode(next).position.subtract(n.position).length();
                Float old = dist.get(next);
                if (old == null || d < old) {
                    dist.put(next, d);
                    prev.put(next, id);
                    queue.add(new float[] {d, next});
                }
            }
        }
        // An unreached target gives an empty list; from == to gives [from].
        if (!dist.containsKey(to)) return new ArrayList<>();
        List<Integer> route = new ArrayList<>();
        // Walks prev back from the target; from has no prev, which ends the walk.
        for (Integer id = to; id != null; id = prev.get(id)) route.add(id);
        Collections.reverse(route);
        return route;
    }
}
