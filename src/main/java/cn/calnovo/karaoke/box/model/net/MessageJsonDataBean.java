package cn.calnovo.karaoke.box.model.net;

/**
 * Server answer whose fields no caller reads; only its type is used.
 */
public class MessageJsonDataBean {
}
