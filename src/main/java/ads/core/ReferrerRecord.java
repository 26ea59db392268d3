/*
 * Holds one referrer table row: a package name and its time as text, with no checks.
 */
package ads.core;

public class ReferrerRecord {
    private String packageName;
    private String time;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
