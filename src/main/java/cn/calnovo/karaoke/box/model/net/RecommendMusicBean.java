/*
 * Envelope of status, msg and a DataBean holding two lists: medias of MusicListInfoBean.MusicInfo
 * songs and songList of SongListInfo entries. The setters store the lists as given and the getters
 * return those same references, so a caller that changes a returned list changes the bean's list.
 */
package cn.calnovo.karaoke.box.model.net;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

import java.util.List;

/**
 * Answer of music/recommend: songs and song lists like the one playing.
 */
public class RecommendMusicBean {
    private int status;
    private String msg;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private List<MusicListInfoBean.MusicInfo> medias;
        /**
         * SongListInfo is used without an import, so it is a type in this same package.
         */
        private List<SongListInfo> songList;

        public List<MusicListInfoBean.MusicInfo> getMedias() {
            return medias;
        }

        public void setMedias(List<MusicListInfoBean.MusicInfo> medias) {
            this.medias = medias;
        }

        public List<SongListInfo> getSongList() {
            return songList;
        }

        public void setSongList(List<SongListInfo> songList) {
            this.songList = songList;
        }
    }
}
