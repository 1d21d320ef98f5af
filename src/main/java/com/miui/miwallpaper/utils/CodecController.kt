/*
 * Tracks which codec configurations the wallpaper is waiting to start, and keeps one
 * codec-resource listener registered with the vendor video service while any of them is pending.
 * Callers register a callback keyed by width, height, frame rate and MIME type. The first
 * registration registers the binder listener, and removing the last callback unregisters it. When
 * the service reports that this client was recycled, a counter rises, which hasRecycled and
 * decrementRecycled expose. When the service reports a release, each pending configuration is
 * checked with canStartVideoCodec, and its callbacks run if a hardware codec can start.
 */
package com.miui.miwallpaper.utils

import android.os.IBinder
import android.os.Process
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import vendor.xiaomi.hardware.videoservice.IVideoService
import vendor.xiaomi.hardware.videoservice.Parcel
import vendor.xiaomi.hardware.videoservice.resourcemanager.IVideoServiceCodecResourceListener

object CodecController {
    /**
     * Resolved lazily by getVideoService and stays null until a lookup succeeds, so a failed
     * lookup is tried again on the next call.
     */
    private var mVideoService: IVideoService? = null
    /**
     * A listener sits under at most one key, because registerCodecListener removes it first;
     * whether this map is empty decides when the service listener is registered or unregistered.
     */
    private val mCodecListenerMap = ConcurrentHashMap<CodecInfo, CopyOnWriteArrayList<() -> Unit>>()
    /**
     * Set only after the matching binder call returns without throwing.
     */
    @Volatile
    private var isRegistered = false
    // Client description sent to the video service; the codec fields are filled in by CodecInfo.fillField
    private val mClientInfos: Array<Parcel> = arrayOf(
        arrayOf("clientPid", Process.myPid(), "", false),
        arrayOf("clientUid", Process.myUid(), "", false),
        arrayOf("clientName", 0, "com.miui.miwallpaper", false),
        arrayOf("width", 0, "", false),
        arrayOf("height", 0, "", false),
        arrayOf("frameRate", 0, "", false),
        arrayOf("mimeType", 0, "", false),
        arrayOf("priority", 0, "", false),
        arrayOf("isEncoder", 0, "", false),
        arrayOf("isImage", 0, "", false),
        arrayOf("isSecure", 0, "", false),
        arrayOf("allIntra", 0, "", false),
        arrayOf("isHQ", 0, "", false)
    ).map { (k, i, s, b) ->
        Parcel().apply {
            // Rows are destructured by position as key, int, string and boolean; a row with the
            // wrong types throws ClassCastException when the object is first initialised.
            key = k as String
            valueInt = i as Int
            valueString = s as String
            valueBoolean = b as Boolean
        }
    }.toTypedArray()

    /**
     * Recycle events for this client that have not yet been acknowledged; onClientRecycled raises
     * it and decrementRecycled lowers or resets it.
     */
    private val mRecycledCnt = AtomicInteger(0)

    private fun getVideoService(): IVideoService? {
        // Looks up the service through the hidden ServiceManager.getService by reflection; any
        // failure, including a null binder failing the non-null cast, is logged and yields null.
        return mVideoService ?: runCatching {
            val videoService: IBinder =
                Class.forName("android.os.ServiceManager").getMethod(
                    "getService",
                    String::class.java
                ).invoke(
                    null,
                    "vendor.xiaomi.hardware.videoservice.IVideoService/default"
                ) as IBinder
            mVideoService = IVideoService.Stub.asInterface(videoService)
            mVideoService
        }.onFailure {
            Log.e(TAG, "getVideoService error", it)
        }.getOrNull()
    }

    fun registerCodecListener(
        width: Int,
        height: Int,
        frameRate: Int,
        mime: String,
        listener: () -> Unit
    ) {
        // Checked before the add, so the service listener is registered only on the step from no
        // callbacks to one.
        if (mCodecListenerMap.isEmpty()) registerListener()
        val key = CodecInfo(width, height, frameRate, mime)
        // Removing first moves a listener that is registered again with new dimensions, rather
        // than keeping it under both keys.
        removeCodecListener(listener)
        mCodecListenerMap.getOrPut(key) { CopyOnWriteArrayList<() -> Unit>() }
            .apply { add(listener) }
    }

    fun unregisterCodecListener(listener: () -> Unit) {
        removeCodecListener(listener)
        // Runs after the removal, so the service listener is dropped once no callback remains.
        if (mCodecListenerMap.isEmpty()) unregisterListener()
    }

    private fun unregisterListener() {
        logI("unregisterListener: ${isRegistered}")
        if (!isRegistered) return
        val videoService = getVideoService() ?: return
        runCatching {
            videoService.unRegisterCodecResourceListener(mClientInfos)
            isRegistered = false
        }.onFailure {
            Log.e(TAG, "unRegisterCodecResourceListener error", it)
        }
    }

    private fun registerListener() {
        logI("registerListener: ${isRegistered}")
        if (isRegistered) return
        val videoService = getVideoService() ?: return
        runCatching {
            videoService.registerCodecResourceListener(
                mClientInfos,
                intArrayOf(),
                mListener
            )
            isRegistered = true
        }.onFailure {
            Log.e(TAG, "registerCodecResourceListener error", it)
        }
    }

    private val mListener = object : IVideoServiceCodecResourceListener.Stub() {

        override fun onClientRecycled(parcels: Array<Parcel>) {
            var detail = "onClientRecycled: "
            var flag = false
            var isWallpaper = false
            var release = false
            // Only the "reason" and "clientName" entries are read; a reason of 0 marks a recycle
            // and a reason of 1 marks a release, whichever client is named.
            parcels.forEach {
                when (it.key) {
                    "reason" -> {
                        flag = it.valueInt == 0
                        release = it.valueInt == 1
                        detail += "${it.key}=${it.valueInt} "
                    }
                    "clientName" -> {
                        isWallpaper = it.valueString == "com.miui.miwallpaper"
                        detail += "${it.key}=${it.valueString} "
                    }
                }
            }
            // Example: {reason=0, clientName=com.miui.miwallpaper} raises the counter by one,
            // while {reason=1} with any client name re-checks every pending configuration.
            if (flag && isWallpaper) {
                mRecycledCnt.incrementAndGet()
                detail += "recycleCnt=${mRecycledCnt.get()} "
            } else if (release) {
                mCodecListenerMap.forEach { (key, value) ->
                    val release = canStartVideoCodec(key)
                    if (release) {
                        // Callbacks run on the binder thread, and the copy-on-write lists let a
                        // callback unregister itself during this loop.
                        value.forEach { it() }
                    }
                    detail += "release=${mRecycledCnt.get()}|${release} "
                }
            }
            logI(detail)
        }

        override fun getInterfaceVersion(): Int {
            return 7
        }

        override fun getInterfaceHash(): String {
            return "706fc77924c0c9b638ac94d92242fa239db2bd36"
        }

    }

    @JvmOverloads
    fun decrementRecycled(setTo: Int = -1) {
        logI("decrementRecycled: before=${mRecycledCnt.get()}, setTo=$setTo")
        if (setTo >= 0) mRecycledCnt.set(setTo)
        else if (mRecycledCnt.get() > 0) mRecycledCnt.decrementAndGet()
    }

    fun hasRecycled(): Boolean {
        return mRecycledCnt.get() != 0
    }

    /**
     * Returns true only when the service call returns 0 and an output parcel keyed canStartHwCodec
     * holds true; a missing service counts as code 1, and any exception gives false.
     */
    private fun canStartVideoCodec(codecInfo: CodecInfo): Boolean {
        val outParcels = Array(2) { Parcel() }
        return runCatching {
            // mClientInfos is shared, so each check overwrites the codec fields left by the
            // previous one.
            codecInfo.fillField(mClientInfos)
            val startCode =
                getVideoService()?.canStartVideoCodec(mClientInfos, outParcels) ?: 1
            logI("canStartVideoCodec: startCode=${startCode}, ${outParcels.size}")
            if (startCode != 0) return@runCatching false
            var isStart = false
            var hsVideoCodec =
                outParcels.find { p ->
                    p.key == "canStartHwCodec"
                }
            hsVideoCodec?.let {
                isStart = it.valueBoolean
            }

            return@runCatching isStart
        }.onFailure {
            Log.e(TAG, "canStartVideoCodec: err", it)
        }.getOrDefault(false)
    }

    /**
     * Drops lists that are already empty, removes the whole entry when the listener is its only
     * member, and otherwise removes just the listener. Lambdas compare by identity, so the same
     * instance must be passed to unregister.
     */
    private fun removeCodecListener(listener: () -> Unit) {
        val iterator = mCodecListenerMap.iterator()
        while (iterator.hasNext()) {
            iterator.next().apply {
                if (value.isEmpty()) iterator.remove()
                else if (value.contains(listener)) {
                    if (value.size == 1) iterator.remove()
                    else value.remove(listener)
                }
            }
        }
    }

    private fun toDetail(p: Parcel): String =
        "Parcel: ${p.key}, i=${p.valueInt}, l=${p.valueLong}, s=${p.valueString}, b=${p.valueBoolean}"

    private fun logI(msg: String, tr: Throwable? = null) {
        Log.i(TAG, msg, tr)
    }

    /**
     * Value equality lets identical configurations share one callback list in the map.
     */
    private data class CodecInfo(
        val width: Int,
        val height: Int,
        val frameRate: Int,
        val mimeType: String
    ) {
        /**
         * Writes only the width, height, frameRate and mimeType entries, so fields such as
         * clientPid keep their values.
         */
        fun fillField(p: Array<Parcel>) {
            logI("fillField: $this")
            p.forEach {
                when (it.key) {
                    "width" -> it.valueInt = width
                    "height" -> it.valueInt = height
                    "frameRate" -> it.valueInt = frameRate
                    "mimeType" -> it.valueString = mimeType
                }
            }
        }
    }

}
