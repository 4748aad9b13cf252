/*
 * Builds a full-screen splash overlay in code and animates it frame by frame from elapsed real
 * time. The constructor stacks a backdrop view under a centered group that holds the hero image, a
 * shimmer view on top of it and three small icons. attach() adds the root to the activity content,
 * then on a posted message records startMs and starts an endlessly repeating ValueAnimator whose
 * only job is to call stepFrame(). stepFrame() computes every transform from seconds since startMs
 * and passes that time to the two custom views, which redraw themselves. dismissWhenReady() or the
 * MAX_SHOW_MS timer leads to dismissNow(), which sets gone, fades the root out and removes it;
 * gone turns every later call into a no-op.
 */
package vip.xiaomo.youxianyuan;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 冷启动开屏动画覆盖层。
 *
 * 浅色背景 + 蓝色光晕与星点 + 主图弹性入场后循环浮动
 * + 图标区 shimmer 扫光 + 三个小图标依次入场；
 * 出场时放大并 alpha 渐隐。
 *
 * 由 ValueAnimator 以 1s 循环驱动逐帧更新。
 */
public final class SplashOverlay {
    /**
     * Minimum on-screen time in milliseconds, enforced by dismissWhenReady and measured from
     * startMs.
     */
    public static final long MIN_SHOW_MS = 2050;
    /**
     * attach posts dismissNow after this many milliseconds, so the overlay is dismissed even if
     * dismissWhenReady is never called.
     */
    public static final long MAX_SHOW_MS = 4000;

    private final FrameLayout root;
    private final FrameLayout group;
    private final StageBackdropView backdropView;
    private final ImageView logoView;
    private final IconShimmerView shimmerView;
    /**
     * Indexed the same way as chRes, offsetsDp and chStarts.
     */
    private final ImageView[] chViews = new ImageView[3];
    /**
     * Screen density; every dp size is multiplied by it and rounded to whole pixels for layout
     * params.
     */
    private final float dp;

    /**
     * Created in the posted start block of attach; it stays null if the overlay is dismissed
     * before that block runs, and is nulled again when the fade-out ends.
     */
    private ValueAnimator ticker;
    /**
     * Zero means the animation has not started; both stepFrame and dismissWhenReady test for that.
     */
    private long startMs = 0;
    /**
     * Set once by dismissNow and never cleared, so dismissal runs only once and frame updates
     * stop.
     */
    private boolean gone = false;

    public SplashOverlay(Activity activity) {
        this.dp = activity.getResources().getDisplayMetrics().density;

        // Root: #F5F6F8 background
        this.root = new FrameLayout(activity);
        root.setBackgroundColor(Color.parseColor("#F5F6F8"));
        // A clickable root consumes touches so views underneath cannot be tapped while the splash
        // shows; dismissNow clears this as the fade begins.
        root.setClickable(true);
        root.setFocusable(false);

        // Group: 320x340dp, centered, raised by 28dp
        this.group = new FrameLayout(activity);
        group.setClipChildren(false);
        group.setClipToPadding(false);
        FrameLayout.LayoutParams gp =
            new FrameLayout.LayoutParams(Math.round(320 * dp), Math.round(340 * dp));
        gp.gravity = Gravity.CENTER;
        gp.bottomMargin = Math.round(28 * dp);

        // Backdrop: fills root, drawn beneath group
        this.backdropView = new StageBackdropView(activity, dp, group);
        root.addView(backdropView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Logo image (alpha 0 -> 1, spring scale)
        this.logoView = new ImageView(activity);
        logoView.setImageResource(R.drawable.splash_hero);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setAlpha(0f);
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(Math.round(150 * dp), Math.round(150 * dp));
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.topMargin = Math.round(40 * dp);
        group.addView(logoView, lp);

        // IconShimmer: 109x109dp, overlaid on the logo
        this.shimmerView = new IconShimmerView(activity, dp);
        FrameLayout.LayoutParams sp =
            new FrameLayout.LayoutParams(Math.round(109 * dp), Math.round(109 * dp));
        sp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // 60.5dp + 109/2 = 115dp, the same vertical centre as the 150dp logo at 40dp (40 + 75).
        // Because the shared transforms pivot on each view's centre, the shimmer stays on the logo
        // when it scales or rotates.
        sp.topMargin = Math.round(60.5f * dp);
        group.addView(shimmerView, sp);

        // Three small icons, slots at centerX - 56 / 0 / + 56 dp
        final int[] chRes = {R.drawable.splash_ch1, R.drawable.splash_ch2, R.drawable.splash_ch3};
        final float[] offsetsDp = {-56f, 0f, 56f};
        for (int i = 0; i < 3; i++) {
            ImageView cv = new ImageView(activity);
            cv.setImageResource(chRes[i]);
            cv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cv.setAlpha(0f);
            FrameLayout.LayoutParams cp =
                new FrameLayout.LayoutParams(Math.round(44 * dp), Math.round(44 * dp));
            cp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // The logo spans 40–190dp of the group, so the icons at 202dp sit just below it.
            cp.topMargin = Math.round(202 * dp);
            // With CENTER_HORIZONTAL, FrameLayout adds leftMargin to the centred position, so
            // -56dp shifts the first icon left and +56dp shifts the third right.
            cp.leftMargin = Math.round(offsetsDp[i] * dp);
            group.addView(cv, cp);
            chViews[i] = cv;
        }

        // Added after the backdrop so the group is drawn on top of it.
        root.addView(group, gp);
    }

    public void attach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Without a content view nothing is attached and neither timer is posted.
        if (content == null) return;
        content.addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The start is deferred to the root's message queue; if dismissNow has already run by
        // then, gone prevents the animator from being created at all.
        root.post(() -> {
            if (gone) return;
            startMs = SystemClock.elapsedRealtime();
            ticker = ValueAnimator.ofFloat(0f, 1f);
            ticker.setDuration(1000);
            ticker.setRepeatCount(ValueAnimator.INFINITE);
            ticker.setInterpolator(new LinearInterpolator());
            ticker.addUpdateListener(a -> stepFrame());
            ticker.start();
            // Applies the t≈0 transforms at once instead of waiting for the animator's first
            // update.
            stepFrame();
        });

        // If dismissal has already happened, gone makes this delayed call a no-op.
        root.postDelayed(this::dismissNow, MAX_SHOW_MS);
    }

    /** 保证动画至少播放 MIN_SHOW_MS 再消失 */
    public void dismissWhenReady() {
        if (gone) return;
        // If this is called before the ticker starts, the base is now and the full minimum is
        // waited. For example, a call 800ms after start waits 2050 − 800 = 1250ms, and a call at
        // 3000ms dismisses immediately.
        long base = startMs > 0 ? startMs : SystemClock.elapsedRealtime();
        long elapsed = SystemClock.elapsedRealtime() - base;
        long wait = Math.max(0, MIN_SHOW_MS - elapsed);
        if (wait == 0) dismissNow();
        else root.postDelayed(this::dismissNow, wait);
    }

    public void dismissNow() {
        if (gone) return;
        gone = true;
        root.setClickable(false);
        // The group and backdrop enlarge to 1.06 over the same 280ms in which the root fades, so
        // the overlay appears to zoom out of view.
        group.animate().scaleX(1.06f).scaleY(1.06f).setDuration(280).start();
        backdropView.animate().scaleX(1.06f).scaleY(1.06f).setDuration(280).start();
        root.animate().alpha(0f).setDuration(280)
            .withEndAction(() -> {
                // The ticker is cancelled only after the fade; until then stepFrame already
                // returns early because gone is set.
                if (ticker != null) { ticker.cancel(); ticker = null; }
                ViewGroup p = (ViewGroup) root.getParent();
                if (p != null) p.removeView(root);
            }).start();
    }

    private void stepFrame() {
        if (gone || startMs == 0) return;
        // Time in seconds since start. The animator's one-second repeat only paces the calls, so
        // the animation itself does not loop every second.
        float t = (SystemClock.elapsedRealtime() - startMs) / 1000f;

        // --- Logo ---
        float logoAlpha, logoScale, logoTy, logoRot;
        // Entrance over 0.62s: alpha reaches 1 at 0.22s and scale springs from 0.3 to 1 with
        // overshoot. The image rises from 22dp lower and turns from −7.5° with a sine bump of up
        // to 2.2°. At t=0.31, p=0.5 and the ease is 0.875, giving translationY 2.75dp and rotation
        // −0.94 + 2.2 = 1.26°.
        if (t < 0.62f) {
            float p = clamp01(t / 0.62f);
            logoAlpha = clamp01(t / 0.22f);
            logoScale = springOut(p, 0.3f, 1.0f, 1.75f);
            logoTy = (1f - easeOutCubic(p)) * 22f * dp;
            logoRot = (1f - easeOutCubic(p)) * -7.5f
                + (float) Math.sin(p * Math.PI) * 2.2f;
        } else {
            // 入场后循环正弦浮动
            float ft = t - 0.62f;
            logoAlpha = 1f;
            // At ft=0 this gives scale 1, offset 0 and rotation 0, which matches where the
            // entrance ends, so the hand-over is continuous; the three frequencies differ, so the
            // float does not repeat exactly.
            logoScale = 1f + (float) Math.sin(ft * 3.4f) * 0.018f;
            logoTy = (float) Math.sin(ft * 3.1f) * -4.2f * dp;
            logoRot = (float) Math.sin(ft * 2.4f) * 1.1f;
        }
        logoView.setAlpha(logoAlpha);
        logoView.setScaleX(logoScale);
        logoView.setScaleY(logoScale);
        logoView.setTranslationY(logoTy);
        logoView.setRotation(logoRot);

        // --- IconShimmer: 与 logo 同 transform ---
        shimmerView.setAlpha(logoAlpha);
        shimmerView.setScaleX(logoScale);
        shimmerView.setScaleY(logoScale);
        shimmerView.setTranslationY(logoTy);
        shimmerView.setRotation(logoRot);
        shimmerView.updateTime(t);

        // --- Small icons ---
        final float[] chStarts = {0.66f, 0.94f, 1.22f};
        for (int i = 0; i < 3; i++) {
            float ct = (t - chStarts[i]) / 0.4f;
            if (ct <= 0) {
                chViews[i].setAlpha(0f);
            } else if (ct < 1f) {
                float e = easeOutCubic(ct);
                // The icon shrinks from 1.28 toward 1 and dips slightly below 1 before settling.
                // For example, at ct=0.75 the spring factor is 1.05, giving scale 1.28 − 0.28·1.05
                // ≈ 0.986.
                float sc = springOut(ct, 1.28f, 1f, 1.4f);
                // Fully opaque after 55% of the icon's 0.4s window.
                chViews[i].setAlpha(clamp01(ct / 0.55f));
                chViews[i].setScaleX(sc);
                chViews[i].setScaleY(sc);
                chViews[i].setTranslationY((1f - e) * 14f * dp);
            } else {
                // Settled values are set explicitly so the final state is exact rather than left
                // at the last eased frame.
                chViews[i].setAlpha(1f);
                chViews[i].setScaleX(1f);
                chViews[i].setScaleY(1f);
                chViews[i].setTranslationY(0f);
            }
        }

        // --- Backdrop ---
        backdropView.updateTime(t);
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }
    private static float easeOutCubic(float x) {
        float u = 1f - clamp01(x);
        return 1f - u * u * u;
    }
    /**
     * Back-ease-out: the factor m goes from 0 at p=0 to 1 at p=1, overshooting past 1 when p > 1 −
     * tension/(tension+1). For the logo (tension 1.75) at p=0.7, m ≈ 1.083 and scale = 0.3 +
     * 0.7·1.083 ≈ 1.058.
     */
    private static float springOut(float p, float from, float to, float tension) {
        float x = clamp01(p) - 1f;
        float m = x * x * ((tension + 1f) * x + tension) + 1f;
        return from + (to - from) * m;
    }

    /** 舞台背景: 蓝色光晕 + 10 颗星 + 底部小星与两侧渐隐线 */
    private static final class StageBackdropView extends View {
        private final float dp;
        /**
         * The stage centre is derived from this view's layout position, not from the backdrop's
         * own bounds.
         */
        private final View anchorGroup;

        private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path starPath = new Path();
        private float time = 0f;
        /**
         * The −1 values force the halo shader to be built on the first draw.
         */
        private float lastCx = -1f, lastCy = -1f;

        StageBackdropView(Context ctx, float dp, View anchorGroup) {
            super(ctx);
            this.dp = dp;
            this.anchorGroup = anchorGroup;
            starPaint.setStyle(Paint.Style.FILL);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Called by stepFrame every frame; it stores the time in seconds and requests a redraw.
         */
        void updateTime(float t) { this.time = t; invalidate(); }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth();
            // Before layout the group has zero width, so nothing is drawn.
            if (w <= 0 || anchorGroup.getWidth() <= 0) return;

            // stageCx = anchor.left + width*0.5; stageCy = anchor.top + 115dp
            float cx = anchorGroup.getLeft() + anchorGroup.getWidth() * 0.5f;
            float cy = anchorGroup.getTop() + 115f * dp;
            float ornY = anchorGroup.getTop() + 264f * dp;

            // Halo: 252dp diameter, 3-stop radial gradient
            if (Math.abs(lastCx - cx) > 0.5f || Math.abs(lastCy - cy) > 0.5f) {
                lastCx = cx; lastCy = cy;
                haloPaint.setShader(new RadialGradient(cx, cy, 126f * dp,
                    new int[]{Color.argb(0x38, 0x44, 0x9E, 0xE0),
                              Color.argb(0x14, 0x44, 0x9E, 0xE0),
                              Color.argb(0x00, 0x44, 0x9E, 0xE0)},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            }

            float haloProg = clamp01(time / 0.5f);
            // Alpha eases in over 0.5s, then oscillates between 0.76 and 1.0.
            float haloBreath = time > 0.5f ? 0.88f + (float) Math.sin((time - 0.5f) * 3.2f) * 0.12f
                : easeOutCubic(haloProg);
            c.save();
            // The scale grows from 0.72 to 1.06 about the halo centre during the first 0.5s, then
            // holds at 1.06.
            float hs = 0.72f + easeOutCubic(haloProg) * 0.34f; // scale anchored center
            c.scale(hs, hs, cx, cy);
            haloPaint.setAlpha(Math.round(clamp01(haloBreath) * 255));
            c.drawCircle(cx, cy, 126f * dp, haloPaint);
            c.restore();

            // Stars: [delay, duration, angle, distance, rise, size, amber]
            float[][] STARS = {
                {0.18f, 1.35f, -32f, 76f, 44f, 6.2f, 1f},
                {0.30f, 1.40f, 212f, 78f, 48f, 5.4f, 0f},
                {0.44f, 1.30f, 24f, 84f, 52f, 5.0f, 0f},
                {0.58f, 1.38f, 154f, 82f, 46f, 6.5f, 1f},
                {0.72f, 1.32f, -68f, 72f, 40f, 4.6f, 0f},
                {0.86f, 1.36f, 248f, 74f, 42f, 5.6f, 1f},
                {1.00f, 1.30f, 48f, 76f, 45f, 5.2f, 0f},
                {1.14f, 1.35f, 192f, 86f, 50f, 4.8f, 1f},
                {1.28f, 1.25f, -15f, 88f, 46f, 5.8f, 0f},
                {1.42f, 1.25f, 168f, 76f, 42f, 5.2f, 1f},
            };
            for (float[] s : STARS) {
                float st = time - s[0];
                if (st < 0) continue;
                // Each star repeats with a period of its duration plus 0.35s, and sp > 1 during
                // that gap hides it. For the first star at time 1.60s, st=1.42 gives sp≈1.05, so
                // it is hidden; at 2.0s, st mod 1.70 = 0.12 gives sp≈0.09, so it is visible again.
                float sp = st % (s[1] + 0.35f) / s[1];
                if (sp > 1f) continue;
                double radAng = Math.toRadians(s[2]);
                float baseX = cx + (float) Math.cos(radAng) * s[3] * dp;
                // The vertical distance is scaled by 0.78, so stars start on an ellipse flatter
                // than it is wide.
                float baseY = cy + (float) Math.sin(radAng) * s[3] * 0.78f * dp;
                // Using the angle value as a phase offset keeps the stars from swaying in step.
                float sway = (float) Math.sin(sp * Math.PI * 2.0 + s[2]) * 7.5f * dp;
                float sx = baseX + sway;
                float sy = baseY - easeOutCubic(sp) * s[4] * dp;
                float env;
                // The envelope ramps up over the first 25% of the cycle, holds, then fades over
                // the last 28%.
                if (sp < 0.25f) env = sp / 0.25f;
                else if (sp > 0.72f) env = (1f - (sp - 0.72f) / 0.28f);
                else env = 1f;
                float twinkle = 0.78f + (float) Math.sin(sp * Math.PI * 3.0) * 0.22f;
                // Size ranges from 0.55 to 1.1 of the base size by envelope, times a twinkle
                // factor from 0.56 to 1.
                float sz = s[5] * dp * (0.55f + env * 0.55f) * twinkle;
                int col;
                if (s[6] > 0.5f) col = Color.argb(Math.round(clamp01(env) * 235), 0xF2, 0xB4, 0x48);
                else col = Color.argb(Math.round(clamp01(env) * 225), 0x42, 0x9E, 0xE0);
                starPaint.setColor(col);
                drawFourPointStar(c, sx, sy, sz);
            }

            // Broadcast lines: only after time > 1.26
            if (time > 1.26f) {
                // The ornament grows in over 0.68s; its alpha reaches 205 after 35% of that
                // window.
                float lp = clamp01((time - 1.26f) / 0.68f);
                float le = easeOutCubic(lp);
                int la = Math.round(clamp01(lp / 0.35f) * 205);

                // Small star at y = ornY
                // The small star springs up from 0.2 scale during the first 55% of the window.
                float starScale = springOut(clamp01(lp / 0.55f), 0.2f, 1f, 1.8f);
                starPaint.setColor(Color.argb(la, 0x3A, 0x8F, 0xC9));
                drawFourPointStar(c, cx, ornY, 5.6f * dp * starScale);

                // Left/right lines via LinearGradient
                float gap = 11f * dp;
                float len = 54f * dp * le;
                // Lines are skipped until longer than 1.5px. The gradients are created each frame
                // because their length changes.
                if (len > 1.5f) {
                    linePaint.setStrokeWidth(dp * 1.25f);
                    int cIn = Color.argb(Math.round(la * 0.68f), 0x52, 0xA0, 0xD6);
                    int cOut = Color.argb(0, 0x52, 0xA0, 0xD6);
                    // Each gradient runs from the inner end next to the star to the outer end, so
                    // the lines fade outward.
                    linePaint.setShader(new LinearGradient(cx - gap, ornY, cx - gap - len, ornY, cIn, cOut, Shader.TileMode.CLAMP));
                    c.drawLine(cx - gap, ornY, cx - gap - len, ornY, linePaint);
                    linePaint.setShader(new LinearGradient(cx + gap, ornY, cx + gap + len, ornY, cIn, cOut, Shader.TileMode.CLAMP));
                    c.drawLine(cx + gap, ornY, cx + gap + len, ornY, linePaint);
                }
            }
        }

        private void drawFourPointStar(Canvas c, float x, float y, float r) {
            // The four tips are joined by quadratic curves whose control points are pulled in to
            // 0.26r, giving concave sides.
            float k = r * 0.26f;
            starPath.reset();
            starPath.moveTo(x, y - r);
            starPath.quadTo(x + k, y - k, x + r, y);
            starPath.quadTo(x + k, y + k, x, y + r);
            starPath.quadTo(x - k, y + k, x - r, y);
            starPath.quadTo(x - k, y - k, x, y - r);
            starPath.close();
            c.drawPath(starPath, starPaint);
        }
    }

    /** 图标顶面白色扫光，clipped to 109x109dp rounded rect (26.2dp) */
    private static final class IconShimmerView extends View {
        private final float dp;
        private final Path clipPath = new Path();
        private final RectF rect = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix shaderMatrix = new Matrix();
        /**
         * Built in onDraw whenever the width changes, before it is first used.
         */
        private LinearGradient grad;
        private float time = 0f;
        /**
         * Zero forces the first draw to build the clip path and gradient.
         */
        private int lastW = 0;

        IconShimmerView(Context ctx, float dp) {
            super(ctx);
            this.dp = dp;
        }

        void updateTime(float t) { this.time = t; invalidate(); }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;

            if (lastW != w) {
                lastW = w;
                rect.set(0, 0, w, h);
                clipPath.reset();
                float cr = 26.2f * dp;
                clipPath.addRoundRect(rect, cr, cr, Path.Direction.CW);

                // A diagonal gradient spanning 62% × 42% of the view, transparent at both ends and
                // brightest at its middle stop.
                grad = new LinearGradient(0, 0, w * 0.62f, h * 0.42f,
                    new int[]{Color.argb(0, 255, 255, 255),
                              Color.argb(0x48, 255, 255, 255),
                              Color.argb(0x9E, 255, 255, 255),
                              Color.argb(0x40, 255, 255, 255),
                              Color.argb(0x00, 255, 255, 255)},
                    new float[]{0f, 0.34f, 0.50f, 0.66f, 1f},
                    Shader.TileMode.CLAMP);
                paint.setShader(grad);
            }

            // Progress windows: icon-shimmer 0.78s@0.56 (1), 0.50s@1.48 (0.48)
            float p = -1f, strength = 1f;
            // The first sweep runs at full strength from 0.56s to 1.34s, the second at 48% from
            // 1.48s to 1.98s; outside these windows nothing is drawn.
            if (time >= 0.56f && time <= 1.34f) { p = (time - 0.56f) / 0.78f; strength = 1f; }
            else if (time >= 1.48f && time <= 1.98f) { p = (time - 1.48f) / 0.50f; strength = 0.48f; }
            if (p < 0f) return;

            float e = easeOutCubic(p);
            // As e goes 0→1, the gradient origin moves from (−0.85w, −0.55h) to (1.3w, 0.9h),
            // carrying the bright band diagonally across the icon.
            float tx = -w * 0.85f + w * 2.15f * e;
            float ty = -h * 0.55f + h * 1.45f * e;
            shaderMatrix.reset();
            shaderMatrix.setTranslate(tx, ty);
            grad.setLocalMatrix(shaderMatrix);
            // Paint alpha scales the gradient's own alpha, which weakens the second sweep.
            paint.setAlpha(Math.round(255f * strength));

            c.save();
            c.clipPath(clipPath);
            c.drawRect(rect, paint);
            c.restore();
        }
    }
}
