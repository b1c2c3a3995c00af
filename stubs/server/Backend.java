/*
 * Answers each request by its path: route checks the exact paths in one switch, routePrefix
 * handles the rest by path prefix, and handle then rewrites relative img/, media/, apk/, qr/,
 * share/ and html/ strings inside JSON answers into URLs of this server. Everything it keeps is
 * held in this object's maps, so it is gone when the process ends, and the device that registered
 * last stands for every caller.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

import server.Catalogue.Node;
import server.LocalServer.Reply;
import server.LocalServer.Request;

/**
 * Part of the local stand-in for the karaoke backend (see {@link LocalServer}): every endpoint the
 * app calls, answered as {"status":1,"msg":"ok","data":...} (errors carry another status), from
 * the catalogue and from what it keeps in memory: registered devices (active, no expiry), users,
 * favourites, dislikes, play reports, uploads, push acks, QR codes. Requests are taken to come
 * from the device that registered last: the app's device headers are encrypted and not read.
 * Billing answers unpaid, always; a login QR counts as scanned only after POST /admin/scan.
 */
final class Backend {
    private static final class Device {
        String sn, tid, mac, model, userUuid, cdnSource, pushSource;
        final Map<String, String> player = new LinkedHashMap<>();
        int records;
        String lastRecord;
    }

    private static final class User {
        String uuid, nickName, phoneNumber, mail, portrait;
        long registerTime = System.currentTimeMillis();
        final Map<String, Long> favourites = new LinkedHashMap<>();
        final Set<String> dislikes = new LinkedHashSet<>();
        /** Purchase records (order/list): billing never completes a payment, so nothing here adds one. */
        final List<JSONObject> orders = new ArrayList<>();
    }

    /** A QR code issued by the server: kind login, mix (login and pay), pay or fitness. */
    private static final class Code {
        String kind, uuid, userUuid, productId;
        Device device;
    }

    private final Catalogue catalogue;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, JSONObject> uploads = new LinkedHashMap<>();
    private final Map<String, byte[]> uploadFiles = new HashMap<>();
    private final Map<String, Set<String>> removedFromLists = new HashMap<>();
    private final Map<String, Object> playHistory = new LinkedHashMap<>();
    private final List<Object> playReports = new ArrayList<>();
    private final List<Object> pushAcks = new ArrayList<>();
    private final Set<String> noticesRead = new LinkedHashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final byte[] media;
    private final String mediaEtag;
    private final Random random = new Random();
    private Device current;
    /** Set by the admin: the catalogue's app update is published, and the status every request then meets (0 = served). */
    private boolean released;
    private boolean popupOn;
    /** Set by the admin: regularActivity/popup offers this server's campaign page. */
    private boolean campaignOn;
    private int deviceBlock;
    /** Set by the admin: the status every media file answers (0 = served), as for a file the server lacks. */
    private int mediaBlock;
    /** Set by the admin: the player's full-screen QR showTime (0 never, -1 always, else seconds). */
    private int qrShowTime;
    private final byte[] updateApk;
    private String fitnessBoundUser;
    private int counter;
    private int trackEvents;

    Backend(Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        // The app drops a downloaded song under 50 KiB as incomplete: the file is served padded to 64 KiB with a
        // trailing MP4 'free' box (which players skip).
        byte[] file = Catalogue.file("placeholder.mp4");
        // The buffer holds the placeholder bytes, then a 4-byte big-endian box size and the type
        // "free", then zeroes up to 64 KiB; the size runs from the box start to the end of the
        // file, so a 10 000-byte placeholder gets 55 536. A placeholder over 64 KiB minus 8 bytes
        // does not fit, and ByteBuffer throws.
        this.media = java.nio.ByteBuffer.allocate(64 * 1024).put(file).putInt(64 * 1024 - file.length)
                .put("free".getBytes(StandardCharsets.US_ASCII)).array();
        this.mediaEtag = md5(media);
        this.updateApk = apk(catalogue.root.getJSONObject("appUpdate").getString("version"));
    }

    /** The update's package: a zip (as an APK is) whose one entry names the version. */
    private static byte[] apk(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // ---- envelopes ----

    private static JSONObject envelope(int status, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("msg", msg);
        o.put("data", data);
        return o;
    }

    private static JSONObject ok(Object data) {
        return envelope(1, "ok", data);
    }

    private static JSONObject fail(int status, String msg) {
        return envelope(status, msg, null);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** Strings img/..., media/..., qr/..., share/... and html/... become URLs of this server. */
    private static Object absolute(Object value, String base) {
        if (value instanceof String) {
            String s = (String) value;
            // With request base B, "img/a.png" becomes B + "ott/img/a.png"; any other string, such
            // as a URL already built with r.base, is left as it is.
            return s.matches("^(img|media|apk|qr|share|html)/.*") ? base + "ott/" + s : s;
        }
        if (value instanceof Map) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                o.put(String.valueOf(e.getKey()), absolute(e.getValue(), base));
            }
            return o;
        }
        if (value instanceof List) {
            JSONArray a = new JSONArray();
            for (Object item : (List<?>) value) {
                a.add(absolute(item, base));
            }
            return a;
        }
        return value;
    }

    private String next(String prefix) {
        return prefix + (++counter);
    }

    // ---- who asks ----

    private User user(Request r) {
        for (String uuid : new String[]{r.header("userUuid"), r.param("userUuid")}) {
            if (uuid != null && users.containsKey(uuid)) {
                return users.get(uuid);
            }
        }
        return deviceUser();
    }

    /** The user signed in on the device (by a scanned login QR), or null. */
    private User deviceUser() {
        return current == null || current.userUuid == null ? null : users.get(current.userUuid);
    }

    /** Nobody is VIP: the billing stand-in never completes a payment. */
    private static boolean isVip(User user) {
        return false;
    }

    private JSONObject userBean(User u) {
        JSONObject o = obj("vipStatus", -1, "expireTime", 0, "daysOfVipExpired", 0, "isFreeActivation", 0,
                "isTransferable", false, "isWxUserFactory", false, "scrollText", new JSONArray(),
                "number_limit", numberLimit(), "uuid", "");
        if (u != null) {
            o.put("uuid", u.uuid);
            o.put("nickName", u.nickName);
            o.put("headerImg", u.portrait != null ? u.portrait : "img/user-" + u.uuid + ".png");
            o.put("productName", "");
            o.put("registerTime", u.registerTime);
        }
        return o;
    }

    /** The free-play quota of the catalogue's config, with the plays this device reported (music/reportRecord). */
    private JSONObject numberLimit() {
        JSONObject limit = (JSONObject) catalogue.root.getJSONObject("config").getJSONObject("number_limit").clone();
        limit.put("current", current == null ? 0 : current.records);
        limit.put("currentSerialNo", current == null ? null : current.lastRecord);
        return limit;
    }

    // ---- lists ----

    /** A song as the app's MusicInfo, with the user's star and dislike marks. */
    private JSONObject info(JSONObject song, User u) {
        String no = song.getString("no");
        JSONObject m = catalogue.musicInfo(song, u != null && u.favourites.containsKey(no));
        m.put("mediaIsUnlike", u != null && u.dislikes.contains(no) ? 1 : 0);
        return m;
    }

    private JSONObject songPage(List<JSONObject> songs, Request r, User u) {
        List<JSONObject> infos = new ArrayList<>();
        for (JSONObject song : songs) {
            infos.add(info(song, u));
        }
        return Catalogue.page(infos, r.intParam("currentPage", r.intParam("page", 1)), r.intParam("pageSize", 0));
    }

    private JSONObject nodePage(Request r, String ns, String id) {
        User u = user(r);
        Node node = catalogue.node(ns, id, r.param("groupType"), r.param("keyword"));
        if (node == null) {
            return ok(Catalogue.page(Collections.emptyList(), 1, r.intParam("pageSize", 0)));
        }
        if (node.entries != null) {
            return ok(Catalogue.page(node.entries, r.intParam("currentPage", 1), r.intParam("pageSize", 0)));
        }
        List<JSONObject> songs = new ArrayList<>(node.songs);
        Set<String> removed = removedFromLists.getOrDefault(id, Collections.emptySet());
        songs.removeIf(s -> removed.contains(s.getString("no")));
        JSONObject page = songPage(songs, r, u);
        page.put("name", node.name);
        page.put("background", node.image);
        page.put("ottPic2", node.image);
        page.put("description", node.description);
        page.put("favorited", u != null && u.favourites.containsKey(id) ? 1 : 0);
        page.put("hideName", false);
        return ok(page);
    }

    private JSONObject homePage(JSONObject tab, String base, boolean withItems) {
        JSONObject page = obj("id", tab.getString("id"), "name", tab.getString("name"), "screenId", tab.getString("id"),
                "cv", tab.getString("cv"), "ns", "home", "type", "tab", "textColorDefault", "#B3FFFFFF",
                "textColorSelected", "#FFFFFFFF", "textSize", 30, "bold", true, "topBlank", 0, "bottomBlank", 40);
        page.put("bgColor", tab.get("bgColor"));
        if (!withItems) {
            page.put("subTabNavs", new JSONArray());
            return page;
        }
        JSONArray items = new JSONArray();
        List<Object> tiles = tab.getJSONArray("tiles");
        for (int i = 0; i < tiles.size(); i++) {
            JSONObject tile = (JSONObject) absolute(tiles.get(i), base);
            String childType = tile.getString("childType") != null ? tile.getString("childType") : "single";
            JSONObject target = tile.getJSONObject("target");
            if (target != null) {
                target.put("targetData", JSON.toJSONString(target.get("targetData")));
            }
            JSONObject data;
            switch (childType) {
                case "musicList":
                    data = obj("target", target, "musicListStyle", obj("itemCount", tile.getIntValue("itemCount")));
                    break;
                case "userInfo":
                    data = obj("userInfoStyle", obj());
                    break;
                case "single":
                    data = obj("name", tile.getString("name"), "target", target);
                    break;
                default:
                    data = obj("name", tile.getString("name"));
                    break;
            }
            // a song-list tile takes no focus itself, its list does: from there LEFT/RIGHT go to the row's other tiles
            int focusable = "musicList".equals(childType) ? 0 : 1;
            items.add(obj("cardId", tab.getString("id") + "-" + i, "focusable", focusable, "defaultFocusable", i == 0, "borderWidth", 4,
                    "vipSpecial", tile.getBooleanValue("vipSpecial"),
                    "layout", obj("x", tile.get("x"), "y", tile.get("y"), "w", tile.get("w"), "h", tile.get("h")),
                    "backImage", tile.getString("image"), "focusImage", tile.getString("image"),
                    "scaleRatio", obj("animationTime", 200, "xRatio", 1.05, "yRatio", 1.05),
                    "childItem", obj("childType", childType, "data", JSON.toJSONString(data))));
        }
        page.put("items", items);
        return page;
    }

    // ---- the endpoints ----

    Object handle(Request r) {
        Object answer = route(r);
        // Only JSONObject answers are rewritten; Reply objects go out untouched, and strings
        // holding serialized JSON (music/url, topn) do not start with a listed prefix, so those
        // endpoints build full URLs themselves.
        return answer instanceof JSONObject ? absolute(answer, r.base) : answer;
    }

    private Object route(Request r) {
        User u = user(r);
        // user(r) runs before this check, but a blocked device still gets admin, img/ and media/
        // answers, so the admin can lift the block and pictures and files keep loading.
        if (deviceBlock != 0 && !r.path.startsWith("admin") && !r.path.startsWith("img/") && !r.path.startsWith("media/")) {
            return fail(deviceBlock, "This device has been disabled (status " + deviceBlock + ")");
        }
        switch (r.path) {
            // start-up and device
            case "dns/v2/point":
                return ok(obj("main", r.base + "ott/"));
            case "deviceNet/blank":
                return Reply.text(200, "");
            case "device/register": {
                // Devices are keyed by the romViersion parameter, and a request without it uses
                // "", so all such registrations share one device; a new device is numbered from
                // the count, so the third one is SN000003 and TID000003.
                String mac = r.param("romViersion") == null ? "" : r.param("romViersion");
                Device d = devices.get(mac);
                if (d == null) {
                    d = new Device();
                    d.mac = mac;
                    d.sn = String.format("SN%06d", devices.size() + 1);
                    d.tid = String.format("TID%06d", devices.size() + 1);
                    devices.put(mac, d);
                }
                d.model = r.param("appVersionCode");
                current = d;
                return ok(obj("sn", d.sn, "tid", d.tid, "needTencentPush", false));
            }
            case "device/bindToken":
            case "device/auth/extend":
            case "ossToken/ossUpload":
            case "message/deleteMsg":
                return ok("ok");
            case "device/bootConfig": {
                JSONObject boot = (JSONObject) catalogue.root.getJSONObject("bootConfig").clone();
                if (boot.getJSONObject("noticePopup") != null && noticesRead.contains(boot.getJSONObject("noticePopup").getString("uuid"))) {
                    boot.remove("noticePopup"); // reported read (popup/browse): not offered again
                }
                boot.put("wechatVodQrcode", "qr/choosesong");
                boot.put("number_limit", numberLimit());
                return ok(boot);
            }
            case "config/sysconfig":
                return ok(obj("mpushEnabled", 0, "mpushAllocAddr", ""));
            case "config/modelDecode": {
                Map<String, String> p = current == null ? Collections.emptyMap() : current.player;
                return ok(obj("decode", Integer.parseInt(p.getOrDefault("decode", "0")),
                        "surfaceMode", Integer.parseInt(p.getOrDefault("surfaceMode", "0")),
                        "httpdnsEnabled", Integer.parseInt(p.getOrDefault("httpdnsEnabled", "0"))));
            }
            case "config": {
                JSONObject config = (JSONObject) catalogue.root.getJSONObject("config").clone();
                config.put("currentTime", System.currentTimeMillis());
                config.put("number_limit", numberLimit());
                if (current != null) {
                    // A registered device is active (channel on), with no expiry time.
                    config.put("channelState", 1);
                    config.put("deviceStatus", 1);
                }
                if (config.containsKey("launch_page")) {
                    // The launch video is the server's one media file; its MD5 lets the app check its download.
                    JSONObject launch = (JSONObject) config.getJSONObject("launch_page").clone();
                    launch.put("videoFileMD5", mediaEtag);
                    config.put("launch_page", launch);
                }
                if (released) {
                    JSONObject update = (JSONObject) catalogue.root.getJSONObject("appUpdate").clone();
                    update.put("fileMd5", md5(updateApk));
                    update.put("fileSize", updateApk.length);
                    update.put("downloadAddress", "apk/update-" + update.getString("version") + ".apk");
                    config.put("app_update", update);
                }
                if (current != null && current.player.containsKey("videoCodec")) {
                    config.put("h265", "2".equals(current.player.get("videoCodec")));
                }
                return ok(config);
            }
            case "config/cdnAndPushAvailable": {
                JSONArray cdn = new JSONArray(), push = new JSONArray();
                for (String s : catalogue.root.getJSONArray("cdn").toJavaList(String.class)) {
                    // && binds tighter than ||: an entry is selected when it equals the saved
                    // source, or when no source is saved and it is the first entry (cdn is empty
                    // only before the first add).
                    cdn.add(obj("source", s, "selected", current != null && s.equals(current.cdnSource) || cdn.isEmpty() && (current == null || current.cdnSource == null)));
                }
                for (String s : catalogue.root.getJSONArray("push").toJavaList(String.class)) {
                    push.add(obj("source", s, "selected", current != null && s.equals(current.pushSource) || push.isEmpty() && (current == null || current.pushSource == null)));
                }
                return ok(obj("cdn", cdn, "push", push));
            }
            case "config/cdnAndPushSave":
                if (current != null) {
                    current.cdnSource = r.param("cdnSource") != null ? r.param("cdnSource") : current.cdnSource;
                    current.pushSource = r.param("pushSource") != null ? r.param("pushSource") : current.pushSource;
                    if (r.param("playType") != null) {
                        current.player.put("playType", r.param("playType"));
                    }
                }
                return ok("saved");
            case "config/player/info":
            case "config/videoCodec":
                for (String key : new String[]{"decode", "surfaceMode", "httpdnsEnabled", "videoCodec"}) {
                    if (current != null && r.param(key) != null) {
                        current.player.put(key, r.param(key));
                    }
                }
                return ok("saved");

            // users and sign-in
            case "user/info": // the device's signed-in user, whichever user the app still keeps
                return ok(userBean(deviceUser()));
            case "user/getInitfree":
                return ok(obj());
            case "user/userActivationInitfree":
            case "user/userActivation":
                return fail(0, "no free VIP for this device");
            case "account/emailLogin":
                return fail(0, "e-mail sign-in is not offered; scan the login QR code");
            case "account/register":
                if (u == null) {
                    return fail(4006, "login required");
                }
                u.nickName = r.param("nickname") != null ? r.param("nickname") : u.nickName;
                u.phoneNumber = r.param("phoneNumber") != null ? r.param("phoneNumber") : u.phoneNumber;
                u.mail = r.param("mail") != null ? r.param("mail") : u.mail;
                u.portrait = r.param("portrait") != null ? r.param("portrait") : u.portrait;
                return ok("ok");
            case "user/loginCode": {
                Code c = code("login", null);
                return ok(obj("uuid", c.uuid, "qrcode", "qr/login?uuid=" + c.uuid, "payBgimg", "img/login-bg.png",
                        "x", "218", "y", "320", "w", "350", "h", "350"));
            }
            case "user/loginOut":
                if (current != null) {
                    current.userUuid = null;
                }
                return ok("ok");
            case "admin/scan":
                return scan(r);
            case "admin":
                return Reply.text(200, "POST /admin/scan?uuid=<uuid>[&nickName=<name>|&user=<user uuid>]: a login, mix or band QR code counts as scanned\n"
                        + "GET /admin/codes: the QR codes issued so far\nGET /admin/state: devices, users and what the app reported\n"
                        + "GET /admin/quiet: milliseconds since the app's last request was answered (0 while one is)\n"
                        + "POST /admin/release[?on=0]: config offers (or stops offering) the catalogue's app update\n"
                        + "POST /admin/device?status=503 (405-407; 0 ends it): every request answers that status, as for a disabled device\n"
                        + "POST /admin/media?status=404 (0 ends it): every media file answers that status, as a missing file\n"
                        + "POST /admin/qr?showTime=-1 (0 ends it): qrcode/background offers the player's full-screen QR (-1 always, N seconds)\n"
                        + "POST /admin/popup[?on=0]: activity/highSing offers (or stops offering) the catalogue's payment popup\n"
                        + "POST /admin/campaign[?on=0]: regularActivity/popup offers (or stops offering) this server's campaign page\n"
                        + "POST /admin/saver?interval=5: screenSaver answers that idle interval in seconds (-2 off)\n"
                        + "POST /admin/boot?loginType=2&notice=N1&page=html/campaign&exit=1&items=2&itemWidth=300&itemHeight=300: device/bootConfig's\n"
                        + "  login type (1 forced, 2 once, 3 never), notice (notice= ends it) and exit recommendations (exit=0 ends them)\n"
                        + "Pay QR codes are never paid.\n");
            case "admin/state":
                return state();
            case "admin/release":
                released = !"0".equals(r.param("on"));
                return Reply.text(200, released ? "config now carries the app update; push {\"fun\":2} asks the box to check\n" : "no update offered\n");
            case "admin/popup":
                popupOn = !"0".equals(r.param("on"));
                return Reply.text(200, popupOn ? "the payment popup runs (the app reads it as the hub resumes)\n" : "no payment popup\n");
            case "admin/campaign":
                campaignOn = !"0".equals(r.param("on"));
                return Reply.text(200, campaignOn ? "regularActivity/popup offers html/campaign (Home shows it)\n" : "no campaign\n");
            case "admin/device":
                deviceBlock = r.intParam("status", 0);
                return Reply.text(200, deviceBlock == 0 ? "device served\n" : "every request now answers status " + deviceBlock + "\n");
            case "admin/qr":
                qrShowTime = r.intParam("showTime", 0);
                return Reply.text(200, "qrcode/background now answers showTime " + qrShowTime + "\n");
            case "admin/media":
                mediaBlock = r.intParam("status", 0);
                return Reply.text(200, mediaBlock == 0 ? "media served\n" : "every media file now answers status " + mediaBlock + "\n");
            case "admin/saver":
                catalogue.root.getJSONObject("screenSaver").put("screenSaverInterval", r.intParam("interval", 300));
                return Reply.text(200, "screenSaver now answers an interval of " + r.intParam("interval", 300) + " s\n");
            case "admin/boot": {
                // set before the app starts (it reads the boot config at start and after each user refresh)
                JSONObject boot = catalogue.root.getJSONObject("bootConfig");
                boot.put("loginType", r.intParam("loginType", boot.getIntValue("loginType")));
                if (r.param("notice") != null) {
                    boot.put("noticePopup", r.param("notice").isEmpty() ? null
                            : obj("uuid", r.param("notice"), "url", r.param("page") != null ? r.param("page") : "html/notice"));
                }
                if (r.param("exit") != null) {
                    // the catalogue's song lists, charts and categories, opening as their tiles do
                    JSONArray items = new JSONArray();
                    List<JSONObject> lists = catalogue.lists();
                    for (JSONObject e : lists.subList(0, Math.min(r.intParam("items", 2), lists.size()))) {
                        items.add(obj("name", e.getString("name"), "srcImg", e.getString("image"), "target", obj("targetType", "urlOpen",
                                "targetData", JSON.toJSONString(obj("ns", e.getString("ns"), "type", e.getString("type"), "id", e.getString("id"))))));
                    }
                    boot.put("exitRecommend", r.intParam("exit", 0) == 0 ? null : obj("type", r.intParam("exit", 0),
                            "itemWidth", r.intParam("itemWidth", 300), "itemHeight", r.intParam("itemHeight", 300), "data", items));
                }
                return Reply.text(200, "device/bootConfig now answers " + boot.toJSONString() + "\n");
            }
            case "admin/codes": {
                StringBuilder text = new StringBuilder();
                for (Code c : codes.values()) {
                    text.append(c.kind).append(' ').append(c.uuid).append(c.userUuid != null ? " scanned by " + c.userUuid : "").append('\n');
                }
                return Reply.text(200, text.toString());
            }

            // billing: QR codes issued, never paid
            case "product/list":
                return ok(obj("products", catalogue.list("products"), "purchaseStatus", 0, "isFreeActivation", 0,
                        "showRechargeCard", true, "showRestDays", false, "remark", "",
                        "payimg", obj("payBgimg", "img/pay-bg.png", "x", 1300, "y", 300, "w", 400, "h", 400)));
            case "pay/qrcode":
            case "pay/mixQrcode": {
                String productId = r.param("productId");
                if (catalogue.list("products").stream().noneMatch(p -> p.getString("productid").equals(productId))) {
                    return fail(0, "no such product");
                }
                Code c = code(r.path.equals("pay/qrcode") ? "pay" : "mix", productId);
                return ok(obj("uuid", c.uuid, "payCodeUrl", "qr/pay?uuid=" + c.uuid + "&productId=" + productId));
            }
            case "pay/preorder":
                return ok(obj("orderNo", next("ORDER"), "status", 0));
            case "music/verificationPay": {
                Code c = codes.get(r.param("uuid"));
                // Only a login or mix code that /admin/scan has marked with a user answers "1";
                // pay codes never do, since scan refuses them.
                boolean signedIn = c != null && c.userUuid != null && ("login".equals(c.kind) || "mix".equals(c.kind));
                return ok(signedIn ? "1" : "0");
            }
            case "recharge/rechargeQrCode":
                return ok(JSON.toJSONString(obj("rechargeQrCode", r.base + "ott/qr/recharge")));
            case "recharge/doRecharge":
                return fail(0, "the recharge card is not valid");
            case "order/list":
                return ok(Catalogue.page(u == null ? Collections.emptyList() : u.orders, r.intParam("currentPage", 1), r.intParam("pageSize", 0)));
            case "order/clear":
                if (u != null) {
                    u.orders.clear();
                }
                return ok("ok");
            case "qrcode/background":
                return ok(obj("bgimgUrl", "img/pay-fullscreen.png", "qrCodeUrl", "qr/pay",
                        "bgimgCoordinate", obj("x", 0, "y", 0, "w", 1920, "h", 1080),
                        "qrcodeCoordinate", obj("x", 1500, "y", 660, "w", 320, "h", 320), "showTime", qrShowTime, "goPayPage", true));
            case "activity/highSing": {
                // the timed payment popup, while one runs (admin/popup): its rule from the catalogue, with the product it offers
                if (!popupOn) {
                    return ok(null);
                }
                JSONObject popup = (JSONObject) catalogue.root.getJSONObject("paymentPopup").clone();
                catalogue.list("products").stream().filter(p -> p.getString("productid").equals(popup.getString("productId")))
                        .findFirst().ifPresent(p -> popup.put("product", p));
                return ok(popup);
            }
            case "page/popup/pay":
                return ok(null);
            case "regularActivity/popup":
                return ok(campaignOn ? obj("url", "html/campaign") : obj());
            case "action/query":
                return ok(obj("targetType", ""));
            case "popup/browse":
                noticesRead.add(r.param("uuid"));
                return ok("ok");
            case "feedback/feedbackQrCode":
                return ok(r.base + "ott/qr/feedback");
            case "music/qrcode":
                return ok(obj("uuid", next("CHOOSE"), "musicwxCode", "qr/choosesong?sn=" + (current == null ? "" : current.sn)));
            case "html/getRes":
                return ok(r.base + "ott/html/" + (r.param("param") == null ? "index" : r.param("param")));

            // home, catalogue, search
            case "home/frame": {
                JSONObject home = catalogue.root.getJSONObject("home");
                JSONArray navs = new JSONArray(), pages = new JSONArray();
                for (Object tab : home.getJSONArray("tabs")) {
                    navs.add(homePage((JSONObject) tab, r.base, false));
                    pages.add(homePage((JSONObject) tab, r.base, true));
                }
                return ok(obj("bgColorGroup", home.get("bgColorGroup"), "bgImgGroup", home.get("bgImgGroup"), "tabNavs", navs, "tabs", pages));
            }
            case "home/frame/tab":
                for (Object tab : catalogue.root.getJSONObject("home").getJSONArray("tabs")) {
                    if (((JSONObject) tab).getString("id").equals(r.param("tabId"))) {
                        return ok(homePage((JSONObject) tab, r.base, true));
                    }
                }
                return fail(0, "no such tab");
            case "music/search": {
                String keyword = r.param("keyword") != null ? r.param("keyword") : r.param("VoiceKeyword");
                List<JSONObject> found = catalogue.search(keyword, r.param("actorNo"));
                JSONObject page = songPage(found, r, u);
                if (found.isEmpty()) {
                    // nothing found: the top of the first chart is offered instead (recommend)
                    Node chart = catalogue.node("rank", catalogue.list("ranks").get(0).getString("id"), null, null);
                    List<JSONObject> top = new ArrayList<>();
                    for (JSONObject song : chart.songs.subList(0, Math.min(8, chart.songs.size()))) {
                        top.add(info(song, u));
                    }
                    page.put("recommend", top);
                }
                return ok(page);
            }
            case "song/item":
                return nodePage(r, "song", r.param("id"));
            case "rank/playbill":
                if (r.param("id") == null) {
                    List<JSONObject> songs = new ArrayList<>(catalogue.songs.values());
                    Collections.shuffle(songs, random);
                    return ok(songPage(songs, r, u));
                }
                return nodePage(r, "rank", r.param("id"));
            case "music/recommend": {
                JSONObject song = catalogue.songs.get(r.param("serialNo"));
                List<JSONObject> medias = new ArrayList<>();
                JSONArray lists = new JSONArray();
                if (song != null) {
                    for (JSONObject other : catalogue.songs.values()) {
                        // Related means sharing a singer, or having the same tag at index 1 %
                        // size, which is the second tag, or the only one when a song has one tag;
                        // at most 12 songs are added, in catalogue order.
                        boolean related = other != song && (!Collections.disjoint(other.getJSONArray("singers"), song.getJSONArray("singers"))
                                || other.getJSONArray("tags").get(1 % other.getJSONArray("tags").size()).equals(song.getJSONArray("tags").get(1 % song.getJSONArray("tags").size())));
                        if (related && medias.size() < 12) {
                            medias.add(info(other, u));
                        }
                    }
                    for (JSONObject list : catalogue.list("songLists")) {
                        if (list.getJSONArray("songs").contains(song.getString("no"))) {
                            lists.add(obj("ns", "songAlbum", "type", list.getString("type"), "id", list.getString("id"), "groupType", list.getString("group"), "name", list.getString("name")));
                        }
                    }
                }
                return ok(obj("medias", medias, "songList", lists));
            }

            // favourites and lists of the user
            case "favorite/listFavorites": {
                if (u == null) {
                    return fail(4006, "login required");
                }
                List<String> keys = new ArrayList<>(u.favourites.keySet());
                Collections.reverse(keys);
                if ("2".equals(r.param("type"))) {
                    List<JSONObject> singers = new ArrayList<>();
                    for (String key : keys) {
                        JSONObject s = catalogue.singers.get(key);
                        if (s != null) {
                            singers.add(Catalogue.entry(key, s.getString("name"), "actors", "album", "img/singer-" + key + ".png"));
                        }
                    }
                    return ok(Catalogue.page(singers, r.intParam("currentPage", 1), r.intParam("pageSize", 0)));
                }
                return ok(songPage(catalogue.songsOf(keys), r, u));
            }
            case "favorite/mediaList": {
                if (u == null) {
                    return fail(4006, "login required");
                }
                // type 1: a list collected from the catalogue; 2: a singer; 3 would be a list the user made (the app then
                // offers to delete its songs), which this server has none of
                List<JSONObject> result = new ArrayList<>();
                for (JSONObject list : catalogue.lists()) {
                    if (u.favourites.containsKey(list.getString("id"))) {
                        result.add(obj("uuid", list.getString("id"), "name", list.getString("name"), "type", 1,
                                "target", obj("ns", list.getString("ns"), "type", list.getString("type"), "id", list.getString("id"))));
                    }
                }
                for (JSONObject singer : catalogue.singers.values()) {
                    if (u.favourites.containsKey(singer.getString("id"))) {
                        result.add(obj("uuid", singer.getString("id"), "name", singer.getString("name"), "type", 2,
                                "target", obj("ns", "actors", "type", "album", "id", singer.getString("id"))));
                    }
                }
                return ok(Catalogue.page(result, r.intParam("currentPage", 1), r.intParam("pageSize", 0)));
            }
            case "favorite/favoriteOrCancelOTT": {
                if (u == null) {
                    return fail(4006, "login required");
                }
                JSONObject body = r.json instanceof JSONObject ? (JSONObject) r.json : new JSONObject();
                JSONArray nos = body.getJSONArray("serialNos") == null ? new JSONArray() : body.getJSONArray("serialNos");
                for (Object o : nos) {
                    String no = o instanceof JSONObject ? ((JSONObject) o).getString("favoriteNo") : String.valueOf(o);
                    if (body.getIntValue("type") == 2) {
                        u.favourites.remove(no);
                    } else {
                        // Removing before putting moves the number to the end of the
                        // LinkedHashMap, so a re-favourited song shows first in listFavorites,
                        // which reverses the keys.
                        u.favourites.remove(no);
                        u.favourites.put(no, System.currentTimeMillis());
                    }
                }
                return ok(u.favourites.size());
            }
            case "unlike/unlikeOrCancel": {
                if (u == null) {
                    return fail(4006, "login required");
                }
                JSONObject body = r.json instanceof JSONObject ? (JSONObject) r.json : new JSONObject();
                JSONArray nos = body.getJSONArray("unlikeNos") == null ? new JSONArray() : body.getJSONArray("unlikeNos");
                for (String no : nos.toJavaList(String.class)) {
                    if (body.getIntValue("action") == 1) {
                        u.dislikes.add(no);
                    } else {
                        u.dislikes.remove(no);
                    }
                }
                return ok(u.dislikes.size());
            }
            case "mediaList/batch/operate": {
                if ("2".equals(r.param("action")) && r.param("id") != null && r.param("serialNos") != null) {
                    Set<String> removed = removedFromLists.computeIfAbsent(r.param("id"), k -> new LinkedHashSet<>());
                    // A value such as ["A", "B"] loses its brackets, quotes and spaces and splits
                    // into A and B.
                    for (String no : r.param("serialNos").replaceAll("[\\[\\]\" ]", "").split(",")) {
                        removed.add(no);
                    }
                }
                return ok("ok");
            }

            // playing
            case "music/url": {
                if (current == null) {
                    return fail(4000, "device not registered");
                }
                JSONObject song = catalogue.songs.get(r.param("id"));
                if (song == null) {
                    return fail(-101, "song not available");
                }
                // the carousel (carousel=true) plays every song; the app itself stops it after two passes
                if (song.getIntValue("charge") == 1 && !isVip(u) && !"true".equals(r.param("carousel"))) {
                    JSONObject answer = fail(-1, "VIP not open: this song is for VIP members");
                    answer.put("payPopup", null);
                    return answer;
                }
                String url = r.base + "ott/media/" + song.getString("no") + ".mp4";
                return ok(JSON.toJSONString(obj("url", url, "etag", mediaEtag,
                        "mediaIsFavorite", u != null && u.favourites.containsKey(song.getString("no")) ? 1 : 0)));
            }
            case "music/check/usable": {
                List<String> asked = new ArrayList<>();
                Object body = r.json instanceof JSONObject ? ((JSONObject) r.json).get("serialNos") : r.json;
                if (body instanceof JSONArray) {
                    asked = ((JSONArray) body).toJavaList(String.class);
                }
                // What is left are the asked numbers the catalogue lacks, sent back as a JSON
                // string.
                asked.removeIf(catalogue.songs::containsKey);
                return ok(JSON.toJSONString(asked));
            }
            case "music/check/clear":
                return ok(JSON.toJSONString(obj("serialNos", new JSONArray())));
            case "music/reportEtag":
            case "music/play/report":
                playReports.add(r.json != null ? r.json : new JSONObject(new LinkedHashMap<>(r.params)));
                return ok("reported");
            case "music/reportRecord":
                if (current != null) {
                    current.records++;
                    current.lastRecord = r.param("serialNo");
                }
                return ok("reported");
            case "music/upload/record":
                playHistory.put(r.param("type") == null ? "history" : r.param("type"), r.json);
                return ok("saved");
            case "upload/music": {
                String id = next("REC");
                byte[] file = r.files.isEmpty() ? new byte[0] : r.files.values().iterator().next();
                uploads.put(id, obj("uid", id, "serialNo", r.param("serialNo"), "size", file.length,
                        "createTime", System.currentTimeMillis(), "userUuid", u == null ? null : u.uuid, "shareCodeUrl", "share/" + id));
                uploadFiles.put(id, file);
                return ok(JSON.toJSONString(obj("shareCodeUrl", r.base + "ott/share/" + id)));
            }
            case "user/qryUserSoundList":
                return ok(Catalogue.page(new ArrayList<>(uploads.values()), r.intParam("currentPage", 1), r.intParam("pageSize", 0)));
            case "user/deleteUserSound":
                uploads.remove(r.param("uid"));
                uploadFiles.remove(r.param("uid"));
                return ok("deleted");
            case "prize/all":
                return ok(Catalogue.page(Collections.emptyList(), r.intParam("currentPage", 1), r.intParam("pageSize", 0)));
            case "opera/genre/list":
                return ok(new JSONArray());
            case "opera/genre/like":
                return ok("saved");
            case "push/ack":
                pushAcks.add(r.json);
                return ok("ack");
            case "log/collect":
            case "log/collect/downloadSpeed":
                trackEvents += r.json instanceof JSONArray ? ((JSONArray) r.json).size() : 0;
                return ok(catalogue.root.getJSONObject("collect"));
            case "screenSaver":
                return ok(catalogue.root.getJSONObject("screenSaver"));

            // heart-rate band and fitness score
            case "user/score/fitness/bind/qrcode": {
                Code c = code("fitness", null);
                return ok(obj("qrcode", "qr/fitness?uuid=" + c.uuid));
            }
            case "user/score/fitness/bind":
                fitnessBoundUser = r.param("userUuid");
                return ok(obj("occupied", 1));
            case "user/score/fitness/bind/unbind":
                fitnessBoundUser = null;
                return ok(obj("occupied", 2));
            case "user/score/submit":
                return ok(fitnessResult(r.json instanceof JSONObject ? (JSONObject) r.json : new JSONObject()));
            default:
                return routePrefix(r, u);
        }
    }

    /** What the server keeps, for the person trying the app. */
    private JSONObject state() {
        JSONArray deviceList = new JSONArray(), userList = new JSONArray();
        for (Device d : devices.values()) {
            deviceList.add(obj("sn", d.sn, "tid", d.tid, "mac", d.mac, "model", d.model, "user", d.userUuid, "current", d == current,
                    "player", d.player, "cdnSource", d.cdnSource, "pushSource", d.pushSource, "reportedRecords", d.records));
        }
        for (User u : users.values()) {
            userList.add(obj("uuid", u.uuid, "nickName", u.nickName, "phoneNumber", u.phoneNumber, "mail", u.mail,
                    "favourites", new ArrayList<>(u.favourites.keySet()), "dislikes", u.dislikes));
        }
        return obj("devices", deviceList, "users", userList, "fitnessBoundUser", fitnessBoundUser,
                "playReports", playReports, "playHistory", playHistory, "pushAcks", pushAcks, "noticesRead", noticesRead,
                "uploads", new ArrayList<>(uploads.values()), "removedFromLists", removedFromLists, "trackEvents", trackEvents);
    }

    private Object routePrefix(Request r, User u) {
        String path = r.path;
        if (path.startsWith("goods/")) { // a goods (product) detail: EPG goods targets name any ns/type and an id
            return ok(obj("title", "VIP membership " + r.param("id"), "content", "Every song, with original and accompaniment",
                    "videoUrl", "media/goods-" + r.param("id") + ".mp4"));
        }
        if (path.startsWith("activity/achieve/")) {
            return fail(0, "this activity gives no free VIP here");
        }
        if (path.startsWith("media/")) {
            return mediaReply(r);
        }
        if (path.startsWith("apk/")) {
            return new Reply(200, "application/vnd.android.package-archive", updateApk);
        }
        if (path.startsWith("img/")) {
            return new Reply(200, "image/png", image(path));
        }
        if (path.startsWith("share/")) {
            byte[] file = uploadFiles.get(path.substring(6));
            return file == null ? Reply.text(404, "no such recording") : new Reply(200, "application/octet-stream", file);
        }
        if (path.startsWith("qr/") || path.startsWith("html/")) {
            String html = "<html><body><p>Local karaoke backend stand-in: " + path + "</p>"
                    + "<p>To sign in with a login QR code: POST /admin/scan?uuid=&lt;uuid&gt;. Payments are never completed here.</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        String[] parts = path.split("/");
        if (parts.length == 2 && "topn".equals(parts[1])) {
            Node node = catalogue.node(parts[0], r.param("id"), null, null);
            JSONArray songs = new JSONArray();
            if (node != null && node.songs != null) {
                for (JSONObject song : node.songs) {
                    songs.add(absolute(info(song, u), r.base));
                }
            }
            return ok(songs.toJSONString());
        }
        if (parts.length == 2) {
            return nodePage(r, parts[0], r.param("id"));
        }
        JSONObject answer = fail(404, "no such endpoint: " + path);
        return new Reply(404, "application/json; charset=utf-8",
                JSON.toJSONString(answer, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    private Code code(String kind, String productId) {
        Code c = new Code();
        c.kind = kind;
        c.uuid = next(kind.toUpperCase() + "-");
        c.productId = productId;
        c.device = current;
        codes.put(c.uuid, c);
        return c;
    }

    /** The person trying the app says that a QR code was scanned: login and mix codes sign in. */
    private Reply scan(Request r) {
        Code c = codes.get(r.param("uuid"));
        if (c == null) {
            return Reply.text(404, "no such QR code: " + r.param("uuid") + " (GET /admin/codes lists them)\n");
        }
        if ("pay".equals(c.kind)) {
            return Reply.text(409, "billing stand-in: payments are never completed\n");
        }
        if ("fitness".equals(c.kind)) {
            fitnessBoundUser = c.device == null ? null : c.device.userUuid;
            return Reply.text(200, "heart-rate band QR scanned\n");
        }
        User user = users.get(r.param("user"));
        if (user == null) {
            user = new User();
            user.uuid = next("USER-");
            // next has just raised counter, so the default nickname carries the same number as the
            // uuid, for example USER-5 and the fixed prefix with 5.
            user.nickName = r.param("nickName") != null ? r.param("nickName") : "K歌用户" + counter;
            users.put(user.uuid, user);
        }
        c.userUuid = user.uuid;
        if (c.device != null) {
            c.device.userUuid = user.uuid;
        }
        return Reply.text(200, "signed in as " + user.uuid + " (" + user.nickName + ")" + ("mix".equals(c.kind) ? "; the payment stays unpaid" : "") + "\n");
    }

    private JSONObject fitnessResult(JSONObject body) {
        JSONObject fitness = body.getJSONObject("fitness") == null ? new JSONObject() : body.getJSONObject("fitness");
        JSONArray samples = fitness.getJSONArray("samples") == null ? new JSONArray() : fitness.getJSONArray("samples");
        int max = 0;
        long sum = 0;
        for (Object o : samples) {
            int bpm = ((JSONObject) o).getIntValue("bpm");
            sum += bpm;
            max = Math.max(max, bpm);
        }
        int avg = samples.isEmpty() ? 0 : (int) (sum / samples.size());
        long duration = fitness.getLongValue("mediaDuration"); // seconds
        double minutes = duration / 60.0;
        // With 180 s of media and an average of 100 bpm this gives 3 × 40 × 0.1 = 12.0 calories
        // and a run equivalent of 1.2; an average under 70 counts as 10, so 50 bpm gives 3.0.
        double calories = Math.round(minutes * Math.max(avg - 60, 10) * 0.1 * 10) / 10.0;
        String recordId = body.getString("recordId") != null ? body.getString("recordId") : next("SCORE-");
        return obj("recordId", recordId, "score", body.get("score"),
                "fitness", obj("traceId", fitness.getString("traceId"), "calories", calories, "mediaDuration", duration,
                        "sampleCount", samples.size(), "heartRateSimulated", fitness.getIntValue("heartRateSource") != 1, // 1: a band; 2: UDP or mini program
                        "avgBpm", avg, "maxBpm", max, "runMinutesEquivalent", Math.round(calories / 10.0 * 10) / 10.0,
                        "energyTagName", avg >= 120 ? "高能" : avg >= 90 ? "活力" : "轻松", "difficultyLevel", avg >= 120 ? 3 : avg >= 90 ? 2 : 1,
                        "algorithmVersion", "local-1", "recordQrcode", "qr/record?id=" + recordId));
    }

    private Reply mediaReply(Request r) {
        if (mediaBlock != 0) {
            return Reply.text(mediaBlock, "no such media file");
        }
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            int from = ends[0].isEmpty() ? 0 : Integer.parseInt(ends[0]);
            // "bytes=100-199" gives 100 bytes with status 206, "bytes=100-" runs to the last byte,
            // an end past the file is clamped to it, and a start at or past the length, or after
            // the end, gives 416.
            int to = ends.length > 1 && !ends[1].isEmpty() ? Math.min(Integer.parseInt(ends[1]), media.length - 1) : media.length - 1;
            if (from >= media.length || from > to) {
                return Reply.text(416, "range not satisfiable");
            }
            Reply part = new Reply(206, "video/mp4", java.util.Arrays.copyOfRange(media, from, to + 1));
            part.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + media.length);
            return part;
        }
        Reply whole = new Reply(200, "video/mp4", media);
        whole.headers.put("ETag", mediaEtag);
        return whole;
    }

    /** A plain placeholder image: one solid colour picked from the name, dark enough for white text. */
    private byte[] image(String name) {
        return images.computeIfAbsent(name, n -> {
            // The hue comes from the low 16 bits of the path's hash, so one path always gets the
            // same colour, and each PNG is built once and kept in images.
            float hue = (n.hashCode() & 0xffff) / 65536f;
            BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(hue, 0.55f, 0.45f);
            for (int x = 0; x < img.getWidth(); x++) {
                for (int y = 0; y < img.getHeight(); y++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    private static String md5(byte[] data) {
        try {
            // %032x pads with leading zeros, so a digest whose first byte is zero still gives 32
            // hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
