/*
 * Bean with a long id and a horizontal image URL, each behind a getter and setter; id reads 0 when
 * it was never set.
 */
package cn.calnovo.karaoke.box.model.net;

public class OperaCategoryBean {
    private long id;
    private String horizontalImg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHorizontalImg() {
        return horizontalImg;
    }

    public void setHorizontalImg(String horizontalImg) {
        this.horizontalImg = horizontalImg;
    }
}
