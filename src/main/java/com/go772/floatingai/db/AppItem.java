/*
 * Holds one row of the apps table as read by DbHandler: an integer id, a package name, and an
 * exception flag that DbHandler compares with 0 and 1.
 */
package com.go772.floatingai.db;

public class AppItem {

    private int id;

    private String pkgName;

    private int exception;

    AppItem(int id, String pkgName, int exception) {
        this.id = id;
        this.pkgName = pkgName;
        this.exception = exception;
    }

    public int getId() { return id; }
    public String getPackageName() { return pkgName; }
    public int getException() { return exception; }

    public void setId(int id) { this.id = id; }

    public String toString() {
        return "id : " + this.id + ", pkgName : " + this.pkgName + ", exception : " + this.exception;
    }
}
