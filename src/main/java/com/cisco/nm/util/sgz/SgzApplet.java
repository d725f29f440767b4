/*
 * Routes platform services (exit, URL streams, sockets, images, files, properties, printing and
 * process launch) through a shared static environment object when one is installed, and through
 * the matching JDK call when it is null. The static fields are process-wide state shared with the
 * rest of the package: SgzReader reads the cache directory and the environment, and stores cache
 * failures in the cache exception field. Subclasses supply the four lifecycle methods, while the
 * painting methods here do nothing. Several helpers have no JDK branch, so the environment must be
 * set before they are called.
 */
package com.cisco.nm.util.sgz;

import java.applet.Applet;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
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
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * An applet-like base class. Its static helpers delegate to the installed
 * environment when there is one, and otherwise fall back to the plain JDK
 * calls where such a fallback exists.
 */
public abstract class SgzApplet {

	/**
	 * Package-visible and never assigned in this class; getEffectiveApplet returns it as it
	 * stands, which is null until something else in the package sets it.
	 */
	static Applet _OuterApplet;

	/**
	 * Directory where SgzReader keeps each archive under its 16-byte id in hex plus ".sgz"; null
	 * turns caching off.
	 */
	static String _CacheDir;

	/**
	 * Set by SgzReader when cache setup throws; loading then goes on from the stream it already
	 * has.
	 */
	static Exception _CacheException;

	/**
	 * When null, every helper with a JDK branch uses that branch; helpers without one dereference
	 * it directly.
	 */
	static EnvIf _Env;

	/**
	 * Replaced only through registerJavaScriptCallHandler; no method in this class reads it
	 * otherwise.
	 */
	static FileNameMap _JavaScriptCallHandler;

	public static Applet getEffectiveApplet() {
		return _OuterApplet;
	}

	public abstract void init();

	public abstract void start();

	public abstract void stop();

	public abstract void destroy();

	public void paint(Graphics g) {
	}

	public void repaint() {
	}

	public void repaint(long tm) {
	}

	public void repaint(int x, int y, int width, int height) {
	}

	public void repaint(long tm, int x, int y, int width, int height) {
	}

	public void update(Graphics g) {
	}

	/**
	 * Returns either null or the cache directory.
	 */
	public static String getCacheDir() {
		return _CacheDir;
	}

	/**
	 * Returns either null or the exception that was thrown engaging in
	 * caching.
	 */
	public static Exception getCacheException() {
		return _CacheException;
	}

	/**
	 * @param status
	 *            exit status value
	 */
	public static void exit(int status) {
		if (_Env == null)
			System.exit(status);
		else
			_Env.exit(status);
	}

	public static InputStream getInputStreamFromURLConnection(URLConnection conn)
			throws IOException {

		if (_Env == null)
			return conn.getInputStream();
		else
			return _Env.getInputStreamFromURLConnection(conn);
	}

	public static OutputStream getOutputStreamFromURLConnection(
			URLConnection conn) throws IOException {

		if (_Env == null)
			return conn.getOutputStream();
		else
			return _Env.getOutputStreamFromURLConnection(conn);
	}

	/**
	 * Creates a plain socket with no SSL support.
	 */
	public static Socket createSocket(String dest_host, int dest_port)
			throws IOException {

		// The host is resolved by name before connecting, so an unknown name fails with
		// UnknownHostException, which is an IOException.
		if (_Env == null)
			return new Socket(InetAddress.getByName(dest_host), dest_port);
		else
			return _Env.createSocket(dest_host, dest_port);
	}

	public static Socket socketAccept(ServerSocket ss) throws IOException {

		if (_Env == null)
			return ss.accept();
		else
			return _Env.socketAccept(ss);
	}

	public static InetAddress getLocalHost() throws UnknownHostException {

		if (_Env == null)
			return InetAddress.getLocalHost();
		else
			return _Env.getLocalHost();
	}

	/**
	 * Loads an image resource; a relative path is resolved against the
	 * package of the given class.
	 */
	public static Image loadImage(Class clazz, String name) {

		// Class.getResource resolves a relative name against the class's package and a name
		// starting with '/' from the classpath root.
		if (_Env == null)
			return Toolkit.getDefaultToolkit().getImage(
					clazz.getResource(name));
		else {
			// The environment takes a plain path, so the same resolution rule is rebuilt by hand:
			// class a.b.C with "img.gif" gives "a/b/img.gif", and "/x.gif" is passed unchanged. An
			// empty name throws at charAt(0).
			String path;
			if (name.charAt(0) != '/') {
				String cname = clazz.getName();
				cname = cname.replace('.', '/');
				int p = cname.lastIndexOf('/');
				// A class in the default package has no '/', so the name is used as given.
				if (p > -1)
					path = cname.substring(0, p + 1) + name;
				else
					path = name;
			}
			else
				path = name;

			return _Env.loadImage(path);
		}
	}

	/**
	 * Has no JDK fallback, like the other helpers that call _Env directly, so it requires an
	 * installed environment.
	 */
	public static Frame createFrame() {

		return _Env.createFrame();
	}

	public static Dialog createDialog(Frame owner) {

		return _Env.createDialog(owner);
	}

	public static boolean fileExists(File file) {

		return _Env.fileExists(file);
	}

	public static String[] fileList(File file) {

		if (_Env == null)
			return file.list();
		else
			return _Env.fileList(file);
	}

	public static boolean fileDelete(File file) {

		if (_Env == null)
			return file.delete();
		else
			return _Env.fileDelete(file);
	}

	public static boolean fileMkdirs(File file) {

		if (_Env == null)
			return file.mkdirs();
		else
			return _Env.fileMkdirs(file);
	}

	/**
	 * Cached archives are opened through this path, so SgzReader's cache step also depends on the
	 * environment being set.
	 */
	public static FileInputStream createFileInputStream(File file)
			throws FileNotFoundException {

		return _Env.createFileInputStream(file);
	}

	public static FileOutputStream createFileOutputStream(File file)
			throws IOException {

		return _Env.createFileOutputStream(file);
	}

	public static String getSystemProperty(String key) {

		if (_Env == null)
			return System.getProperty(key);
		else
			return _Env.getSystemProperty(key);
	}
	
	/**
	 * @return Browser's application name as it is reported to the applet.
	 */
	public static String getBrowserAppName() {
		
		return _Env.getBrowserAppName();
	}

	public static Object callJavaScript(String name, Object[] args) {

		return _Env.callJavaScript(name, args);
	}

	public static PrintJob getPrintJob(Toolkit toolkit, Frame fr, String jobname,
			Properties prop) {

		if (_Env == null)
			return toolkit.getPrintJob(fr, jobname, prop);
		else
			return _Env.getPrintJob(toolkit, fr, jobname, prop);
	}

	public static Process exec(String[] cmdarray, String[] envp)
			throws IOException {
		
		if (_Env == null)
			return Runtime.getRuntime().exec(cmdarray, envp);
		else
			return _Env.exec(cmdarray, envp);
	}

	/**
	 * Swaps in the new handler and returns the previous one, which lets a caller restore it later;
	 * null is accepted.
	 */
	public static FileNameMap registerJavaScriptCallHandler(FileNameMap h) {
		FileNameMap old = _JavaScriptCallHandler;
		_JavaScriptCallHandler = h;
		return old;
	}
}
