import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Inspector panel of a display, and the frame drawn around a display's area.
 */
public class OverlayCanvas extends Canvas
{

    /**
     * Draws a frame along the inner edge of r in the current colour: style 1 is a line, style 2 a
     * sunken border of two lines. Any other style draws nothing.
     */
    public static void drawFrame(Graphics g, int style, Rectangle r)
    {
        drawFrame(g, style, r, null);
    }

    /**
     * As drawFrame(g, style, r), in the given colour; null keeps the current colour. The colour
     * of g is restored afterwards.
     */
    public static void drawFrame(Graphics g, int style, Rectangle r, Color color)
    {
        // Nothing is drawn, and the colour is left alone, for a missing graphics or an empty
        // rectangle.
        if (g == null || r == null || r.width <= 0 || r.height <= 0)
        {
            return;
        }
        Color old = g.getColor();
        Color c = color != null ? color : old;
        // The graphics may report no colour; black is used then.
        if (c == null)
        {
            c = Color.black;
        }
        switch (style)
        {
            case 1:
                g.setColor(c);
                // drawRect covers width + 1 pixels, so width - 1 keeps the line inside r.
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                break;
            case 2:
                // outer line dark on top and left, light on bottom and right; the inner line
                // repeats it one pixel further in
                for (int i = 0; i < 2 && r.width - 1 - 2 * i > 0 && r.height - 1 - 2 * i > 0; i++)
                {
                    // A rectangle 3 pixels wide gets only the outer line: for the inner one the
                    // size would be 0.
                    g.setColor(c);
                    g.draw3DRect(r.x + i, r.y + i, r.width - 1 - 2 * i, r.height - 1 - 2 * i, false);
                }
                break;
            default:
                break;
        }
        g.setColor(old);
    }
}
