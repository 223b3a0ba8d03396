/*
 * Decides from interface and storage state alone whether downloads may run. It needs no Context,
 * so background code can call it.
 */
package com.renratia.newsongssinhala;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * When downloads may run. Needs no Context, so background tasks can ask it.
 */
public class NetworkPolicy {
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The enumeration may be null when no interfaces exist, and a SocketException also
			// yields false. An interface being up does not show that a server is reachable.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True when the external storage that holds the cache is mounted for writing.
	 */
	public static boolean canAccessStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads may restart when both the network and the storage are there.
	 */
	public static boolean canResumeDownloads() {
		return isAvailable() && canAccessStorage();
	}
}
