/*
 * Robolectric tests for DataCache's SQLite-backed store. setUp clears the agent's process-wide
 * state, then sets up CacheHolder before DataCache and DbCacheUtil, so each test starts on fresh
 * singletons. The tests show that saved user records merge by their __data_type when read, that a
 * read hands them out only once, and that the store keeps accepting new rows after its table has
 * been dropped.
 */
package app.datastore

import app.tracking.TrackingTestSupport
import com.zenratra.sdk.dataacqu.utils.CacheHolder
import com.zenratra.sdk.dataacqu.utils.DbCacheUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataCacheTest {

    private lateinit var cache: DataCache

    @Before
    fun setUp() {
        TrackingTestSupport.reset()
        val app = RuntimeEnvironment.getApplication()
        CacheHolder.init(app)
        cache = DataCache.getInstance(app)
        DbCacheUtil.getInstance(app)
    }

    private fun saveUser(type: String, props: JSONObject) =
        cache.saveData("user", JSONObject().put("__appid", "app").put("__data_type", type).put("props", props))

    @Test
    fun userRecordsMergeByTheirOperationAndAreHandedOutOnce() {
        // With user_set, later values overwrite earlier ones ("vip" goes from false to true), and
        // keys that are not set again keep their value ("level" stays 1).
        saveUser("user_set", JSONObject().put("vip", false).put("level", 1))
        saveUser("user_set", JSONObject().put("vip", true))
        // With user_setonce, the first value of each key is kept: "channel" stays "mi", and the
        // new key "first" is still added.
        saveUser("user_setonce", JSONObject().put("channel", "mi"))
        saveUser("user_setonce", JSONObject().put("channel", "gp").put("first", 1))
        // With user_add, values are summed per key and come out as strings. The 2 and the digit
        // text add up to the expected "5", "x" is left out of the sum, and "gems" with 1.5 alone
        // becomes "1.5".
        saveUser("user_add", JSONObject().put("coins", 2))
        saveUser("user_add", JSONObject().put("coins", "\u0663").put("gems", 1.5))
        saveUser("user_add", JSONObject().put("coins", "x"))

        val merged = cache.getMergedUserData().let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
            .associate { it.getString("__data_type") to it.getJSONObject("props").toString() }

        assertEquals(
            mapOf(
                "user_set" to """{"vip":true,"level":1}""",
                "user_setonce" to """{"channel":"mi","first":1}""",
                "user_add" to """{"coins":"5","gems":"1.5"}"""
            ),
            merged
        )
        // A second read returns nothing, so the first read consumed the merged rows.
        assertEquals(0, cache.getMergedUserData().length())
    }

    @Test
    fun aNumberAddedOnTopOfATextValueIsKept() {
        saveUser("user_add", JSONObject().put("coins", "x"))
        // When a number is added to a key that holds text, the expected result is "2": the text is
        // dropped and the number kept.
        saveUser("user_add", JSONObject().put("coins", 2))

        assertEquals("""{"coins":"2"}""", cache.getMergedUserData().getJSONObject(0).getJSONObject("props").toString())
    }

    @Test
    fun aStoreRecreatedAfterAFailureHandsOutItsNewRows() {
        cache.saveData("event", JSONObject().put("n", 1))
        cache.saveData("event", JSONObject().put("n", 2))
        assertEquals(2, cache.readData("event", -1).length())
        // Dropping the table makes the next store call fail. The save that follows must still
        // work, and the read must return the new row with n = 3 first, not the dropped rows 1 and
        // 2.
        cache.helper.writableDatabase.execSQL("DROP TABLE event")

        cache.deleteExpired(0)
        cache.saveData("event", JSONObject().put("n", 3))

        assertEquals(3, cache.readData("event", -1).getJSONObject(0).getInt("n"))
    }
}
