package com.mivaria.operate.extension.platform;

/**
 * Alipay's raw channel for a page's order: its pay link opens the same way.
 */
class AliPayRaw extends WechatH5Raw {
}
