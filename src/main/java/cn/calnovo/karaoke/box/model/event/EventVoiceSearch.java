package cn.calnovo.karaoke.box.model.event;

/**
 * Voice result asking for a song; words is the JSON array of voice results.
 */
public class EventVoiceSearch {
    public String words;

    public EventVoiceSearch(String words) {
        this.words = words;
    }
}
