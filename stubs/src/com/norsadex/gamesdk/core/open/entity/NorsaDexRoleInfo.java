package com.norsadex.gamesdk.core.open.entity;

/**
 * Stand-in for the NorsaDex host's role entity: the values the game reports.
 */
public class NorsaDexRoleInfo {

    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    private final String roleLevel;
    private final String combatNum;

    public NorsaDexRoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel, String combatNum) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.combatNum = combatNum;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getCombatNum() {
        return combatNum;
    }

    @Override
    public String toString() {
        return "NorsaDexRoleInfo{" + serverId + "/" + serverName + ", " + roleId + "/" + roleName + ", lv " + roleLevel + ", ce " + combatNum + '}';
    }
}
