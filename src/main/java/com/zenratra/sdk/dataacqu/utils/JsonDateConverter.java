/*
 * Copies JSON data and turns every java.util.Date value, at any depth of nested objects and
 * arrays, into a string of the pattern yyyy-MM-dd HH:mm:ss.SSS. The string uses the given time
 * zone, or the JVM default zone when that argument is null. convertDatesInObject and
 * convertDatesInArray recurse into each other and build new containers. copyConvertingDates writes
 * the converted top-level entries into an object the caller supplies. Values of other types are
 * copied unchanged.
 */
package com.zenratra.sdk.dataacqu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDateConverter {

    /**
     * 将 JSONObject 或嵌套的 JSONArray 中的 Date 转换为字符串类型
     *
     * @param jsonObject      包含日期的 JSONObject
     * @param sourceTimeZone  默认时区
     * @return 转换后的 JSONObject
     */
    public static JSONObject convertDatesInObject(JSONObject jsonObject, TimeZone sourceTimeZone) {
        JSONObject newJsonObject = new JSONObject();
        Iterator<String> keys = jsonObject.keys();

        // 遍历 JSONObject 中的所有键
        while (keys.hasNext()) {
            String key = keys.next();
            // A key whose get or put throws JSONException is logged and left out of the result.
            // The remaining keys are still processed.
            try {
                Object value = jsonObject.get(key);

                // 如果是 Date 类型，转换为格式化的字符串
                if (value instanceof Date) {
                    // 使用默认时区格式化 Date
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                    if (sourceTimeZone != null) {
                        dateFormat.setTimeZone(sourceTimeZone); // 设置为传入的默认时区
                    }
                    newJsonObject.put(key, dateFormat.format((Date) value)); // 转换 Date 为字符串
                }
                // 如果是 JSONArray 类型，递归处理其中的 Date 元素
                else if (value instanceof JSONArray) {
                    // Nested arrays and objects are replaced by converted copies, so the input
                    // tree is only read, never modified.
                    newJsonObject.put(key, convertDatesInArray((JSONArray) value, sourceTimeZone));
                }
                // 如果是 JSONObject 类型，递归处理其中的 Date 元素
                else if (value instanceof JSONObject) {
                    newJsonObject.put(key, convertDatesInObject((JSONObject) value, sourceTimeZone));
                } else {
                    newJsonObject.put(key, value); // 其他类型直接放入新对象
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newJsonObject;
    }

    /**
     * 将 JSONArray 中的 Date 转换为字符串类型
     *
     * @param jsonArray       包含日期的 JSONArray
     * @param sourceTimeZone  默认时区
     * @return 转换后的 JSONArray
     */
    public static JSONArray convertDatesInArray(JSONArray jsonArray, TimeZone sourceTimeZone) {
        JSONArray newJsonArray = new JSONArray();

        // 遍历 JSONArray 中的每个元素
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.opt(i);
            // Elements that opt returns as null are dropped rather than kept, so later elements
            // move down. For example, a three-element array with a null in the middle comes back
            // with two elements.
            if (value != null) {
                // 如果是 Date 类型，转换为格式化的字符串
                if (value instanceof Date) {
                    // 使用默认时区格式化 Date
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                    if (sourceTimeZone != null) {
                        dateFormat.setTimeZone(sourceTimeZone); // 设置为默认时区
                    }
                    newJsonArray.put(dateFormat.format((Date) value)); // 转换 Date 为字符串
                }
                // 如果是 JSONArray 类型，递归处理其中的 Date 元素
                else if (value instanceof JSONArray) {
                    newJsonArray.put(convertDatesInArray((JSONArray) value, sourceTimeZone));
                }
                // 如果是 JSONObject 类型，递归处理其中的 Date 元素
                else if (value instanceof JSONObject) {
                    newJsonArray.put(convertDatesInObject((JSONObject) value, sourceTimeZone));
                } else {
                    newJsonArray.put(value); // 其他类型直接放入新数组
                }
            }
        }
        return newJsonArray;
    }

    /**
     * Unlike convertDatesInObject, this mutates target. Converted entries overwrite keys of the
     * same name, and other keys of target stay. A JSONException from get or put propagates to the
     * caller and stops the copy part-way. Nested containers are still rebuilt by the two
     * converters above, so source is left unchanged.
     */
    public static void copyConvertingDates(JSONObject source, JSONObject target, TimeZone sourceTimeZone) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof Date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                if (sourceTimeZone != null) {
                    dateFormat.setTimeZone(sourceTimeZone);
                }
                target.put(key, dateFormat.format((Date) value));
            } else if (value instanceof JSONArray) {
                target.put(key, convertDatesInArray((JSONArray) value, sourceTimeZone));
            } else if (value instanceof JSONObject) {
                target.put(key, convertDatesInObject((JSONObject) value, sourceTimeZone));
            } else {
                target.put(key, value);
            }
        }
    }
}
