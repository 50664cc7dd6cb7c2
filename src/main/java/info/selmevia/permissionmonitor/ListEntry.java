/*
 * Mutable row data for an app list; its strings start null and selected starts false.
 */
package info.selmevia.permissionmonitor;

public class ListEntry {

    String packageName;
    String appLabel;
    boolean selected = false;
    String title;
    String subtitle;
    String summary;

    public ListEntry() {
    }
}
