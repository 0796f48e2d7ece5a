/*
 * Android service that owns one PushClient: creating the service builds the client for the
 * configured push host and port and connects it on a background thread, and destroying the service
 * closes the client. Bodies of notifyImax packets are parsed from UTF-8 JSON into PushContent and
 * posted on the default EventBus. The static isRun flag and the start and stop helpers let callers
 * restart the service, and the binder lets bound components query or trigger the connection.
 */
package com.eldalin.dataimax.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.eldalin.dataimax.BuildConfig;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description: 消息推送Service
 */
public class PushService extends Service {

    private ServiceBinder serviceBinder = new ServiceBinder();
    /**
     * Static, so it tracks only calls made through startPushService and stopPushService in this
     * process.
     */
    public static boolean isRun = false;
    private PushClient pushClient;

    @Override
    public void onCreate() {
        super.onCreate();
        registerPushService();
    }

    public static void startPushService(Context context) {
        try {
            // Stops a running instance first, so the following start can create it again with a
            // new push client.
            if (isRun) {
                stopPushService(context);
            }
            isRun = true;
            context.startService(new Intent(context, PushService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default start mode; all setup happens in onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    public static void stopPushService(Context context) {
        try {
            isRun = false;
            context.stopService(new Intent(context, PushService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        unRegisterPushService();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }


    public void unRegisterPushService() {
        if (pushClient != null) {
            // close() shuts down the client's executors, so a new PushClient is needed; nulling
            // the field lets registerPushService build one and makes a pending connect thread skip
            // its call.
            pushClient.close();
            pushClient = null;
        }
    }

    /**
     * 注册TCP推送
     */
    public void registerPushService() {
        // Guards against building a second client for this service instance.
        if (pushClient == null) {
            Log.i(PushClient.TAG, "start push client...");
            // 消息处理
            PushClient.PacketHandler packetHandler = new PushClient.PacketHandler() {
                public void handle(PushClient client, PushPacket p) {
                    Log.i("PushBusiness", "##" + p);
                    // Packets without a body are only logged.
                    if (p.getBody() != null) {
                        try {
                            String push = new String(p.getBody(), "utf-8");
                            // Parse errors are printed and the packet is dropped.
                            PushContent data = new Gson().fromJson(push, PushContent.class);
                            // The post is made from the client's receiver thread.
                            EventBus.getDefault().post(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            pushClient = new PushClient(BuildConfig.pushServerHost, BuildConfig.pushServerPort, packetHandler);
            pushClient.setClientStatusListener(new PushClient.ClientStatusListener() {
                @Override
                public void onConnected(PushClient client) {
                    Log.i(PushClient.TAG, "onConnected");
                }

                @Override
                public void onDisconnected(PushClient client) {
                    Log.i(PushClient.TAG, "onDisconnected");
                }
            });
            // 连接服务器
            new Thread(new Runnable() {
                public void run() {
                    // connect() does blocking network I/O, so it must stay off the main thread.
                    // The service may have been destroyed, and the field cleared, before this runs.
                    PushClient client = pushClient;
                    if (client != null) {
                        client.connect();
                    }
                }
            }).start();
        }
    }


    public class ServiceBinder extends Binder {

        /**
         * 获取长连接的状态
         */
        public boolean isPushServerConnected() {
            // Reports the socket's connected flag, not whether the server has acknowledged the
            // init packet.
            return pushClient != null && pushClient.isConnected();
        }

        /**
         * 主动重连推送服务器
         */
       public void startConnectPushServer() {
            if (pushClient != null) {
                // Runs connect() on the calling thread, so it blocks for up to the connect
                // timeout; it returns at once if a connect is already in progress.
                pushClient.connect();
            }
        }
    }
}
