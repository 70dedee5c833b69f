/*
 * Runs and draws a falling-ball field measured in metres: 10 wide, with stages stacked every SH
 * metres and a row of three gates near each stage's foot. onDraw drives everything. It advances
 * the simulation through step() while running, paints the field under one pixels-per-metre scale,
 * and requests the next animation frame. step() spawns balls on per-type timers and moves them
 * through ZenWorld against each stage's bodies. It pays each gate crossing through the ZenView
 * game, applies taps and card effects, then compacts dead balls and separates the survivors. Touch
 * input either scrolls camY or queues a Tap, which the next step() resolves against the balls.
 */
package com.cyronix.messenger.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyronix.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

// The fall field, laid out in metres (10 wide) and drawn under one scale factor.
// Simulates and draws the balls, handles scroll and tap.
final class ZenTrack extends View {

    /**
     * SH is one stage's height, so stage s occupies [s*SH, (s+1)*SH) and its gate plane lies at
     * s*SH + GATE_Y. BR and TAP_R are base radii that step() and onTouchEvent scale by fx.size and
     * fx.tap. TOP is the highest camera position.
     */
    static final float W = 10f, SPAWN_DEPTH = 2.9f, SH = 17.150002f, GATE_Y = 16.675001f, GATE_H = 0.95f,
            OBST_H = 16.2f, TAP_R = 0.75f, TAP_LIFE = 0.22f, GRAVITY = 9f, TOP = -4f, BR = 0.268f;
    /**
     * Hard cap applied only when gate copies are appended; spawning is limited separately by
     * game.ballLimit().
     */
    static final int MAX_BALLS = 1500;
    /**
     * Type id whose balls are drawn with the rotating sweep gradient instead of BALL_COLORS; it is
     * also handed to ZenWorld.separate.
     */
    static final int RAINBOW = 19;
    // The ball palette, by type id; the rainbow draws its own sweep gradient.
    static final int[] BALL_COLORS = {
            0xFFF2F2F2, 0xFF7FE0E8, 0xFFB5D96A, 0xFFF5A742, 0xFFB07CD8, 0xFFEF5D5D, 0xFFF7DC4A,
            0xFFF48FB1, 0xFF5B86F0, 0xFF2ECC8F, 0xFFFF8A65, 0xFFC9B3FF, 0xFF26B5B0, 0xFFB8C4CC,
            0xFFE0336E, 0xFFCD8A45, 0xFF5C6BC0, 0xFF3E9B4F, 0xFFFFC21A, 0xFFFFFFFF
    };
    private static final int GEM = 0xFFE040FB;
    private static final int LUCKY = 0xFF64DD17;
    private static final int GOLD = 0xFFFFD54F;
    private static final int OBSTACLE = 0xFF15151B;

    final Random random = new Random();

    /** The live balls. */
    final List<ZenWorld.Ball> balls = new ArrayList<>();

    /**
     * Copies made at gates during the ball pass are held here and joined to balls only after dead
     * balls are compacted out.
     */
    private final List<ZenWorld.Ball> born = new ArrayList<>();

    /** Static level geometry of each stage in metres, rebuilt in build(). */
    private final List<ZenWorld.Body>[] stageBodies = new List[ZenView.STAGES];

    /**
     * Floating value texts; each fades over about 0.83 s while drifting upward.
     */
    private final List<Pop> pops = new ArrayList<>();
    /**
     * Tap circles still alive; a tap keeps hitting balls that enter its circle until its life runs
     * out.
     */
    private final List<Tap> taps = new ArrayList<>();

    /** Seconds gathered towards the next spawn, per ball type. */
    final double[] timers = new double[ZenView.TYPES];

    /** A lucky gate's boost: end time and multiplier per stage and gate. */
    private final float[][] boostUntil = new float[ZenView.STAGES][3];
    /**
     * Multiplier that boost() returns while time is below the matching boostUntil entry.
     */
    private final double[][] boostX = new double[ZenView.STAGES][3];

    private final Paint paint;
    private final Paint text;
    private final Paint rainbow;
    private final Path path;
    private final RectF rect;

    private final ZenView game;
    private final int touchSlop;

    /**
     * Pixels per metre, set in onSizeChanged; viewH is the view height in metres.
     */
    private float scale = 1f;
    private float viewH = 16f;

    /**
     * Simulation seconds, advanced only inside step(); moving bodies and lucky boosts are timed
     * against it, so both pause while not running.
     */
    private float time;
    /**
     * Uptime of the previous onDraw; 0 makes the next frame use dt 0 and skip the step.
     */
    long lastFrame;
    boolean running;

    // The scroll position in metres (top of the view) and the finger drag.
    private float camY = TOP;
    /**
     * downX and downY are the ACTION_DOWN pixels; lastY is the previous move's y, used for the
     * incremental scroll.
     */
    private float downX, downY, lastY;
    private boolean moved;

    /** Half the width of the middle gate. */
    float middleHalf() {
        // Grows with fx.wide and is capped at 3.8 m. With wide 0.5 it is 1.5 * 10/6 = 2.5, so the
        // middle gate spans x 2.5..7.5.
        return Math.min(3.8f, (float) (1.0 + game.fx.wide) * (W / 6f));
    }

    /** Which of the three gate cards (0 outer, 1 middle, 2 outer) covers this x. */
    int gateAt(float x) {
        // Points exactly on a boundary count as the middle gate, because both comparisons are
        // strict.
        float half = middleHalf();
        if (x < W / 2f - half) return 0;
        if (x > W / 2f + half) return 2;
        return 1;
    }

    /**
     * A tap circle in metres; touched prevents one tap from resolving the same ball on later
     * frames.
     */
    private static final class Tap {
        final List<ZenWorld.Ball> touched = new ArrayList<>();
        float x, y, r, life;
    }

    private static final class Pop {
        float x, y, life;
        String text;
        int color;
    }

    ZenTrack(Context context, ZenView game) {
        super(context);
        this.game = game;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        rainbow = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        rect = new RectF();
        // Pixel distance a finger must travel before a press counts as a drag instead of a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setContentDescription(context.getString(R.string.zen_tap_hint));
        // Each list is created once and is only cleared and refilled by build().
        for (int i = 0; i < ZenView.STAGES; i++) stageBodies[i] = new ArrayList<>();
        // The first colour repeats at the end, so the sweep closes without a seam.
        rainbow.setShader(new SweepGradient(0, 0, new int[]
                {0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF, 0xFFB388FF, 0xFFFF5252}, null));
        // Requires game to be set already, because build() reads its stage count and card effects.
        build();
    }

    // ---- world --------------------------------------------------------------

    void build() {
        // Stages beyond game.stages() are left empty, so step() and onDraw see no bodies there.
        for (int s = 0; s < ZenView.STAGES; s++) {
            List<ZenWorld.Body> bodies = stageBodies[s];
            bodies.clear();
            if (s < game.stages()) {
                ZenWorld.build(bodies, s, game.obstacleScale(s), middleHalf(), time);
            }
        }
        // The field height may have changed, so the camera is pulled back into range.
        clampCam();
    }

    /** Spawns one ball of this type, two when the multi card hits, up to the ball limit. */
    private void spawn(int typeIndex) {
        ZenCards.Effects fx = game.fx;
        // fx.multi is the probability of spawning a second ball.
        int n = random.nextDouble() < fx.multi ? 2 : 1;
        for (int i = 0; i < n; i++) {
            // The limit is checked before each ball, so a double spawn at the limit yields at most
            // one.
            if (balls.size() >= game.ballLimit()) break;
            ZenWorld.Ball ball = new ZenWorld.Ball();
            ball.type = typeIndex;
            // x is uniform in [1, 9) m. The second ball starts 0.4 m higher so the pair does not
            // overlap.
            ball.x = random.nextFloat() * 8f + 1f;
            ball.y = TOP + SPAWN_DEPTH - i * 0.4f;
            ball.vx = (random.nextFloat() - 0.5f) * 2f;
            ball.value = game.ballValue(typeIndex);
            // vipChance and gemChance are percentages, compared against a draw in [0, 100).
            if (random.nextDouble() * 100d < game.vipChance()) {
                ball.vip = true;
                ball.value *= game.vipMultiplier();
                game.count(ZenView.ST_VIP);
            }
            ball.gem = random.nextDouble() * 100d < game.gemChance();
            // With a zero chance, no random number is drawn.
            ball.lucky = fx.luckyChance > 0 && random.nextDouble() * 100d < fx.luckyChance;
            game.count(ZenView.ST_SPAWNED);
            if (ball.gem) game.count(ZenView.ST_GEM);
            if (ball.lucky) game.count(ZenView.ST_LUCKY);
            balls.add(ball);
        }
    }

    private void step(float dt, long now) {
        time += dt;
        ZenCards.Effects fx = game.fx;
        int stages = game.stages();

        // Moving obstacles first.
        for (int s = 0; s < stages; s++) {
            for (ZenWorld.Body body : stageBodies[s]) {
                // Bodies move before balls so that collisions this frame use their new positions.
                if (body.moves()) body.update(time);
            }
        }

        for (int t = 0; t < ZenView.TYPES; t++) {
            // A locked type, or any type while the field is full, does not accumulate time; its
            // timer freezes instead of building a backlog.
            if (!game.unlocked(t) || balls.size() >= game.ballLimit()) continue;
            timers[t] += dt;
            double period = game.spawnTime(t);
            if (timers[t] >= period) {
                // The excess carries over but is capped at one period. With period 2 and timer 7,
                // the timer becomes 2, so the next frame spawns again. Each type spawns at most
                // once per frame.
                timers[t] = Math.min(timers[t] - period, period);
                spawn(t);
            }
        }

        // Radius, gravity and bounce are derived from the cards once per frame and shared by every
        // ball.
        float r = (float) fx.size * BR;
        float g = (float) fx.gravity * GRAVITY;
        float ballBounce = (float) Math.max(0, Math.min(0.95, fx.bounce * 0.45));

        // Sort by depth before moving.
        balls.sort((b1, b2) -> Float.compare(b1.y, b2.y));

        // Bottom-up, deepest ball first.
        for (int i = balls.size() - 1; i >= 0; i--) {
            // The list is sorted by ascending y, so walking it backwards moves the deepest balls
            // first.
            ZenWorld.Ball ball = balls.get(i);
            // Three substeps per frame.
            for (int sub = 0; sub < 3; sub++) {
                // Each frame is split into three moves of dt/3, so a ball covers a third of the
                // distance per collision test.
                ZenWorld.move(ball, dt / 3f, r, g, ballBounce,
                        (float) Math.max(0, Math.min(0.95, fx.bounce * 0.4)), stageBodies, stages);
            }
            // A fast ball can cross several gate planes in one frame; settle each of them.
            while (!ball.dead && ball.stage < stages
                    && ball.y > ball.stage * SH + GATE_Y) {
                // The gate is chosen by x at the moment the plane is found crossed. The payout is
                // value times gate multiplier times any lucky boost; for example 3 * 2 * 1.5 = 9.
                int gate = gateAt(ball.x);
                double won = ball.value * game.gate(ball.stage, gate) * boost(ball.stage, gate);
                game.earn(won, true);
                pop(ball.x, ball.stage * SH + GATE_Y - 0.5f,
                        "+" + ZenView.fmt(won), 0xFF7CF29A);
                // The gem effect is placed 1 m above the gate plane; the value pop is placed 0.5 m
                // above it.
                if (ball.gem) game.gemGate(ball.x, ball.stage * SH + GATE_Y - 1f);
                if (ball.lucky) {
                    // A lucky ball boosts the gate it crossed, for later balls, for
                    // fx.luckySeconds of simulation time.
                    boostUntil[ball.stage][gate] = time + (float) fx.luckySeconds;
                    boostX[ball.stage][gate] = fx.luckyX;
                }
                // Advancing the stage means this plane is paid only once. gateCards may kill the
                // ball, and that ends the loop.
                ball.stage++;
                game.count(ZenView.ST_GATES);
                gateCards(ball, fx);
            }
            // Left the field: more than a metre below the last stage.
            if (ball.y > stages * SH + 1f) ball.dead = true;
        }

        // Taps pop everything in their circle; the touched list lets a tap act on
        // each ball only once.
        for (int i = taps.size() - 1; i >= 0; i--) {
            Tap tap = taps.get(i);
            // A ball is hit when its centre is within tap radius plus ball radius.
            float hit = tap.r + r;
            for (ZenWorld.Ball b : balls) {
                if (b.dead || tap.touched.contains(b)) continue;
                float dx = b.x - tap.x;
                float dy = b.y - tap.y;
                if (dx * dx + dy * dy > hit * hit) continue;
                tap.touched.add(b);
                // With the vipClick card active, a tap does not pop a plain ball. It may promote
                // the ball to VIP, and the ball survives either way.
                if (fx.vipClick > 0 && !b.gem && !b.vip) {
                    if (random.nextDouble() < fx.vipClick) {
                        b.vip = true;
                        b.value *= game.vipMultiplier();
                    }
                    continue;
                }
                // A VIP ball then pops only with probability fx.vipPop. Gem balls, and every ball
                // when vipClick is zero, always pop.
                if (fx.vipClick > 0 && !b.gem && b.vip
                        && random.nextDouble() >= fx.vipPop) continue;
                b.dead = true;
                game.popped(b);
            }
            tap.life -= dt;
            // The list is walked backwards so that removing index i does not skip the next tap.
            if (tap.life <= 0) taps.remove(i);
        }

        // Compact the dead in one pass, then append the copies born at gates this frame.
        int write = 0;
        // Survivors are shifted down in order, then the tail is trimmed from the end.
        for (int i = 0; i < balls.size(); i++) {
            ZenWorld.Ball ball = balls.get(i);
            if (!ball.dead) balls.set(write++, ball);
        }
        while (balls.size() > write) balls.remove(balls.size() - 1);
        for (ZenWorld.Ball child : born) {
            // Copies beyond MAX_BALLS are dropped.
            if (balls.size() < MAX_BALLS) balls.add(child);
        }
        born.clear();

        // Re-sort by depth: the copies were appended unsorted.
        balls.sort((b1, b2) -> Float.compare(b1.y, b2.y));
        // Each win returned by separate is counted as one merge.
        int wins = ZenWorld.separate(balls, r, fx.team, RAINBOW);
        for (int i = 0; i < wins; i++) game.count(ZenView.ST_MERGED);
        // The team card can kill balls during separation; compact them out again.
        if (fx.team > 0) {
            // Same in-place compaction as above, needed because separation can mark balls dead.
            write = 0;
            for (int i = 0; i < balls.size(); i++) {
                if (!balls.get(i).dead) balls.set(write++, balls.get(i));
            }
            while (balls.size() > write) balls.remove(balls.size() - 1);
        }

        for (int i = pops.size() - 1; i >= 0; i--) {
            Pop pop = pops.get(i);
            // Life drains at 1.2 per second, so a pop lasts about 0.83 s and rises about 0.75 m.
            pop.life -= dt * 1.2f;
            pop.y -= dt * 0.9f;
            if (pop.life <= 0) pops.remove(i);
        }

        // The game is ticked once per step, after all balls have been settled.
        game.tick(now);
    }

    /** The lucky boost multiplier of this gate right now, 1 when none. */
    double boost(int stage, int gate) {
        // Once time passes the stored end time, the boost lapses without any reset.
        return time < boostUntil[stage][gate] ? boostX[stage][gate] : 1;
    }

    /** The cards acting on a gate crossing: all-in copies or kills, magic copies, the VIP gate upgrades. */
    private void gateCards(ZenWorld.Ball ball, ZenCards.Effects fx) {
        // With all-in active, a crossing either doubles the ball by a copy or kills it; a killed
        // ball skips the other cards.
        if (fx.allIn > 0) {
            if (random.nextDouble() < fx.allIn) born.add(copy(ball));
            else {
                ball.dead = true;
                return;
            }
        }
        // The magic copy is independent of all-in, so one crossing can yield two copies.
        if (fx.magic > 0 && random.nextDouble() < fx.magic) born.add(copy(ball));
        // An existing VIP is not multiplied again.
        if (!ball.vip && fx.vipGate > 0 && random.nextDouble() < fx.vipGate) {
            ball.vip = true;
            ball.value *= game.vipMultiplier();
        }
    }

    /**
     * The copy keeps type, value, stage and VIP state but sets no gem or lucky flag. Because its
     * stage is already advanced, it is not paid again for the gate just crossed.
     */
    private ZenWorld.Ball copy(ZenWorld.Ball ball) {
        ZenWorld.Ball c = new ZenWorld.Ball();
        c.type = ball.type;
        // The copy is nudged 0.2 m to either side and clamped inside the walls. For example, x 9.6
        // + 0.2 = 9.8 becomes W - BR = 9.732.
        c.x = Math.max(BR, Math.min(W - BR, ball.x + (random.nextBoolean() ? 0.2f : -0.2f)));
        c.y = ball.y;
        // Horizontal velocity is mirrored, plus a jitter in [-0.5, 0.5), so the copy drifts away
        // from the original.
        c.vx = -ball.vx + (random.nextFloat() - 0.5f);
        c.vy = ball.vy;
        c.value = ball.value;
        c.stage = ball.stage;
        c.vip = ball.vip;
        return c;
    }

    void pop(float x, float y, String text, int color) {
        // At 80 pops, the oldest is dropped first.
        if (pops.size() >= 80) pops.remove(0);
        Pop p = new Pop();
        p.x = x;
        p.y = y;
        p.life = 1f;
        p.text = text;
        p.color = color;
        pops.add(p);
    }

    // ---- navigation and lifecycle -------------------------------------------

    /** Jump to the top. */
    void toTop() {
        // clampCam follows so that a field shorter than the view keeps the same rule.
        camY = TOP;
        clampCam();
    }

    void clearBalls() {
        // Pops, lucky boosts and simulation time are left as they are.
        balls.clear();
        born.clear();
        taps.clear();
        Arrays.fill(timers, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The field is always 10 m wide. For a 1080 x 1728 px view, scale is 108 px/m and viewH is
        // 16 m.
        scale = w / W;
        viewH = h / scale;
        clampCam();
    }

    /** How far the camera may scroll: for a tall field the bottom is reachable. */
    private void clampCam() {
        // The lowest camera top leaves 0.6 m below the last stage. With 3 stages and viewH 16, max
        // = 51.45 + 0.6 - 16 = 36.05.
        float max = bottom() + 0.6f - viewH;
        if (max < TOP) {
            // A field shorter than the view stays at the top.
            camY = TOP;
            return;
        }
        camY = Math.max(TOP, Math.min(max, camY));
    }

    float bottom() {
        // The field ends at the last stage's lower edge; it depends on game.stages(), so it
        // changes as stages are added.
        return game.stages() * SH;
    }

    /** The number of live balls. */
    int ballCount() {
        return balls.size();
    }

    // ---- drawing ------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // dt is capped at 33 ms so that a stall or resume does not make balls tunnel through
        // bodies.
        float dt = lastFrame == 0 ? 0 : Math.min(0.033f, (now - lastFrame) / 1000f);
        lastFrame = now;
        if (running && dt > 0) step(dt, now);

        float s = scale;
        float dp = getResources().getDisplayMetrics().density;
        ZenCards.Effects fx = game.fx;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ZenUi.TRACK);
        rect.set(0, 0, getWidth(), getHeight());
        // The background fills the whole view in pixels, before the world transform is applied.
        canvas.drawRoundRect(rect, 14 * dp, 14 * dp, paint);

        canvas.save();
        canvas.clipRect(rect);
        // From here until restore, drawing uses metres multiplied by s, shifted so that camY sits
        // at the view top.
        canvas.translate(0, -camY * s);
        float top = camY;
        float bottom = camY + viewH;

        int stages = game.stages();
        for (int st = 0; st < stages; st++) {
            // Stages entirely above or below the visible slice are skipped.
            if ((st + 1) * SH < top || st * SH > bottom) continue;

            text.setTextAlign(Paint.Align.RIGHT);
            text.setTextSize(0.36f * s);
            text.setColor(0x55FFFFFF);
            canvas.drawText((st + 1) + ". " + getContext().getString(ZenView.STAGE_NAMES[st]),
                    (W - 0.3f) * s, (st * SH + 0.45f) * s, text);

            // Static level first, then the gates over it.
            for (ZenWorld.Body body : stageBodies[st]) drawBody(canvas, body, s);

            float gateY = st * SH + GATE_Y;
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(0.42f * s);
            text.setColor(0xFFFFFFFF);
            float half = middleHalf();
            // Gate edges in metres: wall, middle left, middle right, wall.
            float[] bounds = {0, W / 2f - half, W / 2f + half, W};
            for (int gate = 0; gate < 3; gate++) {
                // Inner edges are inset 0.14 m to leave a gap between cards; the wall sides are
                // not inset.
                rect.set((bounds[gate] + (gate == 0 ? 0 : 0.14f)) * s,
                        (gateY - GATE_H / 2f) * s,
                        (bounds[gate + 1] - (gate == 2 ? 0 : 0.14f)) * s,
                        (gateY + GATE_H / 2f) * s);
                double boosted = boost(st, gate);
                // A boosted gate turns LUCKY green, and its label shows the multiplier already
                // multiplied by the boost.
                paint.setColor(boosted > 1 ? LUCKY : ZenView.gateColor(st));
                paint.setAlpha(gate == 1 ? 0xFF : 0xCD);
                canvas.drawRect(rect, paint);
                canvas.drawText("×" + ZenView.num(game.gate(st, gate) * boosted),
                        rect.centerX(), rect.centerY() + 0.15f * s, text);
            }
            paint.setAlpha(0xFF);

            // Kind 2 bodies reaching below the obstacle line are drawn again over the gates.
            for (ZenWorld.Body body : stageBodies[st]) {
                if (body.kind == 2 && body.y > st * SH + OBST_H) drawBody(canvas, body, s);
            }
        }

        // Balls. Gem and lucky balls get a pulsing halo.
        float radius = (float) fx.size * BR;
        // pulse swings between 0 and 1 with a period of about 1 s (2π × 160 ms).
        float pulse = (float) Math.sin(now / 160.0) * 0.5f + 0.5f;
        ZenWorld.Ball overflow = null;
        for (int i = 0; i < balls.size(); i++) {
            ZenWorld.Ball ball = balls.get(i);
            // Balls more than 1 m outside the slice are culled. Off-screen gems are remembered for
            // the edge arrow, and the last one in list order wins.
            if (ball.y < top - 1f || ball.y > bottom + 1f) {
                if (ball.gem) overflow = ball;
                continue;
            }
            float cx = ball.x * s;
            float cy = ball.y * s;
            float cr = radius * s;
            // The halo is drawn first so the ball body covers its centre.
            if (ball.gem || ball.lucky) {
                paint.setColor(ball.gem ? GEM : LUCKY);
                paint.setAlpha((int) (60 + 80 * pulse));
                canvas.drawCircle(cx, cy, cr * 2.1f, paint);
                paint.setAlpha(0xFF);
            }
            if (ball.type == RAINBOW) {
                canvas.save();
                canvas.translate(cx, cy);
                // The gradient is centred on the origin, so translating and then rotating spins it
                // about the ball centre, one turn per 2.16 s.
                canvas.rotate((now / 6f) % 360f);
                canvas.drawCircle(0, 0, cr, rainbow);
                canvas.restore();
            } else {
                paint.setColor(BALL_COLORS[ball.type]);
                canvas.drawCircle(cx, cy, cr, paint);
            }
            if (ball.gem) {
                paint.setColor(GEM);
                path.reset();
                // A diamond inset in the ball marks a gem.
                path.moveTo(cx, cy - cr * 0.75f);
                path.lineTo(cx + cr * 0.55f, cy);
                path.lineTo(cx, cy + cr * 0.75f);
                path.lineTo(cx - cr * 0.55f, cy);
                path.close();
                canvas.drawPath(path, paint);
            }
            if (ball.vip) {
                // The paint is restored to fill afterwards, because later balls assume it.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(cr * 0.35f);
                paint.setColor(GOLD);
                canvas.drawCircle(cx, cy, cr * 1.15f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        // Ripples and pops.
        paint.setStyle(Paint.Style.STROKE);
        for (Tap tap : taps) {
            // k falls from 1 to 0 over the tap's life: the ring grows to 1.15 × radius while both
            // ring and fill fade out.
            float k = tap.life / TAP_LIFE;
            k = Math.max(0, k);
            paint.setStrokeWidth(0.08f * s);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (230 * k));
            canvas.drawCircle(tap.x * s, tap.y * s, tap.r * (1.15f - 0.15f * k) * s, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha((int) (40 * k));
            canvas.drawCircle(tap.x * s, tap.y * s, tap.r * s, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0xFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(0.4f * s);
        for (Pop pop : pops) {
            text.setColor(pop.color);
            // Alpha follows the pop's remaining life, clamped at 0.
            text.setAlpha((int) (255 * Math.max(0, pop.life)));
            canvas.drawText(pop.text, pop.x * s, pop.y * s, text);
        }
        text.setAlpha(0xFF);
        // Everything after this is drawn in screen pixels, fixed to the view.
        canvas.restore();

        drawTimers(canvas, s);

        // A gem outside the visible slice gets a small arrow at the matching edge.
        if (overflow != null) {
            // The arrow sits 0.55 m in from the top or bottom edge and points toward the gem.
            boolean up = overflow.y < top;
            float ax = overflow.x * s;
            float ay = up ? 0.55f * s : getHeight() - 0.55f * s;
            paint.setColor(GEM);
            paint.setAlpha((int) (150 + 100 * pulse));
            path.reset();
            float ah = 0.32f * s;
            if (up) {
                path.moveTo(ax, ay - ah);
                path.lineTo(ax + ah, ay + ah * 0.6f);
                path.lineTo(ax - ah, ay + ah * 0.6f);
            } else {
                path.moveTo(ax, ay + ah);
                path.lineTo(ax + ah, ay - ah * 0.6f);
                path.lineTo(ax - ah, ay - ah * 0.6f);
            }
            path.close();
            canvas.drawPath(path, paint);
            paint.setAlpha(0xFF);
        }

        // Thin scroll indicator while the level is taller than the window.
        float total = bottom() + 0.6f - TOP;
        // The thumb height is the visible fraction of the field, and its offset is camY's position
        // within it.
        if (total > viewH) {
            float thumb = getHeight() * viewH / total;
            float off = (camY - TOP) / total * getHeight();
            paint.setColor(0x55FFFFFF);
            rect.set(getWidth() - 4 * dp, off, getWidth() - dp, off + thumb);
            canvas.drawRoundRect(rect, dp, dp, paint);
        }

        // The next frame is requested only while running and shown; otherwise the view redraws
        // only on invalidation.
        if (running && isShown()) postInvalidateOnAnimation();
    }

    private void drawBody(Canvas canvas, ZenWorld.Body body, float s) {
        paint.setColor(OBSTACLE);
        // Kind 0 is a filled circle, kind 2 a round-capped segment of width 2r, kind 3 a stroked
        // arc, and any other kind a filled polygon.
        switch (body.kind) {
            case 0:
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(body.x * s, body.y * s, body.r * s, paint);
                break;
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(body.r * 2f * s);
                canvas.drawLine(body.world[0] * s, body.world[1] * s, body.world[2] * s,
                        body.world[3] * s, paint);
                break;
            case 3:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(body.r * 2f * s);
                rect.set((body.x - body.arcR) * s, (body.y - body.arcR) * s,
                        (body.x + body.arcR) * s, (body.y + body.arcR) * s);
                // The rotation shifts the start; the sweep stays.
                canvas.drawArc(rect, (float) Math.toDegrees(body.arcFrom + body.angle),
                        (float) Math.toDegrees(body.arcSweep), false, paint);
                break;
            default:
                paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(body.world[0] * s, body.world[1] * s);
                // world holds x,y pairs; the path joins them in order and closes back to the
                // first.
                for (int i = 2; i < body.world.length; i += 2) {
                    path.lineTo(body.world[i] * s, body.world[i + 1] * s);
                }
                path.close();
                canvas.drawPath(path, paint);
                break;
        }
        // Other drawing code assumes fill style after this returns.
        paint.setStyle(Paint.Style.FILL);
    }

    /** One spawn timer ring per unlocked ball type. */
    private void drawTimers(Canvas canvas, float s) {
        // The rings fade out as the view scrolls down from the top.
        float fade = Math.max(0, Math.min(1, 1f - (camY - TOP - 1.5f) / 1.5f));
        // The rings are fully visible until the camera is 1.5 m below TOP and gone by 3 m below.
        if (fade <= 0) return;
        int cols = 0;
        for (int i = 0; i < ZenView.TYPES; i++) {
            if (game.unlocked(i)) cols++;
        }
        // Columns are 0.6 m apart, squeezed to fit 9.4 m; 20 unlocked types give 0.47 m each.
        float step = Math.min(0.6f, 9.4f / Math.max(1, cols)) * s;
        float ring = Math.min(0.24f * s, step * 0.4f);
        float y = 2.45f * s;
        int col = 0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.07f * s);
        for (int t = 0; t < ZenView.TYPES; t++) {
            if (!game.unlocked(t)) continue;
            float x = 0.5f * s + col++ * step;
            paint.setColor(0x44FFFFFF);
            paint.setAlpha((int) (68 * fade));
            canvas.drawCircle(x, y, ring, paint);
            paint.setColor(t == RAINBOW ? 0xFFFF80AB : BALL_COLORS[t]);
            paint.setAlpha((int) (255 * fade));
            rect.set(x - ring, y - ring, x + ring, y + ring);
            // The arc starts at 12 o'clock, and its sweep is the timer's fraction of the spawn
            // period, capped at a full circle.
            canvas.drawArc(rect, -90f, (float) (Math.min(1, timers[t] / game.spawnTime(t)) * 360f),
                    false, paint);
        }
        paint.setAlpha(0xFF);
        paint.setStyle(Paint.Style.FILL);
    }

    // ---- touch (one finger: tap = ripple, drag = scroll) ---------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action returns true, so this view keeps the whole gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                // Stops parent containers from stealing the drag for their own scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The slop is measured as the sum of x and y travel from the down point; once
                // exceeded, the gesture stays a drag.
                if (!moved && Math.abs(event.getY() - downY) + Math.abs(event.getX() - downX)
                        > touchSlop) moved = true;
                if (moved) {
                    // Dragging the finger down moves the camera up by the same distance in metres.
                    camY -= (event.getY() - lastY) / scale;
                    clampCam();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    Tap tap = new Tap();
                    // The down position, converted to world metres, becomes the tap centre.
                    tap.x = downX / scale;
                    tap.y = downY / scale + camY;
                    tap.r = (float) game.fx.tap * TAP_R;
                    tap.life = TAP_LIFE;
                    taps.add(tap);
                    // While not running, this draws one frame so the ripple shows; no step runs,
                    // so the tap is not resolved until running resumes.
                    if (!running) invalidate();
                }
                return true;
            default:
                return true;
        }
    }
}
