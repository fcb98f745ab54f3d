/*
 * Lets the user pick filter fields and asset types from two grids and reports the choice to the
 * target fragment through onActivityResult. The available and preselected keys are copied from the
 * fragment arguments in onCreateView. The two selected sets are handed by reference to the
 * adapters, so taps, select-all and the adapters all read and write the same sets. Confirm returns
 * both sets with RESULT_OK under the same argument keys. Close returns RESULT_CANCELED with an
 * empty intent.
 */
package uk.brinerix.template.mvp.search.filters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import java.util.Locale
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.databinding.DialogFragmentSearchFilterResultsBinding
import uk.brinerix.template.extensions.loadString
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * A Fragment (styled as a Dialog) for choosing the advanced search filters and asset types
 */
class SearchFilterResultsDialogFragment: DialogFragment() {

    /**
     * Set only between onCreateView and onDestroyView, which is why every use goes through a safe
     * call.
     */
    private var binding: DialogFragmentSearchFilterResultsBinding? = null
    private val allFilterFields: MutableList<String> = mutableListOf()
    private val allAssetFields: MutableList<String> = mutableListOf()
    /**
     * These sets are shared with the adapters: the click handlers below toggle them, and selectAll
     * adds to or removes from them directly.
     */
    private val selectedFilterFields: MutableSet<String> = mutableSetOf()
    private val selectedAssetFields: MutableSet<String> = mutableSetOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = DialogFragmentSearchFilterResultsBinding.inflate(inflater, container, false)
        this.binding = binding

        // Any argument array that is absent leaves its list or set empty, which gives an empty
        // grid or no preselection.
        arguments?.let {
            it.getStringArray(ARG_FILTER_FIELDS)?.let { fields -> allFilterFields.addAll(fields) }
            it.getStringArray(ARG_ASSET_FIELDS)?.let { fields -> allAssetFields.addAll(fields) }
            it.getStringArray(ARG_SELECTED_FILTER_FIELDS)?.let { fields -> selectedFilterFields.addAll(fields) }
            it.getStringArray(ARG_SELECTED_ASSET_FIELDS)?.let { fields -> selectedAssetFields.addAll(fields) }
        }

        dialog?.window?.setBackgroundDrawableResource(R.color.black_overlay_40)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        isCancelable = false
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides the soft keyboard from the activity's focused view when the dialog is created, but
        // only if an input method is active.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val isTablet = App.isTablet
        // Tablets get a single row that scrolls horizontally, and phones get two columns that
        // scroll vertically.
        val spanCount = if (isTablet) 1 else 2
        val gridDirection = if (isTablet) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val presenter = BasePresenter.getInstance()

        binding?.filtersTitle?.text = activity?.loadString(presenter, R.string.search_advanced_filters_title)
        binding?.filtersRecyclerView?.setHasFixedSize(true)
        binding?.filtersRecyclerView?.layoutManager = GridLayoutManager(activity, spanCount, gridDirection, false)
        // The adapter's position argument is ignored because selection is tracked only by key.
        binding?.filtersRecyclerView?.adapter = SearchFilterItemsAdapter(getFilterCategoryPairs(allFilterFields, presenter), selectedFilterFields, { t, _ -> onFieldClicked(t) })

        binding?.assetsFilteringTitle?.text = activity?.loadString(presenter, R.string.search_advanced_asset_types_title)
        binding?.assetsFilteringRecyclerView?.setHasFixedSize(true)
        binding?.assetsFilteringRecyclerView?.layoutManager = GridLayoutManager(activity, spanCount, gridDirection, false)
        binding?.assetsFilteringRecyclerView?.adapter = SearchFilterItemsAdapter(getAssetCategoryPairs(allAssetFields, presenter), selectedAssetFields, { t, _ -> onAssetTypeClicked(t) })

        binding?.closeButton?.setOnClickListener { onCloseClicked() }
        binding?.selectRemoveAllButton?.text = activity?.loadString(presenter, R.string.advanced_search_filtering_select_remove_toggle)
        binding?.selectRemoveAllButton?.setOnClickListener { onSelectRemoveAllClicked() }
        binding?.confirmButton?.text = activity?.loadString(presenter, R.string.advanced_search_filter_results_button)
        binding?.confirmButton?.setOnClickListener { onConfirmClicked() }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun onFieldClicked(field: String) {
        if (selectedFilterFields.contains(field)) {
            selectedFilterFields.remove(field)
        } else {
            selectedFilterFields.add(field)
        }
    }

    private fun onAssetTypeClicked(field: String) {
        if (selectedAssetFields.contains(field)) {
            selectedAssetFields.remove(field)
        } else {
            selectedAssetFields.add(field)
        }
    }

    private fun changeOverallSelection(shouldSelectAll: Boolean) {
        // Relies on both adapters having been set in onViewCreated; selectAll writes straight into
        // the selected sets.
        val fieldsAdapter: SearchFilterItemsAdapter = binding?.filtersRecyclerView?.adapter as SearchFilterItemsAdapter
        fieldsAdapter.selectAll(shouldSelectAll)
        val assetsAdapter: SearchFilterItemsAdapter = binding?.assetsFilteringRecyclerView?.adapter as SearchFilterItemsAdapter
        assetsAdapter.selectAll(shouldSelectAll)
    }

    private fun onCloseClicked() {
        dismiss()
        // Sends no selection back, only the cancel result with an empty intent.
        targetFragment?.onActivityResult(FILTER_SEARCH_REQUEST_CODE, Activity.RESULT_CANCELED, Intent())
    }

    private fun onSelectRemoveAllClicked() {
        // Selects everything in both grids when either set is empty, and otherwise clears both.
        // For example, filters {actor} with assets {} gives true, so both grids become fully
        // selected. If both sets are non-empty, both are cleared.
        changeOverallSelection(selectedFilterFields.isEmpty() || selectedAssetFields.isEmpty())
    }

    private fun onConfirmClicked() {
        val resultIntent = Intent().apply {
            // Uses the same keys as the arguments, so the receiver can read the result with the
            // same constants and pass the arrays back into newInstance.
            putExtra(ARG_SELECTED_FILTER_FIELDS, selectedFilterFields.toTypedArray<String>())
            putExtra(ARG_SELECTED_ASSET_FIELDS, selectedAssetFields.toTypedArray<String>())
        }
        targetFragment?.onActivityResult(FILTER_SEARCH_REQUEST_CODE, Activity.RESULT_OK, resultIntent)
        dismiss()
    }

    /**
     * Keeps only keys that match one of the four known categories, in the order given by
     * categories, each paired with its localized label. For example, ["title", "genre"] gives
     * [("title", label)]. The label falls back to an empty string when activity is null.
     */
    private fun getFilterCategoryPairs(categories: List<String>, presenter: BasePresenter): List<Pair<String, String>> {
        val allCategories = listOf(
            Pair("actor", R.string.advanced_search_filter_actor),
            Pair("director", R.string.advanced_search_filter_director),
            Pair("title", R.string.advanced_search_filter_title),
            Pair("description", R.string.advanced_search_filter_description))

        return categories.mapNotNull { category ->
            allCategories.find { it.first == category }?.let { resourcePair ->
                resourcePair.first to (activity?.loadString(presenter, resourcePair.second) ?: "")
            }
        }
    }

    /**
     * Builds a string resource name from the lowercased type, for example "Movie" becomes
     * asset_type_movie. getIdentifier returns 0 when no such resource exists, so those types are
     * dropped. The returned key keeps its original case.
     */
    private fun getAssetCategoryPairs(assetTypes: List<String>, presenter: BasePresenter): List<Pair<String, String>> = assetTypes.mapNotNull { assetType ->
        val assetTypeResName = "asset_type_${assetType.lowercase(Locale.getDefault())}"
        val resId = resources.getIdentifier(assetTypeResName, "string", activity?.packageName)
        if (resId > 0) {
            assetType to (activity?.loadString(presenter, resId) ?: "")
        } else null
    }

    companion object {
        const val ARG_FILTER_FIELDS = "FILTER_FIELDS"
        const val ARG_ASSET_FIELDS = "ASSET_FIELDS"
        const val ARG_SELECTED_FILTER_FIELDS = "SELECTED_FILTER_FIELDS"
        const val ARG_SELECTED_ASSET_FIELDS = "SELECTED_ASSET_FIELDS"

        /**
         * The same request code is used for both the confirm and the cancel result.
         */
        const val FILTER_SEARCH_REQUEST_CODE = 9102

        /**
         * Stores the four lists as string arrays, which onCreateView reads back by the matching
         * keys.
         */
        fun newInstance(filterFields: List<String>, assetFields: List<String>, selectedFilterFields: List<String>, selectedAssetFields: List<String>): SearchFilterResultsDialogFragment {
            val args = Bundle()
            args.putStringArray(ARG_FILTER_FIELDS, filterFields.toTypedArray())
            args.putStringArray(ARG_SELECTED_FILTER_FIELDS, selectedFilterFields.toTypedArray())
            args.putStringArray(ARG_ASSET_FIELDS, assetFields.toTypedArray())
            args.putStringArray(ARG_SELECTED_ASSET_FIELDS, selectedAssetFields.toTypedArray())
            return SearchFilterResultsDialogFragment().apply {
                arguments = args
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held after the view is gone.
        binding = null
    }
}
