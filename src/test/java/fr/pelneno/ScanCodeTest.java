/*
 * Checks the SCANCODE request with both reader kinds chosen by
 * DaemonConfiguration.qrCodeReaderType. Type 1 reads a serial port, here one end of a socat
 * pseudo-terminal pair while a helper thread writes to the other end. Type 2 reads a webcam whose
 * frames come from an image file through CameraImageDriver. scanCode runs the request, then
 * decodes the Base64 held between the data tags of the reply.
 */
package fr.pelneno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pelneno.gui.WebcamFrame;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.stubs.camera.CameraImageDriver;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.github.sarxos.webcam.Webcam;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/** SCANCODE : douchette sur port série (paire de pseudo-terminaux socat) et webcam (caméra de remplacement). */
@Timeout(120)
class ScanCodeTest {

	@TempDir
	Path dossier;

	private static String scanCode() {
		List<ExchangeMessage> reponses = Traitement.executer("SCANCODE", "", "", new DemonFrame(new DemonMain(), false, false));
		assertEquals(1, reponses.size());
		assertEquals("0", reponses.get(0).getErreurglobale());
		String buffer = reponses.get(0).getBuffer();
		// 6 is the length of "<data>", so only the Base64 payload between the tags is decoded.
		return new String(Base64.getDecoder().decode(buffer.substring(buffer.indexOf("<data>") + 6, buffer.indexOf("</data>"))));
	}

	@Test
	void codeLuSurLePortSerie() throws Exception {
		Path daemon = dossier.resolve("daemon"), douchette = dossier.resolve("douchette");
		// socat links the two pseudo-terminals: what is written to the douchette end is read on
		// the daemon end.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + daemon, "pty,raw,echo=0,link=" + douchette).start();
		try {
			// Waits at most 50 × 100 ms = 5 s for socat to create the links.
			for (int i = 0; i < 50 && !Files.exists(douchette); i++) Thread.sleep(100);
			DaemonConfiguration.qrCodeReaderType = 1;
			// toRealPath resolves the link, so the daemon opens the actual pseudo-terminal device.
			DaemonConfiguration.qrCodeReaderName = daemon.toRealPath().toString();
			Thread scanner = new Thread(() -> {
				try (FileOutputStream out = new FileOutputStream(douchette.toFile())) {
					// The 1.5 s delay gives scanCode time to open the port and start reading
					// before the code is written.
					Thread.sleep(1500);
					// The line ends in CR LF, and the expected result has neither.
					out.write("QR-SERIE-4711\r\n".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			scanner.start();
			assertEquals("QR-SERIE-4711", scanCode());
		} finally {
			socat.destroy();
			// Bounded wait, so a socat that does not stop cannot block the test for long.
			socat.waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void codeLuParLaWebcamOuFenetreFermee() throws Exception {
		File image = dossier.resolve("camera.png").toFile();
		Webcam.setDriver(new CameraImageDriver(image));
		DaemonConfiguration.qrCodeReaderType = 2;
		DaemonConfiguration.qrCodeReaderName = CameraImageDriver.NOM;
		// The QR image must exist before scanCode starts, so the first frame read already holds
		// the code.
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("FSE;ordonnance=98765", BarcodeFormat.QR_CODE, 300, 300), "png", image.toPath());
		assertEquals("FSE;ordonnance=98765", scanCode());

		// sans QR code dans l'image, fermer la fenêtre rend un code vide
		image.delete();
		Thread fermeture = new Thread(() -> {
			try {
				Thread.sleep(1500);
				// Closing goes through the event dispatch thread and only reaches a visible
				// WebcamFrame, the window opened by the running scan.
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows()) if (w instanceof WebcamFrame && w.isVisible()) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		fermeture.start();
		// With the window closed and no code read, the reply still has global error 0 and empty
		// data.
		assertEquals("", scanCode());
	}
}
