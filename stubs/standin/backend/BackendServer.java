/*
 * Stand-in for the SmartOBD backend REST server, the service behind intf/RestAPIInterface.kt
 * (POST <base>sspl.svc/<name>, JSON in and out), which can't be had here. It runs on this machine
 * with the JDK's HTTP server and answers from its data file (backend-data.json: the vehicles and
 * their OBD command masters) and from what the app sends it (users, OTPs, readings, kept in
 * memory). The SMS that would carry an OTP is printed and kept readable through lastSms.
 *
 * getProductDetails is the product-key check, a licence check: this stand-in refuses every key,
 * and nothing in its data or settings makes it accept one.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackendServer {

    public static final String DATA_PROPERTY = "standin.backend.data";
    public static final String DEFAULT_DATA = "stubs/standin/backend/backend-data.json";
    private static final String HOST = "127.0.0.1";
    private static final String PREFIX = "/sspl.svc/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final JsonArray vehicles;
    private final JsonArray commandMasters;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final List<JsonObject> readings = new ArrayList<>();
    private int nextUserId = 1001;

    private static class User {
        String userId;
        String macId;
        String obdKey;
        String name;
        String email;
        String mobile;
        String master;
        String vehicleCode;
        String masterPassword;
        String dateTime;
        boolean mobileVerified;
        String otp;
    }

    private BackendServer(int port, JsonObject data) throws IOException {
        vehicles = data.getAsJsonArray("vehicles");
        commandMasters = data.getAsJsonArray("command_masters");
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Reads the data file and starts listening on 127.0.0.1; port 0 takes any free port.
     */
    public static BackendServer start(int port) throws IOException {
        String path = System.getProperty(DATA_PROPERTY, DEFAULT_DATA);
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        BackendServer backend = new BackendServer(port, data);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL for the app's Retrofit client.
     */
    public String url() {
        return "http://" + HOST + ":" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The text of the last SMS sent to this mobile number, or null.
     */
    public synchronized String lastSms(String mobile) {
        return lastSms.get(mobile);
    }

    /**
     * The bodies of the postOBDData requests received, oldest first.
     */
    public synchronized List<JsonObject> postedReadings() {
        return new ArrayList<>(readings);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (!name.matches("getProductDetails|getVehicles|getVehicleOBDMaster|registerUser|requestOTP|validateOTP|postOBDData")) {
            send(exchange, 404, status("0", "Unknown endpoint"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, status("0", "Use POST"));
            return;
        }
        JsonElement body;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = gson.fromJson(reader, JsonElement.class);
        } catch (JsonParseException e) {
            body = null;
        }
        if (body == null || !body.isJsonObject()) {
            send(exchange, 400, status("0", "The body must be a JSON object"));
            return;
        }
        JsonObject request = body.getAsJsonObject();
        JsonElement answer;
        synchronized (this) {
            if (name.equals("getProductDetails")) {
                answer = status("0", "Invalid product key");
            } else if (name.equals("getVehicles")) {
                answer = vehicles;
            } else if (name.equals("getVehicleOBDMaster")) {
                answer = commandMaster(text(request, "v_code"));
            } else if (name.equals("registerUser")) {
                answer = registerUser(request);
            } else if (name.equals("requestOTP")) {
                answer = requestOTP(request);
            } else if (name.equals("validateOTP")) {
                answer = validateOTP(request);
            } else {
                readings.add(request);
                answer = status("1", "Ok");
            }
        }
        System.out.println("[backend stand-in] " + name + " " + request + " -> "
                + (answer.isJsonArray() ? answer.getAsJsonArray().size() + " vehicles" : status(answer)));
        send(exchange, 200, answer);
    }

    private JsonObject commandMaster(String vehicleCode) {
        for (JsonElement master : commandMasters) {
            for (JsonElement code : master.getAsJsonObject().getAsJsonArray("v_codes")) {
                if (code.getAsString().equals(vehicleCode)) {
                    JsonObject answer = status("1", "Ok");
                    answer.add("commands", master.getAsJsonObject().get("commands"));
                    return answer;
                }
            }
        }
        JsonObject answer = status("0", "No command master for this vehicle");
        answer.add("commands", new JsonArray());
        return answer;
    }

    /**
     * Stores the user (one per mobile number) and sends an OTP to verify the number.
     */
    private JsonObject registerUser(JsonObject request) {
        String mobile = text(request, "mobile_no");
        User user = null;
        for (User u : users.values()) {
            if (u.mobile != null && u.mobile.equals(mobile)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            user.userId = String.valueOf(nextUserId++);
            user.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            users.put(user.userId, user);
        }
        user.macId = text(request, "mac_id");
        user.obdKey = text(request, "obd_key");
        user.name = text(request, "name");
        user.email = text(request, "email_id");
        user.mobile = mobile;
        user.master = "1".equals(text(request, "master")) ? "1" : "0";
        user.vehicleCode = text(request, "v_code");
        user.masterPassword = text(request, "master_password");
        user.mobileVerified = false;
        sendOtp(user);
        return userAnswer(user);
    }

    private JsonObject requestOTP(JsonObject request) {
        User user = users.get(text(request, "user_id"));
        if (user == null) {
            return status("0", "Unknown user");
        }
        sendOtp(user);
        return userAnswer(user);
    }

    private JsonObject validateOTP(JsonObject request) {
        User user = users.get(text(request, "user_id"));
        if (user == null || user.otp == null || !user.otp.equals(text(request, "otp"))) {
            return status("0", "Invalid OTP");
        }
        user.otp = null;
        user.mobileVerified = true;
        return userAnswer(user);
    }

    private void sendOtp(User user) {
        user.otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        String sms = "Your OTP is SS-" + user.otp + ".";
        lastSms.put(user.mobile, sms);
        System.out.println("[backend stand-in] SMS to " + user.mobile + ": " + sms);
    }

    private JsonObject userAnswer(User user) {
        JsonObject answer = status("1", "Ok");
        answer.addProperty("user_id", user.userId);
        answer.addProperty("c_cdt", user.dateTime);
        answer.addProperty("mobile_verified", String.valueOf(user.mobileVerified));
        answer.addProperty("master", user.master);
        return answer;
    }

    private static JsonObject status(String status, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("description", description);
        return answer;
    }

    private static String status(JsonElement answer) {
        return text(answer.getAsJsonObject(), "status") + " " + text(answer.getAsJsonObject(), "description");
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server alone: the port is the first argument (8080 by default).
     */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + backend.url() + " with data from "
                + System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
    }
}
