package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.support.network.ResultModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game accounts of the signed-in platform user, and which one is the default.
 */
public class AccountsEntity extends ResultModel {

    public final List<UserInfoEntity> accounts = new ArrayList<>();
    public String defaultAccount;

    /**
     * The default account is among the accounts.
     */
    public boolean containDefaultAccountEntity() {
        for (UserInfoEntity account : accounts) {
            if (account.getAccount().equals(defaultAccount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray list = result.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            accounts.add(UserInfoEntity.from(list.optJSONObject(i)));
        }
        defaultAccount = result.optString("default");
    }
}
