/*
 * Declares status lookups for a server that return a StatusResponse or throw on I/O failure or an
 * unsupported version, plus boolean testInfo checks; the shorter overloads omit the timeout and
 * port.
 */
package cz.dranoza.dakado.multilobby.serverping;

import java.io.IOException;

public interface ServerPingManager {
	
	StatusResponse getServerInfo(final String server,final int port,final int timeout) throws IOException, UnsupportedServerVersionException;

	StatusResponse getServerInfo(final String server,final int port) throws IOException, UnsupportedServerVersionException;
	StatusResponse getServerInfo(final String server) throws IOException, UnsupportedServerVersionException;
	boolean testInfo(final String server,final int port,final int timeout);
	boolean testInfo(final String server,final int port);
	boolean testInfo(final String server);
}
