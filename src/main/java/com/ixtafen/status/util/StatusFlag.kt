/*
 * Gives each key a sequential integer the first time it is seen and packs sets of these numbers
 * into LongArray bitmaps.
 */
package com.ixtafen.status.util

object StatusFlag {

    private var flag = 0

    private val map = HashMap<String, Int>(128)

    fun containFlag(array: LongArray, flag: Int): Boolean {
        val index = flag / 64
        val shift = flag % 64
        return if (index >= array.size) {
            false
        } else {
            // shl uses only the low six bits of its count, so flag 0 lands on bit 63 of word 0,
            // while flags 1 to 63 take bits 0 to 62.
            val bit = 1L shl (shift - 1)
            (array[index] and bit) != 0L
        }
    }

    fun containFlag(array: LongArray, key: String): Boolean {
        return containFlag(array, getFlag(key))
    }

    fun create(key: String) {
        getFlag(key)
    }

    fun createArray(keys: Iterable<String>): LongArray {
        // Counting the passed keys before they are registered leaves room for every flag: 70 known
        // keys plus 3 passed give 2 words.
        val size = (map.size + keys.count() + 63) / 64
        val array = LongArray(size)
        keys.mapTo(HashSet(), ::getFlag).forEach {
            val index = it / 64
            val shift = it % 64
            if (index < size) {
                val flag = 1L shl (shift - 1)
                array[index] = array[index] or flag
            }
        }
        return array
    }

    fun getFlag(key: String): Int {
        return map.getOrPut(key) {
            flag++
        }
    }

}
