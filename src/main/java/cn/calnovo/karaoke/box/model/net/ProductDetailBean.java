package cn.calnovo.karaoke.box.model.net;

/**
 * A goods (product) detail: its name, its description and a preview video.
 */
public class ProductDetailBean {
    public String title;
    public String content;
    public String videoUrl;
}
