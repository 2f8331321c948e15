/*
 * Loads background.png from the class path once, in the constructor, and paints it on every
 * repaint.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class BackgroundImagePanel extends JPanel {

	private Image background;

	public BackgroundImagePanel() {
		try {
			background = ImageIO.read(this.getClass().getResourceAsStream("/background.png"));
		} catch (IOException e) {
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is stretched to the panel's current size, so its aspect ratio is not kept.
		g.drawImage(background, 0, 0, getWidth(), getHeight(), this);
	}
}
