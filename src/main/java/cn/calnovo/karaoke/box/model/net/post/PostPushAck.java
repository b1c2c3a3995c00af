/*
 * Acknowledgement payload for a pushed message, pairing the message id with a function code and a
 * target of any type.
 */
package cn.calnovo.karaoke.box.model.net.post;

import java.io.Serializable;

/*
* 消息回调
* */
public class PostPushAck implements Serializable {
    public PostPushAck(int fun, Object target, String messageId) {
        this.fun = fun;
        this.target = target;
        this.messageId = messageId;
    }

    private int fun;
    /**
     * Declared as Object, so any value can be sent back as the target.
     */
    private Object target;
    private String messageId;

    public int getFun() {
        return fun;
    }

    public String getMessageId() {
        return messageId;
    }

    public Object getTarget() {
        return target;
    }

    public void setFun(int fun) {
        this.fun = fun;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
