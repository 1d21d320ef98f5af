/*
 * Holds fixed, immutable bands for the lock screen elements, each a top and bottom edge plus a
 * width in design units. Most _FOLD and _PAD constants are the phone instance itself, not a copy,
 * so changing a phone value here also moves those variants. Only the magazine designs have
 * separate values for some screen kinds.
 */
package com.miui.miwallpaper.material.utils.clockdesign;

/**
 * Where each lock screen template puts its clock and script. The real design values are not
 * known here: these are plain values in a 1080 x 2400 design space (DESIGN_WIDTH x
 * DESIGN_HEIGHT), which RectCalculable scales into the visible part of the wallpaper. Fold and pad
 * designs reuse the phone ones; their landscape screens, wider for the same height, get half the
 * design width.
 */
public class ClockDesignInfo {
    public static final float DESIGN_WIDTH = 1080f;
    public static final float DESIGN_HEIGHT = 2400f;

    /**
     * Immutable; the constructor is package-private, so new designs can only be added in this
     * package.
     */
    public static class ClockDesign {
        public final float top;
        public final float bottom;
        public final float width;
        public final float height;

        ClockDesign(float top, float bottom, float width) {
            this.top = top;
            this.bottom = bottom;
            this.width = width;
            // Derived, never passed in: the classic clock spans 650 - 250 = 400 units.
            this.height = bottom - top;
        }

        /**
         * Keeps the vertical band and halves only the width. For example, classic max 960 wide
         * becomes 480 wide, still 300..900 high.
         */
        ClockDesign landscape() {
            return new ClockDesign(top, bottom, width / 2);
        }
    }

    /**
     * Spans the whole design width and the top 110 units.
     * PartRectColorUtils.computeCommonStatusBarRect reads only its top and bottom.
     */
    public static final ClockDesign STATUS_BAR_DESIGN = new ClockDesign(0, 110, DESIGN_WIDTH);

    /**
     * PartRectColorUtils.computeCommonClockStyleRect reads only top and bottom, because that band
     * spans the shown part. If scaled against DESIGN_HEIGHT, a shown height of 4800 gives scale 2
     * and rows 500..1300, offset by half the cut-off height.
     */
    public static final ClockDesign CLASSIC_CLOCK_DESIGN = new ClockDesign(250, 650, 720);
    public static final ClockDesign CLASSIC_PLUS_DESIGN = new ClockDesign(250, 700, 800);

    public static final ClockDesign CLASSIC_MAX_CLOCK_DESIGN = new ClockDesign(300, 900, 960);
    public static final ClockDesign CLASSIC_MAX_CLOCK_DESIGN_FOLD = CLASSIC_MAX_CLOCK_DESIGN;
    public static final ClockDesign CLASSIC_MAX_CLOCK_DESIGN_FOLD_LANSCAPE = CLASSIC_MAX_CLOCK_DESIGN.landscape();
    public static final ClockDesign CLASSIC_MAX_CLOCK_DESIGN_PAD = CLASSIC_MAX_CLOCK_DESIGN;
    public static final ClockDesign CLASSIC_MAX_CLOCK_DESIGN_PAD_LANSCAPE = CLASSIC_MAX_CLOCK_DESIGN.landscape();

    public static final ClockDesign EASTERN_A_CLOCK_DESIGN = new ClockDesign(250, 1050, 360);
    public static final ClockDesign EASTERN_A_CLOCK_DESIGN_FOLD = EASTERN_A_CLOCK_DESIGN;
    public static final ClockDesign EASTERN_A_CLOCK_DESIGN_FOLD_LANDSCAPE = EASTERN_A_CLOCK_DESIGN.landscape();
    public static final ClockDesign EASTERN_A_CLOCK_DESIGN_PAD = EASTERN_A_CLOCK_DESIGN;
    public static final ClockDesign EASTERN_A_CLOCK_DESIGN_PAD_LANDSCAPE = EASTERN_A_CLOCK_DESIGN.landscape();

    public static final ClockDesign EASTERN_B_CLOCK_DESIGN = new ClockDesign(250, 950, 600);
    public static final ClockDesign EASTERN_B_CLOCK_DESIGN_FOLD = EASTERN_B_CLOCK_DESIGN;
    public static final ClockDesign EASTERN_B_CLOCK_DESIGN_FOLD_LANDSCAPE = EASTERN_B_CLOCK_DESIGN.landscape();
    public static final ClockDesign EASTERN_B_CLOCK_DESIGN_PAD = EASTERN_B_CLOCK_DESIGN;
    public static final ClockDesign EASTERN_B_CLOCK_DESIGN_PAD_LANDSCAPE = EASTERN_B_CLOCK_DESIGN.landscape();

    public static final ClockDesign EASTERN_C_CLOCK_DESIGN = new ClockDesign(250, 850, 840);
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN_FOLD = EASTERN_C_CLOCK_DESIGN;
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN_FOLD_LANDSCAPE = EASTERN_C_CLOCK_DESIGN.landscape();
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN_PAD = EASTERN_C_CLOCK_DESIGN;
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN_PAD_LANDSCAPE = EASTERN_C_CLOCK_DESIGN.landscape();
    /**
     * A second layout for the same template: taller (750 units) and narrower (480) than the first
     * (600 tall, 840 wide).
     */
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN2 = new ClockDesign(250, 1000, 480);
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN2_FOLD = EASTERN_C_CLOCK_DESIGN2;
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN2_FOLD_LANDSCAPE = EASTERN_C_CLOCK_DESIGN2.landscape();
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN2_PAD = EASTERN_C_CLOCK_DESIGN2;
    public static final ClockDesign EASTERN_C_CLOCK_DESIGN2_PAD_LANDSCAPE = EASTERN_C_CLOCK_DESIGN2.landscape();

    public static final ClockDesign MAGAZINE_A_CLOCK_DESIGN = new ClockDesign(280, 600, 700);
    public static final ClockDesign MAGAZINE_A_CLOCK_DESIGN_FOLD = MAGAZINE_A_CLOCK_DESIGN;
    /**
     * Its own values, not a landscape() copy. It is moved 80 units up, with the same 320 height
     * and 700 width. The pad landscape constant below reuses this instance.
     */
    public static final ClockDesign MAGAZINE_A_CLOCK_DESIGN_FOLD_LANDSCAPE = new ClockDesign(200, 520, 700);
    public static final ClockDesign MAGAZINE_A_CLOCK_DESIGN_PAD = MAGAZINE_A_CLOCK_DESIGN;
    public static final ClockDesign MAGAZINE_A_CLOCK_DESIGN_PAD_LANDSCAPE = MAGAZINE_A_CLOCK_DESIGN_FOLD_LANDSCAPE;
    /**
     * Starts 20 units below the magazine A clock's bottom edge of 600.
     */
    public static final ClockDesign MAGAZINE_A_SCRIPT_DESIGN = new ClockDesign(620, 740, 700);

    public static final ClockDesign MAGAZINE_B_CLOCK_DESIGN = new ClockDesign(300, 700, DESIGN_WIDTH);
    public static final ClockDesign MAGAZINE_B_SCRIPT_DESIGN = new ClockDesign(720, 860, 800);
    /**
     * The same 140-unit height as the phone script, placed 40 units higher.
     */
    public static final ClockDesign MAGAZINE_B_SCRIPT_DESIGN_PAD = new ClockDesign(680, 820, 800);

    /**
     * Starts at the design top, like the status bar, and reaches 70 units lower.
     */
    public static final ClockDesign OVERSIZE_A_CAPSULE_DESIGN = new ClockDesign(0, 180, 420);
    public static final ClockDesign RHOMBUS_CLOCK_DESIGN = new ClockDesign(800, 1600, 800);
}
