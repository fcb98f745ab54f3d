/*
 * Declares the Retrofit calls of the account service, and Retrofit builds their implementation
 * from the annotations. Each call yields an RxJava Single or Completable that sends its request
 * when subscribed and fails with an HttpException on a non-2xx reply. Most routes take the same
 * pieces in varying order: an Authorization header, an Accept-Language header, the token filling
 * {account_token}, and the device type as a query. The companion constants and those imported from
 * CmsEndpointInterface are the wire names, so each @Path value must equal a placeholder in its
 * route. defaultLastPathSegmentsToIgnore matches routes by their last segment only, so any new
 * route ending in one of its names falls under it too.
 */
package uk.brinerix.template.api

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import uk.brinerix.template.api.CmsEndpointInterface.Companion.ACCEPT_LANGUAGE
import uk.brinerix.template.api.CmsEndpointInterface.Companion.AUTHORIZATION
import uk.brinerix.template.api.CmsEndpointInterface.Companion.DEVICE_LAYOUT
import uk.brinerix.template.api.CmsEndpointInterface.Companion.DEVICE_TYPE
import uk.brinerix.template.api.CmsEndpointInterface.Companion.LIMIT
import uk.brinerix.template.api.CmsEndpointInterface.Companion.PAGE
import uk.brinerix.template.models.dto.AccountAssetInfoResponse
import uk.brinerix.template.models.dto.AccountEpisodesInfoResponse
import uk.brinerix.template.models.dto.AccountInfoResponse
import uk.brinerix.template.models.dto.AccountSessionsResponse
import uk.brinerix.template.models.dto.AssetEntitlementResponse
import uk.brinerix.template.models.dto.AssetListResponse
import uk.brinerix.template.models.dto.AvailableSubscriptionsResponse
import uk.brinerix.template.models.dto.AvatarsResponse
import uk.brinerix.template.models.dto.BookmarkBodyRequest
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
 * The account API (sign-up, logins, sessions, profiles, favourites, ratings, bookmarks, parental
 * controls, purchases, subscriptions), relative to the configured base url. The signed-in calls
 * carry "Bearer <token>" in Authorization; the account (or profile) token is the path segment after
 * accounts/. The routes whose last segment is in [defaultLastPathSegmentsToIgnore] are never
 * retried by [RefreshTokenAuthenticator].
 */
interface CrmEndpointInterface {

    /**
     * Sign-up: the JSON body is sent unchanged, the device type and id travel as query parameters,
     * and no Authorization header is sent because the caller has no session yet.
     */
    @POST("register")
    fun register(
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_ID) deviceId: String,
        @Body body: JsonObject
    ): Single<RegistrationResponse>

    /**
     * Unlike the other logins, deviceId may be null here; Retrofit then leaves the device_id query
     * out rather than sending an empty value.
     */
    @POST("login")
    fun simpleLogin(
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_ID) deviceId: String?,
        @Body body: JsonObject
    ): Single<LoginSuccessResponse>

    /**
     * The address comes from url: a relative one resolves against the base url, and an absolute
     * one replaces it; grant_type is appended as a query. Because defaultLastPathSegmentsToIgnore
     * compares last segments, this call falls under it only when the url passed ends in one of its
     * names.
     */
    @POST
    fun loginEmail(
        @Url url: String,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_ID) deviceId: String,
        @Query("grant_type") grantType: String,
        @Body body: JsonObject
    ): Single<LoginSuccessResponse>

    /**
     * Its last segment "social" is what places this route in defaultLastPathSegmentsToIgnore; the
     * body is passed through as the caller builds it.
     */
    @POST("login/social")
    fun loginSocial(
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_ID) deviceId: String,
        @Body body: JsonObject
    ): Single<LoginSuccessResponse>

    /**
     * Takes no body, so only the device type and id identify the caller; the reply has the same
     * LoginSuccessResponse shape as the other logins.
     */
    @POST("login/anonymous")
    fun loginAnonymous(
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_ID) deviceId: String
    ): Single<LoginSuccessResponse>

    /**
     * Here ACCOUNT_TOKEN names a query parameter rather than a path segment, so the token goes out
     * as ?account_token=...; a null authorization or token drops that header or parameter instead
     * of failing. As a Completable, the reply body is ignored and only success or an HTTP error is
     * reported.
     */
    @POST("logout")
    fun logout(
        @Header(AUTHORIZATION) authorization: String?,
        @Query(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Completable

    /**
     * Same header and query layout as logout, but the reply is parsed as RefreshTokenResponse;
     * both nullable values are likewise omitted when null.
     */
    @POST("refresh_token")
    fun refreshToken(
        @Header(AUTHORIZATION) authorization: String?,
        @Query(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<RefreshTokenResponse>

    /**
     * This method shares its name with the next one, and Kotlin tells them apart by parameter
     * type. This one posts a form with a single email field to password/reset and reports only
     * success or failure.
     */
    @FormUrlEncoded
    @POST("password/reset")
    fun resetPassword(
        @Header(ACCEPT_LANGUAGE) language: String,
        @Field("email") email: String
    ): Completable

    /**
     * The JsonObject overload goes to a different route, password/recover, and returns the reply
     * wrapped in DataEnvelope, so the argument type alone decides which route is called.
     */
    @POST("password/recover")
    fun resetPassword(
        @Header(ACCEPT_LANGUAGE) language: String,
        @Body body: JsonObject
    ): Single<DataEnvelope<SuccessResponse>>

    @GET("accounts/{account_token}")
    fun getProfile(
        @Header(AUTHORIZATION) authorization: String?,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AccountInfoResponse>

    /**
     * The path comes first here, unlike in the neighbouring calls, but Retrofit maps parameters by
     * annotation, so only the caller's argument order is affected.
     */
    @PUT("accounts/{account_token}")
    fun setProfile(
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Header(AUTHORIZATION) authorization: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Header(ACCEPT_LANGUAGE) acceptLanguage: String,
        @Body body: JsonObject
    ): Single<AccountInfoResponse>

    /**
     * Completable: any reply body is discarded, so the caller learns only whether the language
     * change succeeded.
     */
    @PUT("accounts/{account_token}/language")
    fun updateUserLanguage(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Body body: JsonObject
    ): Completable

    @PUT("accounts/{account_token}/password")
    fun changePassword(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Body body: JsonObject
    ): Completable

    @PUT("accounts/{account_token}/parental_pin")
    fun changePin(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Body body: JsonObject
    ): Completable

    @POST("accounts/{account_token}/parental_pin/check")
    fun checkParentalPin(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Body body: JsonObject
    ): Completable

    @POST("accounts/{account_token}/parental_pin/reset")
    fun resetParentalPin(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Completable

    /**
     * Form-encoded: parental_control_id is sent as the decimal text of the Int, and both fields
     * are required, so the PIN must accompany every change.
     */
    @FormUrlEncoded
    @PUT("accounts/{account_token}/parental_controls")
    fun changeParentalControl(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Field("parental_control_id") parentalControlId: Int,
        @Field("parentalpin") parentalPin: String
    ): Single<SuccessResponseWithData>

    @GET("accounts/{account_token}/sessions")
    fun getLiveSessions(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AccountSessionsResponse>

    /**
     * Paged list: page and limit are Strings here while getAvatars takes Ints, and layoutId is a
     * Long while getBookmarks takes a String. Retrofit sends each as its toString text, so on the
     * wire they look alike.
     */
    @GET("accounts/{account_token}/favourites")
    fun getFavorites(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_LAYOUT) deviceLayout: String,
        @Query(ASSET_TYPE) assetType: String,
        @Query(GENRE_ID) genreId: String,
        @Query(LAYOUT_ID) layoutId: Long,
        @Query(PAGE) page: String,
        @Query(LIMIT) limit: String
    ): Single<AssetListResponse>

    /**
     * One path, accounts/{account_token}/favourites/{asset_id}, serves three verbs: GET reads the
     * flag, POST adds the asset and DELETE removes it. The Int asset id is written into the path
     * as decimal text.
     */
    @GET("accounts/{account_token}/favourites/{asset_id}")
    fun getIsFavorite(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Path(ASSET_ID) assetId: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<GetIsFavouriteResponse>

    /**
     * Adds the asset to the favourites; the only difference from getIsFavorite and removeFavorite
     * is the verb and the parsed reply.
     */
    @POST("accounts/{account_token}/favourites/{asset_id}")
    fun setFavorite(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Path(ASSET_ID) assetId: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<SuccessResponseWithData>

    /**
     * Removes the asset from the favourites, with the same path and parameters as setFavorite.
     */
    @DELETE("accounts/{account_token}/favourites/{asset_id}")
    fun removeFavorite(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Path(ASSET_ID) assetId: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<SuccessResponseWithData>

    @GET("accounts/{account_token}/ratings/{asset_id}")
    fun getUserRating(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Path(ASSET_ID) assetId: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<GetUserRatingResponse>

    /**
     * The rating is sent as a form field of decimal text; the route is the same as
     * getUserRating's, and only the POST verb tells the two apart.
     */
    @FormUrlEncoded
    @POST("accounts/{account_token}/ratings/{asset_id}")
    fun setUserRating(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Path(ASSET_ID) assetId: Int,
        @Query(DEVICE_TYPE) deviceType: String,
        @Field("rating") rating: Int
    ): Single<SuccessResponseWithData>

    /**
     * Unlike getFavorites, this list takes no page or limit, so the reply holds whatever the
     * server returns in one response.
     */
    @GET("accounts/{account_token}/bookmarks")
    fun getBookmarks(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_LAYOUT) deviceLayout: String,
        @Query(ASSET_TYPE) assetType: String,
        @Query(GENRE_ID) genreId: String,
        @Query(LAYOUT_ID) layoutId: String
    ): Single<AssetListResponse>

    @GET("accounts/{account_token}/bookmarks/{asset_id}")
    fun getBookmark(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(ASSET_ID) assetId: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<BookmarkResponse>

    /**
     * assetId is a Long here, while getBookmark takes an Int for the same path segment. The
     * BookmarkBodyRequest is written by the converter configured on the Retrofit instance, and the
     * Completable ignores any reply body.
     */
    @POST("accounts/{account_token}/bookmarks/{asset_id}")
    fun setBookmark(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Path(ASSET_ID) assetId: Long,
        @Query(DEVICE_TYPE) deviceType: String,
        @Body body: BookmarkBodyRequest
    ): Completable

    @GET("accounts/{account_token}/profiles")
    fun getAccountProfiles(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<ProfilesResponse>

    /**
     * The path carries both the account token and the numeric profile id; as a Completable, the
     * call does not return the deleted profile.
     */
    @DELETE("accounts/{account_token}/profiles/{profile_id}")
    fun deleteAccountProfile(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(PROFILE_ID) profileId: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Completable

    @Multipart
    @POST("accounts/{account_token}/profiles")
    fun createAccountProfile(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Part(NAME) profileName: RequestBody,
        @Part profileImage: MultipartBody.Part
    ): Completable

    /**
     * email and password are nullable, and a null RequestBody is left out of the multipart body,
     * so either may be omitted while the image is still required.
     */
    @Multipart
    @POST("accounts/{account_token}/profiles")
    fun createAccountProfile(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Part(NAME) profileName: RequestBody,
        @Part(EMAIL) email: RequestBody?,
        @Part("password") password: RequestBody?,
        @Part profileImage: MultipartBody.Part
    ): Completable

    /**
     * Sends a chosen avatar name as a text part instead of an image file; email is required in
     * this overload.
     */
    @Multipart
    @POST("accounts/{account_token}/profiles")
    fun createAccountProfile(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Part(NAME) profileName: RequestBody,
        @Part(EMAIL) email: RequestBody,
        @Part(AVATAR) avatarName: RequestBody
    ): Completable

    /**
     * Both parts are nullable, so a call may change only the name or only the email. With both
     * null, OkHttp's multipart builder has no part, and the request fails to build instead of
     * being sent.
     */
    @Multipart
    @POST("accounts/{account_token}/profiles/{profile_id}")
    fun renameAccountProfile(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(PROFILE_ID) profileId: Int,
        @Query(DEVICE_TYPE) deviceType: String,
        @Part(NAME) profileName: RequestBody?,
        @Part(EMAIL) email: RequestBody?
    ): Completable

    /**
     * Same name and email pair as profile creation, both required. The image goes as a file part
     * in this overload and as an avatar name in the next one.
     */
    @Multipart
    @POST("accounts/{account_token}/profiles/{profile_id}/image")
    fun changeProfileImage(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(PROFILE_ID) profileId: Int,
        @Query(DEVICE_TYPE) deviceType: String,
        @Part(NAME) profileName: RequestBody,
        @Part(EMAIL) email: RequestBody,
        @Part imageFile: MultipartBody.Part
    ): Completable

    /**
     * Same route as the file overload above, but the avatar is sent as a named text part in place
     * of a file.
     */
    @Multipart
    @POST("accounts/{account_token}/profiles/{profile_id}/image")
    fun changeProfileImage(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(PROFILE_ID) profileId: Int,
        @Query(DEVICE_TYPE) deviceType: String,
        @Part(NAME) profileName: RequestBody,
        @Part(EMAIL) email: RequestBody,
        @Part(AVATAR) avatarName: RequestBody
    ): Completable

    /**
     * Sends no Authorization header, so the avatar catalogue is read without a session; limit and
     * page are Ints sent as decimal text.
     */
    @GET("avatars")
    fun getAvatars(
        @Query(LIMIT) limit: Int,
        @Query(PAGE) page: Int,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AvatarsResponse>

    /**
     * Six required form fields. PAYMENT_GATEWAY is shared with renewSubscription, so both send the
     * gateway under the same name. The reply is parsed directly as SuccessResponse, not wrapped in
     * DataEnvelope as password/recover is.
     */
    @FormUrlEncoded
    @POST("accounts/{account_token}/purchases")
    fun performPurchase(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Field("product_id") productId: String,
        @Field("purchase_type") purchaseType: String,
        @Field(PAYMENT_GATEWAY) paymentGateway: String,
        @Field("store_product_id") storeProductId: String,
        @Field("payment_method_token") paymentMethodToken: String,
        @Field("store_product_token") storeProductToken: String
    ): Single<SuccessResponse>

    @GET("accounts/{account_token}/stripe_customer")
    fun getStripeCustomerId(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<StripeCustomerIdResponse>

    /**
     * The route has no account token; the Authorization header is sent only when authorization is
     * not null.
     */
    @GET("subscriptions")
    fun getAvailableSubscriptions(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AvailableSubscriptionsResponse>

    /**
     * Three methods share this GET route. This one and getProfileSubscriptionsWithFilter send a
     * status query, while getProfileSubscriptions sends none. The reply is parsed as
     * UserSubscriptionsResponse here and as ProfileSubscriptionsResponse in the other two.
     */
    @GET("accounts/{account_token}/subscriptions")
    fun getUserSubscriptions(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(STATUS) status: String,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<UserSubscriptionsResponse>

    /**
     * Sends no status query, so the server applies no filter from the client.
     */
    @GET("accounts/{account_token}/subscriptions")
    fun getProfileSubscriptions(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<ProfileSubscriptionsResponse>

    /**
     * Builds the same request as getUserSubscriptions; only the parsed response type differs.
     */
    @GET("accounts/{account_token}/subscriptions")
    fun getProfileSubscriptionsWithFilter(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) profileToken: String?,
        @Query(STATUS) filterType: String,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<ProfileSubscriptionsResponse>

    /**
     * Form-encoded renewal: the gateway, product and subscription token are all required, and the
     * reply body is ignored.
     */
    @FormUrlEncoded
    @POST("accounts/{account_token}/subscriptions/renew")
    fun renewSubscription(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Query(DEVICE_TYPE) deviceType: String,
        @Field(PAYMENT_GATEWAY) paymentGateway: String,
        @Field("product_id") productId: String,
        @Field("subscription_token") subscriptionToken: String
    ): Completable

    /**
     * plan_id is written as a literal here rather than as a companion constant. It must stay equal
     * to the {plan_id} placeholder, or Retrofit rejects the method the first time it is used.
     */
    @DELETE("accounts/{account_token}/subscriptions/{plan_id}")
    fun deletePlanSubscription(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path("plan_id") planId: String,
        @Query(DEVICE_TYPE) deviceType: String
    ): Completable

    /**
     * assetId is nullable but fills a path segment, so a null value fails the request just as a
     * null account token does.
     */
    @GET("accounts/{account_token}/entitlements/{asset_id}")
    fun checkAssetEntitlements(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(ASSET_ID) assetId: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AssetEntitlementResponse>

    /**
     * Not under accounts/: the stream is addressed by asset id and stream id, both required, and
     * the device layout is sent as a second query.
     */
    @GET("assets/{asset_id}/streams/{stream_id}")
    fun getStream(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ASSET_ID) assetId: String,
        @Path("stream_id") streamId: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Query(DEVICE_LAYOUT) deviceLayout: String
    ): Single<VideoInfoResponse>

    /**
     * Form-encoded with a single field and no account token; only the Authorization header, when
     * not null, accompanies it.
     */
    @FormUrlEncoded
    @POST("devices/firebase_token")
    fun sendFirebaseToken(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Query(DEVICE_TYPE) deviceType: String,
        @Field("firebase_token") firebaseToken: String
    ): Completable

    @GET("accounts/{account_token}/assets/{asset_id}")
    fun getAccountAssetInfo(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path(ASSET_ID) assetId: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AccountAssetInfoResponse>

    /**
     * season_id is a literal placeholder name; this call fetches the first page of a season's
     * episodes for the account.
     */
    @GET("accounts/{account_token}/seasons/{season_id}/episodes")
    fun getAccountEpisodesInfo(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Path(ACCOUNT_TOKEN) accountToken: String?,
        @Path("season_id") seasonId: String?,
        @Query(DEVICE_TYPE) deviceType: String
    ): Single<AccountEpisodesInfoResponse>

    /**
     * Follow-up page: the caller passes the address to fetch as url, absolute or relative to the
     * base url. No device type or other query is added, so any that are needed must already be in
     * url.
     */
    @GET
    fun getNextAccountEpisodesInfo(
        @Header(AUTHORIZATION) authorization: String?,
        @Header(ACCEPT_LANGUAGE) language: String,
        @Url url: String
    ): Single<AccountEpisodesInfoResponse>

    companion object {
        // Used both as the {account_token} path name and, in logout and refreshToken, as a query
        // name, so changing it changes both.
        const val ACCOUNT_TOKEN = "account_token"
        const val ASSET_ID = "asset_id"
        const val PROFILE_ID = "profile_id"
        // Only the sign-up and login calls send it, as a query.
        const val DEVICE_ID = "device_id"
        const val ASSET_TYPE = "asset_type"
        const val GENRE_ID = "genre_id"
        const val LAYOUT_ID = "layout_id"
        // The filter query sent by getUserSubscriptions and getProfileSubscriptionsWithFilter.
        const val STATUS = "status"
        const val PAYMENT_GATEWAY = "payment_gateway"
        // NAME, EMAIL and AVATAR are multipart part names for the profile calls; the form field in
        // resetPassword uses the literal "email" instead of EMAIL.
        const val NAME = "name"
        const val EMAIL = "email"
        const val AVATAR = "avatar"
    }
}

/**
 * Last path segments of the routes that a 401 must not send through a token refresh: the refresh
 * itself, and the calls made without a session (sign-up, logins, logout).
 */
fun defaultLastPathSegmentsToIgnore(): Set<String> =
    setOf("refresh_token", "register", "login", "social", "anonymous", "logout")
