/*
 * Wraps account, login, profile, favourite, rating, bookmark, parental-control, subscription and
 * purchase operations as calls on CrmEndpointInterface, and returns the resulting Single or
 * Completable to the caller. Each method builds its endpoint proxy at call time from
 * RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl()), so the instance holds no state and every token
 * comes from the caller. Most methods share one shape: a null or empty auth token becomes null,
 * any other token becomes "Bearer <token>", and positional string values are named through
 * convertFieldsToJson wherever the endpoint takes a JSON body. Only getAccountInfo and
 * getFavourites add doOnSuccess steps, which copy server data into BookmarksManager and the stored
 * user info. Those copies happen only when a subscriber receives a successful response.
 */
package uk.brinerix.template.repositories

import android.util.Pair
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import uk.brinerix.template.api.CrmEndpointInterface
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.api.utils.JsonUtils.convertFieldsToJson
import uk.brinerix.template.api.utils.JsonUtils.convertPairsJsonValueToJson
import uk.brinerix.template.api.utils.RetrofitUtils
import uk.brinerix.template.managers.BookmarksManager
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetListResponse
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.Bookmark
import uk.brinerix.template.models.dto.BookmarkBodyRequest
import uk.brinerix.template.models.dto.BookmarkResponse
import uk.brinerix.template.models.dto.Contents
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
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.models.dto.VideoInfoResponse
import uk.brinerix.template.repositories.local.UserRepositoryImpl
import uk.brinerix.template.utils.ListUtils
import uk.brinerix.template.utils.AppUtils.getDeviceId

/**
 * Holds no fields, only the companion constants, so two instances behave the same and one instance
 * can be shared. Every method repeats the same Retrofit lookup rather than caching the proxy, so a
 * base URL returned by ApiUtils.getBaseUrl() is read again on each call.
 */
class CrmRepositoryImpl : CrmRepository {

    /**
     * Grant-type strings sent in the grant_type JSON field by the provider-specific social logins.
     * socialLogin does not use them and takes its grant type from the caller.
     */
    companion object {
        /**
         * Sent as grant_type by loginWithFacebook alongside the social token.
         */
        private const val GRANT_TYPE_FACEBOOK_LOGIN: String = "facebook_token"
        /**
         * Sent as grant_type by loginWithTwitter, which also sends a token secret.
         */
        private const val GRANT_TYPE_TWITTER_LOGIN: String = "twitter_token"
    }

    /**
     * Registers with exactly three named fields, so the caller never depends on the vararg size
     * mapping that register uses. The names array and the three values are given to
     * convertFieldsToJson in matching order: email, password, name.
     */
    override fun registerWithName(
        language: String,
        deviceType: String,
        deviceId: String,
        email: String,
        password: String,
        name: String
    ): Single<RegistrationResponse> {
        // Retrofit's create builds a proxy for the interface. Here it is built fresh on every call
        // rather than kept in a field.
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.register(
            language,
            deviceType,
            deviceId,
            convertFieldsToJson(arrayOf("email", "password", "name"), email, password, name)
        )
    }

    override fun register(
        language: String,
        deviceType: String,
        deviceId: String,
        vararg userParamsValues: String
    ): Single<RegistrationResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        // The count is the only thing that picks the mapping; no value is inspected. A call with
        // one or four values still reaches the endpoint, but with no field names.
        val fieldsNames: Array<String> = when (userParamsValues.size) {
            2 -> arrayOf("email", "password")
            3 -> arrayOf("email", "associatedID", "password")
            else -> arrayOf()
        }

        return apiInterface.register(
            language,
            deviceType,
            deviceId,
            convertFieldsToJson(fieldsNames, *userParamsValues)
        )
    }


    /**
     * Simple login that builds its body from name/value pairs instead of the names array used
     * elsewhere. The device type is fixed to "android". A null deviceId falls back to
     * getDeviceId(), so callers may omit it.
     */
    override fun login(
        language: String,
        deviceId: String?,
        username: String,
        password: String
    ): Single<LoginSuccessResponse> {
        // Each Pair carries its own key, so the order of the two pairs does not affect which value
        // gets which name.
        val body = convertPairsJsonValueToJson(
            Pair("username", username),
            Pair("password", password)
        )

        val apiInterface =
            RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl()).create(CrmEndpointInterface::class.java)

        // The elvis operator applies the fallback only for null. An empty deviceId string is
        // passed as it is.
        return apiInterface.simpleLogin(language, "android", deviceId ?: getDeviceId(), body)
    }

    /**
     * Login variant where the caller supplies the url, device type, device id and grant type. All
     * of them are forwarded unchanged to loginEmail. Only username and password go into the JSON
     * body, in that order.
     */
    override fun login(
        url: String,
        language: String,
        deviceType: String,
        deviceId: String,
        grantType: String,
        username: String,
        password: String
    ): Single<LoginSuccessResponse> {

        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.loginEmail(
            url,
            language,
            deviceType,
            deviceId,
            grantType,
            convertFieldsToJson(
                arrayOf("username", "password"),
                username,
                password
            )
        )
    }

    /**
     * Generic social login: loginProvider is sent as the grant_type field, so the caller decides
     * the provider. The device type is fixed to "android" and the device id always comes from
     * getDeviceId(), unlike loginWithFacebook and loginWithTwitter, which take both as arguments.
     */
    override fun socialLogin(
        language: String,
        oauthToken: String,
        loginProvider: String
    ): Single<LoginSuccessResponse> {

        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        // The body holds social_token and grant_type, matching oauthToken and loginProvider in
        // that order.
        return apiInterface.loginSocial(
            language,
            "android",
            getDeviceId(),
            convertFieldsToJson(
                arrayOf("social_token", "grant_type"),
                oauthToken,
                loginProvider
            )
        )
    }


    /**
     * Same endpoint as socialLogin, but the grant type is pinned to GRANT_TYPE_FACEBOOK_LOGIN and
     * the device fields come from the caller.
     */
    override fun loginWithFacebook(
        language: String,
        deviceType: String,
        deviceId: String,
        socialToken: String
    ): Single<LoginSuccessResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.loginSocial(
            language,
            deviceType,
            deviceId,
            convertFieldsToJson(
                arrayOf("social_token", "grant_type"),
                socialToken,
                GRANT_TYPE_FACEBOOK_LOGIN
            )
        )
    }

    /**
     * Twitter login needs a second credential. The body has three fields, social_token,
     * token_secret and grant_type, given in the same order as the three values.
     */
    override fun loginWithTwitter(
        language: String,
        deviceType: String,
        deviceId: String,
        socialToken: String,
        tokenSecret: String
    ): Single<LoginSuccessResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.loginSocial(
            language,
            deviceType,
            deviceId,
            convertFieldsToJson(
                arrayOf("social_token", "token_secret", "grant_type"),
                socialToken,
                tokenSecret,
                GRANT_TYPE_TWITTER_LOGIN
            )
        )
    }

    /**
     * Fetches the current profile and, on success, refreshes two local caches from it. The return
     * type is nullable because getProfile is called through the safe-call operator. The cache
     * writes run inside doOnSuccess, so they happen only when the returned Single is subscribed
     * and succeeds; an error or an unsubscribed Single leaves the caches as they were.
     */
    override fun getAccountInfo(
        authToken: String?,
        profileToken: String?,
        deviceType: String
    ): Single<AccountInfoResponse>? {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        // For example, authToken "abc" is sent as "Bearer abc", while both null and "" are sent as
        // null.
        return apiInterface.getProfile(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            profileToken,
            deviceType
        )?.doOnSuccess { t ->
            t?.data?.apply {
                // The profile's bookmark list replaces BookmarksManager's list before the user
                // info is stored. A response whose data is null skips both writes, because apply
                // runs only on a non-null data object.
                BookmarksManager.bookmarks = bookmarks as MutableList<Bookmark>
                // The whole response data object becomes the stored user info. A new
                // UserRepositoryImpl is created just for this assignment and is not kept.
                UserRepositoryImpl().userInfo = this
            }
        }
    }

    /**
     * Not part of the CrmRepository contract. It sends a caller-built JsonObject body as it is,
     * where setAccountInfo builds the body from positional values. The device type is fixed to
     * "android".
     */
    fun setProfile(
        accountToken: String?,
        authToken: String?,
        acceptLanguage: String,
        profileToken: String?,
        body: JsonObject
    ): Single<AccountInfoResponse> {
        // The token fallback and the Bearer wrapping work the same way as in setAccountInfo below.
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.setProfile(
            // Falls back to the account token when no profile token is given
            if (profileToken.isNullOrEmpty()) accountToken else profileToken,
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            "android",
            acceptLanguage,
            body
        )
    }

    /**
     * Updates profile fields whose names come from the number of values passed. The values must be
     * ordered to match the chosen names, because convertFieldsToJson receives the names array and
     * the values in parallel.
     */
    override fun setAccountInfo(
        accountToken: String?,
        authToken: String?,
        deviceType: String,
        acceptLanguage: String,
        profileToken: String?,
        vararg userParamsValues: String
    ): Single<AccountInfoResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        val fieldsNames: Array<String> = when (userParamsValues.size) {
            2 -> arrayOf("email", "password")
            3 -> arrayOf("email", "associatedID", "password")
            5 -> arrayOf("name", "email", "first_name", "last_name", "mobile_number")
            6 -> arrayOf("name", "email", "password", "first_name", "last_name", "promotions")
            7 -> arrayOf(
                "name",
                "email",
                "password",
                "first_name",
                "last_name",
                "promotions",
                "mobile_number"
            )
            else -> arrayOf()
        }

        // The profile token is preferred. When it is null or empty, the account token is sent in
        // the same position instead.
        return apiInterface.setProfile(
            if (profileToken.isNullOrEmpty()) accountToken else profileToken,
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            deviceType,
            acceptLanguage,
            convertFieldsToJson(fieldsNames, *userParamsValues)
        )
    }

    /**
     * Fetches one page of favourites and, on success, replaces the favourites in the stored user
     * info with a reduced form of the page. The device type is fixed to "android" and the layout
     * comes from ApiUtils.getDeviceLayout(), not from a parameter. Because the cache write is in
     * doOnSuccess, only the page just received is written. Loading page 2 overwrites the page-1
     * entries rather than adding to them.
     */
    override fun getFavourites(
        authToken: String?,
        language: String,
        profileToken: String?,
        assetType: String,
        genreId: String,
        layoutId: Long,
        page: String,
        limit: String
    ): Single<AssetListResponse>? {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.getFavorites(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            "android",
            ApiUtils.getDeviceLayout(),
            assetType,
            genreId,
            layoutId,
            page,
            limit
        )?.doOnSuccess { assetListResponse ->
            val favourites =
                ListUtils.map(assetListResponse?.data) { content: Contents ->
                    AccountInfoResponse.Favourites().apply {
                        // Each Contents entry becomes a Favourites object whose videoId is the
                        // content's own id.
                        videoId = content.id
                        // The asset id is read from the first stream, cast to VideoInfo, and its
                        // id converted to Int. Any exception on the way gives -1: an empty stream
                        // list, a first stream that is not a VideoInfo, or an id that cannot
                        // convert. For example, a first stream with id 42 gives 42, and an empty
                        // list gives -1.
                        assetId = try {
                            (content.streams[0] as VideoInfo).id.toInt()
                        } catch (e: Exception) {
                            -1
                        }
                    }
                }

            // A fresh repository instance is used both to read and to write the user info.
            val userRepository = UserRepositoryImpl()
            // The stored user info is read, its favourites replaced, and the object assigned back
            // through the userInfo setter, so the change goes through the same path as
            // getAccountInfo's write. When nothing is stored, the safe call skips the update and
            // null is assigned back.
            val userInfo = userRepository.userInfo
            userInfo?.favourites = favourites
            userRepository.userInfo = userInfo
        }
    }

    /**
     * Asks whether one asset is a favourite. The endpoint takes assetId before deviceType, unlike
     * the order of this method's own parameters.
     */
    override fun getIsFavourite(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<GetIsFavouriteResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.getIsFavorite(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            assetId,
            deviceType
        )
    }

    /**
     * Marks an asset as a favourite. It does not touch the cached favourites list that
     * getFavourites writes, so that list stays as it was until getFavourites runs again.
     */
    override fun setFavourite(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<SuccessResponseWithData> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.setFavorite(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            assetId,
            deviceType
        )
    }

    /**
     * Removes an asset from favourites. Like setFavourite, it leaves the cached favourites in the
     * stored user info unchanged.
     */
    override fun removeFavourite(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<SuccessResponseWithData> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.removeFavorite(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            assetId,
            deviceType
        )
    }

    /**
     * Reads this profile's rating for one asset. The arguments are forwarded in the endpoint's
     * order, with assetId before deviceType.
     */
    override fun getUserRating(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int
    ): Single<GetUserRatingResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.getUserRating(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            assetId,
            deviceType
        )
    }

    /**
     * Sends a rating for an asset. The rating Int is forwarded without any range check, so any
     * bounds are left to the server.
     */
    override fun setUserRating(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        assetId: Int,
        rating: Int
    ): Single<SuccessResponseWithData> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.setUserRating(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            assetId,
            deviceType,
            rating
        )
    }


    /**
     * Logs out the given profile. The result is a Completable, so callers only learn whether the
     * request succeeded. No local cache, such as BookmarksManager or the stored user info, is
     * cleared here.
     */
    override fun logout(
        authToken: String?,
        profileToken: String?,
        deviceType: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.logout(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            profileToken,
            deviceType
        )
    }

    /**
     * Exchanges tokens for a new one. The parameter named authorization gets the same Bearer
     * wrapping that other methods apply to authToken, so pass the raw token, not a string that
     * already starts with "Bearer ".
     */
    override fun refreshToken(
        authorization: String?,
        accountToken: String?,
        deviceType: String
    ): Single<RefreshTokenResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.refreshToken(
            if (authorization.isNullOrEmpty()) null else "Bearer $authorization",
            accountToken,
            deviceType
        )
    }


    /**
     * Lists the live sessions for the profile through getLiveSessions, wrapped as
     * AccountSessionsResponse.
     */
    override fun getDevices(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String
    ): Single<AccountSessionsResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getLiveSessions(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            deviceType
        )
    }

    /**
     * Asks the server to reset the parental PIN for the profile. Only completion or failure is
     * reported back.
     */
    override fun recoverParentalPin(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.resetParentalPin(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            deviceType
        )
    }

    /**
     * Password recovery by email alone. It needs no auth token and reports only completion.
     */
    override fun recoverPassword(language: String, email: String): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.resetPassword(
            language,
            email
        )
    }

    /**
     * Overload that sends a caller-built JSON body instead of a bare email and returns the
     * server's wrapped SuccessResponse. Overload resolution picks between the two versions by the
     * type of the second argument.
     */
    override fun recoverPassword(
        language: String,
        jsonObjectBody: JsonObject
    ): Single<DataEnvelope<SuccessResponse>> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.resetPassword(
            language,
            jsonObjectBody
        )
    }

    /**
     * Lists the profiles under an account, using the account token rather than a profile token.
     */
    override fun getProfiles(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String
    ): Single<ProfilesResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getAccountProfiles(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            accountToken,
            deviceType
        )
    }

    /**
     * Deletes a profile by its numeric id. The account token identifies whose profile it is.
     */
    override fun deleteProfile(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.deleteAccountProfile(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            accountToken,
            deviceType,
            profileId
        )
    }

    /**
     * Creates a profile with an uploaded image file. Which endpoint overload is called depends on
     * email and password together.
     */
    override fun createProfileWithUploadedImage(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        profileName: RequestBody,
        email: RequestBody?,
        password: RequestBody?,
        profileImage: MultipartBody.Part
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        // Only when both email and password are null does the call drop them. If either one is
        // given, the longer overload is used and the missing one is sent as null; for example,
        // email set and password null takes the second branch.
        return if (password == null && email == null) {
            apiInterface.createAccountProfile(
                if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
                language,
                accountToken,
                deviceType,
                profileName,
                profileImage
            )
        } else {
            apiInterface.createAccountProfile(
                if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
                language,
                accountToken,
                deviceType,
                profileName,
                email,
                password,
                profileImage
            )
        }
    }

    /**
     * Creates a profile whose picture is a named avatar instead of an uploaded file. Email and the
     * avatar name are non-null here, unlike createProfileWithUploadedImage.
     */
    override fun createProfileWithAvatar(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        profileName: RequestBody,
        email: RequestBody,
        avatarName: RequestBody
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.createAccountProfile(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            accountToken,
            deviceType,
            profileName,
            email,
            avatarName
        )
    }

    /**
     * Fetches the avatar choices. The two numeric arguments are fixed, so only the device type
     * varies between calls. No auth token or language is sent.
     */
    override fun getAvatars(deviceType: String): Single<AvatarsResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getAvatars(
            1000,
            1,
            deviceType
        )
    }

    /**
     * Renames a profile. Both multipart bodies are nullable and are forwarded as they are, so the
     * caller decides which of name and email to send.
     */
    override fun renameProfile(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int,
        newProfileName: RequestBody?,
        email: RequestBody?
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.renameAccountProfile(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            profileId,
            newProfileName,
            email
        )
    }

    /**
     * Changes a profile picture by uploading a file part. It shares its name with the avatar
     * version below; Kotlin picks between them by the type of the last argument.
     */
    override fun updateProfileImage(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int,
        profileName: RequestBody,
        email: RequestBody,
        imageFile: MultipartBody.Part
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.changeProfileImage(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            profileId,
            profileName,
            email,
            imageFile
        )
    }

    /**
     * Changes a profile picture to a named avatar. The avatar name is a RequestBody, which selects
     * the matching changeProfileImage overload.
     */
    override fun updateProfileImage(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        profileId: Int,
        profileName: RequestBody,
        email: RequestBody,
        avatarName: RequestBody
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.changeProfileImage(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            profileId,
            profileName,
            email,
            avatarName
        )
    }

    /**
     * appLanguage is sent with the request, while the language being set travels in the JSON body
     * as its only field, "language". The two can differ, for example an app in English switching
     * the account to French.
     */
    override fun updateUserLanguage(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        language: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.updateUserLanguage(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            convertFieldsToJson(
                arrayOf("language"),
                language
            )
        )
    }

    /**
     * The body holds oldpassword and password, with the old value first and the new one second,
     * matching the names array.
     */
    override fun changePassword(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        oldPassword: String,
        newPassword: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.changePassword(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            convertFieldsToJson(
                arrayOf("oldpassword", "password"),
                oldPassword,
                newPassword
            )
        )
    }

    /**
     * The body holds oldparentalpin and parentalpin in the same old-then-new order.
     */
    override fun changePin(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        oldPin: String,
        newPin: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.changePin(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            convertFieldsToJson(arrayOf("oldparentalpin", "parentalpin"), oldPin, newPin)
        )
    }

    /**
     * Unlike getFavourites, the device layout here comes from the caller rather than
     * ApiUtils.getDeviceLayout(). All filters are forwarded as strings, including layoutId, which
     * getFavourites takes as a Long.
     */
    override fun getBookmarkList(
        authToken: String?,
        language: String,
        accountToken: String?,
        deviceType: String,
        deviceLayout: String,
        assetType: String,
        genreId: String,
        layoutId: String
    ): Single<AssetListResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.getBookmarks(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            accountToken,
            deviceType,
            deviceLayout,
            assetType,
            genreId,
            layoutId
        )
    }

    /**
     * Reads the saved position for a single asset. It leaves BookmarksManager alone; only
     * getAccountInfo writes that.
     */
    override fun getBookmark(
        authToken: String?,
        language: String,
        accountToken: String?,
        assetID: Int,
        deviceType: String
    ): Single<BookmarkResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.getBookmark(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            accountToken,
            assetID,
            deviceType
        )
    }


    /**
     * Saves a playback position. The body carries the bookmark value and, optionally, the release
     * stream. Zero is treated as "no stream": releaseStream 0 is sent as null, and any other
     * value, such as 3, is sent as 3. assetId and bookmark are Longs, not Ints.
     */
    override fun bookmark(
        authToken: String?,
        appLanguage: String,
        profileToken: String?,
        deviceType: String,
        assetId: Long,
        bookmark: Long,
        releaseStream: Int
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.setBookmark(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            profileToken,
            assetId,
            deviceType,
            BookmarkBodyRequest(
                bookmark,
                if (releaseStream != 0) releaseStream else null
            )
        )
    }

    /**
     * Checks a parental PIN through a one-field JSON body named parentalpin. The pin may be null
     * and is handed to convertFieldsToJson as it is.
     */
    override fun checkParentalPin(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        pin: String?
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.checkParentalPin(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            convertFieldsToJson(
                arrayOf("parentalpin"), pin
            )
        )
    }

    /**
     * Changes a profile's parental-control level. Here the PIN is passed as a separate argument
     * rather than in a JSON body as in checkParentalPin.
     */
    override fun changeParentalControl(
        authToken: String?,
        appLanguage: String,
        profileToken: String?,
        deviceType: String,
        parentalControlId: Int,
        parentalPin: String
    ): Single<SuccessResponseWithData> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.changeParentalControl(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            profileToken,
            deviceType,
            parentalControlId,
            parentalPin
        )
    }

    /**
     * Submits a purchase. All six purchase strings are forwarded in the same order as this
     * method's parameters, with no checks here, so the caller must keep the order the endpoint
     * expects.
     */
    override fun performPurchase(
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
    ): Single<SuccessResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.performPurchase(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            productId,
            purchaseType,
            paymentGateway,
            storeProductId,
            paymentMethodToken,
            storeProductToken
        )
    }

    /**
     * Fetches the Stripe customer id tied to the account.
     */
    override fun getStripeCustomerId(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String
    ): Single<StripeCustomerIdResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)
        return apiInterface.getStripeCustomerId(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType
        )
    }

    /**
     * Lists purchasable subscriptions. Only the auth token, language and device type are sent; no
     * account or profile token.
     */
    override fun getAvailableSubscriptions(
        authToken: String?,
        appLanguage: String,
        deviceType: String
    ): Single<AvailableSubscriptionsResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getAvailableSubscriptions(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            deviceType
        )
    }

    /**
     * Lists the profile's subscriptions. A fixed "active" string is sent in the slot where
     * fetchUserSubscriptionsWithFilter sends a caller-chosen filter, so this method cannot ask for
     * any other set.
     */
    override fun getUserSubscriptions(
        authToken: String?,
        appLanguage: String,
        deviceType: String,
        profileToken: String?
    ): Single<UserSubscriptionsResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getUserSubscriptions(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            profileToken,
            "active",
            deviceType
        )
    }

    /**
     * Checks whether the account may play an asset. assetId is nullable and is sent before
     * deviceType, as the endpoint expects.
     */
    override fun checkAssetEntitlements(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        assetId: String?
    ): Single<AssetEntitlementResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.checkAssetEntitlements(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            assetId,
            deviceType
        )
    }

    /**
     * Fetches stream details for one stream of an asset. Neither an account nor a profile token is
     * sent; only the Bearer auth token identifies the user.
     */
    override fun fetchStream(
        authToken: String?,
        language: String,
        deviceType: String,
        deviceLayout: String,
        assetId: String,
        streamId: String
    ): Single<VideoInfoResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(
            ApiUtils.getBaseUrl()
        ).create(CrmEndpointInterface::class.java)

        return apiInterface.getStream(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            assetId,
            streamId,
            deviceType,
            deviceLayout
        )
    }

    /**
     * Fetches the profile's subscriptions with no filter argument, through a different endpoint
     * than getUserSubscriptions.
     */
    override fun fetchUserSubscriptions(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String
    ): Single<ProfileSubscriptionsResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getProfileSubscriptions(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            deviceType
        )
    }

    /**
     * Like fetchUserSubscriptions, but the filter string comes from the caller and is sent before
     * deviceType.
     */
    override fun fetchUserSubscriptionsWithFilter(
        authToken: String?,
        language: String,
        profileToken: String?,
        deviceType: String,
        filterType: String
    ): Single<ProfileSubscriptionsResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getProfileSubscriptionsWithFilter(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            profileToken,
            filterType,
            deviceType
        )
    }

    /**
     * Renews a subscription through the given payment gateway. The three strings are forwarded in
     * the order gateway, product, subscription token.
     */
    override fun fetchRenewSubscription(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        paymentGateway: String,
        productId: String,
        subscriptionToken: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.renewSubscription(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            paymentGateway,
            productId,
            subscriptionToken
        )
    }

    /**
     * Deletes the subscription identified by planId. Only completion or failure comes back.
     */
    override fun fetchDeleteSubscription(
        authToken: String?,
        appLanguage: String,
        accountToken: String?,
        deviceType: String,
        planId: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.deleteSubscription(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            accountToken,
            deviceType,
            planId
        )
    }

    /**
     * Registers the device's Firebase token for the user. No account or profile token is sent.
     */
    override fun sendFirebaseToken(
        authToken: String?,
        appLanguage: String,
        deviceType: String,
        firebaseToken: String
    ): Completable {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.sendFirebaseToken(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            appLanguage,
            deviceType,
            firebaseToken
        )
    }

    /**
     * Logs in without credentials or an auth token, using only the app language, device type and
     * device id. It returns the same response type as the other logins.
     */
    override fun anonymousLogin(
        appLanguage: String,
        deviceType: String,
        deviceId: String
    ): Single<LoginSuccessResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.loginAnonymous(
            appLanguage,
            deviceType,
            deviceId
        )
    }

    /**
     * Fetches account-specific information for one asset. The assetId is nullable and is sent
     * before deviceType.
     */
    override fun fetchAccountAssetInfo(
        authToken: String?,
        acceptLanguage: String,
        accountToken: String?,
        assetId: String?,
        deviceType: String
    ): Single<AccountAssetInfoResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getAccountAssetInfo(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            acceptLanguage,
            accountToken,
            assetId,
            deviceType
        )
    }

    /**
     * Fetches account-specific episode information for a season. The seasonId is nullable and is
     * sent before deviceType.
     */
    override fun fetchAccountEpisodesInfo(
        authToken: String?,
        acceptLanguage: String,
        accountToken: String?,
        seasonId: String?,
        deviceType: String
    ): Single<AccountEpisodesInfoResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getAccountEpisodesInfo(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            acceptLanguage,
            accountToken,
            seasonId,
            deviceType
        )
    }

    /**
     * Follows a url given by the caller instead of rebuilding the query from ids, so paging goes
     * through whatever url the caller holds. No device type or account token is sent here.
     */
    override fun fetchNextAccountEpisodesInfo(
        authToken: String?,
        language: String,
        url: String
    ): Single<AccountEpisodesInfoResponse> {
        val apiInterface = RetrofitUtils.getRetrofit(ApiUtils.getBaseUrl())
            .create(CrmEndpointInterface::class.java)

        return apiInterface.getNextAccountEpisodesInfo(
            if (authToken.isNullOrEmpty()) null else "Bearer $authToken",
            language,
            url
        )
    }
}
