package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the local stand-in for the karaoke backend (see {@link LocalServer}): the song catalogue,
 * read from catalogue.json (in the folder named by system property server.dir, else stubs/server
 * under the working directory, else on the class path). It answers the catalogue nodes that the app
 * asks for as {ns}/{type}?id=..., searches by pinyin initials or words, and pages lists.
 */
final class Catalogue {
    /** One node: a list of entries (menus, categories, singers, song lists) or a list of songs. */
    static final class Node {
        String name = "";
        String image = "";
        String description = "";
        List<JSONObject> entries;
        List<JSONObject> songs;
    }

    final JSONObject root;
    final Map<String, JSONObject> songs = new LinkedHashMap<>();
    final Map<String, JSONObject> singers = new LinkedHashMap<>();
    private final Map<String, String> tagNames = new LinkedHashMap<>();

    private Catalogue(JSONObject root) {
        this.root = root;
        for (Object o : root.getJSONArray("songs")) {
            JSONObject song = (JSONObject) o;
            songs.put(song.getString("no"), song);
        }
        for (Object o : root.getJSONArray("singers")) {
            JSONObject singer = (JSONObject) o;
            singers.put(singer.getString("id"), singer);
        }
        for (JSONObject category : list("categories")) {
            for (Object item : category.getJSONArray("items")) {
                tagNames.put(((JSONObject) item).getString("id"), ((JSONObject) item).getString("name"));
            }
        }
    }

    static Catalogue load() throws IOException {
        return new Catalogue(JSON.parseObject(new String(file("catalogue.json"), StandardCharsets.UTF_8)));
    }

    /** A file of the server's folder: system property server.dir, else stubs/server, else the class path. */
    static byte[] file(String name) throws IOException {
        Path path = Paths.get(System.getProperty("server.dir", "stubs/server"), name);
        if (Files.exists(path)) {
            return Files.readAllBytes(path);
        }
        try (InputStream in = Catalogue.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException(name + " not found: set -Dserver.dir=<folder of stubs/server>");
            }
            return in.readAllBytes();
        }
    }

    List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = root.getJSONArray(key);
        if (array != null) {
            for (Object o : array) {
                out.add((JSONObject) o);
            }
        }
        return out;
    }

    private JSONObject find(String key, String id) {
        for (JSONObject o : list(key)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** A menu/category/singer entry in the one shape that all the app's list beans read. */
    static JSONObject entry(String id, String name, String ns, String type, String image) {
        JSONObject e = new JSONObject(true);
        e.put("id", id);
        e.put("name", name);
        e.put("ns", ns);
        e.put("type", type);
        e.put("leikeName", name);
        e.put("nameNorm", name);
        e.put("image", image);
        e.put("imgurl", image);
        e.put("ottPic", image);
        e.put("ottPic3", image);
        e.put("background", image);
        return e;
    }

    /** Every list of songs whose page the app can favourite, as entries: song lists, charts and song categories. */
    List<JSONObject> lists() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : list("songLists")) {
            out.add(entry(l.getString("id"), l.getString("name"), "songAlbum", l.getString("type"), "img/list-" + l.getString("id") + ".png"));
        }
        for (JSONObject r : list("ranks")) {
            out.add(entry(r.getString("id"), r.getString("name"), "rank", "playbill", "img/rank-" + r.getString("id") + ".png"));
        }
        for (Map.Entry<String, String> tag : tagNames.entrySet()) {
            out.add(entry(tag.getKey(), tag.getValue(), "cat", "media", "img/tag-" + tag.getKey() + ".png"));
        }
        return out;
    }

    /** The app's MusicInfo for a catalogue song; favourite marks the user's star. */
    JSONObject musicInfo(JSONObject song, boolean favourite) {
        String no = song.getString("no");
        List<String> names = new ArrayList<>(), abbrs = new ArrayList<>(), types = new ArrayList<>();
        List<String> ids = song.getJSONArray("singers").toJavaList(String.class);
        for (String id : ids) {
            JSONObject singer = singers.get(id);
            names.add(singer.getString("name"));
            abbrs.add(singer.getString("abbr"));
            types.add(singer.getString("category"));
        }
        String language = tagNames.getOrDefault(song.getJSONArray("tags").getString(0), "");
        JSONObject m = new JSONObject(true);
        m.put("id", no);
        m.put("serialNo", no);
        m.put("name", song.getString("name"));
        m.put("nameNorm", song.getString("name"));
        m.put("abbrNorm", song.getString("abbr"));
        m.put("ns", "media");
        m.put("type", "media");
        m.put("actorsName", String.join("/", names));
        m.put("actorsAbbr", String.join("/", abbrs));
        m.put("actorsNo", String.join("/", ids));
        m.put("actorsType", String.join("/", types));
        m.put("languageNorm", language);
        m.put("charge", song.getIntValue("charge"));
        m.put("hot", song.getIntValue("hot"));
        m.put("is_hot", song.getIntValue("hot") >= 80 ? 1 : 0);
        m.put("isNew", song.getIntValue("new"));
        m.put("ottPic", "img/song-" + no + ".png");
        m.put("image", "img/song-" + no + ".png");
        m.put("posterImg", "img/singer-" + ids.get(0) + ".png");
        m.put("ottActorPic", "img/singer-" + ids.get(0) + ".png");
        m.put("supportScore", 1);
        m.put("preludeTime", 3);
        m.put("version", 1);
        m.put("hd", 1);
        m.put("org", 1);
        m.put("acc", 2);
        m.put("volume", 50);
        m.put("mediaIsFavorite", favourite ? 1 : 0);
        return m;
    }

    private List<JSONObject> songsWhere(java.util.function.Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject song : songs.values()) {
            if (test.test(song)) {
                out.add(song);
            }
        }
        return out;
    }

    List<JSONObject> songsOf(List<String> serialNos) {
        List<JSONObject> out = new ArrayList<>();
        for (String no : serialNos) {
            if (songs.containsKey(no)) {
                out.add(songs.get(no));
            }
        }
        return out;
    }

    private List<JSONObject> rankSongs(JSONObject rank) {
        List<JSONObject> out;
        if (rank.containsKey("tag")) {
            out = songsWhere(s -> s.getJSONArray("tags").contains(rank.getString("tag")));
        } else {
            out = new ArrayList<>(songs.values());
        }
        Comparator<JSONObject> byHot = Comparator.comparingInt(s -> -s.getIntValue("hot"));
        if ("new".equals(rank.getString("sort"))) {
            out.sort(Comparator.<JSONObject>comparingInt(s -> -s.getIntValue("new")).thenComparing(s -> -Integer.parseInt(s.getString("no"))));
        } else {
            out.sort(byHot);
        }
        int size = rank.getIntValue("size");
        return size > 0 && out.size() > size ? new ArrayList<>(out.subList(0, size)) : out;
    }

    private List<JSONObject> singerEntries(String category, String keyword) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject singer : singers.values()) {
            if (category != null && !category.equals(singer.getString("category"))) {
                continue;
            }
            if (keyword != null && !keyword.isEmpty() && !matches(keyword, singer.getString("name"), singer.getString("abbr"))) {
                continue;
            }
            String id = singer.getString("id");
            out.add(entry(id, singer.getString("name"), "actors", "album", "img/singer-" + id + ".png"));
        }
        return out;
    }

    /**
     * The node ns/type/id. "home" is the root of a page (categories, singer categories, ranks,
     * song lists); any other id is looked up among song lists, ranks, singers, song tags, song
     * categories and singer categories, whatever the ns and type. Null when nothing matches.
     */
    Node node(String ns, String id, String groupType, String keyword) {
        Node node = new Node();
        if (id == null || id.isEmpty() || "home".equals(id)) {
            node.entries = new ArrayList<>();
            switch (ns) {
                case "cat":
                    for (JSONObject c : list("categories")) {
                        node.entries.add(entry(c.getString("id"), c.getString("name"), "cat", "album", "img/cat-" + c.getString("id") + ".png"));
                    }
                    return node;
                case "singer_catagory":
                    for (JSONObject c : list("singerCategories")) {
                        node.entries.add(entry(c.getString("id"), c.getString("name"), "singer_catagory", "singers", "img/singers-" + c.getString("id") + ".png"));
                    }
                    return node;
                case "rank":
                    for (JSONObject r : list("ranks")) {
                        node.entries.add(entry(r.getString("id"), r.getString("name"), "rank", "playbill", "img/rank-" + r.getString("id") + ".png"));
                    }
                    return node;
                case "recommend":
                case "songAlbum":
                    for (JSONObject l : list("songLists")) {
                        if (groupType == null || groupType.isEmpty() || groupType.equals(l.getString("group"))) {
                            node.entries.add(entry(l.getString("id"), l.getString("name"), "songAlbum", l.getString("type"), "img/list-" + l.getString("id") + ".png"));
                        }
                    }
                    return node;
                case "actors":
                    node.entries = singerEntries(null, keyword);
                    return node;
                default:
                    return node;
            }
        }
        JSONObject o;
        if ((o = find("songLists", id)) != null) {
            node.songs = songsOf(o.getJSONArray("songs").toJavaList(String.class));
            node.description = o.getString("description");
        } else if ((o = find("ranks", id)) != null) {
            node.songs = rankSongs(o);
        } else if ((o = singers.get(id)) != null) {
            node.songs = songsWhere(s -> s.getJSONArray("singers").contains(id));
        } else if (tagNames.containsKey(id)) {
            node.name = tagNames.get(id);
            node.songs = songsWhere(s -> s.getJSONArray("tags").contains(id));
        } else if ((o = find("categories", id)) != null) {
            node.entries = new ArrayList<>();
            for (Object item : o.getJSONArray("items")) {
                String tag = ((JSONObject) item).getString("id");
                node.entries.add(entry(tag, tagNames.get(tag), "cat", "media", "img/tag-" + tag + ".png"));
            }
        } else if ((o = find("singerCategories", id)) != null) {
            node.entries = singerEntries("all".equals(id) ? null : id, keyword);
        } else {
            return null;
        }
        if (o != null) {
            node.name = o.getString("name");
        }
        node.image = "img/node-" + id + ".png";
        return node;
    }

    /** Initials (letters and digits only) match the start of any word's initials; words match inside names. */
    static boolean matches(String keyword, String name, String abbr) {
        String k = keyword.trim().toUpperCase(Locale.ROOT);
        if (k.matches("[A-Z0-9]+")) {
            return abbr.toUpperCase(Locale.ROOT).startsWith(k) || name.toUpperCase(Locale.ROOT).startsWith(k);
        }
        return name.toUpperCase(Locale.ROOT).contains(k);
    }

    /** Songs whose name or singers match the keyword, limited to the singer actorNo when given. */
    List<JSONObject> search(String keyword, String actorNo) {
        return songsWhere(song -> {
            List<String> ids = song.getJSONArray("singers").toJavaList(String.class);
            if (actorNo != null && !actorNo.isEmpty() && !ids.contains(actorNo)) {
                return false;
            }
            if (keyword == null || keyword.trim().isEmpty()) {
                return true;
            }
            if (matches(keyword, song.getString("name"), song.getString("abbr"))) {
                return true;
            }
            for (String id : ids) {
                if (matches(keyword, singers.get(id).getString("name"), singers.get(id).getString("abbr"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** One page (1-based) of items with the paging fields of the app's list beans. */
    static JSONObject page(List<?> all, int currentPage, int pageSize) {
        int size = pageSize > 0 ? pageSize : Math.max(all.size(), 1);
        int pageCount = Math.max(1, (all.size() + size - 1) / size);
        int current = Math.max(1, currentPage);
        int start = Math.min(all.size(), (current - 1) * size);
        int end = Math.min(all.size(), start + size);
        JSONObject p = new JSONObject(true);
        p.put("currentPage", current);
        p.put("pageSize", size);
        p.put("pageCount", pageCount);
        p.put("totalCount", all.size());
        p.put("firstPage", current == 1);
        p.put("lastPage", current >= pageCount);
        p.put("previousPage", Math.max(1, current - 1));
        p.put("nextPage", Math.min(pageCount, current + 1));
        p.put("startIndex", start);
        p.put("endIndex", end);
        p.put("result", new ArrayList<>(all.subList(start, end)));
        return p;
    }
}
