/*
 * Holds one row of the strategy table: a package name, a show count and a date string, with plain
 * getters and setters and no checks.
 */
package ads.core;

public class AppStrategyInfo {
    private String packageName;
    private int showCount;
    private String date;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
