package com.calnovo.sdk.view.danmu;

/**
 * One bullet comment pushed to the player: type "txt" (scrolling text with avatar) or "img"
 * (a picture shown in the corner), parsed from the push JSON.
 */
public class DanmuBean {
    private String type;
    private Data data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String txt;
        private String content;
        private String avatar;

        public String getTxt() {
            return txt;
        }

        public void setTxt(String txt) {
            this.txt = txt;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
