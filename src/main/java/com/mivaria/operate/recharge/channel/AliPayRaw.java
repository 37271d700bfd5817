package com.mivaria.operate.recharge.channel;

/**
 * Alipay's raw channel: its pay link opens the same way as WeChat's.
 */
class AliPayRaw extends WechatH5Raw {
}
