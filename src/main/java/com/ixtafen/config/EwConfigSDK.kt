/*
 * Gives app code one static entry point for remote config: getConfig, getString and getBoolean
 * read through currentSource, which starts as ConfigDebugUtil.source. Each RemoteSource constant
 * keeps its own default data, optional DataManager and params-loaded listener set, so that state
 * is shared app-wide per source. Reads go to DefaultDataImpl until createImpInstance installs a
 * RemoteDataImpl for that source.
 */
package com.ixtafen.config

import android.app.Application
import callbacks.ConfigCallback
import callbacks.ParamsLoadedListener
import callbacks.ValueChangeListener
import com.ixtafen.config.core.DataManager
import com.ixtafen.config.core.DefaultDataImpl
import com.ixtafen.config.core.RemoteDataImpl
import com.ixtafen.config.util.ConfigDebugUtil
import config2.ConfigValue
import dispatch.CallSet

object EwConfigSDK {
    private var currentSource: RemoteSource = ConfigDebugUtil.source
    private var customProvider: ValueChangeListener? = null
    private var dataProvider: ConfigCallback? = null
    /**
     * Exposed as fields so Java callers can pick a source without going through the enum.
     */
    @JvmField val firebaseSource = RemoteSource.FIREBASE
    @JvmField val umengSource = RemoteSource.UMENG
    @JvmField val yifanSource = RemoteSource.YIFAN
    @JvmField val sdkxSource = RemoteSource.SDKX

    /**
     * 从当前参数源读取参数
     */
    @JvmStatic
    fun getConfig(key: String): ConfigValue = currentSource.get(key)

    @JvmStatic
    fun getString(key: String, def: String = ""): String = currentSource.getStringValue(key, def)

    @JvmStatic
    fun getBoolean(key: String, def: Boolean): Boolean = currentSource.getBooleanValue(key, def)

    @JvmStatic
    fun getUmengSource() = umengSource

    @JvmStatic
    fun getCustomProvider() = customProvider

    @JvmStatic
    internal fun getDataProvider() = dataProvider

    /**
     * value is a numeric code; saveAble is false for three entries: CONDITION, FORCE_ADB and
     * FORCE_DEBUG.
     */
    enum class ValueSource(val value: Int, val saveAble: Boolean) {
        /** 程序内代码写死逻辑 */
        STATIC(0, true),
        /** 程序内代码写死逻辑 */
        STATIC_FOR_USE(1, true),
        LOCAL_CONFIG(2, true),
        /** 本地实际存在保存 */
        LOCAL_SAVED(3, true),
        /** 远程下载 */
        REMOTE(4, true),
        /** 条件判断 */
        CONDITION(5, false),
        /** 调试辅助时程序设置的强制值 */
        FORCE_APP(6, true),
        /** 调试辅助时远程设置的强制值 */
        FORCE_REMOTE(7, true),
        /** 调试辅助时ADB设置的强制值 */
        FORCE_ADB(8, false),
        /** 调试时设置的强制值 */
        FORCE_DEBUG(9, false)
    }

    enum class RemoteSource(val source: Int) {
        FIREBASE(1),
        UMENG(2),
        YIFAN(3),
        SDKX(4);

        private val defaultImp = DefaultDataImpl(source)
        private var dataManager: DataManager? = null
        private var paramLoadedListeners = CallSet<ParamsLoadedListener>()

        /**
         * Before createImpInstance runs, every read and write below goes to defaultImp; after it,
         * they go to the RemoteDataImpl.
         */
        internal fun getProxy(): DataManager = dataManager ?: defaultImp

        /**
         * True when the active data object reports this constant's id; for example, UMENG is
         * supported only if it reports 2.
         */
        fun isSupport() = getProxy().currentSource == source

        /**
         * Calling again replaces the earlier manager; the listener set is handed to each new
         * RemoteDataImpl.
         */
        fun createImpInstance(app: Application) {
            dataManager = RemoteDataImpl(app, this, paramLoadedListeners)
        }

        fun loadState() = getProxy().loadState

        fun get(key: String): ConfigValue = getProxy().get(key, null)

        fun getStringValue(key: String, def: String = ""): String = getProxy().getString(key, def)

        fun getFloatValue(key: String, def: Float = 0f): Float = getProxy().getFloat(key, def)

        fun getLongValue(key: String, def: Long = 0): Long = getProxy().getLong(key, def)

        fun getDoubleValue(key: String, def: Double = 0.0): Double = getProxy().getDouble(key, def)

        fun getBooleanValue(key: String, def: Boolean = false): Boolean = getProxy().getBoolean(key, def)

        fun getIntValue(key: String, def: Int = 0): Int = getProxy().getInt(key, def)

        /**
         * Returns the string only for a value whose source is REMOTE; default, saved or forced
         * values give null.
         */
        fun getOnlineParam(key: String): String? = get(key).run {
            if (getSource() == EwConfigSDK.ValueSource.REMOTE) asString() else null
        }

        fun set(key: String, value: String) {
            getProxy().setValue(key, value)
        }

        fun addOnParamsLoadedListener(listener: ParamsLoadedListener) {
            paramLoadedListeners.add(listener)
        }

        fun removeOnParamsLoadedListener(listener: ParamsLoadedListener) {
            paramLoadedListeners.remove(listener)
        }
    }
}
