/*
 * Looks up balancing groups in Config.groups, so Config.loadConfig must have run first. Each
 * lookup walks the HashMap's values and returns the first match. If several groups are flagged
 * main or login, or a server is in several groups, which one is returned is not fixed.
 */
package cz.dranoza.dakado.multilobby;

public class GroupManager
{
    public static BalancingGroup getMainGroup()
    {
        for(BalancingGroup g : Config.groups.values())
        {
            if(g.isMain())
                return g;
        }
        
        return null;
    }
    
    public static BalancingGroup getLoginGroup()
    {
        for(BalancingGroup g : Config.groups.values())
        {
            if(g.isLogin())
                return g;
        }
        
        // With no login group flagged, the main group is used, and that may itself be null.
        return GroupManager.getMainGroup();
    }
    
    public static BalancingGroup getGroupByServer(String servername)
    {
        for(BalancingGroup g : Config.groups.values())
        {
            if(g.getServers().contains(servername))
                return g;
        }
        
        return null;
    }
    
    public static BalancingGroup getGroupByName(String groupName)
    {
        if(!Config.groups.containsKey(groupName))
            return null;
        
        return Config.groups.get(groupName);
    }
}
