/*
 * STAND-IN for the app's own HTTP JSON API server (the host behind the API base URL setting that
 * SecretSoul and HttpNetUtil read), which cannot be had. One program on the JDK's
 * com.sun.net.httpserver, all state in memory, doing the work from the requests it gets:
 * - every call is a POST of JSON to /_/<name> (the paths of SecretService, plus deal-chat,
 *   delete-chat and get-chats behind HttpNetUtil's chat URLs); the session is the body's
 *   "Headers"."X-Whispr-Sid" (the chat bodies carry no Headers: their UserId, or an X-Whispr-Sid
 *   HTTP header, names the user);
 * - replies are JSON; an error sets the HTTP status and {"ErrorCode": status, "ErrorMessage": text}
 *   (400 bad request, 401 no or unknown session, 403 not allowed, 404 unknown id, 409 taken);
 * - the session id a sign-in creates is sent as CurrentUser.Sid and as the reply's X-Whispr-Sid
 *   HTTP header; user ids are numeric strings;
 * - GET /img/... serves the image files its replies name: photos uploaded with a post
 *   (/img/post/<secretId>) and small PNGs it draws for image search (/img/search/<id>.png, thumbnail
 *   <id>_t.png; colour from the id), comment avatars (/img/avatar/<n>.png) and the backgrounds that
 *   colour posts name (/img/system_<colour>_<texture>.jpg).
 * Rules of its own: friends are linked by connect-contacts (a contact's e-mail or phone matching a
 * user); the friends feed holds your secrets, your friends' and den posts of your e-mail domain;
 * explore holds everyone else's; both newest first, Max per page, ContinuationToken = sequence
 * number of the last secret returned. A comment notifies the secret's author and its subscribers
 * (not the commenter). verify-post flags a message holding a phone number (7 or more digits,
 * single spaces or dashes between them allowed: PreventPosting) or an e-mail address (a warning
 * that lets the user proceed). A poll secret (PollType != 0) has the options "yes" and "no".
 * Times are epoch seconds.
 * Start: ApiServer.start(port) in-process (0 = a free port; getPort(), stop()), or main [port] (8080).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {

    public static class User {
        public String id, email, phone, password, fbId, gcmToken, lang;
        public boolean emailVerified, phoneVerified, contactsUploaded;
        public JsonElement location;
        public final Set<String> friends = new LinkedHashSet<>(), blocked = new HashSet<>(), dismissed = new HashSet<>(),
                dismissedPromos = new HashSet<>(), devices = new HashSet<>();
        public final Map<String, Long> readTimes = new HashMap<>();
        public final List<Notification> notifications = new ArrayList<>();
        public int passwordResets, emailSends, phoneSends, invites;
    }

    public static class Notification {
        public String secretId, text;
        public long time;
        public boolean read;
    }

    public static class Secret {
        public String id, clientId, authorId, message, imageUrl, imageType, imageId;
        public long seq, time, floors;
        public boolean den, hasImage;
        public int pollType;
        public JsonElement location;
        public final Set<String> likes = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public final List<String> reports = new ArrayList<>();
        public final Map<String, String> votes = new LinkedHashMap<>();
    }

    public static class Comment {
        public String id, secretId, authorId, message;
        public long time, floor;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<String> reports = new ArrayList<>();
    }

    public static class Chat {
        public String id, secretId, fromId, toId;
        public int status = 1; // 1 = asked, 2 = accepted
        public boolean blocked;
        public long updated;
        public final List<JsonObject> messages = new ArrayList<>();
        public final Map<String, Integer> readCount = new HashMap<>();
    }

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final String[][] POLL_OPTIONS = {{"yes", "是"}, {"no", "否"}};
    static final Pattern PHONE = Pattern.compile("\\d(?:[ -]?\\d){6,}");
    static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.-]+");
    static final Set<String> OPEN = Set.of("signup", "login", "fb-login", "request-password-change");

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>(); // sid -> user id
    public final Map<String, Secret> secrets = new LinkedHashMap<>(); // oldest first
    public final Map<String, Chat> chats = new LinkedHashMap<>();
    public final Map<String, String> contactUploads = new HashMap<>(); // status id -> user id
    public final Map<String, byte[]> uploads = new HashMap<>(); // secret id -> photo bytes

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private long nextId = 1;
    private String base; // http://<Host header> of the request being handled

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/_/", this::api);
        http.createContext("/img/", this::image);
        http.setExecutor(pool);
        http.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in listening on port " + server.getPort());
    }

    private void api(HttpExchange ex) throws IOException {
        JsonObject out;
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new ApiError(405, "只接受 POST");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                base = "http://" + ex.getRequestHeaders().getFirst("Host");
                out = handle(ex.getRequestURI().getPath().substring(3), in, ex.getRequestHeaders().getFirst("X-Whispr-Sid"));
            }
            out.addProperty("ErrorCode", 0);
            if (out.has("CurrentUser")) ex.getResponseHeaders().set("X-Whispr-Sid", out.getAsJsonObject("CurrentUser").get("Sid").getAsString());
        } catch (ApiError e) {
            status = e.status;
            out = error(status, e.getMessage());
        } catch (RuntimeException e) { // unreadable JSON or a value of the wrong type
            status = 400;
            out = error(status, "请求无效: " + e.getMessage());
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", status);
        o.addProperty("ErrorMessage", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject handle(String name, JsonObject in, String httpSid) {
        JsonObject headers = in.has("Headers") && in.get("Headers").isJsonObject() ? in.getAsJsonObject("Headers") : null;
        String sid = headers != null && str(headers, "X-Whispr-Sid") != null ? str(headers, "X-Whispr-Sid") : httpSid;
        User me = sid == null ? null : users.get(sessions.get(sid));
        if (sid != null && me == null && !OPEN.contains(name)) throw new ApiError(401, "会话已失效，请重新登录");
        JsonObject r = new JsonObject();
        long now = System.currentTimeMillis() / 1000;
        switch (name) {
            // ---- accounts
            case "signup": {
                String email = str(in, "Email"), phone = str(in, "PhoneNumber"), password = str(in, "Password");
                if (blank(password) || blank(email) && blank(phone)) throw new ApiError(400, "需要密码和邮箱或手机号");
                if (findLogin(email) != null || findLogin(phone) != null) throw new ApiError(409, "该账号已注册");
                User u = newUser();
                u.email = blank(email) ? null : email;
                u.phone = blank(phone) ? null : phone;
                u.password = password;
                u.location = in.get("Location");
                u.lang = str(in, "PreferredLanguage");
                newDevice(u, str(in, "InstallId"));
                r.add("CurrentUser", signIn(u));
                break;
            }
            case "login": {
                User u = findLogin(str(in, "Login"));
                if (u == null || !Objects.equals(u.password, str(in, "Password"))) throw new ApiError(403, "账号或密码错误");
                u.lang = str(in, "PreferredLanguage");
                r.addProperty("UnrecognizedDeviceId", newDevice(u, str(in, "InstallId")));
                r.add("CurrentUser", signIn(u));
                break;
            }
            case "fb-login": { // the Facebook token is taken as given
                String fbId = str(in, "UserId");
                if (blank(fbId) || blank(str(in, "AccessToken"))) throw new ApiError(400, "需要 Facebook 账号和令牌");
                User u = null;
                for (User x : users.values()) if (fbId.equals(x.fbId)) u = x;
                if (bool(in, "Connect") && me != null) {
                    if (u != null && u != me) throw new ApiError(409, "该 Facebook 账号已绑定其他用户");
                    u = me;
                }
                if (u == null) u = newUser();
                u.fbId = fbId;
                u.lang = str(in, "PreferredLanguage");
                r.addProperty("UnrecognizedDeviceId", newDevice(u, str(in, "InstallId")));
                r.add("CurrentUser", signIn(u));
                break;
            }
            case "logout":
                need(me);
                sessions.remove(sid);
                if (Objects.equals(me.gcmToken, str(in, "ApnsDeviceToken"))) me.gcmToken = null;
                break;
            case "request-password-change": {
                User u = findLogin(str(in, "Login"));
                if (u == null) throw new ApiError(404, "没有这个账号");
                u.passwordResets++;
                break;
            }
            case "auth":
                need(me);
                r.add("CurrentUser", userJson(me, sid));
                break;
            case "tickle": {
                if (me != null) {
                    if (in.has("GcmDeviceToken")) me.gcmToken = str(in, "GcmDeviceToken");
                    if (in.has("Location")) me.location = in.get("Location");
                    r.add("CurrentUser", userJson(me, sid));
                    r.addProperty("NotificationCount", me.notifications.stream().filter(n -> !n.read).count());
                    r.add("SP", stats(me));
                }
                r.add("Strings", new JsonObject()); // no server-side string overrides
                JsonObject x = new JsonObject();
                x.addProperty("ShareSecrets", true);
                x.addProperty("SocialInvitesEnabled", true);
                x.addProperty("DisableCamera", false);
                x.addProperty("DisableGallery", false);
                x.addProperty("EnablePolls", true);
                r.add("X", x);
                JsonObject config = new JsonObject();
                config.addProperty("SocialInvitesEnabled", true);
                r.add("Config", config);
                break;
            }
            case "add-email": {
                need(me);
                String email = str(in, "Email");
                if (blank(email) || !EMAIL.matcher(email).matches()) throw new ApiError(400, "邮箱地址无效");
                if (findLogin(email) != null && findLogin(email) != me) throw new ApiError(409, "该邮箱已被使用");
                me.email = email;
                me.emailVerified = false;
                me.emailSends++;
                break;
            }
            case "add-phone-number": {
                need(me);
                String phone = str(in, "PhoneNumber");
                if (blank(phone) || digits(phone).length() < 5) throw new ApiError(400, "手机号无效");
                if (findLogin(phone) != null && findLogin(phone) != me) throw new ApiError(409, "该手机号已被使用");
                me.phone = phone;
                me.phoneVerified = false;
                me.phoneSends++;
                break;
            }
            case "resend-email-verification":
                need(me);
                if (me.email == null) throw new ApiError(400, "还没有邮箱");
                me.emailSends++;
                break;
            case "resend-phone-verification":
                need(me);
                if (me.phone == null) throw new ApiError(400, "还没有手机号");
                me.phoneSends++;
                break;
            case "update-location":
                need(me);
                me.location = in.get("Location");
                break;
            // ---- friends
            case "connect-contacts": {
                need(me);
                for (JsonElement c : array(in, "Contacts")) {
                    List<String> keys = new ArrayList<>();
                    for (JsonElement e : array(c.getAsJsonObject(), "Emails")) keys.add(e.getAsString());
                    for (JsonElement e : array(c.getAsJsonObject(), "PhoneNumbers")) keys.add(e.getAsString());
                    for (String key : keys) {
                        User u = findLogin(key);
                        if (u != null && u != me) {
                            me.friends.add(u.id);
                            u.friends.add(me.id);
                        }
                    }
                }
                me.contactsUploaded = true;
                String statusId = "st" + nextId++;
                contactUploads.put(statusId, me.id);
                r.addProperty("StatusId", statusId);
                break;
            }
            case "stream-ready": {
                User u = users.get(contactUploads.get(str(in, "StatusId")));
                if (u == null) throw new ApiError(404, "没有这次通讯录上传");
                r.addProperty("Ready", true);
                r.addProperty("NumFriends", u.friends.size());
                r.addProperty("CountComplete", true);
                break;
            }
            case "unlink-all":
                need(me);
                r.addProperty("UnlinkCount", me.friends.size());
                for (String f : me.friends) users.get(f).friends.remove(me.id);
                me.friends.clear();
                break;
            case "invite-contacts":
                need(me);
                me.invites += array(in, "Contacts").size();
                break;
            // ---- feeds
            case "stream":
                r = feed(me, str(in, "Type") == null ? "" : str(in, "Type"), in);
                break;
            case "multi-stream":
                need(me);
                if (in.has("Friends")) r.add("Friends", feed(me, "friends", in.getAsJsonObject("Friends")));
                if (in.has("Explore")) r.add("Explore", feed(me, "explore", in.getAsJsonObject("Explore")));
                break;
            case "dismiss-promo":
                need(me);
                if (!("friends-" + me.id).equals(str(in, "Id"))) throw new ApiError(404, "没有这个推广");
                me.dismissedPromos.add(str(in, "Id"));
                break;
            case "reload-promo":
                need(me);
                if (!"friends".equals(str(in, "ContentId"))) throw new ApiError(404, "没有这个推广");
                r.add("Arguments", promoArguments(me));
                break;
            case "notifications": {
                need(me);
                JsonArray list = new JsonArray();
                for (Notification n : me.notifications) {
                    Secret s = secrets.get(n.secretId);
                    if (s == null) continue;
                    JsonObject o = new JsonObject();
                    o.add("Secret", secretJson(s, me));
                    o.addProperty("IsRead", n.read);
                    o.addProperty("Message", n.text);
                    o.addProperty("Time", n.time);
                    list.add(o);
                }
                r.add("Notifications", list);
                break;
            }
            case "mark-notifications-read":
                need(me);
                for (Notification n : me.notifications) n.read = true;
                break;
            case "mark-read":
                need(me);
                for (JsonElement id : array(in, "Ids"))
                    if (secrets.containsKey(id.getAsString())) me.readTimes.putIfAbsent(id.getAsString(), now);
                break;
            // ---- secrets
            case "verify-post": {
                String message = str(in, "Message") == null ? "" : str(in, "Message");
                if (PHONE.matcher(message).find()) {
                    r.addProperty("PreventPosting", true);
                    r.addProperty("Title", "不能发布");
                    r.addProperty("Message", "秘密里不能有电话号码。");
                    r.addProperty("CancelButtonText", "修改");
                    r.addProperty("SegmentId", "phone-number");
                } else if (EMAIL.matcher(message).find()) {
                    r.addProperty("PreventPosting", false);
                    r.addProperty("Title", "注意");
                    r.addProperty("Message", "秘密里有邮箱地址，别人可能会认出你。");
                    r.addProperty("ProceedButtonText", "仍然发布");
                    r.addProperty("CancelButtonText", "修改");
                    r.addProperty("SegmentId", "email-address");
                }
                break;
            }
            case "post": {
                need(me);
                Secret s = null;
                for (Secret x : secrets.values()) // a retried post (same ClientId) is not stored twice
                    if (x.authorId.equals(me.id) && str(in, "ClientId") != null && str(in, "ClientId").equals(x.clientId)) s = x;
                if (s == null) {
                    if (blank(str(in, "Message")) && !bool(in, "HasImage")) throw new ApiError(400, "秘密是空的");
                    s = new Secret();
                    s.seq = nextId++;
                    s.id = "s" + s.seq;
                    s.authorId = me.id;
                    s.time = now;
                    s.clientId = str(in, "ClientId");
                    s.message = str(in, "Message");
                    s.hasImage = bool(in, "HasImage");
                    s.den = bool(in, "Den");
                    s.pollType = in.has("PollType") ? in.get("PollType").getAsInt() : 0;
                    s.imageType = str(in, "ImageType");
                    s.imageId = str(in, "ImageId");
                    s.location = in.get("Location");
                    if (str(in, "ClientImageCdnUrl") != null) {
                        s.imageUrl = str(in, "ClientImageCdnUrl");
                    } else if (str(in, "ImageData") != null) {
                        uploads.put(s.id, Base64.getMimeDecoder().decode(str(in, "ImageData")));
                        s.imageUrl = "/img/post/" + s.id;
                    }
                    secrets.put(s.id, s);
                }
                r.add("Secret", secretJson(s, me));
                r.addProperty("ShouldInviteFriends", me.friends.isEmpty());
                if (secrets.values().stream().filter(x -> x.authorId.equals(me.id)).count() == 5) { // ask once, after the fifth
                    r.addProperty("ShouldRateApp", true);
                    r.addProperty("RateAppUrl", "market://details?id=ly.secret.android.china");
                    JsonObject copy = new JsonObject();
                    copy.addProperty("Title", "喜欢这个应用吗？");
                    copy.addProperty("Message", "给我们评个分吧。");
                    copy.addProperty("ButtonYes", "去评分");
                    copy.addProperty("ButtonLater", "以后再说");
                    copy.addProperty("ButtonNever", "不再提醒");
                    r.add("RateAppCopy", copy);
                }
                break;
            }
            case "delete": {
                need(me);
                Secret s = secret(in, "Id");
                if (!s.authorId.equals(me.id)) throw new ApiError(403, "只能删除自己的秘密");
                secrets.remove(s.id);
                uploads.remove(s.id);
                break;
            }
            case "dismiss":
                need(me);
                me.dismissed.add(secret(in, "Id").id);
                break;
            case "open": {
                need(me);
                Secret s = secret(in, "Id");
                me.readTimes.putIfAbsent(s.id, now);
                r.add("Secret", secretJson(s, me));
                break;
            }
            case "report-content":
                need(me);
                secret(in, "Id").reports.add(me.id + ": " + str(in, "Reason"));
                break;
            case "like":
                need(me);
                secret(in, "Id").likes.add(me.id);
                break;
            case "unlike":
                need(me);
                secret(in, "Id").likes.remove(me.id);
                break;
            case "subscribe":
                need(me);
                secret(in, "Id").subscribers.add(me.id);
                break;
            case "unsubscribe":
                need(me);
                secret(in, "Id").subscribers.remove(me.id);
                break;
            case "answer": {
                need(me);
                Secret s = secret(in, "SecretId");
                String answer = str(in, "AnswerId");
                if (s.pollType == 0) throw new ApiError(400, "这条秘密不是投票");
                if (!POLL_OPTIONS[0][0].equals(answer) && !POLL_OPTIONS[1][0].equals(answer)) throw new ApiError(400, "没有这个选项");
                s.votes.put(me.id, answer);
                break;
            }
            case "image-search": {
                String query = blank(str(in, "Query")) ? str(in, "Message") : str(in, "Query");
                JsonArray images = new JsonArray();
                if (!blank(query))
                    for (String word : new LinkedHashSet<>(List.of(query.trim().toLowerCase().split("\\s+"))))
                        for (int i = 0; i < 3 && images.size() < 12; i++) {
                            String id = Integer.toHexString((word + "#" + i).hashCode());
                            JsonObject o = new JsonObject();
                            o.addProperty("Id", id);
                            o.addProperty("ThumbnailUrl", base + "/img/search/" + id + "_t.png");
                            o.addProperty("ImageUrl", base + "/img/search/" + id + ".png");
                            images.add(o);
                        }
                r.add("Images", images);
                break;
            }
            // ---- comments
            case "comment": {
                need(me);
                Secret s = secret(in, "SecretId");
                if (blank(str(in, "Message"))) throw new ApiError(400, "评论是空的");
                Comment c = new Comment();
                c.id = "c" + nextId++;
                c.secretId = s.id;
                c.authorId = me.id;
                c.message = str(in, "Message");
                c.time = now;
                c.floor = ++s.floors;
                s.comments.add(c);
                Set<String> to = new LinkedHashSet<>(s.subscribers);
                to.add(s.authorId);
                to.remove(me.id);
                for (String id : to) {
                    Notification n = new Notification();
                    n.secretId = s.id;
                    n.text = "有人评论了: " + c.message;
                    n.time = now;
                    users.get(id).notifications.add(0, n);
                }
                r.add("Comment", commentJson(c, s, me));
                break;
            }
            case "delete-comment": {
                need(me);
                Secret s = secret(in, "SecretId");
                Comment c = comment(s, str(in, "CommentId"));
                if (!c.authorId.equals(me.id) && !s.authorId.equals(me.id)) throw new ApiError(403, "不能删除别人的评论");
                s.comments.remove(c);
                break;
            }
            case "like-comment":
                need(me);
                comment(secret(in, "SecretId"), str(in, "CommentId")).likes.add(me.id);
                break;
            case "unlike-comment":
                need(me);
                comment(secret(in, "SecretId"), str(in, "CommentId")).likes.remove(me.id);
                break;
            case "report-comment":
                need(me);
                comment(secret(in, "SecretId"), str(in, "CommentId")).reports.add(me.id);
                break;
            case "block-author": {
                need(me);
                Secret s = secret(in, "SecretId");
                String author = str(in, "CommentId") == null ? s.authorId : comment(s, str(in, "CommentId")).authorId;
                if (author.equals(me.id)) throw new ApiError(400, "不能屏蔽自己");
                me.blocked.add(author);
                break;
            }
            // ---- chats (bodies without Headers: UserId names the caller)
            case "start-chat": {
                User u = chatUser(in, me);
                Secret s = secret(in, "SecretId");
                String other = str(in, "CommentId") == null ? s.authorId : comment(s, str(in, "CommentId")).authorId;
                if (other.equals(u.id)) throw new ApiError(400, "不能和自己聊天");
                Chat chat = null;
                for (Chat x : chats.values()) if (x.secretId.equals(s.id) && x.fromId.equals(u.id) && x.toId.equals(other)) chat = x;
                if (chat == null) {
                    chat = new Chat();
                    chat.id = "h" + nextId++;
                    chat.secretId = s.id;
                    chat.fromId = u.id;
                    chat.toId = other;
                    chat.updated = now;
                    chats.put(chat.id, chat);
                }
                r = chatJson(chat, u);
                break;
            }
            case "deal-chat": { // HttpNetUtil.URL_DEAL_CHAT: the asked user accepts or refuses
                Chat chat = chat(in, me);
                if (me != null && !me.id.equals(chat.toId)) throw new ApiError(403, "只有被邀请的人能回应");
                if (bool(in, "HasAccepted")) {
                    chat.status = 2;
                    chat.updated = now;
                } else {
                    chats.remove(chat.id);
                }
                break;
            }
            case "delete-chat": // HttpNetUtil.URL_DELETE_CHAT; the client sends it after refusing too, when the chat is gone already
                if (chats.containsKey(str(in, "ChatId"))) chats.remove(chat(in, me).id);
                break;
            case "chat": {
                User u = chatUser(in, me);
                Chat chat = chat(in, u);
                if (chat.blocked || chat.status != 2) throw new ApiError(403, chat.blocked ? "聊天已被屏蔽" : "对方还没有接受");
                JsonObject m = new JsonObject();
                m.addProperty("Id", String.valueOf(chat.messages.size() + 1));
                m.addProperty("ChatId", chat.id);
                m.addProperty("From", u.id);
                m.addProperty("Content", str(in, "Content"));
                m.addProperty("HasImage", bool(in, "HasImage"));
                if (str(in, "ImageCdnUrl") != null) m.addProperty("ImageCdnUrl", str(in, "ImageCdnUrl"));
                m.addProperty("SentTime", now);
                chat.messages.add(m);
                chat.readCount.put(u.id, chat.messages.size());
                chat.updated = now;
                r.add("Message", messageJson(m, u));
                break;
            }
            case "open-chat": {
                User u = chatUser(in, me);
                Chat chat = chat(in, u);
                r = chatJson(chat, u);
                JsonArray list = new JsonArray();
                for (JsonObject m : chat.messages) list.add(messageJson(m, u));
                r.add("Messages", list);
                break;
            }
            case "mark-chat": { // ContinuationToken = Id of the last message read; none = all
                User u = chatUser(in, me);
                Chat chat = chat(in, u);
                String upTo = str(in, "ContinuationToken");
                chat.readCount.put(u.id, upTo == null ? chat.messages.size() : Math.min(Integer.parseInt(upTo), chat.messages.size()));
                break;
            }
            case "notify-chat": { // unread messages per secret and chat
                User u = chatUser(in, me);
                Map<String, JsonArray> bySecret = new LinkedHashMap<>();
                for (Chat chat : chats.values()) {
                    if (!u.id.equals(chat.fromId) && !u.id.equals(chat.toId)) continue;
                    int unread = unread(chat, u);
                    if (unread == 0) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("ChatId", chat.id);
                    o.addProperty("NewMessageCount", unread);
                    bySecret.computeIfAbsent(chat.secretId, k -> new JsonArray()).add(o);
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonArray> e : bySecret.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("SecretId", e.getKey());
                    o.add("Chats", e.getValue());
                    list.add(o);
                }
                r.add("Notifications", list);
                break;
            }
            case "block-chat":
                chat(in, me).blocked = true;
                break;
            case "get-chats": { // HttpNetUtil.URL_GET_CHATS: the user's chat-list rows
                User u = chatUser(in, me);
                JsonArray list = new JsonArray();
                for (Chat chat : chats.values()) if (u.id.equals(chat.fromId) || u.id.equals(chat.toId)) list.add(chatRow(chat, u));
                r.add("Chats", list);
                break;
            }
            default:
                throw new ApiError(404, "没有这个接口: " + name);
        }
        return r;
    }

    // ---- feeds

    private JsonObject feed(User me, String type, JsonObject request) {
        String token = str(request, "ContinuationToken");
        long before = blank(token) ? Long.MAX_VALUE : Long.parseLong(token);
        int max = request.has("Max") && request.get("Max").getAsInt() > 0 ? request.get("Max").getAsInt() : 40;
        List<Secret> list = new ArrayList<>();
        for (Secret s : secrets.values()) {
            if (s.seq >= before) continue;
            if (me != null && (me.dismissed.contains(s.id) || me.blocked.contains(s.authorId))) continue;
            if (type.equals("friends") && !inFriends(me, s) || type.equals("explore") && inFriends(me, s)) continue;
            list.add(0, s);
        }
        JsonObject f = new JsonObject();
        JsonArray page = new JsonArray();
        for (int i = 0; i < list.size() && i < max; i++) page.add(secretJson(list.get(i), me));
        f.add("Secrets", page);
        if (list.size() > max) f.addProperty("ContinuationToken", String.valueOf(list.get(max - 1).seq));
        JsonArray promos = new JsonArray();
        if (type.equals("friends") && me != null && before == Long.MAX_VALUE && me.friends.size() < 3 && !me.dismissedPromos.contains("friends-" + me.id)) {
            JsonObject promo = new JsonObject();
            promo.addProperty("Id", "friends-" + me.id);
            promo.addProperty("Position", 0);
            promo.addProperty("Type", "invite");
            promo.add("Arguments", promoArguments(me));
            promos.add(promo);
        }
        f.add("Promos", promos);
        if (type.equals("friends") && me != null && list.isEmpty() && me.friends.isEmpty()) {
            JsonObject overlay = new JsonObject();
            overlay.addProperty("Type", me.contactsUploaded ? "invite" : "connect-contacts");
            overlay.addProperty("RequestDelaySeconds", 0);
            f.add("Overlay", overlay);
        }
        return f;
    }

    private boolean inFriends(User me, Secret s) {
        if (me == null) return false;
        String den = den(me), authorDen = den(users.get(s.authorId));
        return s.authorId.equals(me.id) || me.friends.contains(s.authorId) || s.den && den != null && den.equals(authorDen);
    }

    private JsonObject promoArguments(User me) { // "invite friends", counting toward three friends
        JsonObject a = new JsonObject();
        a.addProperty("ContentId", "friends");
        a.addProperty("Text", "邀请朋友，看看他们的秘密");
        a.addProperty("Count", me.friends.size());
        a.addProperty("CountDenominator", 3);
        a.addProperty("Dismissible", true);
        a.addProperty("Reloadable", true);
        JsonObject action = new JsonObject();
        action.addProperty("ActionId", "invite");
        action.addProperty("ButtonAction", "invite-friends");
        action.addProperty("ButtonText", "邀请朋友");
        JsonArray actions = new JsonArray();
        actions.add(action);
        a.add("Actions", actions);
        return a;
    }

    // ---- JSON of records, as seen by the user `me` (null = logged out)

    private JsonObject secretJson(Secret s, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", s.id);
        if (me != null && me.id.equals(s.authorId)) o.addProperty("ClientId", s.clientId);
        o.addProperty("Message", s.message);
        o.addProperty("DeliveredLabel", label(me, s.authorId));
        o.addProperty("IsLiked", me != null && s.likes.contains(me.id));
        o.addProperty("IsSubscribed", me != null && s.subscribers.contains(me.id));
        o.addProperty("CanComment", me != null);
        o.addProperty("HasImage", s.hasImage);
        o.addProperty("ReadTime", me == null ? 0 : me.readTimes.getOrDefault(s.id, 0L));
        o.addProperty("PollType", s.pollType);
        o.addProperty("LikeCount", s.likes.size());
        JsonArray comments = new JsonArray();
        for (Comment c : s.comments) if (me == null || !me.blocked.contains(c.authorId)) comments.add(commentJson(c, s, me));
        o.add("Comments", comments);
        if (s.imageUrl != null) {
            JsonObject urls = new JsonObject();
            urls.addProperty("default", imageUrl(s));
            o.add("ImageUrls", urls);
        }
        if (s.pollType != 0) {
            JsonArray results = new JsonArray();
            for (String[] option : POLL_OPTIONS) {
                JsonObject opt = new JsonObject();
                opt.addProperty("Id", option[0]);
                opt.addProperty("Text", option[1]);
                JsonObject result = new JsonObject();
                result.add("Option", opt);
                result.addProperty("Count", s.votes.values().stream().filter(option[0]::equals).count());
                results.add(result);
            }
            JsonObject group = new JsonObject();
            group.add("Results", results);
            group.addProperty("DisplayText", s.votes.size() + " 票");
            group.addProperty("UpdateOptimistically", true);
            JsonArray groups = new JsonArray();
            groups.add(group);
            JsonObject poll = new JsonObject();
            poll.add("ResultGroups", groups);
            poll.addProperty("Answered", me != null && s.votes.containsKey(me.id));
            o.add("Poll", poll);
        }
        return o;
    }

    private JsonObject commentJson(Comment c, Secret s, User me) {
        int h = (s.id + "/" + c.authorId).hashCode(); // one anonymous face per commenter and secret
        JsonObject o = new JsonObject();
        o.addProperty("SecretId", s.id);
        o.addProperty("CommentId", c.id);
        o.addProperty("uniqueUserId", Integer.toHexString(h));
        o.addProperty("AvatarSymbolUrl", base + "/img/avatar/" + (h & 7) + ".png");
        o.addProperty("Message", c.message);
        o.addProperty("SentTime", c.time);
        o.addProperty("IsOwner", me != null && me.id.equals(c.authorId));
        o.addProperty("IsAuthor", c.authorId.equals(s.authorId));
        o.addProperty("IsLiked", me != null && c.likes.contains(me.id));
        o.addProperty("AvatarColorR", (h >> 16) & 0xFF);
        o.addProperty("AvatarColorG", (h >> 8) & 0xFF);
        o.addProperty("AvatarColorB", h & 0xFF);
        o.addProperty("LikeCount", c.likes.size());
        o.addProperty("DeliveredLabel", label(me, c.authorId));
        o.addProperty("FloorNumber", c.floor);
        return o;
    }

    private String label(User me, String authorId) {
        if (me != null && me.id.equals(authorId)) return "你";
        return me != null && me.friends.contains(authorId) ? "朋友" : "探索";
    }

    private JsonObject userJson(User u, String sid) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", u.id);
        o.addProperty("Sid", sid);
        o.addProperty("Email", u.email);
        o.addProperty("PhoneNumber", u.phone);
        o.addProperty("DenName", den(u));
        o.addProperty("DenTag", den(u) == null ? null : den(u).split("\\.")[0]);
        o.addProperty("EmailVerified", u.emailVerified);
        o.addProperty("PhoneVerified", u.phoneVerified);
        return o;
    }

    private JsonObject stats(User u) {
        int heartsGiven = 0, heartsReceived = 0, posts = 0, readsReceived = 0, commentsMade = 0, commentsReceived = 0,
                commentHeartsGiven = 0, commentHeartsReceived = 0;
        for (Secret s : secrets.values()) {
            boolean mine = s.authorId.equals(u.id);
            if (s.likes.contains(u.id)) heartsGiven++;
            if (mine) {
                posts++;
                heartsReceived += s.likes.size();
                for (User x : users.values()) if (x != u && x.readTimes.containsKey(s.id)) readsReceived++;
            }
            for (Comment c : s.comments) {
                if (c.authorId.equals(u.id)) {
                    commentsMade++;
                    commentHeartsReceived += c.likes.size();
                } else if (mine) {
                    commentsReceived++;
                }
                if (c.likes.contains(u.id)) commentHeartsGiven++;
            }
        }
        JsonObject o = new JsonObject();
        for (String edges : new String[] {"IncomingEdges", "OutgoingEdges", "SharedEdges", "AllEdges"}) o.addProperty(edges, u.friends.size());
        o.addProperty("HeartsGiven", heartsGiven);
        o.addProperty("HeartsReceived", heartsReceived);
        o.addProperty("PostsCreated", posts);
        o.addProperty("PostsRead", u.readTimes.size());
        o.addProperty("ReadsReceived", readsReceived);
        o.addProperty("CommentsCreated", commentsMade);
        o.addProperty("CommentsReceived", commentsReceived);
        o.addProperty("CommentHeartsGiven", commentHeartsGiven);
        o.addProperty("CommentHeartsReceived", commentHeartsReceived);
        o.addProperty("EmailVerified", u.emailVerified);
        o.addProperty("PhoneVerified", u.phoneVerified);
        return o;
    }

    private JsonObject chatJson(Chat chat, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("ChatId", chat.id);
        o.addProperty("SecretId", chat.secretId);
        o.addProperty("Status", chat.status);
        o.addProperty("IsOwner", u.id.equals(chat.fromId));
        o.addProperty("Blocked", chat.blocked);
        o.addProperty("UpdateTime", chat.updated);
        if (!chat.messages.isEmpty()) o.addProperty("LastMessage", str(chat.messages.get(chat.messages.size() - 1), "Content"));
        o.addProperty("NewMessageCount", unread(chat, u));
        return o;
    }

    /**
     * A chat as u's chat-list row (the fields of the app's ChatInfoListObjDB): the other side's face
     * is the one their comments on the secret show; the photo is the latest image they sent.
     */
    private JsonObject chatRow(Chat chat, User u) {
        boolean owner = u.id.equals(chat.fromId);
        String other = owner ? chat.toId : chat.fromId;
        Secret s = secrets.get(chat.secretId);
        int h = (chat.secretId + "/" + other).hashCode();
        JsonObject o = new JsonObject();
        o.addProperty("chatId", chat.id);
        o.addProperty("secretID", chat.secretId);
        o.addProperty("status", chat.status);
        o.addProperty("owner", owner);
        o.addProperty("updateTime", chat.updated);
        o.addProperty("title", chat.status == 2 ? "聊天中" : owner ? "已发出聊天请求" : "请求和你聊天");
        o.addProperty("titleColor", chat.status == 2 ? "#4CAF50" : owner ? "#9E9E9E" : "#FF9800");
        for (JsonObject m : chat.messages) {
            o.addProperty("lastMessage", str(m, "Content"));
            if (other.equals(str(m, "From")) && str(m, "ImageCdnUrl") != null) o.addProperty("photoCdnUrl", str(m, "ImageCdnUrl"));
        }
        o.addProperty("secretAuthor", s != null && other.equals(s.authorId));
        o.addProperty("avatarColorR", (h >> 16) & 0xFF);
        o.addProperty("avatarColorG", (h >> 8) & 0xFF);
        o.addProperty("avatarColorB", h & 0xFF);
        o.addProperty("avatarSymbolUrl", base + "/img/avatar/" + (h & 7) + ".png");
        if (s != null) {
            o.addProperty("secretMessage", s.message);
            o.addProperty("hasImage", s.hasImage);
            if (s.imageUrl != null) o.addProperty("secretImageUrl", imageUrl(s));
            o.addProperty("poll", s.pollType != 0);
        }
        return o;
    }

    /** The secret's image as an address: an uploaded photo's path under this server. */
    private String imageUrl(Secret s) {
        return s.imageUrl.startsWith("/") ? base + s.imageUrl : s.imageUrl;
    }

    private static JsonObject messageJson(JsonObject m, User u) {
        JsonObject o = m.deepCopy();
        o.addProperty("IsOwner", u.id.equals(str(o, "From")));
        o.remove("From");
        return o;
    }

    private static int unread(Chat chat, User u) {
        int n = 0;
        for (int i = chat.readCount.getOrDefault(u.id, 0); i < chat.messages.size(); i++)
            if (!u.id.equals(str(chat.messages.get(i), "From"))) n++;
        return n;
    }

    // ---- lookups

    private User newUser() {
        User u = new User();
        u.id = String.valueOf(nextId++);
        users.put(u.id, u);
        return u;
    }

    private JsonObject signIn(User u) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, u.id);
        return userJson(u, sid);
    }

    /** Remembers the install id; true when the user had signed in before but never from it. */
    private static boolean newDevice(User u, String installId) {
        boolean unrecognized = !u.devices.isEmpty() && !u.devices.contains(installId);
        u.devices.add(installId);
        return unrecognized;
    }

    /** The user whose e-mail (any case) or phone number (same digits) this is. */
    private User findLogin(String login) {
        if (blank(login)) return null;
        for (User u : users.values())
            if (login.contains("@") ? login.equalsIgnoreCase(u.email) : u.phone != null && digits(login).equals(digits(u.phone))) return u;
        return null;
    }

    private static String den(User u) {
        return u == null || u.email == null ? null : u.email.substring(u.email.indexOf('@') + 1).toLowerCase();
    }

    private static void need(User me) {
        if (me == null) throw new ApiError(401, "请先登录");
    }

    private Secret secret(JsonObject in, String key) {
        Secret s = str(in, key) == null ? null : secrets.get(str(in, key));
        if (s == null) throw new ApiError(404, "没有这条秘密");
        return s;
    }

    private static Comment comment(Secret s, String id) {
        for (Comment c : s.comments) if (c.id.equals(id)) return c;
        throw new ApiError(404, "没有这条评论");
    }

    private User chatUser(JsonObject in, User me) {
        User u = str(in, "UserId") != null ? users.get(str(in, "UserId")) : me;
        if (u == null) throw new ApiError(401, "请先登录");
        return u;
    }

    /** The chat named by ChatId; `u`, when known, must take part in it. */
    private Chat chat(JsonObject in, User u) {
        Chat chat = str(in, "ChatId") == null ? null : chats.get(str(in, "ChatId"));
        if (chat == null) throw new ApiError(404, "没有这个聊天");
        if (u != null && !u.id.equals(chat.fromId) && !u.id.equals(chat.toId)) throw new ApiError(403, "不是这个聊天的成员");
        return chat;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    // ---- images

    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] bytes;
        synchronized (this) {
            bytes = path.startsWith("/img/post/") ? uploads.get(path.substring("/img/post/".length())) : null;
        }
        if (bytes == null && path.startsWith("/img/system_")) { // a colour post's background
            bytes = png(path.hashCode() | 0x404040, 64);
        }
        if (bytes == null && path.endsWith(".png") && (path.startsWith("/img/search/") || path.startsWith("/img/avatar/"))) {
            String key = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            boolean small = key.endsWith("_t") || path.startsWith("/img/avatar/");
            bytes = png(key.replace("_t", "").hashCode() | 0x404040, small ? 16 : 64);
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", bytes);
    }

    /** A square PNG of one colour. */
    static byte[] png(int rgb, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
