package uk.brinerix.template.utils

import android.app.Application
import android.util.Patterns
import android.widget.EditText
import java.util.Calendar
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import uk.brinerix.template.App

object ValidationUtils {

    /**
     * These codes are passed into isValid(). Any code not handled there, including null, is
     * accepted for any non-empty text.
     */
    const val TYPE_EMAIL = 0
    const val TYPE_NAME = 1
    const val TYPE_PASSWORD = 2
    const val TYPE_MOBILE_NUMBER = 3
    const val TYPE_CREDIT_CARD = 4
    const val TYPE_EXPIRY_DATE = 5
    const val TYPE_CVC = 6
    const val TYPE_PIN = 7
    const val TYPE_NUMBER= 8
    const val TYPE_ASSOCIATED_ID = 10

    /**
     * The minimum counts digits only, because isValidNumber rejects "+", spaces and dashes.
     */
    private const val MIN_CHARS_MOBILE = 9

    @JvmStatic
    fun isValid(input: EditText?, type: Int?): Boolean {
        val fieldText = input?.text.toString()

        //Check associated case first cause it's the only one that could be empty to be accepted
        if (type == TYPE_ASSOCIATED_ID && fieldText.isEmpty()) return true
        else if (fieldText.isEmpty()) return false

        // The else branch returns true, so adding a type constant without a branch here makes it
        // accept any non-empty text.
        return when (type) {
            TYPE_EMAIL -> isValidEmail(fieldText)
            TYPE_PASSWORD -> isValidPassword(fieldText)
            TYPE_NAME -> isValidName(fieldText)
            TYPE_MOBILE_NUMBER -> isValidMobileNumber(fieldText)
            TYPE_CREDIT_CARD -> isValidCreditCard(fieldText)
            TYPE_EXPIRY_DATE -> isValidExpiryDate(fieldText)
            TYPE_CVC -> isValidCVC(fieldText)
            TYPE_PIN -> isValidPin(fieldText)
            TYPE_NUMBER -> isValidNumber(fieldText)
            TYPE_ASSOCIATED_ID -> isValidAssociatedId(fieldText)
            else -> true
        }


    }

    /**
     * Check:
     * 1. if mobile number consists from numbers.
     * 2. check mobile number min chars length.
     *
     * @param value string of mobile number.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun isValidMobileNumber(value: String?): Boolean =
        isValidNumber(value) && hasMinSize(value, MIN_CHARS_MOBILE)

    /**
     * Check if credit card consists from numbers.
     *
     * @param value string of credit card number.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun isValidCreditCard(value: String?) = isValidNumber(value)

    /**
     * This method expected expiry date in format mm/yy where mm - month and yy - years.
     * Method validate format, month value which can be from 1 to 12 and years which can be >= than current.
     *
     * @param value string of expiry date.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun isValidExpiryDate(value: String?): Boolean {
        // A null value falls through to false.
        value?.let {
            //Split parameter by "/" into month|year
            val expireDate = value.split("/").toTypedArray()
            //Get actual Year. eg: 2022 - 2000 => 22
            val actualYear: Int =
                Calendar.getInstance().get(Calendar.YEAR).minus(2000)

            // The month must be two digits, so "7/30" fails on length. Only the year is compared
            // with now: any month from 01 to 12 passes when yy is at or after the current
            // two-digit year.
            if (value.length == 5 && // expected value in format mm/yy
                expireDate.size == 2 && // if size 2 then all expected values exist (mm & yy)
                isValidNumber(expireDate[0]) && isValidNumber(expireDate[1]) &&  //Ensure that these values are number
                expireDate[1].toInt() >= actualYear && expireDate[0].toInt() > 0 && expireDate[0].toInt() < 13) { // value  > 0 && < 13 to ensure that value can exist
                return true
            }
        }

        return false
    }

    /**
     * Exactly 3 or 4 ASCII digits are required. A null value counts as length 0 and fails.
     */
    @JvmStatic
    fun isValidCVC(value: String?): Boolean =
        (value?.length ?: 0) in 3..4 && isValidNumber(value)

    /**
     * The length must equal the configured PIN length exactly. The app parameter exists so a
     * caller can pass an Application directly.
     */
    @JvmStatic
    fun isValidPin(value: String?, app: Application = App.getInstance()): Boolean =
        isValidNumber(value) && value?.length == LocalConfigUtils.getPinLength(app)

    @JvmStatic
    fun isValidAssociatedId(value: String?): Boolean =
        isValidTextNumber(value)

    /**
     * Check if email is valid based on pattern [android.util.Patterns.EMAIL_ADDRESS]
     *
     * @param email string of email.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun isValidEmail(email: String?): Boolean {
        email ?: return false

        // The pattern is compiled on every call, and case is ignored.
        val p = Pattern.compile(Patterns.EMAIL_ADDRESS.pattern(),
                Pattern.CASE_INSENSITIVE)
        return p.matcher(email).matches()
    }

    /**
     * Check if password has at least the configured minimum number of chars
     *
     * @param password string of password.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun isValidPassword(password: String?, app: Application = App.getInstance()): Boolean =
        isValidPassword(LocalConfigUtils.getPasswordMinChars(app), password)

    /**
     * A null minimum means no minimum, so any non-null password passes here.
     */
    @JvmStatic
    fun isValidPassword(minCharPassword : Int?, password: String?): Boolean = hasMinSize(password, minCharPassword)

    /**
     * Check if name consists only of letters (including accented ones), spaces and the chars , . '
     *
     * @param name string of name.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun isValidName(name: String?): Boolean =
        name != null && Pattern.matches("[a-zA-Z-ZàáâäãåąčćęèéêëėįìíîïłńòóôöõøùúûüųūÿýżźñçčšžÀÁÂÄÃÅĄĆČĖĘÈÉÊËÌÍÎÏĮŁŃÒÓÔÖÕØÙÚÛÜŲŪŸÝŻŹÑßÇŒÆČŠŽ∂ð,.' ]+",
            name)

    /**
     * Only ASCII digits are allowed, with no sign, spaces or separators. The empty string fails
     * because + needs at least one digit.
     */
    @JvmStatic
    fun isValidNumber(number: String?): Boolean =
        number != null && Pattern.matches("[0-9]+", number)

    /**
     * Check if text consists only of letters and digits
     *
     * @param number text number
     */
    @JvmStatic
    fun isValidTextNumber(number: String?): Boolean =
        number != null && Pattern.matches("[0-9A-Za-z]+", number)

    /**
     * Check if word is at least [size] chars long
     *
     * @param word string of word.
     * @param size int of size.
     * @return true if valid otherwise false.
     */
    @JvmStatic
    fun hasMinSize(word: String?, size: Int?) = word != null && word.length >= (size ?: 0)

    @JvmStatic
    fun areTheSame(editText1: EditText?, editText2: EditText?) =
        editText1?.text.toString() == editText2?.text.toString()
}
