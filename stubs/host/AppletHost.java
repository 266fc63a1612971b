/*
 * Example host playing the browser's Java plug-in (not rebuilt): a Frame holding the served
 * thinlet.AppletLauncher, whose AppletStub gives class=com.zentevo.etg.RdeETG, the parameters
 * from the arguments (Target, FTP_ROOT, Language) and the document base http://<host>/.
 * Usage: java host.AppletHost <host> [Target=NOE] [FTP_ROOT=/FLASH0] [Language=french]
 */
package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import thinlet.AppletLauncher;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("class", "com.zentevo.etg.RdeETG");
		for (int i = 1; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			parameters.put(parameter[0], parameter[1]);
		}
		URL base = new URL("http://" + args[0] + "/");
		AppletLauncher launcher = new AppletLauncher();
		launcher.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return parameters.get(name); }
			// This gives null, where a browser's plug-in supplies a context.
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		Frame frame = new Frame("RDE ETG");
		frame.add(launcher);
		frame.setSize(800, 500);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				launcher.destroy();
				System.exit(0);
			}
		});
		launcher.init();
		frame.setVisible(true);
		launcher.start();
	}
}
