/*
 * Read-only view of a server status reply: player counts, protocol and version, description,
 * favicon, and the listed players' names and UUIDs.
 */
package cz.dranoza.dakado.multilobby.serverping;

import java.util.List;
import java.util.UUID;

public interface StatusResponse {

	Integer getOnlinePlayers();
	Integer getMaxPlayers();
	Integer getProtocol();
	String getVersion();
	String getDescription();
	String getFavicon();
	List<String> getPlayersName();
	List<UUID> getPlayersUUID();

}
