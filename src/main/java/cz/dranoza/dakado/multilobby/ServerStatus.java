/*
 * Holds a server's name, fixed at construction, plus settable online and maximum player counts and
 * an online flag. These start at 0, 0 and false until set.
 */
package cz.dranoza.dakado.multilobby;

public class ServerStatus {

	String name;
	int online;
	int max;
	boolean isonline;
	public ServerStatus(String n) {
		this.name = n;
	}
	
	public String getName() {
		return this.name;
	}
	public void setOnlinePlayers(int online) {
		this.online = online;
	}
	public int getOnlinePlayers() {
		return this.online;
	}
	public void setMaxPlayers(int onlinemax) {
		this.max = onlinemax;
	}
	public int getMaxPlayers() {
		return this.max;
	}
	public void setOnline(boolean b) {
		this.isonline = b;
	}
	public boolean isOnline() {
		return isonline;
	}
}
