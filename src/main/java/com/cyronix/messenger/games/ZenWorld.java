/*
 * Builds the obstacle bodies of one arena stage, poses them at an absolute time, and steps balls
 * against them. build fills a caller's list through Builder, which shifts every shape down by
 * stageIndex * SH. It then calls Body.update and finish on each body, so the world shapes and
 * reach are ready before collide reads them. move integrates one ball and runs collide against the
 * per-stage lists in grid for the stages its vertical extent touches; collide resolves each
 * contact through hit or push. separate then pushes overlapping balls apart or merges matching
 * ones and returns the merge count.
 */
package com.cyronix.messenger.games;

import java.util.ArrayList;
import java.util.List;

/** Физика зен-арены: препятствия этапов, движение шаров, столкновения и слияния. */
final class ZenWorld {

    /**
     * Mutable ball state, changed in place by move and separate. type and stage must match for two
     * balls to merge. value is combined on merge. dead marks a ball absorbed by a merge; it stays
     * in the list but is skipped in later pairings.
     */
    static final class Ball {
        float x, y, vx, vy;
        int type, stage;
        double value;
        boolean vip, gem, lucky, dead;
    }

    /**
     * W bounds the ball's x to [radius, W - radius] in move, TOP is the ceiling y, and MAX_V caps
     * the ball's speed. y grows downward, because positive gravity increases vy.
     */
    static final float W = 10f, TOP = -4f, MAX_V = 12f, GRAVITY = 9f;
    /**
     * SH is the stage height. build places stage n at y offset n * SH, and move maps a y back to a
     * stage with floor(y / SH), so y = 20 falls in stage 1.
     */
    static final float SH = 17.150002f;
    static final float BR = 0.268f, GAP = 0.8f;
    static final float OBST_H = 16.2f;
    static final float GATE_Y = 16.675001f;
    static final float GATE_H = 0.95f;

    /** Тело препятствия: круг, многоугольник, капсула или дуга; может вращаться, двигаться по орбите или вверх-вниз. */
    static final class Body {
        /**
         * collide switches on kind. Any kind other than CIRCLE, CAPSULE or ARC takes the polygon
         * branch.
         */
        static final int CIRCLE = 0, POLY = 1, CAPSULE = 2, ARC = 3;
        final int kind;
        float cx, cy;            // центр в покое
        float x, y, vx, vy;      // текущее положение и скорость
        float[] local;           // полигон (замкнутый / либо пара концов капсулы), относительно центра
        /**
         * Allocated on the first update with the same length as local, then overwritten on every
         * later update.
         */
        float[] world;           // развёрнутый, мировой
        float angle, spin;       // spin рад/с
        float orbitR, orbitW, phase, liftAmp, liftW;
        /**
         * collide uses min(bounce, ballBounce), so a body can only make bounces softer than the
         * arena value, never harder.
         */
        float bounce = -1, r;    // <0 = единый отскок арены; r — радиус/полутолщина
        /**
         * Set by finish and used in collide's axis-aligned early reject against the current (x,
         * y).
         */
        float reach;             // макс. удаление от (x,y) — ранний отсев у шара
        float arcR, arcFrom, arcSweep; // ARC: дуга радиуса arcR вокруг (cx,cy)

        Body(int kind) { this.kind = kind; }

        /**
         * True when any motion parameter is non-zero. A body for which this is false has the same
         * pose at every time.
         */
        boolean moves() { return spin != 0 || orbitR != 0 || liftAmp != 0; }

        void update(float time) {
            // update rebuilds the pose from the rest centre at absolute time, without
            // integrating. Calling it twice with the same value gives the same pose. orbitR and
            // liftAmp are zero on static bodies, so they keep (cx, cy) and zero velocity.
            x = cx; y = cy; vx = 0; vy = 0;
            // The velocity is the time derivative of the orbit position. For example, d/dt of
            // cos(a) * orbitR is -sin(a) * orbitR * orbitW.
            if (orbitR != 0) {
                float a = phase + orbitW * time;
                x = cx + (float) Math.cos(a) * orbitR;
                y = cy + (float) Math.sin(a) * orbitR;
                vx = -(float) Math.sin(a) * orbitR * orbitW;
                vy = (float) Math.cos(a) * orbitR * orbitW;
            }
            // Lift runs after orbit and overwrites only y and vy, so a body with both motions
            // keeps the orbit's x and vx.
            if (liftAmp != 0) {
                float a = phase + liftW * time;
                y = cy + (float) Math.sin(a) * liftAmp;
                vy = (float) Math.cos(a) * liftAmp * liftW;
            }
            // The angle comes from absolute time, not an accumulated sum. Example: spin -0.6 at time
            // 10 gives -6 rad.
            angle = spin * time;
            // Circles and arcs have no local, so for them only the centre and angle change.
            // collide adds angle to arcFrom for arcs.
            if (local != null) {
                if (world == null) world = new float[local.length];
                float cs = (float) Math.cos(angle), sn = (float) Math.sin(angle);
                for (int i = 0; i < local.length; i += 2) {
                    // Standard 2D rotation of each local vertex by angle, followed by translation
                    // to the current centre.
                    world[i] = x + local[i] * cs - local[i + 1] * sn;
                    world[i + 1] = y + local[i] * sn + local[i + 1] * cs;
                }
            }
        }
    }

    private ZenWorld() {}

    private static float sq(float v) { return v * v; }

    /** Собирает препятствия этапа stageIndex и две стойки ворот внизу этапа. */
    static void build(List<Body> obstacles, int stageIndex, float stageScale, float halfGap,
                      float time) {
        // Stage-local y coordinates are shifted by this offset inside Builder. x is never shifted.
        final float oy = stageIndex * SH;
        List<Body> cur = obstacles;
        Builder b = new Builder(cur, oy);
        b.stage(stageIndex, stageScale);
        // стойки ворот по бокам от центра
        float ports[] = {W * 0.5f - halfGap, W * 0.5f + halfGap};
        for (float p : ports) {
            // A vertical capsule of half-thickness 0.11 spanning the bottom band of the stage.
            b.capsule(p, 16.055f, p, 17.295002f, 0.11f);
        }
        // предрасчёт мировых форм и ранних отсевов
        for (Body o : cur) {
            // time is the absolute simulation time, not a step length. Every body starts from
            // its rest pose at that moment, and world shapes are built before the reach is
            // measured.
            o.update(time);
            finish(o);
        }
    }

    /**
     * Converts layout pixels to world units at 72 px per unit. sx(360) = 5, the arena centre.
     */
    static float sx(float wx) { return wx / 72f; }
    /**
     * Also shifts by 60 px, so sy(60) = 0 and sy(1232) ≈ 16.28.
     */
    static float sy(float wy) { return (wy - 60f) / 72f; }

    /**
     * Stage builder. Each helper takes stage-local coordinates, adds oy to the centre y, and
     * appends bodies to cur in call order.
     */
    private static final class Builder {
        final List<Body> cur;
        final float oy;

        Builder(List<Body> cur, float oy) {
            this.cur = cur;
            this.oy = oy;
        }

        void stage(int stageIndex, float stageScale) {
            // Stage indices above 9, and negative ones, all fall through to spirals.
            switch (stageIndex) {
                case 0 -> dots(stageScale);
                case 1 -> slide(stageScale);
                case 2 -> five(stageScale);
                case 3 -> shapes(stageScale);
                case 4 -> gears(stageScale);
                case 5 -> ladder(stageScale);
                case 6 -> lift(stageScale);
                case 7 -> orbit(stageScale);
                case 8 -> ramps(stageScale);
                case 9 -> star(stageScale);
                default -> spirals(stageScale);
            }
        }

        void dots(float stageScale) {
            // Row spacing of a triangular lattice: sqrt(2.12² − 1.18²) ≈ 1.761, so diagonal
            // neighbours are 2.12 apart when the horizontal half-step is 1.18.
            float row = (float) Math.sqrt(sq(2.1200001f) - sq(1.1800001f));
            // Two bands of three rows each: one above y = 4.54 and one below y = 11.66.
            float rows[] = {4.5400004f - 2 * row, 4.5400004f - row, 4.5400004f, 11.66f,
                11.66f + row, 11.66f + 2 * row};
            for (int i = 0; i < 6; i++) {
                // The middle row of each band (i = 1, 4) gets four circles offset by half a
                // column, interleaving with the three-circle rows around it. For example, c = −2
                // gives x = 5 − 1.5 * 2.36 = 1.46.
                if (i % 3 == 1) {
                    for (int c = -2; c < 2; c++)
                        circle(5f + (c + 0.5f) * 2.3600001f, rows[i], 0.66f * stageScale);
                } else {
                    for (int c = -1; c <= 1; c++)
                        circle(5f + c * 2.3600001f, rows[i], 0.66f * stageScale);
                    // Adds a mirrored pair near both walls, completing the outer columns of the
                    // three-circle rows.
                    circlePair(0.27999973f * stageScale, rows[i], 0.66f * stageScale);
                }
            }
            // Large bumpers centred on both walls and the middle, so the wall ones are half
            // outside the arena.
            for (float bx : new float[] {0f, 5f, 10f}) circle(bx, 8.1f, 2.1f * stageScale);
        }

        void slide(float stageScale) {
            // Most features here come as mirrored pairs or are centred on x = 5, so the stage is
            // left-right symmetric.
            circlePair(0.65f * stageScale, 0.85f, 0.65f * stageScale);
            chevron(5f, 0.7f, 2.45f, 1.15f, 0.30f, stageScale);
            stickPair(0f, 2.55f, 3.3f, 4.4f, 0.30f, stageScale);
            regular(5f, 5.6f, 0.9f * stageScale, 6, -90f);
            vee(5f, 7.42f, 1.75f, 0.82f, 0.30f, stageScale);
            stickPair(0f, 7.35f, 2.3f, 8.65f, 0.30f, stageScale);
            chevron(5f, 9.8f, 2.45f, 1.15f, 0.30f, stageScale);
            for (int s = 0; s < 2; s++) wallRegular(s, 0f, 11.25f, 1.55f, 6, -90f, stageScale);
            regular(5f, 11.95f, 0.9f * stageScale, 6, -90f);
            stickPair(1.1f, 14.03f, 2.65f, 13.45f, 0.30f, stageScale);
        }

        void five(float stageScale) {
            for (int h = 0; h < 2; h++) {
                // t = ±1 mirrors each half about y = 8.1. The 180° angle turn flips the pentagons
                // along with their positions.
                float t = (h == 0) ? -1 : 1;
                float ang = (h == 0) ? 0 : 180;
                float off = 5.1f, gap = 1.95f;
                regular(3.78f, 8.1f + t * 7.05f, stageScale * 0.83f, 5, ang - 90f);
                regular(6.22f, 8.1f + t * 7.05f, stageScale * 0.83f, 5, ang - 90f);
                regular(5f, 8.1f + t * 3.8f, stageScale * 2f, 5, ang + 90f);
                for (int s = 0; s < 2; s++)
                    wallRegular(s, 1.0f, 8.1f + t * off, gap, 5, ang - 90f, stageScale);
            }
            // Wall pentagons at the stage middle are scaled toward the wall pivot at x = 0, then
            // mirrored for s = 1.
            for (int s = 0; s < 2; s++) wallRegular(s, 1.35f, 8.1f, 2.0f, 5, 0f, stageScale);
        }

        void shapes(float stageScale) {
            // Circles at x = 0 and x = 10 are centred on the walls.
            for (float bx : new float[] {0f, 5f, 10f}) circle(bx, 1.6f, 1.25f * stageScale);
            for (float[] p : new float[][] {
                    {2.6f, 4.05f}, {7.4f, 4.05f}, {5f, 6.25f}, {2.5f, 8.6f}, {7.5f, 8.6f}})
                regular(p[0], p[1], 1.4f * stageScale, 4, -90f);
            for (int s = 0; s < 2; s++) wallRegular(s, 0.3f, 6.3f, 1.4f, 5, 0f, stageScale);
            regular(5f, 11.4f, 2.05f * stageScale, 5, -90f);
            for (int s = 0; s < 2; s++) wallRegular(s, 0f, 11.15f, 1.5f, 3, -90f, stageScale);
            for (float bx : new float[] {1.41f, 8.59f}) regular(bx, 13.4f, 0.7f * stageScale, 6, -90f);
            for (float bx : new float[] {3.1f, 6.9f}) regular(bx, 15.0f, 1.2f * stageScale, 3, -90f);
        }

        /** Две пары вращающихся шестерён с 8 зубьями и ромб в центре. */
        void gears(float stageScale) {
            gear(2.1f, 2.95f, 2.0f * stageScale, 0.5f * stageScale, 8, 0.6f);
            gear(7.9f, 2.95f, 2.0f * stageScale, 0.5f * stageScale, 8, -0.6f);
            float small = 0.65f * stageScale;
            gear(2.1f, 13.250001f, small * 2.0f, small * 0.5f, 8, -0.6f);
            gear(7.9f, 13.250001f, small * 2.0f, small * 0.5f, 8, 0.6f);
            regular(5f, 8.1f, 2.0f * stageScale, 4, -90f);
            for (int s = 0; s < 2; s++) wallRegular(s, 0f, 8.1f, 1.87f, 4, -90f, stageScale);
        }

        /** Лестница от центра x=5: пять пар наклонных перекладин и короткие штрихи у стен. */
        void ladder(float stageScale) {
            for (int i = 0; i < 5; i++) {
                // Rung pairs repeat every 3.1 units, starting at y = 0.35 and reaching y = 12.75
                // for i = 4.
                float ym = 0.35f + i * 3.1f;
                // The right rung rises to the right from the centre and the left rung, 1.55 lower,
                // rises to the left, so balls zigzag down.
                capsule(5f, ym, 5f + 2.1f * stageScale, ym + 0.98f * stageScale, 0.28f);
                float yt = ym + 1.55f;
                capsule(5f, yt, 5f - 2.1f * stageScale, yt + 0.98f * stageScale, 0.28f);
                float yw = yt + 0.98f;
                wallDash(0, yw, 1.6f, 0.21f, stageScale);
                wallDash(1, ym + 0.98f, 1.6f, 0.21f, stageScale);
                innerDash(0, ym + 0.98f, 0.21f, stageScale);
                innerDash(1, yw, 0.21f, stageScale);
            }
        }

        void lift(float stageScale) {
            for (int h = 0; h < 2; h++) {
                // Two vertical rails, one on each side of the centre.
                float x = (h == 0) ? 3.25f : 6.75f;
                capsule(x, 1f, x, 13.95f, 0.20f);
                for (int i = 0; i < 4; i++) {
                    float wy = i * 3.6f;
                    // wedge with a non-zero exitX points inward from the rail side. exitX 0
                    // anchors the wedge to the outer wall.
                    wedge(h, 3.25f, wy + 1.6f, 2.45f, 1.5f, stageScale);
                    wedge(h, 0f, wy + 3.4f, 2.2f, 1.35f, stageScale);
                }
            }
            // Moving horizontal bar between the rails. Its outline is eight points pointed at both
            // ends.
            Body bar = new Body(Body.POLY);
            bar.local = new float[] {-1.56f, 0f, -1.3599999f, -0.2f, 0f, -0.37f, 1.3599999f, -0.2f,
                    1.56f, 0f, 1.3599999f, 0.2f, 0f, 0.37f, -1.3599999f, 0.2f};
            bar.cx = W * 0.5f;
            bar.cy = oy + 7.91f;
            // With liftAmp 7.46 around cy 7.91, the bar's stage-local y ranges from about 0.45 to
            // 15.37.
            bar.liftAmp = 7.46f;
            bar.liftW = 0.5f;
            // Phase π/2 puts the bar at its lowest point (largest y) at time 0.
            bar.phase = (float) Math.PI / 2f;
            // Nearly inelastic, so balls mostly ride the bar instead of bouncing off it.
            bar.bounce = 0.05f;
            cur.add(bar);
        }

        void orbit(float stageScale) {
            circle(5f, 8.1f, 1.2f * stageScale);
            // Spin does not rotate a circle's shape. It only adds tangential surface velocity in
            // collide.
            cur.get(cur.size() - 1).spin = -0.6f;
            // Two rings of eight circles counter-rotating with the centre, offset by π/8 from each
            // other, then an outer ring of four turning the opposite way.
            orbit(5f, 8.1f, 1.48f * stageScale, 8, 0.32f * stageScale, -0.6f, 0f);
            orbit(5f, 8.1f, 1.70f * stageScale, 8, 0.50f * stageScale, -0.6f, (float) Math.PI / 8f);
            orbit(5f, 8.1f, 4.18f, 4, 0.95f * stageScale, 0.35f, 0f);
            for (int s = 0; s < 2; s++) {
                // Wall polygons scaled toward a pivot on the wall at x = 0, then mirrored for s =
                // 1.
                wallPoly(s, stageScale, 0f, 2.8f, 0f, 0f, 0.49f, 0f, 2.08f, 2.75f, 0f, 5.63f);
                wallPoly(s, stageScale, 0f, 13.400001f, 0f, 10.570001f, 2.08f, 13.450001f, 0.49f, 16.2f,
                        0f, 16.2f);
            }
            triangle(2.7f, 0.66f, 1.9f * stageScale, false);
            triangle(7.3f, 0.66f, 1.9f * stageScale, false);
            triangle(5f, 1.2f, 1.9f * stageScale, true);
            circlePair(2.9f, 14.85f, 0.60f * stageScale);
            triangle(5f, 15.0f, 1.6f * stageScale, true);
        }

        void ramps(float stageScale) {
            for (int s = 0; s < 2; s++) {
                // Each call fits an arc through three layout-pixel points and mirrors it to the
                // right wall for s = 1.
                arc3(s, 358, 180, 300, 300, 168, 335, 0.24f, stageScale);
                arc3(s, 355, 805, 270, 895, 118, 938, 0.24f, stageScale);
                arc3(s, -10, 245, 85, 415, 280, 470, 0.24f, stageScale);
                arc3(s, -10, 555, 60, 700, 165, 785, 0.24f, stageScale);
                arc3(s, -10, 990, 85, 1033, 170, 1043, 0.24f, stageScale);
            }
            for (float[] p : new float[][] {
                    {162, 177, 37}, {360, 392, 33}, {140, 590, 37}, {360, 612, 40},
                    {260, 720, 37}, {360, 1020, 38}, {255, 1115, 35}}) {
                circle(sx(p[0]), sy(p[1]), p[2] / 72f * stageScale);
                // Circles at layout x = 360 lie on the centre line and are added once, while the
                // rest get a mirror twin at 10 − x.
                if (p[0] != 360) circle(10f - sx(p[0]), sy(p[1]), p[2] / 72f * stageScale);
            }
        }

        void star(float stageScale) {
            for (int h = 0; h < 2; h++) {
                // Side pieces given as layout-pixel outlines, scaled toward a pivot on the left
                // wall and mirrored for h = 1.
                layoutPoly(h, stageScale, 0, 168, 0, 85, 295, 168, 0, 250);
                layoutPoly(h, stageScale, 0, 450, 0, 325, 295, 405, 235, 528, 45, 580, 0, 590);
                layoutPoly(h, stageScale, 0, 660, 0, 580, 45, 580, 25, 660, 45, 740, 0, 740);
                layoutPoly(h, stageScale, 0, 880, 0, 740, 45, 740, 240, 790, 298, 938, 0, 1018);
                layoutPoly(h, stageScale, 0, 1232, 0, 1115, 78, 1232, 0, 1232);
            }

            // Centre pieces pivot on x = 360, which maps to world x = 5, so they shrink toward the
            // centre line.
            layoutPoly(0, stageScale, 360, 287, 118, 287, 360, 218, 602, 287, 360, 355);
            layoutPoly(0, stageScale, 360, 660, 360, 415, 430, 660, 360, 905, 290, 660);
            layoutPoly(0, stageScale, 360, 660, 115, 660, 360, 590, 602, 660, 360, 730);
            layoutPoly(0, stageScale, 360, 1062, 115, 1062, 360, 995, 602, 1062, 360, 1130);
        }

        void spirals(float stageScale) {
            float[] r = {1.20f, 2.44f, 3.68f, 4.92f};
            float[] start = {0f, 180f, 0f, 180f};
            float[] spin = {0.80f, 0.60f, 0.45f, 0.35f};
            for (int i = 0; i < 4; i++) {
                // The start shift of (1 − stageScale) * 90° and the scaled sweep keep each
                // half-ring centred on start + 90°. For example, scale 0.8 gives start + 18° and a
                // sweep of 144°.
                arc(5f, 7.9f, r[i], start[i] + (1f - stageScale) * 90f,
                        180f * stageScale, 0.22f, spin[i]);
            }

            circlePair(0.95f * stageScale, 1.0f, 0.95f * stageScale);
            circlePair(3.6499999f, 1.0f, 0.95f * stageScale);

            for (float cx : new float[] {2.4f, 7.6f}) {
                // Cups with a hole let balls drop through the bottom centre.
                holedCup(cx, 13.75f, 0.80f, 0.15f, stageScale);
            }

            for (float cx : new float[] {1.7f, 3.9f, 6.1f, 8.3f}) {
                cup(cx, 15.62f, 0.50f, 0.12f, stageScale);
            }
        }

        /**
         * Creates a static circle. No spin or motion is set here.
         */
        void circle(float wx, float wy, float radius) {
            Body body = new Body(Body.CIRCLE);
            body.cx = wx;
            body.cy = oy + wy;
            body.r = radius;
            cur.add(body);
        }

        void circlePair(float wx, float wy, float radius) {
            circle(wx, wy, radius);
            // Mirrors x about the arena width, so wx and W − wx are equidistant from the walls.
            circle(W - wx, wy, radius);
        }

        /**
         * The centre is the segment midpoint and local holds the two endpoints as ± half the
         * segment vector. r is the half-thickness, and finish adds it to reach.
         */
        void capsule(float ax, float ay, float bx, float by, float r) {
            Body o = new Body(Body.CAPSULE);
            o.cx = (ax + bx) * 0.5f;
            o.cy = oy + (ay + by) * 0.5f;
            float hx = (bx - ax) * 0.5f, hy = (by - ay) * 0.5f;
            o.local = new float[] {-hx, -hy, hx, hy};
            o.r = r;
            cur.add(o);
        }

        void chevron(float wx, float wy, float spreadX, float dropY, float r, float stageScale) {
            // Two arms run from a shared apex down-left and down-right, with their lengths scaled
            // by stageScale.
            capsule(wx, wy, wx - spreadX * stageScale, wy + dropY * stageScale, r);
            capsule(wx, wy, wx + spreadX * stageScale, wy + dropY * stageScale, r);
        }

        void vee(float center, float wy, float spreadX, float dropY, float r, float stageScale) {
            // The arms start r + 0.40 either side of the centre, leaving a gap, and rise upward
            // (wy − dropY).
            float off = r + 0.40f;
            capsule(center - off, wy, center - off - spreadX * stageScale,
                    wy - dropY * stageScale, r);
            capsule(center + off, wy, center + off + spreadX * stageScale,
                    wy - dropY * stageScale, r);
        }

        void stickPair(float ax, float ay, float bx, float by, float r, float stageScale) {
            // stageScale pulls the far end toward the anchor (ax, ay), which stays fixed. The pair
            // is mirrored about W.
            float cx = ax + (bx - ax) * stageScale;
            float cy = ay + (by - ay) * stageScale;
            capsule(ax, ay, cx, cy, r);
            capsule(W - ax, ay, W - cx, cy, r);
        }

        void wallDash(int side, float wy, float reach, float r, float stageScale) {
            float len = reach * stageScale;
            float drift = 0.25f * stageScale;
            if (side == 0) {
                // The dash starts 0.2 outside the wall, so no gap is left between the wall and the
                // capsule.
                capsule(-0.20f, wy, len, wy + drift, r);
            } else {
                capsule(W + 0.20f, wy, W - len, wy + drift, r);
            }
        }

        void innerDash(int side, float wy, float r, float stageScale) {
            float len = 0.6f * stageScale;
            float drift = 0.1f * stageScale;
            if (side == 0) {
                // Short tilted dashes centred 3.38 from the arena centre, at x = 1.62 and x =
                // 8.38, sloping in opposite directions on the two sides.
                capsule(5f - 3.38f - len, wy - drift, 5f - 3.38f + len, wy + drift, r);
            } else {
                capsule(5f + 3.38f - len, wy + drift, 5f + 3.38f + len, wy - drift, r);
            }
        }

        void wedge(int side, float exitX, float cy, float reach, float halfHeight, float stageScale) {
            // exitX 0 means the wedge is anchored on the wall. Otherwise its base is at exitX and
            // its tip points toward smaller x.
            boolean leftAnchor = exitX == 0f;
            float farX = leftAnchor ? reach : exitX - reach;
            if (leftAnchor) {
                // A triangle with its base on the wall and its tip at farX. It is scaled about the
                // base midpoint, so the base stays in place.
                wallPoly(side, stageScale, 0f, cy, 0f, cy - halfHeight, farX, cy, 0f, cy + halfHeight);
            } else {
                wallPoly(side, stageScale, exitX, cy, exitX, cy + halfHeight, farX, cy, exitX, cy - halfHeight);
            }
        }

        /** Чаша с проёмом посередине: две дуги от краёв к центру. */
        void holedCup(float wx, float wy, float outerRadius, float wall, float stageScale) {
            // At scale 1 with R 0.8 and wall 0.15, acos(0.6875) ≈ 46.6°. Each arc's inner end then
            // sits at x offset 0.55, leaving an opening of half-width 0.4 after subtracting the
            // wall.
            float angle = (float) Math.toDegrees(Math.acos((0.4f + wall) / outerRadius))
                    * stageScale;
            arc(wx, wy, outerRadius, 0f, angle, wall, 0f);
            // The two arcs cover 0…angle and (180 − angle)…180, the lower half in y-down
            // coordinates, so the hole is at the bottom centre.
            arc(wx, wy, outerRadius, 180f - angle, angle, wall, 0f);
        }

        /** Полукруглая чаша для приёма мячей. */
        void cup(float wx, float wy, float outerRadius, float wall, float stageScale) {
            // Sweeping 0° to 180° with y downward draws the lower half, a bowl open upward. Only
            // the radius is scaled; the wall thickness is not.
            arc(wx, wy, outerRadius * stageScale, 0f, 180f, wall, 0f);
        }

        /** Масштабирует точки относительно (pivotX, pivotY); side != 0 отражает по ширине арены. */
        void wallPoly(int side, float stageScale, float pivotX, float pivotY, float... points) {
            float[] out = new float[points.length];
            for (int i = 0; i < points.length; i += 2) {
                float x = pivotX + (points[i] - pivotX) * stageScale;
                float y = pivotY + (points[i + 1] - pivotY) * stageScale;
                // Mirroring happens after scaling, so for side 1 the pivot is effectively at W −
                // pivotX.
                out[i] = (side == 0) ? x : W - x;
                out[i + 1] = y;
            }
            addPoly(out);
        }

        /** Точки в пикселях макета (72px/юнит) → world, затем масштаб и отражение через wallPoly. */
        void layoutPoly(int side, float stageScale, float pivotX, float pivotY, float... points) {
            float[] out = new float[points.length];
            for (int i = 0; i < points.length; i += 2) {
                out[i] = sx(points[i]);
                out[i + 1] = sy(points[i + 1]);
            }
            wallPoly(side, stageScale, sx(pivotX), sy(pivotY), out);
        }

        void wallRegular(int side, float cx, float cy, float radius, int sides, float start,
                         float stageScale) {
            // The pivot at x = 0 makes stageScale shrink the shape toward the left wall before any
            // mirroring.
            wallPoly(side, stageScale, 0f, cy, regularPoints(cx, cy, radius, sides, start));
        }

        void regular(float cx, float cy, float radius, int sides, float start) {
            addPoly(regularPoints(cx, cy, radius, sides, start));
        }

        /**
         * Vertices lie on a circle of the given radius, starting at start degrees and stepping
         * 360/sides. For example, 4 sides at −90° give top, right, bottom and left in y-down
         * coordinates.
         */
        float[] regularPoints(float cx, float cy, float radius, int sides, float start) {
            float[] p = new float[sides * 2];
            for (int i = 0; i < sides; i++) {
                double a = Math.toRadians(start + 360.0 * i / sides);
                p[i * 2] = cx + (float) Math.cos(a) * radius;
                p[i * 2 + 1] = cy + (float) Math.sin(a) * radius;
            }
            return p;
        }

        void triangle(float cx, float cy, float side, boolean up) {
            // 0.87 approximates √3/2. The centroid stays at cy because the apex is 2h/3 away and
            // the base h/3 away.
            float h = side * 0.87f;
            // up puts the apex at smaller y, which is visually upward since y grows downward.
            float top = up ? cy - h * 2f / 3f : cy + h * 2f / 3f;
            float bottom = up ? cy + h / 3f : cy - h / 3f;
            addPoly(new float[] {cx, top, cx + side * 0.5f, bottom, cx - side * 0.5f, bottom});
        }

        /**
         * Drops consecutive vertices closer than 1e-4 on both axes, and drops a closing vertex
         * that repeats the first. It then centres the polygon on the average of its remaining
         * vertices.
         */
        void addPoly(float[] pts) {
            List<Float> list = new ArrayList<>();
            for (int i = 0; i < pts.length; i += 2) {
                if (list.size() >= 2 && Math.abs(list.get(list.size() - 2) - pts[i]) < 1e-4
                        && Math.abs(list.get(list.size() - 1) - pts[i + 1]) < 1e-4) continue;
                list.add(pts[i]);
                list.add(pts[i + 1]);
            }
            if (list.size() >= 4 && Math.abs(list.get(0) - list.get(list.size() - 2)) < 1e-4
                    && Math.abs(list.get(1) - list.get(list.size() - 1)) < 1e-4) {
                list.remove(list.size() - 1);
                list.remove(list.size() - 1);
            }
            float cx = 0, cy = 0;
            int n = list.size() / 2;
            for (int i = 0; i < list.size(); i += 2) {
                cx += list.get(i);
                cy += list.get(i + 1);
            }
            // The centre is the vertex average, not the area centroid. finish and collide use it
            // only as the rotation pivot and reach origin.
            cx /= n;
            cy /= n;
            Body body = new Body(Body.POLY);
            body.cx = cx;
            body.cy = oy + cy;
            body.local = new float[list.size()];
            for (int i = 0; i < list.size(); i += 2) {
                body.local[i] = list.get(i) - cx;
                body.local[i + 1] = list.get(i + 1) - cy;
            }
            cur.add(body);
        }

        /**
         * The hub circle and every tooth share the same centre and spin, so update turns them as
         * one gear.
         */
        void gear(float centerX, float centerY, float hub, float tooth, int count, float spin) {
            Body g = new Body(Body.CIRCLE);
            g.cx = centerX;
            g.cy = oy + centerY;
            g.r = hub;
            g.spin = spin;
            cur.add(g);
            float width = hub * 0.20f;
            for (int i = 0; i < count; i++) {
                // Teeth are spaced evenly, 2π/count apart, starting on the +x axis.
                double a = i * 2.0 * Math.PI / count;
                float cs = (float) Math.cos(a), sn = (float) Math.sin(a);
                // Each tooth is a rectangle from just inside the hub (hub − 0.10) out to hub +
                // tooth, with half-width 0.2 * hub, so it overlaps the hub with no seam.
                float base = hub - 0.10f;
                float top = hub + tooth;
                Body t = new Body(Body.POLY);
                t.cx = centerX;
                t.cy = oy + centerY;
                t.spin = spin;
                t.local = new float[] {
                        base * cs - width * sn, base * sn + width * cs,
                        top * cs - width * sn, top * sn + width * cs,
                        top * cs + width * sn, top * sn - width * cs,
                        base * cs + width * sn, base * sn - width * cs
                };
                cur.add(t);
            }
        }

        void orbit(float centerX, float centerY, float orbitRadius, int count, float radius,
                   float angularSpeed, float initialAngle) {
            for (int i = 0; i < count; i++) {
                Body o = new Body(Body.CIRCLE);
                o.cx = centerX;
                o.cy = oy + centerY;
                o.r = radius;
                o.orbitR = orbitRadius;
                o.orbitW = angularSpeed;
                // Phases are spaced 2π/count apart plus initialAngle, so the circles stay evenly
                // spaced as they orbit together.
                o.phase = (float) (2.0 * Math.PI * i / count) + initialAngle;
                o.bounce = 0.30f;
                cur.add(o);
            }
        }

        void arc(float centerX, float centerY, float radius, float startDegrees,
                 float sweepDegrees, float wall, float spin) {
            // Angles are stored in radians. r is the half-thickness of the arc band.
            Body arc = new Body(Body.ARC);
            arc.cx = centerX;
            arc.cy = oy + centerY;
            arc.arcR = radius;
            arc.arcFrom = (float) Math.toRadians(startDegrees);
            arc.arcSweep = (float) Math.toRadians(sweepDegrees);
            arc.r = wall;
            arc.spin = spin;
            cur.add(arc);
        }

        void arc3(int side, float ax, float ay, float bx, float by, float cx, float cy,
                  float wall, float stageScale) {
            float ax2 = sx(ax), ay2 = sy(ay), bx2 = sx(bx), by2 = sy(by), cx2 = sx(cx),
                cy2 = sy(cy);
            if (side == 1) {
                ax2 = W - ax2;
                bx2 = W - bx2;
                cx2 = W - cx2;
            }
            // Standard circumcentre formula for the three points. d is twice the signed area of
            // the triangle they form.
            float d = 2f * (ax2 * (by2 - cy2) + bx2 * (cy2 - ay2) + cx2 * (ay2 - by2));
            float a2 = ax2 * ax2 + ay2 * ay2;
            float b2 = bx2 * bx2 + by2 * by2;
            float c2 = cx2 * cx2 + cy2 * cy2;
            float centerX = (a2 * (by2 - cy2) + b2 * (cy2 - ay2) + c2 * (ay2 - by2)) / d;
            float centerY = (a2 * (cx2 - bx2) + b2 * (ax2 - cx2) + c2 * (bx2 - ax2)) / d;
            double start = Math.atan2(ay2 - centerY, ax2 - centerX);
            double middle = Math.atan2(by2 - centerY, bx2 - centerX);
            double end = Math.atan2(cy2 - centerY, cx2 - centerX);
            // up is the counter-clockwise angle from a to c. If b does not lie inside that span,
            // the arc goes the other way and the sweep becomes the complement.
            double up = norm(end - start);
            boolean inUp = norm(middle - start) < up;
            if (!inUp) up = 2.0 * Math.PI - up;
            // дуга через три точки, укороченная по stageScale
            float from = (float) Math.toDegrees(inUp ? start : start - stageScale * up);
            float sweep = (float) Math.toDegrees(up * stageScale);
            arc(centerX, centerY, (float) Math.hypot(ax2 - centerX, ay2 - centerY),
                    from, sweep, wall, 0f);
        }
    }

    /**
     * reach is the furthest point of the shape from its centre: r for circles, arcR + r for arcs,
     * and the farthest local vertex for polygons and capsules, plus r for capsules.
     */
    static void finish(Body body) {
        float reach = 0;
        switch (body.kind) {
            case Body.CIRCLE -> reach = body.r;
            case Body.ARC -> reach = body.arcR + body.r;
            default -> {
                for (int i = 0; i < body.local.length; i += 2)
                    reach = Math.max(reach, (float) Math.hypot(body.local[i], body.local[i + 1]));
                if (body.kind == Body.CAPSULE) reach += body.r;
            }
        }
        body.reach = reach;
    }

    /**
     * First moves the ball gap along the normal. Velocity changes only when the ball approaches
     * the surface moving at (sx, sy). For example, bounce 0.5 and vn −2 add 3 along n, leaving a
     * relative normal speed of +1.
     */
    private static void push(Ball ball, float nx, float ny, float gap, float sx, float sy,
                             float bounce) {
        ball.x += nx * gap;
        ball.y += ny * gap;
        float vn = (ball.vx - sx) * nx + (ball.vy - sy) * ny;
        if (vn < 0) {
            ball.vx -= (1f + bounce) * vn * nx;
            ball.vy -= (1f + bounce) * vn * ny;
        }
    }

    /**
     * Treats the contact as a disc of radius reach around (ax, ay). If the ball centre is on that
     * point, the push direction defaults to (0, −1), which is upward.
     */
    private static void hit(Ball ball, float ax, float ay, float reach, float sx, float sy,
                            float bounce) {
        float dx = ball.x - ax, dy = ball.y - ay;
        float dd = dx * dx + dy * dy;
        if (dd >= reach * reach) return;
        float d = (float) Math.sqrt(dd);
        float nx = d < 1e-5f ? 0f : dx / d;
        float ny = d < 1e-5f ? -1f : dy / d;
        push(ball, nx, ny, reach - d, sx, sy, bounce);
    }

    private static double norm(double a) {
        // Java's % keeps the sign of the dividend, so negative results are shifted into [0, 2π).
        double v = a % (2.0 * Math.PI);
        return v < 0 ? v + 2.0 * Math.PI : v;
    }

    /** Шаг шара: гравитация, ограничение скорости, стены и потолок, столкновения с телами
     *  этапов, которые задевает шар (не дальше stageCount). */
    static void move(Ball ball, float dt, float radius, float gravity, float ballBounce,
                     float wallBounce, List<Body>[] grid, int stageCount) {
        // Gravity is applied before the speed clamp, so the clamp also limits falling speed.
        ball.vy += gravity * dt;
        float speed = (float) Math.sqrt(ball.vx * ball.vx + ball.vy * ball.vy);
        // The clamp scales both components, so the direction is kept. For example, speed 15
        // becomes 12 by scaling each component by 0.8.
        if (speed > MAX_V) {
            ball.vx *= MAX_V / speed;
            ball.vy *= MAX_V / speed;
        }
        ball.x += ball.vx * dt;
        ball.y += ball.vy * dt;
        if (ball.x < radius) {
            ball.x = radius;
            ball.vx = Math.abs(ball.vx) * wallBounce;
        }
        if (ball.x > W - radius) {
            ball.x = W - radius;
            ball.vx = -Math.abs(ball.vx) * wallBounce;
        }
        // The ceiling always sends the ball downward and keeps 30% of its vertical speed,
        // regardless of wallBounce.
        if (ball.y < TOP + radius) {
            ball.y = TOP + radius;
            ball.vy = Math.abs(ball.vy) * 0.3f;
        }
        // Stages touched by the ball's vertical extent. For example, y = 17.0 with radius 0.268
        // gives stages 0 and 1, so bodies on both sides of a border are checked.
        int fromStage = (int) Math.floor((ball.y - radius) / SH);
        int toStage = (int) Math.floor((ball.y + radius) / SH);
        // The lower bound 0 covers balls above the first stage, and stageCount stops reads past
        // the last built stage.
        for (int p = Math.max(0, fromStage); p <= toStage && p < stageCount; p++)
            for (int i = 0, n = grid[p].size(); i < n; i++)
                collide(ball, grid[p].get(i), radius, ballBounce);
        // Obstacle pushes can move the ball through a wall. This clamps its position again but
        // leaves its velocity unchanged.
        if (ball.x < radius) ball.x = radius;
        if (ball.x > W - radius) ball.x = W - radius;
    }

    static void collide(Ball ball, Body shape, float radius, float ballBounce) {
        // Cheap box test using reach before any exact distance work.
        if (Math.abs(ball.y - shape.y) > shape.reach + radius
                || Math.abs(ball.x - shape.x) > shape.reach + radius) return;
        float bounce = shape.bounce >= 0 ? Math.min(shape.bounce, ballBounce) : ballBounce;
        switch (shape.kind) {
            case Body.CIRCLE -> {
                float dx = ball.x - shape.x, dy = ball.y - shape.y;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // The contact point is on the circle's surface toward the ball. It is used only to
                // compute the surface velocity that spin adds.
                float ax = d < 1e-5f ? shape.x : shape.x + dx / d * shape.r;
                float ay = d < 1e-5f ? shape.y - shape.r : shape.y + dy / d * shape.r;
                // The surface velocity is the body velocity plus spin × r, i.e. (−spin * dy, spin
                // * dx) relative to the centre.
                hit(ball, shape.x, shape.y, shape.r + radius, shape.vx - shape.spin * (ay - shape.y),
                        shape.vy + shape.spin * (ax - shape.x), bounce);
            }
            case Body.CAPSULE -> {
                float[] w = shape.world;
                float ex = w[2] - w[0], ey = w[3] - w[1];
                float len2 = ex * ex + ey * ey;
                // Projects the ball onto the capsule's segment and clamps t to [0, 1], so the end
                // caps act as circles. A zero-length segment uses its first point.
                float t = Math.max(0, Math.min(1,
                        len2 == 0 ? 0 : ((ball.x - w[0]) * ex + (ball.y - w[1]) * ey) / len2));
                float ax = w[0] + ex * t, ay = w[1] + ey * t;
                hit(ball, ax, ay, shape.r + radius, shape.vx - shape.spin * (ay - shape.y),
                        shape.vy + shape.spin * (ax - shape.x), bounce);
            }
            case Body.ARC -> {
                float bx = ball.x - shape.x, by = ball.y - shape.y;
                double theta = Math.atan2(by, bx);
                // The arc's current start includes the rotation angle, so spinning arcs are tested
                // in their current pose.
                double a0 = shape.arcFrom + shape.angle;
                double u = norm(theta - a0);
                if (!(u <= shape.arcSweep)) {
                    // Outside the sweep, the closest point snaps to whichever arc end is angularly
                    // nearer. For example, u just past the sweep picks the far end, and u near 2π
                    // picks the start.
                    theta = u - shape.arcSweep < 2.0 * Math.PI - u ? a0 + shape.arcSweep : a0;
                }
                float ax = shape.x + (float) Math.cos(theta) * shape.arcR;
                float ay = shape.y + (float) Math.sin(theta) * shape.arcR;
                hit(ball, ax, ay, shape.r + radius, shape.vx - shape.spin * (ay - shape.y),
                        shape.vy + shape.spin * (ax - shape.x), bounce);
            }
            default -> {
                float bestD = Float.MAX_VALUE, bx = 0, by = 0, sign = 0;
                boolean convex = true;
                int n = shape.world.length / 2;
                for (int i = 0; i < n; i++) {
                    float ax = shape.world[i * 2], ay = shape.world[i * 2 + 1];
                    float pbx = shape.world[(i + 1) % n * 2];
                    float pby = shape.world[(i + 1) % n * 2 + 1];
                    float ex = pbx - ax, ey = pby - ay;
                    // The sign of the cross product tells on which side of each edge the ball
                    // centre lies. A zero value, on the edge line, is ignored.
                    float cross = (ball.y - ay) * ex - (ball.x - ax) * ey;
                    if (cross != 0) {
                        if (sign == 0) sign = Math.signum(cross);
                        else if (Math.signum(cross) != sign) convex = false;
                    }
                    float len2 = ex * ex + ey * ey;
                    // Clamped projection gives the nearest point on this edge. The closest point
                    // over all edges is kept in (bx, by).
                    float t = len2 == 0 ? 0 : ((ball.x - ax) * ex + (ball.y - ay) * ey) / len2;
                    t = Math.max(0, Math.min(1, t));
                    float ix = ax + ex * t, iy = ay + ey * t;
                    float dd = (ball.x - ix) * (ball.x - ix) + (ball.y - iy) * (ball.y - iy);
                    if (dd < bestD) {
                        bestD = dd;
                        bx = ix;
                        by = iy;
                    }
                }
                float d = (float) Math.sqrt(bestD);
                // convex: центр шара по одну сторону всех рёбер, т.е. внутри многоугольника
                if (!convex && d >= radius) return;
                float nx, ny, gap;
                // With the centre exactly on the outline, the push direction comes from the body
                // centre toward the ball, falling back to upward.
                if (d < 1e-5f) {
                    float dx = ball.x - shape.x, dy = ball.y - shape.y;
                    float dn = (float) Math.hypot(dx, dy);
                    nx = dn < 1e-5f ? 0 : dx / dn;
                    ny = dn < 1e-5f ? -1 : dy / dn;
                    gap = radius;
                } else if (convex) {
                    // When the centre is inside, the normal points toward the nearest edge point.
                    // The gap d + radius moves the ball out through that edge with its full radius
                    // clear.
                    nx = (bx - ball.x) / d;
                    ny = (by - ball.y) / d;
                    gap = d + radius;
                } else {
                    // When the centre is outside, the push points away from the nearest point by
                    // the overlap radius − d.
                    nx = (ball.x - bx) / d;
                    ny = (ball.y - by) / d;
                    gap = radius - d;
                }
                push(ball, nx, ny, gap, shape.vx - shape.spin * (by - shape.y),
                        shape.vy + shape.spin * (bx - shape.x), bounce);
            }
        }
    }

    /** Расталкивает пересекающиеся шары (список упорядочен по y); при mergeFactor > 0 шары одного
     *  типа и этапа сливаются. Возвращает число слияний. */
    static int separate(List<Ball> balls, float radius, double mergeFactor, int maxType) {
        // Two balls overlap when their centres are closer than 2 * radius.
        float minDist = radius * 2f;
        int merged = 0;
        for (int i = 0; i < balls.size(); i++) {
            Ball a = balls.get(i);
            for (int j = i + 1; j < balls.size(); j++) {
                Ball b = balls.get(j);
                float dy = b.y - a.y;
                // Because the list is ordered by y, no later ball can be within minDist once dy
                // exceeds it.
                if (dy > minDist) break;
                float dx = b.x - a.x;
                if (dx > minDist || dx < -minDist) continue;
                float dd = dx * dx + dy * dy;
                // Balls with exactly coincident centres are skipped, since their separation
                // direction is undefined.
                if (dd >= minDist * minDist || dd < 1e-10f) continue;
                // Merging needs a positive factor, the same type and stage, both balls alive, and
                // a.y > 0.
                if (mergeFactor > 0 && a.type == b.type && a.stage == b.stage && !a.dead && !b.dead
                        && a.y > 0) {
                    // The type is capped at maxType. The value is summed, then scaled. For
                    // example, 10 + 10 with factor 1.5 gives 30.
                    a.type = Math.min(maxType, a.type + 1);
                    a.value = (a.value + b.value) * mergeFactor;
                    a.vip |= b.vip;
                    a.gem |= b.gem;
                    a.lucky |= b.lucky;
                    a.x = (a.x + b.x) / 2f;
                    a.y = (a.y + b.y) / 2f;
                    a.vx = (a.vx + b.vx) / 2f;
                    a.vy = (a.vy + b.vy) / 2f;
                    // b is only flagged, not removed, so the list size and the ordering used by
                    // the break above stay valid while looping.
                    b.dead = true;
                    merged++;
                } else if (!a.dead && !b.dead) {
                    float d = (float) Math.sqrt(dd);
                    // Each ball moves half the overlap. For example, radius 0.268 and d 0.436 give
                    // half = 0.05.
                    float half = (minDist - d) / 2f;
                    float nx = dx / d, ny = dy / d;
                    float px = nx * half, py = half * ny;
                    a.x -= px;
                    a.y -= py;
                    b.x += px;
                    b.y += py;
                    float vn = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny;
                    // Only approaching pairs are changed. Each ball gets ±0.6 * vn along n, so the
                    // relative normal velocity becomes −0.2 * vn, leaving them separating at 20%
                    // of their approach speed.
                    if (vn < 0) {
                        float k = vn * 0.6f;
                        float ix = nx * k, iy = k * ny;
                        a.vx += ix;
                        a.vy += iy;
                        b.vx -= ix;
                        b.vy -= iy;
                    }
                }
            }
        }
        return merged;
    }
}
