package uk.brinerix.template.utils

import android.content.Context
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.repositories.local.UserRepositoryImpl

/**
 * The signed-in user as the local user repository keeps it.
 */
object UserInfoUtils {
    @JvmStatic
    fun isUserLoggedIn(context: Context?): Boolean = UserRepositoryImpl().isUserLoggedIn()

    @JvmStatic
    fun getUserAccountInfo(context: Context?): AccountInfoResponse.AccountData? = UserRepositoryImpl().userInfo
}
