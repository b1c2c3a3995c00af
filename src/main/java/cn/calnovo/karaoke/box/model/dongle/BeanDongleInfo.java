/*
 * Plain holder for one USB device match: vendor and product IDs plus class, subclass and protocol
 * codes. Each is an int that stays 0 until set.
 */
package cn.calnovo.karaoke.box.model.dongle;

/**
 * A USB device filter entry (res/xml/device_filter.xml) for a supported mic dongle.
 */
public class BeanDongleInfo {
    private int vendorId;
    private int productId;
    /**
     * Device class code; the field and its accessors are spelled clazz because class is a reserved
     * word in Java.
     */
    private int clazz;
    private int subclass;
    private int protocol;

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getClazz() {
        return clazz;
    }

    public void setClazz(int clazz) {
        this.clazz = clazz;
    }

    public int getSubclass() {
        return subclass;
    }

    public void setSubclass(int subclass) {
        this.subclass = subclass;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }
}
