/*
 * Stand-in for the ticketing site, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers GET smart.php as the app's callers use it (NetUtils, LoginActivity, EventsActivity,
 * DownloaderImpl, InfoChecker, RemoteChecker, UploaderImpl). Keys, events and tickets are seeded
 * from site-data.txt beside this file; each ticket's entered state is kept in memory.
 */
package site;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a seeded ticket store over HTTP on the loopback address: the constructor runs load() on
 * the seed file before starting the server, whose handler decodes the query and replies in plain
 * text with what answer() returns. answer() first maps the key in parameter a to its events,
 * replying "out" for an unknown key. It then lists those events, sets or clears the entered flag
 * of the named tickets through check(), or gives ticket rows as JSON, and otherwise replies
 * "none". load(), isEntered() and answer() are synchronized on the same instance, so a reload
 * never runs while a request is being answered.
 */
public class TicketSite {

    public static final Path SEED = Paths.get("stubs", "site", "site-data.txt");

    private final Map<String, Map<Long, String>> events = new HashMap<>();      // key -> id -> title
    private final Map<Long, Map<String, Ticket>> tickets = new HashMap<>();     // event -> hash -> ticket
    private final HttpServer server;

    static final class Ticket {
        final String hash, name, sector, section, row, place;
        boolean entered;

        Ticket(String[] fields) {
            hash = fields[0];
            name = fields[1];
            sector = fields[2];
            section = fields[3];
            row = fields[4];
            place = fields[5];
            entered = "1".equals(fields[6]);
        }
    }

    /** Starts the site on 127.0.0.1 (port 0 takes a free one), seeded from the given file. */
    public TicketSite(int port, Path seed) throws IOException {
        load(seed);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/smart.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts the seeded state back: every key, event and ticket as the file gives them. */
    public synchronized void load(Path seed) throws IOException {
        events.clear();
        tickets.clear();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] record = line.trim().split(" ", 2);
            switch (record[0]) {
                case "key":
                    events.put(record[1], new LinkedHashMap<>());
                    break;
                case "event": {
                    String[] parts = record[1].split(" ", 3);
                    events.get(parts[0]).put(Long.parseLong(parts[1]), parts[2]);
                    break;
                }
                case "ticket": {
                    String[] parts = record[1].split(" ", 2);
                    Ticket ticket = new Ticket(parts[1].split("\\|", -1));
                    tickets.computeIfAbsent(Long.parseLong(parts[0]), id -> new LinkedHashMap<>())
                            .put(ticket.hash, ticket);
                    break;
                }
                default:
            }
        }
    }

    /** Whether the site holds this ticket as entered (null for an unknown one). */
    public synchronized Boolean isEntered(String hash) {
        for (Map<String, Ticket> eventTickets : tickets.values()) {
            if (eventTickets.containsKey(hash)) return eventTickets.get(hash).entered;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int code = 200;
        if (!"/smart.php".equals(exchange.getRequestURI().getPath())) {
            code = 404;
            body = "404 Not Found";
        } else {
            body = answer(query(exchange.getRequestURI().getRawQuery()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    synchronized String answer(Map<String, String> params) {
        Map<Long, String> own = events.get(params.get("a"));
        if (own == null) return "out";

        if ("list".equals(params.get("events"))) {
            List<String> list = new ArrayList<>();
            own.forEach((id, title) -> list.add(id + "=" + title.replace("\"", "&quot;")));
            return String.join(";", list);
        }

        String status = params.get("status");
        if (status != null && params.containsKey("ticket")) {
            return check(own, params.get("ticket").split(","), "close".equals(status));
        }

        String info = params.get("info");
        if (info != null && params.containsKey("event")) {
            long eventId = Long.parseLong(params.get("event"));
            Map<String, Ticket> eventTickets = own.containsKey(eventId) ? tickets.get(eventId) : null;
            List<Ticket> shown = new ArrayList<>();
            if (eventTickets != null && "showTicketsFull".equals(info)) {
                shown.addAll(eventTickets.values());
            } else if (eventTickets != null && "full".equals(info) && eventTickets.containsKey(params.get("ticket"))) {
                shown.add(eventTickets.get(params.get("ticket")));
            }
            return shown.isEmpty() ? "none" : json(shown);
        }
        return "none";
    }

    /** Entry (close) or exit (open) for each named ticket of the key's events. */
    private String check(Map<Long, String> own, String[] hashes, boolean entry) {
        boolean known = false;
        boolean changed = false;
        for (String hash : hashes) {
            for (long eventId : own.keySet()) {
                Ticket ticket = tickets.getOrDefault(eventId, Map.of()).get(hash);
                if (ticket == null) continue;
                known = true;
                if (ticket.entered != entry) {
                    ticket.entered = entry;
                    changed = true;
                }
            }
        }
        return !known ? "missed" : changed ? "success" : "fail";
    }

    private static String json(List<Ticket> list) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Ticket t : list) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("hash", t.hash);
            row.put("name", t.name);
            row.put("sector_name", t.sector);
            row.put("section_name", t.section);
            row.put("row", t.row);
            row.put("place", t.place);
            row.put("close", t.entered ? "1" : "0");
            rows.add(row);
        }
        return new Gson().toJson(rows);
    }
}
