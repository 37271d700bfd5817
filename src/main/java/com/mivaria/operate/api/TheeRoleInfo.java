package com.mivaria.operate.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game role the SDK reports.
 */
public class TheeRoleInfo {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setServerId(String serverId) {
        fields.put("server_id", serverId);
    }

    public void setServerName(String serverName) {
        fields.put("server_name", serverName);
    }

    public void setRoleId(String roleId) {
        fields.put("role_id", roleId);
    }

    public void setRoleName(String roleName) {
        fields.put("role_name", roleName);
    }

    public void setRoleLevel(String roleLevel) {
        fields.put("role_level", roleLevel);
    }

    public void setRoleCE(String roleCE) {
        fields.put("role_ce", roleCE);
    }

    public void setRoleStage(String roleStage) {
        fields.put("role_stage", roleStage);
    }

    public void setRoleRechargeAmount(String amount) {
        fields.put("role_recharge_amount", amount);
    }

    public void setRoleGuild(String guild) {
        fields.put("role_guild", guild);
    }

    /**
     * The fields as the backend takes them.
     */
    public Map<String, String> toParams() {
        return new LinkedHashMap<>(fields);
    }
}
