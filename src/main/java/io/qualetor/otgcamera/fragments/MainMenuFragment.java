package io.qualetor.otgcamera.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

public class MainMenuFragment extends MainActivity.FragmentBase {


    /**
     * This array runs parallel to mFragmentClasses: button i opens fragment class i, so both need
     * the same order and length.
     */
    private static final int [] mButtonIds = {
            R.id.main_menu_about,
            R.id.main_menu_settings,
            R.id.main_menu_inubate,
            R.id.main_menu_recordings,
            R.id.main_menu_tutorials,
            R.id.main_menu_order_and_service,
            R.id.main_menu_prif
    };

    private static final Class[] mFragmentClasses = {
            AboutFragment.class,
            SettingsFragment.class,
            IntubateFragment.class,
            RecordingListFragment.class,
            TutorialFragment.class,
            OrdersAndServiceFragment.class,
            PrifFragment.class
    };

    private TextView batteryPercentageText;
    private ImageView batteryIcon;
    private Boolean cachedChargingState = null;
    /**
     * The last battery values are kept so they can be reapplied when the view is recreated. null
     * and NaN mean nothing has been received yet.
     */
    private float cachedBatteryPercentage = Float.NaN;
    private Boolean cachedIsPortrait = null;

    // Tracks the progression in a simple 'lock combination' puzzle sequence
    private enum LockSequenceState {
        /**
         * Each step is a touch release outside the settings button: first above it, then to its
         * right, then below it, then to its left.
         */
        seqNotInitiated,
        seqSlidUp,
        seqSlidRight,
        seqSlidDown,
        seqComplete
    }

    LockSequenceState lockSequenceState = LockSequenceState.seqNotInitiated;

    @Override
    public void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();
        // reset the unlock sequence each time the menu is shown
        lockSequenceState = LockSequenceState.seqNotInitiated;
        // Leaving and returning to the menu locks the choice again.
        KioskMode.mIsChoiceUnlocked = false;
        // cachedIsPortrait is null until the first onCreateView. The orientation is rechecked
        // because it may have changed while another fragment was shown.
        if (cachedIsPortrait != null) {
            onOrientationChanged(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        cachedIsPortrait = portrait;

        // apply theme, before inflating the view
        int themeResource = portrait ? R.style.MainMenu_Portrait : R.style.MainMenu_Landscape;
        // The theme has to be on the inflater's context before inflation. Cloning leaves the
        // passed-in inflater unchanged.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), themeResource));
        View mainMenuView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        batteryIcon = mainMenuView.findViewById(R.id.main_menu_battery_image_view);
        batteryPercentageText = mainMenuView.findViewById(R.id.main_menu_battery_percentage_text);

        for (int i = 0; i < mButtonIds.length; i++) {
            ImageButton button = mainMenuView.findViewById(mButtonIds[i]);
            final int buttonClassIndex = i;
            View.OnClickListener clickListener = v -> {
                Class c = mFragmentClasses[buttonClassIndex];
                if (c != null) {
                    try {
                        lockSequenceState = LockSequenceState.seqNotInitiated;
                        // Each class needs a public no-argument constructor. If instantiation
                        // fails, the menu stays as it is.
                        pushFragment((MainActivity.FragmentBase)c.newInstance());
                    } catch (ReflectiveOperationException e) {
                        //TODO: handle this exception in some meaningful way. At least give immediate feedback to the programmer
                    }
                }
            };

            button.setOnClickListener(clickListener);
            ViewGroup buttonParent = (ViewGroup) button.getParent();
            // Taps on the button's container navigate too.
            buttonParent.setOnClickListener(clickListener);

            // TODO: This is a little 'hacky' in that it's partially data driven, but with its own embedded logic. OK-ish more for now.
            if (mButtonIds[i] == R.id.main_menu_settings) {
                button.setOnTouchListener(
                    (View v, MotionEvent event) -> {
                        // Once the sequence is complete, every event passes through untouched.
                        if (lockSequenceState == LockSequenceState.seqComplete) {
                            // TODO: Are we guaranteed to always to at least get a 'release' event? Otherwise ensure a reset on any new onTouch DOWN event.
                            return false; // Allow the user to do what ever they want.
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // Check if the touch coordinates have strayed outside of the settings button area, 3d is just
                            // and over tolerant version of the check
                            float touchX = event.getX();
                            float touchY = event.getY();
                            // -1 means left of or above the button, 0 inside, 1 right of or below.
                            // For a width of 100: x=-5 gives -1, x=50 gives 0, x=100 gives 1.
                            final int oob3dX = touchX < 0 ? -1 : touchX >= button.getWidth() ? 1 : 0;    // x coordinate relative to button [ 0, ...[ means inside, else outside
                            final int oob3dY = touchY < 0 ? -1 : touchY >= button.getHeight() ? 1 : 0;   // y coordinate relative to button [ 0, ...[ means inside, else outside
                            // A diagonal release, outside on both axes, breaks the sequence.
                            if ((oob3dX != 0) && (oob3dY != 0)) {
                                lockSequenceState = LockSequenceState.seqNotInitiated;
                            } else {
                                switch (lockSequenceState) {
                                case seqSlidUp:
                                    lockSequenceState = (oob3dX > 0) ? LockSequenceState.seqSlidRight : LockSequenceState.seqNotInitiated;
                                    break;
                                case seqSlidRight:
                                    lockSequenceState = (oob3dY > 0) ? LockSequenceState.seqSlidDown : LockSequenceState.seqNotInitiated;
                                    break;
                                case seqSlidDown:
                                    lockSequenceState = (oob3dX < 0) ? LockSequenceState.seqComplete : LockSequenceState.seqNotInitiated;
                                    break;
                                case seqComplete:
                                    if ((oob3dX != 0) || (oob3dY != 0)) {
                                        lockSequenceState = LockSequenceState.seqNotInitiated;
                                    }
                                    break;

                                }

                                // After a failed step, a release above the button counts as a
                                // fresh first step.
                                if (lockSequenceState == LockSequenceState.seqNotInitiated) {
                                    lockSequenceState = (oob3dY < 0) ?  LockSequenceState.seqSlidUp : LockSequenceState.seqNotInitiated;
                                }
                            }
                        }
                        // The flag follows the state after every touch event, not only after
                        // releases.
                        KioskMode.mIsChoiceUnlocked = (lockSequenceState == LockSequenceState.seqComplete);
                        // Returning false leaves normal button handling in place, so a release
                        // inside the button still fires the click listener.
                        return false;  // TODO: should this be true or false? Don't quite understand the mechanism (yet)
                    }
                );
            }
        }

        // there may have been a cached battery status that was received before the view got created
        if (cachedChargingState != null && cachedBatteryPercentage != Float.NaN) {
            onBatteryStatusUpdate(cachedChargingState, cachedBatteryPercentage);
        }

        return mainMenuView;
    }

    @Override
    public void onBatteryStatusUpdate(boolean charging, float batteryPercentage) {
        // Cached first, so a status that arrives before the view exists is shown once it does.
        cachedChargingState = charging;
        cachedBatteryPercentage = batteryPercentage;
        if (batteryPercentageText == null) {
            return;
        }

        // The value is passed as a float format argument.
        batteryPercentageText.setText(MainActivity.getSharedMainActivity().getString(R.string.main_menu_battery_percentage_text, batteryPercentage));
    }


    @Override
    // reinitialize the fragment when the screen orientation changes
    public void onOrientationChanged (boolean isPortrait) {
        // Only a real change rebuilds the view. detach/attach re-runs onCreateView with the theme
        // for the new orientation. If state is already saved, the transaction may be lost.
        if (cachedIsPortrait != null && cachedIsPortrait != isPortrait) {
            cachedIsPortrait = isPortrait;
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
}
