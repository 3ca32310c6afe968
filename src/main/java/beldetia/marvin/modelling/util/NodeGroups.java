package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Partition of nodes (atoms) into groups of equal label, e.g. graph invariants.
 * Groups are numbered in the order of their first node; each group lists its nodes ascending.
 */
public class NodeGroups {

    private final int[][] groups;

    /**
     * @param labels label of every node; nodes with equal labels form one group
     */
    public NodeGroups(int[] labels) {
        Map<Integer, List<Integer>> byLabel = new HashMap<Integer, List<Integer>>();
        List<List<Integer>> order = new ArrayList<List<Integer>>();
        for (int i = 0; i < labels.length; i++) {
            List<Integer> g = byLabel.get(labels[i]);
            if (g == null) {
                g = new ArrayList<Integer>();
                byLabel.put(labels[i], g);
                order.add(g);
            }
            g.add(i);
        }
        groups = new int[order.size()][];
        for (int i = 0; i < groups.length; i++) {
            List<Integer> g = order.get(i);
            groups[i] = new int[g.size()];
            for (int j = 0; j < groups[i].length; j++) {
                groups[i][j] = g.get(j);
            }
        }
    }

    public int getGroupCount() {
        return groups.length;
    }

    /** @return the nodes of group i, ascending */
    public int[] getGroup(int i) {
        return groups[i];
    }

    /** Debug view: shows each group as a selection on the molecule. */
    public void placeApplet(myMolecule mol, String caption) {
        String[] selections = new String[groups.length];
        String[] captions = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            selections[i] = U.sel(groups[i]);
            captions[i] = "Group " + i;
        }
        mol.placeApplets(caption, selections, captions);
    }
}
