package uk.brinerix.template.widgets.widgets.views.basic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView;
import uk.brinerix.template.R;
import uk.brinerix.template.models.dto.Contents;
import uk.brinerix.template.models.dto.Widgets;
import uk.brinerix.template.widgets.Globals;
import uk.brinerix.template.widgets.widgets.interfaces.OnItemClickedListener;
import uk.brinerix.template.widgets.widgets.interfaces.OnLoadMoreListener;
import uk.brinerix.template.widgets.widgets.interfaces.OnTitleClickedListener;
import uk.brinerix.template.widgets.widgets.interfaces.OnViewAllClickedListener;
import uk.brinerix.template.widgets.widgets.widgetObserver.WidgetObserver;

/**
 * A widget that shows one playlist (a Widgets: its layout and playlist) under a title. It is set
 * up through its chained setters, then drawn by build(): the title first (drawView), then the
 * items (setAdapter). Subclasses inflate their own layout in init and find the title views there.
 *
 * The items are the playlist's own content list, so items added to the widget (addItems) are the
 * playlist's too. Each time the items are shown, the attached WidgetObservers are given them.
 */
public abstract class BasicWidget extends LinearLayout {

    protected TextView titleTextView;
    protected View titleContainer;
    protected View dataContainer;

    protected Widgets widget;
    protected List<Contents> items = new ArrayList<>();
    protected String id;
    protected String title;
    protected int totalItems;

    protected float _columns = 1f;
    protected float _rows = 1f;
    /** 1 scrolls horizontally, 2 vertically. */
    protected int _widgetOrientation = 1;
    protected int _maxElementsOnScreen = Integer.MAX_VALUE;
    /** 2 and 3 lay items out in two rows of mixed sizes (MultiItemAdapter); 0 is the plain grid. */
    protected int multiItemLayoutType = 0;
    protected boolean addHeader = false;
    protected int viewAllPosition = -1;

    protected int horizontalMargin = 0;
    protected int verticalMargin = 0;
    protected int titleStartMargin = 0;
    protected float imageRatio = DEFAULT_IMAGE_RATIO;

    /** Layout of one item, and the drawable shown while its image loads. */
    protected int listItem = R.layout.list_item_grid_carousel;
    protected int placeholder = R.drawable.placeholder_banner;

    protected int titleTextColor;
    protected float titleTextSize;
    protected int insideTitleTextColor;
    protected int insideSubtitleTextColor;
    protected float insideTitleTextSize;
    protected float bookmarkHeight;
    protected int insideTitleBackground;
    protected int belowTitleBackground;
    protected int bookmarkColor;
    protected int itemBackgroundColor;

    protected boolean displayTitle = true;
    protected boolean displayImageLoader = true;
    protected boolean displayBookmark = true;
    protected boolean displayAssetTitle = true;
    protected boolean displayAssetRating = false;
    protected boolean displayMetadataBellow = true;
    protected String scaleType = "fit";

    protected VideoFeaturesView videoFeaturesView;

    protected OnItemClickedListener onItemClickedListener;
    protected OnTitleClickedListener onTitleClickedListener;
    protected OnViewAllClickedListener onViewAllClickedListener;
    protected OnLoadMoreListener onLoadMoreListener;
    /** Url of the playlist's next page; null when there is none. */
    protected String nextPageUrl;
    protected RecyclerView.OnScrollListener onScrollListener;

    private final List<WidgetObserver> widgetObservers = new ArrayList<>();

    private static final float DEFAULT_IMAGE_RATIO = 16f / 9f;

    public BasicWidget(Context context) {
        super(context);
    }

    public BasicWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the defaults; a subclass inflates its layout after calling this.
     */
    protected void init(Context context) {
        setOrientation(VERTICAL);
        titleTextColor = ContextCompat.getColor(context, R.color.text_color_primary);
        titleTextSize = spToPx(18);
        insideTitleTextColor = ContextCompat.getColor(context, R.color.text_color_primary);
        insideSubtitleTextColor = ContextCompat.getColor(context, R.color.text_color_secondary);
        insideTitleTextSize = spToPx(14);
        bookmarkHeight = dpToPx(4);
        insideTitleBackground = ContextCompat.getColor(context, R.color.black_overlay_40);
        belowTitleBackground = ContextCompat.getColor(context, R.color.transparent);
        bookmarkColor = ContextCompat.getColor(context, R.color.colorAccent);
        itemBackgroundColor = ContextCompat.getColor(context, R.color.transparent);
    }

    /**
     * Reads the shared styling (the general_styling attributes) that the layout gave this widget;
     * unset ones keep their defaults.
     */
    protected void getAttributes(TypedArray generalStyling) {
        titleTextColor = generalStyling.getColor(R.styleable.general_styling_widgetTitleTextColor, titleTextColor);
        titleTextSize = generalStyling.getDimension(R.styleable.general_styling_widgetTitleTextSize, titleTextSize);
        titleStartMargin = generalStyling.getDimensionPixelSize(R.styleable.general_styling_widgetTitleStartMargin, titleStartMargin);
        insideTitleTextColor = generalStyling.getColor(R.styleable.general_styling_itemTitleTextColor, insideTitleTextColor);
        insideTitleTextSize = generalStyling.getDimension(R.styleable.general_styling_itemTitleTextSize, insideTitleTextSize);
    }

    protected void loadStyles() {
        if (titleTextView != null) {
            titleTextView.setTextColor(titleTextColor);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            if (Globals.textViewStyle > 0) titleTextView.setTextAppearance(Globals.textViewStyle);
        }
    }

    /**
     * A click on the title goes to the widget itself when it listens for clicks.
     */
    protected void setListeners() {
        if (titleTextView != null && this instanceof View.OnClickListener) {
            titleTextView.setOnClickListener((View.OnClickListener) this);
        }
    }

    /**
     * Shows the title, unless displayTitle is off or there is none.
     */
    protected void drawView() {
        if (titleTextView != null) {
            titleTextView.setText(title);
            if (widget != null && widget.getAccessibilityIDs() != null) {
                titleTextView.setContentDescription(widget.getAccessibilityIDs().getPlaylistTitle());
            }
            ViewGroup.LayoutParams params = titleTextView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMarginStart(titleStartMargin);
                titleTextView.setLayoutParams(params);
            }
        }
        boolean showTitle = displayTitle && title != null && !title.isEmpty();
        View titleView = titleContainer != null ? titleContainer : titleTextView;
        if (titleView != null) titleView.setVisibility(showTitle ? VISIBLE : GONE);
    }

    /**
     * Shows the items.
     */
    protected abstract void setAdapter();

    /**
     * The items changed as a whole.
     */
    public abstract void notifyDataSetChanged();

    /**
     * Items were added after the first oldSize ones.
     */
    public abstract void notifyDatasetChanged(int oldSize);

    /**
     * Draws the widget with what its setters gave it.
     */
    public void build() {
        drawView();
        setAdapter();
    }

    public void attach(WidgetObserver widgetObserver) {
        if (widgetObserver != null && !widgetObservers.contains(widgetObserver)) {
            widgetObservers.add(widgetObserver);
        }
    }

    protected void notifyWidgetObservers(List<Contents> items) {
        for (WidgetObserver widgetObserver : new ArrayList<>(widgetObservers)) {
            widgetObserver.update(items);
        }
    }

    /**
     * Takes the widget's playlist; its content list becomes the items (an empty one is given to a
     * playlist without).
     */
    public BasicWidget setItems(Widgets widget) {
        this.widget = widget;
        List<Contents> contents = null;
        if (widget != null && widget.getPlaylist() != null) {
            contents = widget.getPlaylist().getContents();
            if (contents == null) {
                contents = new ArrayList<>();
                widget.getPlaylist().setContents(contents);
            }
        }
        items = contents != null ? contents : new ArrayList<>();
        return this;
    }

    /**
     * Appends a page of items; null adds nothing.
     */
    public BasicWidget addItems(List<Contents> playListItems) {
        if (playListItems == null) return this;
        int oldSize = items.size();
        items.addAll(playListItems);
        // The playlist's items, which the adapters show, take the page too.
        if (widget != null && widget.getPlaylist() != null) {
            for (Contents item : playListItems) widget.getPlaylist().addItem(item);
        }
        notifyDatasetChanged(oldSize);
        notifyWidgetObservers(items);
        return this;
    }

    public BasicWidget setVideoFeaturesView(VideoFeaturesView videoFeaturesView) {
        this.videoFeaturesView = videoFeaturesView;
        return this;
    }

    public BasicWidget setVideoFeaturesView_2(VideoFeaturesView videoFeaturesView) {
        return setVideoFeaturesView(videoFeaturesView);
    }

    public VideoFeaturesView getVideoFeaturesView() {
        return videoFeaturesView;
    }

    public BasicWidget setAddHeader(boolean addHeader) {
        this.addHeader = addHeader;
        return this;
    }

    /**
     * 1 scrolls horizontally, 2 vertically.
     */
    public BasicWidget setScrollOrientation(int orientation) {
        this._widgetOrientation = orientation;
        return this;
    }

    public BasicWidget setHorizontalMargin(int horizontalMargin) {
        this.horizontalMargin = horizontalMargin;
        return this;
    }

    public BasicWidget setVerticalMargin(int verticalMargin) {
        this.verticalMargin = verticalMargin;
        return this;
    }

    /**
     * Where the "view all" entry goes: -1 none, 1 first, 2 last, 3 next to the title.
     */
    public BasicWidget setViewAllPosition(int viewAllPosition) {
        this.viewAllPosition = viewAllPosition;
        return this;
    }

    public BasicWidget setColumns(float columns) {
        this._columns = columns;
        return this;
    }

    public BasicWidget setRows(float rows) {
        this._rows = rows;
        return this;
    }

    /**
     * The playlist's id, which listeners are told with each click.
     */
    public BasicWidget setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Width over height of the items' images. The placeholder follows: wide banner, featured,
     * square or poster (taller than wide), from the host's Globals when it gave one.
     */
    public BasicWidget setRatio(float ratio) {
        if (ratio > 0) this.imageRatio = ratio;
        int globalPlaceholder;
        int defaultPlaceholder;
        if (imageRatio >= 2f) {
            globalPlaceholder = Globals.placeholderBanner;
            defaultPlaceholder = R.drawable.placeholder_banner;
        } else if (imageRatio > 1f) {
            globalPlaceholder = Globals.placeholderFeatured;
            defaultPlaceholder = R.drawable.placeholder_featured;
        } else if (imageRatio == 1f) {
            globalPlaceholder = Globals.placeholderSquare;
            defaultPlaceholder = R.drawable.placeholder_square;
        } else {
            globalPlaceholder = Globals.placeholderPoster;
            defaultPlaceholder = R.drawable.placeholder_poster;
        }
        this.placeholder = globalPlaceholder != 0 ? globalPlaceholder : defaultPlaceholder;
        return this;
    }

    public BasicWidget setTitle(String title) {
        this.title = title;
        return this;
    }

    public BasicWidget setTitleStartMargin(int titleStartMargin) {
        this.titleStartMargin = titleStartMargin;
        return this;
    }

    /**
     * The playlist's size on the server, which may be more than the items loaded.
     */
    public BasicWidget setTotalItems(int totalItems) {
        this.totalItems = totalItems;
        return this;
    }

    public BasicWidget setDisplayTitle(boolean displayTitle) {
        this.displayTitle = displayTitle;
        return this;
    }

    public BasicWidget setDisplayBookmark(boolean displayBookmark) {
        this.displayBookmark = displayBookmark;
        return this;
    }

    public BasicWidget setDisplayAssetTitle(boolean displayAssetTitle) {
        this.displayAssetTitle = displayAssetTitle;
        return this;
    }

    public BasicWidget setDisplayAssetRating(boolean displayAssetRating) {
        this.displayAssetRating = displayAssetRating;
        return this;
    }

    /**
     * True puts the items' titles below their images, false on them.
     */
    public BasicWidget setDisplayMetadataBellow(boolean displayMetadataBellow) {
        this.displayMetadataBellow = displayMetadataBellow;
        return this;
    }

    /**
     * How images are resized on the server ("fit", "crop"); null keeps the current one.
     */
    public BasicWidget setImageScaleType(String scaleType) {
        if (scaleType != null) this.scaleType = scaleType;
        return this;
    }

    /**
     * At most this many items are shown; 0 or less (unknown) shows them all.
     */
    public BasicWidget setMaxElementsOnScreen(int maxElementsOnScreen) {
        this._maxElementsOnScreen = maxElementsOnScreen > 0 ? maxElementsOnScreen : Integer.MAX_VALUE;
        return this;
    }

    public BasicWidget setItemBackgroundColor(int itemBackgroundColor) {
        this.itemBackgroundColor = itemBackgroundColor;
        return this;
    }

    public BasicWidget setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
        return this;
    }

    public BasicWidget setOnTitleClickedListener(OnTitleClickedListener onTitleClickedListener) {
        this.onTitleClickedListener = onTitleClickedListener;
        return this;
    }

    public OnViewAllClickedListener getOnViewAllClickedListener() {
        return onViewAllClickedListener;
    }

    public void setOnViewAllClickedListener(OnViewAllClickedListener onViewAllClickedListener) {
        this.onViewAllClickedListener = onViewAllClickedListener;
    }

    public OnLoadMoreListener getOnLoadMoreListener() {
        return onLoadMoreListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public List<Contents> getItems() {
        return items;
    }

    public String getPlaylistId() {
        return id;
    }

    public float getColumns() {
        return _columns;
    }

    public float getRows() {
        return _rows;
    }

    public int getWidgetOrientation() {
        return _widgetOrientation;
    }

    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
