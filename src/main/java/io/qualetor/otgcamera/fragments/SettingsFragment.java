/*
 * Builds the settings screen that MainActivity hosts. It has a main list and a nested camera page.
 * The main list holds camera rows, hospital and unit names, an optional kiosk level, the
 * cloud-sync provider and shortcuts into the system settings app. A row tap on a camera opens a
 * page with a live preview and editors for pane, frame format and video controls. Both screens use
 * SettingsListAdapter, which mixes String headers with CustomItems that each delegate drawing and
 * clicks to a handler. SettingsSubfragment inflates a layout and calls back into
 * onSubfragmentCreateView to fill it. Camera work is posted to the camera operation queue, and
 * view changes go back through runOnUiThread. The fields mCameraSubfragment,
 * mCameraSubfragmentDevice, mCameraPrefs and mCameraPreview describe the open camera page.
 * launchCameraSubfragment sets them and popCameraSubfragment clears them.
 */
package io.qualetor.otgcamera.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.cloudsync.CloudSync;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends MainActivity.FragmentBase {

    private Toolbar mToolbar;

    private MainActivity mMainActivity;
    /**
     * True only between onStart and onStop. onCameraListUpdated drops every camera list it
     * receives while this is false.
     */
    private boolean mIsActive;
    /**
     * Cameras that currently have a row in the main list, in row order. Row k sits at adapter
     * position mCameraListStartIndex + k, and onCameraListUpdated diffs each new list against
     * this.
     */
    private ArrayList<UVCDevice> mCameras;
    private SettingsListAdapter mMainSettingsAdapter;

    /**
     * Adapter position just after the camera header. It is set to 1 because only the header
     * precedes it, so camera rows are inserted between the header and the hospital item.
     */
    private int mCameraListStartIndex;

    /**
     * Non-null from the moment a camera page is requested until it is closed. Both back buttons
     * and onBackPressed test it to decide whether to close the page or leave settings.
     */
    private SettingsSubfragment mCameraSubfragment;
    private KioskMode mKioskMode;

    private LinearLayout mCameraSubfragmentLayout;
    /**
     * Device whose settings page is open, or null when none is. The guard in
     * launchCameraSubfragment sets it in the same step as mCameraSubfragment.
     */
    private UVCDevice mCameraSubfragmentDevice;
    private FragmentManager mNestedFragmentManager;

    private USBCameraPreferences mCameraPrefs;
    private USBCameraPreview mCameraPreview;

    /**
     * Falls back in order: product name, then manufacturer name, then the formatted vid/pid
     * string. A null or empty value is skipped, so a camera with an empty product name and a
     * manufacturer name shows the manufacturer.
     */
    private static String getCameraHumanReadableName(Context context, UVCDevice camera) {
        return (camera.productName != null && !camera.productName.isEmpty()) ? camera.productName :
                (camera.manufacturerName != null && !camera.manufacturerName.isEmpty()) ? camera.manufacturerName :
                        context.getString(R.string.settings_camera_vidpid, camera.vid, camera.pid);
    }
    /**
     * Extra back control from the settings layout. It is shown only in landscape and hidden in
     * portrait.
     */
    private View rightBackBtn = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientation is read from the resources rather than from newConfig. An undefined
        // orientation leaves the button as it was.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(rightBackBtn != null) rightBackBtn.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            if(rightBackBtn != null) rightBackBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = MainActivity.getSharedMainActivity();
        mIsActive = false;
        mKioskMode = new KioskMode(mMainActivity);

        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // The main page is added without a back stack entry. popBackStack in popCameraSubfragment
        // can therefore only remove the camera page, never the main list.
        SettingsSubfragment initialSubfragment = new SettingsSubfragment();
        initialSubfragment.initializeSubfragment(this, R.layout.fragment_settings_main);

        // The main list is filled later, when the subfragment creates its view and calls
        // onSubfragmentCreateView. Until then mMainSettingsAdapter is null, which is why onResume
        // checks it.
        mNestedFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = mNestedFragmentManager.beginTransaction();
        transaction.add(R.id.settings_frame, initialSubfragment);
        transaction.commit();

        // Starts empty on every view creation, matching the freshly built adapter, so the first
        // camera update inserts every displayable camera.
        mCameras = new ArrayList<UVCDevice>();

        mToolbar = root.findViewById(R.id.settings_toolbar);
        mToolbar.setTitle(R.string.settings_toolbar_title);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.settings_text_foreground));
        mToolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        rightBackBtn = root.findViewById(R.id.rightBackBtn);
        // The landscape button and the toolbar arrow behave the same. An open camera page is
        // closed first; otherwise the whole settings fragment is popped.
        rightBackBtn.setOnClickListener(e-> {
            if (mCameraSubfragment != null)
                popCameraSubfragment();
            else
                popFragment();
        });
        mToolbar.setNavigationOnClickListener(e-> {
            if (mCameraSubfragment != null)
                popCameraSubfragment();
            else
                popFragment();
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment became active again. This can happen when user navigated away from and then
        // back to this fragment. Update any data that might have changed in this activity.
        if (mMainSettingsAdapter != null)
            mMainSettingsAdapter.notifyDataSetChanged();
    }

    /**
     * Applies changed camera preferences by restarting the stream. The preferences are saved on
     * the UI thread. The worker task then detaches the preview, stops a running stream, and
     * restarts and rebinds the stream when the camera ends up initialized.
     */
    private void resetCamera() {
        // This function is called from pop-up menus so we are in UI thread.

        // Retrieve parameters we need before moving to worker thread.
        UVCDevice camera = mCameraSubfragmentDevice;
        // Fields are copied into locals because popCameraSubfragment may null them before the
        // queued task runs.
        USBCameraPreferences prefs = mCameraPrefs;
        USBCameraPreview cameraPreview = mCameraPreview;

        // Saving happens before the restart is queued, so the stored values are current even if
        // the restart is abandoned.
        USBCameraPreferences.saveToPreferences(mMainActivity);

        // Execute restart in a worker thread.
        postOnCameraOperationQueue(() -> {

            // The preview drops its camera before the stream stops, so it does not keep drawing
            // from a stream that is being torn down.
            cameraPreview.setUSBCamera(null);

            // A started stream is stopped and marked initialized. An error state calls
            // cameraResetError; on failure the task ends, and on success it falls through with no
            // break. Whether the restart below runs then depends on the state cameraResetError
            // leaves. Other states go straight to the check below.
            switch (camera.state) {
                case stateVideoStarted:
                    camera.usbCamera.stopStreaming();
                    camera.state = UVCDevice.State.stateVideoInitialized;
                    break;
                case stateVideoError:
                    if (!mMainActivity.cameraResetError(camera)) return;
                default:
            }

            if (camera.state == UVCDevice.State.stateVideoInitialized) {
                // The stream is started first, then readPreferences is given the same preferences,
                // and only then does the preview get the camera back.
                camera.startStreaming(prefs, null, 1);
                camera.usbCamera.readPreferences(prefs);
                cameraPreview.setUSBCamera(camera.usbCamera);
            }
        });
    }

    /**
     * Fills a newly inflated subfragment view. The main layout id builds the main list, the camera
     * layout id builds the camera page, and any other id is ignored. The camera branch depends on
     * mCameraSubfragmentDevice and mCameraPrefs, which launchCameraSubfragment sets before
     * committing the page.
     */
    private void onSubfragmentCreateView(int layoutId, View subfragmentView) {
        if (layoutId == R.layout.fragment_settings_main) {
            ListView settingsList = subfragmentView.findViewById(R.id.settings_main_list);
            // Created with no items; everything is appended below in display order, and camera
            // rows are inserted later.
            mMainSettingsAdapter = new SettingsListAdapter(getContext(), new Object[0]);

            // The header is added first, so getCount() on the next line is 1. That value becomes
            // the insertion point for camera rows.
            mMainSettingsAdapter.add(getString(R.string.settings_camera_header));
            mCameraListStartIndex = mMainSettingsAdapter.getCount();

            mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_hospital_item, mHospitalNameHandler, null);
            // The kiosk row is added only if the choice was unlocked when this list was built; a
            // later unlock needs the list to be rebuilt.
            if (KioskMode.mIsChoiceUnlocked)
                mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_kiosk_mode_item, mKioskModeLevelHandler, null);
            mMainSettingsAdapter.add(getString(R.string.settings_cloud_sync_header));
            mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_cloud_sync_item, mCloudSyncHandler, null);
            mMainSettingsAdapter.add(getString(R.string.settings_system_header));
            SystemSettingsItemHandler systemSettingsHandler = new SystemSettingsItemHandler();
            // Each array entry is split on ':'. The part before the colon is the label and the
            // part after it is the activity class to launch, so every entry must contain a colon.
            for (String item : getResources().getStringArray(R.array.settings_system_items))
                mMainSettingsAdapter.addCustomItem(-1, R.layout.settings_system_item, systemSettingsHandler, item);

            // Attach the adapter to a ListView
            settingsList.setAdapter(mMainSettingsAdapter);
            // Clicks are forwarded by position. Headers report isEnabled false, so only custom
            // rows reach their handler's onClicked.
            settingsList.setOnItemClickListener((parent, view, position, id) -> {
                mMainSettingsAdapter.customItemClicked(position);
            });

        } else if (layoutId == R.layout.fragment_settings_camera) {
            mCameraPreview = subfragmentView.findViewById(R.id.settings_camera_preview_pane);
            mCameraSubfragmentLayout = subfragmentView.findViewById(R.id.settings_camera_layout);
            ListView controlsList = subfragmentView.findViewById(R.id.settings_camera_list);

            SettingsListAdapter adapter = new SettingsListAdapter(getContext(), new Object[0]);

            // Pane changes are only saved, because they do not affect the stream. Frame format
            // changes go through resetCamera, because a new format needs a restarted stream.
            adapter.addCustomItem(-1, R.layout.settings_camera_pane_item, new VideoPaneHandler(mCameraPrefs, () -> {
                USBCameraPreferences.saveToPreferences(mMainActivity);
            }), mCameraSubfragmentDevice);

            adapter.addCustomItem(-1, R.layout.settings_camera_frame_format_item, new CameraFrameFormatHandler(() -> {
                resetCamera();
            }), new CameraFrameFormat(mCameraSubfragmentDevice, mCameraPrefs));

            adapter.add(getString(R.string.settings_camera_controls_header));

            // Add controls
            for (USBCamera.VideoControl control : mCameraSubfragmentDevice.usbCamera.getVideoControls()) {
                // One editor row per control reported by the camera. All rows share the
                // ControlHandler type, and therefore one view type and layout for recycling.
                adapter.addCustomItem(-1, R.layout.settings_camera_value_editor, new ControlHandler(mCameraPrefs, () -> {
                    USBCameraPreferences.saveToPreferences(mMainActivity);
                }), control);
            }

            // Attach the adapter to a ListView
            controlsList.setAdapter(adapter);

            // Sets the initial orientation. Later rotations arrive through onOrientationChanged,
            // which uses the mCameraSubfragmentLayout field set above.
            mCameraSubfragmentLayout.setOrientation(getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);

            // Resets the preferences to defaults and restarts the camera. A second task is then
            // queued behind resetCamera's task, so the list redraws with the new values once that
            // task has run, provided the queue runs tasks in the order posted.
            subfragmentView.findViewById(R.id.settings_camera_defaults).setOnClickListener(buttonView -> {
                mCameraPrefs.resetToDefaults();
                resetCamera();

                postOnCameraOperationQueue(() -> {
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                    });
                });
            });

        }
    }

    /**
     * Adapter whose items are either String headers or CustomItem wrappers. Each distinct layout
     * id gets its own view type, so recycled views always match the layout of the row being drawn.
     */
    static class SettingsListAdapter extends ArrayAdapter<Object> {
        /**
         * View type 0 is reserved for headers. Custom layouts take types 1, 2 and so on, in the
         * order they are first added.
         */
        private static final int ITEM_TYPE_HEADER = 0;
        private static final int ITEM_TYPE_PREDEFINED_COUNT = ITEM_TYPE_HEADER + 1;

        /**
         * Reported by getViewTypeCount. ListView needs every type returned by getItemViewType to
         * be below it, so an adapter can use at most 19 distinct custom layouts.
         */
        private static final int ITEM_TYPE_MAX = 20;

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * The layout id at index i is assigned view type i + 1.
         */
        private ArrayList<Integer> mCustomLayoutIds;

        /**
         * Binds one row: its layout, its assigned view type, the handler that draws and handles
         * clicks, and the payload passed to the handler.
         */
        private static class CustomItem<T> {
            final int mLayoutId;
            final int mItemType;  // Custom item type starting after predefined types.
            final CustomItemHandler<T> mHandler;
            final T mItem;

            CustomItem(int layoutId, int itemType, CustomItemHandler<T> handler, Object item) {
                mLayoutId = layoutId;
                mItemType = itemType;
                mHandler = handler;
                // Unchecked cast: the payload type is not verified here, so a payload that does
                // not match the handler fails only when the handler uses it.
                mItem = (T) item;
            }

            void setupItemView(View view) {
                mHandler.setupItemView(view, mItem);
            }

            void onClicked() {
                mHandler.onClicked(mItem);
            }
        }

        /**
         * setupItemView runs on every bind, including binds onto recycled views, so it must fully
         * reset the row's state. onClicked is a no-op unless overridden.
         */
        abstract static class CustomItemHandler<T> {
            public abstract void setupItemView(View view, T item);
            public void onClicked(T item) {}
        }

        SettingsListAdapter(Context context, Object[] items) {
            // The array is copied into an ArrayList because the list returned by Arrays.asList is
            // fixed-size and add, insert and remove would fail. The resource id is -1 because
            // getView is overridden and never uses it.
            super(context, -1, new ArrayList<Object>(Arrays.asList(items)));

            mCustomLayoutIds = new ArrayList<Integer>();
            mContext = context;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_MAX;
        }

        /**
         * Strings map to the header type, CustomItems to their assigned type, and anything else to
         * -1.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);

            if (item instanceof String)
                return ITEM_TYPE_HEADER;
            else if (item instanceof CustomItem)
                return ((CustomItem) item).mItemType;
            else
                return -1;
        }

        /**
         * Disables headers, so they ignore taps and are not passed to the click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            int itemViewType = getItemViewType(position);
            return (itemViewType != ITEM_TYPE_HEADER);
        }

        /**
         * convertView is reused only when non-null. Because view types follow layout ids, a
         * recycled view already has the right layout and only needs rebinding. Items that are
         * neither String nor CustomItem throw.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object settingsListItem = getItem(position);

            View view;
            if (settingsListItem instanceof String) {
                if (convertView == null)
                    convertView = mInflater.inflate(R.layout.settings_header, parent, false);
                view = convertView;
                TextView textControl =
                        view.findViewById(R.id.settings_header_text);
                textControl.setText((String)settingsListItem);
            } else if (settingsListItem instanceof CustomItem) {
                CustomItem item = (CustomItem) settingsListItem;
                if (convertView == null)
                    convertView = mInflater.inflate(item.mLayoutId, parent, false);
                view = convertView;
                item.setupItemView(view);
            } else {
                throw new InvalidParameterException("Invalid class");
            }

            return view;
        }

        /**
         * Assigns the view type by the layout's first appearance. Example: layouts A, B, A added
         * in turn get types 1, 2, 1. A negative position appends the item; otherwise it is
         * inserted at that adapter position.
         */
        void addCustomItem(int position, int layoutId, CustomItemHandler<?> handler, Object item) {
            int customItemType = -1;

            // Look for the layoutId. If found, adjust customItemType by one (because customItemId
            // has to be unique) and stop looking.
            for (int i = 0; i < mCustomLayoutIds.size(); ++i)
                if (mCustomLayoutIds.get(i) == layoutId) {
                    customItemType = i + 1;
                    break;
                }

            // The loop above did not find existing layout. So, add this one and use its index
            // as customItemType (plus the offset to be unique).
            if (customItemType < 0) {
                customItemType = mCustomLayoutIds.size() + 1;
                mCustomLayoutIds.add(layoutId);
            }

            CustomItem customItem = new CustomItem(layoutId, customItemType, handler, item);
            if (position < 0)
                add(customItem);
            else
                insert(customItem, position);
        }

        /**
         * Matches payloads by identity (==), not equals. Only the first matching row is removed,
         * and the method returns whether one was found.
         */
        boolean removeCustomItem(Object object) {
            for (int i = 0; i < getCount(); ++i) {
                Object settingsListItem = getItem(i);
                if (settingsListItem != null && settingsListItem instanceof CustomItem) {
                    CustomItem customItem = (CustomItem) settingsListItem;
                    if (customItem.mItem == object) {
                        remove(settingsListItem);
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Returns the payload's class, or null for headers and null payloads.
         */
        Class getCustomItemClass(int position) {
            Object item = getItem(position);
            if (item instanceof CustomItem) {
                CustomItem customItem = (CustomItem) item;
                if (customItem.mItem != null)
                    return customItem.mItem.getClass();
            }
            return null;
        }

        Object getCustomItem(int position) {
            Object item = getItem(position);
            return (item instanceof CustomItem) ? ((CustomItem) item).mItem : null;
        }

        void customItemClicked(int position) {
            Object item = getItem(position);
            if (item instanceof CustomItem)
                ((CustomItem) item).onClicked();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set before asking for an update; otherwise the resulting onCameraListUpdated call would
        // be dropped by the mIsActive check.
        mIsActive = true;

        // Asks the activity to send the current camera list, so rows added or removed while this
        // screen was stopped are caught up.
        mMainActivity.sendCameraUpdateToFragment();
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so updates arriving during shutdown are ignored.
        mIsActive = false;

        super.onStop();
    }

    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> cameras) {
        // If Settings fragment is not currently active then we are not going to update anything.
        if (!mIsActive)
            return;

        // Pre-process the list of cameras we got and filter out ones for which we it does not
        // make sense to show up in the UI.
        ArrayList<UVCDevice> displayCameras = new ArrayList<UVCDevice>();
        // Cameras in the initialized state. Only these are restarted if they are the one shown on
        // the camera page.
        ArrayList<UVCDevice> startCameras = new ArrayList<UVCDevice>();

        for (UVCDevice camera : cameras) {
            switch (camera.state) {
                case stateVideoInitialized:
                    startCameras.add(camera);
                    displayCameras.add(camera);
                    break;
                case stateVideoError:
                    // Video errors with error code 12 are not shown in the UI.
                    if (camera.errorCode != 12)
                        displayCameras.add(camera);
                    break;
                case statePermissionNotAsked:
                case statePermissionAsked:
                case statePermissionGranted:
                case statePermissionDenied:
                case stateDetached:
                    // We don't show any of these in the UI.
                    break;
                default:
                    displayCameras.add(camera);
                    break;
            }
        }

        // Filtering above runs on the caller's thread. All adapter, field and fragment changes
        // happen in this UI-thread block.
        runOnUiThread(() -> {
            if (mCameraSubfragmentDevice != null) {
                // If the selected camera that we display the settings for is disconnected then
                // stop displaying its settings.
                if (displayCameras.indexOf(mCameraSubfragmentDevice) < 0)
                    popCameraSubfragment();
            }

            // Remove the cameras we remember that are no longer in the list.
            int cameraIndex = 0;
            // Removes rows first, so mCameras is an ordered subsequence of displayCameras before
            // the insertion pass.
            int i = 0;
            while (i < mCameras.size()) {
                UVCDevice camera = mCameras.get(i);
                if (displayCameras.indexOf(camera) < 0) {
                    // This device is not in the list of new cameras. It was unplugged.

                    // Remove from the UI.
                    mMainSettingsAdapter.removeCustomItem(camera);

                    // Remove from our list of old cameras. Don't increment index since next camera
                    // slides back to the current location.
                    mCameras.remove(i);
                } else {
                    i++;
                }
            }

            // Walks the new list alongside mCameras and inserts any camera that is not at the
            // matching index. Example: mCameras [A, C] and new list [A, B, C]. At index 0, A
            // matches. At index 1, B differs from C, so B's row is inserted at
            // mCameraListStartIndex + 1 and mCameras becomes [A, B, C]. At index 2, C matches.
            for (UVCDevice camera : displayCameras) {
                // Iterate over items in the new camera list because we want to take action on
                // only the devices that are new.

                if (cameraIndex >= mCameras.size() || camera != mCameras.get(cameraIndex)) {
                    mMainSettingsAdapter.addCustomItem(
                            mCameraListStartIndex + cameraIndex,
                            R.layout.settings_camera_list_item,
                            mCameraItemHandler,
                            camera);
                    // Keeps mCameras aligned with the adapter rows, so the next comparison index
                    // stays valid.
                    mCameras.add(cameraIndex, camera);
                }

                cameraIndex++;
            }

            // If the camera we are using is among those for which we can initialize and start
            // video then start it again.
            if (mCameraSubfragmentDevice != null && startCameras.indexOf(mCameraSubfragmentDevice) >= 0) {
                // Restart video asynchronously, resetting a previous video error first.
                UVCDevice camera = mCameraSubfragmentDevice;
                USBCameraPreferences preferences = mCameraPrefs;
                USBCameraPreview cameraPreview = mCameraPreview;

                // Runs on the camera worker. A camera still in error is reset first and skipped if
                // the reset fails. If the page was closed earlier in this block,
                // mCameraSubfragmentDevice is null and this restart is not queued.
                postOnCameraOperationQueue(() -> {
                    // Function is executed in USB camera worker thread.
                    if (camera.state == UVCDevice.State.stateVideoError) {
                        if (!mMainActivity.cameraResetError(camera)) return;
                    }
                    camera.startStreaming(preferences, null, 1);
                    camera.usbCamera.readPreferences(preferences);
                    cameraPreview.setUSBCamera(camera.usbCamera);
                });
            }
        });
    }

    /**
     * Hides the keyboard for whichever view in the activity has focus; with no focused view it
     * does nothing.
     */
    private void dismissVirtualKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * mCameraSubfragmentDevice is set only once the guard passes. At most one camera page opens at
     * a time, and only for a device with a usbCamera.
     */
    private void launchCameraSubfragment(UVCDevice camera) {
        // Runs even when the guard below rejects the camera, so a keyboard open over the name
        // fields is closed on any camera tap.
        dismissVirtualKeyboard();

        if (mCameraSubfragment == null && camera != null && camera.usbCamera != null) {
            mCameraSubfragment = new SettingsSubfragment();
            mCameraSubfragment.initializeSubfragment(this, R.layout.fragment_settings_camera);

            mCameraSubfragmentDevice = camera;
            // Loads the stored preferences for this vid, pid and serial number, then lets the
            // device set its defaults on that object.
            mCameraPrefs = USBCameraPreferences.getPreferencesForCamera(camera.vid, camera.pid, camera.serialNumber, true);
            camera.setDefaultPreferences(mCameraPrefs);

            mToolbar.setTitle(getContext().getString(R.string.settings_camera_title,
                    getCameraHumanReadableName(getContext(), camera),
                    (camera.serialNumber != null && !camera.serialNumber.isEmpty()) ? camera.serialNumber : getContext().getString(R.string.settings_camera_na)));

            // Locals are captured so the queued task and its UI callback see this page's objects
            // even if the fields change first. The preferences are read on the worker before the
            // page is added, so the camera page is built after that read.
            USBCameraPreferences prefs = mCameraPrefs;
            SettingsSubfragment subfragment = mCameraSubfragment;
            postOnCameraOperationQueue(() -> {
                if (camera.usbCamera != null) {
                    camera.usbCamera.readPreferences(prefs);
                }

                runOnUiThread(() -> {
                    // A page closed in the meantime is not added.
                    if (mCameraSubfragment != subfragment) return;
                    FragmentTransaction transaction = mNestedFragmentManager.beginTransaction();
                    transaction.add(R.id.settings_frame, subfragment);
                    // Pushed with a back stack entry, so the single popBackStack in
                    // popCameraSubfragment removes exactly this page.
                    transaction.addToBackStack("camera");
                    transaction.commit();
                });
            });
        }
    }

    /**
     * Closes the camera page. Callers check mCameraSubfragment first, which keeps
     * mCameraSubfragmentDevice non-null here, as the queued task dereferences it. The fields are
     * cleared before the back stack is popped, so a pending add whose subfragment no longer
     * matches is skipped.
     */
    private void popCameraSubfragment() {
        // Remove reference that camera preview has to the USB camera. A page closed before it was
        // first shown has no preview yet.
        if (mCameraPreview != null) {
            mCameraPreview.setUSBCamera(null);
        }

        // Clearing this makes the pending add in launchCameraSubfragment skip the page, and routes
        // back navigation to leaving settings.
        mCameraSubfragment = null;
        mCameraSubfragmentLayout = null;
        UVCDevice camera = mCameraSubfragmentDevice;
        // The stream is stopped only if it is running, and the camera is marked initialized, so a
        // later update or page can restart it.
        postOnCameraOperationQueue(() -> {
            if (camera.usbCamera != null && camera.state == UVCDevice.State.stateVideoStarted) {
                camera.usbCamera.stopStreaming();
                camera.state = UVCDevice.State.stateVideoInitialized;
            }
        });

        mCameraSubfragmentDevice = null;
        mNestedFragmentManager.popBackStack();
        // Restores the main title that launchCameraSubfragment replaced with the camera's name and
        // serial number.
        mToolbar.setTitle(R.string.settings_toolbar_title);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the back press was used to close the camera page, and false to let the
        // caller handle it.
        if (mCameraSubfragment != null) {
            popCameraSubfragment();
            return true;
        }
        return false;
    }

    @Override
    public void onOrientationChanged(boolean isPortrait) {
        // mCameraSubfragmentLayout is null whenever no camera page is open, so rotations then
        // change nothing.
        if (mCameraSubfragmentLayout != null)
            mCameraSubfragmentLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    @Override
    public void onFragmentBecameInvisible() {
        super.onFragmentBecameInvisible();
        // Dismiss any soft keyboard we have shown.
        dismissVirtualKeyboard();
    }

    /**
     * Payload of the frame format row. The format list is read once, when the camera page is
     * built. initialized stays with this payload across rebinds, so the one-time save in
     * setupItemView runs once per page.
     */
    private static class CameraFrameFormat {
        UVCDevice camera;
        USBCameraPreferences preferences;
        USBCamera.FrameDataFormat[] frameDataFormats;
        boolean initialized;

        CameraFrameFormat(UVCDevice camera, USBCameraPreferences preferences) {
            this.camera = camera;
            this.preferences = preferences;
            frameDataFormats = camera.usbCamera.getFrameDataFormatList(camera.streamingInterface);
            initialized = false;
        }
    }

    /**
     * Drives three chained spinners: data format, then frame size, then fps. Each choice narrows
     * the next list and is written into the shared preferences object. mOnPreferencesUpdated runs
     * when the written values change.
     */
    private static class CameraFrameFormatHandler extends SettingsListAdapter.CustomItemHandler<CameraFrameFormat> {
        USBCameraPreferences mPreferences;
        Runnable mOnPreferencesUpdated;

        /**
         * One frame size with all fps values reported for it.
         */
        private static class CompactFrameFormat {
            public int width;
            public int height;
            public ArrayList<Integer> fpsList;
        }

        private static class CompactFrameDataFormat {
            public String frameDataFormat;
            public ArrayList<CompactFrameFormat> frameFormats;
        }

        private Spinner mDataFormatSpinner;
        private Spinner mFrameSizeSpinner;
        private Spinner mFPSSpinner;

        private CompactFrameDataFormat mCurrentFrameDataFormatSelection = null;
        private CompactFrameFormat mCurrentFrameFormatSelection = null;
        private ArrayList<CompactFrameDataFormat> mCompactFrameDataFormats;

        public CameraFrameFormatHandler(Runnable onPreferencesUpdated) {
            mOnPreferencesUpdated = onPreferencesUpdated;
        }

        /**
         * The data format is chosen in this order: the one named in preferences, then "MJPEG",
         * then the first entry. Example: preferences say "H264", and the camera offers NV12 and
         * MJPEG but no H264. MJPEG is chosen and written back, and the callback fires.
         */
        private void initialize(CameraFrameFormat cameraFrameFormat) {
            mPreferences = cameraFrameFormat.preferences;
            USBCamera.FrameDataFormat[] frameDataFormats = cameraFrameFormat.frameDataFormats;
            mCurrentFrameDataFormatSelection = null;
            mCurrentFrameFormatSelection = null;

            // Find the frame data format selected in preferences. jpegDataFormatForFallback is
            // used if the one from preferences was not found.
            USBCamera.FrameDataFormat selectedDataFormat = null;
            USBCamera.FrameDataFormat jpegDataFormatForFallback = null;
            for (USBCamera.FrameDataFormat dataFormat : frameDataFormats) {
                if (dataFormat.dataFormat.equals(mPreferences.mFormat))
                    selectedDataFormat = dataFormat;
                else if (dataFormat.dataFormat.equals("MJPEG"))
                    jpegDataFormatForFallback = dataFormat;
            }
            if (selectedDataFormat == null) {
                if (jpegDataFormatForFallback != null)
                    selectedDataFormat = jpegDataFormatForFallback;
                else
                    selectedDataFormat = frameDataFormats[0];
            }

            // We now copy only the data we use to the compact format that does not take as much
            // memory as the original data (because we copy to tuples of <width, height> <list of fps>.
            mCompactFrameDataFormats = new ArrayList<CompactFrameDataFormat>();
            for (USBCamera.FrameDataFormat dataFormat : frameDataFormats) {
                CompactFrameDataFormat compactFrameDataFormat = new CompactFrameDataFormat();
                compactFrameDataFormat.frameDataFormat = dataFormat.dataFormat;
                compactFrameDataFormat.frameFormats = new ArrayList<CompactFrameFormat>();

                CompactFrameFormat compactFrameFormat = null;
                for (USBCamera.FrameFormat frameFormat : dataFormat.frameFormats) {
                    if (compactFrameFormat == null ||
                            frameFormat.getWidth() != compactFrameFormat.width ||
                            frameFormat.getHeight() != compactFrameFormat.height) {
                        compactFrameFormat = new CompactFrameFormat();
                        compactFrameFormat.width = frameFormat.getWidth();
                        compactFrameFormat.height = frameFormat.getHeight();
                        compactFrameFormat.fpsList = new ArrayList<Integer>();
                        compactFrameDataFormat.frameFormats.add(compactFrameFormat);
                    }
                    compactFrameFormat.fpsList.add(frameFormat.getFps());
                }

                // Formats without frames are left out, so spinner positions index
                // mCompactFrameDataFormats directly.
                if (compactFrameDataFormat.frameFormats.size() > 0) {
                    if (selectedDataFormat.dataFormat.equals(compactFrameDataFormat.frameDataFormat))
                        mCurrentFrameDataFormatSelection = compactFrameDataFormat;

                    mCompactFrameDataFormats.add(compactFrameDataFormat);
                }
            }

            // Make sure the preferences match the selection.
            boolean updatePreferences = false;

            if (mPreferences.mFormat == null || !selectedDataFormat.dataFormat.equals(mPreferences.mFormat)) {
                mPreferences.mFormat = selectedDataFormat.dataFormat;
                updatePreferences = true;
            }

            // |= combines both checks, so any correction triggers a single callback.
            updatePreferences |= updateFrameFormatSelection();

            if (updatePreferences)
                mOnPreferencesUpdated.run();
        }

        /**
         * Returns true when it had to change the preferences. Example: preferences ask for
         * 1280x720 at 60 and that size offers only [30], so fps becomes 30 and the result is true.
         * A size that is missing selects the first size and its first fps.
         */
        private boolean updateFrameFormatSelection() {
            // Find the frame size defined in preferences. If that size was not found then select
            // the first size and create preference for it.
            for (CompactFrameFormat compactFrameFormat : mCurrentFrameDataFormatSelection.frameFormats) {
                if (mPreferences.mFrameWidth == compactFrameFormat.width &&
                        mPreferences.mFrameHeight == compactFrameFormat.height) {
                    mCurrentFrameFormatSelection = compactFrameFormat;

                    if (compactFrameFormat.fpsList.indexOf(mPreferences.mFps) < 0) {
                        mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
                        return true;
                    }

                    return false;
                }
            }

            // The frame size defined in preferences was not found so set to the first size.
            mCurrentFrameFormatSelection = mCurrentFrameDataFormatSelection.frameFormats.get(0);
            mPreferences.mFrameWidth = mCurrentFrameFormatSelection.width;
            mPreferences.mFrameHeight = mCurrentFrameFormatSelection.height;
            mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);

            return true;
         }

        /**
         * Rebuilds the size list for the current data format and selects the current size by its
         * index in that list.
         */
        private void updateSizeSpinner(View view) {
            List<String> sizeStringList = new ArrayList<String>();
            for (CompactFrameFormat compactFrameFormat : mCurrentFrameDataFormatSelection.frameFormats) {
                String item = view.getContext().getString(R.string.settings_resolution, compactFrameFormat.width, compactFrameFormat.height);
                sizeStringList.add(item);
            }

            ArrayAdapter<String> frameSizeAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, sizeStringList);
            frameSizeAdapter.setDropDownViewResource(R.layout.settings_spinner_item);

            mFrameSizeSpinner.setAdapter(frameSizeAdapter);
            mFrameSizeSpinner.setSelection(mCurrentFrameDataFormatSelection.frameFormats.indexOf(mCurrentFrameFormatSelection));
        }

        /**
         * Rebuilds the fps list for the current size. An fps that the size does not offer is
         * replaced in the preferences by the first one listed.
         */
        private void updateFpsSpinner(View view) {
            List<String> fpsStringList = new ArrayList<String>();
            int preferredFpsPosition = -1;
            for (int i = 0; i < mCurrentFrameFormatSelection.fpsList.size(); ++i) {
                int fps = mCurrentFrameFormatSelection.fpsList.get(i);
                String item = view.getContext().getString(R.string.settings_fps, fps);
                fpsStringList.add(item);
                if (fps == mPreferences.mFps)
                    preferredFpsPosition = i;
            }
            if (preferredFpsPosition < 0) {
                mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(0);
                preferredFpsPosition = 0;
            }

            ArrayAdapter<String> fpsAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, fpsStringList);
            mFPSSpinner.setAdapter(fpsAdapter);
            mFPSSpinner.setSelection(preferredFpsPosition);
        }

        @Override
        public void setupItemView(View view, CameraFrameFormat cameraFrameFormat) {

            // Every bind recomputes the selections from the snapshot and the current preferences,
            // so a recycled row reflects values changed since the last bind.
            initialize(cameraFrameFormat);

            mDataFormatSpinner = view.findViewById(R.id.settings_camera_data_format_spinner);
            mFrameSizeSpinner = view.findViewById(R.id.settings_camera_resolution_spinner);
            mFPSSpinner = view.findViewById(R.id.settings_camera_fps_spinner);

            List<String> dataFormatStringList = new ArrayList<String>();
            for (CompactFrameDataFormat compactFrameDataFormat : mCompactFrameDataFormats)
                dataFormatStringList.add(compactFrameDataFormat.frameDataFormat);

            ArrayAdapter<String> dataFormatAdapter = new ArrayAdapter<>(view.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, dataFormatStringList);
            dataFormatAdapter.setDropDownViewResource(R.layout.settings_spinner_item);
            mDataFormatSpinner.setAdapter(dataFormatAdapter);
            mDataFormatSpinner.setSelection(dataFormatStringList.indexOf(mCurrentFrameDataFormatSelection.frameDataFormat));

            updateSizeSpinner(view);
            updateFpsSpinner(view);

            // Listeners are attached after the initial selections are set. Reselecting the same
            // format is ignored.
            mDataFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mCompactFrameDataFormats because the spinner list was
                    // built from it in the same order.
                    CompactFrameDataFormat compactFrameDataFormat = mCompactFrameDataFormats.get(position);
                    if (compactFrameDataFormat != mCurrentFrameDataFormatSelection) {
                        mCurrentFrameDataFormatSelection = compactFrameDataFormat;
                        mPreferences.mFormat = mCurrentFrameDataFormatSelection.frameDataFormat;
                        // The current size is kept if the new format offers it; otherwise the
                        // first size and its first fps are taken.
                        updateFrameFormatSelection();

                        // Here view is the selected spinner item, not the row, and only its
                        // Context is used.
                        updateSizeSpinner(view);
                        updateFpsSpinner(view);

                        mOnPreferencesUpdated.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mFrameSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Values are compared before and after, so the callback runs only when
                    // something changed, including an fps reset done by updateFpsSpinner.
                    int prevWidth = mPreferences.mFrameWidth;
                    int prevHeight = mPreferences.mFrameHeight;
                    int prevFps = mPreferences.mFps;

                    mCurrentFrameFormatSelection = mCurrentFrameDataFormatSelection.frameFormats.get(position);

                    mPreferences.mFrameWidth = mCurrentFrameFormatSelection.width;
                    mPreferences.mFrameHeight = mCurrentFrameFormatSelection.height;

                    updateFpsSpinner(view);

                    if (mPreferences.mFrameWidth != prevWidth || mPreferences.mFrameHeight != prevHeight || mPreferences.mFps != prevFps)
                        mOnPreferencesUpdated.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mFPSSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int prevFps = mPreferences.mFps;
                    // The position indexes the fps list of the current size, the same list that
                    // filled the spinner.
                    mPreferences.mFps = mCurrentFrameFormatSelection.fpsList.get(position);
                    if (mPreferences.mFps != prevFps)
                        mOnPreferencesUpdated.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // On the first bind for this page the callback runs even when nothing changed, so
            // settled preferences are always pushed once.
            if (!cameraFrameFormat.initialized) {
                cameraFrameFormat.initialized = true;

                mOnPreferencesUpdated.run();
            }
        }
    }

    /**
     * Spinner position p maps to Pane.values()[p], and the initial selection uses the pane's
     * ordinal. The three names therefore line up with the first three Pane constants.
     */
    private static class VideoPaneHandler extends SettingsListAdapter.CustomItemHandler<UVCDevice> {
        USBCameraPreferences mPreferences;
        Runnable mOnPreferencesUpdated;

        public VideoPaneHandler(USBCameraPreferences preferences, Runnable onPreferencesUpdated) {
            mPreferences = preferences;
            mOnPreferencesUpdated = onPreferencesUpdated;
        }

        @Override
        public void setupItemView(View view, UVCDevice camera) {
            Spinner paneSpinner = view.findViewById(R.id.settings_camera_pane_spinner);

            String[] names = new String[] {
                    view.getContext().getString(R.string.settings_pane_auto),
                    view.getContext().getString(R.string.settings_pane_first),
                    view.getContext().getString(R.string.settings_pane_second),
            };
            ArrayAdapter<String> paneSpinnerAdapter = new ArrayAdapter<>(view.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, names);
            paneSpinner.setAdapter(paneSpinnerAdapter);
            paneSpinner.setSelection(mPreferences.mPane.ordinal());

            paneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    USBCameraPreferences.Pane prevPane = mPreferences.mPane;
                    mPreferences.mPane = USBCameraPreferences.Pane.values()[position];
                    if (mPreferences.mPane != prevPane) {
                        mOnPreferencesUpdated.run();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private static class ControlHandler extends SettingsListAdapter.CustomItemHandler<USBCamera.VideoControl> {
        USBCameraPreferences mPreferences;
        Runnable mOnPreferencesUpdated;

        public ControlHandler(USBCameraPreferences preferences, Runnable onPreferencesUpdated) {
            mPreferences = preferences;
            mOnPreferencesUpdated = onPreferencesUpdated;
        }

        /**
         * getCurrent returning Long.MAX_VALUE means auto mode: the box is ticked and the bar is
         * locked on the default. Progress counts steps of getRes from the minimum. Example: min 0,
         * res 10, value 120 gives progress 12.
         */
        private void updateValue(USBCamera.VideoControl control, CheckBox auto, SeekBar seekBar) {
            long value = control.getCurrent();
            if (value == Long.MAX_VALUE) {
                auto.setChecked(true);
                seekBar.setEnabled(false);
                seekBar.setProgress((int)((control.getDefault() - control.getMinValue()) / control.getRes()));
            } else {
                auto.setChecked(false);
                seekBar.setEnabled(true);
                seekBar.setProgress((int)((value - control.getMinValue()) / control.getRes()));
            }
        }

        @Override
        public void setupItemView(View view, USBCamera.VideoControl control) {

            TextView label = view.findViewById(R.id.settings_camera_value_editor_title);
            label.setText(control.getTextDescription(view.getContext()));

            CheckBox auto = view.findViewById(R.id.settings_camera_value_editor_auto);
            SeekBar seekBar = view.findViewById(R.id.settings_camera_value_editor_seekbar);
            // The step count is (max - min) / res. Example: min -64, max 64, res 1 gives 128.
            seekBar.setMax((int)((control.getMaxValue() - control.getMinValue()) / control.getRes()));

            updateValue(control, auto, seekBar);

            auto.setOnCheckedChangeListener((v, checked)-> postOnCameraOperationQueue(() -> {
                // Acts only when the box and the control's auto state disagree. When updateValue
                // calls setChecked, the states already agree, so the listener does not loop.
                if (!checked == (control.getCurrent() == Long.MAX_VALUE)) {
                    control.setAutoMode(checked);
                    control.saveToPreferences(mPreferences);

                    runOnUiThread(() -> {
                        updateValue(control, auto, seekBar);
                        mOnPreferencesUpdated.run();
                    });
                }
            }));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Ignores progress set from code, for example by updateValue, so only user
                    // drags write to the camera.
                    if (!fromUser)
                        return;

                    postOnCameraOperationQueue(() -> {
                        // Inverse of the progress mapping. Example: min -64, res 1, progress 70
                        // gives 6.
                        control.setCurrent(control.getMinValue() + progress * control.getRes());
                        control.saveToPreferences(mPreferences);

                        runOnUiThread(() -> {
                            mOnPreferencesUpdated.run();
                        });
                    });
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Shared by all camera rows. Each bind rewrites both text views, so recycled rows show the
     * right camera. A click opens the camera page.
     */
    SettingsListAdapter.CustomItemHandler<UVCDevice> mCameraItemHandler = new SettingsListAdapter.CustomItemHandler<UVCDevice>() {

        @Override
        public void setupItemView(View view, UVCDevice camera) {
            String vidpid = getContext().getString(R.string.settings_camera_vidpid, camera.vid, camera.pid);
            String name = getCameraHumanReadableName(getContext(), camera);
            // The subtitle combines the vid/pid string with the serial number, or the "not
            // available" text when the serial is null or empty.
            String subtitle = getContext().getString(R.string.settings_camera_subtitle, vidpid, ((camera.serialNumber != null && !camera.serialNumber.isEmpty()) ? camera.serialNumber : getContext().getString(R.string.settings_camera_na)));

            TextView txtName = view.findViewById(R.id.settings_main_list_item_camera_name);
            txtName.setText(name);

            TextView txtSubtitle = view.findViewById(R.id.settings_main_list_item_camera_subtitle);
            txtSubtitle.setText(subtitle);
        }

        @Override
        public void onClicked(UVCDevice camera) {
            launchCameraSubfragment(camera);
        }
    };

    /**
     * The Context is captured on bind, so onClicked relies on the row having been drawn first. A
     * click launches an explicit activity in the com.android.settings package, using the class
     * named after the ':'.
     */
    private static class SystemSettingsItemHandler extends SettingsListAdapter.CustomItemHandler<String> {
        private Context context;

        @Override
        public void setupItemView(View view, String item) {
            context = view.getContext();
            ((TextView)view.findViewById(R.id.settings_system_text_view)).setText(item.split(":")[0]);
        }

        @Override
        public void onClicked(String item) {
            Intent intent= new Intent(Intent.ACTION_MAIN,null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName("com.android.settings", item.split(":")[1]));
            context.startActivity(intent);
        }
    }

    /**
     * State shared by the cloud sync row across rebinds. The counter numbers sign-in attempts, and
     * only the latest attempt's callbacks update the row.
     */
    CloudSync.Provider mCurrentProvider = null;
    CloudSync.ProviderType mCurrentProviderType = null;
    int mAuthCallbackCounter = 0;

    /**
     * The spinner holds the three levels after none. Position p maps to KioskLevel.values()[p +
     * 1], and the initial selection is ordinal - 1. Level none shows a text in place of the
     * spinner.
     */
    SettingsListAdapter.CustomItemHandler<Object> mKioskModeLevelHandler= new SettingsListAdapter.CustomItemHandler<Object>() {
        @Override
        public void setupItemView(View view, Object item) {
            String[] names = new String[] { getString(R.string.kiosk_mode_level_device_admin), getString(R.string.kiosk_mode_level_lock_task), getString(R.string.kiosk_mode_level_autostart) };

            Spinner kioskModeSpinner = view.findViewById(R.id.settings_kiosk_mode_spinner);
            ArrayAdapter<String> kioskModeSpinnerAdapter = new ArrayAdapter<>(view.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, names);
            kioskModeSpinner.setAdapter(kioskModeSpinnerAdapter);

            TextView kioskModeNoneText = view.findViewById(R.id.settings_kiosk_mode_none_text);

            KioskMode.KioskLevel kioskLevel = mKioskMode.getKioskLevel();
            if (kioskLevel == KioskMode.KioskLevel.none) {
                kioskModeSpinner.setVisibility(View.GONE);
                kioskModeNoneText.setVisibility(View.VISIBLE);
            } else {
                kioskModeSpinner.setVisibility(View.VISIBLE);
                kioskModeNoneText.setVisibility(View.GONE);

                kioskModeSpinner.setSelection(kioskLevel.ordinal()-1);
                kioskModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        KioskMode.KioskLevel old_level = mKioskMode.getKioskLevel();
                        KioskMode.KioskLevel new_level = KioskMode.KioskLevel.values()[position+1];
                        if (new_level == old_level)
                            return;
                        // If the level cannot be set, the spinner is moved back to the old level.
                        // That reselection matches the stored level and returns early.
                        if (mKioskMode.setKioskLevel(new_level)) {
                            mKioskMode.saveKioskLevelToPreferences();
                            mKioskMode.setActivityLock(mMainActivity);
                        } else {
                            kioskModeSpinner.setSelection(old_level.ordinal()-1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
    };

    SettingsListAdapter.CustomItemHandler<Object> mHospitalNameHandler= new SettingsListAdapter.CustomItemHandler<Object>() {
        @Override
        public void setupItemView(View view, Object item) {
            EditText editText = view.findViewById(R.id.settings_hospital_name);
            EditText secondaryEditText = view.findViewById(R.id.settings_hospital_unit_name);

            // The texts are refilled from the stored settings on every bind, so a recycled row
            // shows the current values.
            editText.setText(GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, ""));
            secondaryEditText.setText(GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, ""));

            // The tag marks views that already have watchers, so a reused view does not collect a
            // second pair that would save each edit twice.
            Object tag = view.getTag(R.id.settings_hospital_name);
            if (tag != null)
                return;

            editText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Every keystroke is saved at once; there is no save button.
                    GlobalSettings.putString(getContext(), GlobalSettings.Name.Hospital, s.toString());
                }
            });

            secondaryEditText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    GlobalSettings.putString(getContext(), GlobalSettings.Name.HospitalUnit, s.toString());
                }
            });

            view.setTag(R.id.settings_hospital_name, new Object());
        }
    };


    SettingsListAdapter.CustomItemHandler<Object> mCloudSyncHandler= new SettingsListAdapter.CustomItemHandler<Object>() {

        // null means no provider, so everything is hidden. asyncOperationStarted shows a disabled
        // sign-in with progress, and success offers sign-out. Any other error offers sign-in with
        // the tooltip visible.
        final void updateControls(View curView, CloudSync.CloudSyncError error) {

            Button signButton = curView.findViewById(R.id.settings_sync_sign_in_out);
            ProgressBar progressBar = curView.findViewById(R.id.settings_sync_sign_in_progress);
            TextView tooltip = curView.findViewById(R.id.settings_sync_sign_in_tooltip);

            if (error == null) {
                signButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                tooltip.setVisibility(View.GONE);
                return;
            }

            switch (error) {
                case asyncOperationStarted:
                    signButton.setVisibility(View.VISIBLE);
                    signButton.setEnabled(false);
                    signButton.setText(R.string.settings_cloud_sync_sign_in);
                    progressBar.setVisibility(View.VISIBLE);
                    tooltip.setVisibility(View.GONE);
                    break;

                case success:
                    signButton.setVisibility(View.VISIBLE);
                    signButton.setEnabled(true);
                    signButton.setText(R.string.settings_cloud_sync_sign_out);
                    progressBar.setVisibility(View.GONE);
                    tooltip.setVisibility(View.GONE);
                    break;

                default:
                    signButton.setVisibility(View.VISIBLE);
                    signButton.setEnabled(true);
                    signButton.setText(R.string.settings_cloud_sync_sign_in);
                    progressBar.setVisibility(View.GONE);
                    tooltip.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void setupItemView(View view, Object item) {
            String[] descriptions = CloudSync.getProviderDescriptions(getContext());
            ArrayList<String> names = new ArrayList<String>();
            // Position 0 is "none"; position p > 0 maps to ProviderType.values()[p - 1]. This
            // requires the descriptions to follow the ProviderType order.
            names.add(getString(R.string.settings_cloud_sync_none));
            names.addAll(Arrays.asList(descriptions));

            Spinner spinner = view.findViewById(R.id.settings_sync_provider);
            Button signButton = view.findViewById(R.id.settings_sync_sign_in_out);

            ArrayAdapter<String> syncProviderSpinnerAdapter = new ArrayAdapter<>(view.getContext(), R.layout.settings_spinner_item, R.id.settings_spinner_text, names);
            spinner.setAdapter(syncProviderSpinnerAdapter);

            // The provider is created only when none exists yet, and is kept across rebinds. If
            // creation returns null, the type falls back to none.
            mCurrentProviderType = GlobalSettings.getEnum(getContext(), GlobalSettings.Name.SyncProvider, CloudSync.ProviderType.class, null);
            if (mCurrentProvider == null && mCurrentProviderType != null) {
                mCurrentProvider = CloudSync.createProviderInstance(getContext(), mCurrentProviderType);
                if (mCurrentProvider == null) {
                    mCurrentProviderType = null;
                }
            }

            spinner.setSelection((mCurrentProviderType == null) ? 0 : mCurrentProviderType.ordinal()+1);

            updateControls(view, (mCurrentProvider != null) ? mCurrentProvider.checkSavedCredentials() : null);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View clickedView, int position, long id) {
                    mCurrentProviderType = (position == 0) ? null : CloudSync.ProviderType.values()[position-1];

                    // Returns early when the chosen type matches the live provider, including the
                    // call caused by setSelection above. This avoids replacing a signed-in
                    // provider.
                    if (mCurrentProviderType == (mCurrentProvider != null ? mCurrentProvider.getType() : null))
                        return;

                    mCurrentProvider = CloudSync.createProviderInstance(getContext(), mCurrentProviderType);
                    // The choice is saved before the controls refresh, and choosing "none" stores
                    // null.
                    GlobalSettings.putEnum(getContext(), GlobalSettings.Name.SyncProvider, mCurrentProviderType, null);

                    if (mCurrentProvider != null)
                        updateControls(view, mCurrentProvider.checkSavedCredentials());
                    else
                        updateControls(view, null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            signButton.setOnClickListener((button) -> {
                if (mCurrentProvider == null)
                    return;

                CloudSync.CloudSyncError error = mCurrentProvider.checkSavedCredentials();
                // Signed in leads to sign-out, and authorization required starts sign-in. Any
                // other credential state leaves the button with no effect.
                switch (error) {
                    case success:
                        // We are signed-in. Sign out.
                        mCurrentProvider.signOut();

                        // After signing out the user has to authorize again.
                        updateControls(view, CloudSync.CloudSyncError.userAuthorizationRequired);

                        break;

                    case userAuthorizationRequired:
                        // Sign-in (replace authorization).
                        int currentAuthCallbackId = ++mAuthCallbackCounter;
                        CloudSync.AuthCallback callback = new CloudSync.AuthCallback() {
                            @Override
                            public void startOAuth2(String url, String redirectUrl) {
                                OAuth2Fragment fragment = new OAuth2Fragment();
                                fragment.setAuthParameters(getString(R.string.settings_cloud_sync_sign_in_fragment_title, mCurrentProvider.getProviderName()), url, redirectUrl,
                                        new OAuth2Fragment.ResultCallback() {
                                            @Override
                                            public void userCancelled() {
                                                // The page was left without a redirect: end the
                                                // sign-in with the error dialog.
                                                onAuthError(CloudSync.CloudSyncError.userCancelled);
                                            }

                                            @Override
                                            public void redirected(String redirectUrl) {
                                                // The fragment closes itself. The provider takes the
                                                // code (or the error) from the redirect, and
                                                // onAuthSuccess or onAuthError follows later.
                                                mCurrentProvider.onAuthRedirect(redirectUrl);
                                            }
                                        });
                                pushFragment(fragment);
                            }

                            @Override
                            public void onAuthSuccess() {
                                runOnUiThread(() -> {
                                    // The result is applied only if no newer sign-in attempt has
                                    // started, so stale results cannot overwrite the button.
                                    if (currentAuthCallbackId != mAuthCallbackCounter)
                                        return;

                                    updateControls(view, CloudSync.CloudSyncError.success);
                                });
                            }

                            @Override
                            public void onAuthError(CloudSync.CloudSyncError error) {
                                runOnUiThread(() -> {
                                    if (currentAuthCallbackId != mAuthCallbackCounter)
                                        return;

                                    // After a failed attempt the button offers sign-in again, and
                                    // a dialog reports the failure.
                                    updateControls(view, CloudSync.CloudSyncError.userAuthorizationRequired);

                                    new AlertDialog.Builder(getContext())
                                    .setMessage(R.string.settings_cloud_sync_error)
                                    .setPositiveButton(R.string.general_ok, (dialog, which)-> dialog.cancel())
                                    .show();
                                });
                            }
                        };
                        mCurrentProvider.signIn(callback);
                        break;
                }
            });
        }
    };

    /**
     * Plain nested page. The parent and layout id are passed through initializeSubfragment rather
     * than fragment arguments. A page with no parent reference inflates its layout but is not
     * filled.
     */
    public static class SettingsSubfragment extends Fragment {
        private SettingsFragment mParentFragment;
        private int mLayoutId;

        public void initializeSubfragment(SettingsFragment parentFragment, int layoutId) {
            mParentFragment = parentFragment;
            mLayoutId = layoutId;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(mLayoutId, container, false);
            if (mParentFragment != null) {
                // We have to perform a bit of ping-pong here. Don't be confused about names.
                // - mParentFragment - is SettingsFragment (main settings fragment).
                // - mLayoutId - is the layout ID with the sub-fragment that is nested
                //   within the mainParent fragment.
                //
                // Let SettingsFragment (main settings fragment) customize the newly inflated
                // sub-fragment view.
                mParentFragment.onSubfragmentCreateView(mLayoutId, view);
            }
            return view;
        }
    }
}
