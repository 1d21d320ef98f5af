package com.miui.miwallpaper.opengl.moru;

import com.miui.wallpaperglassshader.jar.R;

/**
 * Parameters of each Moru glass style, by glass (shader) id. The image program and the video
 * player read them; ASP is written at run time with the aspect ratio of the drawn content.
 */
public enum MoruGlassParam {
    PINSTRIPE(0, 0.020f, 0.10f, 1.04f, 1.04f, 0.40f, 0.20f, 1.30f, 0.30f, 0.25f, 0.125f, 20,
            R.drawable.moru_normal_pinstripe, R.drawable.moru_light_shadow_pinstripe),
    THICK_STRIPE(1, 0.035f, 0.12f, 1.06f, 1.06f, 0.60f, 0.30f, 1.40f, 0.35f, 0.30f, 0.25f, 24,
            R.drawable.moru_normal_thick_stripe, R.drawable.moru_light_shadow_thick_stripe),
    PRISM(2, 0.050f, 0.08f, 1.08f, 1.08f, 0.80f, 0.40f, 1.50f, 0.40f, 0.20f, 0.5f, 28,
            R.drawable.moru_normal_prism, R.drawable.moru_light_shadow_prism),
    THIN_LINE(3, 0.015f, 0.10f, 1.03f, 1.03f, 0.30f, 0.15f, 1.25f, 0.25f, 0.20f, 0.1f, 16,
            R.drawable.moru_normal_thin_line, R.drawable.moru_light_shadow_thin_line),
    CORRUGATION(4, 0.030f, 0.12f, 1.05f, 1.05f, 0.50f, 0.25f, 1.35f, 0.30f, 0.30f, 0.2f, 24,
            R.drawable.moru_normal_corrugation, R.drawable.moru_light_shadow_corrugation);

    public int index;
    /** Strength of the refraction offset, in texture coordinates. */
    public float displacement;
    public float darkness;
    /** Zoom of the wallpaper behind the glass, per axis. */
    public float scaleX;
    public float scaleY;
    public float thickness;
    public float distance;
    /** Width / height of the drawn content. */
    public float ASP = 1080f / 2400f;
    public float IOR;
    public float lightness;
    public float shadowness;
    /** Start offset of the normal map, in normal-map widths. */
    public float offsetX = 0f;
    /** Width of one normal-map tile as a share of the screen width. */
    public float uNormalScaleX;
    public int blurRadius;
    public int normalTex;
    public int depthLightShadowTex;

    MoruGlassParam(int index, float displacement, float darkness, float scaleX, float scaleY,
            float thickness, float distance, float IOR, float lightness, float shadowness,
            float uNormalScaleX, int blurRadius, int normalTex, int depthLightShadowTex) {
        this.index = index;
        this.displacement = displacement;
        this.darkness = darkness;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.thickness = thickness;
        this.distance = distance;
        this.IOR = IOR;
        this.lightness = lightness;
        this.shadowness = shadowness;
        this.uNormalScaleX = uNormalScaleX;
        this.blurRadius = blurRadius;
        this.normalTex = normalTex;
        this.depthLightShadowTex = depthLightShadowTex;
    }

    /**
     * Any index without a style falls back to PINSTRIPE.
     */
    public static MoruGlassParam getValueByIndex(int index) {
        for (MoruGlassParam param : values()) {
            if (param.index == index) {
                return param;
            }
        }
        return PINSTRIPE;
    }
}
