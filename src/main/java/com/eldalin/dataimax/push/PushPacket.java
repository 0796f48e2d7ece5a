/*
 * Models a push message as ordered string headers plus an optional byte body, and converts it to
 * and from the wire frame. toByteArray writes a total-length int, a header-length int, the headers
 * as key=value pairs joined by '&', then the body. decode takes the bytes that follow the leading
 * total length, which the receiver has already consumed, and rebuilds headers and body. Subclasses
 * set their headers in their constructors.
 */
package com.eldalin.dataimax.push;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @description 数据包,不同的业务使用不同的数据包
 */
public class PushPacket {

    /**
     * LinkedHashMap keeps insertion order, so headers go out in the order they were set; setting a
     * key again overwrites its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private byte[] body;

    /** 设置数据包头 */
    protected void setHeader(String key, String value) {
        headers.put(key, value);
    }

    /** 获取数据包头 */
    public String getHeader(String key) {
        return headers.get(key);
    }

    /** 获取数据包体 */
    public byte[] getBody() {
        return body;
    }

    /** 设置请求包体 */
    protected void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * 将Packet编码成字节数组
     *
     * @return 字节数组
     */
    byte[] toByteArray() {
        StringBuilder buf = new StringBuilder(); // 请求参数
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Values are not escaped; decoding splits on '&' and then on the first '=' of each
            // pair.
            buf.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        int bufLen = buf.length();
        if (bufLen > 0) {
            // Drops the trailing '&'; with no headers the string stays empty.
            buf.setLength(bufLen - 1);
        }
        byte[] buffer = buf.toString().getBytes();
        // Header length is counted in encoded bytes, not characters.
        int headerLen = buffer.length;
        int bodyLen = (body == null ? 0 : body.length);

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut;
        try {
            dOut = new DataOutputStream(bOut);
            // The total excludes its own int: e.g. a 9-byte header and no body gives 4 + 9 + 0 =
            // 13.
            dOut.writeInt(4 + headerLen + bodyLen); // 4-int
            dOut.writeInt(headerLen); // int
            dOut.write(buffer);
            if (body != null) {
                dOut.write(body);
            }
            dOut.flush();
        } catch (IOException e) {// do nothing
        }
        return bOut.toByteArray();
    }

    /** 解析请求头 */
    protected void decodeHeader(byte[] headerBytes) {
        String urlParams;
        try {
            // Falls back to the default charset if the UTF-8 conversion throws.
            urlParams = new String(headerBytes, "UTF-8");
        } catch (Exception e) {
            urlParams = new String(headerBytes);
        }
        Map<String, String> parameters = decodeUrlParameters(urlParams);
        // putAll merges into the existing headers rather than replacing them.
        this.headers.putAll(parameters);
    }

    @Override
    public String toString() {
        return "header: " + headers + ", body: " + body;
    }

    private static Map<String, String> decodeUrlParameters(String urlParams) {
        // Pairs with no '=' are skipped; only the first '=' splits, e.g. 'a=b=c' gives key a and
        // value b=c.
        String[] params = urlParams.split("[&]");
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String param : params) {
            int index = param.indexOf('=');
            if (index != -1) {
                String key = param.substring(0, index);
                String value = param.substring(index + 1);
                map.put(key, value);
            }
        }
        return map;
    }

    public static byte[] encode(PushPacket sp) {
        return sp.toByteArray();
    }

    public static PushPacket decode(byte[] packetBytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packetBytes));
        PushPacket sp = new PushPacket();
        int headersLen = in.readInt();
        // packetBytes excludes the total-length int, so after the 4-byte header length only length
        // minus 4 bytes remain; e.g. 13 bytes with headersLen 9 leaves a 0-byte body.
        if (headersLen < 0 || headersLen > packetBytes.length - 4) {
            throw new IOException("invalid header length: " + headersLen);
        }
        byte[] headersBytes = new byte[headersLen];
        in.readFully(headersBytes); // 读取header
        sp.decodeHeader(headersBytes);
        int bodyLen = packetBytes.length - headersLen - 4;
        // A zero-length body leaves body null, the same as a packet encoded without a body.
        if (bodyLen > 0) { // 读取body数据
            byte[] bodyBytes = new byte[bodyLen];
            in.readFully(bodyBytes);
            sp.setBody(bodyBytes);
        }
        return sp;
    }
}
