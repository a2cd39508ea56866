/*
 * Pairs a permission string with a target group name in mutable fields with getters and setters;
 * both are null until set.
 */
package cz.dranoza.dakado.multilobby;

public class PermissionRedirect {

	String permission; 
	String targetGroup;
	
	public String getPermission() {
		return permission;
	}
	public void setPermission(String permission) {
		this.permission = permission;
	}
	public String getTargetGroup() {
		return targetGroup;
	}
	public void setTargetGroup(String targetGroup) {
		this.targetGroup = targetGroup;
	}
	
	
}
