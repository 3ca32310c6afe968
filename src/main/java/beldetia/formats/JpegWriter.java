/*
 * Renders a molecule's x/y projection into an in-memory JPEG and returns its bytes. write reads
 * the size options, fits the atoms' bounding box into the image, draws every bond and then the
 * atom labels on top, so each label's white box covers the bond ends beneath it. It then encodes
 * the image through ImageIO, where an IOException becomes a MolExportException.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Draws the x/y projection of a molecule as a JPEG image (for the debug tracer): bonds as lines (double and triple
 * bonds as parallel lines, aromatic ones with a dashed second line), atom symbols for atoms other than carbon,
 * selected atoms circled in red. Options "w&lt;width&gt;,h&lt;height&gt;" in pixels (default 200).
 */
final class JpegWriter {

    static byte[] write(Molecule m, String options) throws MolExportException {
        int w = 200, h = 200;
        // Only tokens beginning with w or h count, and other tokens are ignored; a w or h not
        // followed by an integer makes parseInt throw NumberFormatException.
        for (String o : options.split(",")) {
            o = o.trim();
            if (o.startsWith("w")) {
                w = Integer.parseInt(o.substring(1));
            } else if (o.startsWith("h")) {
                h = Integer.parseInt(o.substring(1));
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);

        int n = m.getAtomCount();
        // For a molecule with no atoms the spans below are not positive, so the 1e-6 floor and the
        // 40 cap fix the scale and only the white background is encoded.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            minX = Math.min(minX, a.getX());
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
            maxY = Math.max(maxY, a.getY());
        }
        double margin = 20;
        // Example: a 200×200 image leaves 160 px per axis; atoms spanning 8 by 2 units give
        // min(20, 80) = 20 px per unit, and the 1e-6 floor avoids dividing by zero when all atoms
        // share an x or y.
        double scale = Math.min((w - 2 * margin) / Math.max(maxX - minX, 1e-6),
                (h - 2 * margin) / Math.max(maxY - minY, 1e-6));
        scale = Math.min(scale, 40); // at most 40 pixels per Angstrom
        double[] px = new double[n], py = new double[n];
        for (int i = 0; i < n; i++) {
            // The bounding box centre lands on the image centre; y is negated because image rows
            // grow downward.
            px[i] = w / 2.0 + (m.getAtom(i).getX() - (minX + maxX) / 2) * scale;
            py[i] = h / 2.0 - (m.getAtom(i).getY() - (minY + maxY) / 2) * scale; // y up
        }

        g.setColor(Color.BLACK);
        BasicStroke plain = new BasicStroke(1.2f);
        BasicStroke dashed = new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[] {3f, 3f}, 0f);
        double gap = Math.max(2, scale * 0.12);
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
            double dx = px[i2] - px[i1], dy = py[i2] - py[i1];
            double len = Math.max(Math.hypot(dx, dy), 1e-6);
            // (ox, oy) is the bond's unit normal times gap; double and aromatic lines sit at
            // ±gap/2, triple lines at 0 and ±gap, and the len floor covers atoms drawn at the same
            // point.
            double ox = -dy / len * gap, oy = dx / len * gap;
            int t = b.getType();
            // Reset for every bond so an aromatic bond's dashed stroke does not carry over to the
            // next one.
            g.setStroke(plain);
            if (t == 2 || t == 4) {
                g.draw(new Line2D.Double(px[i1] + ox / 2, py[i1] + oy / 2, px[i2] + ox / 2, py[i2] + oy / 2));
                if (t == 4) {
                    g.setStroke(dashed);
                }
                g.draw(new Line2D.Double(px[i1] - ox / 2, py[i1] - oy / 2, px[i2] - ox / 2, py[i2] - oy / 2));
            } else {
                g.draw(new Line2D.Double(px[i1], py[i1], px[i2], py[i2]));
                if (t == 3) {
                    g.draw(new Line2D.Double(px[i1] + ox, py[i1] + oy, px[i2] + ox, py[i2] + oy));
                    g.draw(new Line2D.Double(px[i1] - ox, py[i1] - oy, px[i2] - ox, py[i2] - oy));
                }
            }
        }

        g.setStroke(plain);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            // Carbon with no bonds is labelled too, or it would not appear at all.
            if (a.getAtno() != 6 || a.getBondCount() == 0) {
                String s = Symbols.symbol(a.getAtno());
                int sw = fm.stringWidth(s);
                g.setColor(Color.WHITE);
                g.fillRect((int) (px[i] - sw / 2.0) - 1, (int) (py[i] - fm.getAscent() / 2.0) - 1, sw + 2,
                        fm.getAscent() + 2);
                g.setColor(Color.BLACK);
                g.drawString(s, (float) (px[i] - sw / 2.0), (float) (py[i] + fm.getAscent() / 2.0 - 1));
            }
            if (a.isSelected()) {
                g.setColor(Color.RED);
                g.drawOval((int) px[i] - 7, (int) py[i] - 7, 14, 14);
            }
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpeg", out);
        } catch (IOException e) {
            throw new MolExportException("cannot write the image", e);
        }
        return out.toByteArray();
    }
}
