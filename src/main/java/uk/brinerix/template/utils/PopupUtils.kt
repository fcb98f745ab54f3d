/*
 * Builds and shows the app's modal popups: confirmations, subscription and rating prompts,
 * download and error dialogs, player option sheets, parental PIN entry and the password recovery
 * flow. Almost every function follows one path. It inflates a data-binding layout, fills its texts
 * through a presenter's loadString, and wires buttons that call the caller's callback and then
 * dismiss. It then shows a full-screen, focusable PopupWindow at 0,0 over a solid or scrim colour.
 * The window is returned so the caller can close it later; with a null context an unshown
 * PopupWindow comes back instead. Callback interfaces and enums at the end carry the user's choice
 * back, and the forgot-password dialog chains into the reset-password popup through
 * ResetPasswordCallbacks.
 */
package uk.brinerix.template.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.jakewharton.rxbinding.widget.RxTextView

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

import se.melravel.tvepg.model.Content
import se.melravel.tvepg.model.ScheduleData

import uk.brinerix.multiplayerview.data.models.AudioTrackGroupSettings
import uk.brinerix.multiplayerview.data.models.CaptionsGroupSettings
import uk.brinerix.multiplayerview.data.models.PlaybackSpeedGroupSettings
import uk.brinerix.multiplayerview.data.models.PlayerEntrySettings
import uk.brinerix.multiplayerview.data.models.PlayerGroupCollectionSettings
import uk.brinerix.multiplayerview.data.models.PlayerGroupSettings
import uk.brinerix.multiplayerview.data.models.PlaylistItemData
import uk.brinerix.multiplayerview.data.models.VideoData
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings
import uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionObserver
import uk.brinerix.multiplayerview.videoFeaturesComponents.downloads.DownloadStatesListener
import uk.brinerix.multiplayerview.videoFeaturesViews.DownloadView
import uk.brinerix.template.R
import uk.brinerix.template.adapters.LivePlayerDRelatedAdapter
import uk.brinerix.template.adapters.PlayerAAdapter
import uk.brinerix.template.adapters.PlayerOptionsGroupAdapter
import uk.brinerix.template.adapters.PlayerOptionsGroupCollectionAdapter
import uk.brinerix.template.adapters.SubscribeBuyRentAdapter
import uk.brinerix.template.adapters.SubscribeBuyRentListAdapter
import uk.brinerix.template.databinding.DialogLoadingProgressBinding
import uk.brinerix.template.databinding.PopupDownloadBinding
import uk.brinerix.template.databinding.PopupDownloadDeleteBinding
import uk.brinerix.template.databinding.PopupDownloadErrorBinding
import uk.brinerix.template.databinding.PopupForgotPasswordBinding
import uk.brinerix.template.databinding.PopupGenericDialogBinding
import uk.brinerix.template.databinding.PopupGenericErrorBinding
import uk.brinerix.template.databinding.PopupGenericErrorPlayerEBinding
import uk.brinerix.template.databinding.PopupInvalidBiometricAuthLogoutBinding
import uk.brinerix.template.databinding.PopupLivePlayerDRelatedBinding
import uk.brinerix.template.databinding.PopupManageSubscriptionsBinding
import uk.brinerix.template.databinding.PopupMoreInfoBinding
import uk.brinerix.template.databinding.PopupParentalPinBinding
import uk.brinerix.template.databinding.PopupPlaybackUnavailableBinding
import uk.brinerix.template.databinding.PopupPlayerOptionsGroupCollectionPlayerEBinding
import uk.brinerix.template.databinding.PopupPlayerOptionsGroupPlayerEBinding
import uk.brinerix.template.databinding.PopupRecoveryPasswordMessageBinding
import uk.brinerix.template.databinding.PopupRelatedVideosPlayerEBinding
import uk.brinerix.template.databinding.PopupResetPasswordBinding
import uk.brinerix.template.databinding.PopupStarRatingBinding
import uk.brinerix.template.databinding.PopupSubscribeBuyRentBinding
import uk.brinerix.template.extensions.capitalizeEachWord
import uk.brinerix.template.extensions.formatTitlePlaceholder
import uk.brinerix.template.extensions.getViewDimensions
import uk.brinerix.template.extensions.isEpisode
import uk.brinerix.template.extensions.launchInFullScreenMode
import uk.brinerix.template.extensions.loadStringOrEmpty
import uk.brinerix.template.extensions.showToast
import uk.brinerix.template.models.appiumAccessibilityIDs.ParentalControlPopupAccessibilityIDs
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerVodAccessibilityIDs
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.AssetLayout
import uk.brinerix.template.models.dto.AssetResponse
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.EpgResponse
import uk.brinerix.template.models.dto.Layout
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.biometricAuthentication.BiometricAuthenticationPresenter
import uk.brinerix.template.mvp.details.DetailsPresenter
import uk.brinerix.template.mvp.liveplayer.LivePlayerFragment
import uk.brinerix.template.mvp.login.LoginPresenter
import uk.brinerix.template.widgets.utils.MathUtils
import uk.brinerix.template.widgets.widgets.decorators.VerticalListItemDecorator
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener
import uk.brinerix.template.widgets.widgets.views.basic.BasicWidget

object PopupUtils {

    /**
     * Creates a popup window with a message and up to two buttons.
     * @param context                   The context.
     * @param message                   The message of the popupWindow
     * @param confirmBtText             The label for the positive button.
     * @param cancelBtText              The label for the negative button.
     * @param onPositiveClickListener   The listener to be called when the positive button is clicked.
     * @param onNegativeClickListener   The listener to be called when the negative button is clicked.
     */
    @JvmStatic
    fun displayAlertDialog(
        context: Context?,
        message: String?,
        confirmBtText: String?,
        cancelBtText: String?,
        onPositiveClickListener: View.OnClickListener?,
        onNegativeClickListener: View.OnClickListener?,
    ) {
        // Forwards with no title and isCancelable false, so the negative listener runs only for
        // the cancel button. The returned window is dropped here, so callers of this overload have
        // no handle to close it themselves.
        displayAlertDialog(
            context = context,
            title = null,
            description = message,
            confirmBtText = confirmBtText,
            cancelBtText = cancelBtText,
            onPositiveClickListener = onPositiveClickListener,
            onNegativeClickListener = onNegativeClickListener,
            isCancelable = false
        )
    }

    /**
     * Creates a popup window with a title, a description and up to two buttons.
     * @param context                   The context.
     * @param title                     The title the popupWindow
     * @param description               The description of the popupWindow
     * @param confirmBtText             The label for the positive button.
     * @param cancelBtText              The label for the negative button.
     * @param onPositiveClickListener   The listener to be called when the positive button is clicked.
     * @param onNegativeClickListener   The listener to be called when the negative button is clicked.
     * @param isCancelable              If true, the negative listener is also called when a click does not confirm the popup.
     */

    @JvmStatic
    fun displayAlertDialog(
        context: Context?,
        title: String?,
        description: String?,
        confirmBtText: String?,
        cancelBtText: String?,
        onPositiveClickListener: View.OnClickListener?,
        onNegativeClickListener: View.OnClickListener?,
        isCancelable: Boolean,
    ): PopupWindow {
        // With no context an empty PopupWindow that is never shown is returned, keeping the return
        // type non-null; calling dismiss on it later does nothing because it is not showing.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        // If the service is missing or not a LayoutInflater, the created window is returned empty
        // and unshown.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        val binding = PopupGenericDialogBinding.inflate(inflater)

        // These assign data-binding variables of the layout rather than setting views directly, so
        // the layout's binding expressions decide how each value is displayed.
        binding.title = title
        binding.description = description
        binding.cancel = cancelBtText
        binding.confirm = confirmBtText

        // One listener serves every view whose click the layout routes here, so the branch below
        // is picked by view id, and confirm, cancel and any other bound view all end in the
        // dismiss at the bottom.
        binding.setOnClickListener { v ->
            var isPositive = false
            when (v.id) {
                // The large confirm counts as positive even when onPositiveClickListener is null,
                // so with isCancelable true it never triggers the negative listener.
                R.id.popup_confirm_large -> {
                    onPositiveClickListener?.onClick(v)
                    isPositive = true
                }
                R.id.popup_confirm_small -> {
                    // The small confirm counts as positive only when a listener exists; with a
                    // null listener and isCancelable true, tapping it falls through to the
                    // negative listener below.
                    if (onPositiveClickListener != null) {
                        onPositiveClickListener.onClick(v)
                        isPositive = true
                    }
                }
            }

            // The negative listener runs for the cancel button, or, when isCancelable is true, for
            // any other click that was not a confirm. Example: isCancelable true and a click whose
            // id matches neither confirm leaves isPositive false, so onNegativeClickListener runs;
            // with isCancelable false the same click only closes the popup.
            if (onNegativeClickListener != null  && (v.id == R.id.popup_cancel || (isCancelable && !isPositive))) {
                onNegativeClickListener.onClick(v)
            }

            // Every click that reaches this listener closes the popup, after the callbacks above
            // have run, so a callback still sees the popup as showing.
            if (popUp.isShowing) {
                popUp.dismiss()
            }
        }

        // The window fills the screen, so there is no outside area to touch; isFocusable lets it
        // take key input, which lets the back key close it. The same sequence of size, focus,
        // background and showAtLocation ends most functions in this object.
        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        // This popup is tinted with the color_no_1 resource; the scrim popups further down use
        // scrim_color instead.
        popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Displays the "Manage Subscriptions" popup window.
     * @param context The context.
     * @param presenter The presenter used to get the localized strings for the popup's views.
     * @param purchasedFrom The payment gateway platform the user bought their subscription.
     */
    @JvmStatic
    fun showPopupManageSubscriptions(context: Context?, presenter: BasePresenter?, purchasedFrom: String?): PopupWindow {
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp
        // Passing a null parent with attachToParent false inflates a detached tree, which then
        // becomes the window's content view.
        val binding = DataBindingUtil.inflate<PopupManageSubscriptionsBinding>(inflater, R.layout.popup_manage_subscriptions, null, false)

        binding.title.text = presenter?.loadString(context.getString(R.string.manage_subscription_key))

        // The {{PURCHASE_PLATFORM}} placeholder is replaced by purchasedFrom with each word
        // capitalized, or by an empty string when it is null; with a null presenter the whole
        // description stays null and nothing is replaced.
        binding.description.text = presenter?.loadString(context.getString(R.string.subscription_other_cancel_change_hint))?.
                replace("{{PURCHASE_PLATFORM}}", purchasedFrom?.capitalizeEachWord() ?: "")

        binding.popupConfirm.text = presenter?.loadString(context.resources.getString(R.string.confirm))
        // The confirm button only closes the popup; no result is reported back, so the caller can
        // react only through the returned window.
        binding.popupConfirm.setOnClickListener { popUp.dismiss() }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        // Unlike the generic dialog above, this background uses scrim_color read through
        // Context.getColor rather than ContextCompat.
        popUp.setBackgroundDrawable(
            ColorDrawable(context.getColor(R.color.scrim_color))
        )
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }


    /**
     * Displays the popup that appears when trying to recover a password remotely.
     * @param context The context.
     * @param presenter The presenter used to get the localized strings for the popup's views.
     */
    @JvmStatic
    fun showPopupRecoveryPasswordMessage(context: Context?, presenter: BasePresenter?): PopupWindow {
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupRecoveryPasswordMessageBinding>(inflater, R.layout.popup_recovery_password_message, null, false)

        // All three texts go through the presenter; with a null presenter the title, description
        // and button label are all left null.
        binding.title.text = presenter?.loadString(context.getString(R.string.recover_password_remote_title))
        binding.description.text = presenter?.loadString(context.getString(R.string.recover_password_remote_message))
        binding.popupClose.text = presenter?.loadString(context.resources.getString(R.string.btn_close))
        // Close is the only action and it only dismisses; no callback reaches the caller.
        binding.popupClose.setOnClickListener { popUp.dismiss() }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(
            ColorDrawable(context.getColor(R.color.scrim_color))
        )
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Displays the active subscription popup window.
     * @param context The context.
     * @param presenter The presenter used to get the localized strings for the popup's views.
     */
    @JvmStatic
    fun showPopupActiveSubscription(context: Context?, presenter: BasePresenter?): PopupWindow {
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        // Reuses the manage-subscriptions layout and ids, showing the subscriptions_active text in
        // place of the purchase-platform message, so there is no placeholder to fill.
        val binding = DataBindingUtil.inflate<PopupManageSubscriptionsBinding>(inflater, R.layout.popup_manage_subscriptions, null, false)

        binding.title.text = presenter?.loadString(context.getString(R.string.manage_subscription_key))
        binding.description.text = presenter?.loadString(context.getString(R.string.subscriptions_active))
        binding.popupConfirm.text = presenter?.loadString(context.resources.getString(R.string.confirm))
        // As in the manage-subscriptions popup, confirm only closes the window.
        binding.popupConfirm.setOnClickListener { popUp.dismiss() }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(
            ColorDrawable(context.getColor(R.color.scrim_color))
        )
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Shows the popup that asks the user to rate the app.
     * @param context The context.
     */
    @JvmStatic
    fun showPopupRateApp(context: Context?) {
        // A null context returns before any stored counter is read or changed.
        context ?: return

        // Every input is read once here, before any counter is reset or incremented below, so the
        // decision further down works on the values as they were on entry.
        val isRateThisApp = BasePresenter.getInstance().appSettings?.featureFlags?.isRateThisApp ?: false
        val isRateAppPopupDontAskBtnSelected = SharedPreferencesUtils.isRateAppPopupDontAskBtnSelected()
        val isRateAppPopupRateBtnSelected = SharedPreferencesUtils.isRateAppPopupRateBtnSelected()
        val rateAppPopupInteractionsCounter = SharedPreferencesUtils.getRateAppPopupInteractionsCounter()
        val rateAppPopupLastTimeWasDisplayed = SharedPreferencesUtils.getRateAppPopupLastTimeWasDisplayed()
        val rateAppPopupDisplayedCounter = SharedPreferencesUtils.getRateAppPopupDisplayedCounter()
        // Read before setPreviousAppMajorVersionRateAppPopup runs below, so it compares the
        // current major version with the one stored by an earlier call, not by this one.
        val previousAppMajorVersionAndCurrentVersionSame = SharedPreferencesUtils.isPreviousAppMajorVersionSameAsCurrentVersion()

        // ONE YEAR
        val rateAppPopupInteractionsCounterOneYear = Calendar.getInstance()
        rateAppPopupInteractionsCounterOneYear.add(Calendar.YEAR, 1)
        // Counts the whole days from now to the same moment one year on, for example 365, or 366
        // when a 29 February falls in between; the year-long window of the first rule below
        // compares against this count.
        val daysNumberOneYear = TimeUnit.MILLISECONDS.toDays(rateAppPopupInteractionsCounterOneYear.timeInMillis -  Calendar.getInstance().timeInMillis)

        // INTERACTIONS_COUNTER_MIN_VALUE_TO_SHOW_THE_POPUP = 50 * 2^rateAppPopupDisplayedCounter
        val rateAppPopupInteractionsCounterLimit = (50 * 2.0.pow(rateAppPopupDisplayedCounter.toDouble()).roundToLong())

        // 7 * min(2^rateAppPopupDisplayedCounter, 20) (days)
        val rateAppPopupLastTimeWasDisplayedLimitInDays = (7 * min(
            2.0.pow(rateAppPopupDisplayedCounter.toDouble()).roundToLong(), 20L))

        // RULES AND RESETS COUNTERS

        // CASE - app is freshly installed
        if (rateAppPopupDisplayedCounter == 0L && rateAppPopupInteractionsCounter == 0L) {

            // Both counters at zero are taken as a fresh install: the three button choices are
            // cleared, and the display time and major version are seeded. The decision below still
            // sees the values read above, so on a fresh install both counters are 0, the last
            // branch runs, interactions become 1 and nothing is shown.
            SharedPreferencesUtils.setRateAppPopupRateBtnSelected(false)
            SharedPreferencesUtils.setRateAppPopupDontAskBtnSelected(false)
            SharedPreferencesUtils.setRateAppPopupRemindLaterBtnSelected(false)
            SharedPreferencesUtils.setRateAppPopupLastTimeWasDisplayed(Calendar.getInstance().timeInMillis)
            SharedPreferencesUtils.setPreviousAppMajorVersionRateAppPopup()
        }

        // Track the current app major version
        SharedPreferencesUtils.setPreviousAppMajorVersionRateAppPopup()

        // RULES AND ACTIONS

        // CASE - the popup was displayed a multiple of 3 times within a year on the same major app version
        val isPopupShown: Boolean = if (rateAppPopupDisplayedCounter != 0L && rateAppPopupDisplayedCounter % 3 == 0L &&
            rateAppPopupLastTimeWasDisplayed <= daysNumberOneYear && previousAppMajorVersionAndCurrentVersionSame)
            // Shows nothing and touches no counter, so while this holds the interactions counter
            // does not grow. It applies when the displayed counter is a non-zero multiple of
            // three, such as 3, 6 or 9, the stored last-display value is within the one-year day
            // count, and the major version is unchanged.
            false
        // CASE - interactions and time limits reached
        else if (rateAppPopupInteractionsCounter > rateAppPopupInteractionsCounterLimit &&
            rateAppPopupLastTimeWasDisplayed > rateAppPopupLastTimeWasDisplayedLimitInDays) {
            // Reached when interactions exceed 50 * 2^displayed and the stored last-display value
            // exceeds 7 * min(2^displayed, 20). With 2 displays that means more than 200
            // interactions and a value above 28; with 5 displays more than 1600 and above 140,
            // where the cap of 20 stops the day limit. The interactions count restarts and the
            // displayed counter and its timestamp advance, which raises both limits for next time.
            SharedPreferencesUtils.setPreviousAppMajorVersionRateAppPopup()
            SharedPreferencesUtils.resetRateAppPopupInteractionsCounter()
            SharedPreferencesUtils.incrementRateAppPopupDisplayedCounterAndTimestamp()
            true
        }else {
            // Every other call counts one more interaction and shows nothing; this is the path
            // that slowly builds up toward the limits above.
            SharedPreferencesUtils.incrementRateAppPopupInteractionsCounter()
            false
        }

        // The counters are updated before this check, so they keep advancing even when the feature
        // flag is off or the user already chose rate or don't-ask; only the dialog itself is
        // suppressed.
        if (!isPopupShown || !isRateThisApp || isRateAppPopupDontAskBtnSelected || isRateAppPopupRateBtnSelected)
            return

        // Declared before creation so the click listeners can dismiss it
        var alertDialog: AlertDialog? = null

        // ContextThemeWrapper applies AppCompatAlertDialogStyle to this dialog alone; the title is
        // wrapped in <b> tags and parsed by Html.fromHtml so it renders bold.
        alertDialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle))
                .setTitle(Html.fromHtml("<b>" + BasePresenter.getInstance()
                    .loadString(context.getString(R.string.rate_app_popup_title)) + "</b>"))
                .setMessage(BasePresenter.getInstance().loadString(context
                    .getString(R.string.rate_app_popup_description)))
                .setPositiveButton(BasePresenter.getInstance().loadString(context
                    .getString(R.string.rate_app_popup_rate))) { _, _ ->
                    AppUtils.rateApp(context)
                    // Storing the rate choice makes the early return above suppress every later
                    // prompt.
                    SharedPreferencesUtils.setRateAppPopupRateBtnSelected(true)
                    alertDialog?.dismiss()
                }
                .setNegativeButton(BasePresenter.getInstance().loadString(context
                    .getString(R.string.rate_app_popup_dont_ask))) { _, _ ->
                    SharedPreferencesUtils.setRateAppPopupDontAskBtnSelected(true)
                    // Don't-ask is stored the same way and also suppresses all later prompts; the
                    // captured alertDialog is already assigned by the time any button can be
                    // tapped, since assignment happens before show.
                    alertDialog?.dismiss()
                }
                .setNeutralButton(BasePresenter.getInstance().loadString(context
                    .getString(R.string.rate_app_popup_later))) { _, _ ->              SharedPreferencesUtils.setRateAppPopupRemindLaterBtnSelected(true)
                    // Remind-later is stored, but none of the checks above reads it, so the prompt
                    // can come back whenever the counters next allow it.
                    alertDialog?.dismiss()
                }
                .create()

        // Styling waits for the show event because AlertDialog creates its buttons only when
        // shown; all three buttons get the color_no_28 colour at 12sp.
        alertDialog.setOnShowListener {
            val color = ContextCompat.getColor(context, R.color.color_no_28)

            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color)
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(COMPLEX_UNIT_SP, 12f)

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(COMPLEX_UNIT_SP, 12f)

            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color)
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(COMPLEX_UNIT_SP, 12f)
        }
        // The message view is available only after the dialog is shown
        alertDialog.show()
        // The safe cast leaves the message as the theme styled it if the view is missing or is not
        // a TextView; otherwise it gets color_no_38 at 13sp.
        val messageTextView = alertDialog.findViewById<View>(android.R.id.message) as? TextView
        if (messageTextView != null) {
            messageTextView.setTextColor(ContextCompat.getColor(context, R.color.color_no_38))
            messageTextView.setTextSize(COMPLEX_UNIT_SP, 13f)
        }
    }

    /**
     * Displays a star rating popup when the user taps the rate menu option.
     * @param context The context.
     * @param assetName The optional asset title the user is rating.
     * @param starRatingPopupCallback The callback interface used to notify the user rated the content.
     * @param presenter The presenter used to get the localized strings for the popup's views.
     * @param userRating The previous rating the user did to the content.
     */
    @JvmStatic
    fun showPopupStarRating(context: Context?, assetName:String?, starRatingPopupCallback: StarRatingPopupCallbacks?, presenter: BasePresenter?, userRating: Int): PopupWindow {
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupStarRatingBinding>(inflater, R.layout.popup_star_rating, null, false)
        // The stored rating passes through MathUtils.getScaledRating before it reaches the bar;
        // the same scaled value is saved further down.
        binding.ratingBar.rating = MathUtils.getScaledRating(userRating.toFloat())
        // The content description is the localized label, a space, then the whole-number rating,
        // so a rating of 3.5 reads as the label followed by 3; with no presenter only the space
        // and number remain.
        binding.ratingBar.contentDescription = "${presenter?.loadString(context.getString(R.string.appium_rating_popup_rating_bar)) ?: "" } ${binding.ratingBar.rating.toInt()}"
        binding.ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (fromUser && rating < 1f) {
                // A user cannot pick fewer than one star: a drag to zero is raised back to 1.
                // Setting the rating re-enters this listener with fromUser false, which skips the
                // clamp and only refreshes the description.
                ratingBar.rating = 1f
            }
            // Reads the bar again rather than the rating argument, so after a clamp the
            // description shows the final value, 1, not the 0 the user dragged to.
            ratingBar.contentDescription = "${presenter?.loadString(context.getString(R.string.appium_rating_popup_rating_bar)) ?: "" } ${binding.ratingBar.rating.toInt()}"
        }
        binding.ratePopupTitle.text = (presenter?.loadString(context.resources.getString(R.string.rate_popup_title))).formatTitlePlaceholder(assetName)
        binding.popupConfirm.text = presenter?.loadString(context.resources.getString(R.string.rating_popup_confirm_button))
        binding.popupCancel.text = presenter?.loadString(context.resources.getString(R.string.cancel))

        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
        }
        // Saves the scaled previous rating as soon as the popup is built, before the user has
        // chosen anything, and whether they later confirm or cancel.
        SharedPreferencesUtils.saveUserRating(MathUtils.getScaledRating(userRating.toFloat()))
        binding.popupConfirm.setOnClickListener {
            // Passes the bar's current value, in the bar's own scale, to the callback; cancel and
            // back close the popup without calling it, so the caller hears nothing in those cases.
            starRatingPopupCallback?.onContentRated(binding.ratingBar.rating)
            popUp.dismiss()
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Asks the user to sign in or subscribe before playback; the two callbacks report which button
     * was tapped, and each button closes the popup after its callback. A back press closes it with
     * no callback, as no dismiss listener is set.
     */
    @JvmStatic
    fun showPopupPlaybackUnavailable(context: Context?, popupPlaybackType: PopupPlaybackType?, playbackUnavailableCallbacks: PlaybackUnavailableCallbacks?): PopupWindow {
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupPlaybackUnavailableBinding>(
            inflater,
            R.layout.popup_playback_unavailable,
            null,
            false
        )

        // Always uses the shared BasePresenter for its strings, unlike the functions above that
        // take a presenter argument.
        val presenter = BasePresenter.getInstance()

        // Only SIGN_IN selects the sign-in texts; SUBSCRIBE and a null type both fall through to
        // the subscribe texts, here and for the description and confirm label below.
        binding.title.text = if (popupPlaybackType == PopupPlaybackType.SIGN_IN) {
            presenter.loadString(context.getString(R.string.details_playback_unavailable_title))
        } else {
            presenter.loadString(context.getString(R.string.details_playback_unavailable_subscribe_title))
        }

        binding.description.text = if (popupPlaybackType == PopupPlaybackType.SIGN_IN) {
            presenter.loadString(context.getString(R.string.details_playback_unavailable_login_description))
        } else {
            presenter.loadString(context.getString(R.string.details_playback_unavailable_subscribe_description))
        }

        // When only the title has text, it moves into the description and the title row is hidden,
        // so a lone message is shown once in the body style. Example: a title of Sign in required
        // with an empty description gives a body reading Sign in required and no title row.
        if (binding.description.text.toString().isEmpty() && binding.title.text.toString().isNotEmpty()) {
            binding.description.text = binding.title.text.toString()
            binding.titleContainer.visibility = GONE
        }

        binding.popupConfirm.text = if (popupPlaybackType == PopupPlaybackType.SIGN_IN) {
            presenter.loadString(context.getString(R.string.detail_playback_unavailable_login))
        } else {
            presenter.loadString(context.getString(R.string.detail_playback_unavailable_subscribe))
        }
        binding.popupCancel.text = presenter.loadString(context.resources.getString(R.string.cancel))

        // Each callback runs before the dismiss, so it still sees the popup as showing.
        binding.popupCancel.setOnClickListener {
            playbackUnavailableCallbacks?.onCancel()
            popUp.dismiss()
        }

        binding.popupConfirm.setOnClickListener {
            playbackUnavailableCallbacks?.onAccept()
            popUp.dismiss()
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(
            ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Shows the related channels of a live EPG response as a grid over the player and keeps the
     * activity in full-screen mode while it is open. It returns nothing, so it is closed only from
     * inside: the close button, an item click, or back.
     */
    @JvmStatic
    fun showLivePlayerRelatedPopup(activity: FragmentActivity?, currentAsset: Contents?, epgResponseData: EpgResponse.Data?, onItemClickedListener: OnItemClickedListener?, onLoadMoreListener: OnLoadMoreListener?) {
        activity ?: return
        // Without EPG data nothing is built or shown.
        epgResponseData ?: return

        val inflater = LayoutInflater.from(activity)
        val binding = DataBindingUtil.inflate<PopupLivePlayerDRelatedBinding>(inflater, R.layout.popup_live_player_d_related, null, false)
        // This constructor already sets the content, full size and focus; the setters further down
        // repeat the same values.
        val popUp = PopupWindow(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)

        binding.root.launchInFullScreenMode()

        // Closing first removes the popup, then returns the player to full screen.
        binding.closePopupBt.setOnClickListener {
            popUp.dismiss()
            LivePlayerFragment.goFullScreen(activity)
        }

        // Wraps the caller's listener so that picking an item also closes the popup and restores
        // full screen; the caller's listener runs first and receives the click unchanged.
        val listener = object : OnItemClickedListener {
            override fun onItemClicked(widget: BasicWidget, playListId: String, position: Int, clickedObject: Contents) {
                onItemClickedListener?.onItemClicked(widget, playListId, position, clickedObject)
                popUp.dismiss()
                LivePlayerFragment.goFullScreen(activity)
            }
        }

        binding.content = currentAsset
        binding.screen = epgResponseData.convertIntoAssetScreen()
        binding.relatedLoadMoreListener = onLoadMoreListener

        binding.relatedRecyclerView.visibility = View.VISIBLE

        // The grid span is the column count of the first content of the first block, so both
        // index-0 entries must exist; for example a columns value of 3 lays the channels out three
        // to a row.
        binding.relatedRecyclerView.layoutManager = GridLayoutManager(activity,
            epgResponseData.blocks[0].content[0].layout.columns.toInt(), GridLayoutManager.VERTICAL, false)
        binding.relatedRecyclerView.setHasFixedSize(false)
        // Reads the same first block and content through safe calls and hands the playlist
        // contents, possibly null, to LivePlayerFragment.getPlayerContentsFrom.
        val playerContents = LivePlayerFragment.getPlayerContentsFrom(epgResponseData.blocks?.firstOrNull()?.content?.firstOrNull()?.playlist?.contents)

        // Marks as selected only the first entry whose assetId equals the current asset's id as
        // text, then stops, so a channel listed twice is marked once.
        for (playerContent in playerContents) {
            if (playerContent.assetId == currentAsset?.id.toString()){
                playerContent.isSelected = true
                break
            }
        }

        // The adapter receives the same layout as the grid above, so its item layout matches the
        // column count.
        val playerLayout = epgResponseData.blocks[0].content[0].layout
        binding.relatedRecyclerView.adapter =
            LivePlayerDRelatedAdapter(
                playerContents,
                playerLayout,
                listener,
                BasePresenter.getInstance()
            )

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(activity.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        // Posted to the root view, so goFullScreen runs on a later pass of the message queue,
        // after showAtLocation has returned and the popup is on screen.
        binding.root.post { LivePlayerFragment.goFullScreen(activity) }
    }

    /**
     * Lists the subscribe, buy and rent options of a content item. The list adapter gets a
     * PopUpDismissCallBack, which lets it close this popup without holding the window. Nothing is
     * returned, so only the close button, the adapter or back can close it.
     */
    @JvmStatic
    fun showSubscribeBuyRentPopup(context: Context?, content: Contents?, listener: SubscribeBuyRentAdapter.OnSubscribeBuyRentItemClickListener?) {
        context ?: return

        val popUp = PopupWindow(context)

        // Here a missing inflater returns before anything is shown, leaving the created window
        // unused.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        val binding = DataBindingUtil.inflate<PopupSubscribeBuyRentBinding>(inflater, R.layout.popup_subscribe_buy_rent, null, false)
        binding.closePopupBt.setOnClickListener { popUp.dismiss() }

        val subscribeBuyRentListAdapter = SubscribeBuyRentListAdapter(content, listener, object : PopUpDismissCallBack{
            override fun dismiss() {
                popUp.dismiss()
            }
        })

        binding.subscribeBuyRentRv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Change animations are switched off right after this line, so items the adapter updates
        // in place are redrawn without the default cross-fade.
        binding.subscribeBuyRentRv.adapter = subscribeBuyRentListAdapter
        (binding.subscribeBuyRentRv.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Shows the logout warning texts; the close button and OK both dismiss first and then call
     * submitInvalidBiometricAuth, so either button leads to the same step.
     */
    @JvmStatic
    fun showInvalidBiometricPopup(context: Context?, presenter: BiometricAuthenticationPresenter?, invalidBiometricCallbacks: InvalidBiometricCallbacks?) {
        context ?: return

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        val binding = DataBindingUtil.inflate<PopupInvalidBiometricAuthLogoutBinding>(inflater, R.layout.popup_invalid_biometric_auth_logout, null, false)
        binding.closePopupBt.setOnClickListener {
                popUp.dismiss()
                invalidBiometricCallbacks?.submitInvalidBiometricAuth()
            }

        binding.title = presenter?.loadString(context.resources.getString(R.string.logout_warning_title))
        binding.description = presenter?.loadString(context.resources.getString(R.string.logout_warning_message))
        binding.submitLabel = presenter?.loadString(context.resources.getString(R.string.ok))
        // A back press closes the popup without calling submitInvalidBiometricAuth, since no
        // dismiss listener is set.
        binding.submit.setOnClickListener { popUp.dismiss(); invalidBiometricCallbacks?.submitInvalidBiometricAuth() }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Runs the first step of password recovery in a Dialog. The user enters an address,
     * presenter.resetPassword is called with it, and on success this dialog closes and
     * displayResetPasswordPopup opens for the token and new password. A null context or presenter
     * shows nothing.
     */
    @JvmStatic
    fun showForgotPasswordAlert(context: Context?, presenter: LoginPresenter?) {
        context ?: return
        presenter ?: return

        // Theme_Light with no title and a transparent window background leaves the layout's own
        // drawing as the only visible surface.
        val popUp = Dialog(context, android.R.style.Theme_Light)
        popUp.requestWindowFeature(Window.FEATURE_NO_TITLE)
        popUp.window?.setBackgroundDrawableResource(R.color.transparent)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        val binding = DataBindingUtil.inflate<PopupForgotPasswordBinding>(inflater, R.layout.popup_forgot_password, null, false)

        // Routes loading feedback: while this dialog is showing its own loading container is
        // toggled, otherwise the presenter's view shows its simple loader. The check runs on every
        // call, so the same Applier changes target once the dialog closes.
        val displayLoading = ListUtils.Applier { loading: Boolean ->
            if (popUp.isShowing) {
                binding.loadingContainer.visibility = if (loading) View.VISIBLE else View.GONE
            } else {
                presenter.view?.displayLoadingSimple(loading)
            }
        }

        binding.closePopupBt.setOnClickListener { popUp.dismiss() }

        binding.title = presenter.loadString(context.resources.getString(R.string.forgot_password_title))
        binding.description = presenter.loadString(context.resources.getString(R.string.forgot_password_description))

        binding.emailLabel = presenter.loadString(context.resources.getString(R.string.username_key))
        binding.setEmailError(presenter.loadString(context.resources.getString(R.string.invalid_email_key)))

        binding.submitLabel = presenter.loadString(context.resources.getString(R.string.recover_password_send))

        binding.emailTiet.clearFocus()

        // RxTextView.textChanges emits the current text on subscribe, so the submit button starts
        // disabled while the field holds no valid address, and the error stays hidden while the
        // field is empty.
        RxTextView.textChanges(binding.emailTiet).subscribe {
            // Check if the email is valid
            val valid = ValidationUtils.isValid(binding.emailTiet, 0)

            // If the email is not valid and the field is not empty display the error message, else hide it
            if (binding.emailTiet.text.toString().isNotEmpty() && !ValidationUtils.isValid(binding.emailTiet, 0)) {
                binding.emailError.visibility = View.VISIBLE
            } else {
                binding.emailError.visibility = View.INVISIBLE
            }

            // If the email is valid enable the submit button
            binding.submit.isEnabled = valid
        }

        binding.submit.setOnClickListener {

            // Display the loading
            displayLoading.apply(true)

            // The address is trimmed of leading and trailing characters up to space, which covers
            // whitespace and control characters. On success the loader is hidden before the
            // dismiss, while the dialog still counts as showing, so its own container is hidden
            // rather than the presenter view's loader.
            presenter.resetPassword(binding.emailTiet.text.toString().trim { it <= ' ' },success@{
                // Hide the loading
                displayLoading.apply(false)

                // Dismiss this popup
                popUp.dismiss()

                // Display the reset password popup
                var resetPasswordPopup: PopupWindow? = null
                // The variable is declared before the call so the callback object can dismiss the
                // very window this call returns; it is assigned before the user can submit
                // anything.
                resetPasswordPopup = displayResetPasswordPopup(context, presenter, object : ResetPasswordCallbacks {
                    override fun submitPasswordReset(displayLoading: ListUtils.Applier<Boolean>?, resetToken: String, newPassword: String) {

                        // Display the loading
                        displayLoading?.apply(true)

                        // Calls the token-and-password overload of resetPassword; the Applier used
                        // here is the one built by displayResetPasswordPopup, so loading shows
                        // inside the reset popup while it is open.
                        presenter.resetPassword(resetToken, newPassword, success@{
                            // Hide the loading
                            displayLoading?.apply(false)

                            // Dismiss this popup
                            resetPasswordPopup?.dismiss()

                            // On success the toast shows the response's description, or empty text
                            // when there is none.
                            Toast.makeText(context, it?.description ?: "", Toast.LENGTH_LONG).show()
                        }, failure@{
                            // Hide the loading
                            displayLoading?.apply(false)
                            // On failure only the loader is hidden; the reset popup stays open so
                            // the user can correct the input and submit again.
                            return@failure
                        })
                    }
                })
                return@success
            }, failure@{
                // Hide the loading
                displayLoading.apply(false)
                // A failed first request leaves this dialog open with the entered address still in
                // the field.
                return@failure
            })
        }

        popUp.setContentView(binding.root)
        popUp.show()
    }

    /**
     * The names that the transformer reads from the shown asset, else from the current content,
     * joined by commas; empty without any.
     */
    private fun stringBuilderFunc(dataAsset: Contents, currentContent: Contents, transformer: ListUtils.Transformer<Any, List<Any>>): String {
        // ifEmpty falls back only when the shown asset yields no names. Example: genres [] on the
        // fetched asset and [Drama, Comedy] on the current content give Drama, Comedy; an asset
        // with [Crime] gives Crime, whatever the current content holds.
        val names = transformer.apply(dataAsset).ifEmpty { transformer.apply(currentContent) }
        return names.joinToString(", ")
    }

    /**
     * Shows the credits, genres, rating and summary of a content item. With a DetailsPresenter the
     * full asset is fetched first and the layout shows a loading state meanwhile; with any other
     * presenter the given content is shown at once. The popup is displayed straight away in both
     * cases and filled when the data arrives.
     */
    @JvmStatic
    fun showMoreInfoPopup(context: Context?, layout: AssetLayout?, currentContent: Contents?, episode: Contents?, shouldShowRating: Boolean, mPresenter: BasePresenter?) {
        // A null presenter is replaced by the shared BasePresenter instance, and the
        // DetailsPresenter check below is made on the result.
        val presenter = mPresenter ?: BasePresenter.getInstance()

        // Use the episode when a series is displayed in the G or I details layout
        var currentContentAux: Contents = currentContent ?: return
        if (layout != null && (layout.isDetailsG || layout.isDetailsI) && currentContent.isSeries && episode != null) {
            currentContentAux = episode
        }

        context ?: return

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

        val binding = DataBindingUtil.inflate<PopupMoreInfoBinding>(inflater, R.layout.popup_more_info, null, false)

        // Fills every binding from one asset; declared locally so the fetch callback and the
        // direct path share the same code. The close button gets its listener only when this runs.
        fun onAssetResponse(dataAsset: Contents){

            binding.closePopupBt.setOnClickListener { popUp.dismiss() }
            binding.closeIcon = presenter.loadString(context.getString(R.string.fa_times))

            binding.asset = dataAsset
            binding.actorTitle = presenter.loadString(context.getString(R.string.actors_key))
            binding.directorTitle = presenter.loadString(context.getString(R.string.directors_key))
            binding.singersTitle = presenter.loadString(context.getString(R.string.singers_key))
            binding.musicComposersTitle = presenter.loadString(context.getString(R.string.music_composers_key))
            binding.songWritersTitle = presenter.loadString(context.getString(R.string.song_writers_key))
            binding.writersTitle = presenter.loadString(context.getString(R.string.writers_key))
            binding.summaryText = presenter.loadString(context.getString(R.string.summary_key))

            // The rating always comes from currentContent, not from the fetched asset or the
            // episode; shouldShowRating only hides the bar after it is set.
            binding.rating.setRating(MathUtils.getScaledRating(currentContent.rating))
            binding.rating.contentDescription = "${presenter.loadString(context.getString(R.string.appium_rating_popup_rating_bar))} ${binding.rating.rating.toInt()}"

            if (!shouldShowRating) {
                binding.rating.visibility = View.GONE
            }

            // Set genres
            val genreTransformer: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val genres: List<String>
                // Each transformer maps an asset to one list of names and yields an empty list for
                // anything that is not Contents; genres are objects, so their name fields are
                // taken, while the credit lists below are used as they are.
                if (obj is Contents) {
                    genres = ListUtils.map(obj.genres) { it.name }
                } else {
                    genres = ArrayList()
                }
                genres
            }
            binding.genresText = stringBuilderFunc(dataAsset, currentContent, genreTransformer)

            // Set Director(s)
            val directorsTransformer: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val directors: List<String>
                if (obj is Contents) {
                    directors = obj.directors
                } else {
                    directors = ArrayList()
                }
                directors
            }
            binding.directorsText = stringBuilderFunc(dataAsset, currentContent, directorsTransformer)

            // Set Actor(s)
            val actorsTransformer: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val actors: List<String>
                if (obj is Contents) {
                    actors = obj.actors
                } else {
                    actors = ArrayList()
                }
                actors
            }
            binding.actorsText = stringBuilderFunc(dataAsset, currentContent, actorsTransformer)

            // Set Singer(s)
            val singerTransformer: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val singer: List<String>
                if (obj is Contents) {
                    singer = obj.singers
                } else {
                    singer = ArrayList()
                }
                singer
            }
            binding.singersText = stringBuilderFunc(dataAsset, currentContent, singerTransformer)

            // Set Music Composer(s)
            val musicC: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val musicCom: List<String>
                if (obj is Contents) {
                    musicCom = obj.musicComposers
                } else {
                    musicCom = ArrayList()
                }
                musicCom
            }
            binding.musicComposersText = stringBuilderFunc(dataAsset, currentContent, musicC)

            // Set Song Writer(s)
            val songW: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val songWr: List<String>
                if (obj is Contents) {
                    songWr = obj.songWriters
                } else {
                    songWr = ArrayList()
                }
                songWr
            }
            binding.songWritersText = stringBuilderFunc(dataAsset, currentContent, songW)

            // Set Writer(s)
            val writer: ListUtils.Transformer<Any, List<Any>> = ListUtils.Transformer { obj ->
                val writers: List<String>
                if (obj is Contents) {
                    writers = obj.writers
                } else {
                    writers = ArrayList()
                }
                writers
            }
            binding.writersText = stringBuilderFunc(dataAsset, currentContent, writer)

            // The summary prefers the fetched asset's text, then currentContent's, then the
            // localized no-description text; in the episode case the second choice is the series,
            // not the episode.
            binding.summaryTextTv.text = if (dataAsset.moreInfoDescription.isNotEmpty()) {
                dataAsset.moreInfoDescription
            }else if (currentContent.moreInfoDescription.isNotEmpty()) {
                currentContent.moreInfoDescription
            }else {
                presenter.loadString(context.getString(R.string.no_description_available_key))
            }
        }
        // The loading flag is cleared in the callback whether or not a response arrived; a null
        // response or a null dataAsset falls back to the content chosen above, so the popup is
        // always filled.
        if (presenter is DetailsPresenter) {
            binding.isLoading = true
            // The content id is passed as text, together with its playlist and season ids.
            presenter.fetchAssetDetails(currentContentAux.id.toString(), currentContentAux.playlistId, currentContentAux.seasonId
            ) { assetResponse: AssetResponse?, _ ->
                binding.isLoading = false
                onAssetResponse(assetResponse?.dataAsset ?: currentContentAux)
            }
        } else {
            onAssetResponse(currentContentAux)
        }
        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT

        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Shows the downloads popup dialog for various download callbacks.
     * @param downloadView The download view that holds download related utils and context.
     * @param downloadPopupCallbacks The callbacks related to the download popup interactions.
     * @param presenter The presenter used to load the app's localizations.
     * @param playlistItemData The data holding all necessary download related information.
     */
    fun showPopupDownload(downloadView: DownloadView, downloadPopupCallbacks: DownloadPopupCallbacks, presenter: BasePresenter, playlistItemData: PlaylistItemData): PopupWindow {
        // Without a context from the download view an unshown window is returned and no callback
        // runs.
        val context = downloadView.viewContext ?: return PopupWindow()

        val downloadProgress = playlistItemData.downloadProgress
        val notQueued = playlistItemData.isDownloadNotQueued
        val inProgress = playlistItemData.isDownloadInProgress
        val downloading = playlistItemData.isDownloading
        val paused = playlistItemData.isDownloadPaused
        val userPaused = playlistItemData.isUserPaused
        val finished = playlistItemData.isDownloadFinished
        val deviceConnectedToNetwork: Boolean = downloadView.isNetworkAvailableToDownloads()
        val numberOfDownloads: Int = downloadView.numberOfDownloads
        // Counts as reached when the number of downloads is at or above the configured maximum;
        // for example 5 downloads with maxAssets 5 is reached, 4 is not.
        val maxDownloadHasBeenReached: Boolean = numberOfDownloads >= presenter.getDownloadRules().maxAssets
        // Covers a download that is paused and in progress while downloads have no network; the
        // popup treats it like an active download and shows its progress.
        val isOfflineDownloadPaused: Boolean = playlistItemData.isDownloadPaused
                && !downloadView.isNetworkAvailableToDownloads()
                && playlistItemData.isDownloadInProgress

        // An item that is not queued yet starts at once, with no popup, while there is room;
        // onPopupDismiss is not called on this path, because no window was shown.
        if (notQueued && !maxDownloadHasBeenReached) {
            // Initiate the download immediately
            downloadPopupCallbacks.onStartDownload(playlistItemData)
            // Return an empty PopUp
            return PopupWindow()
        }

        // This popUp covers the whole activity and each action dismisses it, so a keyListener
        // is not needed
        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupDownloadBinding>(inflater, R.layout.popup_download, null, false)

        // A tap on the full-screen background closes the popup, which runs the dismiss listener
        // below like any other close.
        binding.background.setOnClickListener { popUp.dismiss() }

        // Declared here so the dismiss listener can remove it
        var downloadStatesListener: DownloadStatesListener<PlaylistItemData>? = null
        // && binds tighter than ||, so this reads (connected && downloading) ||
        // isOfflineDownloadPaused. Only then is a progress observer registered. Otherwise
        // downloadStatesListener stays null, and the dismiss listener has none to remove.
        if (deviceConnectedToNetwork && downloading || isOfflineDownloadPaused) {
            // The bar and percentage start from the value known now, truncated; for example 42.9
            // shows 42%. The registered observer keeps them current afterwards.
            val downloadProgressInt = downloadProgress.toInt()
            binding.downloadPercentageTv.text = "$downloadProgressInt%"
            binding.downloadProgressPb.progress = downloadProgressInt
            downloadStatesListener = DownloadProgressListener(playlistItemData, binding, popUp)
            downloadView.addDownloadStatesObserver(downloadStatesListener)
        }

        // Active covers a running download and an offline-paused one; this value drives the title,
        // subtitle and progress container below.
        val isActiveDownload = (downloading || isOfflineDownloadPaused)
        // Uses the same rule as isActiveDownload; this visibility is set again further down, after
        // the first network pass.
        binding.downloadingContainer.visibility = if (!downloading && !isOfflineDownloadPaused) GONE else VISIBLE

        val isVod = playlistItemData.isEpisode

        // The branches are tried in order, so a paused item gets the paused title even when it
        // also counts as active; an item that is none of these gets the episode or movie title
        // according to isEpisode.
        binding.downloadPopupTitle.text = presenter.loadString(context.resources.getString(
            if (paused) R.string.download_popup_title_paused else if (isActiveDownload) R.string.download_popup_title_downloading
            else if (finished) R.string.download_popup_title_finished else if (isVod) R.string.download_popup_title_download_episode else R.string.download_popup_title_download_movie))


        // Both placeholders are replaced with the item name, whichever of them the chosen text
        // contains.
        binding.downloadPopupSubtitle.text = presenter.loadString(context.resources.getString(
            if (paused) R.string.download_popup_subtitle_paused else if (isActiveDownload) R.string.download_popup_subtitle_downloading
            else if (finished) R.string.download_popup_subtitle_finished else if (isVod) R.string.download_popup_subtitle_download_episode else R.string.download_popup_subtitle_download_movie))
            .replace("{{EPISODE_TITLE}}", playlistItemData.name)
            .replace("{{MOVIE_TITLE}}", playlistItemData.name)

        // Network connection listener that manages the popup ui state based on whether the device is connected to a network.
        val downloadNetworkListener: NetworkConnectionListener = object : NetworkConnectionListener(presenter, context) {
            // Connected: only the limit-reached state for a not-queued item is drawn, otherwise
            // the layout set around this listener stays. Disconnected: progress, start and cancel
            // are hidden and a no-network message with a close button is shown. A not-queued item
            // can reach this popup only when the limit is reached, because the early return
            // handles every other not-queued case.
            override fun handleNetworkChange(isConnected: Boolean, data: Any?) {
                if (isConnected) {
                    // Display error if the maximum number of downloads has been reached
                    if (maxDownloadHasBeenReached && notQueued) {
                        binding.downloadPopupTitle.visibility = VISIBLE
                        binding.downloadPopupSubtitle.visibility = VISIBLE
                        binding.popupStartPause.visibility = GONE
                        binding.popupCancel.visibility = VISIBLE
                        binding.popupClose.visibility = GONE
                        binding.downloadingContainer.visibility = GONE
                        binding.downloadPopupTitle.text = presenter.loadString(context.resources.getString(R.string.download_max_assets_reached_title))
                        binding.downloadPopupSubtitle.text = presenter.loadString(context.resources.getString(R.string.download_max_assets_reached_message))
                        binding.popupCancel.text = presenter.loadString(context.resources.getString(R.string.btn_close))
                        binding.popupCancel.setOnClickListener { popUp.dismiss() }
                    }
                } else {
                    binding.downloadPopupTitle.visibility = VISIBLE
                    binding.downloadPopupSubtitle.visibility = VISIBLE
                    binding.downloadingContainer.visibility = GONE
                    binding.popupStartPause.visibility = GONE
                    binding.popupCancel.visibility = GONE
                    binding.popupClose.visibility = VISIBLE

                    binding.downloadPopupTitle.text = presenter.loadString(context.resources
                        .getString(R.string.download_message_network_title_unavailable))
                    binding.downloadPopupSubtitle.text = presenter.loadString(context.resources
                        .getString(R.string.download_message_network_message_unavailable))

                    binding.popupClose.text = presenter.loadString(context.resources.getString(R.string.btn_close))
                    binding.popupClose.setOnClickListener { popUp.dismiss() }
                }
            }
        }

        // Initiate the ui state on first load without a network change being triggered.
        downloadNetworkListener.onNetworkConnectionChange(null)

        // Register the network callback that will fire when the state changes
        downloadView.addNetworkConnectionListener(downloadNetworkListener)

        // These two run after the first network pass, so on first display they override the
        // subtitle and progress visibility it set; for example an active item opened offline gets
        // its progress container back and its subtitle hidden. Later network changes are not
        // overridden.
        binding.downloadPopupSubtitle.visibility = if (!isActiveDownload) VISIBLE else GONE
        binding.downloadingContainer.visibility = if (isActiveDownload) VISIBLE else GONE

        // {user has reached max downloads} && {user has not started downloading an asset} ->
        // show message + button "close"
        if (maxDownloadHasBeenReached && notQueued) {
            // For a not-queued item at the limit this block runs last on first display, so its
            // max_downloads texts replace whatever the network pass drew, either the
            // download_max_assets_reached texts or the no-network message, and close replaces
            // cancel.
            binding.popupStartPause.visibility = GONE
            binding.popupCancel.visibility = GONE
            binding.popupClose.visibility = VISIBLE

            binding.downloadPopupTitle.visibility = VISIBLE
            binding.downloadPopupSubtitle.visibility = VISIBLE

            binding.downloadPopupTitle.text =
                presenter.loadString(context.resources.getString(R.string.max_downloads_title))

            binding.downloadPopupSubtitle.text =
                presenter.loadString(context.resources.getString(R.string.max_downloads_message))

            binding.popupClose.text = presenter.loadString(context.resources.getString(R.string.btn_close))
            binding.popupClose.setOnClickListener { popUp.dismiss() }
        }

        // Label order: resume when the user paused and the pause is not the offline kind, else
        // pause while in progress, else start.
        binding.popupStartPause.text = presenter.loadString(context.resources
            .getString(if (userPaused && !isOfflineDownloadPaused) R.string.resume else if (inProgress) R.string.pause else R.string.start))

        binding.popupCancel.text = presenter.loadString(context.resources.getString(R.string.btn_close))

        binding.popupCancel.setOnClickListener { popUp.dismiss() }

        binding.popupStartPause.setOnClickListener {
            // Each branch reports to one callback and the popup then closes, which also runs the
            // dismiss listener.
            if (userPaused) {
                downloadPopupCallbacks.onResumeDownload(playlistItemData)
            } else if (inProgress) {
                downloadPopupCallbacks.onPauseDownload(playlistItemData)
            } else {
                downloadPopupCallbacks.onStartDownload(playlistItemData)
            }
            popUp.dismiss()
        }

        // Every way of closing ends here: the network listener and any progress observer are
        // removed from the download view so they stop updating a closed popup, and the caller is
        // told last.
        popUp.setOnDismissListener {
            downloadView.removeNetworkConnectionListener(downloadNetworkListener)
            downloadStatesListener?.let { downloadView.removeDownloadStatesObserver(it) }
            downloadPopupCallbacks.onPopupDismiss()
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    context,
                    R.color.color_no_1
                )
            )
        )
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Shows a download error with one action. The listener is handed to the layout through the
     * binding, and this code never dismisses the popup, so closing is left to that listener or to
     * whoever keeps the returned window.
     */
    fun displayDownloadErrorPopup(context: Context?, title: String?, message: String?, actionText: String?, onClickListener: View.OnClickListener?): PopupWindow {

        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp
        val binding = PopupDownloadErrorBinding.inflate(inflater)

        binding.title = title
        binding.description = message
        binding.action = actionText
        binding.onClickListener = onClickListener

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Asks whether to continue despite an invalid SSL certificate, using the platform AlertDialog.
     * The dialog stays cancelable by default, so a back press or outside tap cancels it without
     * calling either function.
     */
    fun displaySslCertificateErrorPopup(context: Context?, onPositiveButtonClick: () -> Unit, onNegativeButtonClick: () -> Unit) {
        context?.let {
            val builder = android.app.AlertDialog.Builder(it).apply {
                // The message is taken from the string resource as it is, while both button labels
                // go through loadStringOrEmpty.
                setMessage(R.string.notification_error_ssl_cert_invalid)

                setPositiveButton(loadStringOrEmpty(it, R.string.button_continue)) { _, _ -> onPositiveButtonClick() }
                setNegativeButton(loadStringOrEmpty(it, R.string.cancel)) { _, _ -> onNegativeButtonClick() }
            }

            builder.create().show()
        }
    }

    /**
     * Same shape as the download error popup with the generic error layout: a title, a message and
     * one action bound through the layout, and no dismiss wired here.
     */
    fun displayGenericErrorPopup(context: Context?, title: String?,
                                 message: String?, actionText: String?,
                                 onClickListener: View.OnClickListener?): PopupWindow {

        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        val binding = PopupGenericErrorBinding.inflate(inflater)
        binding.title = title
        binding.description = message
        binding.action = actionText
        binding.onClickListener = onClickListener

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Player E variant of the generic error: it adds a close button, a dismiss callback and a
     * window allowed past the screen bounds.
     */
    fun displayPlayerEGenericErrorPopup(context: Context?, title: String?,
                                        message: String?, actionText: String?, onDismiss: (() -> Unit)?,
                                        onClickListener: View.OnClickListener?): PopupWindow {

        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return popUp

        // Compares the action label with the localized close label; an action text equal to the
        // close string hides both close controls, so the popup never offers two close buttons.
        val isCloseBtnGone = actionText == loadStringOrEmpty(context, R.string.btn_close)

        val binding = PopupGenericErrorPlayerEBinding.inflate(inflater)
        binding.title = title
        binding.description = message
        binding.action = actionText
        binding.popupClose.text = loadStringOrEmpty(context, R.string.btn_close)
        // Hide the close buttons if the action text is already the close text
        binding.closeVisibility = if (isCloseBtnGone) GONE else VISIBLE
        binding.closePopupBt.visibility = if (isCloseBtnGone) GONE else VISIBLE

        binding.closePopupBt.setOnClickListener {
            if (popUp.isShowing) {
                popUp.dismiss()
            }
        }

        binding.onClickListener = onClickListener

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        // With clipping off, the window may extend beyond the screen edges instead of being fitted
        // inside them.
        popUp.isClippingEnabled = false

        // onDismiss runs for every close path, including the close button and back.
        popUp.setOnDismissListener { onDismiss?.invoke() }

        popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))

        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Lists related videos for the player E layout; the recycler's setup is handed to
     * getViewDimensions together with a RelatedVideosDimensions built from the layout, content,
     * listeners and accessibility ids. onDismiss runs however the popup closes.
     */
    fun displayPlayerERelatedVideosPopup(context: Context?,
                                         accessibilityIDs: PlayerVodAccessibilityIDs?,
                                         playerLayout: Layout?,
                                         content: List<PlayerContent>?,
                                         title: String?,
                                         listener: PlayerAAdapter.PlayerItemsClickListener?,
                                         onLoadMoreListener: uk.brinerix.template.listeners.OnLoadMoreListener,
                                         onDismiss: () -> Unit) : PopupWindow {
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        if (inflater != null) {
            val binding = PopupRelatedVideosPlayerEBinding.inflate(inflater)
            binding.title.text = title

            binding.closePopupBt.setOnClickListener {
                if (popUp.isShowing) {
                    popUp.dismiss()
                }
            }

            popUp.contentView = binding.root
            popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.isFocusable = true
            popUp.isClippingEnabled = false
            popUp.setOnDismissListener { onDismiss() }
            popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))

            val relatedVideosRecyclerView = binding.relatedVideosRv
            relatedVideosRecyclerView.getViewDimensions(RelatedVideosDimensions(relatedVideosRecyclerView,
                context, playerLayout, content, listener, onLoadMoreListener, accessibilityIDs))
        }

        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Displays the player options that contain the settings during playback.
     * @param context The context.
     * @param playerGroupCollectionSettings The player group collection settings used as data source.
     * @param onDismiss On dismiss action holding the player dismiss status in order to control the resume.
     * @param onPlayerOptionsGroupClickedListener On player options group clicked listener.
     * @return A PopupWindow instance holding the players options.
     */
    fun displayPlayerOptionsGroupCollectionPlayerEPopup(context: Context?,
                                           playerGroupCollectionSettings: PlayerGroupCollectionSettings?,
                                           onDismiss: (dismiss: Boolean) -> Unit,
                                           onPlayerOptionsGroupClickedListener: (playerOptionsGroup: PlayerGroupSettings<*>) -> Unit ) : PopupWindow {

        context ?: return PopupWindow()
        playerGroupCollectionSettings ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        if (inflater != null) {
            // Captured by the close button and by the dismiss listener; only the close button sets
            // it, so back and other dismissals report false. Example: the close button gives
            // onDismiss(true), back gives onDismiss(false).
            var resumePlayerOnDismiss = false
            val binding = PopupPlayerOptionsGroupCollectionPlayerEBinding.inflate(inflater)
            binding.title.text = loadStringOrEmpty(context, R.string.player_settings_title)

            binding.closePopupBt.setOnClickListener {
                if (popUp.isShowing) {
                    resumePlayerOnDismiss = true
                    popUp.dismiss()
                }
            }

            popUp.contentView = binding.root
            popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.isFocusable = true
            popUp.isClippingEnabled = false
            popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))

            val relatedVideosRecyclerView = binding.playerOptionsRv
            relatedVideosRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // The 20 dp value is converted to pixels for the device's density before it reaches
            // the decorator.
            relatedVideosRecyclerView.addItemDecoration(
                VerticalListItemDecorator(AppUtils.convertDpToPixel(20, context), 0, 0, 0, 0)
            )
            // Tapping a group only forwards it to the caller; this popup stays open, and any move
            // to another screen is up to the caller.
            relatedVideosRecyclerView.adapter = PlayerOptionsGroupCollectionAdapter(playerGroupCollectionSettings,
                PlayerOptionsGroupCollectionAdapter.PlayerOptionsLayout.PLAYER_OPTIONS_E) { onPlayerOptionsGroupClickedListener(it) }

            popUp.setOnDismissListener {  onDismiss(resumePlayerOnDismiss) }
        }

        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Displays the player options that contain the settings during playback.
     * @param context The context.
     * @param playerGroupSettings The player group settings used as data source.
     * @param onBackAction On back action.
     * @param onDismiss On dismiss action holding the player dismiss status in order to control the resume.
     * @param onPlayerOptionsEntryClickedListener On player options entry clicked listener.
     * @return A PopupWindow instance holding the players options.
     */
    fun displayPlayerOptionsGroupPlayerEPopup(context: Context?,
                                              playerGroupSettings: PlayerGroupSettings<*>?,
                                              onBackAction: () -> Unit,
                                              onDismiss: (dismiss: Boolean) -> Unit,
                                              onPlayerOptionsEntryClickedListener: (playerOptionsEntrySettings: PlayerEntrySettings) -> Unit) : PopupWindow {

        context ?: return PopupWindow()
        playerGroupSettings ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        if (inflater != null) {
            // A Ref.BooleanRef rather than a local var, so the same flag object can be handed to
            // PlayerEntryClickListener. Whatever that listener or the close button stores in
            // element is what onDismiss receives.
            val resumePlayerOnDismiss = Ref.BooleanRef()
            val binding = PopupPlayerOptionsGroupPlayerEBinding.inflate(inflater)

            // The title follows the settings subtype; any other subtype gets the general player
            // settings title.
            val titleStringRes = when (playerGroupSettings) {
                is PlaybackSpeedGroupSettings -> R.string.speed_settings_title
                is CaptionsGroupSettings -> R.string.subtitles_settings_title
                is AudioTrackGroupSettings -> R.string.audio_settings_title
                else -> R.string.player_settings_title
            }
            binding.title.text = loadStringOrEmpty(context, titleStringRes)

            // Back only calls onBackAction; it neither dismisses this popup nor changes the resume
            // flag.
            binding.backBt.setOnClickListener {
                onBackAction()
            }

            binding.closePopupBt.setOnClickListener {
                if (popUp.isShowing) {
                    resumePlayerOnDismiss.element = true
                    popUp.dismiss()
                }
            }

            popUp.contentView = binding.root
            popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
            popUp.isFocusable = true
            popUp.isClippingEnabled = false
            popUp.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_no_1)))

            val relatedVideosRecyclerView = binding.playerOptionsRv
            relatedVideosRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            relatedVideosRecyclerView.addItemDecoration(
                VerticalListItemDecorator(AppUtils.convertDpToPixel(20, context), 0, 0, 0, 0)
            )
            relatedVideosRecyclerView.adapter = PlayerOptionsGroupAdapter(playerGroupSettings,
                PlayerOptionsGroupCollectionAdapter.PlayerOptionsLayout.PLAYER_OPTIONS_E, PlayerEntryClickListener(
                resumePlayerOnDismiss, onPlayerOptionsEntryClickedListener)
            )

            popUp.setOnDismissListener {  onDismiss(resumePlayerOnDismiss.element) }
        }

        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Displays a popup dialog that holds delete specific information regarding the deletion of a download item.
     * @param context The context.
     * @param assetName The asset name to apply to the dialog title.
     * @param deletePopupType The popup type to show.
     * @return PopupWindow instance which holds the dialog.
     */
    fun displayDownloadDeletePopup(context: Context?, assetName: String?, deletePopupType: DeletePopupType, onClickListener: View.OnClickListener): PopupWindow {

        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val presenter = BasePresenter.getInstance()

        inflater ?: return popUp

        val binding = PopupDownloadDeleteBinding.inflate(inflater)

        // Each of the four texts is chosen by an exhaustive when over DeletePopupType, so a new
        // enum value will not compile until it gets a branch in all four.
        binding.title = presenter.loadString(
            context.resources.getString(when (deletePopupType) {
                DeletePopupType.SINGLE -> R.string.download_popup_delete_single_item_title
                DeletePopupType.COLLECTION -> R.string.download_popup_delete_collection_title
                DeletePopupType.RENEW -> R.string.download_popup_delete_renew_title
                DeletePopupType.LOGOUT -> R.string.download_popup_delete_logout_title
            })).let {
                // {{ASSET_TITLE}} is filled only when a name is given; a null name leaves the
                // placeholder in the text.
                if (assetName != null) {
                    it.replace("{{ASSET_TITLE}}", assetName)
                } else it
            }

        binding.description = presenter.loadString(
            context.resources.getString(when (deletePopupType) {
                DeletePopupType.SINGLE -> R.string.download_popup_delete_single_item_subtitle
                DeletePopupType.COLLECTION -> R.string.download_popup_delete_collection_subtitle
                DeletePopupType.RENEW -> R.string.download_popup_delete_renew_subtitle
                DeletePopupType.LOGOUT -> R.string.download_popup_delete_logout_subtitle
            })).let {
                if (assetName != null) {
                    it.replace("{{ASSET_TITLE}}", assetName)
                } else it
            }

        binding.cancel = presenter.loadString(
            context.resources.getString(when (deletePopupType) {
                DeletePopupType.SINGLE -> R.string.download_popup_delete_single_item_cancel
                DeletePopupType.COLLECTION -> R.string.download_popup_delete_collection_cancel
                DeletePopupType.RENEW -> R.string.download_popup_delete_renew_close
                DeletePopupType.LOGOUT -> R.string.download_popup_delete_logout_cancel
            }))

        binding.confirm = presenter.loadString(
            context.resources.getString(when (deletePopupType) {
                DeletePopupType.SINGLE -> R.string.download_popup_delete_single_item_confirm
                DeletePopupType.COLLECTION -> R.string.download_popup_delete_collection_confirm
                DeletePopupType.RENEW -> R.string.download_popup_delete_renew_confirm
                DeletePopupType.LOGOUT -> R.string.download_popup_delete_logout_confirm
            }))

        // Only the confirm id reaches onClickListener; every click bound to this listener, confirm
        // or not, closes the popup afterwards.
        binding.setOnClickListener { v ->
            if (v.id == R.id.popup_confirm) {
                onClickListener.onClick(v)
            }
            if (popUp.isShowing) {
                popUp.dismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    context,
                    R.color.color_no_1
                )
            )
        )
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)

        return popUp
    }

    /**
     * Returns a alert dialog builder that is used to instantiate an alert dialog
     * @param context The context
     */
    @JvmStatic
    fun getDialogProgressBar(context: Context?): android.app.AlertDialog.Builder {
        // Only builds: nothing is shown until the caller creates and shows a dialog from the
        // returned builder.
        val alertDialogBuilder = android.app.AlertDialog.Builder(context)

        // set the custom layout
        val layoutInflaterAndroid = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = DialogLoadingProgressBinding.inflate(layoutInflaterAndroid)
        alertDialogBuilder.setView(binding.root)
        return alertDialogBuilder
    }

    /**
     * Creates the popup window used to insert the parental pin.
     * @param context The context.
     * @param insertPinText The title of the popup window.
     * @param pinText The subtitle(or any statement with useful information need) of the popup window.
     * @param confirmText The text of the confirm button.
     * @param cancelText The text of the cancel button
     * @param pinErrorText The text that shows if an error occurred.
     * @param parentalPinPopupCallbacks The callbacks to return the appropriate places based on the user action.
     * @param accessibilityIDs The optional accessibility IDs to be applied to the views.
     * @return  Returns the displayed popup window.
     */
    @JvmStatic
    fun displayInsertPinPopup(context: Context?, insertPinText: String?, pinText: String?, confirmText: String?, cancelText: String?, pinErrorText: String?,
                              parentalPinPopupCallbacks: ParentalPinPopupCallbacks?, accessibilityIDs: ParentalControlPopupAccessibilityIDs?): PopupWindow {

        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

       inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupParentalPinBinding>(inflater, R.layout.popup_parental_pin, null, false)

        binding.accessibilityIDs = accessibilityIDs

        binding.cancelText = cancelText

        binding.confirmText = confirmText

        binding.insertPinText = insertPinText

        binding.parentalPinText = pinText

        // {{size}} becomes the configured PIN length; for example a length of 4 turns the
        // placeholder into 4.
        binding.pinErrorText = pinErrorText?.replace("{{size}}", LocalConfigUtils.getPinLength().toString())

        // Focus plus SOFT_INPUT_STATE_ALWAYS_VISIBLE brings up the keyboard as the popup opens.
        binding.pinTiet.requestFocus()
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        // Done on the keyboard performs a click on confirm, so it runs the same validation and
        // callbacks as tapping the button.
        binding.pinTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.popupConfirm.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        // Set just before the confirm path dismisses, so the dismiss listener can tell a submitted
        // PIN from cancel, back or any other close.
        var submitted = false

        // Shows the error text only for non-empty input that fails the same check confirm uses;
        // INVISIBLE keeps its space so the layout does not shift. The first emission on subscribe
        // sees an empty field, so the error starts hidden.
        RxTextView.textChanges(binding.pinTiet).subscribe {
            // If the pin is not valid and the field is not empty display the error message, else hide it
            if (!ValidationUtils.isValid(binding.pinTiet, 7)
                && binding.pinTiet.text.toString().isNotEmpty()) {
                binding.pinErrorTv.visibility = VISIBLE
            } else {
                binding.pinErrorTv.visibility = INVISIBLE
            }
        }

        // Dismissing first runs the dismiss listener, which calls onPopupDismiss because submitted
        // is still false, and this line then calls it a second time.
        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
            parentalPinPopupCallbacks?.onPopupDismiss()
        }

        binding.popupConfirm.setOnClickListener{
            // Invalid input leaves the popup open with no callback; the only feedback is the
            // watcher's error text, which stays hidden for an empty field.
            if (ValidationUtils.isValid(binding.pinTiet, 7)) {
                parentalPinPopupCallbacks?.onPinInserted(binding.pinTiet.text.toString())
                submitted = true
                popUp.dismiss()
            }
        }

        // Back, cancel and any other close report onPopupDismiss here unless a valid PIN was
        // submitted first.
        popUp.setOnDismissListener {
            if (!submitted){
                parentalPinPopupCallbacks?.onPopupDismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }

    /**
     * Creates the popup window used to insert the parental pin when a series episode is clicked.
     * @param context The context.
     * @param insertPinText The title of the popup window.
     * @param pinText The subtitle(or any statement with useful information need) of the popup window.
     * @param confirmText The text of the confirm button.
     * @param cancelText The text of the cancel button
     * @param pinErrorText The text that shows if an error occurred.
     * @param parentalPinPopupCallbacks The callbacks to return the appropriate places based on the user action.
     * @return  Returns the displayed popup window.
     */
    @JvmStatic
    fun displayInsertPinPopupForSeriesClick(context: Context?, episodes: List<Contents>?, positionToShow: Int, episode: Contents?, insertPinText: String?, pinText: String?, confirmText: String?, cancelText: String?, pinErrorText: String?,
                              parentalPinPopupCallbacks: ParentalPinPopupCallbacks?): PopupWindow {

        // Same PIN flow as displayInsertPinPopup, without accessibility ids; a valid PIN goes to
        // onPinCheck together with the episode list, the position and the episode, all passed back
        // unchanged.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupParentalPinBinding>(inflater, R.layout.popup_parental_pin, null, false)

        binding.cancelText = cancelText

        binding.confirmText = confirmText

        binding.insertPinText = insertPinText

        binding.parentalPinText = pinText

        binding.pinErrorText = pinErrorText?.replace("{{size}}", LocalConfigUtils.getPinLength().toString())

        binding.pinTiet.requestFocus()
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        binding.pinTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.popupConfirm.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        var submitted = false

        RxTextView.textChanges(binding.pinTiet).subscribe {
            // If the pin is not valid and the field is not empty display the error message, else hide it
            if (!ValidationUtils.isValid(binding.pinTiet, 7)
                && binding.pinTiet.text.toString().isNotEmpty()) {
                binding.pinErrorTv.visibility = VISIBLE
            } else {
                binding.pinErrorTv.visibility = INVISIBLE
            }
        }

        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
            parentalPinPopupCallbacks?.onPopupDismiss()
        }

        binding.popupConfirm.setOnClickListener{
            if (ValidationUtils.isValid(binding.pinTiet, 7)) {
                // onPinCheck has an empty default in ParentalPinPopupCallbacks, so the PIN has no
                // effect unless the caller overrides it.
                parentalPinPopupCallbacks?.onPinCheck(binding.pinTiet.text.toString(), episodes, positionToShow, episode)
                submitted = true
                popUp.dismiss()
            }
        }

        popUp.setOnDismissListener {
            if (!submitted){
                parentalPinPopupCallbacks?.onPopupDismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }

    /**
     * Creates the popup window used to insert the parental pin from the player.
     * @param context The context.
     * @param insertPinText The title of the popup window.
     * @param pinText The subtitle(or any statement with useful information need) of the popup window.
     * @param confirmText The text of the confirm button.
     * @param cancelText The text of the cancel button
     * @param pinErrorText The text that shows if an error occurred.
     * @param parentalPinPopupCallbacks The callbacks to return the appropriate places based on the user action.
     * @return  Returns the displayed popup window.
     */
    @JvmStatic
    fun displayInsertPinPopupFromPlayer(context: Context?, insertPinText: String?, pinText: String?, confirmText: String?, cancelText: String?, pinErrorText: String,
                              parentalPinPopupCallbacks: ParentalPinPopupFromPlayerCallbacks, assetResponse: AssetResponse?, playerContent: PlayerContent?): PopupWindow {

        // Same PIN flow; the callbacks and the error text are non-null here, so they are used
        // without safe calls, and the asset response and player content go back with the PIN
        // unchanged.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupParentalPinBinding>(inflater, R.layout.popup_parental_pin, null, false)

        binding.cancelText = cancelText

        binding.confirmText = confirmText

        binding.insertPinText = insertPinText

        binding.parentalPinText = pinText

        binding.pinErrorText = pinErrorText.replace("{{size}}", LocalConfigUtils.getPinLength().toString())

        binding.pinTiet.requestFocus()
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        binding.pinTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.popupConfirm.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        var submitted = false

        RxTextView.textChanges(binding.pinTiet).subscribe {
            // If the pin is not valid and the field is not empty display the error message, else hide it
            if (!ValidationUtils.isValid(binding.pinTiet, 7)
                && binding.pinTiet.text.toString().isNotEmpty()) {
                binding.pinErrorTv.visibility = VISIBLE
            } else {
                binding.pinErrorTv.visibility = INVISIBLE
            }
        }

        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
            parentalPinPopupCallbacks.onPopupDismiss()
        }

        binding.popupConfirm.setOnClickListener{
            if (ValidationUtils.isValid(binding.pinTiet, 7)) {
                parentalPinPopupCallbacks.onPinInserted(binding.pinTiet.text.toString(),  assetResponse, playerContent)
                submitted = true
                popUp.dismiss()
            }
        }

        popUp.setOnDismissListener {
            if (!submitted){
                parentalPinPopupCallbacks.onPopupDismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }

    /**
     * Creates the popup window used to insert the parental pin from the EPG.
     * @param context The context.
     * @param insertPinText The title of the popup window.
     * @param pinText The subtitle(or any statement with useful information need) of the popup window.
     * @param confirmText The text of the confirm button.
     * @param cancelText The text of the cancel button
     * @param pinErrorText The text that shows if an error occurred.
     * @param parentalPinPopupFromEPGCallbacks The callbacks to return the appropriate places based on the user action.
     * @param channel The channel that user tries to watch.
     * @param scheduleData The schedule data that user tries to watch.
     * @param goToPlayer If we should navigate to the player.
     * @return  Returns the displayed popup window.
     */
    @JvmStatic
    fun displayInsertPinPopupFromEPG(context: Context?, insertPinText: String?, pinText: String?, confirmText: String?, cancelText: String?, pinErrorText: String?,
                              parentalPinPopupFromEPGCallbacks: ParentalPinPopupFromEPGCallbacks?, channel: Content?, scheduleData:ScheduleData?, goToPlayer: Boolean): PopupWindow {

        // Same PIN flow; the channel, schedule data and goToPlayer flag are handed back with the
        // PIN unchanged.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupParentalPinBinding>(inflater, R.layout.popup_parental_pin, null, false)

        binding.cancelText = cancelText

        binding.confirmText = confirmText

        binding.insertPinText = insertPinText

        binding.parentalPinText = pinText

        binding.pinErrorText = pinErrorText?.replace("{{size}}", LocalConfigUtils.getPinLength().toString())

        binding.pinTiet.requestFocus()
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        binding.pinTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.popupConfirm.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        var submitted = false

        RxTextView.textChanges(binding.pinTiet).subscribe {
            // If the pin is not valid and the field is not empty display the error message, else hide it
            if (!ValidationUtils.isValid(binding.pinTiet, 7)
                && binding.pinTiet.text.toString().isNotEmpty()) {
                binding.pinErrorTv.visibility = VISIBLE
            } else {
                binding.pinErrorTv.visibility = INVISIBLE
            }
        }

        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
            parentalPinPopupFromEPGCallbacks?.onPopupDismiss()
        }

        binding.popupConfirm.setOnClickListener{
            if (ValidationUtils.isValid(binding.pinTiet, 7)) {
                parentalPinPopupFromEPGCallbacks?.onPinInserted(binding.pinTiet.text.toString(), channel, scheduleData, goToPlayer)
                submitted = true
                popUp.dismiss()
            }
        }

        popUp.setOnDismissListener {
            if (!submitted){
                parentalPinPopupFromEPGCallbacks?.onPopupDismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }

    /**
     * Creates the popup window used to insert the parental pin when a widget item is clicked.
     * @param context The context.
     * @param insertPinText The title of the popup window.
     * @param pinText The subtitle(or any statement with useful information need) of the popup window.
     * @param confirmText The text of the confirm button.
     * @param cancelText The text of the cancel button
     * @param pinErrorText The text that shows if an error occurred.
     * @param parentalPinPopupCallbacks The callbacks to return the appropriate places based on the user action.
     * @return  Returns the displayed popup window.
     */
    @JvmStatic
    fun displayInsertPinPopupFromWidgetsItem(context: Context?, insertPinText: String?, pinText: String?, confirmText: String?, cancelText: String?, pinErrorText: String?,
                              parentalPinPopupCallbacks: ParentalPinPopupFromWidgetsItemClickCallbacks, clickedObject: Contents?, listItems: List<Contents>?): PopupWindow {

        // Same PIN entry; the clicked item and its list go back with the PIN unchanged.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupParentalPinBinding>(inflater, R.layout.popup_parental_pin, null, false)

        binding.cancelText = cancelText

        binding.confirmText = confirmText

        binding.insertPinText = insertPinText

        binding.parentalPinText = pinText

        binding.pinErrorText = pinErrorText?.replace("{{size}}", LocalConfigUtils.getPinLength().toString())

        binding.pinTiet.requestFocus()
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        binding.pinTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.popupConfirm.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        var submitted = false

        RxTextView.textChanges(binding.pinTiet)
            .subscribe {
                // If the pin is not valid and the field is not empty display the error message, else hide it
                if (!ValidationUtils.isValid(binding.pinTiet, 7)
                    && binding.pinTiet.text.toString().isNotEmpty()
                ) {
                    binding.pinErrorTv.visibility = VISIBLE
                } else {
                    binding.pinErrorTv.visibility = INVISIBLE
                }
            }

        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
            parentalPinPopupCallbacks.onPopupDismiss()
        }

        // Unlike the other PIN popups, a valid PIN does not close this one: submitted is set, so a
        // later dismiss skips onPopupDismiss, and closing is left to the caller through the
        // returned window or to the user.
        binding.popupConfirm.setOnClickListener{
            if (ValidationUtils.isValid(binding.pinTiet, 7)) {
                parentalPinPopupCallbacks.onPinInserted(binding.pinTiet.text.toString(),  clickedObject, listItems)
                submitted = true
            }
        }

        popUp.setOnDismissListener {
            if (!submitted) {
                parentalPinPopupCallbacks.onPopupDismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }
    /**
     * Displays the parental pin popup window from the player fragment.
     * @param context The context.
     * @param parentalPinPopupCallbacks The callbacks to return the appropriate places based on the user action.
     */
    @JvmStatic
    fun displayInsertPinPopupFromPlayerFragment(context: Context?, insertPinText: String?, pinText: String?, confirmText: String?, cancelText: String?, pinErrorText: String?,
                                  positionToPlay: Int, parentalPinPopupCallbacks: ParentalPinPopupFromPlayerFragmentCallbacks?): PopupWindow {

        // Same PIN flow; the position to play is carried through to onPinInserted unchanged.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupParentalPinBinding>(inflater, R.layout.popup_parental_pin, null, false)

        binding.cancelText = cancelText

        binding.confirmText = confirmText

        binding.insertPinText = insertPinText

        binding.parentalPinText = pinText

        binding.pinErrorText = pinErrorText?.replace("{{size}}", LocalConfigUtils.getPinLength().toString())

        binding.pinTiet.requestFocus()
        popUp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        binding.pinTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.popupConfirm.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        var submitted = false

        RxTextView.textChanges(binding.pinTiet).subscribe {
            // If the pin is not valid and the field is not empty display the error message, else hide it
            if (!ValidationUtils.isValid(binding.pinTiet, 7)
                && binding.pinTiet.text.toString().isNotEmpty()) {
                binding.pinErrorTv.visibility = VISIBLE
            } else {
                binding.pinErrorTv.visibility = INVISIBLE
            }
        }

        binding.popupCancel.setOnClickListener {
            popUp.dismiss()
            parentalPinPopupCallbacks?.onPopupDismiss()
        }

        binding.popupConfirm.setOnClickListener{
            if (ValidationUtils.isValid(binding.pinTiet, 7)) {
                parentalPinPopupCallbacks?.onPinInserted(binding.pinTiet.text.toString(), positionToPlay)
                submitted = true
                popUp.dismiss()
            }
        }

        popUp.setOnDismissListener {
            if (!submitted){
                parentalPinPopupCallbacks?.onPopupDismiss()
            }
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }

    /**
     * Displays the popup window used to insert the passwords needed for the password recovery functionality.
     * @param context The context.
     * @param presenter The presenter used to get the localized strings for the popup's views.
     * @param resetPasswordCallbacks The callbacks to return the appropriate places based on the user action.
     * @return Returns the displayed popup window.
     */
    @JvmStatic
    fun displayResetPasswordPopup(context: Context?, presenter: LoginPresenter?, resetPasswordCallbacks: ResetPasswordCallbacks?): PopupWindow {
        // A null presenter still shows the popup, with every label left null.
        context ?: return PopupWindow()

        val popUp = PopupWindow(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        inflater ?: return popUp

        val binding = DataBindingUtil.inflate<PopupResetPasswordBinding>(inflater, R.layout.popup_reset_password, null, false)

        binding.resetPasswordTitle = presenter?.loadString(context.resources.getString(R.string.reset_password))
        binding.resetPasswordText = presenter?.loadString(context.resources.getString(R.string.reset_password_description))
        binding.recoverToken = presenter?.loadString(context.resources.getString(R.string.recover_token))
        binding.newPasswordText = presenter?.loadString(context.resources.getString(R.string.new_password))
        binding.confirmPasswordText = presenter?.loadString(context.resources.getString(R.string.confirm_password))
        binding.submitText = presenter?.loadString(context.resources.getString(R.string.submit))

        // Plain text input combined with PasswordTransformationMethod masks both password fields.
        binding.passwordTiet.inputType = InputType.TYPE_CLASS_TEXT
        binding.confirmPasswordTiet.inputType = InputType.TYPE_CLASS_TEXT

        binding.passwordTiet.transformationMethod = PasswordTransformationMethod()
        binding.confirmPasswordTiet.transformationMethod = PasswordTransformationMethod()

        // The normal font is loaded from assets at the path held in font_path_normal and applied
        // to both password fields after the masking setup.
        val font: Typeface = Typeface.createFromAsset(context.assets, context.resources.getString(R.string.font_path_normal))
        binding.passwordTiet.typeface = font
        binding.confirmPasswordTiet.typeface = font

        binding.closePopupBt.setOnClickListener {
            if (popUp.isShowing) {
                popUp.dismiss()
            }
        }

        // Done on the confirm field submits through the same handler as the button.
        binding.confirmPasswordTiet.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.submitBt.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        // Each edit clears that field's error state; the submit handler reports problems as
        // toasts, not through these fields.
        RxTextView.textChanges(binding.resetTokenTiet).subscribe {
            binding.resetTokenTil.isErrorEnabled = false
        }

        RxTextView.textChanges(binding.passwordTiet).subscribe {
            binding.passwordTil.isErrorEnabled = false
        }

        RxTextView.textChanges(binding.confirmPasswordTiet).subscribe {
            binding.confirmPasswordTil.isErrorEnabled = false
        }

        binding.submitBt.setOnClickListener {

            // Checks run in the order token, password, match, and only the first failure is
            // reported; for example an empty token with mismatched passwords shows only the token
            // hint.
            var inputError = false

            // Get the reset token
            val resetToken = binding.resetTokenTiet.text.toString().trim { it <= ' ' }

            // Get the new password
            val newPassword = binding.passwordTiet.text.toString().trim { it <= ' ' }

            // Get the confirm password
            val newConfirmPassword = binding.confirmPasswordTiet.text.toString().trim { it <= ' ' }

            // Check if the reset token is valid
            if (resetToken.isEmpty() || !ValidationUtils.isValid(binding.resetTokenTiet, 10)) {
                // Display toast with fix hint
                context.showToast(presenter?.loadString(context.resources.getString(R.string.recover_password_insert_token_hint)))
                inputError = true
            }

            // Check if the new password is valid
            else if (newPassword.isEmpty() || !ValidationUtils.isValid(binding.passwordTiet, 2)) {
                // Display toast with fix hint
                context.showToast(presenter?.loadString(context.resources.getString(R.string.recover_password_short_password))?.replace("{{min}}", LocalConfigUtils.getPasswordMinChars().toString()))
                // The toast above fills {{min}} with the configured minimum password length.
                inputError = true
            }

            // Check if the new password matches with confirm password
            else if (newPassword != newConfirmPassword) {
                // Display toast with fix hint
                context.showToast(presenter?.loadString(context.resources.getString(R.string.recover_password_password_not_match_error)))
                inputError = true
            }

            // Check if a input error occurred
            if (inputError) {
                return@setOnClickListener
            }

            // The Applier lets the caller toggle loading: the popup's own container while it is
            // showing, otherwise the presenter view's loader. The popup stays open here; closing
            // on success is left to the callback, as the forgot-password flow does.
            resetPasswordCallbacks?.submitPasswordReset(ListUtils.Applier { loading: Boolean ->
                if (popUp.isShowing) {
                    binding.loadingContainer.visibility = if (loading) View.VISIBLE else View.GONE
                } else {
                    presenter?.view?.displayLoadingSimple(loading)
                }
            }, resetToken, newPassword)
        }

        popUp.contentView = binding.root
        popUp.width = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.height = ViewGroup.LayoutParams.MATCH_PARENT
        popUp.isFocusable = true
        popUp.setBackgroundDrawable(ColorDrawable(context.getColor(R.color.scrim_color)))
        popUp.showAtLocation(popUp.contentView, Gravity.NO_GRAVITY, 0, 0)
        return popUp
    }

    /**
     * Lets an adapter close the popup that hosts it without holding the window itself.
     */
    interface PopUpDismissCallBack {
        fun dismiss()
    }

    interface ContinueWatchingPopupCallback {
        fun onContinueWatching(continueWatching: Boolean, positionToPlay: Int, bookmark: Long)
        fun onContinueWatchingDismissed(positionToPlay: Int, bookmark: Long)
    }

    /**
     * Receives the rating bar's value when the user confirms; cancel and back never reach it.
     */
    interface StarRatingPopupCallbacks {
        fun onContentRated(rating: Float)
    }

    /**
     * displayResetPasswordPopup calls this only with validated, trimmed input and an Applier for
     * loading feedback; the implementation decides when the popup closes.
     */
    interface ResetPasswordCallbacks {
         fun submitPasswordReset(displayLoading: ListUtils.Applier<Boolean>?, resetToken: String, newPassword: String)
    }

    interface InvalidBiometricCallbacks {
        fun submitInvalidBiometricAuth()
    }

    interface PlaybackUnavailableCallbacks {
        fun onAccept()
        fun onCancel()
    }

    /**
     * A network listener that hands each change to [handleNetworkChange] with whether the device
     * is connected, and the data it was made with. A change of unknown kind (null) reads the
     * connection of the context.
     */
    abstract class NetworkConnectionListener(private val data: Any?, private val context: Context?) :
        uk.brinerix.multiplayerview.utils.networkConnectionHandler.NetworkConnectionListener {

        /**
         * Receives the resolved connection state together with the data object given to the
         * constructor.
         */
        abstract fun handleNetworkChange(isConnected: Boolean, data: Any?)

        override fun onNetworkConnectionChange(networkConnection: NetworkConnectionObserver.NetworkConnection?) {
            // A known connection counts as connected unless it is DISABLED; only a null change
            // asks MultiPlayerViewSettings, which is how the download popup draws its first state
            // before any change arrives.
            val isConnected = if (networkConnection == null) MultiPlayerViewSettings.isNetworkAvailable(context)
                else networkConnection != NetworkConnectionObserver.NetworkConnection.DISABLED
            handleNetworkChange(isConnected, data)
        }
    }

    /**
     * Shows the download progress of the item in the download popup while it downloads.
     */
    private class DownloadProgressListener(
        private val playlistItemData: PlaylistItemData,
        private val binding: PopupDownloadBinding,
        private val popUp: PopupWindow
    ) : DownloadStatesListener<PlaylistItemData> {
        override fun onDownloadProgress(playlistItemData: PlaylistItemData?) {
            // Ignores null updates, updates after the popup has closed, and updates for any other
            // item, so only this item's bar moves.
            if (playlistItemData == null || !popUp.isShowing || !this.playlistItemData.isSameItemId(playlistItemData)) return
            val progress = playlistItemData.downloadProgress.toInt()
            binding.downloadPercentageTv.text = "$progress%"
            binding.downloadProgressPb.progress = progress
        }

        /**
         * The popup reacts only to progress; every other download event is ignored while it is
         * open.
         */
        override fun onDownloadRequested(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadStarted(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadPaused(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadCompleted(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadFailed(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadCanceled(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadDeleted(playlistItemData: PlaylistItemData?) {}
        override fun onDownloadErrorData(videoData: VideoData?) {}
        override fun onDownloadSaveData(videoData: VideoData?) {}
        override fun onDownloadRemoveData(videoData: VideoData?) {}
    }

    /**
     * Only onPopupDismiss must be implemented; the start, pause and resume hooks default to doing
     * nothing.
     */
    interface DownloadPopupCallbacks {
        fun onStartDownload(playlistItemData: PlaylistItemData) { }
        fun onPopupDismiss()
        fun onPauseDownload(playlistItemData: PlaylistItemData) { }
        fun onResumeDownload(playlistItemData: PlaylistItemData) { }
    }

    enum class PopupPlaybackType {
        SIGN_IN,
        SUBSCRIBE
    }

    enum class DeletePopupType {
        SINGLE,
        COLLECTION,
        RENEW,
        LOGOUT
    }

    /**
     * Both PIN methods default to doing nothing, so each implementer overrides the one its popup
     * calls: onPinInserted for displayInsertPinPopup, onPinCheck for the series variant.
     */
    interface ParentalPinPopupCallbacks {
        fun onPinInserted(pin: String) { }
        fun onPinCheck(pin: String, episodes: List<Contents>?, positionToShow: Int, episode: Contents?) { }
        fun onPopupDismiss()
    }

    /**
     * Like every PIN callback interface here, it pairs one result method with onPopupDismiss,
     * which a tap on cancel delivers twice.
     */
    interface ParentalPinPopupFromPlayerFragmentCallbacks {
        fun onPinInserted(pin: String, positionToPlay: Int)
        fun onPopupDismiss()
    }

    interface ParentalPinPopupFromWidgetsItemClickCallbacks {
        fun onPinInserted(pin: String?, clickedObject: Contents?, listItems: List<Contents>?)
        fun onPopupDismiss()
    }

    interface ParentalPinPopupFromPlayerCallbacks {
        fun onPinInserted(pin: String, assetResponse: AssetResponse?, playerContent: PlayerContent?)
        fun onPopupDismiss()
    }

    interface ParentalPinPopupFromEPGCallbacks {
        fun onPinInserted(pin: String, channel: Content?, scheduleData: ScheduleData?, goToPlayer: Boolean)
        fun onPopupDismiss()
    }
}
