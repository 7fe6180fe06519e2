/*
 * Hosts a square, bottom-aligned panel where the user picks an image from a grid (default or
 * searched), cuts a region out of it, can move and resize that region, and then hands the result
 * to the drawing view. The adapter callbacks in cutoutListener, the button listeners and
 * CutoutView's cutoutEnd callback drive the panel between its states by calling defaultImages,
 * search, cutout, moveAndResize and cutoutFinish. Each of these sets the shared state field, which
 * decides the animation the next transition plays. A finished cutout is registered in
 * DrawMainView.PICTURES, drawn through drawMainView, and reported to the OnCutoutEvent listener.
 * setCutoutListener must be called before the cancel or finish buttons are pressed, because their
 * handlers call cutoutEvent without a null check.
 */
package com.calnoza.android.view.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnoza.android.R;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.CutoutAdapter;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.api.response.objects.ImageUrlResponse;
import com.calnoza.android.content.Picture;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.view.MovableViewContainer;

import java.io.ByteArrayOutputStream;

/**
 * Every view lookup and listener is set up once in init, called from the constructor. show can be
 * called again later to rebuild the grid adapter for a new search term.
 */
public class CutoutLayout extends RelativeLayout {

    /**
     * The private int constants from here to CUTOUT_FINISHED are the values of state: grid of
     * default images, search, cutting, move-and-resize, cutout finished.
     */
    private static final int DEFAULT_IMAGES = 0;
    private static final int SEARCH = 1;
    private static final int CUTTING = 2;
    public static final int SELECT_PICTURE = 10;
    public static final int REQUEST_IMAGE_CAPTURE = 11;

    private static final int MOVE_AND_RESIZE = 3;

    private static final int CUTOUT_FINISHED = 4;
    private CutoutAdapter adapter;
    /**
     * Read at the start of defaultImages, search and cutout to choose the exit animation for the
     * view group being left, so each transition must set it to the new state.
     */
    private int state = DEFAULT_IMAGES;
    private ViewGroup mGridViewHeader;
    private ViewGroup mCutItOutLayout;
    private View mResizeButton;
    private String search;
    /**
     * Set by search and cleared only by the cancel-search button, so the return-to-grid button
     * reopens the search results even after a cutout.
     */
    private boolean isSearching = false;
    private TabActivity context;
    private MovableViewContainer mCutoutView;
    private ViewGroup mSearchLayout;
    private EditText mSearch;
    private ImageView mFinishCutout, mCancelSelection, mReturnToGrid;
    private View mCutItOutImage;
    /**
     * Guards the finish button against submitting the same cutout twice; only setSearch clears it.
     */
    private boolean finishClicked = false;
    private View mCancelSearch;
    private ViewGroup layout;
    static final int ANIMATION_DURATION = 300;
    private View mMoveAndResizeText;
    private GridView mCutoutGrid;
    private View mCancelCutout;
    private TextView mCutItOutText, mChooseImage;
    /**
     * Replaced by createCutoutPicture for every selected image. The previous one leaves
     * mCutoutView only in the removal steps of defaultImages, search and the finish handler.
     */
    private CutoutView mCutoutPicture;
    private RelativeLayout rootView;
    private OnCutoutEvent cutoutEvent;
    private DrawMainView drawMainView;
    private TextWatcher searchWatcher;

    public CutoutLayout(TabActivity context, DrawMainView drawMainView, RelativeLayout rootView, String search) {
        super(context);
        this.context = context;
        this.rootView = rootView;
        this.drawMainView = drawMainView;
        this.search = search;
        init();
    }

    public void showAnimation(){
        layout.startAnimation(Animate.composeYTranslate(1f, 0, ANIMATION_DURATION));
    }

    public void hideAnimation(Animation.AnimationListener onFinished){
        Animation animation = Animate.composeYTranslate(0f, 1f, ANIMATION_DURATION);
        animation.setAnimationListener(onFinished);
        layout.startAnimation(animation);
    }

    public void setLayoutParams(boolean setToBottom){
        // The height is the screen width, so the panel is square: a 1080 px wide screen gives a
        // 1080 x 1080 panel.
        RelativeLayout.LayoutParams rootparams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)DisplayUtil.getScreenWidth());
        if(setToBottom){
            rootparams.addRule(ALIGN_PARENT_BOTTOM);
        }
        layout.setLayoutParams(rootparams);
    }

    private int windowWidth;
    private int windowHeight;

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and attached by addView below. The later
        // findViewById calls on this layout only work once root has been added.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.cutout_layout, null);
        layout = (ViewGroup) root.findViewById(R.id.cutout_layout);

        // Starts the panel bottom-aligned; search later removes this rule to move the panel up.
        setLayoutParams(true);

        addView(root);

        windowWidth = (int) DisplayUtil.getScreenWidth();
        // The cutout canvas is full screen width wide and 40 times DisplayUtil.dp() less than that
        // tall, with the result truncated to int.
        windowHeight = (int) ((int)DisplayUtil.getScreenWidth()-(40f* DisplayUtil.dp()));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        setLayoutParams(params);

        mCancelCutout = root.findViewById(R.id.cancel_cutout);
        mCutoutGrid = (GridView) root.findViewById(R.id.cutout_grid);
        mCutoutView = (MovableViewContainer) root.findViewById(R.id.cutout_view);

        mSearch  = (EditText) root.findViewById(R.id.search_edit_text);
        mFinishCutout = (ImageView) root.findViewById(R.id.finish_cutout);
        mCancelSelection = (ImageView) root.findViewById(R.id.cancel_selection);
        mReturnToGrid = (ImageView) root.findViewById(R.id.return_to_grid);
        mSearchLayout = (ViewGroup) root.findViewById(R.id.search_layout);
        mCutItOutLayout = (ViewGroup) root.findViewById(R.id.cut_it_out_layout);
        mGridViewHeader = (ViewGroup) root.findViewById(R.id.grid_view_header_layout);
        mCancelSearch = findViewById(R.id.cancel_search_cutout);
        mChooseImage = (TextView) findViewById(R.id.choose_image_header_text);
        mCutItOutText = (TextView) findViewById(R.id.cut_it_out_text);
        mCutItOutImage = findViewById(R.id.cut_it_out_image);

        mResizeButton = findViewById(R.id.resize_button);

        mMoveAndResizeText = findViewById(R.id.move_and_resize_cutout_text);

        mCancelCutout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the session before reporting a null bitmap, which is the reverse of the
                // order the finish handler uses.
                cutoutEvent.endCutout();
                cutoutEvent.cutoutDone(null);
            }
        });

        mCancelSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isSearching = false;
                mSearch.setText("");
                // The text is cleared before the grid is reset, so the search watcher has already
                // passed an empty string to the adapter when defaultImages reloads the stored
                // search.
                defaultImages();
            }
        });

        mReturnToGrid.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawMainView.pauseMusicDoodle();
                // Goes back to whichever list the user came from, based on isSearching rather than
                // state.
                if(!isSearching)
                    defaultImages();
                else
                    search();
            }
        });

        mCancelSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From CUTOUT_FINISHED, cutout slides the finish and cancel buttons away and
                // returns to CUTTING; the drawn selection is then dropped.
                cutout();
                mCutoutPicture.cancelSelection();
            }
        });

        mResizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveAndResize();
            }
        });

        show();
    }

    private void defaultImages(){
        setLayoutParams(true);
        // Only when leaving CUTTING does the grid slide back in. The cutout picture is removed
        // when the slide ends, so it stays visible underneath until then. From MOVE_AND_RESIZE or
        // CUTOUT_FINISHED the grid appears without animation and the picture is not removed here.
        if(state == CUTTING){
            final Animation animation = Animate.composeXTranslate(1f, 0f, ANIMATION_DURATION);
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if(mCutoutPicture != null)
                        mCutoutView.removeView(mCutoutPicture);
                }
            });
            mCutoutGrid.bringToFront();
            mChooseImage.startAnimation(animation);
            mCutoutGrid.startAnimation(animation);
        }

        state = DEFAULT_IMAGES;
        mSearchLayout.setVisibility(GONE);
        mCutItOutLayout.setVisibility(GONE);
        mGridViewHeader.setVisibility(VISIBLE);
        KeyboardUtils.hideKeyboard(mSearch);
        // The stored search term is passed with true, while typed text in search passes false.
        adapter.setSearchField(search, true);
        mCutoutGrid.setVisibility(VISIBLE);
    }

    private void search() {
        if(state == CUTTING){
            final Animation animation = Animate.composeXTranslate(1f, 0f, ANIMATION_DURATION);
            animation.setAnimationListener(new AnimationEndListener() {
                public void onAnimationEnd(Animation animation) {
                    mSearch.requestFocus();
                    // When coming back from a cutout, focus and the keyboard are restored and the
                    // old picture is removed only after the grid has slid back over it.
                    KeyboardUtils.showKeyboard(mSearch);                    if(mCutoutPicture != null)
                        mCutoutView.removeView(mCutoutPicture);
                }
            });
            mCutItOutLayout.setVisibility(GONE);
            mCutoutGrid.bringToFront();
            mCutoutGrid.startAnimation(animation);
            mCutoutGrid.setVisibility(VISIBLE);
        }

        isSearching = true;
        state = SEARCH;

        // The current Y is read before the bottom rule is removed, so the slide can start from
        // where the panel was sitting.
        float layoutY = layout.getY();
        setLayoutParams(false);
        Animation moveDown = Animate.moveFromXYToXY(0f, 0f, layoutY, 0f, ANIMATION_DURATION);
        moveDown.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The header is swapped for the search field only when the slide ends.
                mGridViewHeader.setVisibility(GONE);
                mSearchLayout.setVisibility(VISIBLE);
            }
        });
        layout.startAnimation(moveDown);

        // The focus and keyboard request is deferred by 100 ms instead of being made during the
        // layout change above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearch.requestFocus();
                KeyboardUtils.showKeyboard(mSearch);
            }
        }, 100);
        // Replaces the watcher of an earlier search, so each keystroke filters once.
        mSearch.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke sends the whole current text to the adapter, not just the
                // changed range.
                adapter.setSearchField(s.toString(), false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mSearch.addTextChangedListener(searchWatcher);
    }

    private void cutout(){
        // Leaving a grid state: the grid slides out and is hidden at the end, while the cut-it-out
        // hint slides in from one parent width to the left.
        if(state == DEFAULT_IMAGES || state == SEARCH){
            mCutoutGrid.setVisibility(VISIBLE);
            Animation animation = Animate.composeXTranslate(0f, 1f, ANIMATION_DURATION);
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mCutoutGrid.setVisibility(GONE);
                }
            });
            mCutoutGrid.bringToFront();
            mCutoutGrid.startAnimation(animation);
            TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            anim.setDuration(ANIMATION_DURATION);
            mCutItOutText.startAnimation(anim);
            mCutItOutImage.startAnimation(anim);
        }
        // Leaving a finished cutout: the hint slides in from the right. The finish and cancel
        // buttons slide off and are hidden only when their animation ends.
        if(state == CUTOUT_FINISHED){
            TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            anim.setDuration(ANIMATION_DURATION);
            mCutItOutText.startAnimation(anim);
            mCutItOutImage.startAnimation(anim);

            Animation animation = Animate.composeXTranslate(0f, 3f);
            animation.setDuration(ANIMATION_DURATION);
            animation.setAnimationListener(new AnimationEndListener() {

                public void onAnimationEnd(Animation animation) {
                    mFinishCutout.setVisibility(GONE);
                    mCancelSelection.setVisibility(GONE);
                }
            });
            mFinishCutout.startAnimation(animation);
            mCancelSelection.startAnimation(animation);
            mCutoutGrid.setVisibility(GONE);
        }

        // In move-and-resize, the finish button is hidden at once with no animation.
        if(state == MOVE_AND_RESIZE){
            mFinishCutout.setVisibility(GONE);
        }
        
        // The steps from here on run for every entry into CUTTING, whatever the previous state.
        state = CUTTING;
        mCutItOutLayout.setVisibility(VISIBLE);
        mGridViewHeader.setVisibility(GONE);
        KeyboardUtils.hideKeyboard(mSearch);
        mSearchLayout.setVisibility(GONE);
        mCutoutView.setVisibility(VISIBLE);
        mMoveAndResizeText.setVisibility(GONE);
        DrawMainView.playMusicDoodle();
    }

    private void moveAndResize() {
        state = MOVE_AND_RESIZE;
        // the cutout can be moved and resized
        mCutoutView.setState(MovableViewContainer.DRAG_MODE);
        // Cutting stays blocked until the finish button's handler below re-allows it.
        mCutoutPicture.blockCutting();
        mCutItOutLayout.setVisibility(GONE);
        mFinishCutout.setVisibility(VISIBLE);
        mMoveAndResizeText.setVisibility(VISIBLE);
        // Replaces any finish handler that cutoutFinish installed, so the same button here means
        // leaving move-and-resize, not submitting.
        mFinishCutout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // editing of the cutout is finished: the container takes no touches
                mCutoutView.setState(MovableViewContainer.NOT_ACTIVE);
                mCutoutPicture.allowCutting();
                cutout();
            }

        });
        DrawMainView.pauseMusicDoodle();
    }

    private void cutoutFinish(){
        // The buttons slide in from off-screen, the reverse of the exit animation in cutout.
        Animation animation = Animate.composeXTranslate(3f, 0f);
        animation.setDuration(ANIMATION_DURATION);
        mFinishCutout.startAnimation(animation);
        mCancelSelection.startAnimation(animation);
        state = CUTOUT_FINISHED;
        mFinishCutout.setVisibility(VISIBLE);
        mCancelSelection.setVisibility(VISIBLE);
        mCutItOutLayout.setVisibility(GONE);
        mFinishCutout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later taps are ignored until setSearch resets the flag, even if the panel is
                // reused.
                if(!finishClicked){
                    finishClicked = true;
                    Bitmap bitmap = mCutoutPicture.getBitmap();
                    // A null bitmap skips drawing, but the listener is still told the cutout is
                    // done, with null.
                    if(bitmap != null) {
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);

                        // The current time in milliseconds is the key under which the picture is
                        // stored and then drawn.
                        long id = System.currentTimeMillis();
                        Picture picture = new Picture();
                        picture.setId(id);
                        DrawMainView.PICTURES.put(id, picture);
                        picture.setBitmap(bitmap);

                        drawMainView.drawDoodle(id, false, false, 0.66666666666f);
                    }
                    // The bitmap is reported before endCutout; the cancel button uses the opposite
                    // order.
                    cutoutEvent.cutoutDone(bitmap);
                    cutoutEvent.endCutout();
                    mFinishCutout.setVisibility(GONE);
                    mCancelSelection.setVisibility(GONE);
                    mCutoutView.removeView(mCutoutPicture);
                }

            }

        });
        DrawMainView.pauseMusicDoodle();
    }

    /**
     * A new adapter is built on every call, so the grid reloads with whatever search currently
     * holds.
     */
    public void show(){

        setVisibility(VISIBLE);
        mCutoutGrid.setVisibility(VISIBLE);

        adapter = new CutoutAdapter(context, cutoutListener, search);
        mCutoutGrid.setAdapter(adapter);
    }

    /**
     * Entry point for an image supplied from outside the grid. The panel enters CUTTING and gets a
     * fresh CutoutView before the bitmap arrives.
     */
    public void selectBitmap(final Bitmap image) {
        cutout();
        createCutoutPicture();
        // The bitmap is set 100 ms later, after the new view has been added to mCutoutView.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mCutoutPicture.setBitmap(image);
            }
        }, 100);
    }

    private final CutoutAdapter.CutoutAdapterEvent cutoutListener = new CutoutAdapter.CutoutAdapterEvent() {

        @Override
        public void takePhotoClick() {
            // Delegates to the hosting activity, which supplies the image itself, presumably back
            // through selectBitmap.
            context.selectImage();
        }

        @Override
        public void searchClick() {
            search();
        }

        @Override
        public void selectImage(ImageUrlResponse url){
            // Restores the bottom alignment that search removed before the cutout view appears.
            setLayoutParams(true);
            cutout();
            createCutoutPicture();
            mCutoutPicture.setBitmapUrl(url);
        }

    };

    public void setCutoutListener(OnCutoutEvent listener) {
        this.cutoutEvent = listener;
    }

    // consume all touches so they don't reach the views underneath
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public interface OnCutoutEvent {

        void endCutout();
        void cutoutDone(Bitmap bitmap);
    }

    /**
     * Always returns to the default grid, regardless of the current state.
     */
    public void reset() {
        defaultImages();
    }

    /**
     * Allows a new cutout to be submitted and rebuilds the grid for the new search term.
     */
    public void setSearch(String cutoutSearch) {
        finishClicked = false;
        search = cutoutSearch;
        show();
    }

    /**
     * Renders the view off-screen at its unconstrained measured size, then crops its drawing cache
     * to the selection. A rect of (10, 20, 110, 70) yields a 100 x 50 bitmap whose origin is at
     * (10, 20). An empty selection (zero width or height) returns null.
     */
    public static Bitmap getCutoutBitmap(CutoutView mCutoutPicture){
        Rect rect = mCutoutPicture.getRect();
        Bitmap bitmap = null;
        if(rect.width() > 0 && rect.height() > 0){
            mCutoutPicture.setDrawingCacheEnabled(true);
            mCutoutPicture.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mCutoutPicture.layout(0, 0, mCutoutPicture.getMeasuredWidth(), mCutoutPicture.getMeasuredHeight());
            mCutoutPicture.buildDrawingCache(true);
            bitmap = Bitmap.createBitmap(mCutoutPicture.getDrawingCache(), rect.left, rect.top, rect.width(), rect.height());
        }
        return bitmap;
    }

    private void createCutoutPicture() {
        // The canvas is sized from the windowWidth and windowHeight computed in init.
        mCutoutPicture = new CutoutView(getContext(), windowWidth, windowHeight);
        mCutoutPicture.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCutoutPicture.setParentView(mCutoutView);
        // The view is added to the container with false. Its cutoutEnd callback moves the panel to
        // CUTOUT_FINISHED through cutoutFinish.
        mCutoutView.addView(mCutoutPicture, false);
        mCutoutPicture.setListener(new CutoutView.OnCutoutViewEvent() {
            @Override
            public void cutoutEnd() {
                cutoutFinish();
            }
        });
    }
}
