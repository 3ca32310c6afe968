package beldetia.util;

import java.util.Arrays;

/**
 * All-pairs shortest paths (in bonds) of a graph given as an N&times;N matrix, an entry other than -1 being an
 * edge (a bond table of bond indices). Breadth-first search from every node, neighbours in ascending order.
 */
public class ShortestPath {
    /** {@link #minDist} of nodes that are not connected */
    private static final int NO_PATH = Integer.MAX_VALUE / 2;

    private int n;
    private int[][] dist;
    /** pred[i][j]: the node before j on the path from i, -1 for j == i or no path */
    private int[][] pred;

    public void setNNodes(int n) {
        this.n = n;
    }

    /** Computes the paths over the first n rows and columns of m (n from {@link #setNNodes}). */
    public void calculate(int[][] m) {
        int[][] adj = new int[n][];
        int[] buf = new int[n];
        for (int i = 0; i < n; i++) {
            int k = 0;
            for (int j = 0; j < n; j++) {
                if (j != i && m[i][j] != -1) {
                    buf[k++] = j;
                }
            }
            adj[i] = Arrays.copyOf(buf, k);
        }
        dist = new int[n][n];
        pred = new int[n][n];
        int[] queue = new int[n];
        for (int s = 0; s < n; s++) {
            int[] d = dist[s], p = pred[s];
            Arrays.fill(d, NO_PATH);
            Arrays.fill(p, -1);
            d[s] = 0;
            int head = 0, tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int v = queue[head++];
                for (int w : adj[v]) {
                    if (d[w] == NO_PATH) {
                        d[w] = d[v] + 1;
                        p[w] = v;
                        queue[tail++] = w;
                    }
                }
            }
        }
    }

    /** @return the number of bonds on a shortest path from i to j (0 for i == j), a large value if there is none */
    public int minDist(int i, int j) {
        return dist[i][j];
    }

    /**
     * Fills path with a shortest path from i to j in reverse order: path[0] = j ... path[len-1] = i.
     *
     * @return the number of atoms on the path (minDist + 1), 0 if there is none
     */
    public int getPath(int i, int j, int[] path) {
        if (dist[i][j] == NO_PATH) {
            return 0;
        }
        int len = 0;
        for (int v = j; v != -1; v = pred[i][v]) {
            path[len++] = v;
        }
        return len;
    }
}
