package com.cyronix.messenger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.cyronix.messenger.R;
import com.cyronix.messenger.chat.ChatPrefs;
import com.cyronix.messenger.widget.ClodikScenes;

import java.util.Random;

/**
 * Чат-маскот Клодик: пиксельный корги живёт внизу экрана, разгуливает и
 * играет сам по себе. Радостный корги ходит быстро, грустный бредёт
 * медленно. Спрайт рисуется через {@link PixelBuddy}, сцены — кадрами из
 * ресурсов. По нажатию радостный подпрыгивает, грустный машет лапкой.
 */
public class MascotView extends View {

    /** Чего сейчас делает корги. */
    private enum Act { WALK, IDLE, WAVE, LOOK, JUMP, DOZE, LAPTOP, TYPEWRITER, COFFEE, NOTES }

    /** Размер одного пикселя спрайта в dp. */
    private static final float PIXEL_DP = 2f;

    /** Длительность подпрыгивания в мс. */
    private static final long JUMP_MS = 520;

    /** Скорость ходьбы радостного корги, dp в секунду. */
    private static final float WALK_DP_PER_S = 34f;
    /** Скорость грустного корги, dp в секунду. */
    private static final float SHUFFLE_DP_PER_S = 8f;

    private static final int COLS = PixelBuddy.COLS;
    private static final int ROWS = PixelBuddy.ROWS;

    private final PixelBuddy buddy = new PixelBuddy();
    private final Random random = new Random();
    private final Paint sleepPaint = new Paint();

    /** Кэш drawable кадров сцен по id ресурса. */
    private final SparseArray<Drawable> frames = new SparseArray<>();

    private boolean happy = true;
    private boolean away = false;      // пока true, корги не рисуется
    /** Левый край корги в px; отрицательный — корги ещё не размещён (первый кадр). */
    private float x = -1f;
    private float targetX;             // куда идёт, если act == WALK
    private boolean facingLeft;
    private Act act = Act.IDLE;
    private long actStart;             // когда начался текущий акт
    private long actUntil;             // когда акт кончится
    private long lastFrame;            // время прошлого кадра — для шага по dt

    public MascotView(Context context) {
        this(context, null);
    }

    public MascotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentDescription(context.getString(R.string.mascot_description));
        // вид не получает фокус
        setFocusable(false);
        sleepPaint.setColor(0xFFE8EAF6);
    }

    /** Радостный или грустный корги. */
    public void setHappy(boolean value) {
        if (happy == value) return;
        happy = value;
        // новое настроение — сразу идём на прогулку
        startWalk(SystemClock.uptimeMillis());
        invalidate();
    }

    /** Пока away, корги не рисуется и не реагирует на нажатия. */
    public void setAway(boolean value) {
        away = value;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first onDraw places the corgi, x is negative, so touches are refused until a
        // position exists.
        if (away || x < 0f) return false;
        float px = pixel();
        // The hit box is padded by 8 sprite pixels left and right and extends 8 pixels above the
        // sprite top down to the view bottom. With density 2 (px = 4), that is 32 px of slack on
        // each side.
        boolean onCorgi = event.getX() > x - 8 * px
                && event.getX() < x + PixelBuddy.COLS * px + 8 * px
                && event.getY() > groundY() - 8 * px;
        // Claiming ACTION_DOWN only on the corgi lets touches elsewhere pass to views underneath.
        // Returning true here is what makes the later ACTION_UP arrive.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return onCorgi;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onCorgi) {
            long now = SystemClock.uptimeMillis();
            // радостный подпрыгивает, грустный машет лапкой
            act = happy ? Act.JUMP : Act.WAVE;
            actStart = now;
            // A happy tap lasts exactly one jump cycle. A sad tap waves for a fixed 1200 ms.
            actUntil = now + (happy ? JUMP_MS : 1200L);
            invalidate();
            // Calling performClick keeps accessibility click handling in step with the custom
            // touch logic.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Положение спрайта в координатах вида: левый край, верхний край и
     * размер одного пикселя спрайта.
     */
    public float[] spritePosition() {
        float px = pixel();
        // x is clamped to 0 so callers never see the negative "not placed yet" value.
        return new float[] { Math.max(0f, x), groundY(), px };
    }

    private float pixel() {
        // This converts sprite pixels to device pixels. For example, 2 dp at density 3 gives 6 px
        // per sprite pixel.
        return PIXEL_DP * getResources().getDisplayMetrics().density;
    }

    /** Верхний край спрайта, при котором лапки стоят на нижнем краю вида. */
    private float groundY() {
        // Sprite height is ROWS * pixel(). With 11 rows at 6 px, the top sits 66 px above the view
        // bottom.
        return getHeight() - ROWS * pixel();
    }

    private float maxX() {
        // This is the rightmost left edge that still fits the sprite. It never goes below the left
        // padding, so a view narrower than the sprite yields min == max instead of an inverted
        // range.
        return Math.max(getPaddingLeft(), getWidth() - getPaddingRight() - COLS * pixel());
    }

    /** Планирует короткую или длинную прогулку к случайной точке. */
    private void startWalk(long now) {
        float min = getPaddingLeft();
        float max = maxX();
        // span can be 0 when the view is too narrow or not yet measured. Then every walk targets
        // the current clamp point.
        float span = max - min;
        // чаще короткие подбежки: три раза из четырёх — от 15 до 50% ширины
        float dist = random.nextInt(4) == 0
                ? span                                  // изредка — большой забег
                : span * (0.15f + random.nextFloat() * 0.35f);
        // влево — только если хватает места; у правого края — обязательно влево
        boolean goLeft = x - dist >= min && (x + dist > max || random.nextBoolean());
        // The target is clamped into [min, max] whichever way was chosen, so the walk never leaves
        // the padded area.
        targetX = Math.max(min, Math.min(max, goLeft ? x - dist : x + dist));
        act = Act.WALK;
        actStart = now;
    }

    /**
     * Планирует что корги делает, дойдя до цели. Радостный: постоит,
     * помашет, поглядит по сторонам, подпрыгнет или займётся сценой
     * (ноутбук, пишущая машинка, кофе). Грустный: постоит, сядет за
     * заметки или задремлет.
     */
    private void startRest(long now) {
        int r = random.nextInt(100);
        if (happy) {
            // The thresholds split 100 into 25 idle, 12 wave, 12 look, 9 jump, 14 laptop, 14
            // typewriter and 14 coffee.
            act = r < 25 ? Act.IDLE
                    : r < 37 ? Act.WAVE
                    : r < 49 ? Act.LOOK
                    : r < 58 ? Act.JUMP
                    : r < 72 ? Act.LAPTOP
                    : r < 86 ? Act.TYPEWRITER
                    : Act.COFFEE;
        } else {
            // The sad mood splits 45 idle, 30 notes and 25 doze.
            act = r < 45 ? Act.IDLE : r < 75 ? Act.NOTES : Act.DOZE;
        }
        // сцена шире корги (от x - 7 до x + 35 пикселей спрайта) — сдвигаем
        // его, чтобы она влезла; в слишком узком виде сцену не показываем
        if (scene(act) != null) {
            float px = pixel();
            float min = getPaddingLeft() + ClodikScenes.SIT_X * px;
            float max = getWidth() - getPaddingRight() - 35 * px;
            // If the view cannot fit the 42-pixel-wide scene, the corgi falls back to IDLE.
            // Because IDLE has no scene, the duration switch below uses the default branch.
            if (max < min) { act = Act.IDLE; }
            else {
                x = Math.max(min, Math.min(max, x));
                // Scenes are drawn only from the non-mirrored resource, so the facing is reset.
                facingLeft = false;
            }
        }
        actStart = now;
        switch (act) {
            case WAVE:      actUntil = now + 1200 + random.nextInt(800); break;
            case LOOK:      actUntil = now + 1400 + random.nextInt(1000); break;
            // A JUMP from rest lasts one or two whole jumps. The sine in onDraw repeats with
            // JUMP_MS, so the corgi lands exactly at actUntil.
            case JUMP:      actUntil = now + (1 + random.nextInt(2)) * JUMP_MS; break;
            case DOZE:      actUntil = now + 5000 + random.nextInt(5000); break;
            case LAPTOP:
            case TYPEWRITER:
            case COFFEE:
            case NOTES:
                // цикл сцены целиком, один или два раза
                actUntil = now + scene(act).length * frameMs(act) * (1 + random.nextInt(2));
                break;
            default:        // IDLE, WALK
                actUntil = now + (happy ? 700 + random.nextInt(2500) : 2000 + random.nextInt(3000));
                break;
        }
    }

    /** Кадры сцены: id ресурсов; null — у акта нет сцены. */
    private static int[] scene(Act act) {
        switch (act) {
            case LAPTOP:     return ClodikScenes.LAPTOP;
            case TYPEWRITER: return ClodikScenes.TYPEWRITER;
            case COFFEE:     return ClodikScenes.COFFEE;
            case NOTES:      return ClodikScenes.NOTES;
            default:         return null;
        }
    }

    /** Длительность кадра сцены, мс. */
    private static long frameMs(Act act) {
        return act == Act.LAPTOP ? 150 : act == Act.COFFEE ? 200 : 170;
    }

    /** Рисует кадр сцены 42×12 пикселей спрайта, левый край на 7 пикселей левее корги. */
    private void drawScene(Canvas canvas, int[] scene, long sinceStart, float px) {
        // The frame index comes from the elapsed time since the act began, taken modulo the frame
        // count so that it wraps.
        int id = scene[(int) ((sinceStart / frameMs(act)) % scene.length)];
        Drawable d = frames.get(id);
        // Drawables are loaded once per resource id and reused on later frames.
        if (d == null) {
            d = AppCompatResources.getDrawable(getContext(), id);
            if (d == null) return;          // ресурс не загрузился — кадр пропускаем
            frames.put(id, d);
        }
        // The 7-pixel left offset matches the min used in startRest. Together with the 35-pixel
        // right margin, the 42-pixel scene stays inside the padding.
        int left = Math.round(x - ClodikScenes.SIT_X * px);
        int right = left + Math.round(ClodikScenes.SIT_W * px);
        d.setBounds(left, Math.round(getHeight() - ClodikScenes.SIT_H * px), right, getHeight());
        d.draw(canvas);
    }

    /** Продвигает корги к следующему кадру и, если пора, меняет поведение. */
    private void step(long now) {
        if (x < 0f) {           // первый кадр — ставим корги на случайное место
            // The first placement lands between 50% and 90% of maxX.
            x = maxX() * (0.5f + random.nextFloat() * 0.4f);
            startRest(now);
        }
        // dt is capped at 64 ms, so a long pause between frames cannot teleport the corgi across
        // the view.
        long dtMs = Math.min(64, now - lastFrame);
        lastFrame = now;

        // движение выключено в настройках — корги стоит на месте
        if (!ChatPrefs.clodikMoves(getContext())) {
            // With movement off, walks and scenes are cut short immediately. Other acts run to
            // their end, and then the corgi idles in one-second stretches.
            if (act == Act.WALK || scene(act) != null || now >= actUntil) {
                act = Act.IDLE;
                actStart = now;
                actUntil = now + 1000;
            }
            return;
        }
        if (act == Act.WALK) {
            float dx = targetX - x;
            float speed = happy ? WALK_DP_PER_S : SHUFFLE_DP_PER_S;   // радостный быстрее
            float step = speed * getResources().getDisplayMetrics().density * dtMs / 1000f;
            // Snapping to the target when the remaining distance fits in one step avoids
            // oscillating around it.
            if (Math.abs(dx) <= step) {
                x = targetX;
                startRest(now);
            } else {
                x += Math.signum(dx) * step;
                facingLeft = dx < 0f;
            }
        } else if (now >= actUntil) {
            startWalk(now);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // After a resize shrinks the view, the corgi is pulled back inside the right bound. The
        // negative "unplaced" value is left alone.
        if (x > maxX()) x = maxX();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Movement is advanced from inside onDraw, so the animation runs only while frames are
        // being drawn.
        step(now);
        float px = pixel();
        int[] scene = scene(act);
        if (!away && scene != null) {
            // сцена рисуется вместо спрайта корги
            drawScene(canvas, scene, now - actStart, px);
        } else if (!away) {
            String[] pose = happy ? PixelBuddy.HAPPY_A : PixelBuddy.SAD;
            float drawY = groundY();
            boolean face = facingLeft;
            switch (act) {
                case JUMP:
                    // полуволна синуса вверх и обратно
                    float p = (now - actStart) % JUMP_MS / (float) JUMP_MS;
                    drawY -= (float) Math.sin(p * Math.PI) * Math.min(groundY(), 7 * px);
                    pose = PixelBuddy.HAPPY_B;
                    break;
                case WAVE:
                    // машем, чередуя две позы
                    pose = now / 250 % 2 == 0 ? PixelBuddy.SLY : PixelBuddy.HAPPY_A;
                    break;
                case LOOK:
                    // поглядываем то влево, то вправо
                    pose = PixelBuddy.HAPPY_A;
                    face = (now - actStart) / 600 % 2 == 0 ? facingLeft : !facingLeft;
                    break;
                case DOZE:
                    pose = PixelBuddy.SAD;
                    break;
                case WALK:
                    if (happy) {
                        // бег: две позы, на одной корги чуть выше
                        pose = now / 140 % 2 == 0 ? PixelBuddy.HAPPY_A : PixelBuddy.HAPPY_B;
                        // Same 140 ms clock as the pose swap, so the raised frame is always
                        // HAPPY_A.
                        if (now / 140 % 2 == 0) drawY -= px;
                        break;
                    }
                    // грустный бредёт, слегка покачиваясь
                    if (now / 300 % 2 == 0) drawY -= px * 0.5f;
                    pose = PixelBuddy.SAD;
                    break;
            }
            buddy.draw(canvas, pose, x, drawY, px, face);
            // у грустного корги то и дело ползёт слеза
            if (!happy && act != Act.DOZE) {
                long t = now % 2400;
                if (t < 1200) {
                    int tear = (int) (t / 200);                      // ползёт вниз
                    float dx = x + (face ? 10 : 3) * px;             // под глазом
                    float dy = drawY + (5 + tear) * px;
                    // The tear is skipped once it would start below the view bottom.
                    if (dy < getHeight()) canvas.drawRect(dx, dy, dx + px, dy + px, buddy.tear);
                }
            }
            if (act == Act.DOZE) {
                drawZzz(canvas, now, drawY, px);
            }
        }
        if (isShown()) {
            // The view keeps redrawing itself at about 30 fps while shown. The loop stops when
            // isShown is false and restarts through onVisibilityChanged.
            postInvalidateDelayed(away ? 200 : 33);     // пока away, кадры реже
        }
    }

    /** Поднимающиеся над головой «zzz» — две штуки с разным отставанием. */
    private void drawZzz(Canvas canvas, long now, float headY, float px) {
        for (int i = 0; i < 2; i++) {
            // The two letters are offset by half of the 1800 ms cycle. Each drifts 3 pixels right
            // and 6 pixels up, then restarts.
            float phase = ((now + i * 900) % 1800) / 1800f;
            float baseX = x + (facingLeft ? -2 : 13) * px;   // сбоку от головы
            float zx = baseX + phase * 3 * px;
            float zy = headY + 2 * px - phase * 6 * px;
            // A letter that would start above the view top is skipped for that frame.
            if (zy < 0f) continue;
            // буква Z из трёх полосок
            canvas.drawRect(zx, zy, zx + 3 * px, zy + px, sleepPaint);
            canvas.drawRect(zx + px, zy + px, zx + 2 * px, zy + 2 * px, sleepPaint);
            canvas.drawRect(zx, zy + 2 * px, zx + 3 * px, zy + 3 * px, sleepPaint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {        // время скрытия не считаем за шаг
            // Resetting lastFrame prevents the hidden interval from counting as dt. It is capped
            // at 64 ms anyway.
            lastFrame = SystemClock.uptimeMillis();
            invalidate();
        }
    }
}
