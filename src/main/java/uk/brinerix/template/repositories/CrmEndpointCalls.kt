package uk.brinerix.template.repositories

import io.reactivex.Completable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uk.brinerix.template.api.CrmEndpointInterface

/*
 * The profile and subscription calls with the device type before the id in the path, as the
 * repository makes them. Retrofit takes no @Path parameter after a @Query one, so the interface's
 * methods take the device type after the id.
 */

internal fun CrmEndpointInterface.deleteAccountProfile(
    authorization: String?, language: String, accountToken: String?, deviceType: String, profileId: Int
): Completable = deleteAccountProfile(authorization, language, accountToken, profileId, deviceType)

internal fun CrmEndpointInterface.renameAccountProfile(
    authorization: String?, language: String, accountToken: String?, deviceType: String, profileId: Int,
    profileName: RequestBody?, email: RequestBody?
): Completable = renameAccountProfile(authorization, language, accountToken, profileId, deviceType, profileName, email)

internal fun CrmEndpointInterface.changeProfileImage(
    authorization: String?, language: String, accountToken: String?, deviceType: String, profileId: Int,
    profileName: RequestBody, email: RequestBody, imageFile: MultipartBody.Part
): Completable = changeProfileImage(authorization, language, accountToken, profileId, deviceType, profileName, email, imageFile)

internal fun CrmEndpointInterface.changeProfileImage(
    authorization: String?, language: String, accountToken: String?, deviceType: String, profileId: Int,
    profileName: RequestBody, email: RequestBody, avatarName: RequestBody
): Completable = changeProfileImage(authorization, language, accountToken, profileId, deviceType, profileName, email, avatarName)

internal fun CrmEndpointInterface.deleteSubscription(
    authorization: String?, language: String, accountToken: String?, deviceType: String, planId: String
): Completable = deletePlanSubscription(authorization, language, accountToken, planId, deviceType)
