package cn.calnovo.karaoke.box.model.response;

/**
 * Server answer whose fields no caller reads; only its type is used.
 */
public class RechargeCardBean {
}
