package com.calnovo.epg.model.target;

/**
 * Opens a goods (product) detail page: the product's ns, type and id.
 */
public class TargetGoodsOpen {
    private String ns;
    private String type;
    private String id;

    public String getNs() {
        return ns;
    }

    public void setNs(String ns) {
        this.ns = ns;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
