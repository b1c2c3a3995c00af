package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * A page of the user's messages.
 */
public class MessageJsonDataBean {
    public List<MessageBean> result;
}
