/*
 * Stand-in layer: the extended Thinlet's frame launcher, the served one plus a window icon
 * loaded from the class path.
 */
package thinlet.ext;

public class FrameLauncher extends thinlet.FrameLauncher {

	/** Opens the content in a centered window with the icon at iconPath. */
	public FrameLauncher(String title, thinlet.Thinlet content, int width, int height, String iconPath) {
		super(title, content, width, height);
		setIconImage(content.getIcon(iconPath));
	}
}
