/*
 * Holds a java.net.URL built from a string, an existing URL or a file path. Failures during
 * construction are passed to D.error rather than thrown.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.debug.D;

import java.io.File;
import java.net.URL;

public class NSURL {
	
	public URL getURL() {
		return this.value;
	}
	
	public static NSURL initFileURLWithPath(String path) {
		try {				
			// A relative path is made absolute, so "data/x.png" becomes "/data/x.png". If any
			// exception occurs, this factory returns null.
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			File f = new File(path);
			return new NSURL(f.toURI().toURL());
		} catch (Exception exc) {
			D.error(exc);
		}
		return null;		
	}

	/**
	 * If the string is malformed, value stays null, and a later toString throws
	 * NullPointerException.
	 */
	public NSURL(String urlString) {
		try {
			this.value = new URL(urlString);
		} catch (Exception exc) {
			D.error(exc);
		}
	}
	
	public NSURL(URL url) {
		try {
			this.value = url;
		} catch (Exception exc) {
			D.error(exc);
		}
	}
	
	public static NSURL URLWithString(String nsString) {
		return new NSURL(nsString);
	}
	
	public String toString() {
		return this.value.toString();
	}
	
	private URL value;
	
}
