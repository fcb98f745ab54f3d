/*
 * Declares the CRM requests as Rx sources, with no state of its own: a Single emits the parsed
 * response or fails, and a Completable only completes or fails. Callers choose the schedulers and
 * keep the disposables, as SubscriptionPlansPresenter does. Tokens are nullable Strings, and each
 * method takes either an account token or a profile token, or neither. The language and device
 * type are non-null. Where the device type comes before an id, the order matches the
 * CrmEndpointCalls extensions, which reorder the arguments for the endpoint interface.
 */
package uk.brinerix.template.repositories

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetListResponse
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.BookmarkResponse
import uk.brinerix.template.models.dto.DataEnvelope
import uk.brinerix.template.models.dto.GetIsFavouriteResponse
import uk.brinerix.template.models.dto.GetUserRatingResponse
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.models.dto.ProfileSubscriptionsResponse
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.models.dto.RefreshTokenResponse
import uk.brinerix.template.models.dto.RegistrationResponse
import uk.brinerix.template.models.dto.StripeCustomerIdResponse
import uk.brinerix.template.models.dto.SuccessResponse
import uk.brinerix.template.models.dto.SuccessResponseWithData
import uk.brinerix.template.models.dto.UserSubscriptionsResponse
import uk.brinerix.template.models.dto.VideoInfoResponse

/**
 * The CRM calls: accounts, sessions, profiles, favourites, ratings, bookmarks, parental controls,
 * purchases and subscriptions. Each returns the Rx source of its request.
 */
interface CrmRepository {
    /**
     * Sends the name as its own argument, unlike register.
     */
    fun registerWithName(
        language: String,
        deviceType: String,
        deviceId: String,
        email: String,
        password: String,
        name: String
    ): Single<RegistrationResponse>

    /**
     * The registration fields come as a vararg, so the compiler checks neither their count nor
     * their order.
     */
    fun register(
        language: String,
        deviceType: String,
        deviceId: String,
        vararg userParamsValues: String
    ): Single<RegistrationResponse>

    /**
     * Takes no device type, and the device id may be null.
     */
    fun login(
        language: String,
        deviceId: String?,
        username: String,
        password: String
    ): Single<LoginSuccessResponse>

    /**
     * Also takes the url to call and the grant type, besides the credentials.
     */
    fun login(
        url: String,
        language: String,
        deviceType: String,
        deviceId: String,
        grantType: String,
        username: String,
        password: String
    ): Single<LoginSuccessResponse>

    fun socialLogin(
        language: String,
        oauthToken: String,
        loginProvider: String
    ): Single<LoginSuccessResponse>

    fun loginWithFacebook(
        language: String,
        deviceType: String,
        deviceId: String,
        socialToken: String
    ): Single<LoginSuccessResponse>

    /**
     * Needs the token secret as well as the token, unlike loginWithFacebook.
     */
    fun loginWithTwitter(
        language: String,
        deviceType: String,
        deviceId: String,
        socialToken: String,
        tokenSecret: String
    ): Single<LoginSuccessResponse>

    /**
     * The return type is nullable, so callers must handle the case where no request is returned.
     */
    fun getAccountInfo(
        authToken: String?,
        profileToken: String?,
        deviceType: String
    ): Single<AccountInfoResponse>?

    fun setAccountInfo(
        accountToken: String?,
        authToken: String?,
        deviceType: String,
        acceptLanguage: String,
        profileToken: String?,
        vararg userParamsValues: String
    ): Single<AccountInfoResponse>

    /**
     * The return type is nullable; layoutId is a Long here, and page and limit are passed as
     * Strings.
     */
    fun getFavourites(
        authToken: String?,
        language: String,
        profileToken: String?,
        assetType: String,
        genreId: String,
        layoutId: Long,
        page: String,
        limit: String
    ): Single<AssetListResponse>?

    fun getIsFavourite(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<GetIsFavouriteResponse>

    /**
     * setFavourite and removeFavourite take the same arguments and differ only in the request they
     * make.
     */
    fun setFavourite(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<SuccessResponseWithData>

    fun removeFavourite(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<SuccessResponseWithData>

    fun getUserRating(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<GetUserRatingResponse>

    /**
     * Same arguments as getUserRating, plus the rating value as an Int.
     */
    fun setUserRating(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int,
        rating: Int
    ): Single<SuccessResponseWithData>

    /**
     * Takes the session id and the device name, where most methods take the device type.
     */
    fun logout(
        authToken: String?,
        sessionId: String?,
        deviceName: String
    ): Completable

    fun refreshToken(
        authorization: String?,
        accountToken: String?,
        deviceType: String
    ): Single<RefreshTokenResponse>

    /**
     * Emits the account's sessions as an AccountSessionsResponse.
     */
    fun getDevices(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String
    ): Single<AccountSessionsResponse>

    /**
     * Only completes or fails; nothing is returned to the caller.
     */
    fun recoverParentalPin(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String
    ): Completable

    /**
     * Sends the email alone and only completes or fails.
     */
    fun recoverPassword(
        language: String,
        email: String
    ): Completable

    /**
     * Sends a JSON body and emits the outcome wrapped in a DataEnvelope, where the caller reads
     * it.
     */
    fun recoverPassword(
        language: String,
        jsonObjectBody: JsonObject
    ): Single<DataEnvelope<SuccessResponse>>

    fun getProfiles(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String
    ): Single<ProfilesResponse>

    /**
     * The device type comes before the profile id, as the deleteAccountProfile extension expects.
     */
    fun deleteProfile(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int
    ): Completable

    /**
     * Email and password may be null; the image is sent as a multipart file part.
     */
    fun createProfileWithUploadedImage(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        profileName: RequestBody,
        email: RequestBody?,
        password: RequestBody?,
        profileImage: MultipartBody.Part
    ): Completable

    /**
     * Chooses a stored avatar by name instead of uploading an image, and the email is required.
     */
    fun createProfileWithAvatar(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        profileName: RequestBody,
        email: RequestBody,
        avatarName: RequestBody
    ): Completable

    /**
     * Needs no token or language, only the device type.
     */
    fun getAvatars(
        deviceType: String
    ): Single<AvatarsResponse>

    /**
     * The new name and the email may both be null request bodies.
     */
    fun renameProfile(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int,
        newProfileName: RequestBody?,
        email: RequestBody?
    ): Completable

    /**
     * Kotlin picks this overload when the last argument is a MultipartBody.Part, which uploads a
     * file.
     */
    fun updateProfileImage(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int,
        profileName: RequestBody,
        email: RequestBody,
        imageFile: MultipartBody.Part
    ): Completable

    /**
     * Kotlin picks this overload when the last argument is a RequestBody, which names an avatar.
     */
    fun updateProfileImage(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int,
        profileName: RequestBody,
        email: RequestBody,
        avatarName: RequestBody
    ): Completable

    fun updateUserLanguage(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        language: String
    ): Completable

    fun changePassword(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        oldPassword: String,
        newPassword: String
    ): Completable

    /**
     * Needs the old PIN with the new one; the outcome is only completion or error.
     */
    fun changePin(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        oldPin: String,
        newPin: String
    ): Completable

    /**
     * layoutId is a String here, where getFavourites takes a Long.
     */
    fun getBookmarkList(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        deviceLayout: String,
        assetType: String,
        genreId: String,
        layoutId: String
    ): Single<AssetListResponse>

    /**
     * The asset id comes before the device type, the reverse of most methods here.
     */
    fun getBookmark(
        authToken: String?,
        language: String,
        accountToken: String?,
        assetID: Int,
        deviceType: String
    ): Single<BookmarkResponse>

    /**
     * assetId is a Long here, while the favourite and rating calls take an Int.
     */
    fun bookmark(
        authToken: String?,
        appLanguage: String,
        profileToken: String?,
        deviceType: String,
        assetId: Long,
        bookmark: Long,
        releaseStream: Int
    ): Completable

    /**
     * The PIN may be null, and the outcome is only completion or error.
     */
    fun checkParentalPin(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        pin: String?
    ): Completable

    /**
     * Sends the chosen parental-control id together with the parental PIN.
     */
    fun changeParentalControl(
        authToken: String?,
        appLanguage: String,
        profileToken: String?,
        deviceType: String,
        parentalControlId: Int,
        parentalPin: String
    ): Single<SuccessResponseWithData>

    /**
     * Every purchase field is a non-null String, so each one must be supplied.
     */
    fun performPurchase(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        productId: String,
        purchaseType: String,
        paymentGateway: String,
        storeProductId: String,
        paymentMethodToken: String,
        storeProductToken: String
    ): Single<SuccessResponse>

    fun getStripeCustomerId(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String
    ): Single<StripeCustomerIdResponse>

    /**
     * Takes no account or profile token; SubscriptionPlansPresenter passes "android" as the device
     * type.
     */
    fun getAvailableSubscriptions(
        authToken: String?,
        appLanguage: String,
        deviceType: String
    ): Single<AvailableSubscriptionsResponse>

    /**
     * SubscriptionPlansPresenter passes the account token as profileToken.
     */
    fun getUserSubscriptions(
        authToken: String?,
        appLanguage: String,
        deviceType: String,
        profileToken: String?
    ): Single<UserSubscriptionsResponse>

    /**
     * The asset id may be null.
     */
    fun checkAssetEntitlements(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        assetId: String?
    ): Single<AssetEntitlementResponse>

    /**
     * Takes no account or profile token, only the asset and stream ids with the device layout.
     */
    fun fetchStream(
        authToken: String?,
        language: String,
        deviceType: String,
        deviceLayout: String,
        assetId: String,
        streamId: String
    ): Single<VideoInfoResponse>

    fun fetchUserSubscriptions(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String
    ): Single<ProfileSubscriptionsResponse>

    /**
     * Same as fetchUserSubscriptions, with one extra filterType argument.
     */
    fun fetchUserSubscriptionsWithFilter(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        filterType: String
    ): Single<ProfileSubscriptionsResponse>

    fun fetchRenewSubscription(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        paymentGateway: String,
        productId: String,
        subscriptionToken: String
    ): Completable

    /**
     * The plan id is a String and comes after the device type, matching the deleteSubscription
     * extension.
     */
    fun fetchDeleteSubscription(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        planId: String
    ): Completable

    /**
     * Takes no account or profile token.
     */
    fun sendFirebaseToken(
        authToken: String?,
        appLanguage: String,
        deviceType: String,
        firebaseToken: String
    ): Completable

    /**
     * Takes no credentials and emits the same LoginSuccessResponse as the other logins.
     */
    fun anonymousLogin(
        appLanguage: String,
        deviceType: String,
        deviceId: String
    ): Single<LoginSuccessResponse>

    /**
     * The asset id comes before the device type.
     */
    fun fetchAccountAssetInfo(
        authToken: String?,
        acceptLanguage: String,
        accountToken: String?,
        assetId: String?,
        deviceType: String
    ): Single<AccountAssetInfoResponse>

    /**
     * The season id may be null and comes before the device type.
     */
    fun fetchAccountEpisodesInfo(
        authToken: String?,
        acceptLanguage: String,
        accountToken: String?,
        seasonId: String?,
        deviceType: String
    ): Single<AccountEpisodesInfoResponse>

    /**
     * Takes a url in place of the season id and device type.
     */
    fun fetchNextAccountEpisodesInfo(
        authToken: String?,
        language: String,
        url: String
    ): Single<AccountEpisodesInfoResponse>
}
