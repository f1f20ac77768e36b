package com.zenratra.sdk.dataacqu.utils;

import android.content.Context;

import com.zenratra.utils.CacheUtils;

/**
 * 数据缓存Holder
 */
public class CacheHolder {

  public static CacheUtils cache;


  /**
   * Adds amount to the stored count, which starts at 0, and returns the sum; e.g. 3 plus 2
   * stores 5. Returns 0 before init.
   */
  static public synchronized int incrementInt(String key, int amount) {
    if (cache != null) {
      int current_value = cache.getInt(key, 0);
      current_value += amount;
      cache.putInt(key, current_value);
      return current_value;
    }
    return 0;
  }


  static public void init(Context context) {
    if (cache == null) {
      cache = CacheUtils.get(context);
    }
  }

  public static CacheUtils getCache() {
    return cache;
  }
}
