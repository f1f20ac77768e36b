/*
 * Checks the SDK's local ID number rules. A number passes only with 18 characters, a real birth
 * date that is not in the future, and a matching check character, which may be x or X. Gender and
 * birthday are read from the number itself.
 */
package com.ixtafen.policy.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class LocalAuthTest {

    @Test
    fun idNumbersNeedShapeDateAndCheckCharacter() {
        assertTrue(LocalAuth.checkIDCardNo("110105199003071239"))
        assertTrue(LocalAuth.checkIDCardNo("11010520150601456x"))
        // Wrong check character, a day that does not exist, a birthday to come, too short.
        assertFalse(LocalAuth.checkIDCardNo("110105199003071238"))
        // Digits 20230230 name 30 February, which does not exist.
        assertFalse(LocalAuth.checkIDCardNo("110105202302301238"))
        assertFalse(LocalAuth.checkIDCardNo("110105203901011237"))
        assertFalse(LocalAuth.checkIDCardNo("11010519900307123"))
    }

    @Test
    fun genderAndBirthdayComeFromTheNumber() {
        assertEquals(false, LocalAuth.isGirl("110105199003071239"))
        assertEquals(true, LocalAuth.isGirl("11010520150601456X"))
        // A number too short to hold the gender digit gives null, not false.
        assertNull(LocalAuth.isGirl("1101052015"))
        val birthday = Calendar.getInstance().apply { timeInMillis = LocalAuth.getBirthday("110105199003071239")!! }
        assertEquals(listOf(1990, Calendar.MARCH, 7), listOf(birthday[Calendar.YEAR], birthday[Calendar.MONTH], birthday[Calendar.DAY_OF_MONTH]))
    }
}
