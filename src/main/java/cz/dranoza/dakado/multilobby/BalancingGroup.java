/*
 * Mutable settings for one balancing group, filled field by field by Config.loadConfig from the
 * balancing-groups section and found again through GroupManager lookups. The getters return the
 * stored lists themselves, so callers share those list objects. The setters store whatever is
 * passed, null included.
 */
package cz.dranoza.dakado.multilobby;

import java.util.ArrayList;
import java.util.List;

public class BalancingGroup
{
    /**
     * Config replaces this with the list after wildcard and regex expansion.
     * GroupManager.getGroupByServer matches server names against it with contains.
     */
    private List<String> servers = new ArrayList<>();

    private String name;
    private String fallbackGroup;
    private boolean balancing, internalBalancing;
    private boolean clearChat, main, login;
    private boolean sharedChat;

    /**
     * Config calls setRedirects only after the whole permission-redirect section is read without
     * error. A failed read leaves this empty default in place.
     */
    private List<PermissionRedirect> redirects = new ArrayList<PermissionRedirect>();

    public List<PermissionRedirect> getRedirects() {
        return redirects;
    }

    public void setRedirects(List<PermissionRedirect> redirects) {
        this.redirects = redirects;
    }

    public boolean isSharedChat()
    {
        return sharedChat;
    }

    public void setSharedChat(boolean sharedChat)
    {
        this.sharedChat = sharedChat;
    }

    public List<String> getServers()
    {
        return servers;
    }

    public void setServers(List<String> servers)
    {
        this.servers = servers;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getFallbackGroup()
    {
        return fallbackGroup;
    }

    public void setFallbackGroup(String fallbackGroup)
    {
        this.fallbackGroup = fallbackGroup;
    }

    public boolean isBalancing()
    {
        return balancing;
    }

    public void setBalancing(boolean balancing)
    {
        this.balancing = balancing;
    }

    public boolean isInternalBalancing() {
        return internalBalancing;
    }

    public void setInternalBalancing(boolean internalBalancing) {
        this.internalBalancing = internalBalancing;
    }

    public boolean isClearChat()
    {
        return clearChat;
    }

    public void setClearChat(boolean clearChat)
    {
        this.clearChat = clearChat;
    }

    public boolean isMain()
    {
        return main;
    }

    public void setMain(boolean main)
    {
        this.main = main;
    }

    public boolean isLogin()
    {
        return login;
    }

    public void setLogin(boolean login)
    {
        this.login = login;
    }
}
