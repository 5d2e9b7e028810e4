// Stand-in for the refund service at ApiClient.BASE_URL and for the image host of WeChatFragment,
// neither of which can be had here: a small working server, in memory, on a free loopback port.
// get() starts it once per process and points the app at it through the system properties
// pridevik.baseUrl and pridevik.imageHost. The public methods below the endpoints play the shop and
// the operator: they add declarations, receipts and past trips, and post operator messages.
package refund;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RefundServer implements HttpHandler {
    private static final String API = "/v2api/";
    private static final String FILES = "/files/";
    private static final String[] COUNTRIES = {"Germany", "France", "Italy", "Spain", "Ukraine"};
    private static RefundServer instance;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> socialLogins = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;
    private volatile boolean down;

    /**
     * A user's account and everything the service keeps for it, in the JSON the API answers with.
     */
    public static class User {
        public final int id;
        public final String email;
        public final String password;
        public String phone;
        public String promoCode;
        public boolean loggedInBefore;
        public final JsonObject trip = new JsonObject();
        public final JsonArray history = new JsonArray();
        public final JsonArray cards = new JsonArray();
        public final Map<String, JsonObject> wallets = new LinkedHashMap<>();
        public final JsonArray declarations = new JsonArray();
        public final JsonArray receipts = new JsonArray();
        public final JsonArray epistles = new JsonArray();
        public final String threadId = UUID.randomUUID().toString();

        User(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    private RefundServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public static synchronized RefundServer get() throws IOException {
        if (instance == null) {
            instance = new RefundServer();
            System.setProperty("pridevik.baseUrl", instance.url());
            System.setProperty("pridevik.imageHost", instance.url());
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (down) {
            // a server that is down drops the connection unanswered
            exchange.close();
            return;
        }
        byte[] answer;
        int code = 200;
        synchronized (this) {
            Request request = new Request(exchange);
            if (request.path.startsWith(FILES)) {
                answer = tokens.containsKey(request.header("access-token")) ? files.get(request.path) : null;
                code = answer == null ? 404 : 200;
            } else {
                answer = answer(request).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        }
        exchange.sendResponseHeaders(code, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        }
        exchange.close();
    }

    private JsonObject answer(Request r) {
        String route = r.method + " " + r.path.substring(API.length());
        switch (route) {
            case "POST registration":
                return register(r);
            case "POST login":
                return login(r);
            case "POST social_login":
                return socialLogin(r);
            case "POST forgot_password_request":
                return findUser(r.field("email")) == null ? error("No account has this email") : ok(null);
        }
        User user = tokens.get(r.header("access-token"));
        if (user == null) {
            return error(2, "Your session has expired");
        }
        switch (route) {
            case "POST logout":
                tokens.remove(r.header("access-token"));
                return ok(null);
            case "GET profile/view":
                JsonObject profile = new JsonObject();
                profile.addProperty("email", user.email);
                profile.addProperty("phone", user.phone);
                return ok(profile);
            case "GET trip/current":
                return ok(user.trip);
            case "GET trip/history":
                return ok(user.history);
            case "PUT trip/edit":
                return editTrip(user, r);
            case "GET trip/countries":
                JsonArray countries = new JsonArray();
                for (int i = 0; i < COUNTRIES.length; i++) {
                    JsonObject country = new JsonObject();
                    country.addProperty("id", i + 1);
                    country.addProperty("name", COUNTRIES[i]);
                    countries.add(country);
                }
                return ok(countries);
            case "GET receipt/list":
                return ok(ofTrip(user.receipts, r.query("trip")));
            case "GET declaration/list":
                return ok(ofTrip(user.declarations, r.query("trip")));
            case "GET wallet/load":
                return ok(ofTrip(user.declarations, r.query("activeTrip")));
            case "PUT wallet/to_pay":
                return toPay(user, gson.fromJson(r.text(), JsonObject.class).getAsJsonArray("declarations"));
            case "GET card/list":
                return ok(user.cards);
            case "POST card/add":
                return addCard(user, r);
            case "PUT card/edit":
                return editCard(user, r);
            case "DELETE card/delete":
                JsonObject card = find(user.cards, "id", r.query("id"));
                if (card == null) {
                    return error("Unknown card");
                }
                user.cards.remove(card);
                return ok(null);
            case "GET wallet/payment_service":
                return ok(gson.toJsonTree(user.wallets.values()));
            case "POST wallet/payment_service":
                return addWallet(user, r);
            case "GET community/load":
            case "PUT community/send":
                return chat(user, r);
        }
        if (route.startsWith("PATCH wallet/payment_service/") || route.startsWith("DELETE wallet/payment_service/")) {
            String type = decode(route.substring(route.lastIndexOf('/') + 1));
            JsonObject wallet = user.wallets.get(type);
            if (wallet == null) {
                return error("No " + type + " wallet");
            }
            if (r.method.equals("DELETE")) {
                user.wallets.remove(type);
            } else {
                wallet.addProperty("is_default", "1".equals(r.field("is_default")));
            }
            return ok(null);
        }
        return error("Unknown request " + route);
    }

    private JsonObject register(Request r) {
        String email = r.field("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("Invalid email");
        }
        if (r.field("password") == null || r.field("password").length() < 4) {
            return error("The password is too short");
        }
        if (findUser(email) != null) {
            return error("This email is already registered");
        }
        User user = addUser(email, r.field("password"));
        user.phone = r.field("phone");
        user.promoCode = r.field("promo_code");
        return ok(null);
    }

    private JsonObject login(Request r) {
        User user = findUser(r.field("email"));
        if (user == null || !user.password.equals(r.field("password"))) {
            return error("Wrong email or password");
        }
        return session(user);
    }

    private JsonObject socialLogin(Request r) {
        String type = r.field("social-type");
        String token = r.field("social-token");
        if (!("1".equals(type) || "2".equals(type)) || token == null || token.isEmpty()) {
            return error("Unknown social login");
        }
        User user = socialLogins.get(type + ":" + token);
        if (user == null) {
            user = addUser("", null);
            socialLogins.put(type + ":" + token, user);
        }
        return session(user);
    }

    private JsonObject session(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject data = new JsonObject();
        data.addProperty("access-token", token);
        data.addProperty("current_trip_id", user.trip.get("id").getAsInt());
        data.addProperty("has_passport", false);
        data.addProperty("first_login", user.loggedInBefore ? 0 : 1);
        user.loggedInBefore = true;
        return ok(data);
    }

    private JsonObject editTrip(User user, Request r) {
        long start;
        long end;
        int departure;
        int destination;
        try {
            start = Long.parseLong(r.field("date_start"));
            end = Long.parseLong(r.field("date_end"));
            departure = Integer.parseInt(r.field("departure_country"));
            destination = Integer.parseInt(r.field("destination_country"));
        } catch (NumberFormatException e) {
            return error("Invalid trip");
        }
        if (start - end > 86000) {
            return error("The trip can't start after it ends");
        }
        if (departure < 0 || departure > COUNTRIES.length || destination < 0 || destination > COUNTRIES.length) {
            return error("Unknown country");
        }
        user.trip.addProperty("date_start", start);
        user.trip.addProperty("date_end", end);
        user.trip.addProperty("departure_country", departure);
        user.trip.addProperty("destination_country", destination);
        user.trip.addProperty("flight_number", r.field("flight_number"));
        user.trip.addProperty("city", r.field("city"));
        return ok(null);
    }

    private JsonObject addCard(User user, Request r) {
        String number = r.field("number");
        if (number == null || !number.matches("\\d{15,19}")) {
            return error("Invalid card number");
        }
        if (find(user.cards, "number", number) != null) {
            return error("The card already exists");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId++);
        user.cards.add(card);
        setCard(user, card, r);
        return ok(null);
    }

    private JsonObject editCard(User user, Request r) {
        JsonObject card = find(user.cards, "id", r.field("id"));
        if (card == null) {
            return error("Unknown card");
        }
        setCard(user, card, r);
        return ok(null);
    }

    /**
     * Sets the fields the request sends; a card made default is the only default one.
     */
    private void setCard(User user, JsonObject card, Request r) {
        for (String field : new String[]{"name", "number", "expire_month", "expire_year", "currency"}) {
            if (r.field(field) != null) {
                card.addProperty(field, r.field(field));
            }
        }
        boolean isDefault = "1".equals(r.field("is_default")) || "true".equals(r.field("is_default"));
        if (isDefault) {
            for (JsonElement other : user.cards) {
                other.getAsJsonObject().addProperty("is_default", false);
            }
        }
        card.addProperty("is_default", isDefault);
    }

    private JsonObject addWallet(User user, Request r) {
        String type = decode(r.field("service_type"));
        byte[] file = r.parts.get("payment_code");
        if (user.wallets.containsKey(type)) {
            return error("The " + type + " wallet already exists");
        }
        if (file == null || file.length == 0) {
            return error("The payment code is missing");
        }
        int id = nextId++;
        files.put(FILES + id, file);
        JsonObject wallet = new JsonObject();
        wallet.addProperty("id", String.valueOf(id));
        wallet.addProperty("service_type", type);
        wallet.addProperty("is_default", "1".equals(r.field("is_default")));
        JsonArray urls = new JsonArray();
        urls.add(FILES + id);
        wallet.add("files", urls);
        user.wallets.put(type, wallet);
        return ok(null);
    }

    /**
     * Pays the declarations to a card of the user (its id in Base64) or to a wallet of the user.
     */
    private JsonObject toPay(User user, JsonArray requests) {
        float sum = 0;
        List<JsonObject> paid = new ArrayList<>();
        for (JsonElement element : requests) {
            JsonObject request = element.getAsJsonObject();
            JsonObject declaration = find(user.declarations, "declaration_id", request.get("declaration_id").getAsString());
            if (declaration == null || declaration.get("is_paid").getAsBoolean()) {
                return error("The declaration can't be paid");
            }
            boolean toCard = request.has("card_id")
                    && find(user.cards, "id", new String(Base64.getMimeDecoder().decode(request.get("card_id").getAsString()))) != null;
            boolean toWallet = request.has("wechat_id")
                    && find(gson.toJsonTree(user.wallets.values()).getAsJsonArray(), "id", request.get("wechat_id").getAsString()) != null;
            if (!toCard && !toWallet) {
                return error("No card or wallet to pay to");
            }
            paid.add(declaration);
            sum += declaration.getAsJsonObject("vat_data").get("client_refund_value").getAsFloat();
        }
        if (paid.isEmpty()) {
            return error("No declaration to pay");
        }
        for (JsonObject declaration : paid) {
            declaration.addProperty("is_paid", true);
        }
        JsonObject charge = new JsonObject();
        charge.addProperty("points_charged", String.valueOf(sum));
        charge.addProperty("update_timestamp", System.currentTimeMillis());
        JsonArray data = new JsonArray();
        data.add(charge);
        return ok(data);
    }

    /**
     * One thread a user. A request names it by id, or by nothing to learn it.
     */
    private JsonObject chat(User user, Request r) {
        JsonObject sent = r.method.equals("PUT") ? gson.fromJson(r.text(), JsonObject.class) : null;
        String thread = sent != null ? sent.get("activeThread").getAsString() : r.query("activeThread");
        if (thread != null && !thread.isEmpty() && !thread.equals(user.threadId)) {
            return error("Unknown thread");
        }
        if (sent != null) {
            if (!sent.has("epistle") || sent.get("epistle").getAsString().trim().isEmpty()) {
                return error("The message is empty");
            }
            addEpistle(user, sent.get("epistle").getAsString(), String.valueOf(user.id), user.email, true);
        }
        JsonObject threadJson = new JsonObject();
        threadJson.addProperty("id", user.threadId);
        threadJson.add("epistles", user.epistles);
        JsonArray threads = new JsonArray();
        threads.add(threadJson);
        JsonObject data = new JsonObject();
        data.add("threads", threads);
        return ok(data);
    }

    private void addEpistle(User user, String base64, String clientId, String clientName, boolean owner) {
        JsonObject client = new JsonObject();
        client.addProperty("id", clientId);
        client.addProperty("client_name", clientName);
        client.addProperty("is_owner", owner);
        JsonObject created = new JsonObject();
        created.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000").format(new Date()));
        JsonObject epistle = new JsonObject();
        epistle.addProperty("id", String.valueOf(nextId++));
        epistle.addProperty("epistle", base64);
        epistle.add("client", client);
        epistle.add("created", created);
        user.epistles.add(epistle);
    }

    // ------------------------------------------------------------ the shop, the operator and the accounts

    /**
     * An account with a current trip of a week from now, to countries not yet chosen.
     */
    public synchronized User addUser(String email, String password) {
        User user = new User(nextId++, email, password);
        long now = System.currentTimeMillis() / 1000;
        user.trip.addProperty("id", String.valueOf(nextId++));
        user.trip.addProperty("date_start", now);
        user.trip.addProperty("date_end", now + 7 * 86400);
        user.trip.addProperty("departure_country", 0);
        user.trip.addProperty("destination_country", 0);
        user.trip.addProperty("flight_number", "");
        user.trip.addProperty("city", "");
        users.add(user);
        return user;
    }

    public synchronized User findUser(String email) {
        for (User user : users) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    public synchronized void addPastTrip(User user, long start, long end, int departure, int destination, String city, String flight) {
        JsonObject trip = new JsonObject();
        trip.addProperty("id", String.valueOf(nextId++));
        trip.addProperty("date_start", start);
        trip.addProperty("date_end", end);
        trip.addProperty("departure_country", departure);
        trip.addProperty("destination_country", destination);
        trip.addProperty("city", city);
        trip.addProperty("flight_number", flight);
        user.history.add(trip);
    }

    /**
     * A declaration of the user's current trip, not yet paid.
     */
    public synchronized int addDeclaration(User user, float refund) {
        JsonObject vat = new JsonObject();
        vat.addProperty("client_refund_value", refund);
        JsonObject declaration = new JsonObject();
        declaration.addProperty("declaration_id", nextId);
        declaration.addProperty("trip", user.trip.get("id").getAsString());
        declaration.add("vat_data", vat);
        declaration.addProperty("is_paid", false);
        user.declarations.add(declaration);
        return nextId++;
    }

    public synchronized void addReceipt(User user, String shop, float amount) {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("id", nextId++);
        receipt.addProperty("trip", user.trip.get("id").getAsString());
        receipt.addProperty("shop", shop);
        receipt.addProperty("amount", amount);
        user.receipts.add(receipt);
    }

    public synchronized void postOperatorMessage(User user, String text) {
        addEpistle(user, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), "operator", "Operator", false);
    }

    public synchronized boolean hasSession(String token) {
        return tokens.containsKey(token);
    }

    /**
     * Takes the server down (every connection dropped) or brings it back.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    public synchronized byte[] file(String url) {
        return files.get(url);
    }

    // ------------------------------------------------------------ helpers

    private static JsonArray ofTrip(JsonArray items, String trip) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("trip").getAsString().equals(trip)) {
                result.add(item);
            }
        }
        return result;
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(field).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String decode(String base64) {
        return base64 == null ? null : new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String message) {
        return error(1, message);
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("error", error);
        return answer;
    }

    /**
     * A request with its query, its form or multipart fields, and its body.
     */
    private static class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, byte[]> parts = new HashMap<>();
        final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                for (Map.Entry<String, String> field : parseForm(text()).entrySet()) {
                    parts.put(field.getKey(), field.getValue().getBytes(StandardCharsets.UTF_8));
                }
            } else if (type.startsWith("multipart/form-data")) {
                // ISO-8859-1 maps each byte to one char, so file bytes survive the split.
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
                    int headersEnd = part.indexOf("\r\n\r\n");
                    int nameStart = part.indexOf("name=\"");
                    if (headersEnd < 0 || nameStart < 0) {
                        continue;
                    }
                    String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
                    String content = part.substring(headersEnd + 4, part.length() - 2);
                    parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String query(String name) {
            return query.get(name);
        }

        String field(String name) {
            byte[] value = parts.get(name);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        private static Map<String, String> parseForm(String form) throws IOException {
            Map<String, String> fields = new HashMap<>();
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            return fields;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
