/*
 * Turns a preference-styled bar into a drag gesture pad that reports a direction. initialize
 * inflates the button and sizes, colors and styles it from settings under prefPrefix, then
 * installs one touch listener on this whole view. On ACTION_DOWN the listener records where the
 * view started and the finger's offset from it. Each ACTION_MOVE goes to manageActions: below
 * actionDistance the view follows the finger and fades; past it the view vibrates, springs back
 * and hands a Direction to the Listener. canBeTouched is shared between the listener and
 * manageActions, and it blocks further moves after an action until the next ACTION_DOWN.
 */
package com.dravabex.sylvain.xhomebar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.util.CoordinatesUtils;
import com.dravabex.sylvain.xhomebar.util.PreferencesUtils;
import com.dravabex.sylvain.xhomebar.util.ScreenUtils;

public class XHomeBarView extends FrameLayout {

    private static final String TAG = XHomeBarView.class.getSimpleName();

    private static final int MOVE_BACK_DURATION = 300;

    private ImageView xHomeButton;

    private Drawable buttonDrawable;

    /**
     * View position, in parent coordinates, at the last ACTION_DOWN; both the fade and the action
     * distance are measured from here.
     */
    private int startY;
    private int startX;

    /**
     * Pixel distances read from dimension resources in initialize.
     */
    private int fadeDistance;
    private int actionDistance;

    /**
     * Offset of the view from the finger's raw screen position, so raw + offset gives the view's
     * new position.
     */
    private float startMoveX;
    private float startMoveY;

    /**
     * Set to false once an action fires, so the rest of that gesture's moves are ignored; reset on
     * ACTION_DOWN.
     */
    private boolean canBeTouched;

    private Vibrator vibrator;

    private Interpolator moveInterpolator;

    private Listener listener;

    private boolean vibrationEnabled;

    private int vibrationLength;

    /**
     * The position's prefix of every setting this bar reads; the center's keys are unprefixed.
     */
    private String prefPrefix = "";

    /**
     * Sets the prefix after super but before initialize, because initButton builds every settings
     * key from it; the other constructors keep the empty prefix.
     */
    public XHomeBarView(@NonNull Context context, String prefPrefix) {
        super(context);
        this.prefPrefix = prefPrefix;
        initialize(context);
    }

    public XHomeBarView(@NonNull Context context) {
        this(context, (AttributeSet) null);
    }

    public XHomeBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XHomeBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void initialize(Context context) {
        inflate(context, R.layout.x_home_button_view, this);

        // Must run before initButton, which reads every setting through PreferencesUtils.
        PreferencesUtils.initPreferences(context);

        xHomeButton = findViewById(R.id.x_home_button);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        fadeDistance = getResources().getDimensionPixelOffset(R.dimen.x_home_button_fade_distance);
        actionDistance =  getResources().getDimensionPixelOffset(R.dimen.x_home_button_action_distance);

        // Lets children draw outside this view's bounds.
        setClipChildren(false);

        setClickable(false);

        initButton(context);
        initMove();
    }

    /**
     * Never taking events from children lets them reach the non-clickable button first, which
     * passes them back to this view's touch listener.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Padding is applied as the button's margins instead of this view's padding.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) xHomeButton.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.rightMargin = right;
        layoutParams.bottomMargin = bottom;
        xHomeButton.setLayoutParams(layoutParams);
    }

    private void initButton(Context context) {
        LayoutParams layoutParams = (LayoutParams) xHomeButton.getLayoutParams();

        // Width setting is doubled and height halved before dp conversion: the defaults 60 and 16
        // give 120 dp by 8 dp.
        layoutParams.width = (int) ScreenUtils.convertDpToPixel(PreferencesUtils.getPref(prefPrefix + "PREF_BUTTON_WIDTH", 60) * 2, context);
        layoutParams.height = (int) ScreenUtils.convertDpToPixel(PreferencesUtils.getPref(prefPrefix + "PREF_BUTTON_HEIGHT", 16) / 2, context);

        xHomeButton.setLayoutParams(layoutParams);

        int buttonColor = PreferencesUtils.getPref(prefPrefix + "PREF_BUTTON_COLOR", Color.WHITE);

        buttonDrawable = ContextCompat.getDrawable(context, R.drawable.x_home_bar);
        buttonDrawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);

        xHomeButton.setBackground(buttonDrawable);

        vibrationLength = PreferencesUtils.getPref(prefPrefix + "PREF_VIBRATION_STRENGTH", 50);

        vibrationEnabled = PreferencesUtils.getPref(prefPrefix + "PREF_VIBRATION_ENABLE", true);

        // Elevation is set only when the shadow setting is on; otherwise the button keeps the
        // layout's elevation.
        if(PreferencesUtils.getPref(prefPrefix + "PREF_SHADOW_VISIBLE", true)) {
            ViewCompat.setElevation(xHomeButton, getResources().getDimensionPixelOffset(R.dimen.x_home_button_elevation));
        }
    }

    private void initMove() {
        canBeTouched = true;

        moveInterpolator = new OvershootInterpolator();

        OnTouchListener actionTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean intercept = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        canBeTouched = true;
                        startX = (int)v.getX();
                        startY = (int)v.getY();

                        // Example: view x 200 and finger raw x 250 give an offset of -50, so a
                        // finger at 300 places the view at 250.
                        startMoveX = v.getX() - event.getRawX();
                        startMoveY = v.getY() - event.getRawY();

                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        if(!canBeTouched) {
                            intercept = false;
                            break;
                        }
                        // manageActions returns true when it has fired; only when it returns false
                        // does the view jump to the finger at once and fade.
                        if(!manageActions((int) (event.getRawX() + startMoveX), (int) (event.getRawY() + startMoveY))) {
                            animate()
                                    .x(event.getRawX() + startMoveX)
                                    .y(event.getRawY() + startMoveY)
                                    .setStartDelay(0)
                                    .setListener(null)
                                    .setInterpolator(null)
                                    .alpha(getMoveAlpha((int) (event.getRawX() + startMoveX), (int) (event.getRawY() + startMoveY)))
                                    .setDuration(0)
                                    .start();
                        }
                        // falls through: a move also starts the move-back animation
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        animate()
                                .translationX(0)
                                .translationY(0)
                                .setStartDelay(0)
                                .setListener(null)
                                .setInterpolator(null)
                                .setDuration(MOVE_BACK_DURATION)
                                .setInterpolator(moveInterpolator)
                                .alpha(1f)
                                .start();
                    // MOVE, UP and CANCEL all fall into this case, so only ACTION_DOWN returns
                    // true from the listener.
                    default:
                        intercept = false;
                        break;
                }

                return intercept;
            }
        };

        // Keeping the button non-clickable lets its touches fall through to the listener on this
        // view.
        xHomeButton.setClickable(false);

        this.setOnTouchListener(actionTouchListener);
    }

    private boolean manageActions(int x, int y) {
        // Distance is measured from the start position to the position the view would take, not to
        // the finger.
        boolean active = CoordinatesUtils.distanceBetweenTwoPoints(startX, startY, x, y) > actionDistance;

        if(active) {
            canBeTouched = false;

            if(vibrationEnabled) {
                vibrator.vibrate(vibrationLength);
            }

            // Translation 0 puts the view back at its layout position; the overshoot makes it
            // bounce slightly past that position.
            animate()
                    .translationX(0)
                    .translationY(0)
                    .setStartDelay(0)
                    .setDuration(MOVE_BACK_DURATION)
                    .setInterpolator(moveInterpolator)
                    .alpha(1f)
                    .start();

            // The angle is measured to the x and y that crossed the threshold, since the view
            // may still lag behind the finger.
            double angle = CoordinatesUtils.angleFrom(startX, startY, x, y);
            Direction direction = getDirection(angle);

            Log.i(TAG, "Angle : " + angle);
            Log.i(TAG, "Direction : " + direction.getName());

            startAction(direction);
        }

        return active;
    }

    /**
     * Opacity falls linearly with distance: with fadeDistance 100, a drag of 25 gives 0.75, and a
     * drag past 100 gives a negative value.
     */
    private float getMoveAlpha(int x, int y) {
        return (float) (fadeDistance - CoordinatesUtils.distanceBetweenTwoPoints(startX, startY, x, y)) / (float) fadeDistance;
    }

    private void startAction(Direction direction) {
        if(listener != null) {
            listener.onActionSelected(direction);
        }
    }

    /**
     * Thresholds are in the unit angleFrom returns; for example, 10 and 330 map to WEST, 90 to
     * NORTH and 180 to EAST. Exactly 315 fails both WEST tests and falls through to SOUTH.
     */
    private Direction getDirection(double angle) {
        if(angle < 45 || angle > 315) {
            return Direction.WEST;
        } else if(angle >= 45 && angle < 135) {
            return Direction.NORTH;
        } else if(angle >= 135 && angle < 225) {
            return Direction.EAST;
        }

        return Direction.SOUTH;
    }

    /**
     * Called from manageActions during a touch event, at most once per gesture because
     * canBeTouched then blocks further moves.
     */
    public interface Listener {
        void onActionSelected(Direction direction);
    }

    public enum Direction {
        WEST("WEST"), NORTH("NORTH"), EAST("EAST"), SOUTH("SOUTH"), UNKNOWN("UNKNOWN");

        private String name;

        Direction(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
