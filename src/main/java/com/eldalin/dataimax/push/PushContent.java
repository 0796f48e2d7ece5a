/*
 * Gson target for a notifyImax packet's JSON body, posted through EventBus.
 */
package com.eldalin.dataimax.push;

/**
 * 实体
 */
public class PushContent {
    public int type;
    public boolean isChange;
    public boolean bind;
    public MAXData data;

    public static class MAXData {
        public Long brandId;
    }
}
