package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;

/**
 * Plain stand-in for the host product's molecule canvas of the viewer bean. It draws the atoms and bonds of the
 * bean's molecule in an x/y projection (atoms further back drawn first) and keeps the action listeners to which
 * the bean sends its events.
 */
public class MolPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** the documents of the bean's cells, shared with the bean; this canvas draws cell 0 */
    private final MDocument[] documents;
    /** the molecule the radius below belongs to */
    private Molecule sized = null;
    /** the largest distance of an atom from the centre of the molecule, plus a margin (Å) */
    private double radius = 1;

    /**
     * @param documents the bean's documents, one per cell
     */
    public MolPanel(MDocument[] documents) {
        this.documents = documents;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Draws the molecule of the cell again with its current coordinates.
     */
    public void repaintMolComponent(int cell) {
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        MDocument doc = documents[0];
        if (doc == null) {
            return;
        }
        Molecule m = doc.getAllMolecules()[0];
        int n = m.getAtomCount();
        if (n == 0) {
            return;
        }
        double cx = 0, cy = 0, cz = 0;
        for (int i = 0; i < n; i++) {
            cx += m.getAtom(i).getX();
            cy += m.getAtom(i).getY();
            cz += m.getAtom(i).getZ();
        }
        cx /= n;
        cy /= n;
        cz /= n;
        if (m != sized) {
            // the scale is kept while the molecule moves, so that frames do not jump
            double r = 0;
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                double dx = a.getX() - cx, dy = a.getY() - cy, dz = a.getZ() - cz;
                r = Math.max(r, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            radius = r + 1.5;
            sized = m;
        }
        double scale = Math.min(getWidth(), getHeight()) / (2 * radius);
        double[] sx = new double[n];
        double[] sy = new double[n];
        for (int i = 0; i < n; i++) {
            sx[i] = getWidth() / 2.0 + (m.getAtom(i).getX() - cx) * scale;
            sy[i] = getHeight() / 2.0 - (m.getAtom(i).getY() - cy) * scale;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.DARK_GRAY);
        g2.setStroke(new BasicStroke((float) Math.max(1, 0.1 * scale)));
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int i1 = m.indexOf(b.getAtom1());
            int i2 = m.indexOf(b.getAtom2());
            g2.drawLine((int) sx[i1], (int) sy[i1], (int) sx[i2], (int) sy[i2]);
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingDouble(i -> m.getAtom(i).getZ()));
        g2.setStroke(new BasicStroke(1));
        for (int i : order) {
            MolAtom a = m.getAtom(i);
            int d = (int) Math.max(4, (a.getAtno() == 1 ? 0.3 : 0.5) * scale);
            int x = (int) sx[i] - d / 2;
            int y = (int) sy[i] - d / 2;
            g2.setColor(color(a.getAtno()));
            g2.fillOval(x, y, d, d);
            g2.setColor(Color.BLACK);
            g2.drawOval(x, y, d, d);
            if (a.getAtno() != 1 && a.getAtno() != 6) {
                String s = PeriodicSystem.getSymbol(a.getAtno());
                if (s != null) {
                    g2.setColor(Color.WHITE);
                    g2.drawString(s, (int) sx[i] - g2.getFontMetrics().stringWidth(s) / 2,
                            (int) sy[i] + g2.getFontMetrics().getAscent() / 2 - 1);
                }
            }
        }
    }

    private static Color color(int atno) {
        switch (atno) {
        case 1:
            return Color.WHITE;
        case 6:
            return Color.GRAY;
        case 7:
            return Color.BLUE;
        case 8:
            return Color.RED;
        case 16:
            return Color.ORANGE;
        default:
            return Color.MAGENTA;
        }
    }
}
