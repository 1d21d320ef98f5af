package com.miui.miwallpaper.opengl;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceControl;

import com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * Draws the wallpaper texture through mAnimator, the program of the wallpaper's effect. All GL
 * calls run on the engine's worker thread, which holds the EGL context.
 */
public class ImageWallpaperRenderer implements GLWallpaperRenderer {
    private static final String TAG = "ImageWallpaperRenderer";

    public final Rect mSurfaceSize = new Rect();
    /**
     * Made in the constructor, and asked again on each surface creation so a changed effect
     * takes a new program.
     */
    public AnimatorProgram mAnimator;
    protected final Context mContext;
    protected WallpaperTexture mTexture;
    protected ImageGLWallpaper mWallpaper;
    private Consumer<Bitmap> mOnBitmapUpdated;
    private SurfaceControl mSurfaceControl;

    public ImageWallpaperRenderer(Context context) {
        mContext = context;
        final WallpaperManager wpm = context.getSystemService(WallpaperManager.class);
        if (wpm == null) {
            Log.w(TAG, "WallpaperManager not available");
        }
        mTexture = getWallpaperTexture(wpm);
        mAnimator = getAnimatorProgram(context);
    }

    protected WallpaperTexture getWallpaperTexture(WallpaperManager wallpaperManager) {
        return new WallpaperTexture(wallpaperManager);
    }

    protected ImageGLWallpaper getImageWallpaper(ImageGLProgram program) {
        return new ImageGLWallpaper(program);
    }

    /**
     * The plain program unless one exists already.
     */
    public AnimatorProgram getAnimatorProgram(Context context) {
        return mAnimator != null ? mAnimator : new AnimatorProgram(new AnimImageGLProgram(context));
    }

    /**
     * Called with each bitmap the texture is loaded from.
     */
    public void setOnBitmapChanged(Consumer<Bitmap> consumer) {
        mOnBitmapUpdated = consumer;
    }

    @Override
    public void onSurfaceCreated() {
        mAnimator = getAnimatorProgram(mContext);
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        mAnimator.useGLProgram();
        mWallpaper = getImageWallpaper(mAnimator.mProgram);
        mWallpaper.setup();
        mTexture.use(bitmap -> {
            if (bitmap == null) {
                Log.w(TAG, "reload texture failed!");
                return;
            }
            if (mOnBitmapUpdated != null) {
                mOnBitmapUpdated.accept(bitmap);
            }
            mAnimator.setup(bitmap, new TextureConfig(mAnimator.getGlassId(), true));
            mAnimator.onSurfaceCreated(bitmap);
        });
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        setGLViewport();
        mAnimator.onDrawFrame();
    }

    protected void setGLViewport() {
        GLES20.glViewport(0, 0, mSurfaceSize.width(), mSurfaceSize.height());
    }

    /**
     * The surface takes the bitmap's size.
     */
    @Override
    public Size reportSurfaceSize() {
        mTexture.use(null);
        mSurfaceSize.set(mTexture.getTextureDimensions());
        return new Size(mSurfaceSize.width(), mSurfaceSize.height());
    }

    public Size sizeWhenUseScrollScreen(boolean scrollWithScreen) {
        return reportSurfaceSize();
    }

    public void destroyGLResource() {
        mAnimator.disposeTexture();
    }

    @Override
    public void finish() {
        destroyGLResource();
    }

    @Override
    public void setSurfaceControl(SurfaceControl control) {
        mSurfaceControl = control;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter out, String[] args) {
        out.println(prefix + TAG + ": mSurfaceSize=" + mSurfaceSize + ", texture="
                + mTexture.getTextureDimensions() + ", animator=" + mAnimator
                + ", surfaceControl=" + mSurfaceControl);
        if (mWallpaper != null) {
            mWallpaper.dump(prefix, fd, out, args);
        }
    }

    /**
     * The wallpaper bitmap and its size. The bitmap is fetched on each use, so a changed
     * wallpaper is picked up; updateMatrix runs when it changes.
     */
    public static class WallpaperTexture {
        private final WallpaperManager mWallpaperManager;
        private final Rect mDimensions = new Rect();
        private Bitmap mBitmap;

        protected WallpaperTexture(WallpaperManager wallpaperManager) {
            mWallpaperManager = wallpaperManager;
        }

        /**
         * Loads the current bitmap and hands it to the consumer, which may be null. A missing
         * bitmap keeps the last dimensions.
         */
        public void use(Consumer<Bitmap> consumer) {
            final Bitmap bitmap;
            synchronized (this) {
                bitmap = getWallpaperBitmap();
                if (bitmap != mBitmap) {
                    mBitmap = bitmap;
                    if (bitmap != null) {
                        mDimensions.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        updateMatrix();
                    } else {
                        Log.w(TAG, "Can't get bitmap");
                    }
                }
            }
            if (consumer != null) {
                consumer.accept(bitmap);
            }
        }

        public Rect getTextureDimensions() {
            return mDimensions;
        }

        protected Bitmap getWallpaperBitmap() {
            return mWallpaperManager != null ? mWallpaperManager.getBitmap() : null;
        }

        /**
         * Runs when the texture's dimensions change; renderers refit their matrix here.
         */
        protected void updateMatrix() {
        }
    }
}
