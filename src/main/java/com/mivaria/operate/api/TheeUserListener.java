package com.mivaria.operate.api;

public interface TheeUserListener {
    void onLogout();
}
