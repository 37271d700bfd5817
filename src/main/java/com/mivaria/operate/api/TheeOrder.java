package com.mivaria.operate.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A purchase the game asks for: price in yuan, the game's order id, the product and the role.
 */
public class TheeOrder {

    private final double price;
    private final String cpOrderId;
    private final String productName;
    private final Map<String, String> role = new LinkedHashMap<>();

    public TheeOrder(double price, String cpOrderId, String productName) {
        this.price = price;
        this.cpOrderId = cpOrderId;
        this.productName = productName;
    }

    public double getPrice() {
        return price;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getProductName() {
        return productName;
    }

    public Map<String, String> getRole() {
        return role;
    }

    public TheeOrder serverId(String serverId) {
        role.put("server_id", serverId);
        return this;
    }

    public TheeOrder serverName(String serverName) {
        role.put("server_name", serverName);
        return this;
    }

    public TheeOrder roleId(String roleId) {
        role.put("role_id", roleId);
        return this;
    }

    public TheeOrder roleName(String roleName) {
        role.put("role_name", roleName);
        return this;
    }

    public TheeOrder roleLevel(String roleLevel) {
        role.put("role_level", roleLevel);
        return this;
    }
}
