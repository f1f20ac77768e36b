/*
 * Keeps an unordered set of callbacks and calls each one through a supplied function, iterating a
 * copy so callbacks may add or remove entries meanwhile; entries removed mid-round are skipped.
 */
package dispatch

open class CallSet<CALL> {

    val calls = HashSet<CALL>()

    fun dispatchAll(call: (CALL) -> Unit) {
        if (calls.isEmpty()) return
        val cs = HashSet<CALL>().apply {
            addAll(calls)
        }
        for (c in cs) {
            if (calls.contains(c)) {
                call(c)
            }
        }
    }

    open fun add(call: CALL) {
        calls.add(call)
    }

    open fun remove(call: CALL) {
        calls.remove(call)
    }
}
