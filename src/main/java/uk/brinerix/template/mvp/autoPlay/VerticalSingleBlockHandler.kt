/*
 * Implements ActivityCallbacks but acts only in onContentReady. There it posts work to the main
 * thread that sets the carousel's playlist layout suppression from isHeroGrid, adds a parallax
 * scroll listener to the playlist, and loads imageViewURL into the option image. The URL is read
 * when the posted block runs, so setImageViewURL must be called before then.
 */
package uk.brinerix.template.mvp.autoPlay

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.ActivityCallbacks
import uk.brinerix.template.databinding.FragmentAutoPlayBinding
import uk.brinerix.template.models.dto.Error
import uk.brinerix.template.widgets.widgets.views.basic.GridCarousel

class VerticalSingleBlockHandler(val binding: FragmentAutoPlayBinding, val fragment: Fragment) : ActivityCallbacks {

    /**
     * The handler is created lazily on first use and is bound to the main looper whatever thread
     * makes the call.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Defaults to true, which means the playlist layout is not suppressed unless this is set to
     * false.
     */
    var isHeroGrid: Boolean = true
    private var imageViewURL: String? = null

    /**
     * Views are looked up in the fragment's current view on each call. If the fragment has no
     * view, each lookup returns null and its step is skipped.
     */
    private fun getGridCarousel(): GridCarousel? = fragment.view?.findViewById(R.id.grid_carousel)
    private fun getRecyclerView(): RecyclerView? = fragment.view?.findViewById(R.id.playlist_rv)
    private fun getImageView(): ImageView? = fragment.view?.findViewById(R.id.option_image)

    fun getImageViewURL(): String?{
        return imageViewURL
    }

    fun setImageViewURL(url:String?){
        this.imageViewURL = url
    }

    override fun onContentReady() {
        // The block runs later on the main thread, after the message that triggered
        // onContentReady.
        handler.post {
            getGridCarousel()?.setSuppressPlaylistRvLayout(!isHeroGrid)
            // Every onContentReady call adds another listener, and earlier listeners stay
            // registered.
            getRecyclerView()?.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    recyclerView.getChildAt(0)?.let { firstView ->
                        if (recyclerView.getChildAdapterPosition(firstView) == 0){
                            // This applies only while adapter position 0 is the first visible
                            // child. Its image moves at half the scroll rate: a top of -200 px
                            // gives a translationY of 100.
                            firstView.findViewById<ImageView>(R.id.option_image)?.translationY = -firstView.top / 2f
                        }
                    }
                }

            })


            getImageView()?.apply {
                // For a null URL, Picasso makes no request and shows the placeholder. Load errors
                // also fall back to placeholder_banner, and the callback ignores both outcomes.
                Picasso.get().load(imageViewURL).placeholder(R.drawable.placeholder_banner)
                    .error(R.drawable.placeholder_banner).into(this, object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception?) {
                        }
                    })
            }
        }
    }

    /**
     * The remaining ActivityCallbacks methods do nothing in this handler.
     */
    override fun onLoadingError(error: Error?) {
    }

    override fun onSearchClicked() {
    }

    override fun clickOnMenu(menuItemId: Int) {
    }

    override fun setToolbarTitle(title: String?, logoUrl: String?, isBackNavigation: Boolean, showOnScreen: Boolean, description: String?) {
    }

    override fun hideKeyboard() {
    }

    override fun setIsLoading(isLoading: Boolean) {
    }

    override fun hideScreenTitle(hideTitle: Boolean) {
    }

    override fun handleLogout() {
    }

    override fun backToHome() {
    }

    override fun clearBackStack() {
    }

    override fun selectMenu(menuId: Int) {
    }
}
