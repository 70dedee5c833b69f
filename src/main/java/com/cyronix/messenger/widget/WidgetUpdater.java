/*
 * Builds the home-screen views for both schedule widgets, the small one and the larger runner, and
 * then schedules their next refresh. updateAll reads the synced schedule and one shared TimeLogic
 * status. It picks an animation scene that outlives single updates through the "prefs"
 * SharedPreferences, then fits each widget's lesson text to its reported height. Lesson, time and
 * countdown chronometers fill the text; the small widget gets a looping corner animation, and the
 * runner gets a background plus a sprite path seeded by the stored scene seed and the widget id.
 * Each update ends by setting one alarm for the nearest of scene expiry, next schedule event, day
 * rollover or thirty minutes.
 */
package com.cyronix.messenger.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.cyronix.messenger.Config;
import com.cyronix.messenger.MainActivity;
import com.cyronix.messenger.R;
import com.cyronix.messenger.data.Store;
import com.cyronix.messenger.model.AppData;
import com.cyronix.messenger.model.Lesson;
import com.cyronix.messenger.ui.Texts;
import com.cyronix.messenger.util.Lang;
import com.cyronix.messenger.util.TimeLogic;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Сборщик обоих виджетов расписания: маленького и «бегуна» с Клодиком.
 */
public final class WidgetUpdater {

    /**
     * Keys in the "prefs" file: the current scene name, when it was chosen in epoch ms, a one-shot
     * forced scene, the random seed of the current scene, and the index of the runner background
     * in PLACES.
     */
    private static final String PREF_SCENE = "widget_scene";
    private static final String PREF_SCENE_AT = "widget_scene_at";
    private static final String PREF_FORCE_SCENE = "widget_force_scene";
    private static final String PREF_SCENE_SEED = "widget_scene_seed";
    private static final String PREF_PLACE = "widget_place";
    // Одна сцена заставки — несколько минут, а не смена на каждый апдейт.
    private static final long SCENE_MS = 3 * 60_000L + 30_000L;
    // Действие будильника следующего обновления виджетов.
    private static final String ACTION_TICK = "com.cyronix.messenger.WIDGET_TICK";
    // Полоса (dp), вычитаемая из высоты бегуна перед раскладкой плиток.
    private static final float BAND_DP = 40f;

    // Фоны бегуна.
    private static final int[] PLACES = {
            R.drawable.place_meadow, R.drawable.place_sea,
            R.drawable.place_forest, R.drawable.place_room,
            R.drawable.place_server, R.drawable.place_udsu
    };
    /**
     * Besides true vowels, й, ь and ъ are in this set, so shortWord never treats them as the
     * consonant before a cut.
     */
    private static final String VOWELS = "аеёиоуыэюяйьъaeiouy";
    // Предел кадров на пробежку.
    private static final int MAX_FRAMES = 140;
    // Готовые сокращения частых длинных слов в названиях предметов.
    private static final Map<String, String> SHORT_WORDS = new HashMap<>();
    static {
        // Keys are lower case because shortWord looks words up after lower-casing them with
        // Locale.ROOT.
        String[][] pairs = {
                {"информационные", "информ."}, {"информационная", "информ."},
                {"информационных", "информ."}, {"информационный", "информ."},
                {"технологии", "техн."}, {"технологий", "техн."},
                {"программирование", "прогр."}, {"программирования", "прогр."},
                {"физическая", "физ."}, {"математика", "матем."},
                {"математический", "матем."}, {"безопасность", "безоп."},
                {"безопасности", "безоп."}, {"жизнедеятельности", "жизнедеят."},
                {"иностранный", "иностр."}, {"английский", "англ."},
                {"управление", "упр."}, {"экономика", "экон."},
                {"проектирование", "проект."}, {"разработка", "разраб."},
                {"операционные", "операц."}
        };
        for (String[] pair : pairs) {
            SHORT_WORDS.put(pair[0], pair[1]);
        }
    }
    /**
     * Used by rnd and therefore by plan; updateAll reseeds it before each runner plan, so a path
     * depends only on the scene seed, widget id and size.
     */
    private static Random RANDOM = new Random();

    private enum Kind { SMALL, RUNNER }

    /**
     * Сцены Клодика. RUN, LAPTOP, TYPEWRITER, COFFEE — вне пары;
     * SAD, NOTES, SLEEP — на паре или когда расписания нет.
     */
    public enum Scene { RUN, LAPTOP, TYPEWRITER, COFFEE, SAD, NOTES, SLEEP }

    private WidgetUpdater() {}

    /**
     * Does nothing when neither widget kind is placed, so no views are built and no alarm is set.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] smallIds = manager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetSmall.class));
        int[] runnerIds = manager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetRunner.class));
        if (smallIds.length == 0 && runnerIds.length == 0) {
            return;
        }
        // The localized context supplies strings and also the configuration (orientation, font
        // scale, density) used for sizing.
        Context localized = Lang.localized(context);

        Store store = Store.get();
        AppData data = store.syncedData();
        LocalDateTime now = TimeLogic.now();
        // Status is computed once, so every widget in this pass shows the same moment and lesson.
        TimeLogic.Status status = TimeLogic.status(data, now, TimeLogic.currentScheduleDate(data, now));

        // Blocked covers both a blocked store and a missing schedule; build then shows only a
        // message.
        boolean blocked = store.isBlocked() || !store.hasSchedule();
        // На паре или без расписания — «грустные» сцены.
        boolean sad = status.kind == TimeLogic.Status.Kind.IN_LESSON || blocked;
        // Must run before the seed and place are read below, because it may store new ones;
        // SharedPreferences.apply updates the in-memory values at once, so those reads already see
        // them.
        Scene scene = pickScene(context, sad);

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long seed = prefs.getLong(PREF_SCENE_SEED, 1);
        // floorMod keeps the stored index inside PLACES even if the saved value is negative or too
        // large.
        int place = PLACES[Math.floorMod(prefs.getInt(PREF_PLACE, 0), PLACES.length)];

        for (int id : smallIds) {
            // 70 dp is used when the host reports no height for this widget.
            RemoteViews views = build(localized, Kind.SMALL, heightDp(localized, manager, id, 70), data, status, blocked);
            showCorner(localized, views, cornerScene(scene, seed));
            manager.updateAppWidget(id, views);
        }
        for (int id : runnerIds) {
            RemoteViews views = build(localized, Kind.RUNNER, heightDp(localized, manager, id, 180), data, status, blocked);
            views.setImageViewResource(R.id.widgetPlace, place);
            // Путь зависит от сида сцены и id виджета.
            RANDOM = new Random(id + seed);
            // plan draws from RANDOM, which was just reseeded; 300 × 180 dp are the fallbacks when
            // the host reports no size.
            showPlan(localized, views, plan(scene, widthDp(localized, manager, id, 300), heightDp(localized, manager, id, 180)));
            manager.updateAppWidget(id, views);
        }

        // Read after pickScene, so a scene chosen in this pass sets the next tick 210 s ahead.
        long scenedAt = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong(PREF_SCENE_AT, 0);
        scheduleNext(context, data, now, status, scenedAt + SCENE_MS);
    }

    /** Сразу показать заданную сцену. */
    public static void forceScene(Context context, Scene scene) {
        // The forced name is consumed by pickScene during the update that follows.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putString(PREF_FORCE_SCENE, scene.name()).apply();
        updateAll(context);
    }

    /**
     * Keeps the stored scene while it is young enough and matches the requested mood; otherwise
     * rolls a new one and stores it with a new time, seed and background.
     */
    private static Scene pickScene(Context context, boolean sad) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Random random = new Random();
        Scene scene = null;
        String forced = prefs.getString(PREF_FORCE_SCENE, null);
        if (forced != null) {
            // Removed before parsing, so a forced name applies to one update only, even if it
            // names no known scene.
            prefs.edit().remove(PREF_FORCE_SCENE).apply();
            scene = parseScene(forced);
        }
        if (scene == null) {
            // Текущая сцена остаётся чуть меньше SCENE_MS, пока не сменился её тип.
            Scene current = parseScene(prefs.getString(PREF_SCENE, null));
            // A negative age, meaning the wall clock moved back, also triggers a new scene.
            long age = System.currentTimeMillis() - prefs.getLong(PREF_SCENE_AT, 0);
            // The 5 s margin lets a tick that lands a little before expiry still change the scene:
            // at age 206 000 ms with SCENE_MS 210 000, 206 000 ≥ 205 000 gives a new roll.
            if (current == null || isSad(current) != sad || age < 0 || age >= SCENE_MS - 5_000L) {
                // Sad odds are SAD 40 %, NOTES 35 %, SLEEP 25 %; otherwise RUN 40 % and LAPTOP,
                // TYPEWRITER and COFFEE 20 % each.
                int roll = random.nextInt(100);
                if (sad) {
                    scene = roll < 40 ? Scene.SAD : roll < 75 ? Scene.NOTES : Scene.SLEEP;
                } else {
                    scene = roll < 40 ? Scene.RUN : roll < 60 ? Scene.LAPTOP : roll < 80 ? Scene.TYPEWRITER : Scene.COFFEE;
                }
            } else {
                return current;
            }
        }
        // Новый фон — любой, кроме текущего.
        int nextPlace = Math.floorMod(prefs.getInt(PREF_PLACE, 0) + 1 + random.nextInt(PLACES.length - 1), PLACES.length);
        // A fresh seed per scene changes both the corner desk scene and every runner path.
        prefs.edit().putString(PREF_SCENE, scene.name())
                .putLong(PREF_SCENE_AT, System.currentTimeMillis())
                .putLong(PREF_SCENE_SEED, random.nextLong())
                .putInt(PREF_PLACE, nextPlace).apply();
        return scene;
    }

    private static boolean isSad(Scene scene) {
        return scene == Scene.SAD || scene == Scene.NOTES || scene == Scene.SLEEP;
    }

    /**
     * Turns a stored name back into a Scene, giving null for a missing or unknown name so the
     * caller rolls a new scene.
     */
    private static Scene parseScene(String name) {
        if (name == null) {
            return null;
        }
        try {
            return Scene.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null; // неизвестное имя сцены — выберем новую.
        }
    }

    private static float widthDp(Context context, AppWidgetManager manager, int id, float fallbackDp) {
        Bundle options = manager.getAppWidgetOptions(id);
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // In portrait a widget's width is its minimum width and its height its maximum height; in
        // landscape it is the other way round, hence the swapped option keys.
        int dp = options == null ? 0 : options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        return dp > 0 ? dp : fallbackDp;
    }

    private static float heightDp(Context context, AppWidgetManager manager, int id, float fallbackDp) {
        Bundle options = manager.getAppWidgetOptions(id);
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int dp = options == null ? 0 : options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // A missing option bundle or a zero value falls back to the caller's default size.
        return dp > 0 ? dp : fallbackDp;
    }

    private static RemoteViews build(Context context, Kind kind, float heightDp, AppData data,
                                     TimeLogic.Status status, boolean blocked) {
        // Both layouts share the view ids used below; the runner-only ids are touched only when
        // kind is RUNNER.
        int layout = kind == Kind.SMALL ? R.layout.widget_small : R.layout.widget_runner;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // Тап по виджету открывает приложение.
        Intent open = new Intent(context, MainActivity.class).putExtra("open_today", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same request code for every widget means they all share one PendingIntent, which
        // FLAG_UPDATE_CURRENT keeps in step with the latest extras.
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(
                context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Пара показывается, пока она идёт или ещё впереди.
        boolean lessonSection = !blocked
                && (status.kind == TimeLogic.Status.Kind.BEFORE || status.kind == TimeLogic.Status.Kind.IN_LESSON);
        // Chooses the "now" or "next" label and whether the countdown aims at the lesson's end or
        // start.
        boolean inLesson = status.kind == TimeLogic.Status.Kind.IN_LESSON;

        // Message branch: blocked, day over, or day off, with no lesson data read.
        if (!lessonSection) {
            String message = blocked ? context.getString(R.string.widget_blocked)
                    : status.kind == TimeLogic.Status.Kind.OVER ? context.getString(R.string.widget_over)
                    : context.getString(R.string.day_off);
            // The day label is empty when blocked, and the next step hides the header for it.
            String day = blocked ? "" : context.getString(status.isToday ? R.string.today : R.string.tomorrow);
            views.setTextViewText(R.id.widgetHeader, day);
            views.setTextViewText(R.id.widgetSubject, message);
            views.setViewVisibility(R.id.widgetHeader, day.isEmpty() ? View.GONE : View.VISIBLE);
            views.setInt(R.id.widgetSubject, "setMaxLines", kind == Kind.SMALL ? 1 : 2);
            views.setViewVisibility(R.id.widgetDetails, View.GONE);
            views.setViewVisibility(R.id.widgetCountdownTile, View.GONE);
            if (kind == Kind.SMALL) {
                // INVISIBLE rather than GONE keeps the place text's space in the small layout.
                views.setViewVisibility(R.id.widgetPlaceText, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.widgetNextBlock, View.GONE);
                views.setViewVisibility(R.id.widgetHomeTile, View.GONE);
            }
            return views;
        }

        // status.index is used as a position both in the day's lessons and in data.timeSlots, so
        // the two lists line up by slot.
        Lesson lesson = data.lessons(status.date).get(status.index);
        // Следующая пара — только у бегуна.
        boolean hasNext = kind != Kind.SMALL && status.nextIndex >= 0;
        Lesson next = hasNext ? data.lessons(status.date).get(status.nextIndex) : null;
        // The home countdown appears only on the runner and only when status gives a time until
        // home.
        boolean showHome = kind == Kind.RUNNER && status.untilHome != null;

        // Сколько строк влезает по высоте виджета.
        Fit first = new Fit();
        Fit second = new Fit();
        Space space = new Space(context, heightDp);
        if (kind == Kind.SMALL) {
            // Example at font scale 1: text(13, 1) is 21.06, so control = 12 + 24 + 2 = 38 and the
            // reserve is 24.3 + 38 = 62.3; a 70 dp widget keeps 7.7 dp, too little for the header,
            // which stays hidden.
            float control = 12f
                    + Math.max(space.text(13, 1), 24f) + 2f;
            space.reserve(space.text(15, 1) + control);
            first.header = space.take(space.text(13, 1));
        } else {
            float extras = 16f + BAND_DP;
            // Example at font scale 1 and height 180: 180 − 56 − 42.3 − 16 gives a 65.7 dp tile;
            // after the 24.3 dp subject line, fitTile has 41.4 dp left.
            float tileHeight = heightDp - extras - (18f + space.text(15, 1)) - 16f;
            Space tileSpace = new Space(context, tileHeight);
            tileSpace.reserve(tileSpace.text(15, 1));
            fitTile(tileSpace, first, lesson);
            if (hasNext) {
                Space nextTile = new Space(context, tileHeight);
                // The next tile gets its own Space of the same height, so both tiles are fitted
                // alike.
                nextTile.reserve(nextTile.text(15, 1));
                fitTile(nextTile, second, next);
            }
        }

        String start = data.timeSlots.get(status.index).start;
        String end = data.timeSlots.get(status.index).end;
        String title = (inLesson ? context.getString(R.string.widget_now) : context.getString(R.string.widget_next))
                + ": " + Texts.lessonName(context, status.index) + ", " + start + "–" + end;
        // For a lesson on the next day, the whole title is wrapped in the "tomorrow" format
        // string.
        if (!status.isToday) {
            title = context.getString(R.string.widget_tomorrow, title);
        }
        fillLesson(views, R.id.widgetHeader, R.id.widgetSubject, R.id.widgetDetails,
                title, lesson, first, kind == Kind.RUNNER);
        if (kind == Kind.SMALL) {
            views.setTextViewText(R.id.widgetPlaceText, placeOf(lesson));
            views.setViewVisibility(R.id.widgetPlaceText, View.VISIBLE);
        }

        // Обратный отсчёт до конца пары или до её начала.
        views.setViewVisibility(R.id.widgetCountdownTile, View.VISIBLE);
        // The small widget shows the bare time; the runner wraps it in an "until end" or "until
        // start" phrase.
        String format = kind == Kind.SMALL ? "%s"
                : context.getString(inLesson ? R.string.widget_until_end : R.string.widget_until_start, "%s");
        // The base is elapsedRealtime plus the remaining time, and counting down lets the
        // chronometer keep ticking between widget updates.
        views.setChronometer(R.id.widgetCountdown,
                SystemClock.elapsedRealtime() + status.untilEvent.toMillis(), format, true);
        views.setChronometerCountDown(R.id.widgetCountdown, true);

        // The small widget has no next-lesson block or home tile.
        if (kind == Kind.SMALL) {
            return views;
        }

        if (hasNext) {
            views.setViewVisibility(R.id.widgetNextBlock, View.VISIBLE);
            // The next label reads "next" during a lesson and "then" before one; only its start
            // time is shown.
            String nextTitle = (inLesson ? context.getString(R.string.widget_next) : context.getString(R.string.widget_then))
                    + ": " + Texts.lessonName(context, status.nextIndex) + ", "
                    + data.timeSlots.get(status.nextIndex).start;
            fillLesson(views, R.id.widgetNextHeader, R.id.widgetNextSubject, R.id.widgetNextDetails,
                    nextTitle, next, second, true);
        } else {
            views.setViewVisibility(R.id.widgetNextBlock, View.GONE);
        }

        if (showHome) {
            views.setViewVisibility(R.id.widgetHomeTile, View.VISIBLE);
            views.setChronometer(R.id.widgetHome,
                    SystemClock.elapsedRealtime() + status.untilHome.toMillis(),
                    context.getString(R.string.home_in, "%s"), true);
            views.setChronometerCountDown(R.id.widgetHome, true);
        } else {
            views.setViewVisibility(R.id.widgetHomeTile, View.GONE);
        }
        return views;
    }

    /**
     * Раскладывает высоту плитки: заголовок, строка деталей, вторая строка
     * предмета, вторая строка деталей.
     */
    private static void fitTile(Space space, Fit fit, Lesson lesson) {
        // Space is handed out in priority order: header, first details line, second subject line,
        // second details line. Example with 41.4 dp left: the header takes 21.06, leaving 20.34; a
        // details line of 21.06 does not fit, so detailsLines stays 0; the 19.8 dp subject line
        // fits, so the subject gets 2 lines.
        fit.header = space.take(space.text(13, 1));
        fit.detailsLines = has(detailsOf(lesson, true)) && space.take(space.text(13, 1)) ? 1 : 0;
        if (space.take(space.line(15))) {
            fit.subjectLines = 2;
        }
        if (fit.detailsLines == 1 && space.take(space.line(13))) {
            fit.detailsLines = 2;
        }
    }

    /**
     * План кадров Клодика для бегуна: пробежка по случайным точкам,
     * сцена за столом или грустная прогулка туда и обратно.
     */
    private static Plan plan(Scene scene, float widthDp, float heightDp) {
        // Positions are in dp. Desk scenes sit at (left, top) and are reached by running to (left
        // + 21, top + 3).
        Plan plan = new Plan();
        // left is random in 4 to width − 130 dp, collapsing to 4 on narrow widgets.
        float left = rnd(4, Math.max(4, widthDp - 126f - 4));
        float top = Math.max(0, 2f) + 8f;
        // maxX and maxY keep running points at least 42 dp from the right edge and 33 dp from the
        // bottom.
        float maxX = widthDp - 42f;
        float maxY = heightDp - 33f;
        float[] start = {rnd(0, Math.max(0, maxX)), rnd(0, Math.max(0, maxY))};
        switch (scene) {
            case RUN: {
                plan.intervalMs = 120;
                List<float[]> waypoints = new ArrayList<>();
                waypoints.add(start);
                // Two to four random points, then back to start, make a closed loop.
                int hooks = RANDOM.nextInt(3) + 2;
                for (int i = 0; i < hooks; i++) {
                    waypoints.add(new float[]{rnd(0, Math.max(0, maxX)), rnd(0, Math.max(0, maxY))});
                }
                waypoints.add(start);
                run(plan, waypoints, 6f, MAX_FRAMES);
                break;
            }
            case LAPTOP: {
                plan.intervalMs = 150;
                float[] desk = {left + 21f, top + 3f};
                List<float[]> waypoints = Arrays.asList(start, desk);
                // Half of what the scene frames leave of MAX_FRAMES goes to each leg, so the walk
                // there and back plus the scene stay near 140 frames.
                int budget = (MAX_FRAMES - ClodikScenes.LAPTOP.length) / 2;
                run(plan, waypoints, 7f, budget);
                for (int sprite : ClodikScenes.LAPTOP) {
                    plan.frames.add(new Frame(sprite, left, top));
                }
                run(plan, Arrays.asList(desk, start), 7f, budget);
                break;
            }
            case TYPEWRITER: {
                plan.intervalMs = 170;
                List<float[]> waypoints = Arrays.asList(start, new float[]{left + 21f, top + 3f});
                int budget = (MAX_FRAMES - ClodikScenes.TYPEWRITER.length) / 2;
                run(plan, waypoints, 7f, budget);
                for (int sprite : ClodikScenes.TYPEWRITER) {
                    plan.frames.add(new Frame(sprite, left, top));
                }
                run(plan, Arrays.asList(new float[]{left + 21f, top + 3f}, start), 7f, budget);
                break;
            }
            case COFFEE: {
                plan.intervalMs = 200;
                List<float[]> waypoints = Arrays.asList(start, new float[]{left + 21f, top + 3f});
                // The coffee frames play twice, so twice their count is taken out before halving.
                int budget = (MAX_FRAMES - 2 * ClodikScenes.COFFEE.length) / 2;
                run(plan, waypoints, 7f, budget);
                // Кофе — кадры сцены дважды.
                for (int rep = 0; rep < 2; rep++) {
                    for (int sprite : ClodikScenes.COFFEE) {
                        plan.frames.add(new Frame(sprite, left, top));
                    }
                }
                run(plan, Arrays.asList(new float[]{left + 21f, top + 3f}, start), 7f, budget);
                break;
            }
            default: {
                // SAD has its own case, so this branch serves only NOTES and SLEEP: their frames
                // play in place at the desk spot with no walking.
                boolean notes = scene == Scene.NOTES;
                int[] lie = notes ? ClodikScenes.NOTES : ClodikScenes.SLEEP;
                plan.intervalMs = notes ? 170 : 280;
                for (int sprite : lie) {
                    plan.frames.add(new Frame(sprite, left, top));
                }
                break;
            }
            case SAD: {
                plan.intervalMs = 220;
                // The walk runs at a fixed height of 11.5 dp.
                float eye = Math.max(0, 3.5f) + 8f;
                float edgeA = rnd(0, Math.max(0, maxX));
                float edgeB = rnd(0, Math.max(0, maxX));
                // Frames per pass are distance / 2.5, clamped to 12–70; edges 20 and 220 give 200
                // / 2.5 = 80, so 70, and 140 frames over both passes.
                int steps = Math.max(12, Math.min(70, Math.round(Math.abs(edgeB - edgeA) / 2.5f)));
                // Туда и обратно, каждый четвёртый шаг чуть выше.
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < steps; i++) {
                        float t = i / (float) steps;
                        float x = pass == 0 ? edgeA + (edgeB - edgeA) * t : edgeB + (edgeA - edgeB) * t;
                        // Dividing by 2 holds each sad sprite for two frames.
                        int sprite = ClodikScenes.SAD[(plan.frames.size() / 2) % ClodikScenes.SAD.length];
                        plan.frames.add(new Frame(sprite, x, eye + (i % 4 == 0 ? -1 : 0)));
                    }
                }
                break;
            }
        }
        return plan;
    }

    /**
     * Turns a polyline into running frames, spaced stepDp apart unless that would exceed
     * frameBudget.
     */
    private static void run(Plan plan, List<float[]> waypoints, float stepDp, int frameBudget) {
        float total = 0f;
        for (int i = 1; i < waypoints.size(); i++) {
            total += (float) Math.hypot(waypoints.get(i)[0] - waypoints.get(i - 1)[0],
                    waypoints.get(i)[1] - waypoints.get(i - 1)[1]);
        }
        // A 600 dp path at 6 dp needs 100 frames, within a budget of 140, so the step stays 6; a
        // 1200 dp path would need 200, so the step grows to 1200 / 140 ≈ 8.57.
        float step = total / stepDp > frameBudget ? total / Math.max(1, frameBudget) : stepDp;
        for (int i = 1; i < waypoints.size(); i++) {
            float[] from = waypoints.get(i - 1);
            float[] to = waypoints.get(i);
            // Every segment gets at least one frame; t stops short of 1, so a segment's end point
            // is drawn as the next segment's start.
            int steps = Math.max(1, Math.round((float) Math.hypot(to[0] - from[0], to[1] - from[1]) / step));
            boolean left = to[0] < from[0];
            for (int s = 0; s < steps; s++) {
                float t = s / (float) steps;
                // Leg parity comes from the total frame count, so the stride alternates smoothly
                // across segments and calls; the A pose is raised 3 dp.
                boolean legA = plan.frames.size() % 2 == 0;
                int sprite = left ? (legA ? ClodikScenes.RUN_LEFT_A : ClodikScenes.RUN_LEFT_B)
                        : (legA ? ClodikScenes.RUN_RIGHT_A : ClodikScenes.RUN_RIGHT_B);
                plan.frames.add(new Frame(sprite, from[0] + (to[0] - from[0]) * t,
                        from[1] + (to[1] - from[1]) * t + (legA ? -3 : 0)));
            }
        }
    }

    /**
     * An empty or inverted range returns min.
     */
    private static float rnd(float min, float max) {
        return min + RANDOM.nextFloat() * Math.max(0, max - min);
    }

    // Сцена для уголка маленького виджета: вместо бега — одна из сцен
    // за столом по сиду, вместо грусти — заметки.
    private static Scene cornerScene(Scene scene, long seed) {
        // floorMod keeps the index in 0–2 even for a negative seed, which nextLong can produce.
        switch (scene) {
            case RUN:
                Scene[] deskScenes = {Scene.LAPTOP, Scene.TYPEWRITER, Scene.COFFEE};
                return deskScenes[(int) Math.floorMod(seed, deskScenes.length)];
            case SAD:
                return Scene.NOTES;
            default:
                return scene;
        }
    }

    // Кадры сцены в уголке маленького виджета.
    private static void showCorner(Context context, RemoteViews views, Scene scene) {
        // The default branch serves RUN and SAD, which cornerScene never returns, and falls back
        // to the notes frames.
        int[] sprites;
        int interval;
        switch (scene) {
            case LAPTOP: sprites = ClodikScenes.CORNER_LAPTOP; interval = 160; break;
            case TYPEWRITER: sprites = ClodikScenes.CORNER_TYPEWRITER; interval = 170; break;
            case COFFEE: sprites = ClodikScenes.CORNER_COFFEE; interval = 200; break;
            case NOTES: sprites = ClodikScenes.CORNER_NOTES; interval = 170; break;
            case SLEEP: sprites = ClodikScenes.CORNER_SLEEP; interval = 280; break;
            default: sprites = ClodikScenes.CORNER_NOTES; interval = 170; break;
        }
        // Clearing first stops frames from piling up across repeated updates.
        views.removeAllViews(R.id.widgetCorner);
        for (int sprite : sprites) {
            RemoteViews frame = new RemoteViews(context.getPackageName(), R.layout.widget_corner_frame);
            frame.setImageViewResource(R.id.widgetFrame, sprite);
            views.addView(R.id.widgetCorner, frame);
        }
        views.setInt(R.id.widgetCorner, "setFlipInterval", interval);
        // Restarting at the first child makes every update begin the animation from its start.
        views.setDisplayedChild(R.id.widgetCorner, 0);
    }

    private static void showPlan(Context context, RemoteViews views, Plan plan) {
        // Frame offsets are in dp, but view padding is in pixels, hence the density.
        float density = context.getResources().getDisplayMetrics().density;
        views.removeAllViews(R.id.widgetClodik);
        for (Frame frame : plan.frames) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_frame);
            view.setImageViewResource(R.id.widgetFrame, frame.sprite);
            // Negative offsets, such as a raised stride near the top, are clamped to 0.
            view.setViewPadding(R.id.widgetFrame,
                    Math.round(Math.max(0, frame.x) * density), Math.round(Math.max(0, frame.y) * density), 0, 0);
            views.addView(R.id.widgetClodik, view);
        }
        views.setInt(R.id.widgetClodik, "setFlipInterval", plan.intervalMs);
        views.setDisplayedChild(R.id.widgetClodik, 0);
    }

    // Заголовок, предмет и детали по раскладке Fit.
    private static void fillLesson(RemoteViews views, int headerId, int subjectId, int detailsId,
                                   String header, Lesson lesson, Fit fit, boolean withPlace) {
        // The subject falls back to lesson.compose() when the trimmed subject is blank, and then
        // passes through shorten.
        views.setTextViewText(headerId, header);
        views.setViewVisibility(headerId, fit.header ? View.VISIBLE : View.GONE);
        views.setTextViewText(subjectId, shorten(lesson.subject.trim().isEmpty()
                ? lesson.compose() : lesson.subject.trim()));
        views.setInt(subjectId, "setMaxLines", fit.subjectLines);
        views.setTextViewText(detailsId, detailsOf(lesson, withPlace));
        // Details are shown only when fit granted at least one line, and their max lines are set
        // only then.
        views.setViewVisibility(detailsId, fit.detailsLines <= 0 ? View.GONE : View.VISIBLE);
        if (fit.detailsLines > 0) {
            views.setInt(detailsId, "setMaxLines", fit.detailsLines);
        }
    }

    private static boolean has(String value) {
        return !value.isEmpty();
    }

    /**
     * Joins teacher, type and, when asked, the place with " · ", skipping blank parts: a blank
     * teacher, type "Lecture" and place "101/2к" give "Lecture · 101/2к".
     */
    private static String detailsOf(Lesson lesson, boolean withPlace) {
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{lesson.teacher, lesson.type,
                withPlace ? placeOf(lesson) : ""}) {
            if (part.trim().isEmpty()) {
                continue;
            }
            if (details.length() > 0) {
                details.append(" · ");
            }
            details.append(part.trim());
        }
        return details.toString();
    }

    // Кабинет/корпус, например «101/2к».
    static String placeOf(Lesson lesson) {
        // Whitespace is removed, a leading building word is stripped case-insensitively, and a
        // bare number gets "к": room "101" with building "корп. 2" becomes "корп.2", then "2",
        // then "2к", so the result is "101/2к".
        String room = lesson.room.trim().replaceAll("\\s+", "");
        String building = lesson.building.trim().replaceAll("\\s+", "")
                .replaceFirst("(?iu)^(корпус|корп\\.?|building|bld\\.?)", "");
        if (building.matches("\\d+")) {
            building = building + "к";
        }
        if (building.isEmpty()) {
            return room;
        }
        return room + "/" + building;
    }

    // Сокращает длинные названия по словам.
    static String shorten(String text) {
        // Texts of 16 characters or fewer are kept whole; longer ones are shortened word by word.
        if (text.length() <= 16) {
            return text;
        }
        // The -1 limit keeps empty pieces, so runs of spaces survive the rejoin.
        String[] words = text.split(" ", -1);
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(shortWord(word));
        }
        return result.toString();
    }

    private static String shortWord(String word) {
        // Words under 9 characters, or with any non-letter such as a digit, hyphen or comma, stay
        // as they are.
        if (word.length() < 9 || !word.chars().allMatch(Character::isLetter)) {
            return word;
        }
        String known = SHORT_WORDS.get(word.toLowerCase(Locale.ROOT));
        if (known != null) {
            // The table value's first letter is replaced by the word's own, keeping its case:
            // "Информационные" becomes "Информ.".
            return word.charAt(0) + known.substring(1);
        }
        // Режем после согласной, за которой идёт гласная.
        for (int i = 4; i <= 7; i++) {
            // Example: "программа" has "г" then "р" at 3–4, no cut; at 4–5 "р" then "а" is
            // consonant then vowel, giving "прогр.".
            char c = word.toLowerCase(Locale.ROOT).charAt(i);
            if (VOWELS.indexOf(word.toLowerCase(Locale.ROOT).charAt(i - 1)) < 0
                    && VOWELS.indexOf(c) >= 0) {
                return word.substring(0, i) + ".";
            }
        }
        // When letters 4–7 offer no consonant-then-vowel cut, the first five letters are kept.
        return word.substring(0, 5) + ".";
    }

    // Следующий тик: к смене сцены, к событию расписания и к смене
    // учебного дня, но не позже чем через полчаса.
    private static void scheduleNext(Context context, AppData data, LocalDateTime now,
                                     TimeLogic.Status status, long sceneExpires) {
        // Starts from a 30-minute cap and moves earlier for each nearer reason.
        LocalDateTime next = now.plusMinutes(30);
        if (sceneExpires > 0) {
            LocalDateTime sceneTick = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(Math.max(System.currentTimeMillis() + 30_000L, sceneExpires)), Config.ZONE);
            if (sceneTick.isBefore(next)) {
                next = sceneTick;
            }
        }
        if (status.eventAt != null && status.eventAt.isBefore(next)) {
            // One second past the event, so the next status already reflects the change.
            next = status.eventAt.plusSeconds(1);
        }
        // Смена учебного дня.
        LocalTime rollover = TimeLogic.rolloverTime(data, now.toLocalDate());
        LocalDateTime rolloverAt = now.toLocalDate().atTime(rollover);
        // Only a rollover still ahead today counts.
        if (rolloverAt.isAfter(now) && rolloverAt.isBefore(next)) {
            next = rolloverAt.plusSeconds(1);
        }
        long at = next.atZone(Config.ZONE).toInstant().toEpochMilli();
        // The same component, action and request code each time make this the same PendingIntent,
        // so each call replaces the previous alarm.
        Intent tick = new Intent(context, ScheduleWidgetSmall.class).setAction(ACTION_TICK);
        PendingIntent tickIntent = PendingIntent.getBroadcast(context, 1, tick,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms != null) {
            // RTC does not wake the device; the tick is delivered once it is awake, and it may run
            // during idle.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC, at, tickIntent);
        }
    }

    /**
     * Lets a receiver tell this refresh broadcast apart from other intents.
     */
    static boolean isTick(Intent intent) {
        return intent != null && ACTION_TICK.equals(intent.getAction());
    }

    /**
     * Остаток высоты (dp) с учётом масштаба шрифта: сколько строк текста
     * ещё влезает.
     */
    private static final class Space {
        /**
         * Height budget in dp; fontScale turns sp sizes into dp estimates.
         */
        private final float fontScale;
        private float left;

        Space(Context context, float height) {
            this.fontScale = context.getResources().getConfiguration().fontScale;
            this.left = height;
        }

        float text(float sizeSp, int lines) {
            // A line is 1.32 × size plus 0.30 × size padding once: text(15, 1) at scale 1 is 15 ×
            // 1.62 = 24.3.
            return fontScale * sizeSp * (lines * 1.32f + 0.30f);
        }

        float line(float sizeSp) {
            return fontScale * sizeSp * 1.32f;
        }

        void reserve(float amount) {
            // Always subtracts, so the remainder can go negative and every later take fails.
            left -= amount;
        }

        boolean take(float amount) {
            // Subtracts only when the amount fits, so a failed take leaves the budget for smaller
            // items.
            if (amount <= left) {
                left -= amount;
                return true;
            }
            return false;
        }
    }

    /**
     * Layout result: header visibility, subject max lines (at least 1) and details lines, where 0
     * hides details.
     */
    private static final class Fit {
        boolean header;
        int subjectLines = 1;
        int detailsLines;
    }

    /**
     * One animation frame: a drawable and its dp offset inside the runner's animation area.
     */
    private static final class Frame {
        final int sprite;
        final float x;
        final float y;

        Frame(int sprite, float x, float y) {
            this.sprite = sprite;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Frames in play order and the flip interval between them.
     */
    private static final class Plan {
        int intervalMs;
        final List<Frame> frames = new ArrayList<>();
    }
}
