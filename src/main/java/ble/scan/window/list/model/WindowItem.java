package ble.scan.window.list.model;

/**
 * One robot found by the scan: its advertised name and MAC address.
 */
public class WindowItem {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
