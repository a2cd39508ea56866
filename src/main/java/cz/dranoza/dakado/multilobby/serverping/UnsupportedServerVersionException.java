/*
 * Checked exception that ServerPingManager's getServerInfo methods declare for an unsupported
 * server version.
 */
package cz.dranoza.dakado.multilobby.serverping;

public class UnsupportedServerVersionException extends Exception{

	private static final long serialVersionUID = 1L;

}
