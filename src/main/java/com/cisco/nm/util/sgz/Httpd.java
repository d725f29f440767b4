/*
 * Serves archive entries over HTTP on a loopback port that the system picks. createHttpd is
 * synchronized and opens the server socket only while no base URL is cached, then starts a
 * listener thread built with a null socket; that thread accepts connections forever and starts a
 * daemon Httpd for each one. Each connection thread answers one request with the entry's bytes
 * from SgzReader._Reader, or an empty 404, and then closes its socket.
 */
package com.cisco.nm.util.sgz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP server on the loopback address that serves the entries of
 * the archive, so that they have URLs.
 */
class Httpd extends Thread {

	private static String _HostPort;

	private static ServerSocket _ServerSocket;

	private Socket _socket;

	private Httpd(Socket socket) {
		_socket = socket;
		setDaemon(true);
	}

	static synchronized String createHttpd() {

		if (_HostPort == null) {
			try {
				_ServerSocket = new ServerSocket(0, 50,
						InetAddress.getByName("127.0.0.1"));
				_HostPort = "http://127.0.0.1:" + _ServerSocket.getLocalPort();
				new Httpd(null).start();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return _HostPort;
	}

	public void run() {

		try {
			if (_socket == null)
				for (;;)
					new Httpd(SgzApplet.socketAccept(_ServerSocket)).start();
			serve();
		} catch (Exception ex) {
			if (Loader._Verbose)
				ex.printStackTrace();
		}
	}

	private void serve() throws IOException {

		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					_socket.getInputStream(), "ISO-8859-1"));
			// From "GET /d/e.txt HTTP/1.0", the second word minus its leading slash gives the
			// entry name d/e.txt.
			String name = r.readLine().split(" ")[1].substring(1);
			while (r.readLine().length() > 0)
				;
			byte[] data = SgzReader._Reader.getEntryBytes(name);
			String status = (data == null) ? "404 Not Found" : "200 OK";
			if (data == null)
				data = new byte[0];
			OutputStream out = _socket.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\nContent-Length: "
					+ data.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(data);
		} finally {
			_socket.close();
		}
	}
}
