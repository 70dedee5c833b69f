/*
 * The main screen of the messenger keeps several pages in one container and switches among them
 * with showPage. Chats, contacts, settings and profile are tabs; schedule, today and games are
 * section pages. While started, it listens to the shared Store and re-renders on data, connection,
 * update, announcement and block events. A one-second ticker keeps the Today page and the day
 * strip current. Schedule editing opens only after a password unlock through the Store, and
 * unsaved edits are applied on demand or pushed out when the activity stops. Other features are a
 * tap-count admin entry, a swipeable update banner, a one-time notification prompt and an idle
 * timer that starts the ChaosView from the mascot's spot.
 */
package com.cyronix.messenger;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyronix.messenger.admin.AdminAccess;
import com.cyronix.messenger.admin.AdminActivity;
import com.cyronix.messenger.chat.ChatSheet;
import com.cyronix.messenger.chat.Chats;
import com.cyronix.messenger.chat.ChatsPage;
import com.cyronix.messenger.chat.ContactsPage;
import com.cyronix.messenger.chat.ProfilePage;
import com.cyronix.messenger.chat.SectionsMenu;
import com.cyronix.messenger.chat.SettingsPage;
import com.cyronix.messenger.chat.TabBar;
import com.cyronix.messenger.data.Store;
import com.cyronix.messenger.games.Game;
import com.cyronix.messenger.games.GameActivity;
import com.cyronix.messenger.games.GameData;
import com.cyronix.messenger.games.Leaderboard;
import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.notify.Notifier;
import com.cyronix.messenger.ui.ChaosView;
import com.cyronix.messenger.ui.DayStripAdapter;
import com.cyronix.messenger.ui.MascotView;
import com.cyronix.messenger.ui.ScheduleRenderer;
import com.cyronix.messenger.ui.Texts;
import com.cyronix.messenger.util.Notice;
import com.cyronix.messenger.util.TimeLogic;
import com.cyronix.messenger.util.Views;
import com.cyronix.messenger.widget.WidgetUpdater;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;

/**
 * Registered as a Store listener in onStart and removed in onStop, so the callbacks below arrive
 * only while the activity is started.
 */
public class MainActivity extends BaseActivity implements Store.Listener {

    /**
     * Bundle keys used across recreation. The selected date is stored as an epoch-day long and the
     * open page as its view id.
     */
    private static final String STATE_DATE = "selected_date";
    private static final String STATE_PAGE = "page";

    /**
     * Preference key read by clodikFree from the "prefs" file. It defaults to false, so the idle
     * timer arms only once something stores true under this key.
     */
    private static final String KEY_CLODIK_FREEDOM = "clodik_freedom";
    /**
     * Time with no touch-down before unleashClodik runs. Each ACTION_DOWN in dispatchTouchEvent
     * and each onStart restarts the wait.
     */
    private static final long CLODIK_IDLE_MS = 30_000;

    /** Ask the next created activity to play the window fade-in. */
    private static boolean fadeInNext = false;
    /**
     * Static, so a request made before this activity exists still reaches it. The first onStart
     * that sees it copies it, clears it and runs it 600 ms later.
     */
    private static String pendingTest = null;

    /** Open the app on the Today page. */
    public static final String EXTRA_TODAY = "open_today";

    /** A test was asked, so whatever starts next opens straight into it. */
    public static void requestTest(String auto) { pendingTest = auto; }
    /**
     * Set to true in prefs just before the permission dialog launches, so the prompt is not
     * repeated whatever the user answered.
     */
    private static final String KEY_ASKED_NOTIFICATIONS = "asked_notifications";

    /** Credits taps needed when this device holds an admin token. */
    private static final int ADMIN_DEVICE_TAPS = 10;

    /** Credits taps needed to open the admin login. */
    private static final int ADMIN_TAPS = 20;

    /** A pause this long cancels a started tap sequence. */
    private static final long ADMIN_TAP_GAP_MS = 2000;

    /**
     * The Store singleton fetched in onCreate. Nearly all data, edit state, saving and network
     * requests go through it.
     */
    private Store store;
    /**
     * Also works as a "views are bound" flag. It stays null when onCreate stopped early for a
     * blocked store, so onNewIntent, onStart, onStop and onSaveInstanceState check it and skip
     * their work.
     */
    private View sectionBar;

    private TextView statusLine;
    private TextView sectionTitle;
    /** Where the section back button goes (utility pages return to the dashboard). */
    private int backTo = R.id.nav_chats;

    private View pageSchedule;
    private View pageToday;
    private View pageGames;
    /**
     * Placeholder built in code by bindViews and refilled by fillNoSchedule whenever a schedule
     * page is open without a selected schedule.
     */
    private LinearLayout noSchedule;

    private TextView monthLabel;
    private RecyclerView dayStrip;
    private TextView dayHeader;
    private TextView editHint;
    private LinearLayout scheduleContainer;

    private TextView todayHeader;
    private LinearLayout todayContainer;
    private TextView todayStatus;
    private View todayHomeRow;
    private TextView todayHome;

    private TabBar tabBar;
    private SectionsMenu sectionsMenu;
    private ImageButton editButton;
    private ExtendedFloatingActionButton applyButton;

    private DayStripAdapter dayAdapter;
    private MascotView mascot;
    private ChaosView chaos;
    private boolean swallowTouch;
    private View updateBanner;
    private static boolean updateBannerShown;   // once per launch

    private OnBackPressedCallback backCallback;
    private OnBackPressedCallback sectionBackCallback;

    private LocalDate selectedDate;
    /** Today's date as last seen by the ticker. */
    private LocalDate knownToday;
    /** The schedule day Today is currently showing, and how far its status was rendered. */
    private LocalDate shownTodayTarget;
    /**
     * Sentinel that refreshToday compares with status.highlight() to decide whether the Today list
     * must be drawn again. It is updated together with shownTodayTarget.
     */
    private int shownHighlight = Integer.MIN_VALUE;

    /**
     * Bound to the main looper, so the ticker, the banner timer, the idle timer and the delayed
     * test all run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself one second after each onTick. onStart posts it and onStop removes it, so it
     * ticks only while the activity is started.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            onTick();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Held in fields so that removeCallbacks can cancel the exact instance that was posted.
     */
    private final Runnable hideBanner = () -> dismissBanner(0, -1);
    private final Runnable unleashClodik = () -> unleash(null);

    /** Credits taps counted towards the admin entry, and the last tap's time. */
    private int adminTaps;
    /**
     * Uptime milliseconds, so wall-clock changes do not affect the 2000 ms gap check in
     * creditsTapped.
     */
    private long lastAdminTap;

    /** Asks Android PERMISSION for notifications — the system dialog. */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    ok -> { /* the asked-once flag lives in prefs, whatever the answer */ });

    /** Which dashboard page is open. */
    private int page = R.id.nav_chats;

    /**
     * Chats singleton obtained in bindViews. onStart and onStop tell it about foreground state,
     * and pickSchedule and fillNoSchedule use it for schedule loading and login state.
     */
    private Chats chats;
    private ChatsPage pageChats;
    private ContactsPage pageContacts;
    private SettingsPage pageSettingsTab;
    private ProfilePage pageProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = Store.get();

        // Checked before any layout is set. A blocked store sends the user to BlockedActivity and
        // leaves every view field null, which the lifecycle methods below rely on.
        if (store.isBlocked()) {
            openBlockedScreen();
            return;
        }

        setContentView(R.layout.activity_main);

        knownToday = TimeLogic.today();
        // A restored state brings back the saved date, falling back to today's epoch day if the
        // key is missing. A fresh start uses today.
        selectedDate = savedInstanceState == null
                ? knownToday
                : LocalDate.ofEpochDay(savedInstanceState.getLong(STATE_DATE, knownToday.toEpochDay()));

        // bindViews must come first, because the setup steps and listeners that follow dereference
        // the fields it assigns, such as pageSettingsTab, updateBanner, chaos and applyButton.
        bindViews();
        setupInsets();
        setupToolbar();
        setupSchedulePage();
        setupSettingsPage();
        setupUpdateBanner();
        setupGamesPage();

        // Closing the card only tells the Store. The card itself is hidden later, when
        // onAnnouncementChanged reports that no announcement is left.
        findViewById(R.id.announceClose).setOnClickListener(v -> store.dismissAnnouncement());
        // The mascot is marked away while Clodik runs loose.
        chaos.setHost(new ChaosView.Host() {
            @Override public void onClodikLeft()  { mascot.setAway(true); }
            @Override public void onClodikBack()  { mascot.setAway(false); }
        });

        applyButton.setOnClickListener(v -> saveChanges(false));

        // Starts disabled; showPage enables it on every page except Chats. Back from a tab goes to
        // Chats, and back from a section page goes to backTo.
        sectionBackCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                // A utility page goes back to wherever it was opened from;
                // a dashboard tab returns to the messenger.
                showPage(isTab(page) ? R.id.nav_chats : backTo);
            }
        };
        // The dispatcher consults the most recently added enabled callback first. backCallback and
        // menuBack, registered after this one, therefore win over it whenever they are enabled.
        getOnBackPressedDispatcher().addCallback(this, sectionBackCallback);

        // The intro plays only on a fresh start, not when the state is restored.
        if (savedInstanceState == null) IntroVideo.show(this);

        // Back exits edit mode — and an open keyboard is taken away first.
        backCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                // Reads the keyboard state from the root's current insets, so the first back press
                // while typing only closes the keyboard.
                androidx.core.view.WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(findViewById(R.id.root));
                boolean kb = wi != null
                        && wi.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime());
                if (kb) { hideKeyboard(); return; }
                // This callback is enabled only while editing with dirty data (see updateEditUi),
                // so this path always offers the apply or discard dialog.
                requestExitEdit();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // The toolbar back arrow always goes to backTo. System back on a tab page goes to Chats
        // instead.
        findViewById(R.id.sectionBack).setOnClickListener(v -> showPage(backTo));

        // The four dashboard pages navigate through the same showPage, so backTo tracking and
        // visibility rules apply to them too.
        pageChats.setHost(this::showPage);
        pageContacts.setHost(this::showPage);
        pageSettingsTab.setHost(this::showPage);
        pageProfile.setHost(this::showPage);

        // Post photos come from the system picker, images only.
        androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>
                pickPost = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
                uri -> pageProfile.postPicked(uri));
        // The launcher must be registered during onCreate, before the activity starts. The profile
        // page gets only a Runnable that launches it with the ImageOnly filter.
        pageProfile.setPostPicker(() -> pickPost.launch(
                new androidx.activity.result.PickVisualMediaRequest.Builder()
                        .setMediaType(androidx.activity.result.contract.ActivityResultContracts
                                .PickVisualMedia.ImageOnly.INSTANCE).build()));

        // The nav_more entry opens or closes the overlay sections menu instead of switching pages.
        tabBar.setOnSelect(id -> {
            if (id == R.id.nav_more) sectionsMenu.toggle();
            else showPage(id);
        });
        sectionsMenu.setOnPick(this::showPage);
        sectionsMenu.setTodayName(this::todayName);
        // Back closes the sections menu first.
        OnBackPressedCallback menuBack = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { sectionsMenu.hide(); }
        };
        getOnBackPressedDispatcher().addCallback(this, menuBack);
        // menuBack is enabled only while the menu is open. Being registered last, it takes the
        // first back press and just closes the menu.
        sectionsMenu.setOnOpenChanged(open -> menuBack.setEnabled(open));

        // A restored page id comes first. Otherwise the EXTRA_TODAY flag opens Today, and without
        // it the app opens on Chats.
        showPage(savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE, R.id.nav_chats)
                : (getIntent().getBooleanExtra(EXTRA_TODAY, false) ? R.id.nav_today : R.id.nav_chats));
        // The static flag is consumed by the first activity created after it is set. The root then
        // fades from transparent to opaque over 220 ms.
        if (fadeInNext) {
            fadeInNext = false;
            View root = findViewById(R.id.root);
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(220).start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity receives the request to open Today here.
        if (sectionBar != null && intent.getBooleanExtra(EXTRA_TODAY, false))
            showPage(R.id.nav_today);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skip the setup work entirely when we are being finished (blocked).
        if (sectionBar == null) return;
        // Listener registration, foreground state, the ticker and the idle timer are all undone in
        // onStop, so they stay paired with the started state.
        store.addListener(this);
        chats.foreground(true);
        chats.loadSchedules();
        renderAll();
        handler.post(ticker);
        restartIdleTimer();
        // Catches an update found while the activity was stopped, when the listener was not
        // registered. onUpdateAvailable still limits the banner to once per launch.
        Store.UpdateInfo pending = store.getAvailableUpdate();
        if (pending != null) onUpdateAvailable(pending);   // pick up a verdict already in
        WidgetUpdater.updateAll(this);
        onAnnouncementChanged();
        askForNotifications();
        // The request is copied and cleared before the delayed post, so a later onStart cannot
        // replay it. The 600 ms delay lets the first render settle.
        if (pendingTest != null) {
            String auto = pendingTest;
            pendingTest = null;
            handler.postDelayed(() -> runTest(auto), 600);
        }
    }

    /** Plays whatever test was asked for, without any clicking. */
    private void runTest(String auto) {
        // A "chaos:NAME" request maps NAME to a ChaosView.Action constant with valueOf. For
        // example, "chaos:NOPE" with no such constant throws IllegalArgumentException and falls
        // back to unleash(null).
        if (auto.startsWith("chaos:")) {
            try { unleash(ChaosView.Action.valueOf(auto.substring("chaos:".length()))); }
            catch (IllegalArgumentException ignored) { unleash(null); }
        } else if (auto.equals("banner:update")) {
            // Calls showUpdateBanner directly, so the once-per-launch and manual-check guards in
            // onUpdateAvailable do not apply.
            showUpdateBanner(new Store.UpdateInfo(Long.MAX_VALUE, "9.9.9 (test)", 0, ""));
        } else if (auto.equals("banner:announce")) {
            ((TextView) findViewById(R.id.announceText)).setText(R.string.test_announcement_text);
            // Shows the announcement card directly, without going through the Store's announcement
            // state.
            findViewById(R.id.announceCard).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sectionBar == null) return;   // blocked: nothing was set up
        // Stops the ticker and any pending idle start, and chaos.stopAndRestore ends anything
        // already running before the activity goes to the background.
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(unleashClodik);
        chaos.stopAndRestore();
        store.removeListener(this);
        chats.foreground(false);

        // Going to the background pushes anything unsaved out quietly.
        if (!isChangingConfigurations() && store.isDirty() && !store.isSaving()) {
            store.save(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only when the activity is truly finishing, so rotation keeps edit mode, which lives
        // in the Store.
        if (isFinishing()) store.setEditMode(false);   // never leave edit mode behind
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sectionBar == null) return;
        // The selected date is saved as an epoch-day long, the same form onCreate reads back.
        outState.putLong(STATE_DATE, selectedDate.toEpochDay());
        outState.putInt(STATE_PAGE, page);
    }

    /**
     * Finds the layout views and creates the code-built pages. Every created page is added to the
     * same parent as pageGames, and the order of addView calls sets which children draw on top.
     */
    private void bindViews() {
        sectionBar = findViewById(R.id.sectionBar);
        sectionTitle = findViewById(R.id.sectionTitle);
        statusLine = findViewById(R.id.statusLine);

        pageSchedule = findViewById(R.id.pageSchedule);
        pageToday = findViewById(R.id.pageToday);
        pageGames = findViewById(R.id.pageGames);

        // Chats lives inside the dashboard, next to the tabs it sits among.
        chats = Chats.get(this);
        pageChats = new ChatsPage(this);
        pageChats.setVisibility(View.GONE);
        // The parent is laid out with FrameLayout params; -1 is MATCH_PARENT. Chats is inserted
        // right after the games page, and the other pages are appended.
        ViewGroup paged = (ViewGroup) pageGames.getParent();
        paged.addView(pageChats, paged.indexOfChild(pageGames) + 1,
                new FrameLayout.LayoutParams(-1, -1));
        pageContacts = new ContactsPage(this);
        pageSettingsTab = new SettingsPage(this);
        pageProfile = new ProfilePage(this);
        for (View v : new View[]{pageContacts, pageSettingsTab, pageProfile}) {
            v.setVisibility(View.GONE);
            paged.addView(v, new FrameLayout.LayoutParams(-1, -1));
        }
        tabBar = new TabBar(this);
        // Bottom-aligned 50 dp bar with 14 dp side margins and a 12 dp bottom margin. The params
        // are applied only when the tab bar is added last, below.
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(-1,
                Views.dp(this, 50), Gravity.BOTTOM);
        nlp.setMargins(Views.dp(this, 14), 0, Views.dp(this, 14), Views.dp(this, 12));
        noSchedule = new LinearLayout(this);
        noSchedule.setOrientation(LinearLayout.VERTICAL);
        noSchedule.setGravity(Gravity.CENTER_HORIZONTAL);
        noSchedule.setVisibility(View.GONE);
        paged.addView(noSchedule, new FrameLayout.LayoutParams(-1, -1));

        sectionsMenu = new SectionsMenu(this);
        // The menu overlay is added before the tab bar, so it paints over the pages but under the
        // tab bar.
        paged.addView(sectionsMenu, new FrameLayout.LayoutParams(-1, -1));
        paged.addView(tabBar, nlp);   // last child paints above every page

        monthLabel = findViewById(R.id.monthLabel);
        dayStrip = findViewById(R.id.dayStrip);
        dayHeader = findViewById(R.id.dayHeader);
        editHint = findViewById(R.id.editHint);
        scheduleContainer = findViewById(R.id.scheduleContainer);

        todayHeader = findViewById(R.id.todayHeader);
        todayContainer = findViewById(R.id.todayContainer);
        todayStatus = findViewById(R.id.todayStatus);
        todayHomeRow = findViewById(R.id.todayHomeRow);
        todayHome = findViewById(R.id.todayHome);
        // The mascot is created here and handed to the chats page. refreshToday sets its mood, and
        // unleash reads its on-screen position.
        mascot = new MascotView(this);
        mascot.setPadding(Views.dp(this, 8), 0, Views.dp(this, 8), 0);
        pageChats.setMascot(mascot);
        updateBanner = findViewById(R.id.updateBanner);
        chaos = findViewById(R.id.chaos);

        applyButton = findViewById(R.id.applyButton);
    }

    private void setupInsets() {
        // Pads the root by the system bars and display cutout. The bottom uses the larger of the
        // navigation bar and the keyboard, for example max(48, 800) = 800 px while typing. The tab
        // bar is hidden while the keyboard is visible. Returning CONSUMED stops the insets from
        // being applied again by children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, windowInsets) -> {
            Insets system = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // The bottom padding follows the taller of the system bar and the keyboard.
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            boolean kb = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            v.setPadding(system.left, system.top, system.right,
                    Math.max(system.bottom, ime.bottom));
            if (tabBar != null) tabBar.setVisibility(kb ? View.GONE : View.VISIBLE);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void setupToolbar() {
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(v -> onEditClicked());
    }

    private void setupSchedulePage() {
        // LocalDate clamps the day when shifting months. The 31st minus one month lands on the
        // last day of the previous month.
        findViewById(R.id.prevMonth).setOnClickListener(v -> selectDate(selectedDate.minusMonths(1)));
        findViewById(R.id.nextMonth).setOnClickListener(v -> selectDate(selectedDate.plusMonths(1)));
        findViewById(R.id.goToday).setOnClickListener(v -> selectDate(TimeLogic.today()));
        findViewById(R.id.pickDate).setOnClickListener(v -> openDatePicker());
        monthLabel.setOnClickListener(v -> openDatePicker());

        // Taps on the strip's days go through selectDate, the same path as the arrows and the date
        // picker.
        dayAdapter = new DayStripAdapter(this::selectDate);
        dayStrip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        dayStrip.setAdapter(dayAdapter);
    }

    private void setupSettingsPage() {
        pageSettingsTab.setOnCredits(this::creditsTapped);

        // The settings page drives update checks through this interface. It never talks to the
        // Store directly.
        pageSettingsTab.setUpdates(new SettingsPage.Updates() {
            @Override public void check(java.util.function.BiConsumer<String, String> done) {
                // While a manual check runs, onUpdateAvailable suppresses the banner, because the
                // result is reported to the settings page instead. The flag clears when the result
                // arrives.
                checkingUpdates = true;
                store.checkForUpdate(result -> {
                    checkingUpdates = false;
                    Store.UpdateInfo found = store.getAvailableUpdate();
                    // done receives (versionName, null) when an update exists, ("", null) when the
                    // app is current, and (null, message) on failure.
                    if (found != null) { done.accept(found.versionName, null); return; }
                    // Without a found update, 200 and 404 both count as "up to date". Any other
                    // code is an error. For example, code 500 with no error text reports "HTTP
                    // 500".
                    if (result.code == 200 || result.code == 404)
                        done.accept("", null);          // current
                    else done.accept(null, result.error != null
                            ? result.error : "HTTP " + result.code);
                });
            }
            @Override public String available() {
                Store.UpdateInfo u = store.getAvailableUpdate();
                return u == null ? null : u.versionName;
            }
            @Override public void install() {
                com.cyronix.messenger.util.Updater.start(MainActivity.this);
            }
        });
    }

    /**
     * Taps less than 2000 ms apart add to the count, and a longer pause restarts it at 1. With a
     * saved admin token, exactly the 10th tap tries token login and leaves the count alone.
     * Further quick taps can still reach 20, which opens the password login and resets the count
     * to 0.
     */
    private void creditsTapped() {
        long now = SystemClock.uptimeMillis();
        if (now - lastAdminTap < ADMIN_TAP_GAP_MS) adminTaps++; else adminTaps = 1;
        lastAdminTap = now;
        String savedToken = AdminAccess.token(this);
        if (savedToken != null && adminTaps == ADMIN_DEVICE_TAPS) {
            openAdminWithToken(savedToken);
            return;
        }
        if (adminTaps >= ADMIN_TAPS) {
            adminTaps = 0;
            showAdminLogin();
        }
    }

    // ---- render ----

    private void renderAll() {
        // Redraws the schedule page, the Today page (forced), the edit controls and the schedule
        // gating. updateScheduleAccess runs last because it can override the visibility set by the
        // others.
        refreshSchedulePage();
        refreshToday(true);
        updateEditUi();
        updateScheduleAccess();
    }

    /**
     * nav_contacts counts as a tab here even if it is absent from TabBar.IDS. Any id that is not a
     * tab is treated as a section page.
     */
    private static boolean isTab(int id) {
        if (id == R.id.nav_contacts) return true;
        for (int t : TabBar.IDS) if (t == id) return true;
        return false;
    }

    /** What the sections menu calls Today — "today", "tomorrow", or the weekday. */
    private String todayName() {
        if (!store.hasSchedule()) return getString(R.string.today);
        LocalDateTime now = TimeLogic.now();
        LocalDate cur = TimeLogic.currentScheduleDate(store.data(), now);
        LocalDate real = now.toLocalDate();
        // Compares the schedule's current day with the real date: same day gives "today", the next
        // day gives "tomorrow", and anything else gives the full weekday with its first letter
        // upper-cased in the default locale. An empty weekday is returned as it is, because
        // substring(0, 1) would throw on it.
        if (cur.equals(real)) return getString(R.string.today);
        if (cur.equals(real.plusDays(1))) return getString(R.string.tomorrow);
        String w = Texts.weekdayFull(this, cur);
        return w.isEmpty() ? w : w.substring(0, 1).toUpperCase(java.util.Locale.getDefault())
                + w.substring(1);
    }

    private void showPage(int pageId) {
        hideKeyboard();
        sectionsMenu.hide();
        boolean tab = isTab(pageId);
        // backTo changes only when leaving a tab for a section page. For example, Settings then
        // Games then Schedule keeps backTo at the settings tab, so the arrow returns there.
        if (!tab && isTab(page)) backTo = page;   // opened FROM a tab: remember where
        page = pageId;
        sectionBar.setVisibility(tab ? View.GONE : View.VISIBLE);
        // Re-shows the tab bar even if the keyboard listener hid it. Section pages mark the "more"
        // entry as selected.
        tabBar.setVisibility(View.VISIBLE);
        tabBar.select(tab ? pageId : R.id.nav_more);
        editButton.setVisibility(pageId == R.id.nav_schedule ? View.VISIBLE : View.GONE);
        // Back leads towards Chats from every other page.
        sectionBackCallback.setEnabled(pageId != R.id.nav_chats);
        // Default title for section pages. updateScheduleAccess below replaces it for schedule and
        // today with the schedule name.
        if (!tab) sectionTitle.setText(pageId == R.id.nav_schedule ? R.string.nav_schedule
                : (pageId == R.id.nav_today ? R.string.nav_today : R.string.nav_games));

        pageSchedule.setVisibility(pageId == R.id.nav_schedule ? View.VISIBLE : View.GONE);
        pageToday.setVisibility(pageId == R.id.nav_today ? View.VISIBLE : View.GONE);
        pageGames.setVisibility(pageId == R.id.nav_games ? View.VISIBLE : View.GONE);
        pageChats.setVisibility(pageId == R.id.nav_chats ? View.VISIBLE : View.GONE);
        // Each dashboard page is told whether it is shown, in addition to its visibility.
        pageChats.setShown(pageId == R.id.nav_chats);
        pageContacts.setVisibility(pageId == R.id.nav_contacts ? View.VISIBLE : View.GONE);
        pageContacts.setShown(pageId == R.id.nav_contacts);
        pageSettingsTab.setVisibility(pageId == R.id.nav_settings_tab ? View.VISIBLE : View.GONE);
        pageSettingsTab.setShown(pageId == R.id.nav_settings_tab);
        pageProfile.setVisibility(pageId == R.id.nav_profile ? View.VISIBLE : View.GONE);
        pageProfile.setShown(pageId == R.id.nav_profile);

        if (pageId == R.id.nav_schedule) refreshSchedulePage();
        if (pageId == R.id.nav_today) refreshToday(true);
        // Opening the games page triggers a sync with no completion callback.
        if (pageId == R.id.nav_games) GameData.sync(this, null);
        // Must run last. It may hide the schedule or today page just made visible, and it
        // overrides the edit button visibility set above.
        updateScheduleAccess();

    }

    /** The schedule pages need a selected schedule; without one a placeholder shows. */
    private void updateScheduleAccess() {
        // "Locked" means a schedule or today page is open but the Store has no selected schedule.
        // The placeholder then replaces the page.
        boolean schedulePage = page == R.id.nav_schedule || page == R.id.nav_today;
        Store.ScheduleInfo sel = store.selectedSchedule();
        boolean locked = schedulePage && sel == null;

        noSchedule.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (schedulePage) {
            // Hide the page entirely while no schedule is selected.
            pageSchedule.setVisibility(page == R.id.nav_schedule && sel != null
                    ? View.VISIBLE : View.GONE);
            pageToday.setVisibility(page == R.id.nav_today && sel != null
                    ? View.VISIBLE : View.GONE);
            // The title names the selected schedule and opens the switcher when there are several.
            String base = getString(page == R.id.nav_schedule ? R.string.nav_schedule
                    : R.string.nav_today);
            // With more than one schedule, the title gains " ▾" and becomes clickable to open
            // pickSchedule. With one or none, the click is removed.
            boolean multi = store.schedules().size() > 1;
            sectionTitle.setText(sel == null ? base :
                    base + " · " + sel.name + (multi ? " ▾" : ""));
            sectionTitle.setOnClickListener(multi ? v -> pickSchedule() : null);
            sectionTitle.setClickable(multi);
        } else {
            sectionTitle.setOnClickListener(null);
            sectionTitle.setClickable(false);
        }
        // Editing needs a selected schedule.
        editButton.setVisibility(page == R.id.nav_schedule && sel != null
                ? View.VISIBLE : View.GONE);
        // The placeholder is rebuilt on every locked refresh, so the login state it shows stays
        // current.
        if (locked) fillNoSchedule();
    }

    /** The placeholder shown while no schedule is available. */
    private void fillNoSchedule() {
        // Clears the old children first, so repeated calls do not stack copies of the placeholder.
        noSchedule.removeAllViews();
        int pad = Views.dp(this, 32);
        noSchedule.setPadding(pad, Views.dp(this, 90), pad, 0);

        android.widget.ImageView lock = new android.widget.ImageView(this);
        lock.setImageResource(R.drawable.ic_lock);
        lock.setAlpha(0.6f);
        noSchedule.addView(lock, new LinearLayout.LayoutParams(Views.dp(this, 56), Views.dp(this, 56)));

        TextView title = new TextView(this);
        title.setText(R.string.schedule_locked_title);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Views.dp(this, 14), 0, Views.dp(this, 6));
        noSchedule.addView(title);

        TextView body = new TextView(this);
        // A logged-in user is told to ask for access and is shown their own "@username". Otherwise
        // a login hint appears together with a button to the Chats page.
        boolean logged = chats.loggedIn();
        body.setText(logged
                ? getString(R.string.schedule_locked_ask, "@" + chats.me().optString("username"))
                : getString(R.string.schedule_locked_login));
        body.setGravity(Gravity.CENTER);
        body.setAlpha(0.7f);
        noSchedule.addView(body);

        if (!logged) {
            com.google.android.material.button.MaterialButton go =
                    new com.google.android.material.button.MaterialButton(this);
            go.setText(R.string.chat_login);
            go.setOnClickListener(v -> showPage(R.id.nav_chats));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = Views.dp(this, 16);
            noSchedule.addView(go, lp);
        }
    }

    /** Which shared schedule the two pages show. */
    private void pickSchedule() {
        ChatSheet s = ChatSheet.create(this).title(getString(R.string.schedule_pick));
        Store.ScheduleInfo cur = store.selectedSchedule();
        for (Store.ScheduleInfo si : store.schedules()) {
            // The current schedule is matched by id and marked with a check. Tapping an entry
            // selects it in the Store, asks Chats to load it and re-renders everything.
            String title = si.name + (cur != null && cur.id.equals(si.id) ? "  ✓" : "");
            s.item(R.drawable.ic_calendar, title, () -> {
                store.selectSchedule(si.id);
                chats.loadSchedule(si.id);
                renderAll();
            });
        }
        s.show();
    }

    // ---- schedule page ----

    private void selectDate(LocalDate date) {
        // Only stores the date and redraws the schedule page. The Today page follows the real
        // clock, not this date.
        selectedDate = date;
        refreshSchedulePage();
    }

    private void openDatePicker() {
        // DatePickerDialog months are zero-based. Month value 3 is passed as 2, and a picked month
        // 2 is turned back into 3 by the + 1.
        DatePickerDialog dialog = new DatePickerDialog(this,
                (view, year, month, day) -> selectDate(LocalDate.of(year, month + 1, day)),
                selectedDate.getYear(), selectedDate.getMonthValue() - 1, selectedDate.getDayOfMonth());
        dialog.show();
    }

    private void refreshSchedulePage() {
        AppData data = store.data();
        boolean editing = store.isEditMode();

        monthLabel.setText(Texts.monthTitle(this, YearMonth.from(selectedDate)));
        dayAdapter.submit(YearMonth.from(selectedDate), selectedDate, knownToday);
        // Centre the selected day in the strip.
        dayStrip.post(() -> {
            LinearLayoutManager lm = (LinearLayoutManager) dayStrip.getLayoutManager();
            int slot = Views.dp(this, 60);
            int offset = Math.max(0, (dayStrip.getWidth() - slot) / 2);
            if (lm != null) lm.scrollToPositionWithOffset(selectedDate.getDayOfMonth() - 1, offset);
        });
        dayHeader.setText(Texts.dayHeader(this, selectedDate));

        editHint.setVisibility(editing ? View.VISIBLE : View.GONE);
        // The hint names the week and the weekday of the selected date, the two values the hint
        // string is formatted with.
        if (editing) editHint.setText(getString(R.string.edit_hint,
                Texts.weekName(this, selectedDate), Texts.weekdayFull(this, selectedDate)));

        // A highlight of -1 passes no highlight. onEdited marks data dirty after each edit, and
        // refreshSchedulePage is passed as the callback for redrawing.
        ScheduleRenderer.render(scheduleContainer, data, selectedDate, editing, -1,
                this::onEdited, this::refreshSchedulePage);
    }

    // ---- today page ----

    private void refreshToday(boolean force) {
        AppData data = store.data();
        LocalDateTime now = TimeLogic.now();
        LocalDate target = TimeLogic.currentScheduleDate(data, now);
        TimeLogic.Status status = TimeLogic.status(data, now, target);
        // The lesson list is rebuilt only when forced, when the target day changes or when the
        // highlighted index moves. The status text, home row and mascot mood update on every tick.
        boolean targetChanged = force || !target.equals(shownTodayTarget)
                || status.highlight() != shownHighlight;

        if (targetChanged) {
            shownTodayTarget = target;
            shownHighlight = status.highlight();
            // The header can only say today or tomorrow, chosen by whether the target equals the
            // real date.
            String dayName = getString(target.equals(now.toLocalDate())
                    ? R.string.today : R.string.tomorrow);
            todayHeader.setText(dayName + " · " + Texts.dayHeader(this, target));
            ScheduleRenderer.render(todayContainer, data, target, false, status.highlight(),
                    null, null);
        }
        todayStatus.setText(Texts.status(this, status));

        String homeText = Texts.home(this, status);
        todayHome.setText(homeText);
        todayHomeRow.setVisibility(homeText == null ? View.GONE : View.VISIBLE);
        // The mascot looks happy in every state except during a lesson.
        mascot.setHappy(status.kind != TimeLogic.Status.Kind.IN_LESSON);
    }

    private void onTick() {
        LocalDate today = TimeLogic.today();
        // At midnight the strip is resubmitted so the today mark moves. The user's selected date
        // stays where it was.
        if (!today.equals(knownToday)) {
            knownToday = today;
            dayAdapter.submit(YearMonth.from(selectedDate), selectedDate, knownToday);
        }
        refreshToday(false);
    }

    // ---- edit mode ----

    private void updateEditUi() {
        boolean editing = store.isEditMode();

        editButton.setImageResource(editing ? R.drawable.ic_check : R.drawable.ic_edit);
        editButton.setContentDescription(getString(editing ? R.string.action_done : R.string.action_edit));
        editButton.setTooltipText(editButton.getContentDescription());

        // The apply button shows while editing with unsaved data or a save in progress. During a
        // save it is disabled and reads "saving".
        boolean showApply = editing && (store.isDirty() || store.isSaving());
        if (showApply) applyButton.show(); else applyButton.hide();
        applyButton.setEnabled(!store.isSaving());
        applyButton.setText(store.isSaving() ? R.string.saving : R.string.apply);

        // Back is intercepted only while edits are unsaved. In clean edit mode, back falls through
        // to the page navigation callbacks.
        backCallback.setEnabled(editing && store.isDirty());

        updateStatusLine();
    }

    /** Says what is going on next to the title — and stays hidden when nothing is. */
    private void updateStatusLine() {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (store.isEditMode()) parts.add(getString(R.string.status_editing));
        // At most one server state is shown, in priority order: not configured, then a connection
        // error, then "connecting". The last appears only before the server has ever been reached.
        // For example, editing with an error yields "editing · error".
        if (!store.isServerConfigured()) {
            parts.add(getString(R.string.status_no_server));
        } else if (store.getConnectionError() != null) {
            parts.add(getString(R.string.status_error));
        } else if (!store.isConnected() && !store.hasReachedServer()) {
            // Only while the server has not been reached yet.
            parts.add(getString(R.string.status_connecting));
        }
        statusLine.setText(String.join(" · ", parts));
        statusLine.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Any edit marks the data dirty. */
    private void onEdited() {
        // Called by ScheduleRenderer for every change. It only marks the Store dirty and refreshes
        // the controls; the edit is sent to the server by saveChanges or onStop.
        store.markDirty();
        updateEditUi();
    }

    private void onEditClicked() {
        if (store.isEditMode()) {
            requestExitEdit();
        } else {
            showPasswordDialog();
        }
    }

    /**
     * Builds the unlock dialog. The Store checks the typed password asynchronously, and edit mode
     * starts only on an OK result.
     */
    private void showPasswordDialog() {
        View content = getLayoutInflater().inflate(R.layout.dialog_password, null);
        TextInputLayout layout = content.findViewById(R.id.passwordLayout);
        TextInputEditText field = content.findViewById(R.id.passwordInput);

        // The positive button gets a null listener so the dialog does not close on its own. The
        // real listener is attached in the show listener, once the button exists.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.password_title)
                .setMessage(R.string.password_message)
                .setView(content)
                .setPositiveButton(R.string.unlock, null)   // wired below so it can validate
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.setOnShowListener(d -> {
            View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Runnable attempt = () -> {
                // The disabled button doubles as an "attempt in progress" guard, so an IME action
                // during a pending unlock does nothing.
                if (!ok.isEnabled()) return;
                ok.setEnabled(false);
                layout.setError(null);
                // A null Editable is treated as an empty password.
                String typed = field.getText() == null ? "" : field.getText().toString();
                store.unlock(typed, result -> {
                    ok.setEnabled(true);
                    if (result == Store.UnlockResult.OK) {
                        dialog.dismiss();
                        setEditMode(true);
                    } else {
                        // Too many attempts: say so instead of suggesting a retry.
                        layout.setError(getString(
                                result == Store.UnlockResult.BLOCKED ? R.string.too_many_attempts
                                        : result == Store.UnlockResult.NO_CONNECTION
                                        ? R.string.password_no_connection : R.string.wrong_password));
                    }
                });
            };
            ok.setOnClickListener(v -> attempt.run());
            // Any editor action, not just "done", submits. Returning true consumes the action.
            field.setOnEditorActionListener((v, actionId, event) -> { attempt.run(); return true; });
            field.requestFocus();
        });

        // Asks for the soft keyboard to open with the dialog, so the focused field can be typed
        // into at once.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Clean data leaves edit mode at once. Dirty data asks first: apply and then exit, discard and
     * exit, or keep editing.
     */
    private void requestExitEdit() {
        if (!store.isDirty()) {
            setEditMode(false);
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.unapplied_title)
                .setMessage(R.string.unapplied_message)
                .setPositiveButton(R.string.apply, (d, w) -> saveChanges(true))
                .setNegativeButton(R.string.discard, (d, w) -> {
                    store.discard();
                    setEditMode(false);
                })
                .setNeutralButton(R.string.keep_editing, null)
                .show();
    }

    /**
     * renderAll afterwards redraws every page for the new mode, for example hiding the edit hint
     * and apply button when leaving.
     */
    private void setEditMode(boolean on) {
        store.setEditMode(on);
        if (!on) hideKeyboard();
        renderAll();
    }

    /** Save button. Keeps edit mode — the edit is not over — unless asked to leave. */
    private void saveChanges(boolean thenExit) {
        hideKeyboard();
        // A null error means success. Edit mode then ends only when thenExit was asked. On
        // failure, edit mode and the dirty data stay, and the error text is shown in a dialog.
        store.save(error -> {
            if (error == null) {
                snackbar(getString(R.string.applied));
                if (thenExit) store.setEditMode(false);
                renderAll();
            } else {
                updateEditUi();
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.save_failed_title)
                        .setMessage(getString(R.string.save_failed_message, error))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        // Runs after save has started, so isSaving is already true and the apply button switches
        // to its disabled "saving" state.
        updateEditUi();   // show the in-progress state immediately
    }

    /**
     * Checks the saved device token against the server. A 200 opens the admin screen. A 401
     * forgets the token, so later entry needs the full 20-tap login. Any other result only shows
     * an error.
     */
    private void openAdminWithToken(String adminToken) {
        store.request("POST", "/api/admin/login", null,
                AdminAccess.tokenHeaders(adminToken), result -> {
            if (result.code == 200) {
                AdminActivity.openWithToken(this, adminToken);
                return;
            }
            if (result.code == 401) {
                AdminAccess.forget(this);
                snackbar(getString(R.string.admin_device_revoked));
                return;
            }
            snackbar(getString(R.string.admin_error, result.error != null
                    ? result.error : "HTTP " + result.code));
        });
    }

    private void showAdminLogin() {
        View content = getLayoutInflater().inflate(R.layout.dialog_admin_login, null);
        TextInputEditText login = content.findViewById(R.id.adminLoginInput);
        TextInputEditText password = content.findViewById(R.id.adminPasswordInput);
        TextInputLayout passwordLayout = content.findViewById(R.id.adminPasswordLayout);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_login_title)
                .setView(content)
                .setPositiveButton(R.string.admin_enter, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // As in the password dialog, the positive button is wired here so that a failed login
        // keeps the dialog open.
        dialog.setOnShowListener(d -> {
            View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                // The login is trimmed of spaces, but the password is sent exactly as typed.
                String ownerLogin = login.getText() == null ? ""
                        : login.getText().toString().trim();
                String ownerPassword = password.getText() == null ? ""
                        : password.getText().toString();
                // Disabled while the request runs and re-enabled when any result comes back.
                ok.setEnabled(false);
                passwordLayout.setError(null);
                store.request("POST", "/api/admin/login", null,
                        AdminActivity.authHeaders(ownerLogin, ownerPassword), result -> {
                    ok.setEnabled(true);
                    if (result.code == 200) {
                        dialog.dismiss();
                        AdminActivity.open(this, ownerLogin, ownerPassword);
                    } else if (result.code == 429) {
                        passwordLayout.setError(getString(R.string.too_many_attempts));
                    } else if (result.code == 401) {
                        passwordLayout.setError(getString(R.string.admin_wrong));
                    } else {
                        passwordLayout.setError(getString(R.string.admin_error,
                                result.error != null ? result.error : "HTTP " + result.code));
                    }
                });
            });
            login.requestFocus();
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    // ---- block, update banner ----

    private void openBlockedScreen() {
        // finish() removes this activity, so back from the blocked screen cannot return to it.
        startActivity(new Intent(this, BlockedActivity.class));
        finish();
    }

    /**
     * True while a manual update check started from settings is running. onUpdateAvailable reads
     * it to keep the banner from showing.
     */
    private boolean checkingUpdates;

    private void setupUpdateBanner() {
        findViewById(R.id.updateBannerButton).setOnClickListener(v -> {
            // The banner is folded away before the updater starts.
            dismissBanner(0, -1);
            com.cyronix.messenger.util.Updater.start(this);
        });
        // DOWN records the raw touch point and pauses the auto-hide timer. MOVE follows the finger
        // sideways but only upwards, because dy is clamped to zero or less. Alpha falls with the
        // distance: on a 1000 px banner, dx 300 and dy −100 give 1 − 400/1000 = 0.6.
        updateBanner.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        handler.removeCallbacks(hideBanner);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX;
                        float dy = Math.min(0, e.getRawY() - downY);
                        view.setTranslationX(dx);
                        view.setTranslationY(dy);
                        view.setAlpha(1f - Math.min(1f,
                                (Math.abs(dx) + Math.abs(dy)) / view.getWidth()));
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release, dy is no longer clamped, so a downward drag never dismisses.
                        // For example, on a 1000 px banner a −260 px drag passes the 250 px
                        // quarter-width limit and flies off to the left.
                        dx = e.getRawX() - downX;
                        dy = e.getRawY() - downY;
                        if (Math.abs(dx) > view.getWidth() / 4f) {
                            dismissBanner(Math.signum(dx), 0);       // flung off to the side
                        } else if (dy < -view.getHeight() / 3f) {
                            dismissBanner(0, -1);                    // flung up
                        } else {
                            view.animate().translationX(0).translationY(0).alpha(1f)
                                    .setDuration(150).start();
                            handler.postDelayed(hideBanner, BANNER_SHOW_MS);  // give it another go
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /** How long the update banner stays before it folds itself away. */
    private static final long BANNER_SHOW_MS = 8_000;

    /**
     * Fills in the version name and slides the banner down from above while fading it in. It
     * re-arms the 8 s auto-hide timer.
     */
    private void showUpdateBanner(Store.UpdateInfo update) {
        ((TextView) findViewById(R.id.updateBannerText))
                .setText(getString(R.string.update_available, update.versionName));
        updateBanner.setVisibility(View.VISIBLE);
        updateBanner.setAlpha(0f);
        updateBanner.setTranslationX(0);
        // Posted so the banner has been measured. Its height is zero until then, and translationY
        // would not move it above its final place.
        updateBanner.post(() -> {
            updateBanner.setTranslationY(-updateBanner.getHeight());
            updateBanner.animate().translationY(0).alpha(1f).setDuration(250).start();
        });
        handler.removeCallbacks(hideBanner);
        handler.postDelayed(hideBanner, BANNER_SHOW_MS);
    }

    /** Fold the banner away — up by default, to the side when swiped. */
    private void dismissBanner(float towardXSign, float towardY) {
        handler.removeCallbacks(hideBanner);
        if (updateBanner.getVisibility() != View.VISIBLE) return;
        updateBanner.animate()
                .translationX(towardXSign * updateBanner.getWidth())
                .translationY(towardY * updateBanner.getHeight() * 1.5f)
                .alpha(0f).setDuration(200)
                .withEndAction(() -> updateBanner.setVisibility(View.GONE)).start();
    }

    /** Shows the update banner once per launch, unless a manual check is running. */
    @Override public void onUpdateAvailable(Store.UpdateInfo update) {
        // updateBannerShown is static, so the banner is limited to once per process, not once per
        // activity.
        if (updateBannerShown || checkingUpdates) return;
        updateBannerShown = true;
        showUpdateBanner(update);
    }

    // ---- store listener ----

    @Override public void onDataChanged() {
        // Any data change from the Store redraws all schedule views and edit controls.
        renderAll();
    }

    @Override public void onRemoteConflict() {
        // The action drops local changes through store.discard and redraws with the Store's data.
        Notice.make(findViewById(R.id.root), R.string.remote_conflict, 0)
                .setAction(R.string.load_latest, v -> {
                    store.discard();
                    renderAll();
                })
                .show();
    }

    @Override public void onConnectionChanged() {
        updateStatusLine();
    }

    @Override public void onBlockedChanged() {
        // Triggered while started. A blocked Store replaces this screen with the blocked one.
        if (store.isBlocked()) openBlockedScreen();
    }

    private void snackbar(String text) {
        Notice.show(findViewById(R.id.root), text);
    }

    // ---- Clodik ----

    /** Whether Clodik may run loose on his own once the screen is left idle. */
    private boolean clodikFree() {
        // Reads the same "prefs" file that stores the notification flag, defaulting to false.
        return getSharedPreferences("prefs", MODE_PRIVATE).getBoolean(KEY_CLODIK_FREEDOM, false);
    }

    /**
     * Always cancels any pending idle start first, then re-arms it only when Clodik is allowed to
     * run free. Repeated calls therefore never stack.
     */
    private void restartIdleTimer() {
        handler.removeCallbacks(unleashClodik);
        if (clodikFree()) handler.postDelayed(unleashClodik, CLODIK_IDLE_MS);
    }

    /**
     * A touch that stops running chaos is consumed entirely, up to its release,
     * so it reaches nothing else.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // chaos is null when onCreate returned early for a blocked store. In that case touches
        // pass through untouched.
        if (chaos == null) return super.dispatchTouchEvent(ev);   // views not bound
        // Every new touch restarts the idle timer. A touch that lands while chaos runs stops it
        // and marks the rest of that gesture to be swallowed.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            restartIdleTimer();
            if (chaos.isActive()) {
                chaos.stopAndRestore();
                swallowTouch = true;
            }
        }
        if (swallowTouch) {
            int a = ev.getActionMasked();
            // The UP or CANCEL that ends the swallowed gesture is itself consumed, and the flag
            // then clears for the next touch.
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) swallowTouch = false;
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---- games page ----

    /** Builds the games grid, two cards to a row. */
    private void setupGamesPage() {
        TextView name = findViewById(R.id.playerName);
        name.setOnClickListener(v -> editPlayerName());
        Views.fitOneLine(name);
        findViewById(R.id.leaderboardButton).setOnClickListener(v -> showLeaderboard());
        refreshPlayerName();

        LinearLayout list = findViewById(R.id.gamesList);
        list.setPadding(Views.dp(this, 10), Views.dp(this, 4), Views.dp(this, 10), 0);
        // The grid follows the Game enum's declaration order.
        Game[] all = Game.values();
        // Each card is tinted in its own game's colour at a fixed alpha.
        java.util.EnumMap<Game, Integer> tints = new java.util.EnumMap<>(Game.class);
        // A game without an entry here falls back to the fixed default colour below.
        tints.put(Game.PET, 0xFFFF6B9A);
        tints.put(Game.BUBBLES, 0xFF3D8BF2);
        tints.put(Game.BLOCKS, 0xFF8E6CF0);
        tints.put(Game.TYCOON, 0xFFF2994A);
        tints.put(Game.WATER, 0xFF26B5D9);
        tints.put(Game.MERGE, 0xFFF2B33D);
        tints.put(Game.TICTACTOE, 0xFF3CBF5C);
        tints.put(Game.ZEN, 0xFF5C6BC0);
        tints.put(Game.ROULETTE, 0xFFEF5350);
        tints.put(Game.SLOTS, 0xFFE5609A);
        tints.put(Game.COIN, 0xFFF2B33D);
        LinearLayout row = null;
        for (int i = 0; i < all.length; i++) {
            // An even index starts a new row, so indexes 0–1 share the first row, 2–3 the second,
            // and so on.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                list.addView(row);
            }
            final Game game = all[i];
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(Views.dp(this, 10), Views.dp(this, 12),
                    Views.dp(this, 10), Views.dp(this, 10));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(Views.dp(this, 22));
            Integer tinted = tints.get(game);
            int base = (tinted != null ? tinted : 0xFF3D8BF2);
            // A translucent wash of the game's colour.
            bg.setColor((base & 0x00FFFFFF) | 0x2E000000);
            // The area a touch paints: the rounded card, not its square rectangle.
            card.setBackground(new android.graphics.drawable.RippleDrawable(
                    ColorStateList.valueOf(0x33FFFFFF), bg, null));
            TextView title = new TextView(this);
            title.setText(game.title);
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            Views.fitOneLine(title);
            card.addView(title, new LinearLayout.LayoutParams(-1, -2));
            ImageView icon = new ImageView(this);
            icon.setImageResource(game.icon);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Views.dp(this, 64), Views.dp(this, 64));
            ilp.setMargins(0, Views.dp(this, 10), 0, Views.dp(this, 8));
            card.addView(icon, ilp);
            TextView desc = new TextView(this);
            desc.setText(game.shortDescription);
            desc.setTextSize(12);
            desc.setAlpha(0.7f);
            desc.setGravity(Gravity.CENTER);
            desc.setMaxLines(2);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(desc, new LinearLayout.LayoutParams(-1, -2));
            // Screen readers get the title and the full description, while the card shows only the
            // short one.
            card.setContentDescription(getString(game.title) + ". " + getString(game.description));
            card.setOnClickListener(v -> GameActivity.open(this, game));
            // Zero width with weight 1 splits a row evenly between its two cards, each 168 dp
            // tall.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    Views.dp(this, 168), 1);
            lp.setMargins(Views.dp(this, 5), Views.dp(this, 5), Views.dp(this, 5), Views.dp(this, 5));
            row.addView(card, lp);
        }
        // With an odd count, for example five games, the last row gets an invisible weighted
        // spacer so its single card keeps half the width.
        if (all.length % 2 == 1 && row != null) {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));   // balance the odd card
        }
    }

    private void refreshPlayerName() {
        String name = GameData.playerName(this);
        ((TextView) findViewById(R.id.playerName)).setText(
                name.isEmpty() ? getString(R.string.player_name_set)
                        : getString(R.string.player_name, name));
    }

    private void editPlayerName() {
        android.widget.FrameLayout holder = new android.widget.FrameLayout(this);
        EditText field = new EditText(this);
        field.setSingleLine();
        // Names are limited to 30 characters by the input filter, and the cursor starts at the end
        // of the current name.
        field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(30)});
        field.setText(GameData.playerName(this));
        field.setSelection(field.getText().length());
        holder.setPadding(Views.dp(this, 20), Views.dp(this, 8), Views.dp(this, 20), 0);
        holder.addView(field);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.player_name_title)
                .setMessage(R.string.player_name_hint)
                .setView(holder)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    GameData.setPlayerName(this, field.getText().toString());
                    refreshPlayerName();
                    GameData.sync(this, null);   // register it without waiting for a win
                })
                .show();
    }

    private void showLeaderboard() {
        // Make sure the list is as fresh as the network allows.
        GameData.sync(this, () -> GameData.leaderboard(rows -> {
            // The result arrives asynchronously. A dialog is not built once the activity is
            // finishing.
            if (isFinishing()) return;
            androidx.core.widget.NestedScrollView scroll = new androidx.core.widget.NestedScrollView(this);
            scroll.addView(Leaderboard.build(this, rows));
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.leaderboard)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }));
    }

    // ---- announcement banner ----

    @Override public void onAnnouncementChanged() {
        Store.Announcement a = store.getAnnouncement();
        View card = findViewById(R.id.announceCard);
        // No announcement hides the card. Otherwise the card shows the announcement's text.
        // onStart calls this too, to pick up the current state.
        if (a == null) { card.setVisibility(View.GONE); return; }
        ((TextView) findViewById(R.id.announceText)).setText(a.text);
        card.setVisibility(View.VISIBLE);
    }

    /** Propose notifications ONCE — a prompt on every launch is how they get denied. */
    private void askForNotifications() {
        // The notification permission is a runtime request only from Android 13 (TIRAMISU). Older
        // versions, or notifications that are already allowed, need no prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (Notifier.canNotify(this)) return;
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false)) return;
        // The flag is stored before launching, so even a dismissed or denied dialog is never
        // repeated.
        prefs.edit().putBoolean(KEY_ASKED_NOTIFICATIONS, true).apply();
        notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    private void unleash(ChaosView.Action action) {
        // Chaos never starts during edit mode or while it is already running.
        if (store.isEditMode() || chaos.isActive()) return;
        // Chaos starts from the mascot's current spot on screen.
        int[] cl = new int[2];
        chaos.getLocationInWindow(cl);
        int[] tl = new int[2];
        float fromX, fromY;
        if (mascot.isShown() && mascotOnScreen()) {
            float[] sp = mascot.spritePosition();
            mascot.getLocationInWindow(tl);
            // Coordinates are converted to be relative to the chaos view. For example, the mascot
            // at window (100, 400), chaos at (0, 80) and sprite offset (20, 30) give (120, 350).
            fromX = tl[0] - cl[0] + sp[0];
            fromY = tl[1] - cl[1] + sp[1];
        } else {
            // The mascot is not on screen: start from the top of the section bar or the content.
            View bar = sectionBar.isShown() ? sectionBar : findViewById(R.id.content);
            bar.getLocationInWindow(tl);
            // The fallback start is 28 dp left of the bar's horizontal centre and 8 dp below its
            // top.
            fromX = tl[0] - cl[0] + bar.getWidth() / 2f - Views.dp(this, 28);
            fromY = tl[1] - cl[1] + Views.dp(this, 8);
        }
        chaos.start(findViewById(R.id.content), fromX, fromY, action);
    }

    private boolean mascotOnScreen() {
        Rect r = new Rect();
        // Counts as on screen only when more than half of its height is visible. For example, a
        // 100 px mascot with 40 px showing fails the test.
        return mascot.getGlobalVisibleRect(r) && r.height() > mascot.getHeight() / 2;
    }

    private void hideKeyboard() {
        // With nothing focused there is no window token to use, so the call does nothing. Clearing
        // focus afterwards stops the field from reopening the keyboard.
        View current = getCurrentFocus();
        if (current == null) return;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        current.clearFocus();
    }
}
