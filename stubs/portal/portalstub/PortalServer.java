/*
 * The portal server's replacement (stubs/, named in the README): the real meter portal can't be
 * had here. A small HTTP server on 127.0.0.1 (com.sun.net.httpserver and Gson) that answers the
 * app's calls under /dp from its own data, stubs/portal/portal-data.json: agreement records,
 * tariffs, accounts, the message of the day and the terms URL. Hourly readings are generated at
 * start from the data's profile; charts, alarm messages and account changes are worked out from
 * them and kept in memory until reset() or a restart.
 */
package portalstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class PortalServer {

    public static final String BASE = "/dp";
    static final String A_PLUS = "1-0:1.8.0*255";
    static final String PRODUCED = "WytworzonaOddana";
    static final String COOKIE = "PORTALSESSION";

    /** The data file's shape. */
    static class Data {
        String motd, tos;
        Profile profile;
        List<TariffDef> tariffs = new ArrayList<>();
        List<Record> records = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
    }

    /**
     * The hourly reading of a meter object: scale of the record x the object's factor x hourly[hour
     * of day] x (1 + seasonal x cos(2 pi (day of year - 15) / 365)), x weekend on Saturdays and
     * Sundays, from since to the last full hour before start. Days whose epoch day divides by
     * estimatedEvery are estimates.
     */
    static class Profile {
        String since;
        double[] hourly;
        double weekend, seasonal;
        int estimatedEvery;
    }

    /** hours: the zone position of each hour of the day, one digit an hour. */
    static class TariffDef {
        String name, hours;
        List<ZoneDef> zones = new ArrayList<>();
    }

    static class ZoneDef {
        String label;
        double price;
    }

    static class Record {
        String id, ppe, dev, peselNip, address, dealer, type, tariff, message;
        double scale;
        Map<String, Double> obis = new LinkedHashMap<>();
        List<Reading> readings = new ArrayList<>();
    }

    static class Reading {
        String zone, date;
        double value;
    }

    static class Account {
        String email, password;
        List<Meter> meters = new ArrayList<>();
    }

    /** A record linked to an account: its name there, whether it is synchronised, its alarms. */
    static class Meter {
        String record, name;
        boolean synch, alarmsEnabled;
        Map<String, Double> alarms = new TreeMap<>();
    }

    private final Gson gson = new Gson();
    private final File dataFile;
    private final ZoneId zone = ZoneId.systemDefault();
    private final HttpServer http;
    private Data data;
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Map<String, double[]>> readings = new HashMap<>();
    private long firstHour;

    private PortalServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(BASE, this::handle);
        http.start();
    }

    /** Starts the replacement on 127.0.0.1 at port (0: a free one) with the given data file. */
    public static PortalServer start(int port, File dataFile) throws IOException {
        return new PortalServer(dataFile, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    /** Reads the data file again, ends every session and generates the readings anew. */
    public synchronized void reset() throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        sessions.clear();
        readings.clear();
        firstHour = LocalDate.parse(data.profile.since).atStartOfDay(zone).toEpochSecond() / 3600;
        int count = (int) (System.currentTimeMillis() / 3600_000L - firstHour);
        for (Record record : data.records) {
            Map<String, double[]> series = new HashMap<>();
            for (Map.Entry<String, Double> obis : record.obis.entrySet()) {
                double[] values = new double[count];
                for (int i = 0; i < count; i++) {
                    ZonedDateTime time = hourTime(firstHour + i);
                    double value = record.scale * obis.getValue() * data.profile.hourly[time.getHour()]
                            * (1 + data.profile.seasonal * Math.cos(2 * Math.PI * (time.getDayOfYear() - 15) / 365.0));
                    if (time.getDayOfWeek() == DayOfWeek.SATURDAY || time.getDayOfWeek() == DayOfWeek.SUNDAY) {
                        value *= data.profile.weekend;
                    }
                    values[i] = Math.round(value * 1000) / 1000.0;
                }
                series.put(obis.getKey(), values);
            }
            readings.put(record.id, series);
        }
    }

    private ZonedDateTime hourTime(long epochHour) {
        return Instant.ofEpochSecond(epochHour * 3600).atZone(zone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String call = exchange.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> params = params(exchange);
            synchronized (this) {
                Account account = sessions.get(cookie(exchange));
                reply = publicCall(call, params, exchange, account);
                if (reply == null) {
                    if (account == null) {
                        status = 401;
                        reply = envelope(null, "Sesja wygasła. Zaloguj się ponownie.");
                    } else {
                        reply = accountCall(call, params, account, exchange);
                    }
                }
            }
            if (reply == null) {
                status = 404;
                reply = envelope(null, "Nieznane wywołanie: " + call);
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = envelope(null, "Błąd serwera: " + e);
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // One connection a request: the app's client does not get to reuse one that closes idle.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The calls that need no session; null for the others. */
    private Object publicCall(String call, Map<String, String> p, HttpExchange exchange, Account account) {
        switch (call) {
            case "/apihelper/UserLogin":
                Account found = accountOf(p.get("email"));
                if (found == null || !found.password.equals(p.get("password"))) {
                    return envelope(null, "Nieprawidłowy adres e-mail lub hasło.");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, found);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=" + BASE);
                return envelope("Zalogowano.", null);
            case "/apihelper/UserRegister":
                return register(p);
            case "/apihelper/PasswordReset":
                return accountOf(p.get("email")) == null
                        ? envelope(null, "Nie ma konta o adresie " + p.get("email") + ".")
                        : envelope("Na adres " + p.get("email") + " wysłaliśmy instrukcję ustawienia nowego hasła.", null);
            case "/apihelper/SessionStatus":
                return envelope(Map.of("active", account != null), null);
            case "/resources/var/motd":
                return Map.of("text", data.motd);
            case "/resources/url/tos":
                return Map.of("text", data.tos);
            default:
                return null;
        }
    }

    private Object register(Map<String, String> p) {
        if (!"on".equals(p.get("acceptTerms"))) {
            return envelope(null, "Zaakceptuj regulamin.");
        }
        if (!p.getOrDefault("password", "").equals(p.get("passwordConfirm"))) {
            return envelope(null, "Hasła nie są jednakowe.");
        }
        String email = p.getOrDefault("email", "");
        if (!email.contains("@") || p.getOrDefault("password", "").isEmpty()) {
            return envelope(null, "Podaj adres e-mail i hasło.");
        }
        if (accountOf(email) != null) {
            return envelope(null, "Konto o adresie " + email + " już istnieje.");
        }
        Record record = record(p.get("ppe"), p.get("meterNo"), p.get("peselNip"));
        if (record == null) {
            return envelope(null, "Podane dane nie pasują do żadnego punktu poboru.");
        }
        Account account = new Account();
        account.email = email;
        account.password = p.get("password");
        account.meters.add(link(record));
        data.accounts.add(account);
        return envelope("Konto zostało założone. Możesz się zalogować.", null);
    }

    /** The calls of a logged-in account; null for an unknown call. */
    private Object accountCall(String call, Map<String, String> p, Account account, HttpExchange exchange) {
        Meter meter = p.containsKey("meterPoint") ? meterOf(account, p.get("meterPoint")) : null;
        if (p.containsKey("meterPoint") && meter == null) {
            return envelope(null, "Nieznany punkt poboru: " + p.get("meterPoint"));
        }
        switch (call) {
            case "/apihelper/UserLogout":
                sessions.remove(cookie(exchange));
                return envelope("Wylogowano.", null);
            case "/apihelper/EmailChange":
                String email = p.getOrDefault("email", "");
                if (!email.contains("@")) {
                    return envelope(null, "Nieprawidłowy adres e-mail.");
                }
                if (accountOf(email) != null) {
                    return envelope(null, "Konto o adresie " + email + " już istnieje.");
                }
                account.email = email;
                return envelope("Adres e-mail został zmieniony.", null);
            case "/apihelper/PasswordChange":
                if (!account.password.equals(p.get("oldPassword"))) {
                    return envelope(null, "Obecne hasło jest nieprawidłowe.");
                }
                if (p.getOrDefault("password", "").isEmpty() || !p.get("password").equals(p.get("passwordConfirm"))) {
                    return envelope(null, "Hasła nie są jednakowe.");
                }
                account.password = p.get("password");
                return envelope("Hasło zostało zmienione.", null);
            case "/apihelper/UserDelete":
                data.accounts.remove(account);
                sessions.values().removeIf(a -> a == account);
                return envelope("Konto zostało usunięte.", null);
            case "/apihelper/MeterAdd":
                Record record = record(p.get("agreementPointCode"), p.get("dev"), p.get("peselNip"));
                if (record == null) {
                    return envelope(null, "Podane dane nie pasują do żadnego punktu poboru.");
                }
                if (meterOf(account, record.id) != null) {
                    return envelope(null, "Ten punkt poboru jest już na koncie.");
                }
                account.meters.add(link(record));
                return envelope("Dodano punkt poboru.", null);
            case "/apihelper/MeterDelete":
                account.meters.remove(meter);
                return envelope("Usunięto punkt poboru.", null);
            case "/apihelper/meterUpdate":
                meter.name = p.getOrDefault("name", "").trim().isEmpty() ? null : p.get("name").trim();
                return envelope("Zapisano nazwę.", null);
            case "/resources/mchart/alarmToggle":
                meter.alarmsEnabled = Boolean.parseBoolean(p.get("enable"));
                return envelope(meter.alarmsEnabled ? "Powiadomienia włączone." : "Powiadomienia wyłączone.", null);
            case "/resources/mchart/alarmSet":
                double threshold = Double.parseDouble(p.get("threshold"));
                String type = p.get("type").toUpperCase();
                if (threshold > 0) {
                    meter.alarms.put(type, threshold);
                } else {
                    meter.alarms.remove(type);
                }
                return envelope("Zapisano próg powiadomień.", null);
            case "/resources/user/data":
                return userData(account);
            case "/resources/mchart":
                return chart(p, meter);
            case "/apihelper/MessageList":
                return messages(account, Long.parseLong(p.getOrDefault("start", "0")));
            case "/resources/stub/gcm":
                return envelope("OK", null);
            default:
                return null;
        }
    }

    private Object userData(Account account) {
        List<Object> meterPoints = new ArrayList<>();
        List<Object> agreementPoints = new ArrayList<>();
        for (Meter meter : account.meters) {
            Record record = recordById(meter.record);
            List<Object> alarms = new ArrayList<>();
            meter.alarms.forEach((type, threshold) -> alarms.add(Map.of("type", type, "threshold", threshold)));
            List<Object> objects = new ArrayList<>();
            record.obis.keySet().forEach(obis -> objects.add(Map.of("obis", obis)));
            List<Object> last = new ArrayList<>();
            for (Reading reading : record.readings) {
                last.add(Map.of("date", String.valueOf(LocalDate.parse(reading.date).atStartOfDay(zone).toInstant().toEpochMilli()),
                        "zone", reading.zone, "value", reading.value, "unit", "kWh", "precision", 3, "digitsBeforeSep", 6));
            }
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("id", record.id);
            point.put("name", meter.name);
            point.put("dev", record.dev);
            point.put("tariff", record.tariff);
            point.put("synch", meter.synch);
            point.put("alarmsEnabled", meter.alarmsEnabled);
            point.put("alarms", alarms);
            point.put("meterObjects", objects);
            point.put("agreementPoints", List.of(Map.of("code", record.ppe)));
            point.put("lastMeasurements", last);
            point.put("lastMeasurementMsg", record.message);
            point.put("inactivities", List.of());
            meterPoints.add(point);
            agreementPoints.add(Map.of("code", record.ppe, "address", record.address, "type", record.type,
                    "dealer", Map.of("name", record.dealer)));
        }
        return envelope(Map.of("meterPoints", meterPoints, "agreementPoints", agreementPoints), null);
    }

    /**
     * The chart of one period: its points split into the tariff's zones by hour, the comparison
     * totals, and for a simulated tariff the cost of the usage in that tariff.
     */
    private Object chart(Map<String, String> p, Meter meter) {
        if (meter == null) {
            return envelope(null, "Nie wybrano punktu poboru.");
        }
        Record record = recordById(meter.record);
        String simulated = p.get("simulatedTariff");
        String obis = p.getOrDefault("meterObject", simulated != null ? A_PLUS : null);
        if (!record.obis.containsKey(obis)) {
            return envelope(null, "Nieznany obiekt pomiarowy: " + obis);
        }
        String type = p.get("type");
        if (!List.of("DAY", "WEEK", "MONTH", "YEAR").contains(type)) {
            return envelope(null, "Nieznany okres: " + type);
        }
        TariffDef tariff = tariff(simulated != null ? simulated : record.tariff);
        if (tariff == null) {
            return envelope(null, "Nieznana taryfa: " + simulated);
        }
        long start = Long.parseLong(p.get("mainChartDate"));
        List<Map<String, Object>> main = points(record, obis, tariff, type, start);
        Map<String, Object> chart = new LinkedHashMap<>();
        chart.put("type", type);
        chart.put("meterObject", obis);
        chart.put("meterPoint", record.id);
        chart.put("mainChartDate", String.valueOf(start));
        chart.put("tariffName", record.tariff);
        chart.put("unit", obis.startsWith("1-0:") && !obis.startsWith("1-0:1.") && !obis.startsWith("1-0:2.") ? "kvarh" : "kWh");
        chart.put("precision", 3);
        List<Object> zones = new ArrayList<>();
        for (int i = 0; i < tariff.zones.size(); i++) {
            zones.add(Map.of("index", i, "label", tariff.zones.get(i).label));
        }
        chart.put("zones", zones);
        List<Object> tariffs = new ArrayList<>();
        for (TariffDef t : data.tariffs) {
            List<Object> labels = new ArrayList<>();
            for (int i = 0; i < t.zones.size(); i++) {
                labels.add(Map.of("label", t.zones.get(i).label, "index", i));
            }
            // The meter point's own tariff comes first: the client picks the C or G group by it.
            tariffs.add(t.name.equals(record.tariff) ? 0 : tariffs.size(), Map.of("name", t.name, "zones", t.zones.size(), "zoneLabels", labels));
        }
        chart.put("tariffs", tariffs);
        chart.put("mainChart", main);
        chart.put("subChart", PRODUCED.equals(obis) ? points(record, A_PLUS, tariff, type, start) : List.of());
        if (p.containsKey("comparisonChartDate")) {
            List<Object> comparison = new ArrayList<>();
            for (Map<String, Object> point : points(record, obis, tariff, type, Long.parseLong(p.get("comparisonChartDate")))) {
                comparison.add(Map.of("tm", point.get("tm"), "val", point.get("total")));
            }
            chart.put("comparisonChart", comparison);
        }
        if (simulated != null) {
            double cost = 0;
            for (Map<String, Object> point : main) {
                @SuppressWarnings("unchecked") List<Double> values = (List<Double>) point.get("zones");
                for (int i = 0; i < values.size(); i++) {
                    cost += values.get(i) * tariff.zones.get(i).price;
                }
            }
            chart.put("simulatedCost", Math.round(cost * 100) / 100.0);
        }
        return envelope(chart, null);
    }

    /** The points of the period that have readings: DAY by hour, WEEK and MONTH by day, YEAR by month. */
    private List<Map<String, Object>> points(Record record, String obis, TariffDef tariff, String type, long startMillis) {
        ZonedDateTime start = Instant.ofEpochMilli(startMillis).atZone(zone);
        ChronoUnit unit = type.equals("DAY") ? ChronoUnit.HOURS : type.equals("YEAR") ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
        int count = type.equals("DAY") ? 24 : type.equals("WEEK") ? 7 : type.equals("YEAR") ? 12
                : start.toLocalDate().lengthOfMonth();
        List<Map<String, Object>> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ZonedDateTime from = start.plus(i, unit), to = from.plus(1, unit);
            double[] zones = new double[tariff.zones.size()];
            int[] found = new int[2];
            boolean estimated = sum(record, obis, tariff, from, to, zones, found);
            if (found[0] == 0) {
                continue;
            }
            double total = 0, others = 0;
            int meters = 0;
            List<Double> values = new ArrayList<>();
            for (double value : zones) {
                values.add(Math.round(value * 1000) / 1000.0);
                total += value;
            }
            for (Record other : data.records) {
                if (other.tariff.equals(record.tariff) && other.obis.containsKey(obis)) {
                    double[] all = new double[1];
                    sum(other, obis, null, from, to, all, new int[2]);
                    others += all[0];
                    meters++;
                }
            }
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("tm", String.valueOf(from.toInstant().toEpochMilli()));
            point.put("tarAvg", Math.round(others / meters * 1000) / 1000.0);
            point.put("zones", values);
            point.put("est", estimated);
            point.put("cplt", found[0] == found[1]);
            point.put("total", Math.round(total * 1000) / 1000.0);
            points.add(point);
        }
        return points;
    }

    /**
     * Adds the readings of [from, to) into zones by the tariff's hours (all into zones[0] without a
     * tariff); found gets the hours read and the hours of the period. True when one is an estimate.
     */
    private boolean sum(Record record, String obis, TariffDef tariff, ZonedDateTime from, ZonedDateTime to,
            double[] zones, int[] found) {
        double[] values = readings.get(record.id).get(obis);
        boolean estimated = false;
        for (long hour = from.toEpochSecond() / 3600; hour < to.toEpochSecond() / 3600; hour++) {
            found[1]++;
            int index = (int) (hour - firstHour);
            if (index < 0 || index >= values.length) {
                continue;
            }
            ZonedDateTime time = hourTime(hour);
            zones[tariff == null ? 0 : tariff.hours.charAt(time.getHour()) - '0'] += values[index];
            estimated |= time.toLocalDate().toEpochDay() % data.profile.estimatedEvery == 0;
            found[0]++;
        }
        return estimated;
    }

    /**
     * One message per closed period in which a meter point with notifications on used more than
     * its alarm threshold for that period's type (H an hour, D a day, M a month), newer than start.
     */
    private Object messages(Account account, long start) {
        List<Object> messages = new ArrayList<>();
        long newest = start;
        ZonedDateTime first = hourTime(firstHour);
        long end = (firstHour + readings.values().iterator().next().values().iterator().next().length) * 3600_000L;
        for (Meter meter : account.meters) {
            Record record = recordById(meter.record);
            if (!meter.alarmsEnabled || meter.synch || !record.obis.containsKey(A_PLUS)) {
                continue;
            }
            for (Map.Entry<String, Double> alarm : meter.alarms.entrySet()) {
                ChronoUnit unit = alarm.getKey().equals("H") ? ChronoUnit.HOURS
                        : alarm.getKey().equals("M") ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
                String pattern = unit == ChronoUnit.HOURS ? "yyyy-MM-dd HH:00" : unit == ChronoUnit.DAYS ? "yyyy-MM-dd" : "yyyy-MM";
                for (ZonedDateTime from = first; from.plus(1, unit).toInstant().toEpochMilli() <= end; from = from.plus(1, unit)) {
                    long closed = from.plus(1, unit).toInstant().toEpochMilli();
                    double[] used = new double[1];
                    sum(record, A_PLUS, null, from, from.plus(1, unit), used, new int[2]);
                    if (closed <= start || used[0] <= alarm.getValue()) {
                        continue;
                    }
                    Map<String, String> message = new LinkedHashMap<>();
                    message.put("date", String.valueOf(closed));
                    message.put("meterPoint", record.id);
                    message.put("type", alarm.getKey());
                    message.put("text", String.format("%s (%s): zużycie %.2f kWh przekroczyło próg %.2f kWh.",
                            meter.name != null ? meter.name : record.dev, from.format(DateTimeFormatter.ofPattern(pattern)),
                            used[0], alarm.getValue()));
                    messages.add(message);
                    newest = Math.max(newest, closed);
                }
            }
        }
        return envelope(Map.of("messages", messages, "newest", String.valueOf(newest)), null);
    }

    private static Map<String, Object> envelope(Object response, String error) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response", response);
        reply.put("error", error);
        reply.put("status", error == null ? 200 : 400);
        reply.put("success", error == null);
        return reply;
    }

    private Meter link(Record record) {
        Meter meter = new Meter();
        meter.record = record.id;
        return meter;
    }

    private Account accountOf(String email) {
        return data.accounts.stream().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Meter meterOf(Account account, String id) {
        return account.meters.stream().filter(m -> m.record.equals(id)).findFirst().orElse(null);
    }

    private Record record(String ppe, String dev, String peselNip) {
        return data.records.stream().filter(r -> r.ppe.equals(ppe) && r.dev.equals(dev) && r.peselNip.equals(peselNip))
                .findFirst().orElse(null);
    }

    private Record recordById(String id) {
        return data.records.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    private TariffDef tariff(String name) {
        return data.tariffs.stream().filter(t -> t.name.equals(name)).findFirst().orElse(null);
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(COOKIE)) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    /** The query's parameters, then a form body's or a JSON body's. */
    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json")) {
            for (Map.Entry<String, JsonElement> entry : gson.fromJson(body, JsonObject.class).entrySet()) {
                params.put(entry.getKey(), entry.getValue().getAsString());
            }
        } else {
            decode(body, params);
        }
        return params;
    }

    private static void decode(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }
}
