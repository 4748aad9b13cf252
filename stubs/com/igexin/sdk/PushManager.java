/*
 * Stand-in for the push SDK's PushManager, which no registry reachable here serves. PushHelper
 * loads it by name; this file holds only the four members PushHelper calls: initialize starts the
 * registration, which gives this device a client id a moment later on its own thread; getClientid
 * is empty until then; setBadgeNum keeps the count. It is compiled onto the test class path only.
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;

    private volatile String clientId = "";
    private volatile int badgeNum;

    public static synchronized PushManager getInstance() {
        if (instance == null) instance = new PushManager();
        return instance;
    }

    public void initialize(Context context) {
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            clientId = UUID.randomUUID().toString().replace("-", "");
        }, "push-register").start();
    }

    public String getClientid(Context context) {
        return clientId;
    }

    public void setBadgeNum(Context context, int num) {
        badgeNum = num;
    }
}
