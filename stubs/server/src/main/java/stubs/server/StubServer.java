/*
 * StubServer: a stand-in for the app's backend (the server behind ApiCall's base URL, and the QR
 * code generator that MainFragment calls), for tests and the start only; it is not the real
 * backend. It keeps its state in memory, one instance per test or start, and answers the calls of
 * QuickPassApi with the request and reply shapes the app uses (envelope {result, errorInfo, data},
 * HTTP 200 for app errors). It sends no e-mail and no push: the e-mails and the pushes FCM would
 * deliver are kept for tests to read.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StubServer {

    /** An account, keyed by e-mail, with the password hash the app sends. */
    public static class Account {
        public final int userId;
        public final String email;
        public String passwordHash;
        public String firstName;
        public String lastName;
        public int secretNumber;
        /** The push id given at the last login or registration. */
        public String pushId;
        public boolean pushActive = true;
        public boolean vipSplash;
        /** The VIP splash image URL of a user that has one (set by tests, as the backend's staff would). */
        public String vipSplashUrl;
        public boolean showFirstNameOnMainPage = true;
        public boolean showLastNameOnMainPage = true;
        public String image200;
        public String image500;
        public String imageOriginal;
        public final List<Item> items = new ArrayList<>();
        /** Cards "A", "B" and "C", each with an id from the global sequence. */
        public final Map<String, CardInfo> cards = new LinkedHashMap<>();
        public final Set<Long> purchasedThemes = new LinkedHashSet<>();

        Account(int userId, String email) {
            this.userId = userId;
            this.email = email;
        }
    }

    /** One card field; the flags a, b and c put it on cards A, B and C. */
    public static class Item {
        public final long cardDataId;
        public int dataType;
        public boolean a;
        public boolean b;
        public boolean c;
        public String parameter;
        public String value;
        public String value2;
        public String value3;
        public String value4;
        public String value5;
        /** Visibility per card letter; a letter not listed is visible. */
        public final Map<String, Boolean> visible = new HashMap<>();

        Item(long cardDataId) {
            this.cardDataId = cardDataId;
        }

        public boolean isOn(String letter) {
            return letter.equals("A") ? a : letter.equals("B") ? b : c;
        }

        public boolean isVisible(String letter) {
            return visible.getOrDefault(letter, true);
        }

        void read(JsonObject o) {
            dataType = o.get("dataType").getAsInt();
            a = bool(o, "A", false);
            b = bool(o, "B", false);
            c = bool(o, "C", false);
            parameter = str(o, "parameter");
            value = str(o, "value");
            value2 = str(o, "value2");
            value3 = str(o, "value3");
            value4 = str(o, "value4");
            value5 = str(o, "value5");
        }

        Item copy() {
            Item copy = new Item(cardDataId);
            JsonObject o = toJson(null);
            copy.read(o);
            return copy;
        }

        /** The item as the app parses a CardItem; with a letter, its visibility on that card. */
        JsonObject toJson(String letter) {
            JsonObject o = new JsonObject();
            o.addProperty("cardDataId", cardDataId);
            o.addProperty("dataType", dataType);
            o.addProperty("A", a);
            o.addProperty("B", b);
            o.addProperty("C", c);
            o.addProperty("parameter", parameter);
            o.addProperty("value", value);
            o.addProperty("value2", value2);
            o.addProperty("value3", value3);
            o.addProperty("value4", value4);
            o.addProperty("value5", value5);
            o.addProperty("deletable", true);
            if (letter != null) {
                o.addProperty("visible", isVisible(letter));
            }
            return o;
        }
    }

    /** An own card's id, name and title (the app's "job"). */
    public static class CardInfo {
        public final long cardId;
        public String name;
        public String title;

        CardInfo(long cardId) {
            this.cardId = cardId;
        }
    }

    /** One card sent from one user to another: a snapshot of the items listed in the send. */
    public static class Transfer {
        public final long cardId;
        public final int fromUserId;
        public final int toUserId;
        public final String letter;
        public final String cardName;
        public final String title;
        public final List<Item> items;
        public final String date;
        /** The received transfer this one answers, or -1. */
        public final long replyTo;
        /** Set when the recipient has answered this card (myCardSended). */
        public boolean replied;
        public String senderComment;
        public String recipientComment;
        public boolean deletedBySender;
        public boolean deletedByRecipient;

        Transfer(long cardId, int fromUserId, int toUserId, String letter, CardInfo card, List<Item> items,
                 String date, long replyTo) {
            this.cardId = cardId;
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.letter = letter;
            this.cardName = card.name;
            this.title = card.title;
            this.items = items;
            this.date = date;
            this.replyTo = replyTo;
        }
    }

    /** A card sent by e-mail: kept here instead of being mailed. */
    public static class Mail {
        public final String from;
        public final String to;
        public final String vcf;
        public final String date;

        Mail(String from, String to, String vcf, String date) {
            this.from = from;
            this.to = to;
            this.vcf = vcf;
            this.date = date;
        }
    }

    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String errorInfo) {
            super(errorInfo);
        }
    }

    private interface Api {
        JsonElement answer(Account me, JsonObject body) throws Failure;
    }

    private static final List<String> LETTERS = Arrays.asList("A", "B", "C");
    /** The app's data types of the first and the second name of name group 1. */
    private static final int FIRST_NAME_1 = 5;
    private static final int SECOND_NAME_1 = 10;
    private static final Set<String> WITHOUT_TOKEN = Set.of("POST user/login", "POST user/register", "POST user/forgotPassword");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final File assetsDir;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Api> routes = new HashMap<>();
    private final List<JsonObject> catalogue = new ArrayList<>();

    private volatile HttpServer http;
    /** One sequence for card items, cards and transfers, so their ids never collide. */
    private long sequence;
    private int lastUserId;
    private String token;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<Transfer> transfers = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final List<String> forgottenPasswordRequests = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /** Uploaded profile images, by path after "index.php/". */
    private final Map<String, byte[]> images = new HashMap<>();

    /** The app's bundled theme files are read from "src/main/assets" under the working directory. */
    public StubServer() {
        this("src/main/assets");
    }

    public StubServer(String assetsDir) {
        this.assetsDir = new File(assetsDir);
        try (InputStream in = StubServer.class.getResourceAsStream("themes.json")) {
            JsonObject file = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            file.getAsJsonArray("themes").forEach(theme -> catalogue.add(theme.getAsJsonObject()));
        } catch (IOException e) {
            throw new IllegalStateException("theme catalogue", e);
        }
        routes.put("POST user/login", this::login);
        routes.put("GET user/splash", (me, body) -> object("url", me.vipSplashUrl));
        routes.put("POST user/register", this::register);
        routes.put("POST user/forgotPassword", this::forgotPassword);
        routes.put("POST user/newPassword", this::newPassword);
        routes.put("GET user/logout", (me, body) -> {
            sessions.remove(token);
            return new JsonObject();
        });
        routes.put("POST user/data", this::userData);
        routes.put("POST user/setting", (me, body) -> {
            me.vipSplash = bool(body, "vipSplash", me.vipSplash);
            me.pushActive = bool(body, "pushActive", me.pushActive);
            return new JsonObject();
        });
        routes.put("POST user/image", this::saveImage);
        routes.put("POST user/newSecretNumber", (me, body) -> {
            me.secretNumber = newSecretNumber(me.secretNumber);
            return object("secretNumber", me.secretNumber);
        });
        routes.put("POST theme/item", (me, body) -> themeList());
        routes.put("POST theme/purchase", this::purchase);
        routes.put("POST card/setting", this::cardSetting);
        routes.put("POST card/data", this::cardData);
        routes.put("POST card/item", (me, body) -> object("cards", ownCards(me)));
        routes.put("POST card/newData", this::newData);
        routes.put("POST card/editData", this::editData);
        routes.put("POST card/visible", this::visible);
        routes.put("POST card/deleteData", (me, body) -> {
            Set<Long> ids = ids(body.getAsJsonArray("cardDataIdArray"));
            me.items.removeIf(item -> ids.contains(item.cardDataId));
            return new JsonObject();
        });
        routes.put("POST card/send", this::send);
        routes.put("GET card/got", (me, body) -> receivedList(me, -1));
        routes.put("POST card/got", (me, body) -> receivedList(me, body.get("cardId").getAsLong()));
        routes.put("POST card/deleteGot", (me, body) -> {
            transfer(body.get("cardId").getAsLong(), t -> isReceivedBy(me, t)).deletedByRecipient = true;
            return new JsonObject();
        });
        routes.put("POST card/sendedV2", (me, body) -> sentList(me));
        routes.put("POST card/deleteSended", (me, body) -> {
            transfer(body.get("cardId").getAsLong(), t -> isSentBy(me, t)).deletedBySender = true;
            return new JsonObject();
        });
        routes.put("POST card/comment", this::comment);
        routes.put("POST card/email", this::email);
    }

    // ---------------------------------------------------------------- inspection API for tests

    /** Listens on 127.0.0.1 at a free port. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Not synchronized: HttpServer.stop waits for the request being handled, which holds the lock. */
    public void stop() {
        HttpServer server = http;
        if (server != null) {
            server.stop(0);
        }
    }

    /** "http://127.0.0.1:PORT/", the value for the app's sendee.server.url setting. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The account registered with this e-mail, or null. */
    public synchronized Account account(String email) {
        return accounts.get(key(email));
    }

    public synchronized boolean isTokenValid(String sessionToken) {
        return sessions.containsKey(sessionToken);
    }

    /** Cards sent to this user, deleted ones included (see Transfer.deletedByRecipient). */
    public synchronized List<Transfer> received(String email) {
        int id = account(email).userId;
        return transfers.stream().filter(t -> t.toUserId == id).collect(Collectors.toList());
    }

    /** Cards this user sent to other users, deleted ones included (see Transfer.deletedBySender). */
    public synchronized List<Transfer> sent(String email) {
        int id = account(email).userId;
        return transfers.stream().filter(t -> t.fromUserId == id).collect(Collectors.toList());
    }

    /** Every card sent by e-mail, oldest first. */
    public synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The e-mail of every forgotten-password request, oldest first. */
    public synchronized List<String> forgottenPasswordRequests() {
        return new ArrayList<>(forgottenPasswordRequests);
    }

    /** The data of every push FCM would have delivered to this push id, oldest first. */
    public synchronized List<Map<String, String>> pushes(String pushId) {
        return new ArrayList<>(pushes.getOrDefault(pushId, List.of()));
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int index = path.indexOf("/index.php/");
            String rest = index >= 0 ? path.substring(index + "/index.php/".length()) : path.substring(1);
            String route = exchange.getRequestMethod() + " " + rest;
            byte[] in = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST") && path.endsWith("/qr/custom")) {
                reply(exchange, 200, "image/png", qrCode(in));
            } else if (routes.containsKey(route)) {
                token = exchange.getRequestHeaders().getFirst("User-Sessiontoken");
                String json = gson.toJson(call(route, in));
                reply(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("GET") && file(rest) != null) {
                reply(exchange, 200, rest.endsWith(".zip") ? "application/zip" : rest.endsWith(".png") ? "image/png"
                        : rest.endsWith(".jpg") ? "image/jpeg" : "text/plain", file(rest));
            } else {
                reply(exchange, 404, "text/plain", ("no such resource: " + route).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The envelope; app errors are failures with an errorInfo code, sent with HTTP 200. */
    private JsonObject call(String route, byte[] in) {
        JsonObject reply = new JsonObject();
        try {
            String text = new String(in, StandardCharsets.UTF_8).trim();
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Account me = null;
            if (!WITHOUT_TOKEN.contains(route) && (me = sessions.get(token)) == null) {
                throw new Failure("ERROR_INVALID_SESION_TOKEN");
            }
            reply.add("data", routes.get(route).answer(me, body));
            reply.addProperty("result", "success");
        } catch (Failure | RuntimeException e) {
            if (e instanceof RuntimeException) {
                e.printStackTrace();
            }
            reply.addProperty("result", "failure");
            reply.addProperty("errorInfo", e instanceof Failure ? e.getMessage() : "ERROR_INVALID_REQUEST");
            reply.add("data", failureData(route));
        }
        return reply;
    }

    /** The app reads data of these calls before it checks the result, so they get an object. */
    private static JsonElement failureData(String route) {
        switch (route) {
            case "POST user/login":
            case "POST user/register":
            case "POST user/image":
            case "POST card/send":
                return new JsonObject();
            case "POST card/newData":
                return object("cardDataIdArray", new JsonArray());
            default:
                return JsonNull.INSTANCE;
        }
    }

    /** A file this server hands out by URL: a profile image, a theme zip or a theme picture. */
    private byte[] file(String path) {
        if (path.isEmpty()) {
            return new byte[0];
        }
        if (images.containsKey(path)) {
            return images.get(path);
        }
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[0].equals("theme") && parts[1].equals("zip") && parts[2].endsWith(".zip")) {
            JsonObject theme = theme(parts[2].substring(0, parts[2].length() - 4));
            if (theme != null) {
                Map<String, JsonObject> styles = new LinkedHashMap<>();
                theme.getAsJsonObject("styles").keySet().forEach(sub -> styles.put(sub, style(theme, sub)));
                return Media.themeZip(assetsDir, styles);
            }
        }
        if (parts.length == 4 && parts[0].equals("theme") && parts[1].equals("image") && parts[3].endsWith(".png")) {
            JsonObject theme = theme(parts[2]);
            String sub = parts[3].substring(0, parts[3].length() - 4);
            if (theme != null && sub.equals("featured")) {
                sub = theme.getAsJsonObject("styles").keySet().iterator().next();
            }
            if (theme != null && theme.getAsJsonObject("styles").has(sub)) {
                return Media.themePng(style(theme, sub));
            }
        }
        return null;
    }

    private byte[] qrCode(byte[] in) {
        JsonObject body = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject config = body.has("config") ? body.getAsJsonObject("config") : new JsonObject();
        int size = body.has("size") ? body.get("size").getAsInt() : 600;
        try {
            return Media.qrPng(body.get("data").getAsString(), size, Media.color(config, "bodyColor", 0x000000),
                    Media.color(config, "bgColor", 0xFFFFFF));
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- user

    private JsonElement login(Account me, JsonObject body) throws Failure {
        Account account = accounts.get(key(str(body, "email")));
        if (account == null) {
            throw new Failure("ERROR_USER_NOT_FOUND");
        }
        if (!account.passwordHash.equals(str(body, "password"))) {
            throw new Failure("ERROR_WRONG_PASSWORD");
        }
        account.pushId = str(body, "pushId");
        JsonObject data = session(account);
        data.addProperty("showFirstNameOnMainPage", account.showFirstNameOnMainPage);
        data.addProperty("showLastNameOnMainPage", account.showLastNameOnMainPage);
        if (account.image500 != null) {
            data.add("image", images(account));
        }
        return data;
    }

    private JsonElement register(Account me, JsonObject body) throws Failure {
        String email = str(body, "email");
        String password = str(body, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Failure("ERROR_INVALID_REQUEST");
        }
        if (accounts.containsKey(key(email))) {
            throw new Failure("ERROR_REGISTRATION_EXIST");
        }
        Account account = new Account(++lastUserId, email.trim());
        account.passwordHash = password;
        account.pushId = str(body, "pushId");
        account.secretNumber = newSecretNumber(0);
        for (String letter : LETTERS) {
            account.cards.put(letter, new CardInfo(++sequence));
        }
        accounts.put(key(email), account);
        return session(account);
    }

    /** A new session token and the account's fields that login and registration share. */
    private JsonObject session(Account account) {
        String sessionToken = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionToken, account);
        JsonObject data = new JsonObject();
        data.addProperty("userId", account.userId);
        data.addProperty("sessionToken", sessionToken);
        data.addProperty("firstName", account.firstName);
        data.addProperty("lastName", account.lastName);
        data.addProperty("secretNumber", account.secretNumber);
        data.addProperty("pushActive", account.pushActive);
        data.addProperty("themeId", 0);
        data.addProperty("vipSplash", account.vipSplash);
        data.addProperty("vipSplashImageUrl", account.vipSplashUrl);
        data.addProperty("themeVariation", 0);
        return data;
    }

    private JsonElement forgotPassword(Account me, JsonObject body) throws Failure {
        String email = str(body, "email");
        forgottenPasswordRequests.add(email);
        if (!accounts.containsKey(key(email))) {
            throw new Failure("ERROR_USER_NOT_FOUND");
        }
        return new JsonObject();
    }

    private JsonElement newPassword(Account me, JsonObject body) throws Failure {
        String newHash = str(body, "newPassword");
        if (!me.passwordHash.equals(str(body, "oldPassword"))) {
            throw new Failure("ERROR_WRONG_PASSWORD");
        }
        if (newHash == null || newHash.isEmpty()) {
            throw new Failure("ERROR_INVALID_REQUEST");
        }
        me.passwordHash = newHash;
        return new JsonObject();
    }

    /** The public data of the user behind a scanned QR code: its id and current secret number. */
    private JsonElement userData(Account me, JsonObject body) throws Failure {
        Account user = byId(body.get("userId").getAsLong());
        if (user == null || user.secretNumber != body.get("secretNumber").getAsLong()) {
            throw new Failure("ERROR_OUTDATED_DATA");
        }
        JsonObject data = new JsonObject();
        data.addProperty("userId", user.userId);
        data.addProperty("firstName", user.firstName);
        data.addProperty("lastName", user.lastName);
        data.add("image", images(user));
        return data;
    }

    private JsonElement saveImage(Account me, JsonObject body) throws Failure {
        byte[] jpeg;
        BufferedImage image;
        try {
            jpeg = Base64.getMimeDecoder().decode(str(body, "image"));
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException | RuntimeException e) {
            image = null;
            jpeg = null;
        }
        if (image == null) {
            throw new Failure("ERROR_INVALID_IMAGE");
        }
        String folder = "image/" + me.userId + "/" + (++sequence) + "/";
        images.put(folder + "200.jpg", Media.scaledJpeg(image, 200));
        images.put(folder + "500.jpg", Media.scaledJpeg(image, 500));
        images.put(folder + "original.jpg", jpeg);
        me.image200 = baseUrl() + "index.php/" + folder + "200.jpg";
        me.image500 = baseUrl() + "index.php/" + folder + "500.jpg";
        me.imageOriginal = baseUrl() + "index.php/" + folder + "original.jpg";
        return object("image", images(me));
    }

    private int newSecretNumber(int old) {
        int number;
        do {
            number = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        } while (number == old);
        return number;
    }

    // ---------------------------------------------------------------- themes

    private JsonArray themeList() {
        JsonArray list = new JsonArray();
        for (JsonObject theme : catalogue) {
            String id = theme.get("themeId").getAsString();
            Set<String> subs = theme.getAsJsonObject("styles").keySet();
            JsonObject o = new JsonObject();
            for (String key : List.of("themeId", "name", "inAppAndroid", "description", "purchased")) {
                o.add(key, theme.get(key));
            }
            JsonObject image = object("featured", baseUrl() + "index.php/theme/image/" + id + "/featured.png");
            JsonArray screenshots = new JsonArray();
            subs.forEach(sub -> screenshots.add(baseUrl() + "index.php/theme/image/" + id + "/" + sub + ".png"));
            image.add("screenshot", screenshots);
            o.add("image", image);
            o.addProperty("url", baseUrl() + "index.php/theme/zip/" + id + ".zip");
            o.addProperty("darkTheme", subs.contains("dark"));
            o.addProperty("lightTheme", subs.contains("light"));
            list.add(o);
        }
        return list;
    }

    private JsonElement purchase(Account me, JsonObject body) throws Failure {
        for (JsonElement id : body.getAsJsonArray("themeId")) {
            if (theme(id.getAsString()) == null) {
                throw new Failure("ERROR_NOT_FOUND");
            }
            me.purchasedThemes.add(id.getAsLong());
        }
        return new JsonObject();
    }

    private JsonObject theme(String id) {
        return catalogue.stream().filter(t -> t.get("themeId").getAsString().equals(id)).findFirst().orElse(null);
    }

    /** A sub-theme's style_describer.txt: the bundled one with the theme's own colours written in. */
    private JsonObject style(JsonObject theme, String sub) {
        JsonObject style = Media.bundledStyle(assetsDir);
        theme.getAsJsonObject("styles").getAsJsonObject(sub).entrySet().forEach(e -> style.add(e.getKey(), e.getValue()));
        return style;
    }

    // ---------------------------------------------------------------- own cards

    private JsonElement cardSetting(Account me, JsonObject body) throws Failure {
        for (JsonElement element : body.getAsJsonArray("cardData")) {
            JsonObject o = element.getAsJsonObject();
            CardInfo card = me.cards.get(letter(me, o.get("cardId").getAsLong()));
            card.name = str(o, "name");
            card.title = str(o, "title");
        }
        return new JsonObject();
    }

    private JsonElement cardData(Account me, JsonObject body) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", me.userId);
        data.addProperty("firstName", me.firstName);
        data.addProperty("lastName", me.lastName);
        if (me.image500 != null) {
            data.add("image", images(me));
        }
        JsonArray items = new JsonArray();
        me.items.forEach(item -> items.add(item.toJson(null)));
        data.add("cardData", items);
        return data;
    }

    /** Cards A, B and C; a card is there when it holds an item or has a name. */
    private JsonObject ownCards(Account me) {
        JsonObject cards = new JsonObject();
        cards.addProperty("userId", me.userId);
        cards.addProperty("userName", fullName(me));
        for (String letter : LETTERS) {
            CardInfo info = me.cards.get(letter);
            JsonArray items = new JsonArray();
            me.items.stream().filter(item -> item.isOn(letter)).forEach(item -> items.add(item.toJson(letter)));
            if (items.size() > 0 || info.name != null) {
                JsonObject card = new JsonObject();
                card.addProperty("cardId", info.cardId);
                card.addProperty("cardName", info.name);
                card.addProperty("title", info.title);
                card.addProperty("letter", letter);
                card.addProperty("ownCard", true);
                card.addProperty("userId", me.userId);
                card.add("cardDataItem", items);
                cards.add(letter, card);
            }
        }
        return cards;
    }

    private JsonElement newData(Account me, JsonObject body) {
        JsonArray ids = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("newData")) {
            Item item = new Item(++sequence);
            item.read(element.getAsJsonObject());
            me.items.add(item);
            ids.add(item.cardDataId);
        }
        return object("cardDataIdArray", ids);
    }

    /**
     * Updates the listed items by id (their per-card visibility stays) and the user's name fields.
     * The first names an account gets also become its group-1 name items on cards A, B and C,
     * which the app never creates itself.
     */
    private JsonElement editData(Account me, JsonObject body) {
        for (JsonElement element : body.getAsJsonArray("cardData")) {
            JsonObject o = element.getAsJsonObject();
            long id = o.get("cardDataId").getAsLong();
            me.items.stream().filter(item -> item.cardDataId == id).forEach(item -> item.read(o));
        }
        me.firstName = str(body, "firstName");
        me.lastName = str(body, "lastName");
        boolean named = !(me.firstName == null || me.firstName.isEmpty()) || !(me.lastName == null || me.lastName.isEmpty());
        if (named && me.items.stream().noneMatch(item -> item.dataType == FIRST_NAME_1 || item.dataType == SECOND_NAME_1)) {
            me.items.add(nameItem(FIRST_NAME_1, me.firstName));
            me.items.add(nameItem(SECOND_NAME_1, me.lastName));
        }
        me.showFirstNameOnMainPage = bool(body, "showFirstNameOnMainPage", me.showFirstNameOnMainPage);
        me.showLastNameOnMainPage = bool(body, "showLastNameOnMainPage", me.showLastNameOnMainPage);
        return new JsonObject();
    }

    /** A group-1 name item on cards A, B and C. */
    private Item nameItem(int dataType, String value) {
        Item item = new Item(++sequence);
        item.dataType = dataType;
        item.a = true;
        item.b = true;
        item.c = true;
        item.value = value;
        return item;
    }

    private JsonElement visible(Account me, JsonObject body) throws Failure {
        if (body.has("cardName")) {
            for (JsonElement element : body.getAsJsonArray("cardName")) {
                JsonObject o = element.getAsJsonObject();
                me.cards.get(letter(me, o.get("cardId").getAsLong())).name = str(o, "name");
            }
        }
        JsonObject dataList = body.has("dataList") ? body.getAsJsonObject("dataList") : new JsonObject();
        for (String letter : dataList.keySet()) {
            for (JsonElement element : dataList.getAsJsonArray(letter)) {
                JsonObject o = element.getAsJsonObject();
                long id = o.get("cardDataId").getAsLong();
                me.items.stream().filter(item -> item.cardDataId == id)
                        .forEach(item -> item.visible.put(letter, o.get("visible").getAsBoolean()));
            }
        }
        return object("success", true);
    }

    /** The letter of the user's own card with this id. */
    private static String letter(Account me, long cardId) throws Failure {
        for (Map.Entry<String, CardInfo> card : me.cards.entrySet()) {
            if (card.getValue().cardId == cardId) {
                return card.getKey();
            }
        }
        throw new Failure("ERROR_NOT_FOUND");
    }

    // ---------------------------------------------------------------- sending and receiving

    private JsonElement send(Account me, JsonObject body) throws Failure {
        Account to = byId(body.get("userId").getAsLong());
        if (to == null) {
            throw new Failure("ERROR_OUTDATED_DATA");
        }
        String letter = letter(me, body.get("cardId").getAsLong());
        Transfer answered = null;
        long replyTo = body.has("cardIdReplyFrom") ? body.get("cardIdReplyFrom").getAsLong() : -1;
        if (replyTo != -1) {
            answered = transfer(replyTo, t -> isReceivedBy(me, t));
        }
        Set<Long> ids = body.has("cardData") ? ids(body.getAsJsonArray("cardData")) : Set.of();
        List<Item> snapshot = new ArrayList<>();
        me.items.stream().filter(item -> ids.contains(item.cardDataId)).forEach(item -> snapshot.add(item.copy()));
        Transfer transfer = new Transfer(++sequence, me.userId, to.userId, letter, me.cards.get(letter), snapshot,
                now(), replyTo);
        transfers.add(transfer);
        if (answered != null) {
            answered.replied = true;
        }
        if (to.pushId != null && to.pushActive) {
            Map<String, String> push = new LinkedHashMap<>();
            push.put("userId", String.valueOf(me.userId));
            push.put("firstName", me.firstName);
            push.put("lastName", me.lastName);
            push.put("isResponseCard", String.valueOf(replyTo != -1));
            push.put("cardId", String.valueOf(transfer.cardId));
            push.put("type", "card_received");
            push.put("test", "false");
            push.put("image", gson.toJson(images(me)));
            push.values().removeIf(java.util.Objects::isNull);
            pushes.computeIfAbsent(to.pushId, k -> new ArrayList<>()).add(push);
        }
        return object("cardId", transfer.cardId);
    }

    /** The cards sent to me, one entry per sender; with a cardId, only that card. */
    private JsonArray receivedList(Account me, long cardId) {
        Map<Integer, JsonObject> entries = new LinkedHashMap<>();
        for (Transfer t : transfers) {
            if (isReceivedBy(me, t) && (cardId == -1 || t.cardId == cardId)) {
                JsonObject card = transferCard(t, t.fromUserId, t.recipientComment);
                card.addProperty("myCardSended", t.replied);
                card.addProperty("cardReceived", true);
                entry(entries, t.fromUserId, t.date).getAsJsonArray("cardItem").add(card);
            }
        }
        JsonArray list = new JsonArray();
        entries.values().forEach(list::add);
        return list;
    }

    /** The cards I sent, one entry per recipient, then one entry per e-mail send. */
    private JsonArray sentList(Account me) {
        Map<Integer, JsonObject> entries = new LinkedHashMap<>();
        for (Transfer t : transfers) {
            if (isSentBy(me, t)) {
                JsonObject card = transferCard(t, t.toUserId, t.senderComment);
                card.addProperty("myCardSended", true);
                entry(entries, t.toUserId, t.date).getAsJsonArray("cardItem").add(card);
            }
        }
        JsonArray list = new JsonArray();
        entries.values().forEach(list::add);
        for (Mail mail : outbox) {
            if (mail.from.equals(me.email)) {
                JsonObject entry = object("type", "email");
                entry.addProperty("email", mail.to);
                entry.addProperty("date", mail.date);
                list.add(entry);
            }
        }
        return list;
    }

    /** The entry of one other user in a received or sent list, made on first use. */
    private JsonObject entry(Map<Integer, JsonObject> entries, int userId, String date) {
        JsonObject entry = entries.computeIfAbsent(userId, id -> {
            Account user = byId(id);
            JsonObject o = new JsonObject();
            o.addProperty("userId", id);
            o.addProperty("firstName", user.firstName);
            o.addProperty("lastName", user.lastName);
            o.add("image", images(user));
            o.addProperty("type", "data");
            o.add("cardItem", new JsonArray());
            return o;
        });
        entry.addProperty("date", date);
        return entry;
    }

    private JsonObject transferCard(Transfer t, int otherUserId, String comment) {
        JsonObject card = new JsonObject();
        card.addProperty("cardId", t.cardId);
        card.addProperty("cardName", t.cardName);
        card.addProperty("title", t.title);
        card.addProperty("letter", t.letter);
        card.addProperty("userId", otherUserId);
        card.addProperty("dateCreated", t.date);
        card.addProperty("type", "data");
        card.addProperty("comment", comment);
        JsonArray items = new JsonArray();
        t.items.forEach(item -> items.add(item.toJson(null)));
        card.add("cardDataItem", items);
        return card;
    }

    /** A card in my received list: sent to me and not deleted by me. */
    private static boolean isReceivedBy(Account me, Transfer t) {
        return t.toUserId == me.userId && !t.deletedByRecipient;
    }

    /** A card in my sent list: sent by me and not deleted by me. */
    private static boolean isSentBy(Account me, Transfer t) {
        return t.fromUserId == me.userId && !t.deletedBySender;
    }

    private Transfer transfer(long cardId, Predicate<Transfer> mine) throws Failure {
        for (Transfer t : transfers) {
            if (t.cardId == cardId && mine.test(t)) {
                return t;
            }
        }
        throw new Failure("ERROR_NOT_FOUND");
    }

    private JsonElement comment(Account me, JsonObject body) throws Failure {
        Transfer t = transfer(body.get("cardId").getAsLong(), x -> isReceivedBy(me, x) || isSentBy(me, x));
        if (t.toUserId == me.userId) {
            t.recipientComment = str(body, "comment");
        } else {
            t.senderComment = str(body, "comment");
        }
        return new JsonObject();
    }

    private JsonElement email(Account me, JsonObject body) throws Failure {
        String to = str(body, "email");
        if (to == null || to.trim().isEmpty()) {
            throw new Failure("ERROR_INVALID_REQUEST");
        }
        outbox.add(new Mail(me.email, to.trim(), str(body, "vcf"), now()));
        return new JsonObject();
    }

    // ---------------------------------------------------------------- helpers

    private Account byId(long userId) {
        return accounts.values().stream().filter(a -> a.userId == userId).findFirst().orElse(null);
    }

    /** The profile image URLs as the app's Images object; the keys are absent while there is none. */
    private static JsonObject images(Account account) {
        JsonObject o = new JsonObject();
        o.addProperty("200", account.image200);
        o.addProperty("500", account.image500);
        o.addProperty("original", account.imageOriginal);
        return o;
    }

    private static String fullName(Account account) {
        return ((account.firstName == null ? "" : account.firstName) + " "
                + (account.lastName == null ? "" : account.lastName)).trim();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    private static String now() {
        return DATE.format(Instant.now());
    }

    private static Set<Long> ids(JsonArray array) {
        Set<Long> ids = new HashSet<>();
        array.forEach(id -> ids.add(id.getAsLong()));
        return ids;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else {
            o.addProperty(key, (String) value);
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : fallback;
    }
}
