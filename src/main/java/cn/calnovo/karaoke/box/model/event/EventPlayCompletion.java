package cn.calnovo.karaoke.box.model.event;

/**
 * 播放完成通知事件
 */
public class EventPlayCompletion {
}
