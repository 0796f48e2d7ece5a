/*
 * Reads the device MAC as uppercase, colon-separated hex from the first qualifying network
 * interface, in the order NetworkInterface enumerates them. It returns an empty string, never
 * null, when no interface qualifies or enumeration fails.
 */
package com.eldalin.dataimax.utils;

import java.net.NetworkInterface;
import java.util.Collections;

public class SystemUtil {

    /**
     * 设备MAC地址: 第一个已启用、非回环且有硬件地址的网卡(平板上为 wlan0), 格式 AA:BB:CC:DD:EE:FF
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // isUp and isLoopback can throw SocketException. That ends the whole search with
                // an empty result rather than skipping the one interface.
                if (!ni.isUp() || ni.isLoopback() || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // For a negative byte, %02X formats the value plus 256, so byte -1 prints
                    // "FF", not a sign-extended int.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
