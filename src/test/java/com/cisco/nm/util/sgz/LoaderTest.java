/*
 * Runs Loader end to end. A small SgzApplet, t.Hello, is compiled once from source, packed with
 * resources into archives built by SgzReaderTest.archive, written to a temporary folder and loaded
 * through a minimal AppletStub. The tests cover loading the applet, caching complete archives by
 * id, images read from entries, and page calls reaching the registered handler.
 */
package com.cisco.nm.util.sgz;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.FileNameMap;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {

	/** An SgzApplet that only the archive holds: it answers the page with r.txt's line. */
	static final String HELLO_SOURCE = "package t; import java.io.*;"
			+ " public class Hello extends com.cisco.nm.util.sgz.SgzApplet implements java.net.FileNameMap {"
			+ " String _state; public void init() { try { _state = new BufferedReader(new InputStreamReader("
			+ "getClass().getResourceAsStream(\"r.txt\"))).readLine(); } catch (IOException ex) {}"
			+ " registerJavaScriptCallHandler(this); }"
			+ " public void start() { _state += \" started\"; } public void stop() {} public void destroy() {}"
			+ " public String getContentTypeFor(String s) { return s + \" \" + _state; } }";

	/**
	 * These bytes are kept off the test classpath, so t.Hello can be found only as an archive
	 * entry.
	 */
	static byte[] _Hello;

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@BeforeClass
	public static void compileHello() throws Exception {
		File dir = Files.createTempDirectory("hello").toFile();
		File src = new File(dir, "Hello.java");
		Files.write(src.toPath(), HELLO_SOURCE.getBytes());
		// Status 0 means Hello compiled; target/classes supplies SgzApplet, and the class's
		// package puts it at t/Hello.class under dir.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				"target/classes", "-d", dir.getPath(), src.getPath()));
		_Hello = Files.readAllBytes(new File(dir, "t/Hello.class").toPath());
	}

	@Before
	public void reset() {
		// Loader, SgzApplet and SgzReader keep their state in statics, so each test starts from
		// cleared values.
		new SgzReaderTest().reset();
	}

	/** Runs Loader on dir/a.sgz as a browser would, with the applet t.Hello. */
	static Loader start(File dir, byte[] archive, String... params) throws Exception {
		Files.write(new File(dir, "a.sgz").toPath(), archive);
		final URL base = dir.toURI().toURL();
		final Properties p = new Properties();
		p.put("sgz", "a.sgz");
		p.put("applet", "t.Hello");
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		Loader loader = new Loader();
		loader.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return p.getProperty(name); }
			// With this null context, getBrowserAppName and callJavaScript would throw, so these
			// tests do not reach them.
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		loader.init();
		loader.start();
		return loader;
	}

	@Test
	public void startsAppletFromArchive() throws Exception {
		Loader loader = start(_tmp.getRoot(), SgzReaderTest.archive(0, "t/Hello.class", _Hello, "t/r.txt", "res"));
		assertSame(loader, SgzApplet.getEffectiveApplet());
		// Registering null hands back the handler that Hello registered in its init. Its loader's
		// parent being Loader's shows that the archive loader defined it, and "x res started"
		// shows that init read r.txt and that start then ran.
		FileNameMap hello = SgzApplet.registerJavaScriptCallHandler(null);
		assertEquals("t.Hello", hello.getClass().getName());
		assertSame(Loader.class.getClassLoader(), hello.getClass().getClassLoader().getParent());
		assertEquals("x res started", hello.getContentTypeFor("x"));
	}

	@Test
	public void cacheKeepsArchiveById() throws Exception {
		File dir = _tmp.getRoot();
		String cache = new File(dir, "cache").getPath();
		File kept = new File(cache, "000102030405060708090a0b0c0d0e0f.sgz");
		byte[] first = SgzReaderTest.archive(1, "t/Hello.class", _Hello, "t/r.txt", "old");
		// Cut one byte short, this archive is never read whole, so no cache file named after its
		// id may remain.
		start(dir, Arrays.copyOf(first, first.length - 1), "cachedir", cache);
		// A name absent from the archive can only be settled once loading ends, so this call waits
		// for the loading thread.
		SgzReader._Reader.getEntryBytes("none");
		assertFalse(kept.exists());
		reset();
		start(dir, first, "cachedir", cache);
		SgzReader._Reader.getEntryBytes("none");
		assertArrayEquals(first, Files.readAllBytes(kept.toPath()));
		reset();
		// Same id, new content: reading "old" shows that the cached copy is used instead of the
		// new archive.
		start(dir, SgzReaderTest.archive(1, "t/Hello.class", _Hello, "t/r.txt", "new"), "cachedir", cache);
		assertEquals("old", new String(SgzReader._Reader.getEntryBytes("t/r.txt")));
	}

	@Test
	public void loadImageReadsEntryBesideClass() throws Exception {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", gif);
		// The entry sits in this test class's package folder, which is where loadImage, given
		// LoaderTest.class and a relative name, is expected to look.
		start(_tmp.getRoot(), SgzReaderTest.archive(0, "t/Hello.class", _Hello, "t/r.txt", "res",
				"com/cisco/nm/util/sgz/a.gif", gif.toByteArray()));
		ImageIcon icon = new ImageIcon(SgzApplet.loadImage(LoaderTest.class, "a.gif"));
		assertEquals(3, icon.getIconWidth());
		assertEquals(2, icon.getIconHeight());
	}

	@Test
	public void pageCallReachesRegisteredHandler() {
		Loader loader = new Loader();
		// Returns null before any handler is registered. Registering returns the previous handler,
		// so the last call both clears the state and hands this one back.
		assertNull(loader.javaScriptCall("x"));
		FileNameMap handler = new FileNameMap() {
			public String getContentTypeFor(String arg) {
				return "handled " + arg;
			}
		};
		assertNull(SgzApplet.registerJavaScriptCallHandler(handler));
		assertEquals("handled x", loader.javaScriptCall("x"));
		assertSame(handler, SgzApplet.registerJavaScriptCallHandler(null));
	}
}
