/*
 * A stand-in for the web browser that hosts Loader, which these machines lack.
 * It runs Loader in a window with the command's name=value pairs as the applet's
 * parameters and the current folder as its code and document base, and plays the
 * page: its window (the AppletContext) prints each JavaScript call, its navigator's
 * appName is "Browser", and each line typed on standard input goes to
 * Loader.javaScriptCall, whose answer is printed.
 */
import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.URL;
import java.util.*;

import com.cisco.nm.util.sgz.Loader;
import netscape.javascript.JSObject;

public class Browser extends JSObject implements AppletStub, AppletContext {

	static Properties _Params = new Properties();

	static URL _Base;

	public static void main(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			_Params.put(pair[0], pair[1]);
		}
		_Base = new File("").getAbsoluteFile().toURI().toURL();
		final Loader loader = new Loader();
		loader.setStub(new Browser());
		Frame frame = new Frame("Browser");
		frame.add(loader);
		frame.setSize(400, 300);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				loader.stop();
				loader.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		loader.init();
		loader.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			System.out.println(loader.javaScriptCall(line));
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return _Base; }
	public URL getCodeBase() { return _Base; }
	public String getParameter(String name) { return _Params.getProperty(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { System.out.println("showDocument " + url); }
	public void showDocument(URL url, String target) { showDocument(url); }
	public void showStatus(String status) { System.out.println(status); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return Collections.emptyIterator(); }

	/**
	 * Here call, eval and getSlot always return null, while a browser's JSObject runs the script
	 * or function and returns its result.
	 */
	public Object call(String name, Object[] args) {
		System.out.println("call " + name + Arrays.asList(args));
		return null;
	}
	public Object getMember(String name) { return name.equals("navigator") ? this : "Browser"; }
	public Object eval(String s) { return null; }
	public void setMember(String name, Object value) {}
	public void removeMember(String name) {}
	public Object getSlot(int index) { return null; }
	public void setSlot(int index, Object value) {}
}
