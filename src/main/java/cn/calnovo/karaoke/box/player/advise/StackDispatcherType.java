/*
 * Maps each stack kind (ordered, history, favourite singer, favourite song) to its
 * EpgStack.StackStyle string, which getType returns.
 */
package cn.calnovo.karaoke.box.player.advise;

import com.calnovo.epg.model.EpgStack;

public enum StackDispatcherType {


    ORDERED(EpgStack.StackStyle.STACK_TYPE_ORDERED),
    HISTORY(EpgStack.StackStyle.STACK_TYPE_HISTORY),
    SINGER(EpgStack.StackStyle.STACK_TYPE_FAV_SINGER),
    SONG(EpgStack.StackStyle.STACK_TYPE_FAV_SONG)
    ;

    private String type;
    StackDispatcherType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }
}
