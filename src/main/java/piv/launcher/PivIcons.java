/*
 * Draws small line pictograms for Swing, choosing the figure by a kind string. Each figure is laid
 * out on a 24×24 grid that paintIcon scales to the requested size, using round-capped strokes in
 * one color. A few parts, such as the play triangle and some dots, are filled instead of stroked.
 * An unrecognised kind draws a plain circle.
 */
package piv.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/** Единый набор чистых векторных пиктограмм PIV Launch без эмодзи. */
public final class PivIcons implements Icon {
    /**
     * Matched exactly and case-sensitively against the switch labels in paintIcon.
     */
    private final String kind;
    private final int size;
    private final Color color;

    public PivIcons(String kind, int size, Color color) {
        this.kind = kind;
        this.size = size;
        this.color = color;
    }

    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Works on a copy so that the translate, scale, stroke and color do not leak into the
        // caller's Graphics. The copy is disposed in the finally block.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(x, y);
            // Grid units map to pixels by size/24. At size 48 the scale is 2, so the 1.95 stroke
            // draws about 3.9 pixels wide.
            g.scale(size / 24.0, size / 24.0);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            g.setStroke(new BasicStroke(1.95f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (kind) {
                case "home" -> { line(g, 3, 11, 12, 3, 21, 11); line(g, 5, 10, 5, 21, 19, 21, 19, 10); line(g, 10, 21, 10, 14, 14, 14, 14, 21); }
                case "box" -> { line(g, 12, 2, 21, 7, 21, 17, 12, 22, 3, 17, 3, 7, 12, 2); line(g, 3, 7, 12, 12, 21, 7); line(g, 12, 12, 12, 22); }
                case "shirt" -> { line(g, 8, 3, 6, 4, 2, 8, 6, 12, 8, 10, 8, 21, 16, 21, 16, 10, 18, 12, 22, 8, 18, 4, 16, 3); line(g, 8, 3, 12, 6, 16, 3); }
                case "puzzle" -> { line(g, 9, 3, 3, 3, 3, 9); line(g, 3, 15, 3, 21, 9, 21); line(g, 15, 21, 21, 21, 21, 15); line(g, 21, 9, 21, 3, 15, 3); g.drawRoundRect(9, 1, 6, 6, 3, 3); g.drawRoundRect(17, 9, 6, 6, 3, 3); }
                case "user" -> { g.drawOval(8, 3, 8, 8); g.draw(new Arc2D.Float(3, 13, 18, 13, 0, 180, Arc2D.OPEN)); }
                case "news" -> { g.drawRoundRect(3, 3, 18, 18, 3, 3); g.drawRect(6, 7, 5, 5); line(g, 14, 7, 18, 7); line(g, 14, 11, 18, 11); line(g, 6, 16, 18, 16); line(g, 6, 19, 15, 19); }
                // The eight gear teeth are radial strokes at 45° steps, from radius 10 to radius
                // 12 around (12,12). For i = 0 the tooth runs from (22,12) to (24,12).
                case "settings" -> { g.drawOval(8, 8, 8, 8); g.drawOval(4, 4, 16, 16); for (int i=0;i<8;i++){double a=Math.PI*i/4; line(g,(float)(12+10*Math.cos(a)),(float)(12+10*Math.sin(a)),(float)(12+12*Math.cos(a)),(float)(12+12*Math.sin(a)));} }
                // The play triangle is filled, not outlined. Its path is built in an instance
                // initialiser of an anonymous Path2D.Float.
                case "play" -> g.fill(new Path2D.Float(){{moveTo(6,3);lineTo(21,12);lineTo(6,21);closePath();}});
                case "refresh" -> { g.drawArc(4,4,16,16,35,235); line(g,19,5,20,10,15,9); g.drawArc(4,4,16,16,215,160); line(g,4,19,4,14,9,15); }
                case "check" -> line(g,4,12,10,18,21,5);
                case "external" -> { line(g,12,4,20,4,20,12); line(g,20,4,10,14); line(g,18,15,18,20,4,20,4,6,10,6); }
                case "bell" -> { line(g,5,17,7,15,7,9); g.drawArc(7,3,10,12,0,180); line(g,17,9,17,15,19,17,5,17); g.fillOval(11,19,3,3); }
                case "server" -> { g.drawRoundRect(3,3,18,8,2,2); g.drawRoundRect(3,14,18,8,2,2); g.fillOval(6,6,2,2); g.fillOval(6,17,2,2); line(g,12,7,18,7); line(g,12,18,18,18); }
                case "sliders" -> { line(g,3,7,21,7); line(g,3,17,21,17); g.fillOval(7,4,6,6); g.fillOval(13,14,6,6); }
                case "download" -> { line(g,12,3,12,16); line(g,6,11,12,17,18,11); line(g,4,19,4,21,20,21,20,19); }
                case "crown" -> line(g,2,8,7,13,12,5,17,13,22,8,20,19,4,19,2,8);
                default -> g.drawOval(5,5,14,14);
            }
        } finally { g.dispose(); }
    }

    /**
     * Treats the arguments as x,y pairs and strokes an open polyline through them, so callers must
     * pass an even number of values, at least two. A closed shape repeats its first point at the
     * end, as "box" and "crown" do.
     */
    private static void line(Graphics2D g, float... p) {
        Path2D.Float path = new Path2D.Float();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        g.draw(path);
    }
}
