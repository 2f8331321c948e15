/*
 * Draws a small round status light: concentric filled circles in a 16-pixel box with an inner fill
 * and an offset highlight dot. Callers swap the two colors through setColor, which repaints.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class ColoredCircle extends JPanel {

	private Color color = Color.BLACK;
	private Color highlight = Color.DARK_GRAY;

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.fillOval(0, 0, 16, 16);
		g2d.setColor(Color.DARK_GRAY);
		g2d.fillOval(2, 2, 12, 12);
		g2d.setColor(getColor());
		g2d.fillOval(3, 3, 10, 10);
		g2d.setColor(getHighlightColor());
		g2d.fillOval(5, 5, 3, 3);
	}

	@Override
	public Dimension getPreferredSize() {
		// The 20-pixel size leaves a margin around the 16-pixel drawing.
		return new Dimension(20,20);
	}

	public Color getColor() {
		return color;
	}

	public Color getHighlightColor() {
		return highlight;
	}

	public void setColor(Color color, Color highlight) {
		this.color = color;
		this.highlight = highlight;
		repaint();
	}
}
