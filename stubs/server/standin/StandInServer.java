/*
 * Stand-in for the app's cloud REST API (base .../v1/) and for a tower's own /setting endpoint,
 * which cannot be had here. HTTP on 127.0.0.1 with the JDK's HttpServer. State lives in memory,
 * starting from stubs/server/data.json; every customers/, devices, cpus and settings route needs
 * a bearer token from users/token and works on that customer's own records only.
 * Run on its own: java standin.StandInServer [apiPort] [towerPort]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final Path DATA = Paths.get("stubs", "server", "data.json");
    private static final List<String> PROFILE_FIELDS = Arrays.asList("first_name", "last_name", "telephone", "country",
            "city", "zip", "address", "start_time", "end_time", "credit_card_number", "expire", "cvv");
    private static final List<String> REQUIRED_PROFILE_FIELDS = Arrays.asList("first_name", "last_name", "telephone",
            "country", "city", "zip", "address");
    private static final Pattern ID_ROUTE = Pattern.compile("(devices|cpus)/(\\d+)(/info|/set)?");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer api;
    private final HttpServer tower;
    private JsonObject data;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> towerTokensHandedOut = new HashSet<>();
    private int nextId;
    private int passwordChanges;
    private final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();

    /** Binds both servers on 127.0.0.1; port 0 takes a free port. */
    public StandInServer(int apiPort, int towerPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        api = HttpServer.create(new InetSocketAddress(loopback, apiPort), 0);
        api.createContext("/v1/", exchange -> handle(exchange, false));
        tower = HttpServer.create(new InetSocketAddress(loopback, towerPort), 0);
        tower.createContext("/setting", exchange -> handle(exchange, true));
        reset();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        server.start();
        System.out.println("cloud API: " + server.apiUrl() + "  tower: " + server.towerUrl());
    }

    public void start() {
        api.start();
        tower.start();
    }

    public void stop() {
        api.stop(0);
        tower.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/v1/";
    }

    public String towerUrl() {
        return "http://127.0.0.1:" + tower.getAddress().getPort();
    }

    /** Back to the state of the data file: tokens handed out are forgotten. */
    public synchronized void reset() throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        tokens.clear();
        towerTokensHandedOut.clear();
        passwordChanges = 0;
        nextId = 100;
    }

    public synchronized JsonObject customer(String email) {
        return find("customers", "email", new JsonPrimitive(email));
    }

    public synchronized JsonObject device(int id) {
        return find("devices", "id", new JsonPrimitive(id));
    }

    public synchronized JsonObject cpu(int id) {
        return find("cpus", "id", new JsonPrimitive(id));
    }

    public synchronized JsonArray all(String kind) {
        return data.getAsJsonArray(kind);
    }

    public synchronized int passwordChanges() {
        return passwordChanges;
    }

    /** Whether a request is being answered now. */
    public boolean busy() {
        return inFlight.get() > 0;
    }

    private static final class Reply extends Exception {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("message", text);
        return object;
    }

    private static Reply fail(int status, String text) {
        return new Reply(status, message(text));
    }

    private void handle(HttpExchange exchange, boolean towerEndpoint) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(exchange, towerEndpoint);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange, boolean towerEndpoint) throws IOException {
        int status;
        JsonElement body;
        try {
            synchronized (this) {
                body = towerEndpoint ? setting(exchange) : route(exchange);
            }
            status = 200;
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (RuntimeException e) {
            status = 400;
            body = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws Reply, IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/v1/".length()).replaceAll("/+$", "");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        switch (method + " " + path) {
            case "POST users/token": return login(body(exchange));
            case "POST users/signup": return signup(body(exchange));
            case "GET users/send-password-reset-link":
                // Nothing is sent here: the reply only confirms that the email belongs to a stored
                // customer, and an unknown email gives 404.
                if (customer(query.getOrDefault("email", "")) == null) throw fail(404, "Unknown email");
                return message("A password reset link was sent to " + query.get("email"));
            case "POST users/change-password": return changePassword(body(exchange));
            default: break;
        }

        JsonObject customer = authenticate(exchange);
        int customerId = customer.get("id").getAsInt();
        switch (method + " " + path) {
            case "GET customers/profile": return profile(customer);
            case "PUT customers/profile": {
                JsonObject given = body(exchange);
                for (String field : PROFILE_FIELDS) {
                    if (given.has(field) && !given.get(field).isJsonNull()) {
                        customer.getAsJsonObject("profile").add(field, given.get(field));
                    }
                }
                return message("Profile updated");
            }
            case "GET customers/info": return info(customer);
            case "POST customers/terms":
                customer.addProperty("terms_of_use", "");
                return message("Terms of use accepted");
            case "GET customers/token": {
                String token = customer.get("tower_token").getAsString();
                towerTokensHandedOut.add(token);
                JsonObject reply = new JsonObject();
                reply.addProperty("tower_token", token);
                return reply;
            }
            case "GET settings/support-number": {
                JsonObject reply = new JsonObject();
                reply.add("support_number", data.get("support_number"));
                return reply;
            }
            case "GET devices": return items("devices", customerId);
            case "POST devices": {
                JsonObject device = createDevice(body(exchange), customerId);
                data.getAsJsonArray("devices").add(device);
                return deviceJson(device);
            }
            case "GET cpus": return items("cpus", customerId);
            case "POST cpus/register": return registerCpu(body(exchange), customerId);
            default: break;
        }

        Matcher matcher = ID_ROUTE.matcher(path);
        if (!matcher.matches()) throw fail(404, "No route " + method + " " + path);
        String kind = matcher.group(1);
        JsonObject record = find(kind, "id", new JsonPrimitive(Integer.parseInt(matcher.group(2))));
        if (record == null || record.get("customer_id").getAsInt() != customerId) throw fail(404, "Not found");
        String action = matcher.group(3) == null ? "" : matcher.group(3);

        switch (method + " " + kind + action) {
            case "GET devices": return deviceJson(record);
            case "GET cpus": return cpuJson(record);
            case "GET devices/info": return record.getAsJsonObject("info");
            case "POST devices/set": return applyAction(record, body(exchange));
            case "PUT devices": {
                JsonObject given = body(exchange);
                for (String field : Arrays.asList("name", "serial_number", "where_bought", "when_bought")) {
                    if (given.has(field) && !given.get(field).isJsonNull()) record.add(field, given.get(field));
                }
                record.addProperty("is_registered", true);
                return message("Device updated");
            }
            case "PUT cpus": {
                String name = string(body(exchange), "name");
                if (name.isEmpty()) throw fail(400, "Name is required");
                record.addProperty("name", name);
                return message("Tower updated");
            }
            case "DELETE devices":
                data.getAsJsonArray("devices").remove(record);
                return message("Device deleted");
            case "DELETE cpus":
                data.getAsJsonArray("cpus").remove(record);
                for (JsonElement device : data.getAsJsonArray("devices")) {
                    JsonObject d = device.getAsJsonObject();
                    if (d.get("cpu_id").equals(record.get("id"))) d.add("cpu_id", JsonNull.INSTANCE);
                }
                return message("Tower deleted");
            default: throw fail(404, "No route " + method + " " + path);
        }
    }

    private JsonObject login(JsonObject credentials) throws Reply {
        JsonObject customer = customer(string(credentials, "username"));
        if (customer == null || !customer.get("password").getAsString().equals(string(credentials, "password"))) {
            throw fail(401, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, customer.get("id").getAsInt());
        JsonObject reply = info(customer);
        reply.addProperty("access_token", token);
        // The tokens issued here never expire, whatever expires_in says, and no route accepts the
        // refresh_token; a token lives until reset clears the map.
        reply.addProperty("expires_in", "86400");
        reply.addProperty("refresh_token", UUID.randomUUID().toString());
        reply.addProperty("token_type", "Bearer");
        return reply;
    }

    private JsonObject signup(JsonObject form) throws Reply {
        String email = string(form, "email");
        String password = string(form, "password");
        if (email.isEmpty() || customer(email) != null) throw fail(400, "Email is empty or taken");
        if (password.length() < 8 || !password.equals(string(form, "password_repeat"))) {
            throw fail(400, "Passwords must match and have at least eight characters");
        }
        JsonObject profile = new JsonObject();
        for (String field : PROFILE_FIELDS) {
            if (REQUIRED_PROFILE_FIELDS.contains(field) && string(form, field).isEmpty()) throw fail(400, field + " is required");
            profile.addProperty(field, string(form, field));
        }
        int customerId = nextId++;
        JsonObject device = createDevice(form, customerId);
        JsonObject customer = new JsonObject();
        customer.addProperty("id", customerId);
        customer.addProperty("email", email);
        customer.addProperty("password", password);
        customer.addProperty("is_blocked", false);
        customer.addProperty("payment_warning", "");
        customer.addProperty("register_completed", true);
        customer.addProperty("terms_of_use", "");
        customer.addProperty("tower_token", UUID.randomUUID().toString());
        customer.add("profile", profile);
        data.getAsJsonArray("customers").add(customer);
        data.getAsJsonArray("devices").add(device);
        return message("Account created");
    }

    private JsonObject changePassword(JsonObject form) throws Reply {
        String password = string(form, "password");
        if (password.isEmpty() || !password.equals(string(form, "password_repead"))) {
            throw fail(400, "Both password fields must be filled and equal");
        }
        // No stored password changes here: the call is only counted for passwordChanges(), so
        // login keeps checking the password from data.json or from signup.
        passwordChanges++;
        return message("Password changed");
    }

    private JsonObject authenticate(HttpExchange exchange) throws Reply {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Integer customerId = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (customerId == null) throw fail(401, "Unauthorized");
        return find("customers", "id", new JsonPrimitive(customerId));
    }

    private JsonObject profile(JsonObject customer) {
        JsonObject reply = new JsonObject();
        reply.add("email", customer.get("email"));
        JsonObject profile = customer.getAsJsonObject("profile");
        for (String field : PROFILE_FIELDS) {
            reply.addProperty(field, string(profile, field));
        }
        return reply;
    }

    private JsonObject info(JsonObject customer) {
        return fields(customer, "id", "is_blocked", "payment_warning", "terms_of_use", "register_completed");
    }

    private static JsonObject fields(JsonObject record, String... names) {
        JsonObject json = new JsonObject();
        for (String name : names) {
            json.add(name, record.get(name));
        }
        return json;
    }

    /** A device from the add-device form; its type follows the serial: "AC..." is an air conditioner, else an STT. */
    private JsonObject createDevice(JsonObject form, int customerId) throws Reply {
        String name = string(form, "name");
        String serial = string(form, "serial_number");
        if (name.isEmpty() || serial.isEmpty()) throw fail(400, "Name and serial number are required");
        JsonObject device = new JsonObject();
        int id = nextId++;
        device.addProperty("id", id);
        device.addProperty("customer_id", customerId);
        device.add("cpu_id", JsonNull.INSTANCE);
        device.addProperty("name", name);
        device.addProperty("code", "D" + id);
        device.addProperty("serial_number", serial);
        device.addProperty("where_bought", string(form, "where_bought"));
        device.addProperty("when_bought", string(form, "when_bought"));
        boolean airCondition = serial.toUpperCase().startsWith("AC");
        device.addProperty("type", airCondition ? 2 : 1);
        device.addProperty("is_registered", true);
        device.add("errors", new JsonArray());
        JsonObject info = new JsonObject();
        if (airCondition) {
            for (String field : Arrays.asList("cool_state", "fan_state", "heat_state", "temperature", "humidity", "pressure")) {
                info.addProperty(field, 0);
            }
            info.addProperty("dev_type", "AC");
        } else {
            info.addProperty("batt_voltage", 0);
            info.addProperty("valve_state", "0");
            info.addProperty("measuring", "0");
            info.addProperty("dev_type", "STT");
        }
        device.add("info", info);
        return device;
    }

    private JsonObject registerCpu(JsonObject form, int customerId) throws Reply {
        JsonObject cpu = new JsonObject();
        int id = nextId++;
        cpu.addProperty("id", id);
        cpu.addProperty("customer_id", customerId);
        for (String field : Arrays.asList("name", "serial_number", "where_bought", "when_bought")) {
            if (string(form, field).isEmpty()) throw fail(400, field + " is required");
            cpu.addProperty(field, string(form, field));
        }
        cpu.addProperty("code", "T" + id);
        cpu.add("errors", new JsonArray());
        data.getAsJsonArray("cpus").add(cpu);
        return cpuJson(cpu);
    }

    /** 1 on, 2 off, 100 cool, 200 heat, 300 fan on, 301 fan off, else a temperature sent as value x 987. */
    private JsonObject applyAction(JsonObject device, JsonObject action) throws Reply {
        JsonObject info = device.getAsJsonObject("info");
        boolean stt = device.get("type").getAsInt() == 1;
        int actionId = action.get("actionId").getAsInt();
        switch (actionId) {
            case 1: case 2:
                info.addProperty("power_state", actionId == 1 ? 1 : 0);
                if (stt) info.addProperty("valve_state", actionId == 1 ? "1" : "0");
                break;
            case 100: case 200:
                if (stt) throw fail(400, "Not an air conditioner");
                info.addProperty("cool_state", actionId == 100 ? 1 : 0);
                info.addProperty("heat_state", actionId == 200 ? 1 : 0);
                break;
            case 300: case 301:
                if (stt) throw fail(400, "Not an air conditioner");
                info.addProperty("fan_state", actionId == 300 ? 1 : 0);
                break;
            default:
                if (stt || actionId <= 0 || actionId % 987 != 0) throw fail(400, "Unknown action " + actionId);
                info.addProperty("temperature", actionId / 987);
        }
        return message("Action applied");
    }

    /** The tower's own endpoint: takes the home network for the tower of the customer whose token it gets. */
    private JsonElement setting(HttpExchange exchange) throws Reply {
        if (!"POST".equals(exchange.getRequestMethod())) throw fail(405, "POST only");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String token = query.getOrDefault("tower_access_token", "");
        JsonObject customer = find("customers", "tower_token", new JsonPrimitive(token));
        // The tower token is accepted only after GET customers/token has handed it out to its
        // customer; reset forgets tokens already handed out.
        if (customer == null || !towerTokensHandedOut.contains(token)) throw fail(403, "Unknown tower token");
        if (query.getOrDefault("ssid", "").isEmpty()) throw fail(400, "ssid is required");
        JsonObject latest = null;
        for (JsonElement cpu : data.getAsJsonArray("cpus")) {
            if (cpu.getAsJsonObject().get("customer_id").equals(customer.get("id"))) latest = cpu.getAsJsonObject();
        }
        if (latest == null) throw fail(404, "No tower registered");
        latest.addProperty("wifi_ssid", query.get("ssid"));
        latest.addProperty("wifi_pass", query.getOrDefault("pass", ""));
        return message("Tower configured");
    }

    private JsonObject items(String kind, int customerId) {
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("customer_id").getAsInt() == customerId) {
                items.add(kind.equals("cpus") ? cpuJson(record) : deviceJson(record));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    private JsonObject cpuSummary(JsonObject cpu) {
        return fields(cpu, "id", "name", "code", "serial_number", "errors");
    }

    private JsonObject deviceJson(JsonObject device) {
        JsonObject json = fields(device, "id", "name", "code", "serial_number", "where_bought", "when_bought", "type",
                "is_registered", "errors");
        JsonElement cpuId = device.get("cpu_id");
        JsonObject cpu = cpuId.isJsonNull() ? null : find("cpus", "id", cpuId);
        json.add("cpu", cpu == null ? JsonNull.INSTANCE : cpuSummary(cpu));
        return json;
    }

    private JsonObject cpuJson(JsonObject cpu) {
        JsonObject json = cpuSummary(cpu);
        JsonArray devices = new JsonArray();
        for (JsonElement device : data.getAsJsonArray("devices")) {
            if (device.getAsJsonObject().get("cpu_id").equals(cpu.get("id"))) devices.add(deviceJson(device.getAsJsonObject()));
        }
        json.add("devices", devices);
        return json;
    }

    private JsonObject find(String kind, String field, JsonElement value) {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (value.equals(element.getAsJsonObject().get(field))) return element.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException, Reply {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = new JsonParser().parse(reader);
            if (!body.isJsonObject()) throw fail(400, "A JSON object is expected");
            return body.getAsJsonObject();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
