/*
 * Builds animation presets for the glass effect. A glass id picks one of five inner subclasses.
 * Each subclass constructor fills in five AnimConfig timing objects and eight AnimState targets,
 * and all of them animate the same two keys, "uNormalOffsetX" and "progress". The offset targets
 * are the base offset from MoruGlassParam.getValueByIndex(n).offsetX for that preset's own index,
 * plus a fixed per-preset step (or a fixed 0.2 for hide). Every phase (screen on, show, hide,
 * fast, next) has its own config and end state, and screen on, show and fast also have a start
 * state. getNextState builds a further target from a caller-supplied offset instead of the stored
 * base.
 */
package com.miui.miwallpaper.opengl.moru;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.utils.EaseManager;

/**
 * Holds no state of its own. The preset classes below are non-static inner classes, so they can
 * only be created through an instance of this class, as the factory method does.
 */
public class MoruGlassFolmeParam {
    /**
     * 获取对应的疾光参数
     */
    public MoruGlassFolme getMoruGlassFolmeParamByGlassId(int glassId){
        // Ids 1 to 4 map to one preset each, and every other id, including 0 and negatives, falls
        // to PINSTRIPE. The preset's MoruGlassParam index therefore equals the id for 1 to 4 and
        // is 0 otherwise. Example: id 3 yields THIN_LINE built from getValueByIndex(3), and id 7
        // yields PINSTRIPE built from index 0. Each call builds a new preset with new configs and
        // states, and each construction queries MoruGlassParam seven times.
        switch (glassId) {
            case 1:
                return new THICK_STRIPE();
            case 2:
                return new PRISM();
            case 3:
                return new THIN_LINE();
            case 4:
                return new CORRUGATION();
            default:
                return new PINSTRIPE();
        }
    }

    /**
     * Base type for the presets. Every field is public and is filled only by the subclass
     * constructors, so a preset is fully populated as soon as it exists. Hide and next have an end
     * state but no start state.
     */
    public abstract class MoruGlassFolme {
        public AnimConfig lightScreenConfig; // 点亮屏幕
        public AnimConfig showConfig;
        public AnimConfig hideConfig;
        public AnimConfig nextConfig;
        public AnimConfig fastConfig; // 疾光时
        public AnimState animScreenOnStartState;
        public AnimState animShowStartState;
        public AnimState animFastStartState;
        public AnimState animShowEndState;
        public AnimState animHideEndState;
        public AnimState animFastEndState;
        public AnimState animScreenOnEndState;
        public AnimState animNextEndState;
        /**
         * Returns a target one preset-specific step past pOffsetX, with progress 1. It is
         * package-private, so only code in this package can call it. Its base is the caller's
         * offset rather than the base offset stored at construction, so the result can differ from
         * animNextEndState.
         */
        abstract AnimState getNextState(float pOffsetX);
    }

     /**
      * Fallback preset for every id outside 1 to 4. It reads MoruGlassParam index 0 and uses a
      * step of 0.4.
      */
     public class PINSTRIPE extends MoruGlassFolme{
         /**
          * Each getValueByIndex(0).offsetX read happens here, once per state, so the states keep
          * the base offset as it was when the preset was built.
          */
         PINSTRIPE(){
             lightScreenConfig = new AnimConfig();
             // The five configs below are the same in every preset apart from PRISM's screen-on
             // offset parameter, so a timing change meant for every glass has to be repeated in
             // all five constructors.
             lightScreenConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 2), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);
             showConfig = new AnimConfig();
             // Only the show phase passes a non-empty float array (0.4f) for progress; every other
             // config passes an empty array.
             showConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.65), new float[]{0.4f});
             hideConfig = new AnimConfig();
             // Hide uses 0.95 as its second parameter where the other phases use 1, in every
             // preset.
             hideConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 0.95, 0.43), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 0.95, 0.23), new float[0]);
             nextConfig = new AnimConfig();
             nextConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 1), new float[0]);
             fastConfig = new AnimConfig();
             fastConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1.4), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);

             // Screen on starts at a fixed offset left of the base (-0.6 here) and ends at the
             // base offset, with progress 1 at both ends, so only the offset moves in this phase.
             animScreenOnStartState = new AnimState()
                     .add("uNormalOffsetX", -0.6f)
                     .add("progress", 1.0f);
             animScreenOnEndState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 1.0f);
             // Show starts at the base offset with progress 0 and ends one step further with
             // progress 1. For a base of b, the end offset is b + 0.4.
             animShowStartState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 0.0f);
             animShowEndState = new AnimState()
                     .add("uNormalOffsetX", 0.4f + MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 1.0f);
             // Hide ends only 0.2 past the base, short of the show end at base + 0.4, and takes
             // progress back to 0. The hide step is 0.2 in every preset, while the show step
             // varies.
             animHideEndState = new AnimState()
                     .add("uNormalOffsetX", 0.2f + MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 0.0f);
             // The fast and next targets reuse the show end, base + 0.4, and hold progress at 1
             // throughout, so they move only the offset.
             animFastStartState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 1.0f);
             animFastEndState = new AnimState()
                     .add("uNormalOffsetX", 0.4f + MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 1.0f);
             animNextEndState = new AnimState()
                     .add("uNormalOffsetX", 0.4f + MoruGlassParam.getValueByIndex(0).offsetX)
                     .add("progress", 1.0f);
         }

         @Override
         AnimState getNextState(float pOffsetX) {
             // Example: pOffsetX 0.1 gives uNormalOffsetX 0.5 and progress 1. The 0.4 matches the
             // step in animShowEndState, animFastEndState and animNextEndState, so changing one
             // without the others makes this target disagree with them.
             return new AnimState().add("uNormalOffsetX", 0.4f + pOffsetX)
                     .add("progress", 1.0f);
         }
     }


     /**
      * Preset for id 1. It reads MoruGlassParam index 1, uses a step of 0.335, and starts screen
      * on at -0.67.
      */
     public class THICK_STRIPE extends MoruGlassFolme{
         THICK_STRIPE(){
             lightScreenConfig = new AnimConfig();
             lightScreenConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 2), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);
             showConfig = new AnimConfig();
             showConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.65), new float[]{0.4f});
             hideConfig = new AnimConfig();
             hideConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 0.95, 0.43), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 0.95, 0.23), new float[0]);
             nextConfig = new AnimConfig();
             nextConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 1), new float[0]);
             fastConfig = new AnimConfig();
             fastConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1.4), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);

             animScreenOnStartState = new AnimState()
                     .add("uNormalOffsetX", -0.67f)
                     .add("progress", 1.0f);
             animScreenOnEndState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 1.0f);
             animShowStartState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 0.0f);
             // 0.335 is this preset's step; it must stay equal to the one in getNextState below.
             animShowEndState = new AnimState()
                     .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 1.0f);
             animHideEndState = new AnimState()
                     .add("uNormalOffsetX", 0.2f + MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 0.0f);
             animFastStartState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 1.0f);
             animFastEndState = new AnimState()
                     .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 1.0f);
             animNextEndState = new AnimState()
                     .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(1).offsetX)
                     .add("progress", 1.0f);
         }

         @Override
         AnimState getNextState(float pOffsetX) {
             // Example: pOffsetX 0.2 gives uNormalOffsetX 0.535 and progress 1.
             return new AnimState().add("uNormalOffsetX", 0.335f + pOffsetX)
                     .add("progress", 1.0f);
         }
     }

     /**
      * Preset for id 2. It reads MoruGlassParam index 2, uses a step of 0.5, and starts screen on
      * at -0.5.
      */
     public class PRISM extends MoruGlassFolme{
         PRISM(){
             lightScreenConfig = new AnimConfig();
             // 1.6 here, against the 2 that the other four presets use.
             lightScreenConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1.6), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);
             showConfig = new AnimConfig();
             showConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.65), new float[]{0.4f});
             hideConfig = new AnimConfig();
             hideConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 0.95, 0.43), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 0.95, 0.23), new float[0]);
             nextConfig = new AnimConfig();
             nextConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 1), new float[0]);
             fastConfig = new AnimConfig();
             fastConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1.4), new float[0])
                     .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);

             animScreenOnStartState = new AnimState()
                     .add("uNormalOffsetX", -0.5f)
                     .add("progress", 1.0f);
             animScreenOnEndState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 1.0f);
             animShowStartState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 0.0f);
             // Show end, fast end, next end and getNextState all add this preset's step of 0.5.
             animShowEndState = new AnimState()
                     .add("uNormalOffsetX", 0.5f + MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 1.0f);
             animHideEndState = new AnimState()
                     .add("uNormalOffsetX", 0.2f + MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 0.0f);
             animFastStartState = new AnimState()
                     .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 1.0f);
             animFastEndState = new AnimState()
                     .add("uNormalOffsetX", 0.5f + MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 1.0f);
             animNextEndState = new AnimState()
                     .add("uNormalOffsetX", 0.5 + MoruGlassParam.getValueByIndex(2).offsetX)
                     .add("progress", 1.0f);
         }

         @Override
         AnimState getNextState(float pOffsetX) {
             // Example: pOffsetX 0 gives uNormalOffsetX 0.5 and progress 1.
             return new AnimState().add("uNormalOffsetX", 0.5f + pOffsetX)
                     .add("progress", 1.0f);
         }
     }

    //Thin line
    public class THIN_LINE extends MoruGlassFolme{
        /**
         * Preset for id 3. It has the same configs and step (0.335) as THICK_STRIPE, but reads
         * MoruGlassParam index 3 and starts screen on at -0.6.
         */
        THIN_LINE(){
            lightScreenConfig = new AnimConfig();
            lightScreenConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 2), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);
            showConfig = new AnimConfig();
            showConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.65), new float[]{0.4f});
            hideConfig = new AnimConfig();
            hideConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 0.95, 0.43), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 0.95, 0.23), new float[0]);
            nextConfig = new AnimConfig();
            nextConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 1), new float[0]);
            fastConfig = new AnimConfig();
            fastConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1.4), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);

            animScreenOnStartState = new AnimState()
                    .add("uNormalOffsetX", -0.6f)
                    .add("progress", 1.0f);
            animScreenOnEndState = new AnimState()
                    .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 1.0f);
            animShowStartState = new AnimState()
                    .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 0.0f);
            animShowEndState = new AnimState()
                    .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 1.0f);
            animHideEndState = new AnimState()
                    .add("uNormalOffsetX", 0.2f + MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 0.0f);
            animFastStartState = new AnimState()
                    .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 1.0f);
            animFastEndState = new AnimState()
                    .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 1.0f);
            animNextEndState = new AnimState()
                    .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(3).offsetX)
                    .add("progress", 1.0f);
        }

        @Override
        AnimState getNextState(float pOffsetX) {
            return new AnimState().add("uNormalOffsetX", 0.335f + pOffsetX)
                    .add("progress", 1.0f);
        }
    }

    //CORRUGATION
    public class CORRUGATION extends MoruGlassFolme{
        /**
         * Preset for id 4. Its numbers are identical to THIN_LINE's, apart from reading
         * MoruGlassParam index 4.
         */
        CORRUGATION(){
            lightScreenConfig = new AnimConfig();
            lightScreenConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 2), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);
            showConfig = new AnimConfig();
            showConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.65), new float[]{0.4f});
            hideConfig = new AnimConfig();
            hideConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 0.95, 0.43), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 0.95, 0.23), new float[0]);
            nextConfig = new AnimConfig();
            nextConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 1), new float[0]);
            fastConfig = new AnimConfig();
            fastConfig.setSpecial("uNormalOffsetX", EaseManager.getStyle(-2, 1, 1.4), new float[0])
                    .setSpecial("progress", EaseManager.getStyle(-2, 1, 0.35), new float[0]);

            animScreenOnStartState = new AnimState()
                    .add("uNormalOffsetX", -0.6f)
                    .add("progress", 1.0f);
            animScreenOnEndState = new AnimState()
                    .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 1.0f);
            animShowStartState = new AnimState()
                    .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 0.0f);
            animShowEndState = new AnimState()
                    .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 1.0f);
            animHideEndState = new AnimState()
                    .add("uNormalOffsetX", 0.2f + MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 0.0f);
            animFastStartState = new AnimState()
                    .add("uNormalOffsetX", MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 1.0f);
            animFastEndState = new AnimState()
                    .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 1.0f);
            animNextEndState = new AnimState()
                    .add("uNormalOffsetX", 0.335f + MoruGlassParam.getValueByIndex(4).offsetX)
                    .add("progress", 1.0f);
        }

        @Override
        AnimState getNextState(float pOffsetX) {
            // Example: pOffsetX -0.1 gives uNormalOffsetX 0.235 and progress 1.
            return new AnimState().add("uNormalOffsetX", 0.335f + pOffsetX)
                    .add("progress", 1.0f);
        }
    }
}
