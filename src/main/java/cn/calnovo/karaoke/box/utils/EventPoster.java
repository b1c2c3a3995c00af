/*
 * Static helpers that post to the default EventBus. The toast helpers wrap a resource id, a text,
 * or both in an EventToast, which goes to any subscriber of that type.
 */
package cn.calnovo.karaoke.box.utils;

import cn.calnovo.karaoke.box.model.event.EventToast;

import org.greenrobot.eventbus.EventBus;

public class EventPoster {
    public static void postEvent(Object event){
        EventBus.getDefault().post(event);
    }

    /** The name MainActivity and the home screen call postEvent by. */
    public static void post(Object event) {
        postEvent(event);
    }

    public static void showToastResId(int resId) {
        EventBus.getDefault().post(new EventToast(resId));
    }

    public static void showToastResIdWithText(int resId,String text) {
        EventBus.getDefault().post(new EventToast(resId,text));
    }

    public static void showToastText(String text) {
        EventBus.getDefault().post(new EventToast(text));
    }
}
