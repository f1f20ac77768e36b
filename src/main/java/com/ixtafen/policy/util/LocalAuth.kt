/*
 * Validates 18-character identity numbers and derives birth-date facts from them. checkIDCardNo
 * runs three tests in order and stops at the first failure: a regex check of the shape, a calendar
 * check of the eight birth-date digits, and a weighted check of the final character. getBirthday
 * turns the birth-date digits into epoch milliseconds, and getUserAge, getUserBirthday and
 * isSchoolAge take that value as their input rather than the raw number. The only shared state is
 * the area table, which is parsed from the AREA_CODE string on first use and then read by
 * checkAreaCode.
 */
package com.ixtafen.policy.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object LocalAuth {

    /**
     * Holds the parsed form of AREA_CODE. It is null until getAreaCodeJson first runs, and after
     * that the same object serves every later lookup.
     */
    private var areaCodeJson: JSONObject? = null

    /**
     * Does a two-level lookup in the area table. Characters 0–2 select a top-level object,
     * characters 2–4 select an integer array inside it, and characters 4–6, read as an int, must
     * equal one element of that array. For example, "110105…" selects "11", then "01", then looks
     * for 5 in that array, which does contain 5.
     */
    private fun checkAreaCode(
        idCardNo: String
    ): Boolean {
        // If either nested lookup yields null, the result is false before the numeric comparison
        // is reached.
        val array = getAreaCodeJson()?.run {
            getJSONObject(idCardNo.substring(0, 2))?.run {
                getJSONArray(idCardNo.substring(2, 4))
            }
        } ?: return false
        return try {
            // A non-numeric pair in positions 4–6 throws here, and the catch below turns that into
            // false.
            val code = idCardNo.substring(4, 6).toInt()
            val length = array.length()
            for (i in 0 until length) {
                if (array.getInt(i) == code) return true
            }
            false
        } catch (e: NumberFormatException) {
            false
        }
    }

    private fun getAreaCodeJson(): JSONObject? {
        // The large JSON string is parsed only once and then kept. Later calls skip parsing
        // because the field is no longer null.
        if (areaCodeJson == null) areaCodeJson = JSONObject(AREA_CODE)
        return areaCodeJson
    }

    /**
     * Requires at least 14 characters, because the substring at positions 6 to 14 throws
     * otherwise. checkIDCardNo calls checkRex first, which guarantees 18 characters.
     */
    fun checkDate(idCardNo: String): Boolean {
        val birthday = idCardNo.substring(6, 14)
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        try {
            // The parse result is nullable, so a null result is treated as an invalid date.
            val birthdayDate = sdf.parse(birthday) ?: return false
            // Rejects birth dates later than the current moment. The regex alone accepts years up
            // to 2039.
            if (birthdayDate.after(Date())) {
                return false
            }
            // SimpleDateFormat parses leniently, so "20230230" rolls over to March 2. Formatting
            // that date back gives "20230302", which no longer matches the input, so impossible
            // days such as February 30 or April 31 are rejected here.
            if (sdf.format(birthdayDate) != birthday) {
                return false
            }
        } catch (e: ParseException) {
            return false
        }
        return true
    }

    /**
     * The order matters. checkRex runs first so that the substring and index access in the later
     * checks always have 18 characters of the expected shape to work on.
     */
    fun checkIDCardNo(idCardNo: String): Boolean {
        if (!checkRex(idCardNo)) {
            return false
        }
        if (!checkDate(idCardNo)) {
            return false
        }
        return checkLastCode(idCardNo)
    }

    // Validates the 18th check character against the weighted sum of the first 17 digits
    fun checkLastCode(idCardNo: String): Boolean {
        // These are the per-position weights for the first 17 digits. Position i is multiplied by
        // w[i].
        val w = arrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        // Maps the sum modulo 11 to the expected check value. The value 10 stands for the letter
        // X.
        val m = arrayOf(1, 0, 10, 9, 8, 7, 6, 5, 4, 3, 2)
        var sum = 0
        for (i in 0..16) {
            try {
                // Each character is converted to its digit value. A non-digit throws, and the
                // method then returns false.
                sum += idCardNo[i].toString().toInt() * w[i]
            } catch (e: NumberFormatException) {
                return false
            }
        }
        // Worked example: for the digits 12345678901234567 the weighted sum is 368. 368 % 11 = 5
        // and m[5] = 7, so the 18th character must be '7'. An index of 2 would give 10, which
        // requires 'X' or 'x'.
        val index = sum % 11
        val lastX = m[index]

        // The letter may be upper or lower case, but it passes only when the expected value is 10.
        // Any other expected value must match the 18th character read as a digit.
        if (idCardNo[17] == 'X' || idCardNo[17] == 'x') {
            if (lastX != 10) {
                return false
            }
        } else {
            try {
                if (idCardNo[17].toString().toInt() != lastX) {
                    return false
                }
            } catch (e: NumberFormatException) {
                return false
            }
        }
        return true
    }

    fun checkRex(idCardNo: String): Boolean {
        // The pattern requires 18 characters in total. These are a non-zero digit, five more
        // digits, a year from 1900 to 2039, a month from 01 to 12, and a day of 01–09, 10–19,
        // 20–29, 30 or 31. Then come three digits and a final digit or X/x. The day part allows 31
        // for every month, so checkDate is still needed for real calendar validity.
        val rex =
            "^[1-9]\\d{5}(19\\d{2}|20[0-3]\\d)((0[1-9])|(1[0-2]))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$".toRegex()
        // matches tests the whole string, so the anchors and the length rule both apply.
        return rex.matches(idCardNo)
    }

    /**
     * Returns midnight of the birth date in the default time zone, as epoch milliseconds. It
     * returns null when the shape test fails or the date cannot be parsed.
     */
    fun getBirthday(idCardNo: String): Long? {
        if (!checkRex(idCardNo)) {
            return null
        }
        // The shape test above guarantees that positions 6 to 14 exist and are digits.
        val birthday = idCardNo.substring(6, 14)
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        sdf.isLenient = false
        try {
            val date = sdf.parse(birthday) ?: return null
            return date.time
        } catch (e: ParseException) {
            return null
        }

    }

    /**
     * Computes age in whole years from epoch milliseconds, using the device's default calendar and
     * time zone.
     */
    fun getUserAge(birthdayTime: Long): Int {
        val birthdayCalendar = Calendar.getInstance().apply { time = Date(birthdayTime) }
        val nowCalendar = Calendar.getInstance().apply { time = Date() }
        // This first value is only the difference between the calendar years. It can overstate the
        // age by one if the birthday has not yet come this year.
        val age = nowCalendar[Calendar.YEAR] - birthdayCalendar[Calendar.YEAR]
        // Moves the birth date forward to its anniversary in the current year.
        birthdayCalendar.add(Calendar.YEAR, age)
        // Example: someone born on 2010-09-01, with today 2024-03-15, gives a year difference of
        // 14. The anniversary 2024-09-01 is still in the future, so the result is 13.
        return if (birthdayCalendar.time.after(Date())) age - 1 else age
    }

    /**
     * Each call returns a new Calendar, so callers can change it (as isSchoolAge does) without
     * affecting other callers.
     */
    fun getUserBirthday(birthdayTime: Long): Calendar {
        return Calendar.getInstance().apply { time = Date(birthdayTime) }
    }

    /**
     * Returns null when the shape test fails. Otherwise it returns true when the 17th character is
     * an even digit and false when it is odd.
     */
    fun isGirl(idCardNo: String): Boolean? {
        if (!checkRex(idCardNo)) {
            return null
        }
        // After checkRex passes, position 16 is always a digit, so toInt cannot throw here.
        return idCardNo[16].toString().toInt() % 2 == 0
    }

    /**
     * Returns true while birth date plus 18 years still lies in the future. For example, someone
     * born on 2010-09-01 gets true until 2028-09-01.
     */
    fun isSchoolAge(birthdayTime: Long): Boolean {
        return Calendar.getInstance().apply {
            // The add call changes only the fresh Calendar that getUserBirthday returned. Its
            // shifted time is then copied into the outer Calendar that is compared with now.
            time = getUserBirthday(birthdayTime).apply { add(Calendar.YEAR, 18) }.time
        }.time.after(Date())
    }

    /**
     * A JSON object whose two-digit string keys map to objects. Those objects in turn map
     * two-digit string keys to arrays of integers, which is the layout checkAreaCode walks.
     * Because it is a compile-time constant, it is parsed only inside getAreaCodeJson.
     */
    private const val AREA_CODE =
        "{" +
                "\"64\":{\"01\":[1,4,5,6,21,22,81],\"02\":[1,2,5,21],\"03\":[1,2,3,23,24,81],\"04\":[1,2,22,23,24,25],\"05\":[1,2,21,22]}," +
                "\"65\":{\"32\":[1,21,22,23,24,25,26,27],\"01\":[1,2,3,4,5,6,7,9,21],\"02\":[1,2,3,4,5],\"04\":[2,21,22],\"05\":[2,21,22],\"40\":[2,3,4,21,22,23,24,25,26,27,28],\"42\":[1,2,21,23,24,25,26],\"43\":[1,21,22,23,24,25,26],\"23\":[1,2,23,24,25,27,28],\"90\":[1,2,3,4,6],\"27\":[1,2,22,23],\"28\":[1,22,23,24,25,26,27,28,29,71],\"29\":[1,22,23,24,25,26,27,28,29],\"30\":[1,22,23,24],\"31\":[1,21,22,23,24,25,26,27,28,29,30,31]}," +
                "\"11\":{\"01\":[1,2,5,6,7,8,9,11,12,13,14,15,16,17,18,19]}," +
                "\"12\":{\"01\":[1,2,3,4,5,6,10,11,12,13,14,15,16,17,18,19]}," +
                "\"13\":{\"01\":[1,2,4,5,7,8,9,10,11,21,23,25,26,27,28,29,30,31,32,33,71,72,81,83,84],\"02\":[1,2,3,4,5,7,8,9,24,25,27,29,71,72,73,74,81,83,84],\"03\":[1,2,3,4,6,21,22,24,71,72],\"04\":[1,2,3,4,6,7,8,23,24,25,26,27,30,31,32,33,34,35,71,73,81],\"05\":[1,2,3,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,71,81,82],\"06\":[1,2,6,7,8,9,23,24,26,27,28,29,30,31,32,33,34,35,36,37,38,71,72,81,82,83,84],\"07\":[1,2,3,5,6,8,9,22,23,24,25,26,27,28,30,31,32,71,72,73],\"08\":[1,2,3,4,21,22,24,25,26,27,28,71,81],\"09\":[1,2,3,21,22,23,24,25,26,27,28,29,30,71,72,73,81,82,83,84],\"10\":[1,2,3,22,23,24,25,26,28,71,81,82],\"11\":[1,2,3,21,22,23,24,25,26,27,28,71,72,82]}," +
                "\"14\":{\"01\":[1,5,6,7,8,9,10,21,22,23,71,81],\"02\":[1,12,13,14,15,21,22,23,24,25,26,71],\"03\":[1,2,3,11,21,22],\"04\":[1,3,4,5,6,23,25,26,27,28,29,30,31,71],\"05\":[1,2,21,22,24,25,81],\"06\":[1,2,3,21,22,23,71,81],\"07\":[1,2,21,22,23,24,25,26,27,28,29,81],\"08\":[1,2,21,22,23,24,25,26,27,28,29,30,81,82],\"09\":[1,2,21,22,23,24,25,26,27,28,29,30,31,32,71,81],\"10\":[1,2,21,22,23,24,25,26,27,28,29,30,31,32,33,34,81,82],\"11\":[1,2,21,22,23,24,25,26,27,28,29,30,81,82]}," +
                "\"15\":{\"01\":[1,2,3,4,5,21,22,23,24,25,71,72],\"02\":[1,2,3,4,5,6,7,21,22,23,71],\"03\":[1,2,3,4],\"04\":[1,2,3,4,21,22,23,24,25,26,28,29,30],\"05\":[1,2,21,22,23,24,25,26,71,81],\"06\":[1,2,3,21,22,23,24,25,26,27],\"22\":[1,2,21,22,23,24],\"07\":[1,2,3,21,22,23,24,25,26,27,81,82,83,84,85],\"08\":[1,2,21,22,23,24,25,26],\"09\":[1,2,21,22,23,24,25,26,27,28,29,81],\"25\":[1,2,22,23,24,25,26,27,28,29,30,31,71],\"29\":[21,22,23,71]}," +
                "\"21\":{\"01\":[1,2,3,4,5,6,11,12,13,14,15,23,24,81],\"02\":[1,2,3,4,11,12,13,14,24,81,83],\"03\":[1,2,3,4,11,21,23,81],\"04\":[1,2,3,4,11,21,22,23],\"05\":[1,2,3,4,5,21,22],\"06\":[1,2,3,4,24,81,82],\"07\":[1,2,3,11,26,27,81,82],\"08\":[1,2,3,4,11,81,82],\"09\":[1,2,3,4,5,11,21,22],\"10\":[1,2,3,4,5,11,21,81],\"11\":[1,2,3,4,22],\"12\":[1,2,4,21,23,24,81,82],\"13\":[1,2,3,21,22,24,81,82],\"14\":[1,2,3,4,21,22,81]}," +
                "\"22\":{\"01\":[1,2,3,4,5,6,12,13,22,71,72,73,74,82,83],\"02\":[1,2,3,4,11,21,71,72,73,81,82,83,84],\"03\":[1,2,3,22,23,81,82],\"04\":[1,2,3,21,22],\"05\":[1,2,3,21,23,24,81,82],\"06\":[1,2,5,21,22,23,81],\"07\":[1,2,21,22,23,71,81],\"08\":[1,2,21,22,71,81,82],\"24\":[1,2,3,4,5,6,24,26]}," +
                "\"23\":{\"01\":[1,2,3,4,8,9,10,11,12,13,23,24,25,26,27,28,29,83,84],\"02\":[1,2,3,4,5,6,7,8,21,23,24,25,27,29,30,31,81],\"03\":[1,2,3,4,5,6,7,21,81,82],\"04\":[1,2,3,4,5,6,7,21,22],\"05\":[1,2,3,5,6,21,22,23,24],\"06\":[1,2,3,4,5,6,21,22,23,24,71],\"07\":[1,17,18,19,22,23,24,25,26,51,81],\"08\":[1,3,4,5,11,22,26,28,81,82,83],\"09\":[1,2,3,4,21],\"10\":[1,2,3,4,5,25,71,81,83,84,85,86],\"11\":[1,2,23,24,81,82,83],\"12\":[1,2,21,22,23,24,25,26,81,82,83],\"27\":[1,21,22,61,62,63,64]}," +
                "\"31\":{\"01\":[1,4,5,6,7,9,10,12,13,14,15,16,17,18,20,51]}," +
                "\"32\":{\"01\":[1,2,4,5,6,11,13,14,15,16,17,18],\"02\":[1,5,6,11,13,14,81,82],\"03\":[1,2,3,5,11,12,21,22,24,71,81,82],\"04\":[1,2,4,11,12,13,81],\"05\":[1,5,6,7,8,9,71,81,82,83,85],\"06\":[1,2,11,12,23,71,81,82,84,85],\"07\":[1,3,6,7,22,23,24,71,72],\"08\":[1,3,4,12,13,26,30,31,71],\"09\":[1,2,3,4,21,22,23,24,25,71,81],\"10\":[1,2,3,12,23,71,81,84],\"11\":[1,2,11,12,71,81,82,83],\"12\":[1,2,3,4,71,81,82,83],\"13\":[1,2,11,22,23,24,71]}," +
                "\"33\":{\"01\":[1,2,3,4,5,6,8,9,10,11,12,22,27,82],\"02\":[1,3,5,6,11,12,13,25,26,81,82],\"03\":[1,2,3,4,5,24,26,27,28,29,71,81,82,83],\"04\":[1,2,11,21,24,81,82,83],\"05\":[1,2,3,21,22,23],\"06\":[1,2,3,4,24,81,83],\"07\":[1,2,3,23,26,27,81,82,83,84],\"08\":[1,2,3,22,24,25,81],\"09\":[1,2,3,21,22],\"10\":[1,2,3,4,22,23,24,81,82,83],\"11\":[1,2,21,22,23,24,25,26,27,81]}," +
                "\"34\":{\"01\":[1,2,3,4,11,21,22,23,24,71,72,73,81],\"02\":[1,2,3,7,8,21,22,23,25,71,72],\"03\":[1,2,3,4,11,21,22,23,71,72],\"04\":[1,2,3,4,5,6,21,22],\"05\":[1,3,4,6,21,22,23],\"06\":[1,2,3,4,21],\"07\":[1,5,6,11,22],\"08\":[1,2,3,11,22,25,26,27,28,71,81,82],\"10\":[1,2,3,4,21,22,23,24],\"11\":[1,2,3,22,24,25,26,71,72,81,82],\"12\":[1,2,3,4,21,22,25,26,71,72,82],\"13\":[1,2,21,22,23,24,71,72],\"15\":[1,2,3,4,22,23,24,25],\"16\":[1,2,21,22,23],\"17\":[1,2,21,22,23],\"18\":[1,2,21,23,24,25,71,81,82]}," +
                "\"35\":{\"01\":[1,2,3,4,5,11,12,21,22,23,24,25,28,81],\"02\":[1,3,5,6,11,12,13],\"03\":[1,2,3,4,5,22],\"04\":[1,2,3,21,23,24,25,26,27,28,29,30,81],\"05\":[1,2,3,4,5,21,24,25,26,27,81,82,83],\"06\":[1,2,3,22,23,24,25,26,27,28,29,81],\"07\":[1,2,3,21,22,23,24,25,81,82,83],\"08\":[1,2,3,21,23,24,25,81],\"09\":[1,2,21,22,23,24,25,26,81,82]}," +
                "\"36\":{\"01\":[1,2,3,4,5,11,12,21,23,24],\"02\":[1,2,3,22,81],\"03\":[1,2,13,21,22,23],\"04\":[1,2,3,4,23,24,25,26,28,29,30,81,82,83],\"05\":[1,2,21],\"06\":[1,2,3,81],\"07\":[1,2,3,4,22,23,24,25,26,27,28,29,30,31,32,33,34,35,81],\"08\":[1,2,3,21,22,23,24,25,26,27,28,29,30,81],\"09\":[1,2,21,22,23,24,25,26,81,82,83],\"10\":[1,2,3,21,22,23,24,25,26,27,28,30],\"11\":[1,2,3,4,23,24,25,26,27,28,29,30,81]}," +
                "\"37\":{\"01\":[1,2,3,4,5,12,13,14,15,16,17,24,26,71],\"02\":[1,2,3,11,12,13,14,15,71,81,83,85],\"03\":[1,2,3,4,5,6,21,22,23],\"04\":[1,2,3,4,5,6,81],\"05\":[1,2,3,5,22,23,71,72],\"06\":[1,2,11,12,13,34,71,72,81,82,83,84,85,86,87],\"07\":[1,2,3,4,5,24,25,72,81,82,83,84,85,86],\"08\":[1,11,12,26,27,28,29,30,31,32,71,81,83],\"09\":[1,2,11,21,23,82,83],\"10\":[1,2,3,71,72,73,82,83],\"11\":[1,2,3,21,22,71],\"13\":[1,2,11,12,21,22,23,24,25,26,27,28,29,71,72,73],\"14\":[1,2,3,22,23,24,25,26,27,28,71,72,81,82],\"15\":[1,2,3,21,22,24,25,26,81],\"16\":[1,2,3,21,22,23,25,81],\"17\":[1,2,3,21,22,23,24,25,26,28,71,72]}," +
                "\"41\":{\"01\":[1,2,3,4,5,6,8,22,71,72,73,81,82,83,84,85],\"02\":[1,2,3,4,5,12,21,22,23,25],\"03\":[1,2,3,4,5,6,11,22,23,24,25,26,27,28,29,71,81],\"04\":[1,2,3,4,11,21,22,23,25,71,72,81,82],\"05\":[1,2,3,5,6,22,23,26,27,71,81],\"06\":[1,2,3,11,21,22,71],\"07\":[1,2,3,4,11,21,24,25,26,27,71,72,73,81,82,83],\"08\":[1,2,3,4,11,21,22,23,25,71,82,83],\"09\":[1,2,22,23,26,27,28,71,72],\"10\":[1,2,3,24,25,71,81,82],\"11\":[1,2,3,4,21,22,71],\"12\":[1,2,3,21,24,71,81,82],\"13\":[1,2,3,21,22,23,24,25,26,27,28,29,30,71,72,81],\"14\":[1,2,3,21,22,23,24,25,26,71,72,81],\"15\":[1,2,3,21,22,23,24,25,26,27,28,71],\"16\":[1,2,3,21,22,23,24,25,27,28,71,81],\"17\":[1,2,21,22,23,24,25,26,27,28,29,71],\"90\":[1]}," +
                "\"42\":{\"01\":[1,2,3,4,5,6,7,11,12,13,14,15,16,17],\"02\":[1,2,3,4,5,22,81],\"03\":[1,2,3,4,22,23,24,25,81],\"05\":[1,2,3,4,5,6,25,26,27,28,29,81,82,83],\"06\":[1,2,6,7,24,25,26,82,83,84],\"07\":[1,2,3,4],\"08\":[1,2,4,22,81,82],\"09\":[1,2,21,22,23,81,82,84],\"10\":[1,2,3,22,23,24,71,81,83,87],\"11\":[1,2,21,22,23,24,25,26,27,71,81,82],\"12\":[1,2,21,22,23,24,81],\"13\":[1,3,21,81],\"90\":[4,5,6,21],\"28\":[1,2,22,23,25,26,27,28]}," +
                "\"43\":{\"01\":[1,2,3,4,5,11,12,21,81,82],\"02\":[1,2,3,4,11,12,23,24,25,71,81],\"03\":[1,2,4,21,71,72,73,81,82],\"04\":[1,5,6,7,8,12,21,22,23,24,26,71,72,73,81,82],\"05\":[1,2,3,11,22,23,24,25,27,28,29,81,82],\"06\":[1,2,3,11,21,23,24,26,71,81,82],\"07\":[1,2,3,21,22,23,24,25,26,71,81],\"08\":[1,2,11,21,22],\"09\":[1,2,3,21,22,23,71,72,81],\"10\":[1,2,3,21,22,23,24,25,26,27,28,81],\"11\":[1,2,3,21,22,23,24,25,26,27,28,29,71,72,73],\"12\":[1,2,21,22,23,24,25,26,27,28,29,30,71,81],\"13\":[1,2,21,22,81,82],\"31\":[1,22,23,24,25,26,27,30,73]}," +
                "\"44\":{\"01\":[1,3,4,5,6,11,12,13,14,15,17,18],\"02\":[1,3,4,5,22,24,29,32,33,81,82],\"03\":[1,3,4,5,6,7,8,9,10,11],\"04\":[1,2,3,4],\"05\":[1,7,11,12,13,14,15,23],\"06\":[1,4,5,6,7,8],\"07\":[1,3,4,5,81,83,84,85],\"08\":[1,2,3,4,11,23,25,81,82,83],\"09\":[1,2,4,81,82,83],\"12\":[1,2,3,4,23,24,25,26,84],\"13\":[1,2,3,22,23,24],\"14\":[1,2,3,22,23,24,26,27,81],\"15\":[1,2,21,23,81],\"16\":[1,2,21,22,23,24,25],\"17\":[1,2,4,21,81],\"18\":[1,2,3,21,23,25,26,81,82],\"51\":[1,2,3,22],\"52\":[1,2,3,22,24,81],\"53\":[1,2,3,21,22,81]}," +
                "\"45\":{\"01\":[1,2,3,5,7,8,9,10,23,24,25,26,27],\"02\":[1,2,3,4,5,6,22,23,24,25,26],\"03\":[1,2,3,4,5,11,12,21,23,24,25,26,27,28,29,30,32,81],\"04\":[1,3,5,6,21,22,23,81],\"05\":[1,2,3,12,21],\"06\":[1,2,3,21,81],\"07\":[1,2,3,21,22],\"08\":[1,2,3,4,21,81],\"09\":[1,2,3,21,22,23,24,81],\"10\":[1,2,3,22,23,24,26,27,28,29,30,31,81],\"11\":[1,2,3,21,22,23],\"12\":[1,2,3,21,22,23,24,25,26,27,28,29],\"13\":[1,2,21,22,23,24,81],\"14\":[1,2,21,22,23,24,25,81]}," +
                "\"46\":{\"01\":[1,5,6,7,8],\"02\":[1,2,3,4,5],\"03\":[21,22,23],\"90\":[1,2,5,6,7,21,22,23,24,25,26,27,28,29,30]}," +
                "\"50\":{\"01\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,51,52,53,54,55,56],\"02\":[29,30,31,33,35,36,37,38,40,41,42,43]}," +
                "\"51\":{\"32\":[1,21,22,23,24,25,26,27,28,30,31,32,33],\"01\":[1,4,5,6,7,8,12,13,14,15,16,17,21,29,31,32,81,82,83,84,85],\"33\":[1,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38],\"34\":[1,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37],\"03\":[1,2,3,4,11,21,22],\"04\":[1,2,3,11,21,22],\"05\":[1,2,3,4,21,22,24,25],\"06\":[1,3,4,23,81,82,83],\"07\":[1,3,4,5,22,23,25,26,27,81],\"08\":[1,2,11,12,21,22,23,24],\"09\":[1,3,4,21,23,81],\"10\":[1,2,11,24,25,71,83],\"11\":[1,2,11,12,13,23,24,26,29,32,33,81],\"13\":[1,2,3,4,21,22,23,24,25,81],\"14\":[1,2,3,21,23,24,25],\"15\":[1,2,3,4,23,24,25,26,27,28,29],\"16\":[1,2,3,21,22,23,81],\"17\":[1,2,3,22,23,24,25,71,81],\"18\":[1,2,3,22,23,24,25,26,27],\"19\":[1,2,3,21,22,23,71],\"20\":[1,2,21,22]}," +
                "\"52\":{\"01\":[1,2,3,11,12,13,15,21,22,23,81],\"02\":[1,3,21,81],\"03\":[1,2,3,4,22,23,24,25,26,27,28,29,30,81,82],\"04\":[1,2,3,22,23,24,25],\"05\":[1,2,21,22,23,24,25,26,27],\"06\":[1,2,3,21,22,23,24,25,26,27,28],\"23\":[1,2,23,24,25,26,27,28],\"26\":[1,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36],\"27\":[1,2,22,23,25,26,27,28,29,30,31,32]}," +
                "\"53\":{\"01\":[1,2,3,11,12,13,14,15,24,25,26,27,28,29,81],\"33\":[1,23,24,25],\"34\":[1,22,23],\"03\":[1,2,3,4,22,23,24,25,26,81],\"04\":[1,2,3,22,23,24,25,26,27,28],\"05\":[1,2,21,23,24,81],\"06\":[1,2,21,22,23,24,25,26,27,28,29,81],\"07\":[1,2,21,22,23,24],\"08\":[1,2,21,22,23,24,25,26,27,28,29],\"09\":[1,2,21,22,23,24,25,26,27],\"23\":[1,22,23,24,25,26,27,28,29,31],\"25\":[1,2,3,4,23,24,25,27,28,29,30,31,32],\"26\":[1,22,23,24,25,26,27,28],\"28\":[1,22,23],\"29\":[1,22,23,24,25,26,27,28,29,30,31,32],\"31\":[2,3,22,23,24]}," +
                "\"54\":{\"01\":[1,2,3,4,21,22,23,24,27,71,72,73,74],\"02\":[2,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37],\"03\":[2,21,22,23,24,25,26,27,28,29,30],\"04\":[2,21,22,23,24,25,26],\"05\":[1,2,21,22,23,24,25,26,27,28,29,30,31],\"06\":[2,21,22,23,24,25,26,27,28,29,30],\"25\":[21,22,23,24,25,26,27]}," +
                "\"61\":{\"01\":[1,2,3,4,11,12,13,14,15,16,17,18,22,24],\"02\":[1,2,3,4,22],\"03\":[1,2,3,4,22,23,24,26,27,28,29,30,31],\"04\":[1,2,3,4,22,23,24,25,26,28,29,30,31,81,82],\"05\":[1,2,3,22,23,24,25,26,27,28,81,82],\"06\":[1,2,3,21,22,25,26,27,28,29,30,31,32,81],\"07\":[1,2,3,22,23,24,25,26,27,28,29,30],\"08\":[1,2,3,22,24,25,26,27,28,29,30,31,81],\"09\":[1,2,21,22,23,24,25,26,27,28,29],\"10\":[1,2,21,22,23,24,25,26]}," +
                "\"62\":{\"01\":[1,2,3,4,5,11,21,22,23,71],\"02\":[1],\"03\":[1,2,21],\"04\":[1,2,3,21,22,23],\"05\":[1,2,3,21,22,23,24,25],\"06\":[1,2,21,22,23],\"07\":[1,2,21,22,23,24,25],\"08\":[1,2,21,22,23,25,26,81],\"09\":[1,2,21,22,23,24,81,82],\"10\":[1,2,21,22,23,24,25,26,27],\"11\":[1,2,21,22,23,24,25,26],\"12\":[1,2,21,22,23,24,25,26,27,28],\"29\":[1,21,22,23,24,25,26,27],\"30\":[1,21,22,23,24,25,26,27]}," +
                "\"63\":{\"01\":[1,2,3,4,5,21,22,23],\"02\":[2,3,22,23,24,25],\"22\":[21,22,23,24],\"23\":[21,22,23,24],\"25\":[21,22,23,24,25],\"26\":[21,22,23,24,25,26],\"27\":[1,22,23,24,25,26],\"28\":[1,2,3,21,22,23,57]}" +
                "}"
}
