package cn.calnovo.karaoke.box.model.net;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;

import java.util.List;

/**
 * Body of music/upload/record: the ordered or played songs and the one playing now.
 */
public class MusicUploadBean {
    public List<MusicListInfoBean.MusicInfo> list;
    public MusicListInfoBean.MusicInfo playing;
}
