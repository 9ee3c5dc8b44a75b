// Stand-in for the members' web API, which can't be had here: a JDK-only HTTP server on 127.0.0.1 that reads
// the members file (user;titular;cotitular;beneficiario1;beneficiario2) and keeps accounts and device slots in memory.
// Run: java stubs/server/membersapi/MembersApi.java PORT stubs/server/members.txt
package membersapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MembersApi {

    // the free slots as a bit mask (slot 1 = bit 0) -> the status code that the app reads
    private static final int[] STATUS = {0, 13, 12, 11, 10, 9, 8, 16, 7, 6, 5, 17, 4, 2, 1, 3};

    private static class Account {
        String[] names;
        String password;
        String[] devices = new String[4];
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    public MembersApi(int port, Path membersFile) throws IOException {
        for (String line : Files.readAllLines(membersFile)) {
            String[] fields = line.split(";");
            if (fields.length == 5 && !line.startsWith("#")) {
                Account account = new Account();
                account.names = fields;
                accounts.put(fields[0], account);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String mac = form.get("mac_address");
        if (endpoint.equals("reset")) {
            Account account = accounts.get(form.get("reset_user"));
            if (account == null || !holdsSlot(account, mac)) {
                return error("Este dispositivo no está registrado para ese socio.");
            }
            account.password = form.get("reset_password");
            return "{\"res\":\"success\"}";
        }
        boolean login = endpoint.equals("login");
        Account account = accounts.get(form.get(login ? "signin_username" : "signup_username"));
        if (account == null) {
            return error("El usuario no es socio.");
        }
        String password = form.get(login ? "signin_password" : "signup_password");
        if (endpoint.equals("register") && account.password == null) {
            account.password = password;
        }
        if (!password.equals(account.password)) {
            return error("Contraseña incorrecta.");
        }
        switch (endpoint) {
            case "register":
                int free = 0;
                for (int i = 0; i < 4; i++) {
                    free |= isFree(account, i, mac) ? 1 << i : 0;
                }
                if (free == 0) {
                    return error("No hay dispositivos libres.");
                }
                return String.format("{\"res\":\"success\",\"status\":%d,\"titular\":\"%s\",\"cotitular\":\"%s\","
                        + "\"beneficiario1\":\"%s\",\"beneficiario2\":\"%s\"}", STATUS[free],
                        account.names[1], account.names[2], account.names[3], account.names[4]);
            case "register-main-device":
                int slot = Integer.parseInt(form.get("order")) - 1;
                if (!isFree(account, slot, mac)) {
                    return error("Ese dispositivo ya está ocupado.");
                }
                account.devices[slot] = mac;
                return token();
            case "login":
                return holdsSlot(account, mac) ? token() : error("Este dispositivo no está registrado.");
            default:
                return error("Servicio desconocido.");
        }
    }

    private static String token() {
        return "{\"res\":\"success\",\"token\":\"" + UUID.randomUUID() + "\"}";
    }

    private static boolean isFree(Account account, int slot, String mac) {
        return account.devices[slot] == null || account.devices[slot].equals(mac);
    }

    private static boolean holdsSlot(Account account, String mac) {
        for (String device : account.devices) {
            if (device != null && device.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    private static String error(String message) {
        return "{\"res\":\"error\",\"err_msg\":\"" + message + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] out = answer(exchange.getRequestURI().getPath(), form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        MembersApi api = new MembersApi(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Members API on http://127.0.0.1:" + api.getPort() + "/");
    }
}
