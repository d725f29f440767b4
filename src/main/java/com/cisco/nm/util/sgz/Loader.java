/*
 * Boots an applet that is kept inside an archive. init reads its parameters, installs itself as
 * SgzApplet's outer applet and environment, creates the cache directory if one is named, and
 * starts a thread that streams the sgz archive from the code base into a new SgzReader. Without
 * waiting for that thread, init builds a class loader over the reader's entries, instantiates the
 * named applet class through it and calls its init; start, stop and destroy pass straight to that
 * instance. The EnvIf methods wrap the JDK or the page's JavaScript objects.
 */
package com.cisco.nm.util.sgz;

import java.applet.Applet;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

import netscape.javascript.JSObject;

/**
 * The applet that a browser runs: it streams the .sgz archive in and starts
 * the SgzApplet subclass packed inside, as the environment of its helpers.
 */
public class Loader extends Applet implements EnvIf {

	static boolean _Verbose;

	static boolean _TraceLoading;

	private SgzApplet _applet;

	public void init() {

		_Verbose = "true".equals(getParameter("verbose"));
		_TraceLoading = "true".equals(getParameter("trace"));
		// These are set before the loading thread or the inner applet runs, because SgzApplet's
		// static helpers, such as fileMkdirs below, reach the environment through _Env.
		SgzApplet._OuterApplet = this;
		SgzApplet._Env = this;
		if (getParameter("cachedir") != null) {
			SgzApplet._CacheDir = getParameter("cachedir");
			SgzApplet.fileMkdirs(new File(SgzApplet._CacheDir));
		}
		final SgzReader reader = SgzReader.New();
		new Thread() {
			public void run() {
				try {
					URL url = new URL(getCodeBase(), getParameter("sgz"));
					reader.loadFromStream(url.openStream(), url.toString());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// This sits outside the try, so loading is marked complete even when opening or
				// reading the URL throws.
				reader.loadingCompleted();
			}
		}.start();

		// Parent first: classes that Loader's own loader can see, SgzApplet among them, come from
		// there. Other classes are defined from archive entries, with a.b.C read from a/b/C.class,
		// and a missing entry gives ClassNotFoundException.
		ClassLoader cl = new ClassLoader(Loader.class.getClassLoader()) {
			protected Class findClass(String name) throws ClassNotFoundException {
				byte[] b = reader.getEntryBytes(name.replace('.', '/') + ".class");
				if (b == null)
					throw new ClassNotFoundException(name);
				return defineClass(name, b, 0, b.length);
			}

			protected URL findResource(String name) {
				return reader.getEntryURL(name);
			}

			// Overridden because the default would open the URL that findResource returns; here
			// the parent is asked first, and then the entry's stream is read directly.
			public InputStream getResourceAsStream(String name) {
				InputStream is = getParent().getResourceAsStream(name);
				return (is == null) ? reader.getEntryStream(name) : is;
			}
		};
		// The cast requires the named class to extend SgzApplet; any failure to load, construct or
		// cast it makes init throw unchecked.
		try {
			_applet = (SgzApplet) cl.loadClass(getParameter("applet"))
					.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		_applet.init();
	}

	public void start() {
		_applet.start();
	}

	public void stop() {
		_applet.stop();
	}

	public void destroy() {
		_applet.destroy();
	}

	/**
	 * Called by the page's JavaScript: answers through the handler that is
	 * registered with SgzApplet.registerJavaScriptCallHandler.
	 */
	public String javaScriptCall(String arg) {
		FileNameMap h = SgzApplet._JavaScriptCallHandler;
		return (h == null) ? null : h.getContentTypeFor(arg);
	}

	public void exit(int status) {
		System.exit(status);
	}

	public InputStream getInputStreamFromURLConnection(URLConnection conn)
			throws IOException {
		return conn.getInputStream();
	}

	public OutputStream getOutputStreamFromURLConnection(URLConnection conn)
			throws IOException {
		return conn.getOutputStream();
	}

	public Socket createSocket(String dest_host, int dest_port)
			throws IOException {
		return new Socket(InetAddress.getByName(dest_host), dest_port);
	}

	public Socket socketAccept(ServerSocket ss) throws IOException {
		return ss.accept();
	}

	public InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	public Image loadImage(String path) {
		// Entry names carry no leading slash, so /x/a.gif is looked up as x/a.gif.
		return SgzReader._Reader.getEntryAsImage(
				path.startsWith("/") ? path.substring(1) : path);
	}

	public Frame createFrame() {
		return new Frame();
	}

	public Dialog createDialog(Frame owner) {
		return new Dialog(owner);
	}

	public boolean fileExists(File file) {
		return file.exists();
	}

	public String[] fileList(File file) {
		return file.list();
	}

	public boolean fileDelete(File file) {
		return file.delete();
	}

	public boolean fileMkdirs(File file) {
		return file.mkdirs();
	}

	public FileInputStream createFileInputStream(File file)
			throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public FileOutputStream createFileOutputStream(File file)
			throws IOException {
		return new FileOutputStream(file);
	}

	public String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	/** The host hands the page's window as the AppletContext; this JDK's JSObject has no getWindow. */
	public String getBrowserAppName() {
		JSObject window = (JSObject) getAppletContext();
		return (String) ((JSObject) window.getMember("navigator"))
				.getMember("appName");
	}

	public Object callJavaScript(String name, Object[] args) {
		// Like getBrowserAppName, this needs the applet context to be the page's JSObject window.
		return ((JSObject) getAppletContext()).call(name, args);
	}

	public PrintJob getPrintJob(Toolkit toolkit, Frame fr, String jobname,
			Properties prop) {
		return toolkit.getPrintJob(fr, jobname, prop);
	}

	public Process exec(String[] cmdarray, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(cmdarray, envp);
	}
}
