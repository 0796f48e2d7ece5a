/*
 * Keeps one long-lived TCP connection to the push server: connect() opens the socket, starts a
 * PacketReceiver on a single-thread executor and sends the init packet, while a scheduled executor
 * runs both delayed reconnects and the repeating heartbeat. Incoming frames are decoded into
 * PushPacket objects; the server's imaxClientInit packet marks the client connected, and
 * notifyImax packets go to the PacketHandler. Any read or write failure leads to reconnect(),
 * which waits longer after each failure, up to 30 seconds. The volatile connecting and closed
 * flags are shared by the calling, receiver and scheduler threads to keep connects from
 * overlapping and to stop work after close().
 */
package com.eldalin.dataimax.push;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PushClient {

    public static final String TAG = PushClient.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 4;// 单位:秒
    private static final int HEARTBEAT_DELAY = 100;// 单位:秒

    /** Socket连接超时时间 */
    private int connectTimeout = CONNECT_TIMEOUT;// 单位:秒
    /** 心跳延迟,客户端定时发送心跳请求,单位:秒 */
    private int heartbeatDelay = HEARTBEAT_DELAY;// 单位:秒

    /** socket连接 */
    private volatile Socket socket;
    /** 客户端是否已关闭 */
    private volatile boolean closed = false;
    /** 接收端 - 专门用来接收数据包 */
    private PacketReceiver receiver;
    /** 消息包处理 */
    private final PacketHandler handler;
    /** 重连次数 */
    private int reconnectCount = 0;


    private final String hostname;
    private final int port;
    /**
     * Single thread, so a newly submitted receiver waits until the previous one has exited.
     */
    private final ExecutorService execService;
    /**
     * Shared by reconnect delays and heartbeat pings; being single-threaded, a pending reconnect
     * task and a ping never run at the same time.
     */
    private final ScheduledExecutorService scheduledExecService;
    /**
     * Handle of the running receiver, kept so closeSocket() can cancel it.
     */
    private Future<?> receiverFuture;
    /** 发心跳包任务 */
    private ScheduledFuture<?> heartbeatFuture;
    /** 客户端状态变更监听 */
    private ClientStatusListener clientStatusListener;
    /** 正在连接服务器,准备发送初始包 */
    private volatile boolean connecting = false;

    /**
     * @param hostname
     *            服务器地址
     * @param port
     *            服务器端口
     * @param handler
     *            数据包处理
     */
    public PushClient(String hostname, int port, PacketHandler handler) {
        this.hostname = hostname;
        this.port = port;
        this.handler = handler;
        this.execService = Executors.newSingleThreadExecutor();
        this.scheduledExecService = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Seconds; read at the next connect(), where it becomes the socket connect timeout in
     * milliseconds.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Seconds; used on the next connect() for the read timeout (1.5 times this value) and on the
     * next non-ping send for the ping interval.
     */
    public void setHeartbeatDelay(int heartbeatDelay) {
        this.heartbeatDelay = heartbeatDelay;
    }

    public void setClientStatusListener(ClientStatusListener clientStatusListener) {
        this.clientStatusListener = clientStatusListener;
    }

    /** 连接到服务器 */
    public void connect() {
        try {
            // The connecting flag turns a second call into a no-op while one is under way; it is
            // cleared only after the init packet is sent, or by the reconnect task.
            if (connecting) {
                return;
            }
            connecting = true;
            // Drops any previous socket, receiver and heartbeat first, firing onDisconnected if
            // that socket had connected.
            closeSocket();
            Log.i(TAG, "connect...");
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // Read timeout is 1.5 heartbeat periods, e.g. a 100 s delay gives 150000 ms; if
            // nothing arrives for that long, the receiver's blocking read fails and triggers a
            // reconnect.
            socket.setSoTimeout(heartbeatDelay * 1500);
            socket.connect(new InetSocketAddress(hostname, port), connectTimeout * 1000);
            // 数据接收
            receiver = new PacketReceiver(this, handler, socket);
            // The receiver is started before the init packet goes out, so the server's
            // imaxClientInit reply is read and fires onConnected.
            receiverFuture = execService.submit(receiver);
            // 连接后，先发送一个包含必要信息的包，让服务器端可以识别正确的客户端。
            sendPacket(new AppClientInitPacket());
            connecting = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.getClass().getSimpleName(), e.getMessage() == null ? "" : e.getMessage());
            // Any failure here, including the connect timeout, schedules another attempt;
            // connecting stays true until that scheduled task clears it.
            reconnect();
        }
    }

    private void reconnect() {
        try {
            // Backoff grows by 5 seconds per failure and stops growing after six steps: 5, 10, 15,
            // 20, 25, then 30 seconds for every further try; fireConnected resets the count.
            if (reconnectCount < 6) { // 最多递增
                reconnectCount++;
            }
            // The wait runs on the scheduler, so whoever triggered the reconnect does not block.
            scheduledExecService.schedule(new Runnable() {
                @Override
                public void run() {
                    // It also clears the flag left set by the failed attempt, so the connect()
                    // below is not skipped.
                    connecting = false; // 控制更新时多次连接
                    connect();
                }
            }, reconnectCount * 5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Scheduling throws once close() has shut the executor down; the error is only logged.
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.i(this.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /** 是否已经连接 */
    public boolean isConnected() {
        // Reflects only the current socket; after closeSocket() the field is null, and this
        // reports false.
        return socket != null && socket.isConnected();
    }

    /** 判断Socket是不是已经被关闭 */
    public boolean isClosed() {
        return closed;
    }

    /** 关闭socket, 一旦socket被关闭后不能重新打开 */
    public void close() {
        // Set first, so sendPacket drops further packets and the receiver does not schedule a
        // reconnect.
        closed = true;
        closeSocket();
        // Shutting down both executors cancels pending reconnects and heartbeats; the client
        // cannot be reused afterward.
        execService.shutdownNow();
        scheduledExecService.shutdownNow();
    }

    private void closeSocket() {
        if (socket != null) {
            // Captured before closing, so onDisconnected fires only for a socket that had
            // connected.
            boolean connected = socket.isConnected();
            try {
                if (receiverFuture != null) {
                    // Cancelling interrupts the tasks, but the receiver's blocking socket read
                    // ends only when the socket is closed below.
                    receiverFuture.cancel(true);
                }
                if (heartbeatFuture != null) {
                    heartbeatFuture.cancel(true);
                }
                socket.close();
                socket = null;
            } catch (Exception e) { // do nothing
            }
            if (connected) {
                fireDisconnected();
            }
        }
    }

    /** 发送数据包 */
    public void sendPacket(PushPacket p) throws IOException {
        // Public sends count as activity: they restart the heartbeat schedule.
        sendPacket(p, false);
    }

    private void ping() {
        try {
            // Pings bypass the heartbeat reset, so the fixed-delay schedule keeps running; their
            // errors are swallowed.
            sendPacket(new PingPacket(), true);
        } catch (Exception e) {
            // 心跳包异常,不需要抛出
        }
    }

    private void sendPacket(PushPacket p, boolean isPing) throws IOException {
        // After close() the packet is dropped without any error.
        if (!closed) {
            Log.i(TAG, ">>" + p);
            byte[] bytes = PushPacket.encode(p);
            try {
                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
                if (!isPing) { // 重新发送心跳包
                    if (heartbeatFuture != null) {
                        heartbeatFuture.cancel(true);
                    }
                    Runnable r = new Runnable() {
                        public void run() {
                            if (socket.isConnected()) {
                                ping();
                            }
                        }
                    };
                    // Each non-ping send pushes the next ping a full heartbeatDelay away, e.g.
                    // with 100 s the first ping follows 100 s after the last send and then repeats
                    // every 100 s.
                    heartbeatFuture = scheduledExecService.scheduleWithFixedDelay(r, heartbeatDelay, heartbeatDelay, TimeUnit.SECONDS);
                }
            } catch (IOException io) {
                // A failed write reconnects before the error reaches the caller; inside connect()
                // its own catch does that.
                if (!connecting) {
                    reconnect();
                }
                throw io;
            }
        }
    }

    private void fireConnected() {
        // A server acknowledgement resets the backoff, so the next outage starts again at 5
        // seconds.
        reconnectCount = 0;
        if (clientStatusListener != null) {
            try {
                clientStatusListener.onConnected(this);
            } catch (Exception e) { // do nothing
            }
        }
    }

    private void fireDisconnected() {
        if (clientStatusListener != null) {
            try {
                clientStatusListener.onDisconnected(this);
            } catch (Exception e) { // do nothing
            }
        }
    }

    /**
     * 数据包处理接口
     */
    public interface PacketHandler {
        /**
         * 对接收的数据包进行真正的业务逻辑处理,是一次消息处理的最后一个环节
         */
        void handle(PushClient client, PushPacket p);
    }

    /**
     * 连接状态监听
     */
    public interface ClientStatusListener {
        /**
         * Runs on the receiver thread when the server sends imaxClientInit.
         */
        void onConnected(PushClient client);// 连接后调用

        /**
         * Called from closeSocket, on whichever thread tears down a previously connected socket.
         */
        void onDisconnected(PushClient client);
    }

    /**
     * 接收服务器的数据，可以集中处理
     */
    private static class PacketReceiver implements Runnable {
        private final PushClient client;
        private final PacketHandler handler;
        private final Socket socket;

        PacketReceiver(PushClient client, PacketHandler handler, Socket socket) {
            this.client = client;
            this.handler = handler;
            this.socket = socket;
        }

        /**
         * Reads length-prefixed frames until an error; only two buss values are acted on, and any
         * other packet is ignored.
         */
        public void run() {
            try {
                DataInputStream is = new DataInputStream(socket.getInputStream());
                for (;;) {
                    Log.i(TAG, "read...");
                	/*     	
              	                    一个完整的发送包格式如下：
            ---------------------------------------------------------------------
            |    size该包的大小（int）    |   headerLen 包头的大小（int）  |
            ---------------------------------------------------------------------
            |                               包头（String）                      |
            -------------------------------------------------------------------------------
            |       body 包体的内容（byte[]）           |
            -------------------------------------------------------------------------------
                	**/
                    int len = is.readInt();
                    Log.i(TAG, "len=" + len);
                    // len counts the header-length int plus header and body, matching the first
                    // int that toByteArray writes.
                    byte[] packetBytes = readPacketBytes(is, len);
                    PushPacket p = PushPacket.decode(packetBytes);
                    if ("imaxClientInit".equals(p.getHeader("buss"))) {
                        Log.i(TAG, "##" + p);
                        client.fireConnected();
                    } else if ("notifyImax".equals(p.getHeader("buss"))) {
                        try {
                            // Handler errors are swallowed, so one bad packet does not end the
                            // read loop.
                            handler.handle(client, p);
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
                // A read error, timeout or end of stream ends the loop; a reconnect is scheduled
                // only if the client is neither closed nor already connecting, so a closeSocket()
                // made inside connect() does not start a second cycle.
                if (!client.isClosed() && !client.connecting) {
                    client.connecting = false; // 控制更新时多次连接
                    client.reconnect();
                }
            }
        }

        /** 按实际收到的数据逐段读取数据包，缓冲区随数据增长 */
        private static byte[] readPacketBytes(DataInputStream is, int len) throws IOException {
            // A negative length cannot be read; throwing ends the receiver loop, which then
            // reconnects.
            if (len < 0) {
                throw new IOException("invalid packet length: " + len);
            }
            byte[] chunk = new byte[8192];
            // Initial capacity is capped at 8192, so a huge declared length allocates nothing up
            // front; the buffer grows only as bytes arrive.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
            int remaining = len;
            while (remaining > 0) {
                // read may return fewer bytes than asked, e.g. a 20000-byte packet can arrive as
                // 8192, 8192 and 3616, so only the bytes actually read are subtracted.
                int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
                // End of stream before len bytes means the peer closed in the middle of a packet.
                if (n < 0) {
                    throw new EOFException();
                }
                out.write(chunk, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }
    }

    /**
     * 心跳包
     */
    private class PingPacket extends PushPacket {
        public PingPacket() {
            // The time header carries the send time in epoch milliseconds.
            setHeader("time", String.valueOf(System.currentTimeMillis()));
            setHeader("buss", "ping");
        }
    }


}
