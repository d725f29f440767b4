/*
 * Gathers the calls that reach beyond the applet itself: process exit, URL connection streams,
 * sockets and the local host address, images, frames and dialogs, file checks and file streams,
 * system properties, the page's JavaScript, printing and launching processes. Loader installs
 * itself as SgzApplet._Env and implements each method by passing the call straight to the JDK or
 * the page object.
 */
package com.cisco.nm.util.sgz;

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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * The environment that SgzApplet's static helpers reach.
 */
public interface EnvIf {

	void exit(int status);

	InputStream getInputStreamFromURLConnection(URLConnection conn)
			throws IOException;

	OutputStream getOutputStreamFromURLConnection(URLConnection conn)
			throws IOException;

	Socket createSocket(String dest_host, int dest_port) throws IOException;

	Socket socketAccept(ServerSocket ss) throws IOException;

	InetAddress getLocalHost() throws UnknownHostException;

	/**
	 * In Loader, path names an archive entry, and any leading slash is dropped before the lookup.
	 */
	Image loadImage(String path);

	Frame createFrame();

	Dialog createDialog(Frame owner);

	boolean fileExists(File file);

	String[] fileList(File file);

	boolean fileDelete(File file);

	boolean fileMkdirs(File file);

	FileInputStream createFileInputStream(File file)
			throws FileNotFoundException;

	FileOutputStream createFileOutputStream(File file) throws IOException;

	String getSystemProperty(String key);

	String getBrowserAppName();

	Object callJavaScript(String name, Object[] args);

	PrintJob getPrintJob(Toolkit toolkit, Frame fr, String jobname,
			Properties prop);

	Process exec(String[] cmdarray, String[] envp) throws IOException;
}
