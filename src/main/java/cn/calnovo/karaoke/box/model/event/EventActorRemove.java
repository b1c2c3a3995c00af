package cn.calnovo.karaoke.box.model.event;

/**
 * A singer was removed from the favourites list.
 */
public class EventActorRemove {
    public String actorId;

    public EventActorRemove(String actorId) {
        this.actorId = actorId;
    }
}
