// Stand-in for the app server's games part: synced progress, leaderboard, currency grants and game backups.
package com.cyronix.standin;

/*
 * Routes: POST /api/games/sync, GET /api/games/leaderboard, POST /api/grants/done.
 *
 * Each player (keyed by X-Device-Id) has the state the app last uploaded and a revision. The revision
 * moves only when the server changes the state on its own side (reset, restore): a sync carrying an
 * older revision then gets the server's state back instead of storing its own. Grants wait in the
 * player's queue until a ping hands them out (CoreApi reads pendingGrants) and the app confirms them
 * through /api/grants/done; the app applies them to its games, and its next sync brings the result.
 *
 * For AdminApi (call under synchronized (standIn)): players, player(id), listPlayers(), grant(id,
 * currency, amount), setBanned(id, on), reset(id, game), backups, backup(), restore(name, id),
 * deleteBackup(name), deleteOldBackups(), leaderboard(null).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesApi {

    /** Game keys the admin resets one by one (state sections of the app's GameData.export). */
    public static final String[] GAMES = {"BUBBLES", "BLOCKS", "TAP", "WATER", "MERGE", "ZEN", "CASINO"};
    public static final String[] CURRENCIES = {"pet_coins", "zen_coins", "zen_gems", "tycoon_coins", "chips"};
    public static final int NAME_MAX = 30;
    public static final int LEADERBOARD_ROWS = 10;

    public static final class Player {
        public String id;
        public String name = "";
        /** The app's export: pet, best, waterLevel, tap, zen, casino. */
        public JsonObject state = new JsonObject();
        public int rev;
        public boolean banned;
        /** False until the first upload; a player the server has not heard from takes the app's copy. */
        public boolean synced;
        public long updatedAt;
        /** Grants not yet confirmed by the app: {id, currency, amount}. */
        public final List<JsonObject> grants = new ArrayList<>();
    }

    public static final class Backup {
        public String name;
        public long at;
        /** Player id -> {name, state}. */
        public final Map<String, JsonObject> players = new LinkedHashMap<>();
    }

    private final StandIn s;
    public final Map<String, Player> players = new LinkedHashMap<>();
    /** Newest first. */
    public final List<Backup> backups = new ArrayList<>();

    public GamesApi(StandIn s) {
        this.s = s;
        s.route("POST", "/api/games/sync", this::sync);
        s.route("GET", "/api/games/leaderboard", req -> req.reply(200, leaderboard(req.deviceId())));
        s.route("POST", "/api/grants/done", req -> {
            String id = req.deviceId();
            JsonArray ids = req.json().getAsJsonArray("ids");
            if (id != null && ids != null) grantsDone(id, ids);
            req.reply(200, StandIn.obj("ok", true));
        });
    }

    public Player player(String id) {
        Player p = players.get(id);
        if (p == null) {
            p = new Player();
            p.id = id;
            players.put(id, p);
        }
        return p;
    }

    private void sync(StandIn.Request req) throws Exception {
        String id = req.deviceId();
        if (id == null || id.isEmpty()) throw new StandIn.Fail(400, "no device id");
        JsonObject body = req.json();
        Player p = player(id);
        String name = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString().trim() : "";
        p.name = name.length() > NAME_MAX ? name.substring(0, NAME_MAX) : name;
        p.updatedAt = StandIn.now();
        int rev = body.has("rev") ? body.get("rev").getAsInt() : 0;
        JsonObject state = body.has("state") && body.get("state").isJsonObject() ? body.getAsJsonObject("state") : null;
        JsonObject reply = new JsonObject();
        if (!p.synced || rev == p.rev) {
            // A server that lost its data (restart) keeps the app's revision rather than send back nothing.
            if (!p.synced) p.rev = Math.max(p.rev, rev);
            if (state != null) {
                p.state = state;
                p.synced = true;
            }
        } else {
            // Changed here since the app last synced: the app adopts this copy.
            reply.add("state", p.state.deepCopy());
        }
        reply.addProperty("rev", p.rev);
        reply.addProperty("banned", p.banned);
        req.reply(200, reply);
    }

    // ---- grants ----

    public JsonObject grant(String id, String currency, double amount) {
        if (!List.of(CURRENCIES).contains(currency)) throw new StandIn.Fail(400, "unknown currency");
        JsonObject g = StandIn.obj("id", String.valueOf(s.nextId()), "currency", currency, "amount", amount);
        player(id).grants.add(g);
        return g;
    }

    /** What a ping hands out to this device. */
    public JsonArray pendingGrants(String deviceId) {
        JsonArray out = new JsonArray();
        Player p = players.get(deviceId);
        if (p != null) for (JsonObject g : p.grants) out.add(g.deepCopy());
        return out;
    }

    public void grantsDone(String deviceId, JsonArray ids) {
        Player p = players.get(deviceId);
        if (p == null) return;
        List<String> done = new ArrayList<>();
        for (JsonElement e : ids) if (e.isJsonPrimitive()) done.add(e.getAsString());
        p.grants.removeIf(g -> done.contains(g.get("id").getAsString()));
    }

    // ---- admin actions ----

    public void setBanned(String id, boolean banned) {
        player(id).banned = banned;
    }

    /** Resets a game (one of GAMES), or everything when game is null; for one player, or all when id is null. */
    public void reset(String id, String game) {
        for (Player p : id == null ? new ArrayList<>(players.values()) : List.of(player(id))) {
            if (game == null) {
                p.state = new JsonObject();
            } else {
                switch (game) {
                    case "BUBBLES":
                    case "BLOCKS":
                    case "MERGE":
                        if (p.state.has("best") && p.state.get("best").isJsonObject()) {
                            p.state.getAsJsonObject("best").addProperty(game, 0);
                        }
                        break;
                    case "WATER":
                        p.state.addProperty("waterLevel", 1);
                        break;
                    case "TAP":
                        p.state.remove("tap");
                        break;
                    case "ZEN":
                        p.state.remove("zen");
                        break;
                    case "CASINO":
                        p.state.remove("casino");
                        break;
                    default:
                        throw new StandIn.Fail(400, "unknown game");
                }
            }
            p.rev++;
            p.synced = true;
        }
    }

    public Backup backup() {
        Backup b = new Backup();
        b.at = StandIn.now();
        b.name = "games-" + s.nextId();
        for (Player p : players.values()) {
            if (p.synced) b.players.put(p.id, StandIn.obj("name", p.name, "state", p.state.deepCopy()));
        }
        backups.add(0, b);
        return b;
    }

    /** Puts back a backup, whole or (id not null) for one player; false when there is no such backup or player. */
    public boolean restore(String name, String id) {
        Backup b = backup(name);
        if (b == null || (id != null && !b.players.containsKey(id))) return false;
        for (Map.Entry<String, JsonObject> e : b.players.entrySet()) {
            if (id != null && !id.equals(e.getKey())) continue;
            Player p = player(e.getKey());
            p.state = e.getValue().getAsJsonObject("state").deepCopy();
            p.rev++;
            p.synced = true;
        }
        return true;
    }

    public Backup backup(String name) {
        for (Backup b : backups) if (b.name.equals(name)) return b;
        return null;
    }

    public boolean deleteBackup(String name) {
        return backups.removeIf(b -> b.name.equals(name));
    }

    /** Deletes every backup but the newest; returns how many went. */
    public int deleteOldBackups() {
        int gone = 0;
        for (Iterator<Backup> it = backups.listIterator(Math.min(1, backups.size())); it.hasNext(); gone++) {
            it.next();
            it.remove();
        }
        return gone;
    }

    /** The admin's player list: {id, name, deviceName, model, updatedAt, banned, grants, state}. */
    public JsonArray listPlayers() {
        JsonArray out = new JsonArray();
        for (Player p : players.values()) {
            StandIn.Device d = s.devices.get(p.id);
            JsonArray grants = new JsonArray();
            for (JsonObject g : p.grants) grants.add(g.deepCopy());
            out.add(StandIn.obj("id", p.id, "name", p.name, "deviceName", d == null ? "" : d.name,
                    "model", d == null ? "" : d.model, "updatedAt", p.updatedAt, "banned", p.banned,
                    "grants", grants, "state", p.state.deepCopy()));
        }
        return out;
    }

    // ---- leaderboard ----

    /**
     * {"games": [{"game", "rows": [{"name", "value", "me"}]}]}: named players who are not banned, best
     * first, LEADERBOARD_ROWS per game; "me" marks the asking device's row.
     */
    public JsonObject leaderboard(String me) {
        String[][] boards = {
                {"BUBBLES", "best", "BUBBLES"}, {"BLOCKS", "best", "BLOCKS"}, {"MERGE", "best", "MERGE"},
                {"WATER", null, "waterLevel"}, {"TYCOON", "tap", "total"}, {"ZEN", "zen", "total"}
        };
        JsonArray games = new JsonArray();
        for (String[] board : boards) {
            List<Object[]> rows = new ArrayList<>();
            for (Player p : players.values()) {
                if (p.banned || p.name.isEmpty()) continue;
                double v = number(board[1] == null ? p.state : section(p.state, board[1]), board[2]);
                // Water starts at level 1, so only a solved level counts.
                if (v > (board[0].equals("WATER") ? 1 : 0)) rows.add(new Object[]{p, v});
            }
            rows.sort((a, b) -> Double.compare((double) b[1], (double) a[1]));
            JsonArray list = new JsonArray();
            for (int i = 0; i < Math.min(LEADERBOARD_ROWS, rows.size()); i++) {
                Player p = (Player) rows.get(i)[0];
                list.add(StandIn.obj("name", p.name, "value", rows.get(i)[1], "me", p.id.equals(me)));
            }
            games.add(StandIn.obj("game", board[0], "rows", list));
        }
        return StandIn.obj("games", games);
    }

    private static JsonObject section(JsonObject state, String key) {
        return state.has(key) && state.get(key).isJsonObject() ? state.getAsJsonObject(key) : null;
    }

    private static double number(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) return 0;
        try {
            return o.get(key).getAsDouble();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
