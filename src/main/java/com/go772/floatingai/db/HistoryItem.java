/*
 * Holds one histories row as read by DbHandler: an app id plus eight floats for time, wifi,
 * bluetooth, gps, earjack and power state, weekend and weekday. Lists of these are handed to
 * JNIClass's native methods.
 */
package com.go772.floatingai.db;

public class HistoryItem {

    private int id;

    private float time;

    private float wificonn;

    private float blueconn;

    private float gpson;

    private float earjconn;

    private float powerconn;

    private float weekend;

    private float weekday;

    /**
     * Package-private and without getters. The arguments follow the same column order as
     * DbHandler's history SELECT lists, so a swap there would silently mislabel values.
     */
    HistoryItem(int id, float time, float wificonn, float blueconn, float gpson, float earjconn, float powerconn, float weekend, float weekday) {
        this.id = id;
        this.time = time;
        this.wificonn = wificonn;
        this.blueconn = blueconn;
        this.gpson = gpson;
        this.earjconn = earjconn;
        this.powerconn = powerconn;
        this.weekend = weekend;
        this.weekday = weekday;
    }

    public String toString() {
        return "id : " + this.id + ", time : " + this.time + ", wificonn : " + this.wificonn + ", blueconn : " + this.blueconn + ", gpson : " + this.gpson + ", earjconn : " + this.earjconn + ", powerconn : " + this.powerconn + ", weekend : " + this.weekend + ", weekday : " + this.weekday;
    }

}
