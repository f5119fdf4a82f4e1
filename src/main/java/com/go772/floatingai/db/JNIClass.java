/*
 * Declares native methods that take a path and a HistoryItem or Float list and return a String.
 */
package com.go772.floatingai.db;

import java.util.ArrayList;

public class JNIClass {

    static {
        System.loadLibrary("opencv_java4");
        System.loadLibrary("native-lib");
    }

    public native String trainPredData(String path, ArrayList<HistoryItem> data);

    public native String getPredRate(String path, int size, ArrayList<HistoryItem> data);

    public native String getPredApps(String path, int nums, ArrayList<Float> data);
}
