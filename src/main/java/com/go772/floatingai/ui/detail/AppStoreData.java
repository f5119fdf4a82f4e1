/*
 * Parcelable record of one row in the app list: package name, display name, database index and an
 * exception flag where nonzero means excepted. writeToParcel and the Parcel constructor use the
 * same field order (string, string, int, int). Changing one side without the other shifts every
 * later field.
 */
package com.go772.floatingai.ui.detail;

import android.os.Parcel;
import android.os.Parcelable;

public class AppStoreData implements Parcelable {
    public String pkgName;
    public String appName;
    public int index;
    public int exception;

    AppStoreData(String pkg, String app, int idx, int excep) {
        this.pkgName = pkg;
        this.appName = app;
        this.index = idx;
        this.exception = excep;
    }

    private AppStoreData(Parcel in) {
        this.pkgName = in.readString();
        this.appName = in.readString();
        this.index = in.readInt();
        this.exception = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(appName);
        dest.writeInt(index);
        dest.writeInt(exception);
    }

    /**
     * Used by Android to rebuild instances, for example when a list of these travels in an Intent
     * or a Bundle.
     */
    public static final Parcelable.Creator<AppStoreData> CREATOR = new Parcelable.Creator<AppStoreData>() {
        @Override
        public AppStoreData createFromParcel(Parcel in) {
            return new AppStoreData(in);
        }

        @Override
        public AppStoreData[] newArray(int size) {
            return new AppStoreData[size];
        }
    };

    @Override
    public String toString() {
        return "AppStoreData{pkgName=" + pkgName + ", appName=" + appName + ", index=" + index + ", exception=" + exception + "}";
    }
}
