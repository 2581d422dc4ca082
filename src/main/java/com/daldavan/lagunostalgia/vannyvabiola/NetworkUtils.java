/*
 * Reports whether any network interface other than loopback is up. It looks only at interface
 * state, not at whether a host can be reached.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than the loopback one is up.
	 */
	public static boolean isOnline() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (final SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
