/*
 * Drives AdminActivity under Robolectric against the shared StandIn server, with one test per
 * console area, and checks each action through the server's own state or through HTTP calls made
 * as other phones. Each test opens the console with open(), selects a tab, waits with waitFor
 * until replies have rendered, then finds cards, rows and buttons by their visible text. setUp
 * copies the server fields the tests change, and putBack drains late replies before writing those
 * copies back, because StandIn.shared() gives every test in the JVM the same server. The tests
 * read and write server state only inside synchronized (server).
 */
package com.cyronix.messenger.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.cyronix.messenger.BlockedActivity;
import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.ServerClient;
import com.cyronix.messenger.data.Store;
import com.cyronix.messenger.games.GameGrants;
import com.cyronix.standin.AdminApi;
import com.cyronix.standin.ChatApi;
import com.cyronix.standin.CoreApi;
import com.cyronix.standin.GamesApi;
import com.cyronix.standin.StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The admin console through AdminActivity against the stand-in: each action changes what the app's other screens see. */
@RunWith(RobolectricTestRunner.class)
public class AdminConsoleTest {
    /**
     * One server for the whole JVM, so any state a test leaves changed is seen by later tests.
     */
    private StandIn server;
    /**
     * Views of the server's APIs; their public fields are the server state that the tests read and
     * write directly.
     */
    private AdminApi admin;
    private CoreApi core;
    private ChatApi chat;
    private GamesApi games;
    private Application app;

    @Before
    public void setUp() {
        server = StandIn.shared();
        admin = server.api(AdminApi.class);
        core = server.api(CoreApi.class);
        chat = server.api(ChatApi.class);
        games = server.api(GamesApi.class);
        app = RuntimeEnvironment.getApplication();
        // The copies are taken under the same lock the tests use for server state. New ArrayList
        // and LinkedHashMap copies are made because the tests change these collections in place.
        synchronized (server) {
            introBefore = core.introVideo;
            announcementBefore = core.announcement;
            editsBefore = new ArrayList<>(core.edits);
            schedulesBefore = new java.util.LinkedHashMap<>(core.schedules);
            reservedBefore = new ArrayList<>(chat.reserved);
            playersBefore = new java.util.LinkedHashMap<>(games.players);
        }
    }

    /**
     * Values captured in setUp and written back in putBack. announcementBefore keeps the object
     * reference, while the collections are shallow copies.
     */
    private boolean introBefore;
    private JsonObject announcementBefore;
    private List<JsonObject> editsBefore;
    private Map<String, CoreApi.Schedule> schedulesBefore;
    private List<String> reservedBefore;
    private Map<String, GamesApi.Player> playersBefore;

    /** The stand-in is shared by every test of this JVM: what these tests changed goes back. */
    @After
    public void putBack() throws InterruptedException {
        // Replies still on their way land now, not in the next test's looper.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of a 10 ms sleep and a looper idle give about half a second for
            // background replies to post their callbacks before the state is reset.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each collection is emptied and refilled in place from its copy, so entries a test added
        // are dropped and entries it removed come back.
        synchronized (server) {
            core.introVideo = introBefore;
            core.announcement = announcementBefore;
            core.edits.clear();
            core.edits.addAll(editsBefore);
            core.schedules.clear();
            core.schedules.putAll(schedulesBefore);
            chat.reserved.clear();
            chat.reserved.addAll(reservedBefore);
            games.players.clear();
            games.players.putAll(playersBefore);
            // Pushes queued for any device are discarded. Devices that tests registered, such as
            // phone-b, are not removed by this reset.
            for (StandIn.Device d : server.devices.values()) d.pushes.clear();
        }
    }

    /**
     * Sets "Before", takes a backup, adds one edit entry and then sets "After", so the newest
     * backup holds "Before" while the live value is "After". Restoring that backup must bring
     * "Before" back both in server state and in what a phone's ping returns.
     */
    @Test
    public void overviewShowsTheServerAndABackupRestoresTheAnnouncement() {
        // The edit is inserted at the front of core.edits. Its single title change from "Old
        // title" to "New title" is what the edits dialog must render inside «» quotes.
        synchronized (server) {
            core.announce("Before");
            admin.backup();
            JsonObject change = StandIn.obj("t", "title", "from", "Old title", "to", "New title");
            core.edits.add(0, StandIn.obj("at", StandIn.now(), "who", "Tester", "appVersion", "1.0",
                    "changes", List.of(change), "more", 0));
            core.announce("After");
        }
        AdminActivity a = open();
        View stats = a.findViewById(R.id.adminStats);
        // The total statistic appearing shows that the overview reply has rendered; the checks
        // that follow read the same view.
        waitFor(() -> texts(stats).contains(a.getString(R.string.admin_stat_total)));
        assertTrue(texts(stats).contains(a.getString(R.string.admin_server)));
        assertEquals(a.getString(R.string.admin_announce_now, "After"),
                ((TextView) a.findViewById(R.id.announceCurrent)).getText().toString());

        click(stats, a.getString(R.string.admin_edits_button));
        assertTrue(texts(dialogView()).contains(a.getString(R.string.change_title, "«Old title»", "«New title»")));
        dialog().dismiss();

        // The current dialog is remembered so the wait can tell when the backups dialog, which may
        // appear only after a reply, has replaced it.
        AlertDialog edits = dialog();
        click(stats, a.getString(R.string.admin_backups));
        waitFor(() -> dialog() != edits);
        // Row 1 is the newest backup: the state before the announcement changed.
        click(dialogView(), a.getString(R.string.admin_restore));
        // Confirms the restore. The wait then watches server state rather than the UI.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return "Before".equals(core.announcement.get("text").getAsString()); } });
        // A ping from an unrelated device id shows that other phones get the restored
        // announcement, not only the console.
        JsonObject ping = call("phone-overview", "POST", "/api/ping", "{}");
        assertEquals("Before", ping.getAsJsonObject("announcement").get("text").getAsString());
    }

    /**
     * Devices tab (index 1). Blocks a registered phone, then checks the timed refresh, the blocked
     * filter and search, and finally makes this phone an admin device through the credentials
     * form.
     */
    @Test
    public void blockingADeviceShowsItTheBlockAndThisPhoneCanBeTrusted() {
        // The card is later found by "Acme Bee", the manufacturer and model joined by a space.
        call("phone-b", "POST", "/api/device", "{\"manufacturer\":\"Acme\",\"model\":\"Bee\",\"appVersion\":\"1.0\"}");
        AdminActivity a = open();
        tab(a, 1);
        View list = a.findViewById(R.id.adminList);
        waitFor(() -> card(list, "Acme Bee") != null);
        ((CompoundButton) card(list, "Acme Bee").findViewById(R.id.deviceBlocked)).performClick();
        waitFor(() -> { synchronized (server) { return server.devices.get("phone-b").blocked; } });
        // The blocked phone learns it from the reply to its own ping.
        assertTrue(call("phone-b", "POST", "/api/ping", "{}").get("blocked").getAsBoolean());

        // A phone that turns up while the list is shown appears with the next refresh.
        call("phone-c", "POST", "/api/device", "{\"manufacturer\":\"Acme\",\"model\":\"Cee\"}");
        // idleFor runs any main-looper task posted for the next 15 seconds, including a scheduled
        // list refresh if one falls within that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        waitFor(() -> card(list, "Acme Cee") != null);
        ((com.google.android.material.chip.Chip) a.findViewById(R.id.filterBlocked)).performClick();
        // The blocked chip hides phone-c, which is not blocked, and keeps phone-b.
        waitFor(() -> card(list, "Acme Cee") == null);
        ((EditText) a.findViewById(R.id.adminSearch)).setText("bee");
        // The search "bee" matches "Acme Bee" regardless of case and leaves exactly one card. The
        // count is read with no wait, so the test expects search to filter without a server round
        // trip.
        assertEquals(1, ((ViewGroup) list).getChildCount());
        assertTrue(texts(list).contains("Acme Bee"));

        // Confirming this form with the server's admin credentials stores a token on this phone
        // and marks its install id as an admin device.
        a.findViewById(R.id.adminDeviceButton).performClick();
        View form = dialogView();
        ((EditText) form.findViewById(R.id.adminLoginInput)).setText(server.adminLogin);
        ((EditText) form.findViewById(R.id.adminPasswordInput)).setText(server.adminPassword);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AdminAccess.isAdminDevice(a));
        synchronized (server) {
            // The server maps the token saved on this phone back to this phone's install id.
            assertTrue(server.devices.get(Store.get().installId()).adminDevice);
            assertEquals(Store.get().installId(), admin.tokens.get(AdminAccess.token(a)));
        }
        // What MainActivity's ten taps send.
        assertEquals(200, status(AdminAccess.tokenHeaders(AdminAccess.token(a))));
    }

    /**
     * Renames, messages, revokes and forgets phone-r. It starts as an admin device with a known
     * token, so the revoke can be checked by that token being refused.
     */
    @Test
    public void aDeviceIsRenamedMessagedRevokedAndForgotten() {
        call("phone-r", "POST", "/api/device", "{\"manufacturer\":\"Acme\",\"model\":\"Ar\"}");
        synchronized (server) {
            server.devices.get("phone-r").adminDevice = true;
            admin.tokens.put("token-of-phone-r", "phone-r");
        }
        AdminActivity a = open();
        tab(a, 1);
        View list = a.findViewById(R.id.adminList);
        waitFor(() -> card(list, "Acme Ar") != null);
        card(list, "Acme Ar").findViewById(R.id.deviceRename).performClick();
        // The dialog's first visible EditText is the input, since the predicate accepts any.
        find(dialogView(), EditText.class, v -> true).setText("Front desk");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A named card shows the name, " · ", then the model, so later lookups by "Acme Ar" still
        // find the card after the rename.
        waitFor(() -> card(list, "Front desk · Acme Ar") != null);
        assertEquals("Front desk", server.devices.get("phone-r").name);

        card(list, "Acme Ar").findViewById(R.id.deviceMessage).performClick();
        find(dialogView(), EditText.class, v -> true).setText("Please update");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each ping is a fresh HTTP call from phone-r, repeated by waitFor until its pushes array
        // carries the message.
        waitFor(() -> call("phone-r", "POST", "/api/ping", "{}").getAsJsonArray("pushes").toString().contains("Please update"));

        // A long press opens the admin credentials form; confirming it revokes phone-r's admin
        // status.
        card(list, "Acme Ar").performLongClick();
        View form = dialogView();
        ((EditText) form.findViewById(R.id.adminLoginInput)).setText(server.adminLogin);
        ((EditText) form.findViewById(R.id.adminPasswordInput)).setText(server.adminPassword);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return !server.devices.get("phone-r").adminDevice; } });
        // The revoked token now gets 401 from the admin login endpoint, where a live token gets
        // 200.
        assertEquals(401, status(AdminAccess.tokenHeaders("token-of-phone-r")));

        // Looked up afresh, as the list may have been redrawn since the revoke.
        waitFor(() -> card(list, "Acme Ar") != null);
        card(list, "Acme Ar").findViewById(R.id.deviceForget).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return !server.devices.containsKey("phone-r"); } });
        // A list reload still on its way may bring the card back until the next refresh: open the tab again.
        tab(a, 0);
        tab(a, 1);
        waitFor(() -> card(list, "Acme Ar") == null);
    }

    /**
     * Blocks this phone from the Devices list while MainActivity runs and expects the app to start
     * BlockedActivity. It then unblocks the phone on the server and registers again.
     */
    @Test
    public void thisPhoneBlockedFromTheListSeesTheBlockedScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String me = Store.get().installId();
        // Waits until the server counts this install id online, so MainActivity is connected when
        // the block lands.
        waitFor(() -> server.online(me));
        AdminActivity a = open();
        tab(a, 1);
        View list = a.findViewById(R.id.adminList);
        // This phone's card is found by its formatted install-id line rather than by a model.
        String mine = a.getString(R.string.admin_install_id, me);
        waitFor(() -> card(list, mine) != null);
        card(list, mine).findViewById(R.id.deviceBlocked).performClick();
        // The server drops the phone's stream; reconnecting, it is refused and the app shows the block.
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so every poll takes one start
            // off the queue. The wait ends once the intent it takes is a BlockedActivity start.
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && BlockedActivity.class.getName().equals(next.getComponent().getClassName());
        });
        synchronized (server) {
            // Unblocked directly in server state. Registration is then run again, and the wait
            // checks that Store no longer reports the phone as blocked.
            server.devices.get(me).blocked = false;
        }
        Store.get().register();
        waitFor(() -> !Store.get().isBlocked());
    }

    /**
     * Messenger tab (index 2). Bans a user with the switch in its row, changes the username
     * through a dialog opened from the row's text, and adds reserved names.
     */
    @Test
    public void messengerBansAnAccountForcesAUsernameAndReservesNames() {
        ChatApi.User user = new ChatApi.User();
        synchronized (server) {
            user.id = server.nextId();
            user.username = "mira_k";
            user.name = "Mira";
            user.created = StandIn.now();
            chat.users.put(user.id, user);
        }
        AdminActivity a = open();
        tab(a, 2);
        View box = a.findViewById(R.id.adminMessenger);
        waitFor(() -> row(box, "@mira_k") != null);
        // The row's only switch is the ban toggle.
        find(row(box, "@mira_k"), CompoundButton.class, v -> true).performClick();
        waitFor(() -> { synchronized (server) { return user.banned; } });

        // Looked up again after the ban, as the list may have reloaded.
        waitFor(() -> row(box, "@mira_k") != null);
        find(row(box, "@mira_k"), TextView.class, v -> v.getText().toString().contains("@mira_k")).performClick();
        // Typed with a leading @; the server must store "mira_new" without it, and chat.find must
        // resolve the @ form back to the same user.
        find(dialogView(), EditText.class, v -> true).setText("@mira_new");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return "mira_new".equals(user.username); } });
        assertEquals(user, chat.find("@mira_new"));

        AlertDialog rename = dialog();
        click(box, a.getString(R.string.admin_reserved));
        waitFor(() -> dialog() != rename);
        // One input "@Support, god" must yield two reserved names, "support" and "god": split at
        // the comma, with the @ and spaces stripped and the text lower-cased.
        find(dialogView(), EditText.class, v -> true).setText("@Support, god");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return chat.reserved.contains("support") && chat.reserved.contains("god"); } });
    }

    /**
     * Opens the groups dialog from the Messenger tab and bans the group with the switch in its
     * row.
     */
    @Test
    public void aGroupIsBannedFromTheGroupsList() {
        ChatApi.Chat group = new ChatApi.Chat();
        synchronized (server) {
            group.id = server.nextId();
            group.kind = "group";
            group.title = "Chess club";
            group.created = StandIn.now();
            chat.chats.put(group.id, group);
        }
        AdminActivity a = open();
        tab(a, 2);
        click(a.findViewById(R.id.adminMessenger), a.getString(R.string.admin_groups));
        // The dialog must exist and hold the group's row, which appears only once the groups list
        // has loaded.
        waitFor(() -> dialog() != null && row(dialogView(), "Chess club") != null);
        find(row(dialogView(), "Chess club"), CompoundButton.class, v -> true).performClick();
        waitFor(() -> { synchronized (server) { return group.banned; } });
    }

    @Test
    public void schedulesGrantAccessAndSetThePassword() {
        ChatApi.User user = new ChatApi.User();
        CoreApi.Schedule schedule = new CoreApi.Schedule("s7", "Class seven");
        synchronized (server) {
            user.id = server.nextId();
            user.username = "pupil_one";
            user.name = "Pupil";
            chat.users.put(user.id, user);
            core.schedules.put(schedule.id, schedule);
        }
        AdminActivity a = open();
        tab(a, 3);
        View box = a.findViewById(R.id.adminSchedules);
        waitFor(() -> card(box, "Class seven") != null);
        click(card(box, "Class seven"), a.getString(R.string.admin_s_grant));
        find(dialogView(), EditText.class, v -> true).setText("@pupil_one");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return core.canSee(schedule, user.id); } });

        // The redrawn card must list "@pupil_one" before the next click, which shows the grant
        // reached the UI.
        waitFor(() -> card(box, "Class seven") != null && texts(card(box, "Class seven")).contains("@pupil_one"));
        click(card(box, "Class seven"), a.getString(R.string.admin_s_password_short));
        find(dialogView(), EditText.class, v -> true).setText("open sesame");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return "open sesame".equals(schedule.password); } });
    }

    /**
     * Games tab (index 4). Grants currency to a player, bans it, then resets its saved state,
     * checking each step through the player object and the games sync endpoint.
     */
    @Test
    public void gamesGrantACurrencyBanAndResetAPlayer() {
        GamesApi.Player player;
        synchronized (server) {
            server.device("phone-g").model = "Gee";
            // A non-empty state gives the reset something to clear.
            player = games.player("phone-g");
            player.name = "Gamer";
            player.synced = true;
            player.state = JsonParser.parseString("{\"best\":{\"BUBBLES\":50}}").getAsJsonObject();
        }
        AdminActivity a = open();
        tab(a, 4);
        View box = a.findViewById(R.id.adminGames);
        waitFor(() -> card(box, "Gamer") != null);
        // Game cards reuse the device-card button ids: deviceMessage opens the grant dialog,
        // deviceBlocked bans and deviceRename resets.
        card(box, "Gamer").findViewById(R.id.deviceMessage).performClick();
        // Only the amount is entered; the currency left in place must be the first entry of
        // GameGrants.CURRENCIES.
        find(dialogView(), EditText.class, v -> true).setText("25");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return !player.grants.isEmpty(); } });
        JsonObject grant = player.grants.get(0);
        assertEquals(GameGrants.CURRENCIES[0], grant.get("currency").getAsString());
        // Compared as a double with zero tolerance, so a typed 25 must arrive as exactly 25.0.
        assertEquals(25.0, grant.get("amount").getAsDouble(), 0);

        waitFor(() -> card(box, "Gamer") != null);
        card(box, "Gamer").findViewById(R.id.deviceBlocked).performClick();
        waitFor(() -> { synchronized (server) { return player.banned; } });
        // A sync from phone-g at its current revision must answer with banned set to true.
        assertTrue(call("phone-g", "POST", "/api/games/sync", "{\"rev\":" + player.rev + "}").get("banned").getAsBoolean());

        waitFor(() -> card(box, "Gamer") != null);
        card(box, "Gamer").findViewById(R.id.deviceRename).performClick();
        // The reset dialog is a list, and its first item is chosen before confirming.
        dialog().getListView().performItemClick(null, 0, 0);
        // The revision is read before confirming so the wait can see it rise. For example, rev 3
        // must become 4 or more while the state empties.
        int rev = player.rev;
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { synchronized (server) { return player.rev > rev && player.state.size() == 0; } });
        // The app's next sync takes the emptied state back.
        assertTrue(call("phone-g", "POST", "/api/games/sync", "{\"rev\":" + rev + "}").has("state"));
    }

    /**
     * Selecting tab 4, then 5, then 4 starts two games loads back to back. The leaderboard heading
     * must still appear once, not once per load.
     */
    @Test
    public void gamesLoadedTwiceInARowShowTheBackupsAndLeaderboardOnce() {
        AdminActivity a = open();
        tab(a, 4);
        tab(a, 5);
        tab(a, 4);
        View box = a.findViewById(R.id.adminGames);
        String leaderboard = a.getString(R.string.leaderboard);
        waitFor(() -> texts(box).contains(leaderboard));
        // Time for the other load's backups reply to come in too.
        long until = System.currentTimeMillis() + 600;
        // waitFor keeps idling the looper through these 600 ms, so late replies are delivered
        // rather than slept through.
        waitFor(() -> System.currentTimeMillis() > until);
        // Equal first and last index means the heading text occurs at most once in the tab's text.
        assertEquals(texts(box).indexOf(leaderboard), texts(box).lastIndexOf(leaderboard));
    }

    /**
     * Messages tab (index 5). Turns off the intro video, posts an announcement and sends a
     * broadcast push, checking each on the server or through a ping from phone-m.
     */
    @Test
    public void messagesSwitchTheIntroAnnounceAndBroadcast() {
        call("phone-m", "POST", "/api/device", "{\"model\":\"Em\"}");
        synchronized (server) {
            core.introVideo = true;
        }
        AdminActivity a = open();
        tab(a, 5);
        CompoundButton intro = a.findViewById(R.id.introVideoSwitch);
        // The switch showing the server's true value proves the settings loaded before it is
        // toggled.
        waitFor(intro::isChecked);
        intro.performClick();
        waitFor(() -> { synchronized (server) { return !core.introVideo; } });
        assertFalse(call("phone-m", "POST", "/api/ping", "{}").get("introVideo").getAsBoolean());

        ((EditText) a.findViewById(R.id.announceInput)).setText("School is closed");
        a.findViewById(R.id.announceSend).performClick();
        waitFor(() -> { synchronized (server) { return core.announcement != null
                && "School is closed".equals(core.announcement.get("text").getAsString()); } });

        ((EditText) a.findViewById(R.id.pushTitle)).setText("Hi everyone");
        a.findViewById(R.id.pushSend).performClick();
        // The broadcast asks for confirmation before it is sent.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> call("phone-m", "POST", "/api/ping", "{}").getAsJsonArray("pushes").toString().contains("Hi everyone"));
    }

    /**
     * Tests tab (index 6). Sends a test push to this phone and triggers the blocked and chaos
     * previews, which are checked as started intents only.
     */
    @Test
    public void testsTabPushesToThisPhoneAndOpensTheScreens() {
        AdminActivity a = open();
        tab(a, 6);
        View box = a.findViewById(R.id.adminTests);
        click(box, a.getString(R.string.test_push_self));
        String me = Store.get().installId();
        waitFor(() -> { synchronized (server) { return server.devices.get(me).pushes.toString()
                .contains(a.getString(R.string.test_push_title)); } });

        click(box, a.getString(R.string.test_blocked_screen));
        Intent blocked = shadowOf(a).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), blocked.getComponent().getClassName());
        // The blocked screen is started with the preview extra set to true.
        assertTrue(blocked.getBooleanExtra("preview", false));

        click(box, a.getString(R.string.test_chaos_spiders));
        Intent chaos = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chaos.getComponent().getClassName());
        // The chaos start must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((chaos.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(texts(box).contains(me));
    }

    // ---- helpers ----

    /** Opens the console the way the login does, with the stand-in's own login and password. */
    private AdminActivity open() {
        // A plain Activity acts as the caller. The intent that AdminActivity.open starts from it
        // is replayed into a real AdminActivity.
        android.app.Activity login = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AdminActivity.open(login, server.adminLogin, server.adminPassword);
        Intent intent = shadowOf(login).getNextStartedActivity();
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        // The console counts as open once the stats view has children, that is, once the first
        // overview has rendered.
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.adminStats)).getChildCount() > 0);
        return a;
    }

    private static void tab(AdminActivity a, int index) {
        TabLayout tabs = a.findViewById(R.id.adminTabs);
        // getTabAt returns null for an index past the last tab, in which case select throws.
        tabs.getTabAt(index).select();
    }

    /**
     * Polls for up to 8 seconds of wall time and idles the main looper before every check, so
     * callbacks posted by replies run. The condition is tried at least once, and the test fails
     * with "timed out" once the deadline passes. It has package visibility so AdminLoginTest can
     * share it.
     */
    static void waitFor(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep lets background threads deliver replies between idles.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A call as another phone would make it. */
    private JsonObject call(String device, String method, String path, String body) {
        // A new ServerClient carries only the X-Device-Id header, so the server treats the call as
        // coming from that device. The body must parse as a JSON object, and an IOException fails
        // the test.
        try {
            ServerClient.Response r = new ServerClient(server.url(), Map.of("X-Device-Id", device))
                    .request(method, path, body, null);
            return JsonParser.parseString(r.body).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns only the HTTP status of POST /api/admin/login sent with the given headers from
     * device phone-admin. The tests expect 200 for a live token and 401 for a revoked one.
     */
    private int status(Map<String, String> headers) {
        try {
            return new ServerClient(server.url(), Map.of("X-Device-Id", "phone-admin"))
                    .request("POST", "/api/admin/login", null, headers).code;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The latest dialog Robolectric recorded; null until one has been shown.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles first, so a dialog built by the click that just ran has its views in place.
     */
    private static View dialogView() {
        shadowOf(Looper.getMainLooper()).idle();
        return dialog().getWindow().getDecorView();
    }

    /**
     * Depth-first in child order, trying root before its children. Returns the first view of the
     * type that passes the test and is itself VISIBLE, or null. Only that view's own visibility is
     * checked, not its parents'.
     */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> ok) {
        if (type.isInstance(root) && ok.test(type.cast(root)) && root.getVisibility() == View.VISIBLE) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, ok);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The text of every TextView under root, depth-first and joined by newlines. Buttons and
     * switches are TextViews too, so their labels count, including views that are not visible.
     */
    static String texts(View root) {
        List<String> all = new ArrayList<>();
        collect(root, all);
        return String.join("\n", all);
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Clicks the first visible Button whose text equals the given text, failing with "no button …"
     * when there is none, then idles the looper.
     */
    static void click(View root, String text) {
        Button button = find(root, Button.class, v -> text.contentEquals(v.getText()));
        assertNotNull("no button " + text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The outermost child of a list that shows the text somewhere inside. */
    private static View card(View list, String text) {
        // list must be a ViewGroup. Only its direct children are tried, each matched by all the
        // text inside it.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) return group.getChildAt(i);
        }
        return null;
    }

    /** The first horizontal row with a switch that shows the text. */
    private static View row(View root, String text) {
        // Because find tries outer views first, an enclosing horizontal row that holds both the
        // text and a switch is returned before any nested one.
        return find(root, android.widget.LinearLayout.class,
                v -> v.getOrientation() == android.widget.LinearLayout.HORIZONTAL && texts(v).contains(text)
                        && find(v, CompoundButton.class, c -> true) != null);
    }
}
