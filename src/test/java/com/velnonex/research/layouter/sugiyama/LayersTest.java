package com.velnonex.research.layouter.sugiyama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The layering breaks cycles and puts every kept edge from a lower to a higher layer, each node on exactly one layer. */
class LayersTest {

    @Test
    void cycleIsBrokenAndEdgesPointDownwards() {
        // 0 -> 1 -> 2 -> 0 (a cycle), 2 -> 3, 0 -> 3
        List<int[]> edges = Arrays.asList(new int[] {0, 1}, new int[] {1, 2}, new int[] {2, 0}, new int[] {2, 3}, new int[] {0, 3});
        Layers layers = new Layers(4, edges);
        int reversed = 0;
        for (int[] e : edges) {
            assertTrue(layers.layer[e[0]] != layers.layer[e[1]]);
            if (layers.layer[e[0]] > layers.layer[e[1]]) reversed++;
        }
        assertEquals(1, reversed);
        int placed = 0;
        for (List<Integer> row : layers.order) placed += row.size();
        assertEquals(4, placed);
        assertEquals(0, layers.layer[0]);
        assertEquals(3, layers.layer[3]);
    }
}
