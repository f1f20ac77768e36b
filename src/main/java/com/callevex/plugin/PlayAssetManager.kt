/*
 * Manages one on-demand Play asset pack: it reports where the pack's assets are, starts and
 * cancels its download, and relays progress and outcome to the hosting activity. Construction
 * checks assetPath; only when it is empty does the class register itself as state listener and
 * query the pack's current state, so progress from a later fetchPack reaches onStateUpdate. The
 * listener is dropped once the pack reports COMPLETED, whether in that first query or in a later
 * update.
 */
package com.callevex.plugin

import android.text.TextUtils
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.AssetPackStates
import com.google.android.play.core.assetpacks.model.AssetPackStatus

class PlayAssetManager(private val context: PluginActivity) : AssetPackStateUpdateListener {
    private val PACK_NAME = "on_demand_pack"
    private val assetPackManager: AssetPackManager =
        AssetPackManagerFactory.getInstance(context.applicationContext)

    /**
     * Runs after PACK_NAME and assetPackManager are set, because the assetPath getter reads both;
     * placing this block above them would give the getter uninitialised fields.
     */
    init {
        if (TextUtils.isEmpty(assetPath)) {
            assetPackManager.registerListener(this)
            assetPackManager.getPackStates(listOf(PACK_NAME))
                .addOnCompleteListener { task: Task<AssetPackStates?> ->
                    if (task.isSuccessful) {
                        val assetPackStates = task.result
                        // A successful query is expected to carry a result; a missing entry for
                        // the pack is only logged.
                        val pack = assetPackStates!!.packStates()[PACK_NAME]
                        if (pack != null) {
                            val status = pack.status()
                            // The pack is already installed, so no updates are needed and the
                            // listener registered above is removed again.
                            if (status == AssetPackStatus.COMPLETED) {
                                assetPackManager.unregisterListener(this)
                            }
                            log("packStates: $status")
                        } else {
                            log("packStates: null")
                        }
                    } else {
                        log("getPackStates failed " + task.exception?.message)
                    }
                }
        }
    }

    /**
     * Only starts the download; progress and the final outcome arrive through onStateUpdate, which
     * hears them only if init registered the listener.
     */
    fun fetchPack() {
        onYFEvent(
            "counting",
            "target_key,target_id",
            "subpackage,subpackage_start"
        )
        assetPackManager.fetch(listOf<String>(PACK_NAME))
            .addOnCompleteListener { task: Task<AssetPackStates?> ->
                log(if (task.isSuccessful) "fetchPack successful" else "fetchPack failed " + task.exception)
            }
    }

    // 返回assets资源文件所在目录的绝对路径，未找到时返回空字符串
    val assetPath: String
        get() {
            // A null location means the pack is not on the device; callers then get an empty
            // string, which is what init tests.
            val location = assetPackManager.getPackLocation(PACK_NAME)
            if (location == null) {
                log("assetsFolderPath null")
                return ""
            }
            val assetsPath = location.assetsPath()
            log("assetsFolderPath $assetsPath")
            return assetsPath
        }

    // 监听包状态的回调
    override fun onStateUpdate(state: AssetPackState) {
        when (state.status()) {
            AssetPackStatus.DOWNLOADING -> {
                val totalBytesToDownload = state.totalBytesToDownload()
                val bytesDownloaded = state.bytesDownloaded()
                // Fraction of the pack fetched, e.g. 512 of 2048 bytes sends 0.25.
                val progress = bytesDownloaded * 1.0 / totalBytesToDownload
                sendMessage("assetPackDownloading", progress.toString())
            }
            // Stops further updates; FAILED keeps the listener, so a retried fetchPack is still
            // reported.
            AssetPackStatus.COMPLETED -> {
                assetPackManager.unregisterListener(this)
                sendMessage("assetPackCompleted", "true")
                onYFEvent("counting", "target_key,target_id", "subpackage,subpackage_end")
            }
            AssetPackStatus.FAILED -> {
                sendMessage("assetPackCompleted", "false")
                onYFEvent("counting", "target_key,target_id", "subpackage,subpackage_error")
            }
            // Any other status is only logged below.
            AssetPackStatus.CANCELED -> sendMessage("assetPackCompleted", "cancel")
        }
        log("AssetPackStatusUpdate " + state.status())
    }

    private fun log(log: String) {
        Log.i("BrainFind", log)
    }

    private fun onYFEvent(type: String, key: String, value: String) {
        context.onYFEvent(type, key, value)
    }

    private fun sendMessage(key: String, value: String) {
        context.sendMessage(key, value)
    }

    /**
     * A cancelled download comes back through onStateUpdate as CANCELED and sends cancel.
     */
    fun cancelFetch() {
        assetPackManager.cancel(listOf<String>(PACK_NAME))
    }
}
