/*
 * Holds draggable picture and text views inside a RelativeLayout and turns touches into moving,
 * pinch-scaling, rotating, mirroring and tapping them. onTouchEvent is the entry point: it reports
 * every event to the listener, then feeds the scale and rotation detectors only in DRAG_MODE and
 * the ViewDragHelper and double-tap detector in any state other than NOT_ACTIVE. Selected views
 * are pushed onto selectedCache, and its last item is the target of rotation, scaling and the
 * optional rotate animation. A self-reposting runnable redraws the container every few
 * milliseconds while the invalidating flag is set, and the animation methods switch that flag on
 * and off.
 */
package com.calnoza.android.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnoza.android.R;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.util.ObjectCacheList;
import com.calnoza.android.util.RotationGestureDetector;
import com.calnoza.android.view.drawing.Movable;
import com.calnoza.android.view.drawing.ResizableBitmapView;
import com.calnoza.android.view.drawing.CalnozaTextView;

import java.util.ArrayList;
import java.util.Calendar;

public class MovableViewContainer extends RelativeLayout implements RotationGestureDetector.OnRotationGestureListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int     DRAG_MODE                           = 1;
    /**
     * The default state; touch events then reach neither the detectors nor the drag helper, and
     * onTouchEvent returns false.
     */
    public static final int     NOT_ACTIVE                          = 4;
    /**
     * Longest press, in milliseconds, that still counts as a tap in onTouchEvent.
     */
    private static final int     MAX_CLICK_DURATION                  = 200;
    /**
     * Delay in milliseconds between runs of the redraw runnable.
     */
    private static final int     INVALIDATE_DURATION                 = 5;
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    protected       ViewDragHelper                              mDragHelper;
    /**
     * Compared against DRAG_MODE and NOT_ACTIVE only; any other value enables dragging and
     * double-tap but not scaling or rotation.
     */
    protected       int                                         state                               = NOT_ACTIVE;
    protected       RotationGestureDetector                     mRotationDetector;
    protected       CalnozaTextView                            newSelectedView;
    /**
     * Selection stack: tryCaptureView pushes each captured view, and its last item receives
     * rotation, scaling and the rotate animation.
     */
    protected       ObjectCacheList<View>                       selectedCache;
    /**
     * Stays false unless changed, so addRotatingAnimation, animateText and replaceAnimation do
     * nothing by default.
     */
    protected       boolean                                     ROTATE_ANIMATION                    = false;
    /**
     * Largest movement in pixels, checked separately on each axis, between down and up for a touch
     * to count as a tap.
     */
    private final   int                                         MAX_CLICK_DISTANCE                  = 150;
    private GestureDetector doubleClickDetector;
    private MovableContainerEvent               event;
    /**
     * Running product of every scale step across all gestures; ScaleListener reads it to derive
     * each step's ratio.
     */
    private float                               scaleFactor                         = 1.f;
    private float                               dX;
    private float                               dY;
    private float                               x1;
    private float                               x2;
    private float                               y1;
    private float                               y2;
    private long                                startClickTime;
    private ScaleGestureDetector                scaleGestureDetector;
    /**
     * Copied from the scale detector at the end of each touch event and read by the drag callback
     * to refuse capture and skip relayout while pinching.
     */
    private boolean                             isScaling                           = false;
    private View.OnClickListener                onClickListener;
    /**
     * Only a flag for callers: setBackgroundSet changes it and cleanCalnoZa resets it to false.
     */
    private boolean                             backgroundSet                       = false;
    /**
     * Animations started on the selection; clearCacheAnimation cancels them but leaves them in the
     * list.
     */
    private ArrayList<Animate>                  rotateAnimation                     = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    Handler                                     refreshAnimationHandler             = new Handler();
    Runnable                                    runnable;
    /**
     * Decides only whether the runnable redraws, not whether it keeps posting.
     */
    private                 boolean                             invalidating;





    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public MovableViewContainer(Context context)
    {
        super(context);
        // Reposts itself every INVALIDATE_DURATION ms until the view leaves its window. The
        // invalidating flag only decides whether a redraw happens, never whether the loop
        // continues.
        runnable = new Runnable() {
            @Override public void run() {
                if (invalidating) {
                    invalidate();
                }

                refreshAnimationHandler.postDelayed(runnable, INVALIDATE_DURATION);
            }
        };

        init();
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public MovableViewContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Same self-reposting redraw loop as in the single-argument constructor.
        runnable = new Runnable() {
            @Override public void run() {
                if (invalidating) {
                    invalidate();
                }

                refreshAnimationHandler.postDelayed(runnable, INVALIDATE_DURATION);
            }
        };

        init();
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    protected MovableViewContainer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Same self-reposting redraw loop as in the other constructors.
        runnable = new Runnable() {
            @Override public void run() {
                if (invalidating) {
                    invalidate();
                }

                refreshAnimationHandler.postDelayed(runnable, INVALIDATE_DURATION);
            }
        };

        init();
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    protected void init()
    {
        // The drag helper reports to DragHelperCallback, which decides which children may be
        // grabbed.
        mDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        doubleClickDetector = new GestureDetector(getContext(), new DoubleTapDetector());
        mRotationDetector = new RotationGestureDetector(this);
        selectedCache = new ObjectCacheList<View>();
        // Posting starts the loop and the pause switches redraws off at once, so the loop runs
        // idle until resumeInvalidate or replaceAnimation sets the flag.
        startInvalidate();
        pauseInvalidate();
    }



    public boolean isBackgroundSet()
    {
        return backgroundSet;
    }



    public void setBackgroundSet(boolean backgroundSet)
    {
        this.backgroundSet = backgroundSet;
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void addView(View view, boolean addToCache)
    {
        // Added views are not selected unless addToCache is true.
        super.addView(view);
        if (addToCache){
            selectedCache.push(view);
        }
    }



    public void setListener(MovableContainerEvent listener)
    {
        event = listener;
    }



    @Override
    public void OnRotation(RotationGestureDetector rotationDetector, float dAngle)
    {
        // Rotation applies only in DRAG_MODE and only when the last selected view implements
        // Movable; a running rotate animation is cancelled so it does not fight the gesture.
        if (state == DRAG_MODE && selectedCache.getLastItem() instanceof Movable){
            Movable view = (Movable) selectedCache.getLastItem();
            view.rotate(dAngle);
            selectedCache.getLastItem().invalidate();
            clearCacheAnimation();
        }
    }



    public void removeAll()
    {
        // Empties the selection and then re-raises every child in its current order, which leaves
        // the stacking order as it was.
        selectedCache.clear();
        // Children are copied first because bringToFront reorders the child list and would upset
        // index-based iteration.
        ArrayList<View> viewList = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            viewList.add(child);
        }
        for (View bringView : viewList) {
            bringView.bringToFront();
        }
        invalidate();
    }



    public void setState(int state, boolean animation)
    {
        this.state = state;
        // With animation requested, entering DRAG_MODE restarts the rotate animation on the last
        // selected view, if any.
        if (state == DRAG_MODE && animation && selectedCache.size() > 0){
            replaceAnimation(selectedCache.getLastItem());
        }
    }



    public void setState(int state)
    {
        setState(state, false);
    }



    /**
     * Raises every child lying strictly inside touchedView, then recurses into each so views
     * nested deeper end up above their containers. Strict containment makes each level strictly
     * narrower, so the recursion ends.
     */
    private void bringTouchedView(View touchedView)
    {
        ArrayList<View> viewList = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (inside(touchedView, child)){
                viewList.add(child);
            }
        }
        for (View bringView : viewList) {
            bringView.bringToFront();
            bringTouchedView(bringView);
        }
    }



    private boolean inside(View outside, View inside)
    {
        // Strict on every edge: with outside at (0,0) sized 100x100, a child at (10,10) sized
        // 80x80 is inside, while one at (0,10) or sized 90x80 is not.
        return inside.getX() > outside.getX() && inside.getY() > outside.getY() && inside.getX() + inside.getWidth() < outside.getX() + outside.getWidth() && inside.getY() + inside.getHeight() < outside.getY() + outside.getHeight();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The listener sees every event first, whatever the state.
        if (this.event != null){
            this.event.onTouch(event);
        }

        // Scaling and rotation are tracked only in DRAG_MODE.
        if (state == DRAG_MODE) {
            scaleGestureDetector.onTouchEvent(event);

            mRotationDetector.onTouchEvent(event);
        }

        if (state != NOT_ACTIVE) {
            mDragHelper.processTouchEvent(event);
            doubleClickDetector.onTouchEvent(event);
        }


        // Tap test: a down then an up under 200 ms apart and under 150 px apart on each axis, e.g.
        // (100,100) to (200,120) within 150 ms gives dX 100 and dY 20, so onClick fires.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startClickTime = Calendar.getInstance().getTimeInMillis();
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                final long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                x2 = event.getX();
                y2 = event.getY();
                dX = Math.abs(x2 - x1);
                dY = Math.abs(y2 - y1);
                if (clickDuration < MAX_CLICK_DURATION && dX < MAX_CLICK_DISTANCE && dY < MAX_CLICK_DISTANCE) {
                    onClick(event.getX(), event.getY());
                }
                // A text view noted by tryCaptureView outside DRAG_MODE is forgotten once the
                // finger lifts.
                newSelectedView = null;
                break;
        }
        // Updated after the detectors have seen this event, so capture and relayout see the
        // current pinch state.
        isScaling = scaleGestureDetector.isInProgress();

        // Returning false outside DRAG_MODE makes the rest of a gesture go elsewhere after its
        // down event.
        return (state == DRAG_MODE);
    }



    /**
     * Subclasses may override; the default ignores the coordinates and passes this container to
     * the stored listener.
     */
    protected     void onClick(float x, float y)
    {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }



    /**
     * Stored in a private field rather than passed on, so the listener fires only through the tap
     * test in onTouchEvent.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void cleanCalnoZa()
    {
        // Resets the container: default background, animation list emptied, all children removed
        // and the selection cleared.
        setBackgroundResource(R.drawable.calnoza);
        backgroundSet = false;
        rotateAnimation.clear();
        removeAllViews();
        selectedCache.clear();
        invalidate();
    }



    public void destroyView(View view)
    {
        // Animations are cancelled before the view leaves so none keeps running on a removed view.
        clearCacheAnimation();
        view.setVisibility(GONE);
        removeView(view);
        selectedCache.remove(view);
        invalidate();
    }



    public void destroySelected()
    {
        if (selectedCache.size() > 0){
            // Destroys the last selected view, then either animates the new last item or tells the
            // listener nothing is selected.
            destroyView(selectedCache.getLastItem());
            if (selectedCache.size() > 0) {
                replaceAnimation(selectedCache.getLastItem());
            }
            else {
                if (event != null){
                    event.noMoreSelection();
                }
            }
        }
    }



    public void clearCacheAnimation()
    {
        for (Animate animate : rotateAnimation) {
            animate.cancel();
        }
        // Redraws pause once animations stop; replaceAnimation is the method that switches them
        // back on.
        pauseInvalidate();
    }



    public void addRotatingAnimation(View view)
    {
        if (ROTATE_ANIMATION) {
            Animate animate = new Animate();
            animate.rotate(view);
            rotateAnimation.add(animate);
        }
    }



    /**
     * Restarts the rotate animation on every CalnozaTextView child after cancelling existing ones.
     */
    public void animateText()
    {
        if (ROTATE_ANIMATION) {
            clearCacheAnimation();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child instanceof CalnozaTextView){
                    addRotatingAnimation(child);
                }
            }
        }
    }



    public void replaceAnimation(View view)
    {
        if (ROTATE_ANIMATION) {
            // Cancels current animations and starts a fresh list holding one animation for the
            // given view, then resumes redraws so its frames are drawn.
            clearCacheAnimation();
            rotateAnimation = new ArrayList<>();
            addRotatingAnimation(view);
            resumeInvalidate();
        }
    }





    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Removing before posting keeps a single redraw chain when the view is attached again.
        refreshAnimationHandler.removeCallbacks(runnable);
        refreshAnimationHandler.postDelayed(runnable, INVALIDATE_DURATION);
    }



    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the redraw loop while the view is off-window.
        refreshAnimationHandler.removeCallbacks(runnable);
        super.onDetachedFromWindow();
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void startInvalidate()
    {
        // Unlike resumeInvalidate, this also posts the runnable to start the loop.
        invalidating = true;
        refreshAnimationHandler.postDelayed(runnable, INVALIDATE_DURATION);
    }



    public void resumeInvalidate()
    {
        invalidating = true;
    }



    public void pauseInvalidate()
    {
        invalidating = false;
    }



    /**
     * Raises any TextView child above the others, keeping their relative order.
     */
    public void bringTextToFront()
    {
        ArrayList<View> viewList = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof TextView){
                viewList.add(child);
            }
        }
        for (View bringView : viewList) {
            bringView.bringToFront();
        }
    }



    /**
     * Raises every other child in turn, which leaves the given view at the bottom and the rest in
     * their order.
     */
    public void bringViewToBack(View view)
    {
        ArrayList<View> viewList = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (!child.equals(view)){
                viewList.add(child);
            }
        }
        for (View bringView : viewList) {
            bringView.bringToFront();
        }
    }



    /**
     * Raises the view only when it is the first item of the selection cache.
     */
    public void reverseView(View view)
    {
        if (view.equals(selectedCache.get(0))){
            view.bringToFront();
        }
    }



    /**
     * Counts only children implementing Movable; a container holding only other views reports
     * empty.
     */
    public boolean isEmpty()
    {
        boolean empty = true;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof Movable){
                empty = false;
                break;
            }
        }
        return empty;
    }



    public boolean isSelectCacheEmpty()
    {
        // Also treats a missing cache as empty.
        return selectedCache == null || selectedCache.size() == 0;
    }





    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private class DoubleTapDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // A double tap mirrors the captured picture; text views and an empty capture are
            // ignored.
            if (mDragHelper.getCapturedView() instanceof ResizableBitmapView){
                ResizableBitmapView picture = (ResizableBitmapView) mDragHelper.getCapturedView();
                picture.mirror();
            }
            return true;
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private class DragHelperCallback extends ViewDragHelper.Callback
    {
        @Override
        public boolean tryCaptureView(View child, int pointerId)
        {
            // Nothing is grabbed while a pinch is in progress, so scaling is not mixed with
            // dragging.
            if (isScaling) {
                return false;
            }
            // Only text and picture views can be captured, and only in DRAG_MODE; newSelection
            // fires when the selection was empty before the push.
            if (state == DRAG_MODE) {
                if (child instanceof CalnozaTextView) {
                    child.bringToFront();
                    if (selectedCache.size() == 0 && event != null){
                        event.newSelection();
                    }
                    selectedCache.push(child);
                    clearCacheAnimation();
                    return true;
                }
                else if (child instanceof ResizableBitmapView){
                    child.bringToFront();
                    // A picture is raised, then any views within its bounds, then all text views,
                    // so nested views and text stay above it.
                    bringTouchedView(child);
                    if (selectedCache.size() == 0 && event != null){
                        event.newSelection();
                    }
                    selectedCache.push(child);
                    clearCacheAnimation();
                    bringTextToFront();
                    ((ResizableBitmapView) child).moving();
                    return true;
                }
            }
            else if (child instanceof CalnozaTextView) {
                // Outside DRAG_MODE a touched text view is noted but not dragged; onTouchEvent
                // clears it on finger-up.
                newSelectedView = (CalnozaTextView) child;
                return false;
            }
            return false;
        }



        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            invalidate();

            if (mDragHelper.getCapturedView() instanceof ResizableBitmapView){
                ((ResizableBitmapView) mDragHelper.getCapturedView()).moving();
            }
            // Positions are passed through unchanged, so a view can be dragged fully off the
            // container, which onViewDragStateChanged then reports.
            return left;
        }



        @Override
        public int clampViewPositionVertical(View child, int top, int dy)
        {
            invalidate();

            if (mDragHelper.getCapturedView() instanceof ResizableBitmapView){
                ((ResizableBitmapView) mDragHelper.getCapturedView()).moving();
            }
            return top;
        }



        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId)
        {
            super.onEdgeTouched(edgeFlags, pointerId);
        }



        @Override
        public void onViewDragStateChanged(int state)
        {
            super.onViewDragStateChanged(state);
            // Runs when a drag ends or settles; in DRAG_MODE the dropped view is checked against
            // the container bounds.
            if (state != ViewDragHelper.STATE_DRAGGING){
                if (MovableViewContainer.this.state == DRAG_MODE) {
                    invalidate();
                    View view = mDragHelper.getCapturedView();
                    // a view dropped outside the container is handed to the listener for removal
                    if (view.getX() > getWidth() || view.getY() > getHeight() || view.getX() < -view.getWidth() || view.getY() < -view.getHeight()){
                        // Removal needs the view fully outside: in a 1080-wide container a
                        // 200-wide view qualifies at x above 1080 or below -200. The container
                        // does not remove it; the listener decides.
                        if (event != null){
                            event.removeView(view);
                        }
                    }
                    else {
                        // A view dropped inside restarts its rotate animation.
                        replaceAnimation(mDragHelper.getCapturedView());
                    }
                }
            }
        }



        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
        {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Skipped while pinching so scaling does not rewrite the layout.
            if (!isScaling && state == DRAG_MODE) {

                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (child == changedView){
                        // The dragged position is written into margins, so a later layout pass
                        // keeps the view where it was dropped.
                        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lParams.setMargins(left, top, -changedView.getWidth() - 100, -200);
                        changedView.setLayoutParams(lParams);
                    }
                }

                if (changedView instanceof CalnozaTextView) {
                    CalnozaTextView myTv = (CalnozaTextView) changedView;
                    // The loop runs downward, so myIndex ends as the lowest position holding this
                    // view, or 0 if it is absent.
                    int myIndex = 0;
                    for (int i = myTv.MyNeighbours.size() - 1; i >= 0; i--) {
                        if (myTv.MyNeighbours.get(i) == myTv) {
                            myIndex = i;
                        }
                    }

                    // For every other neighbour whose list has more than one entry, removes the
                    // element at myIndex from that list.
                    for (int i = myTv.MyNeighbours.size() - 1; i >= 0; i--) {
                        CalnozaTextView myNeigh = myTv.MyNeighbours.get(i);
                        if (i != myIndex && myNeigh.MyNeighbours.size() > 1) {
                            myNeigh.MyNeighbours.remove(myIndex);
                        }
                    }

                    // Iterates downward so removals do not shift entries still to be visited; only
                    // the entry at myIndex remains in this view's list.
                    for (int i = myTv.MyNeighbours.size() - 1; i >= 0; i--) {
                        if (i != myIndex) {
                            myTv.MyNeighbours.remove(myTv.MyNeighbours.get(i));
                        }
                    }

                    // This runs on every move step, so the prefix check adds the leading space
                    // only once.
                    if (!myTv.getText().toString().startsWith(" ")) {
                        myTv.setText(" " + myTv.getText().toString());
                    }
                }
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public interface MovableContainerEvent
    {
        /**
         * Receives every touch event before the container processes it.
         */
        void onTouch(MotionEvent event);

        /**
         * Fired when a capture happens while the selection is empty.
         */
        void newSelection();

        /**
         * Fired when destroySelected removes the last selected view.
         */
        void noMoreSelection();

        /**
         * Fired when a drag ends with the view fully outside the container.
         */
        void removeView(View view);
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Zero until the first scale event, then the scaleFactor value before the current step.
         */
        private float fixedScale;



        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (state == DRAG_MODE) {
                if (fixedScale == 0){
                    fixedScale = scaleFactor;
                }
                // Returning true makes the detector report a factor for each step, so resize
                // receives the ratio of that step: from 1.0 a factor of 1.1 gives resize(1.1),
                // then 0.95 makes scaleFactor 1.045 and gives resize(1.045 / 1.1 = 0.95).
                scaleFactor *= detector.getScaleFactor();

                if (selectedCache.getLastItem() instanceof Movable){
                    Movable view = (Movable) selectedCache.getLastItem();
                    view.resize(scaleFactor / fixedScale);
                    selectedCache.getLastItem().invalidate();
                    clearCacheAnimation();
                }
                invalidate();
                // Updated even when no Movable is selected, so the next step's ratio stays
                // correct.
                fixedScale = scaleFactor;
            }
            return true;
        }
    }
}
