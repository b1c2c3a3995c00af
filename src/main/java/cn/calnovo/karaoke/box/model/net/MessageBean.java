/*
 * One message, held as two public strings: a title and its text.
 */
package cn.calnovo.karaoke.box.model.net;

public class MessageBean {
    public String msgTitle;
    public String msgContent;
}
