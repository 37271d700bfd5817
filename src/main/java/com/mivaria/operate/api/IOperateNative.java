package com.mivaria.operate.api;

/**
 * A JavaScript bridge of the game tool, registered on its page under name().
 */
public interface IOperateNative {

    String name();

    String invoke(String param);
}
