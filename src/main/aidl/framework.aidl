parcelable android.app.WallpaperColors;
parcelable android.content.ComponentName;
parcelable android.graphics.Bitmap;
parcelable android.os.Bundle;
parcelable android.os.ParcelFileDescriptor;
parcelable android.view.Surface;
parcelable android.view.SurfaceControl;
parcelable android.widget.RemoteViews;
