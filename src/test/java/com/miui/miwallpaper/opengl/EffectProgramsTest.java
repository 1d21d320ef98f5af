/*
 * For each row of an effect table, sets slot 1's effect_id through the manager binder and checks
 * the simple class name of the renderer animator's program. It then runs screen-off, lock,
 * screen-on and unlock, and requires that the raw shader names of the programs that drew include
 * the row's list. RecordingGLES20 replaces GLES20 and records sources per program, looked-up
 * names, draws and float uniforms. A location is the name's hash masked to 16 bits, or -1 when no
 * attached source declares the name. After the loop, every recorded program is checked both ways,
 * and uncaught throws from any thread must be none.
 */
package com.miui.miwallpaper.opengl;

import android.Manifest;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.opengl.wave.WaveAnimGLProgram;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;
import com.miui.miwallpaper.wallpaperservice.ImageWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A home JPEG and, through the binder, each effect id: the home engine builds the program of the
 * effect, links the shaders its Java names from the raw resources, and draws them through effect
 * change, screen off, screen on and unlock without a throw. The host's GL is inert, so a recording
 * GL stands in for the driver's linker: a name a shader does not declare has no location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EffectProgramsTest.RecordingGLES20.class)
public class EffectProgramsTest {
    /** Looked up for every program; a pass shader leaves out those it does not use. */
    private static final Set<String> BASE_NAMES = new HashSet<>(Arrays.asList("uTexture",
            "uReveal", "uDarken", "uDarkMode", "uMVPMatrix", "uScaleOffset", "uScaleCenter",
            "uResolution", "uIsNeedReverse"));
    /**
     * These are raw resource field names of the blur passes, matched against the values that
     * rawShaders() produces.
     */
    private static final List<String> BLUR = Arrays.asList("clip", "down", "blur", "up");
    private static final List<String> PLAIN = List.of("image_wallpaper_fragment_shader");

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void eachEffectBuildsLinksAndDrawsItsProgram() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // The default handler is replaced for the whole JVM, so throws on threads without their
        // own handler are collected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        AppHost.applyWallpaper(1, "image", AppHost.jpeg(1080, 2400, Color.rgb(40, 120, 200)),
                new Bundle());
        AppHost.settle(500);
        IMiuiWallpaperManagerService manager =
                AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        WallpaperService service = Robolectric.buildService(ImageWallpaper.class).create().get();
        Object engine = AppHost.field(AppHost.showEngine(service, 1), "mEngineService");
        // Maps trimmed shader text to its resource name, so a source passed to glShaderSource can
        // be named by its text.
        Map<String, String> shaderNames = rawShaders();
        // The depth blur (50000) reads the home depth mask, one byte a pixel.
        Files.write(Paths.get(MiuiWallpaperPathUtils.getDepthBlurWallpaperPath(1, true)),
                new byte[1080 * 2400]);

        // Each row holds the effect id, the expected program class name, and the raw shader names
        // that must draw. Ids 30001, 90003 and 0 all expect the plain AnimImageGLProgram.
        Object[][] effects = {
                {10000, "MoruGlassAnimGLProgram", List.of("moru_glass")},
                {30000, "BlurGlassAnimGLProgram", BLUR},
                {50000, "GradualDepthBlurShaderProgram", PLAIN},
                {60000, "GeometryAnimGLProgram", List.of("sphere_and_round_geo")},
                {70000, "WaveAnimGLProgram", List.of("wave_noise", "wave_frag", "wave_final_fs")},
                {70001, "RippleAnimGLProgram", List.of("ripple")},
                {80000, "RainAnimGLProgram", PLAIN},
                {90000, "Gradient2DAnimGLProgram", concat(BLUR, "gradient2d")},
                {90001, "Gradient3DAnimGLProgram", concat(BLUR, "gradient2d", "gradient3d")},
                {90002, "Gradient3D2AnimGLProgram", PLAIN},
                {30001, "AnimImageGLProgram", PLAIN},
                {90003, "AnimImageGLProgram", PLAIN},
                {0, "AnimImageGLProgram", PLAIN},
        };
        for (Object[] effect : effects) {
            // Only DRAWN is cleared per effect; PROGRAMS and LOOKED_UP keep growing, so the final
            // checks cover the programs of every effect.
            RecordingGLES20.DRAWN.clear();
            Bundle info = new Bundle();
            info.putInt("effect_id", (Integer) effect[0]);
            manager.changeMiuiWallpaperInfo(1, info);
            AppHost.settle(300);
            // The renderer is read from the engine after each effect change.
            Object animator = AppHost.field(AppHost.field(engine, "mRenderer"), "mAnimator");
            Object effectProgram = AppHost.field(animator, "mProgram");
            assertEquals("effect " + effect[0], effect[1], effectProgram.getClass().getSimpleName());
            // The wave's IOR is set to 0.5 and a refresh is requested, so a frame draws with that
            // value before the uniform check below.
            if (effectProgram instanceof WaveAnimGLProgram) {
                ((WaveAnimGLProgram) effectProgram).animateWaveIOR(0.5f);
                ((AnimImageWallpaperRenderer.CallBack) AppHost.field(animator, "mCallback"))
                        .onRefresh(true);
            }

            manager.showWallpaperScreenOnAnim(false);
            manager.updateKeyguardWallpaperStateAnim(true, false, 0, null);
            AppHost.settle(150);
            manager.showWallpaperScreenOnAnim(true);
            AppHost.settle(300);
            manager.updateKeyguardWallpaperStateAnim(false, true, 0, null);
            // The same order as a real lock cycle: screen off, lock, screen on, unlock, each with
            // time to settle.
            AppHost.settle(800);

            Set<String> drawn = new HashSet<>();
            for (int program : RecordingGLES20.DRAWN) {
                for (String source : RecordingGLES20.PROGRAMS.get(program)) {
                    // Sources are trimmed the same way as the keys of rawShaders(); a source with
                    // no raw resource maps to null.
                    drawn.add(shaderNames.get(source.trim()));
                }
            }
            assertTrue("effect " + effect[0] + " drew " + drawn,
                    drawn.containsAll((List<?>) effect[2]));
            if (effectProgram instanceof WaveAnimGLProgram) {
                // the refract pass draws with the IOR the wave is animated to
                int location = "uInnerProgress".hashCode() & 0xffff;
                // UNIFORMS is keyed by location only, so this reads the last value any program
                // wrote there.
                assertEquals(0.5f, RecordingGLES20.UNIFORMS.get(location), 0f);
            }
        }
        assertEquals(List.of(), thrown);

        for (Map.Entry<Integer, List<String>> program : RecordingGLES20.PROGRAMS.entrySet()) {
            List<String> sources = program.getValue();
            // The first two attached sources are joined into a label for failure messages.
            String names = shaderNames.get(sources.get(0).trim()) + "+"
                    + shaderNames.get(sources.get(1).trim());
            Set<String> lookedUp = RecordingGLES20.LOOKED_UP.get(program.getKey());
            for (String source : sources) {
                assertFalse("empty shader in " + names, source.isBlank());
                for (String uniform : RecordingGLES20.declared(source, "uniform")) {
                    // Every uniform a shader declares must have been looked up by Java, or nothing
                    // ever sets it.
                    assertTrue(names + " declares " + uniform + " that no Java sets",
                            lookedUp.contains(uniform));
                }
            }
            for (String name : lookedUp) {
                // Every name Java asks for must be declared by one of the program's shaders or be
                // in BASE_NAMES.
                assertTrue(names + " lacks " + name, BASE_NAMES.contains(name)
                        || RecordingGLES20.isDeclared(sources, name));
            }
        }
    }

    private static List<String> concat(List<String> list, String... more) {
        List<String> all = new ArrayList<>(list);
        all.addAll(Arrays.asList(more));
        return all;
    }

    /** The text of each raw shader of the app, by name. */
    private static Map<String, String> rawShaders() throws Exception {
        Map<String, String> names = new HashMap<>();
        // Each public static field of the raw class holds a resource id, which getInt(null) reads.
        for (Field field : com.miui.wallpaperglassshader.jar.R.raw.class.getFields()) {
            try (InputStream in = AppHost.app().getResources().openRawResource(field.getInt(null))) {
                // Text is the key, so two raw files with identical trimmed text keep only the last
                // name.
                names.put(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), field.getName());
            }
        }
        return names;
    }

    /**
     * The driver side of linking, recorded: shader sources by program, the names the Java looks
     * up (declared ones get a location, others -1), and the programs that draw.
     */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * glShaderSource fills this per shader id, and glAttachShader copies the text into the
         * program's list at attach time, so the source must be set before the shader is attached.
         */
        static final Map<Integer, String> SOURCES = new ConcurrentHashMap<>();
        public static final Map<Integer, List<String>> PROGRAMS = new ConcurrentHashMap<>();
        static final Map<Integer, Set<String>> LOOKED_UP = new ConcurrentHashMap<>();
        public static final Set<Integer> DRAWN = ConcurrentHashMap.newKeySet();
        static final Map<Integer, Float> UNIFORMS = new ConcurrentHashMap<>();
        /**
         * Per thread and starting at 0; a draw while CURRENT is 0 is not recorded.
         */
        private static final ThreadLocal<Integer> CURRENT = ThreadLocal.withInitial(() -> 0);

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            SOURCES.put(shader, source);
        }

        @Implementation
        protected static void glAttachShader(int program, int shader) {
            PROGRAMS.computeIfAbsent(program, p -> new CopyOnWriteArrayList<>())
                    .add(SOURCES.get(shader));
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Uniforms and attributes share one lookup, since isDeclared matches both the uniform
            // and the in keyword.
            return locate(program, name);
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            return locate(program, name);
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            UNIFORMS.put(location, x);
        }

        @Implementation
        protected static void glUseProgram(int program) {
            CURRENT.set(program);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Only the program last used on this thread is recorded, once however many times it
            // draws.
            if (CURRENT.get() != 0) {
                DRAWN.add(CURRENT.get());
            }
        }

        private static int locate(int program, String name) {
            // The name is recorded even when -1 is returned, so LOOKED_UP holds every name the
            // Java asked for.
            LOOKED_UP.computeIfAbsent(program, p -> ConcurrentHashMap.newKeySet()).add(name);
            List<String> sources = PROGRAMS.get(program);
            // A program with no attached shaders yet has no sources, so every name gets -1.
            return sources != null && isDeclared(sources, name) ? name.hashCode() & 0xffff : -1;
        }

        static boolean isDeclared(List<String> sources, String name) {
            for (String source : sources) {
                if (declared(source, "uniform").contains(name) || declared(source, "in").contains(name)) {
                    return true;
                }
            }
            return false;
        }

        /** Names declared with the keyword (uniform, or in for attributes and varyings). */
        static Set<String> declared(String source, String keyword) {
            Set<String> names = new HashSet<>();
            // Line comments are stripped first. Each line may start with a layout(...) prefix,
            // followed by the keyword, an optional qualifier word and a type, and the next word is
            // captured as the name. For "uniform float uMixFactor;" the optional qualifier is
            // skipped on backtracking, and uMixFactor is captured.
            java.util.regex.Matcher m = Pattern.compile("(?m)^\\s*(?:layout\\([^)]*\\)\\s*)?"
                    + keyword + "\\s+(?:\\w+\\s+)?\\w+\\s+(\\w+)").matcher(source.replaceAll("//.*", ""));
            while (m.find()) {
                names.add(m.group(1));
            }
            return names;
        }
    }
}
