/*
 * Holds one mutable text value, empty by default.
 */
package info.selmevia.permissionmonitor;

public class PackageHolder {
    String text = "";
}
