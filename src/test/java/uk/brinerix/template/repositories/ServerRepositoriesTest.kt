/*
 * The tests call the app's CMS and CRM repositories directly against the server that AppHost
 * provides. They block on each Rx source through host.await. A failed call is captured as its
 * HttpException, so its status code and parsed error can be checked. A login yields the auth and
 * account tokens that every later account call takes, and host.server changes server state between
 * calls, as when it expires tokens.
 */
package uk.brinerix.template.repositories

import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.models.dto.LoginSuccessResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.utils.login.UsernamePasswordLoginProviderImpl

/** The app's repositories against the server stand-in, a call group a test. */
@RunWith(AppHostRunner::class)
class ServerRepositoriesTest {

    /**
     * A new instance is built for each test, so the repositories share no state between tests.
     */
    private val cms = CmsRepositoryImpl()
    private val crm = CrmRepositoryImpl()

    /**
     * The Completable is turned into a Single that emits Unit, so a single await serves both kinds
     * of source.
     */
    private fun AppHost.await(source: Completable) = await(source.toSingleDefault(Unit))

    /**
     * If the call succeeds, the cast of null fails, and so does a failure of any other type. Both
     * make the test fail.
     */
    private fun AppHost.failure(source: Single<*>): HttpException =
        runCatching { await(source) }.exceptionOrNull() as HttpException

    /**
     * The defaults are an account that already exists on the server.
     */
    private fun AppHost.login(email: String = "viewer@example.com", password: String = "Viewer-Pass1"): LoginSuccessResponse =
        await(crm.login("en", "device-1", email, password))

    @Test
    fun contentAndSearch() = AppHost().use { host ->
        val home = host.await(cms.fetchMenuOption("en", "android", "phone", 1, 10)).data!!.screen!!
        // The names come from the first block's first content's playlist.
        val featured = home.blocks.first().content.first().playlist!!.contents!!.map { it.name }
        assertEquals(listOf("The Long Harbour", "Coastal Stories"), featured.take(2))

        val found = host.await(cms.searchListAll("en", "android", "phone", "harbour", null, null))
        val names = found.screen!!.blocks.flatMap { it.content }.flatMap { it.playlist!!.contents!! }.map { it.name }
        // Searching "harbour" matches two titles, which may sit in different blocks, so the
        // contents of all blocks are flattened.
        assertEquals(setOf("Harbour News", "The Long Harbour"), names.toSet())
        val page = host.await(cms.fetchPlaylist("en", "android", "phone", "2", null, "1", "1"))
        // The page asked for holds exactly one content.
        assertEquals(1, page.screen!!.blocks.first().content.first().playlist!!.contents!!.size)
    }

    @Test
    fun registerAndLoginRefuseATakenEmailAndAWrongPassword() = AppHost().use { host ->
        val registered = host.await(crm.registerWithName("en", "android", "device-1", "new@example.com", "New-Pass1", "New Viewer"))
        assertTrue(registered.data!!.authToken.isNotEmpty())
        val taken = host.failure(crm.registerWithName("en", "android", "device-1", "new@example.com", "Other-Pass1", "Other"))
        // A second registration with the same email is refused with 409.
        assertEquals(409, taken.code())
        // ApiUtils reads the error body's description from the exception.
        assertEquals("An account with this email already exists", ApiUtils.getErrorFromThrowable(taken).description)

        assertEquals(401, host.failure(crm.login("en", "device-1", "new@example.com", "Wrong-Pass1")).code())
        // The wrong password at 401 does not stop the right one from working afterwards.
        assertTrue(host.login("new@example.com", "New-Pass1").authToken.isNotEmpty())
    }

    @Test
    fun expiredTokenIsRefreshedAfterA401() = AppHost().use { host ->
        val presenter = LoginPresenter(null, crm)
        presenter.login(UsernamePasswordLoginProviderImpl.getInstance(
            host.server.apiBaseUrl + "login", "password", "viewer@example.com", "Viewer-Pass1", "en"))
        val session = BasePresenter.getInstance()
        host.settle { !session.authToken.isNullOrEmpty() }
        val expired = session.authToken
        host.server.expireAuthTokens()

        // The call still succeeds with the expired token because the client refreshes the token
        // after the 401 and repeats the call. That leaves a new token in the session.
        val account = host.await(crm.getAccountInfo(expired, session.accountToken, "android")!!)
        assertEquals("viewer@example.com", account.data!!.email)
        assertNotEquals(expired, session.authToken)
    }

    @Test
    fun profilesAreCreatedRenamedAndDeleted() = AppHost().use { host ->
        val login = host.login()
        val token = login.authToken
        val account = login.accountToken
        // The profiles are fetched again on every call, so each check sees the server's current
        // state.
        fun profiles() = host.await(crm.getProfiles(token, "en", account, "android")).profiles
        // The multipart fields are sent as RequestBody parts.
        host.await(crm.createProfileWithAvatar(token, "en", account, "android",
            "Guest".toRequestBody(), "viewer@example.com".toRequestBody(), "owl".toRequestBody()))
        val guest = profiles().single { it.name == "Guest" }
        host.await(crm.renameProfile(token, "en", account, "android", guest.id,
            "Visitor".toRequestBody(), "viewer@example.com".toRequestBody()))
        assertEquals("Visitor", profiles().single { it.id == guest.id }.name)
        host.await(crm.deleteProfile(token, "en", account, "android", guest.id))
        assertFalse(profiles().any { it.id == guest.id })
    }

    @Test
    fun bookmarksAndFavouritesFollowTheCalls() = AppHost().use { host ->
        val login = host.login()
        val token = login.authToken
        val account = login.accountToken
        host.await(crm.bookmark(token, "en", account, "android", 1001, 120, 0))
        // The bookmark for asset 1001 at 120 reads back as 120L.
        assertEquals(120L, host.await(crm.getBookmark(token, "en", account, 1001, "android")).data.bookmark)

        host.await(crm.setFavourite(token, "en", account, "android", 1001))
        assertTrue(host.await(crm.getIsFavourite(token, "en", account, "android", 1001)).isFavourite)
        val favourites = host.await(crm.getFavourites(token, "en", account, "movies", "", 0, "1", "10")!!)
        // The favourites list holds asset 1001 and nothing else.
        assertEquals(listOf(1001), favourites.data.map { it.id })
        host.await(crm.removeFavourite(token, "en", account, "android", 1001))
        assertFalse(host.await(crm.getIsFavourite(token, "en", account, "android", 1001)).isFavourite)
    }
}
