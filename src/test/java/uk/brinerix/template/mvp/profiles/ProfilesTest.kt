/*
 * Tests for the profile screens after signing in, where host.signIn yields the profile selection
 * screen. manageProfiles opens that screen in edit mode, without a required selection and as from
 * My account, so a click on a name opens that profile's edit screen. edit and renameKids build on
 * that path. saveGran fills the create form, waits for it to close, and reads the saved profile
 * back through Gran's edit screen. Tests check toasts, the listed names and the profiles carried
 * in intents.
 */
package uk.brinerix.template.mvp.profiles

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.ProfilesResponse
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.profiles.changeprofileimage.ChangeProfileActivity
import uk.brinerix.template.mvp.profiles.editprofile.EditProfileActivity
import uk.brinerix.template.mvp.profiles.renameprofile.RenameProfileActivity
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity

/**
 * The account's profiles from the profile screens, once signed in: the stand-in's account has its
 * own profile, "Sample Viewer", and "Kids".
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfilesTest {

    /** The profiles as My account's profiles item opens them: a click edits one. */
    private fun AppHost.manageProfiles(): Activity = start(Intent(app, SelectProfileActivity::class.java)
        .putExtra(SelectProfileActivity.ARG_REQUIRE_SELECTION, false)
        .putExtra(SelectProfileActivity.ARG_FROM_MY_ACCOUNT_TO_EDIT, true))

    /** The edit screen of the profile of that name. */
    private fun AppHost.edit(name: String): Activity = manageProfiles().click(name).let { follow() }

    /**
     * Reads the activity's whole content by default, or a single view when an id is given.
     */
    private fun Activity.texts(id: Int = android.R.id.content) = AppHost.texts(findViewById(id))

    private fun Activity.click(text: String) = AppHost.click(window.decorView, text)

    /** Saves Gran with an email and a password from the create screen: the profile as the server keeps it. */
    private fun AppHost.saveGran(create: Activity): ProfilesResponse.Profile {
        create.findViewById<EditText>(R.id.username_tiet).setText("Gran")
        create.findViewById<EditText>(R.id.email_tiet).setText("gran@example.com")
        create.findViewById<EditText>(R.id.password_tiet).setText("Gran-Pass1")
        create.findViewById<View>(R.id.confirm_bt).performClick()
        settle { create.isFinishing }
        // The profile is read from the edit screen's intent, unwrapped by Parceler, so it is the
        // one the list holds after saving.
        return Parcels.unwrap(edit("Gran").intent.getParcelableExtra("ARG_PROFILE"))
    }

    /** Signs in and puts the account's own profile in use. */
    private fun AppHost.signInAsTheAccount() {
        val select = signIn()
        select.click("Sample Viewer")
        // Waiting for the selection screen to finish makes this profile the one in use before the
        // test goes on.
        settle { select.isFinishing }
    }

    @Test
    fun aChosenProfileBecomesTheOneInUse() = AppHost().use { host ->
        val select = host.signIn()
        select.click("Kids")
        host.settle { select.isFinishing }
        assertTrue(select.isFinishing)
        assertEquals("Kids", BasePresenter.getInstance().getSelectedProfile()?.name)
        // The account details that the server gives for the profile's token.
        assertEquals("Kids", BasePresenter.getInstance().userInfo.username)
    }

    @Test
    fun aNewProfileIsSavedAndListed() = AppHost().use { host ->
        host.signIn().click("Add profile")
        val create = host.follow()
        create.findViewById<EditText>(R.id.username_tiet).setText("Gran")
        create.findViewById<View>(R.id.confirm_bt).performClick()
        host.settle { create.isFinishing }
        assertEquals("Profile created", ShadowToast.getTextOfLatestToast())
        assertTrue(host.manageProfiles().texts().contains("Gran"))
    }

    @Test
    fun aNewProfileWithCredentialsIsSavedWithTheTypedEmail() = AppHost().use { host ->
        host.server.setUserConfiguration("profiles_with_login", 1)
        host.signIn().click("Add profile")
        val create = host.follow()
        val saved = host.saveGran(create)
        assertEquals("gran@example.com", saved.email)
    }

    @Test
    fun aNewProfileWithAPickedAvatarIsSavedWithTheTypedEmail() = AppHost().use { host ->
        host.server.setUserConfiguration("profiles_with_login", 1)
        host.signIn().click("Add profile")
        val create = host.follow()
        create.findViewById<View>(R.id.profile_iv).performClick()
        val picture = host.follow()
        // The second laid-out avatar is picked, and the check that follows expects it to be "owl".
        picture.findViewById<RecyclerView>(R.id.avatars_rv).getChildAt(1).performClick()
        picture.findViewById<View>(R.id.done_bt).performClick()
        // Going back returns to the create screen, which keeps the picked avatar.
        host.back()
        val saved = host.saveGran(create)
        assertEquals("owl", saved.avatar.name)
        assertEquals("gran@example.com", saved.email)
    }

    @Test
    fun aNewProfileWithCredentialsSignsInWhenNoAvatarsCame() = AppHost().use { host ->
        host.server.setUserConfiguration("profiles_with_login", 1)
        host.signIn().click("Add profile")
        // The server is unreachable while the create screen loads its avatars. It is made
        // reachable again only after the loading dialog hides, so the save itself succeeds.
        host.server.setReachable(false)
        val create = host.follow()
        // The avatars' loading shows until their call fails.
        host.settle { ShadowDialog.getLatestDialog()?.isShowing == false }
        host.server.setReachable(true)
        host.saveGran(create)
        // Signing in with Gran's email and password must reach profile selection, which proves the
        // credentials were saved.
        assertEquals(SelectProfileActivity::class.java, host.signIn("gran@example.com", "Gran-Pass1").javaClass)
    }

    @Test
    fun aProfileWithoutANameShowsTheServersError() = AppHost().use { host ->
        host.signIn().click("Add profile")
        val create = host.follow()
        // Confirming with an empty name must surface the server's error as a toast and keep the
        // screen open.
        create.findViewById<View>(R.id.confirm_bt).performClick()
        host.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("A profile name is required", ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)
    }

    /** The rename screen of Kids, with the profile that its edit screen holds. */
    private fun AppHost.renameKids(): Activity {
        signIn()
        // The rename intent copies every extra of Kids' edit screen, including the profile, so the
        // rename screen starts with Kids' data.
        return start(Intent(app, RenameProfileActivity::class.java).putExtras(edit("Kids").intent))
    }

    @Test
    fun aRenamedProfileIsSavedAndShownUnderItsNewName() = AppHost().use { host ->
        val rename = host.renameKids()
        rename.findViewById<EditText>(R.id.profile_name_tiet).setText("Teens")
        rename.findViewById<View>(R.id.save_bt).performClick()
        // A save that is accepted opens the edit screen again, now showing the new name.
        val edit = host.follow()
        assertEquals(EditProfileActivity::class.java, edit.javaClass)
        assertTrue(edit.texts().contains("Teens"))
        assertTrue(host.manageProfiles().texts().contains("Teens"))
    }

    @Test
    fun theSameNameIsNotSent() = AppHost().use { host ->
        val rename = host.renameKids()
        assertEquals("Kids", rename.findViewById<EditText>(R.id.profile_name_tiet).text.toString())
        // The unchanged name is refused locally with a toast, and the screen stays open.
        rename.findViewById<View>(R.id.save_bt).performClick()
        assertEquals("Name has to be different", ShadowToast.getTextOfLatestToast())
        assertFalse(rename.isFinishing)
    }

    @Test
    fun aChosenAvatarBecomesTheProfilesPicture() = AppHost().use { host ->
        host.signIn()
        host.edit("Kids").click("Change info")
        // "Change info" opens a screen whose change-image button leads to the avatar picker.
        host.follow().findViewById<View>(R.id.change_image_bt).performClick()
        val picture = host.follow()
        assertEquals(ChangeProfileActivity::class.java, picture.javaClass)
        picture.findViewById<RecyclerView>(R.id.avatars_rv).getChildAt(1).performClick()
        picture.findViewById<View>(R.id.done_bt).performClick()
        host.settle { picture.isFinishing }
        assertEquals("Profile edited", ShadowToast.getTextOfLatestToast())
        // The screen hands back the profile as the server now lists it.
        val saved = Parcels.unwrap<ProfilesResponse.Profile>(
            shadowOf(picture).resultIntent.getParcelableExtra("ARG_PROFILE_TO_EDIT"))
        assertEquals("Kids", saved.name)
        assertEquals("owl", saved.avatar.name)
    }

    @Test
    fun theProfileInUseDeletesAnotherOnceConfirmed() = AppHost().use { host ->
        host.signInAsTheAccount()
        val edit = host.edit("Kids")
        edit.click("Delete profile")
        // The delete confirmation is a PopupWindow, found through the shadow application.
        host.settle { shadowOf(host.app).latestPopupWindow != null }
        val popup = shadowOf(host.app).latestPopupWindow
        AppHost.find(popup.contentView, "Yes")!!.performClick()
        host.settle { edit.isFinishing }
        assertEquals("Profile deleted", ShadowToast.getTextOfLatestToast())
        assertFalse(host.manageProfiles().texts().contains("Kids"))
    }

    @Test
    fun theProfileInUseCannotDeleteItself() = AppHost().use { host ->
        host.signInAsTheAccount()
        val edit = host.edit("Sample Viewer")
        // The profile in use gets only the "Change info" row, with no delete option for itself.
        assertEquals(listOf("Change info"), edit.texts(R.id.edit_profile_rv))
    }
}
