/*
 * Identity packet sent after each TCP connect, tagged imaxClientInit, with deviceID from
 * SystemUtil.getMacAddress.
 */
package com.eldalin.dataimax.push;

import com.eldalin.dataimax.utils.SystemUtil;

/**
 * 客户端初始化包,每次建立TCP连接之后需要发送一次这个包,用来证明连接身份
 */
class AppClientInitPacket extends PushPacket {
    AppClientInitPacket() {
        setHeader("deviceID", SystemUtil.getMacAddress());
        setHeader("buss", "imaxClientInit");
    }
}
