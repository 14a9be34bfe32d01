// Stand-in (stubs/) launcher: starts the daemon with the stand-in camera (CameraImageDriver) as its webcam; see README.
// java -Dcamera.image=FICHIER -cp target/lecteursv.jar:target/lib/*:stubs/target/cegedim-stubs-1.0.jar stubs/qr/LanceurCamera.java
import java.io.File;

import com.github.sarxos.webcam.Webcam;

import fr.pelneno.DemonMain;
import fr.pelneno.stubs.camera.CameraImageDriver;

public class LanceurCamera {

	public static void main(String[] args) throws Exception {
		// la caméra filme ce fichier image (camera.png du dossier de travail par défaut)
		Webcam.setDriver(new CameraImageDriver(new File(System.getProperty("camera.image", "camera.png"))));
		DemonMain.main(args);
	}
}
