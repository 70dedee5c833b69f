/*
 * Runs an overlay that animates a pixel sprite across the screen and disturbs views found in a
 * given content tree: it fades them, drags them, rotates them, releases a swarm of small sprites,
 * or drives a car that knocks views aside. The animation is driven from onDraw. Each frame calls
 * step, which advances the clock, the movement and the current action, and then draws and posts
 * the next frame while active. start places the sprite and calls nextAction, which picks an action
 * and its target. onArrived applies the effect when the target is reached, and on a later pass it
 * chains to nextAction. Every view that is touched is first recorded in originals, so that
 * stopAndRestore, which also runs on detach, can animate it back.
 */
package com.cyronix.messenger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * «Хаос-режим»: маленький пиксельный человечек гуляет по экрану,
 * стирает карточки, тащит их по экрану, накреняет,
 * выпускает пиксельных пауков, а то и выезжает на пиксельной машинке и сбивает всё на пути.
 * <p>
 * {@link #stopAndRestore()} возвращает всё как было.
 */
public class ChaosView extends View {

    /**
     * Receives callbacks from this view: onClodikLeft is called from start, and onClodikBack is
     * called only from stopAndRestore, and only when a session was actually running.
     */
    public interface Host {
        void onClodikLeft();
        void onClodikBack();
    }

    /**
     * Size of one sprite pixel in dp; spriteSize multiplies it by PixelBuddy.COLS.
     */
    private static final float PIXEL_DP = 2f;
    /**
     * Walking speed of the sprite; while dragging a view it moves at 60% of this.
     */
    private static final float SPEED_DP_PER_S = 170f;
    private static final int SPIDER_COUNT = 28;
    private static final float SPIDER_PX_DP = 1.3f;
    /**
     * Length of the scatter phase for the swarm, measured from startSpiders; after it the swarm
     * gathers back to the sprite.
     */
    private static final long SPIDERS_MS = 6500L;
    /**
     * The gather phase is forced to end 2 × this (2200 ms) after it begins, even if some swarm
     * members have not arrived.
     */
    private static final long SPIDERS_GATHER_MS = 1100L;
    private static final float CAR_SPEED_DP_PER_S = 230f;

    public enum Action { WANDER, ERASE, DRAG, TILT, SPIDERS, CAR }

    private Host host;
    private final PixelBuddy buddy = new PixelBuddy();
    private final Random random = new Random();

    private View content;
    private boolean active;

    /**
     * The action currently running; nextAction replaces it, falling back to WANDER when a victim
     * is needed but none is found.
     */
    private Action action = Action.WANDER;
    /**
     * A one-shot override for the next action; nextAction consumes it and then clears it.
     */
    private Action forcedNext;
    /**
     * Top-left corner of the sprite and of its current target, in this view's coordinates.
     */
    private float x, y, targetX, targetY;
    private boolean facingLeft;
    /**
     * Set on the first arrival at the target; a later step that finds it set (and no drag in
     * progress) moves on to the next action.
     */
    private boolean arrived;
    /**
     * Uptime in milliseconds until which movement is frozen; it is also checked by drawing to
     * freeze the wheels, the bob and the dust.
     */
    private long pauseUntil;
    private long lastFrame;

    // жертва хаоса и её исходное состояние — чтобы всё починить в конце
    private View victim;
    /**
     * Holds the first-seen alpha, translationX, translationY and rotation of every view that was
     * changed.
     */
    private final Map<View, float[]> originals = new HashMap<>(); // alpha, tx, ty, rot

    /**
     * While true, moveBy shifts the victim together with the sprite, and reaching the target does
     * not advance the action.
     */
    private boolean dragging;
    private boolean driving;

    // пауки
    private final List<float[]> spiders = new ArrayList<>(); // x, y, vx, vy, pauseUntil

    // машина
    private float carDir;

    private final Paint carBody = new Paint();
    private final Paint carDark = new Paint();
    private final Paint carGlass = new Paint();
    private final Paint carLight = new Paint();
    private final Paint puff = new Paint();
    /**
     * Views already hit on the current car leg; it is cleared each leg, and once it holds more
     * than six entries no further views are hit (at most seven).
     */
    private final List<View> bumped = new ArrayList<>();
    /**
     * Car legs remaining; it starts at 2 (out and back) and is decremented on each arrival.
     */
    private int carLegs;

    private long spidersStart;

    public ChaosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is kept non-clickable, non-focusable and hidden from accessibility, so it stays
        // out of touch and accessibility handling for the content beneath it.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        carBody.setColor(0xFFE53935);
        carDark.setColor(0xFF263238);
        carGlass.setColor(0xFFB3E5FC);
        carLight.setColor(0xFFFFE082);
        puff.setColor(0x99B0BEC5);
    }

    public ChaosView(Context context) { this(context, null); }

    public boolean isActive() { return active; }

    public void setHost(Host host) { this.host = host; }

    /** Запустить хаос из точки (startX, startY); firstAction — первое действие или null для случайного. */
    public void start(View content, float startX, float startY, Action firstAction) {
        // A second start during a session is ignored, and so is a start before layout: a zero
        // width leaves no bounds to clamp against.
        if (active || getWidth() == 0) return;
        this.content = content;
        active = true;
        // Horizontally, up to half the sprite may hang past either edge; vertically it stays fully
        // inside the view.
        x = clamp(startX, -spriteSize() / 2f, getWidth() - spriteSize() / 2f);
        y = clamp(startY, 0f, getHeight() - spriteSize());
        forcedNext = firstAction;
        lastFrame = SystemClock.uptimeMillis();
        // The sprite stands still for 350 ms before the first move.
        pauseUntil = lastFrame + 350;
        if (host != null) host.onClodikLeft();
        nextAction();
        invalidate();
    }

    /** Восстановить всё как было и убежать. */
    public void stopAndRestore() {
        // onClodikBack is sent only if this call ends a running session, so repeated calls or a
        // detach while idle stay silent.
        boolean wasActive = active;
        active = false;
        dragging = false;
        driving = false;
        victim = null;
        spiders.clear();
        bumped.clear();
        for (Map.Entry<View, float[]> e : originals.entrySet()) {
            float[] o = e.getValue();
            // Any running animation is cancelled first so that it cannot keep pushing the view
            // away from its restored values.
            e.getKey().animate().cancel();
            e.getKey().animate().alpha(o[0]).translationX(o[1]).translationY(o[2])
                    .rotation(o[3]).setDuration(220).start();
        }
        originals.clear();
        invalidate();
        if (wasActive && host != null) host.onClodikBack();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAndRestore();
        super.onDetachedFromWindow();
    }

    // ---- выбор действий ----

    private Action roll() {
        // Weighted pick out of 100: WANDER 15, ERASE 22, DRAG 22, TILT 11, SPIDERS 15 and CAR 15.
        int r = random.nextInt(100);
        if (r < 15) return Action.WANDER;
        if (r < 37) return Action.ERASE;
        if (r < 59) return Action.DRAG;
        if (r < 70) return Action.TILT;
        if (r < 85) return Action.SPIDERS;
        return Action.CAR;
    }

    private void nextAction() {
        arrived = false;
        dragging = false;
        driving = false;
        Action next = forcedNext != null ? forcedNext : roll();
        forcedNext = null;
        // ERASE, DRAG and TILT need a target view; if collect finds no candidate, the action
        // becomes WANDER instead.
        boolean needVictim = next == Action.ERASE || next == Action.DRAG || next == Action.TILT;
        victim = needVictim ? pickVictim() : null;
        action = needVictim && victim == null ? Action.WANDER : next;

        float s = spriteSize();
        switch (action) {
            case WANDER:
                // Math.max(1f, …) keeps the random range positive even when the view is smaller
                // than the sprite.
                targetX = random.nextFloat() * Math.max(1f, getWidth() - s);
                targetY = random.nextFloat() * Math.max(1f, getHeight() - s);
                break;
            case CAR: {
                // A sprite in the left half drives right to width − 1.6 × sprite; otherwise it
                // drives left to 0.6 × sprite.
                carDir = x < getWidth() / 2f ? 1f : -1f;   // стартовая сторона определяет связку →/←
                facingLeft = carDir < 0;
                targetX = carDir > 0 ? getWidth() - s * 1.6f : s * 0.6f;
                targetY = y;
                driving = true;
                carLegs = 2;            // туда-обратно
                bumped.clear();
                pauseUntil = SystemClock.uptimeMillis() + 450;
                break;
            }
            case SPIDERS:
                startSpiders();
                break;
            default:
                float[] c = centerOf(victim);
                // For DRAG the sprite stops just left of the victim's left edge: with a center x
                // of 300 and a width of 200, targetX = 300 − 100 − 0.6s. The other victim actions
                // center the sprite over the victim.
                targetX = action == Action.DRAG ? c[0] - (victim.getWidth() / 2f) - s * 0.6f : c[0] - s / 2f;
                targetY = c[1] - s / 2f;
                break;
        }
    }

    /**
     * Usually called twice per action. The first call applies the effect and sets a pause, and
     * after that pause step calls again; arrived is then already set, so it advances. DRAG takes
     * an extra round: the first arrival starts the drag, the second ends it, and the third
     * advances.
     */
    private void onArrived(long now) {
        if (arrived && !dragging) {
            nextAction();
            return;
        }
        arrived = true;
        switch (action) {
            case ERASE:
                remember(victim);
                // The faded view drops below collect's 0.5 alpha threshold, so it is not picked
                // again; originals also excludes it.
                victim.animate().alpha(0.06f).setDuration(900).start();
                pauseUntil = now + 1300;
                break;
            case DRAG:
                if (!dragging) {
                    remember(victim);
                    dragging = true;
                    // Dragging goes 90–249 dp in a random direction, clamped to the same bounds
                    // that start uses. arrived is reset so that the sprite walks the new target.
                    float d = dp(90 + random.nextInt(160));
                    double a = random.nextDouble() * Math.PI * 2;
                    targetX = clamp(x + (float) (Math.cos(a) * d), -spriteSize() / 2f, getWidth() - spriteSize() / 2f);
                    targetY = clamp(y + (float) (Math.sin(a) * d), 0, getHeight() - spriteSize());
                    arrived = false;
                } else {
                    dragging = false;
                    pauseUntil = now + 500;
                }
                break;
            case TILT:
                remember(victim);
                // Tilts by ±12–36 degrees (12 + nextInt(25)).
                victim.animate().rotation((random.nextBoolean() ? 1 : -1) * (12 + random.nextInt(25)))
                        .setDuration(400).start();
                pauseUntil = now + 900;
                break;
            case CAR:
                // With carLegs starting at 2, the first arrival sets up a return leg and the
                // second ends the drive.
                if (--carLegs > 0) {
                    carDir = -carDir;
                    facingLeft = carDir < 0;
                    targetX = random.nextFloat() * Math.max(1f, getWidth() - spriteSize());
                    // A random target closer than a third of the width is replaced by the far edge
                    // in the reversed direction. carDir is then recomputed from where the target
                    // actually lies.
                    if (Math.abs(targetX - x) < getWidth() / 3f) {   // не ехать в полсантиметра
                        targetX = carDir > 0 ? getWidth() - spriteSize() * 1.6f : spriteSize() * 0.6f;
                    }
                    // Each new leg also shifts the lane vertically by −80 to +80 dp, clamped to
                    // the view.
                    targetY = clamp(y + dp(-80 + random.nextInt(161)), 0, getHeight() - spriteSize());
                    carDir = targetX < x ? -1f : 1f;
                    facingLeft = (carDir < 0);
                    bumped.clear();
                    arrived = false;
                    pauseUntil = now + 350;
                } else {
                    driving = false;
                    pauseUntil = now + 600;
                }
                break;
            default:
                // The WANDER case ends up here: a random rest of 400–1299 ms before the next
                // action.
                pauseUntil = now + 400 + random.nextInt(900);
        }
    }

    private void step(long now) {
        // dt is capped at 64 ms, so a long gap between frames moves the sprite by at most one
        // capped step instead of jumping.
        long dt = Math.min(64, now - lastFrame);
        lastFrame = now;

        // While the swarm exists it takes over the frame, and the sprite itself stays still.
        if (action == Action.SPIDERS && !spiders.isEmpty()) {
            stepSpiders(now, dt);
            return;
        }
        if (now < pauseUntil) return;
        // A pause is finished and the action's arrival is already recorded, so the arrival logic
        // runs again to move on.
        if (arrived && !dragging) {
            onArrived(now);
            return;
        }

        float dx = targetX - x;
        float dy = targetY - y;
        float dist = (float) Math.hypot(dx, dy);
        // Speed is converted from dp per second into pixels for this frame: at density 2 and dt
        // 16, walking gives 170 × 2 × 0.016 = 5.44 px.
        float speed = dp(driving ? CAR_SPEED_DP_PER_S : (dragging ? SPEED_DP_PER_S * 0.6f : SPEED_DP_PER_S)) * dt / 1000f;
        // When the remaining distance fits in one frame's step, the sprite snaps onto the target
        // rather than overshooting it.
        if (dist <= speed) {
            moveBy(dx, dy);
            onArrived(now);
        } else {
            moveBy(dx / dist * speed, dy / dist * speed);
        }
        // Facing changes only on a horizontal move of more than 1 px, so mostly vertical moves do
        // not flip the sprite. The car keeps the facing set from carDir.
        if (Math.abs(dx) > 1 && !driving) facingLeft = dx < 0;
        if (driving) bumpThingsOnTheWay();
    }

    /**
     * Applies the same delta to the dragged victim's translation, so the view follows the sprite
     * exactly.
     */
    private void moveBy(float mx, float my) {
        x += mx;
        y += my;
        if (dragging && victim != null) {
            victim.setTranslationX(victim.getTranslationX() + mx);
            victim.setTranslationY(victim.getTranslationY() + my);
        }
    }

    /**
     * Every swarm member starts at the sprite's center with a speed of 160–379 dp/s in a random
     * direction. A pause time of 0 means no member starts paused.
     */
    private void startSpiders() {
        spiders.clear();
        float cx = x + spriteSize() / 2f;
        float cy = y + spriteSize() / 2f;
        for (int i = 0; i < SPIDER_COUNT; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            float sp = dp(160 + random.nextInt(220));
            spiders.add(new float[]{cx, cy, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp, 0});
        }
        spidersStart = SystemClock.uptimeMillis();
    }

    private void stepSpiders(long now, long dt) {
        float k = dt / 1000f;
        // Size of one swarm member: SPIDER_PX_DP pixels times PixelBuddy.COLS.
        float ss = dp(SPIDER_PX_DP) * PixelBuddy.COLS;
        boolean gathering = now - spidersStart > SPIDERS_MS;
        // The gather point places each member centered on the sprite's center.
        float gx = x + spriteSize() / 2f - ss / 2f;
        float gy = y + spriteSize() / 2f - ss / 2f;
        boolean gathered = true;
        for (float[] s : spiders) {
            if (gathering) {
                float dx = gx - s[0], dy = gy - s[1];
                float dd = (float) Math.hypot(dx, dy);
                // Gathering moves at 520 dp/s. s[2] is set to dx only so that drawing faces the
                // member toward the sprite.
                float sp = dp(520f) * k;
                if (dd > sp) {
                    s[0] += dx / dd * sp;
                    s[1] += dy / dd * sp;
                    s[2] = dx;
                    gathered = false;
                } else {
                    s[0] = gx;
                    s[1] = gy;
                }
                continue;
            }
            // A paused member holds still and counts as not gathered.
            if (now < s[4]) {
                gathered = false;
                continue;
            }
            // Each frame a member has a 3% chance to pause for 150–599 ms and take a new velocity
            // of 160–419 dp/s, which applies once the pause ends.
            if (random.nextInt(100) < 3) {
                s[4] = now + 150 + random.nextInt(450);
                double a = random.nextDouble() * Math.PI * 2;
                float sp = dp(160 + random.nextInt(260));
                s[2] = (float) Math.cos(a) * sp;
                s[3] = (float) Math.sin(a) * sp;
            }
            s[0] += s[2] * k;
            s[1] += s[3] * k;
            // Outside the bounds the velocity component is reversed and the position is clamped
            // back in, which gives a bounce off the edges.
            if (s[0] < 0 || s[0] > getWidth() - ss) s[2] = -s[2];
            if (s[1] < 0 || s[1] > getHeight() - ss) s[3] = -s[3];
            s[0] = clamp(s[0], 0, getWidth() - ss);
            s[1] = clamp(s[1], 0, getHeight() - ss);
            gathered = false;
        }
        // The swarm ends when every member has reached the gather point, or 8700 ms after it
        // started (6500 + 2 × 1100). Setting arrived makes step advance after a 500 ms pause.
        if (gathering && (gathered || now - spidersStart > SPIDERS_MS + 2 * SPIDERS_GATHER_MS)) {
            spiders.clear();
            pauseUntil = now + 500;
            arrived = true;
        }
    }

    /** Машина едет — всё, во что упирается, подлетает. */
    private void bumpThingsOnTheWay() {
        // Candidates are gathered again on every frame; a view is hit when the car's horizontal
        // span covers its center and its vertical center lies within half their combined heights
        // of the car's. A hit view is flung in the driving direction: rotated 10–34 degrees,
        // lifted 6–21 dp and pushed 10–39 dp.
        RectF car = carRect();
        List<View> nearby = new ArrayList<>();
        collect(content, nearby);
        for (View v : nearby) {
            if (bumped.contains(v) || bumped.size() > 6) continue;
            float[] c = centerOf(v);
            if (car.contains(c[0], Math.min(Math.max(c[1], car.top), car.bottom))
                    && Math.abs(c[1] - car.centerY()) < v.getHeight() / 2f + car.height() / 2f) {
                bumped.add(v);
                remember(v);
                v.animate()
                        .rotation(carDir * (10 + random.nextInt(25)))
                        .translationYBy(-dp(6 + random.nextInt(16)))
                        .translationXBy(carDir * dp(10 + random.nextInt(30)))
                        .setDuration(260).start();
            }
        }
    }

    /** Габариты машинки — единый источник для рисования, удара и подлёта карточек. */
    private RectF carRect() {
        // The car is 24 × 10 sprite pixels, centered horizontally on the sprite. Its bottom sits
        // one pixel below the sprite's bottom.
        float ps = dp(PIXEL_DP);
        float cw = 24 * ps, ch = 10 * ps;
        float left = x + spriteSize() / 2f - cw / 2f;
        float top = y + spriteSize() - ch + ps;
        return new RectF(left, top, left + cw, top + ch);
    }

    private void drawCar(Canvas canvas, long now) {
        float ps = dp(PIXEL_DP);
        RectF car = carRect();
        // While the car moves it bobs up by half a pixel on alternate 90 ms intervals.
        float bob = now >= pauseUntil && (now / 90) % 2 == 0 ? -ps * 0.5f : 0f;
        float top = car.top + bob;

        // сам клодик в окошке кабины — головой, куда едет
        canvas.save();
        // The clip keeps only the part of the sprite above the car body, so just its head shows in
        // the cab, facing the direction of travel.
        canvas.clipRect(car.left, top - 9 * ps, car.right, top + 3 * ps);
        buddy.draw(canvas, PixelBuddy.HAPPY_A, car.centerX() - 7 * ps,
                top - 6 * ps, ps, carDir < 0);
        canvas.restore();

        rect(canvas, car.left + ps, top + 2 * ps, car.right - ps, top + 7 * ps, carBody);
        rect(canvas, car.left + 5 * ps, top - ps, car.right - 7 * ps, top + 2 * ps, carBody);

        // The window and the headlight are placed on the front side, which depends on carDir.
        float winX = carDir > 0 ? car.right - 9 * ps : car.left + 6 * ps;
        rect(canvas, winX, top, winX + 3 * ps, top + 2 * ps, carGlass);

        float headX = carDir > 0 ? car.right - 2 * ps : car.left + ps;
        rect(canvas, headX, top + 3 * ps, headX + ps, top + 4 * ps, carLight);

        for (int i = 0; i < 2; i++) {
            float wx = i == 0 ? car.left + 4 * ps : car.right - 8 * ps;
            rect(canvas, wx, top + 6 * ps, wx + 4 * ps, top + 10 * ps, carDark);
            // анимированные колёса
            int spin = now >= pauseUntil ? (int) ((now / 80) % 4) : 0;
            float cs = ps;
            rect(canvas, wx + (spin == 1 || spin == 2 ? 2 : 1) * cs,
                    top + 7 * ps + (spin >= 2 ? cs : 0), wx + (spin == 1 || spin == 2 ? 2 : 1) * cs + cs,
                    top + 7 * ps + (spin >= 2 ? cs : 0) + cs, carGlass);
        }

        // пыль из-под колёс
        if (now >= pauseUntil) {
            float dx = carDir > 0 ? car.left : car.right;
            for (int i = 0; i < 3; i++) {
                // Three puffs trail the rear with ages offset by 5 in a cycle of 15 steps of 60
                // ms. At age 0 a puff is 1 pixel behind with radius 0.6 px units; at age 14 it is
                // 6.6 pixels behind, 2.8 higher and nearly 1.5 in radius.
                long age = ((now / 60) + i * 5) % 15;
                float px = dx - carDir * (ps + age * 6 * ps / 15f);
                float py = top + 6 * ps - age * 3 * ps / 15f;
                canvas.drawCircle(px, py, ps * (0.6f + age / 15f), puff);
            }
        }
    }

    private static void rect(Canvas c, float l, float t, float r, float b, Paint p) {
        c.drawRect(l, t, r, b, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        long now = SystemClock.uptimeMillis();
        step(now);
        if (!active) return;

        if (action == Action.SPIDERS && !spiders.isEmpty()) {
            float ss = dp(SPIDER_PX_DP);
            for (float[] s : spiders) {
                // Paused members show SLY; the others alternate HAPPY_A and HAPPY_B every 70 ms,
                // offset by x so they do not flap in sync.
                String[] frame = now < s[4] ? PixelBuddy.SLY
                        : ((now / 70) + (long) s[0]) % 2 == 0 ? PixelBuddy.HAPPY_A : PixelBuddy.HAPPY_B;
                buddy.drawFast(canvas, frame, s[0], s[1], ss, s[2] < 0);
            }
        } else if (action == Action.CAR && driving) {
            drawCar(canvas, now);
        } else {
            boolean walking = now >= pauseUntil;
            // SLY shows while the sprite waits after reaching a victim, runFrame shows while it
            // walks, and HAPPY_A shows otherwise. A walking HAPPY_A frame is lifted by 2 dp.
            String[] frame = action != Action.WANDER && arrived && !dragging ? PixelBuddy.SLY
                    : walking ? PixelBuddy.runFrame(now) : PixelBuddy.HAPPY_A;
            float bob = walking && frame == PixelBuddy.HAPPY_A ? -dp(2f) : 0f;
            buddy.draw(canvas, frame, x, y + bob, dp(PIXEL_DP), facingLeft);
        }
        // Requesting the next frame keeps the loop alive; once inactive, onDraw returns early and
        // the loop stops.
        postInvalidateOnAnimation();
    }

    // ---- «геймплей»: какую карточку следующей разрушить ----

    private View pickVictim() {
        List<View> candidates = new ArrayList<>();
        collect(content, candidates);
        if (candidates.isEmpty()) return null;
        return candidates.get(random.nextInt(candidates.size()));
    }

    private void collect(View view, List<View> into) {
        // Views below 0.5 alpha are skipped, which excludes ones already erased, along with this
        // view and MascotView instances.
        if (view == null || view == this || view.getVisibility() != VISIBLE
                || view.getAlpha() < 0.5f || view instanceof MascotView) return;
        // цельные блоки: карточки, тексты и картинки
        if (view instanceof MaterialCardView || view instanceof TextView || view instanceof ImageView) {
            Rect r = new Rect();
            // A candidate must have a visible on-screen rect larger than 16 × 12 dp, be narrower
            // than 95% of this view, and not have been touched already.
            if (view.getGlobalVisibleRect(r) && r.width() > dp(16) && r.height() > dp(12)
                    && r.width() < getWidth() * 0.95f && !originals.containsKey(view)) {
                into.add(view);
            }
            // в дочерние элементы карточки заглядываем лишь иногда
            if (!(view instanceof ViewGroup) || random.nextInt(3) > 0) return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    private void remember(View view) {
        // Only the first state is stored, so a view that is hit several times is restored to how
        // it looked before the chaos began.
        if (!originals.containsKey(view)) {
            originals.put(view, new float[]{view.getAlpha(), view.getTranslationX(),
                    view.getTranslationY(), view.getRotation()});
        }
    }

    /** Центр view относительно этого view. */
    private float[] centerOf(View view) {
        int[] a = new int[2];
        int[] b = new int[2];
        view.getLocationInWindow(a);
        getLocationInWindow(b);
        // The difference between the two window locations converts the view's center into this
        // view's coordinates.
        return new float[]{a[0] - b[0] + view.getWidth() / 2f, a[1] - b[1] + view.getHeight() / 2f};
    }

    private float spriteSize() { return PixelBuddy.COLS * dp(PIXEL_DP); }

    /**
     * Converts dp to pixels by screen density; at density 2.625, 2 dp becomes 5.25 px.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
}
