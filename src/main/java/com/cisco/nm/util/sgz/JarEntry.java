/*
 * Abstract content holder: subclasses return it as a byte array or as a stream.
 */
package com.cisco.nm.util.sgz;

import java.io.InputStream;

abstract class JarEntry
{
	byte [] _data;

	abstract byte [] getBytes ();

	abstract InputStream getStream ();
}
