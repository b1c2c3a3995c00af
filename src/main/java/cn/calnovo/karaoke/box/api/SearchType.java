package cn.calnovo.karaoke.box.api;

/**
 * What a song search looks in; getType() is the value sent as the search's "type" parameter.
 */
public enum SearchType {
    MEDIA("media"),
    ACTOR_AND_MEDIA_WRITE("actor_and_media_write"),
    ACTOR_AND_MEDIAS("actor_and_medias");

    private final String type;

    SearchType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
