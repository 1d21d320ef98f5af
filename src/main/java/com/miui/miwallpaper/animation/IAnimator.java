/*
 * Small animator contract covering start, cancel, finish, running state and listener registration.
 * Every callback of the nested listener defaults to doing nothing, so implementers override only
 * those they need.
 */
package com.miui.miwallpaper.animation;

public interface IAnimator {

    void start();

    void cancel();

    boolean isRunning();

    void addListener(IAnimatorListener listener);

    void removeListener(IAnimatorListener listener);

    void finish();

    interface IAnimatorListener {
        default void onStart() {
        }

        default void onUpdate(Object value) {
        }

        default void onCancel() {
        }

        default void onEnd() {
        }
    }

}
