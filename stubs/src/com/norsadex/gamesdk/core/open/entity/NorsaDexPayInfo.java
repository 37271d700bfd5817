package com.norsadex.gamesdk.core.open.entity;

/**
 * Stand-in for the NorsaDex host's pay entity: the product and the paying role.
 */
public class NorsaDexPayInfo {

    private final String productName;
    private final String productPrice;
    private final NorsaDexRoleInfo roleInfo;

    public NorsaDexPayInfo(String productName, String productPrice, NorsaDexRoleInfo roleInfo) {
        this.productName = productName;
        this.productPrice = productPrice;
        this.roleInfo = roleInfo;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public NorsaDexRoleInfo getRoleInfo() {
        return roleInfo;
    }

    @Override
    public String toString() {
        return "NorsaDexPayInfo{" + productName + ", " + productPrice + ", " + roleInfo + '}';
    }
}
