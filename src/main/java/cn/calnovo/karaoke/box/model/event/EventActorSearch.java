package cn.calnovo.karaoke.box.model.event;

/**
 * Voice result asking for a singer; keyWords is the JSON array of voice results.
 */
public class EventActorSearch {
    public String keyWords;

    public EventActorSearch(String keyWords) {
        this.keyWords = keyWords;
    }
}
