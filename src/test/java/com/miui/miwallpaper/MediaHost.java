/*
 * Builds and serves real video files for Robolectric tests. writeVideo encodes an H.264 MP4 with
 * jcodec. register demuxes the file once into a Track and gives its duration, size and frame count
 * to the MediaPlayer and MediaMetadataRetriever shadows. The Extractor shadow demuxes the file
 * itself in setDataSource and then walks that Track sample by sample. A file must be written
 * before it is registered or opened, since both read it at that moment.
 */
package com.miui.miwallpaper;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The device's media framework as the host gives it to the app: real H.264 MP4 files, read with
 * jcodec for MediaPlayer, MediaMetadataRetriever (Robolectric's shadows, given each file's
 * duration, size and frame count) and MediaExtractor (a shadow with the file's samples, their
 * times and sync flags, since Robolectric's has no sample times or seeking).
 */
public final class MediaHost {
    /**
     * Used as the timescale of each written packet, so frame i gets pts i/30 s. It is also
     * reported as the frame rate of every extracted track, whatever the file holds.
     */
    private static final int FPS = 30;

    private MediaHost() {
    }

    /**
     * Writes a real H.264 MP4 of the given size at 30 fps, each frame a darker grey and a sync
     * frame, as the wallpapers that seek to any frame are encoded.
     */
    public static File writeVideo(File file, int width, int height, int frames) throws IOException {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        // The override encodes every frame as an IDR frame and marks it as a key frame. As a
        // result, each sample the Track reads back has its sync flag set, and seekTo can land on
        // any of them.
        SinkImpl sink = new SinkImpl(file.getPath(), Format.MOV, Codec.H264, null) {
            @Override
            protected VideoEncoder.EncodedFrame encodeVideo(Picture picture, ByteBuffer buffer) {
                return new VideoEncoder.EncodedFrame(encoder.encodeIDRFrame(picture, buffer), true);
            }
        };
        // init has to run before the first frame is output, and finish after the last one.
        sink.init();
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            // Only the luma plane is filled, and its value falls with i by integer division. For
            // example, frames = 4 gives 100, 50, 0 and -50, so each frame differs from the one
            // before.
            Arrays.fill(picture.getPlaneData(0), (byte) (100 - i * 200 / frames));
            // Packet i has pts i and timescale FPS, which the Track turns back into microseconds:
            // frame 3 reads as 3 * 1_000_000 / 30 = 100000 µs.
            sink.outputVideoFrame(new VideoFrameWithPacket(
                    Packet.createPacket(null, i, FPS, 1, i, Packet.FrameType.KEY, null),
                    new PixelStore.LoanerPicture(picture, 0)));
        }
        sink.finish();
        return file;
    }

    /** Makes a video file known to MediaPlayer and MediaMetadataRetriever, by path and by URI. */
    public static void register(File file) throws IOException {
        Track track = new Track(file);
        // Shadow lookups match the exact data source string, so the path and its file URI form are
        // registered separately. A player or retriever given either form finds the same values.
        for (String source : new String[]{file.getPath(), Uri.fromFile(file).toString()}) {
            DataSource dataSource = DataSource.toDataSource(source);
            ShadowMediaPlayer.addMediaInfo(dataSource,
                    new ShadowMediaPlayer.MediaInfo((int) (track.mDurationUs / 1000), 0));
            ShadowMediaMetadataRetriever.addMetadata(dataSource,
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "" + track.mDurationUs / 1000);
            ShadowMediaMetadataRetriever.addMetadata(dataSource,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + track.mSize.getWidth());
            ShadowMediaMetadataRetriever.addMetadata(dataSource,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + track.mSize.getHeight());
            ShadowMediaMetadataRetriever.addMetadata(dataSource,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "" + track.mTimesUs.size());
        }
    }

    /** The video track of an MP4 file: its samples with their times in µs and sync flags. */
    private static final class Track {
        /**
         * The three lists are filled together in decode order, so index i names the same sample in
         * each. The Extractor relies on that alignment.
         */
        final List<ByteBuffer> mSamples = new ArrayList<>();
        final List<Long> mTimesUs = new ArrayList<>();
        final List<Boolean> mSync = new ArrayList<>();
        final Size mSize;
        final long mDurationUs;

        Track(File file) throws IOException {
            try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
                DemuxerTrack track = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
                mSize = track.getMeta().getVideoCodecMeta().getSize();
                mDurationUs = (long) (track.getMeta().getTotalDuration() * 1_000_000);
                // nextFrame returns null after the last sample, which ends the loop. The try block
                // closes the channel once all samples are read.
                for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
                    mSamples.add(NIOUtils.clone(packet.getData()));
                    // Multiplying before dividing keeps the result whole microseconds, e.g. pts 1
                    // at timescale 30 gives 33333.
                    mTimesUs.add(packet.getPts() * 1_000_000 / packet.getTimescale());
                    mSync.add(packet.isKeyFrame());
                }
            }
        }
    }

    /** MediaExtractor over a real MP4 file's video track. */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        /**
         * Null until setDataSource and again after release. getTrackCount reports 0 then, while
         * the other methods need it set.
         */
        private Track mTrack;
        /**
         * Index of the current sample, from 0 up to the sample count, where the count means past
         * the end.
         */
        private int mIndex;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            mTrack = new Track(new File(path));
            mIndex = 0;
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
                throws IOException {
            // Only the URI's path is used, so only file URIs resolve; context and headers play no
            // part.
            setDataSource(uri.getPath());
        }

        @Implementation
        protected int getTrackCount() {
            return mTrack == null ? 0 : 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // The index is not checked, as there is only one track. Size and duration come from
            // the file.
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    mTrack.mSize.getWidth(), mTrack.mSize.getHeight());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            format.setLong(MediaFormat.KEY_DURATION, mTrack.mDurationUs);
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (mIndex >= mTrack.mSamples.size()) {
                return -1;
            }
            // Reading a duplicate leaves the stored sample untouched, so reading the same index
            // again yields the same bytes. Only advance moves on.
            ByteBuffer sample = mTrack.mSamples.get(mIndex).duplicate();
            buffer.position(offset);
            // The copy is cut to what fits after offset. A 5000-byte sample read into a 4096-byte
            // buffer at offset 0 returns 4096.
            int size = Math.min(sample.remaining(), buffer.remaining());
            sample.limit(sample.position() + size);
            buffer.put(sample);
            return size;
        }

        @Implementation
        protected long getSampleTime() {
            return mIndex < mTrack.mTimesUs.size() ? mTrack.mTimesUs.get(mIndex) : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return mIndex < mTrack.mSync.size() && mTrack.mSync.get(mIndex)
                    ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected boolean advance() {
            // The index is clamped at the sample count. Advancing past the end keeps returning
            // false and leaves getSampleTime at -1.
            mIndex = Math.min(mIndex + 1, mTrack.mSamples.size());
            return mIndex < mTrack.mSamples.size();
        }

        /** Seeks to the sync sample closest to timeUs, whatever the mode (the app asks for that). */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The current sample is the starting best match, and only a strictly closer sync
            // sample replaces it, so ties keep the earlier choice. With times 0, 33333 and 66666,
            // seeking 40000 from index 0 moves to index 1 (6667 away); index 2 (26666 away) does
            // not beat it.
            for (int i = 0; i < mTrack.mTimesUs.size(); i++) {
                if (mTrack.mSync.get(i) && Math.abs(mTrack.mTimesUs.get(i) - timeUs)
                        < Math.abs(mTrack.mTimesUs.get(mIndex) - timeUs)) {
                    mIndex = i;
                }
            }
        }

        @Implementation
        protected void release() {
            // After this, getTrackCount returns 0 and setDataSource must run again before any
            // read.
            mTrack = null;
        }
    }
}
