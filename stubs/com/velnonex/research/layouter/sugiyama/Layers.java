// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// the layered-graph steps the layouters share: cycles broken, nodes put on layers by longest path, and the order
// within each layer improved by barycentre sweeps.
package com.velnonex.research.layouter.sugiyama;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class Layers {
    /** layer of each node */
    public final int[] layer;
    /** the nodes of each layer, in their order */
    public final List<List<Integer>> order = new ArrayList<>();
    private final List<List<Integer>> preds = new ArrayList<>();
    private final List<List<Integer>> succs = new ArrayList<>();

    /** Lays out n nodes joined by the directed edges (from, to). */
    public Layers(int n, List<int[]> edges) {
        for (int i = 0; i < n; i++) { preds.add(new ArrayList<>()); succs.add(new ArrayList<>()); }
        List<List<Integer>> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new ArrayList<>());
        for (int[] e : edges) if (e[0] != e[1]) out.get(e[0]).add(e[1]);
        // depth-first search: an edge back to a node still on the stack is turned round
        int[] state = new int[n];
        for (int start = 0; start < n; start++) {
            if (state[start] != 0) continue;
            List<int[]> stack = new ArrayList<>();
            stack.add(new int[] {start, 0});
            state[start] = 1;
            while (!stack.isEmpty()) {
                int[] top = stack.get(stack.size() - 1);
                if (top[1] < out.get(top[0]).size()) {
                    int to = out.get(top[0]).get(top[1]++);
                    if (state[to] == 1) addEdge(to, top[0]);
                    else {
                        addEdge(top[0], to);
                        if (state[to] == 0) { state[to] = 1; stack.add(new int[] {to, 0}); }
                    }
                } else {
                    state[top[0]] = 2;
                    stack.remove(stack.size() - 1);
                }
            }
        }
        // longest path from the sources, in topological order
        layer = new int[n];
        int[] indegree = new int[n];
        for (int v = 0; v < n; v++) indegree[v] = preds.get(v).size();
        List<Integer> queue = new ArrayList<>();
        for (int v = 0; v < n; v++) if (indegree[v] == 0) queue.add(v);
        for (int i = 0; i < queue.size(); i++) {
            int v = queue.get(i);
            for (int w : succs.get(v)) {
                layer[w] = Math.max(layer[w], layer[v] + 1);
                if (--indegree[w] == 0) queue.add(w);
            }
        }
        int layers = 0;
        for (int v = 0; v < n; v++) layers = Math.max(layers, layer[v] + 1);
        for (int l = 0; l < layers; l++) order.add(new ArrayList<>());
        for (int v = 0; v < n; v++) order.get(layer[v]).add(v);
        double[] pos = new double[n];
        for (int sweep = 0; sweep < 4; sweep++) {
            boolean down = sweep % 2 == 0;
            for (int k = 0; k < layers; k++) {
                int l = down ? k : layers - 1 - k;
                for (List<Integer> row : order) for (int i = 0; i < row.size(); i++) pos[row.get(i)] = i;
                List<Integer> row = order.get(l);
                double[] key = new double[n];
                for (int v : row) {
                    List<Integer> adj = down ? preds.get(v) : succs.get(v);
                    double sum = 0;
                    for (int a : adj) sum += pos[a];
                    key[v] = adj.isEmpty() ? pos[v] : sum / adj.size();
                }
                row.sort(Comparator.comparingDouble(v -> key[v]));
            }
        }
    }

    private void addEdge(int from, int to) {
        if (!succs.get(from).contains(to)) { succs.get(from).add(to); preds.get(to).add(from); }
    }

    /** Gives each node a row (its place across the flow) so that a chain of nodes stays on one row. */
    public int[] rows() {
        int[] row = new int[layer.length];
        Arrays.fill(row, -1);
        for (List<Integer> nodes : order) {
            int next = 0;
            for (int v : nodes) {
                int wanted = next;
                for (int p : preds.get(v)) if (row[p] >= 0) { wanted = Math.max(wanted, row[p]); break; }
                row[v] = wanted;
                next = wanted + 1;
            }
        }
        return row;
    }
}
