/*
 * JarEntry held wholly in memory; each stream reads from the shared array.
 */
package com.cisco.nm.util.sgz;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class StoredJarEntry extends JarEntry
{
	byte [] getBytes ()
	{
		return _data;
	}
	
	InputStream getStream ()
	{
		return new ByteArrayInputStream (_data);
	}
}
