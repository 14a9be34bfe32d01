// Stand-in (stubs/) for a webcam: a webcam-capture driver whose one camera films an image file; see README.
package fr.pelneno.stubs.camera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

/**
 * Pilote webcam-capture d'une caméra de remplacement : chaque image servie est le fichier image donné
 * (relu à chaque ouverture, on peut donc le changer entre deux lectures), posé sur un fond blanc de 640x480.
 * Sans fichier lisible, l'image est blanche.
 */
public class CameraImageDriver implements WebcamDriver {

	public static final String NOM = "Camera image";
	private final List<WebcamDevice> devices;

	public CameraImageDriver(File image) {
		devices = List.of(new Camera(image));
	}

	@Override
	public List<WebcamDevice> getDevices() {
		return devices;
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	static class Camera implements WebcamDevice {
		private static final Dimension TAILLE = new Dimension(640, 480);
		private final File fichier;
		private BufferedImage image;

		Camera(File fichier) {
			this.fichier = fichier;
		}

		@Override public String getName() { return NOM; }
		@Override public Dimension[] getResolutions() { return new Dimension[] { TAILLE }; }
		@Override public Dimension getResolution() { return TAILLE; }
		/**
		 * The requested size is ignored, so this camera always serves 640x480, unlike a
		 * webcam-capture device for a real camera, which switches to the size it is given.
		 */
		@Override public void setResolution(Dimension size) { }
		@Override public synchronized BufferedImage getImage() { return image; }
		@Override public synchronized boolean isOpen() { return image != null; }
		@Override public synchronized void close() { image = null; }
		@Override public void dispose() { close(); }

		@Override
		public synchronized void open() {
			image = new BufferedImage(TAILLE.width, TAILLE.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, TAILLE.width, TAILLE.height);
			try {
				BufferedImage lue = ImageIO.read(fichier);
				if (lue != null) {
					double echelle = Math.min(1.0, Math.min((double) TAILLE.width / lue.getWidth(), (double) TAILLE.height / lue.getHeight()));
					int l = (int) (lue.getWidth() * echelle), h = (int) (lue.getHeight() * echelle);
					g.drawImage(lue, (TAILLE.width - l) / 2, (TAILLE.height - h) / 2, l, h, null);
				}
			} catch (Exception e) {
				System.err.println("Caméra de remplacement : image illisible " + fichier + " : " + e);
			}
			g.dispose();
		}
	}
}
