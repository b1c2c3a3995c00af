package cn.calnovo.karaoke.box.voice.model;

/**
 * One entry of a voice result (the assistant sends a JSON array of them): what was asked
 * (intent: song, singer, page or select) and its argument (params: the words to search for, the
 * page ("next", "previous" or a number) or the item number to order).
 */
public class VoiceResultBean {
    private String intent;
    private String params;
    private boolean topPlay;

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public boolean isTopPlay() {
        return topPlay;
    }

    public void setTopPlay(boolean topPlay) {
        this.topPlay = topPlay;
    }

    @Override
    public String toString() {
        return "VoiceResultBean{intent='" + intent + "', params='" + params + "', topPlay=" + topPlay + '}';
    }
}
