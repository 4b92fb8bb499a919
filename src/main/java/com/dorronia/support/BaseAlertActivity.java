/*
 * Base activity with helpers for its subclasses: dialogs, permission and Play services checks,
 * toolbar styling, reading a config file and screen analytics. showAlertDialog records the dialog
 * it shows in dialogShowing and currentDialogTag, so a new dialog replaces the previous one and
 * the shared button handlers can dismiss it by tag. The resumed flag, kept by onResume and
 * onPause, stops dialog fragments being shown while the activity is paused. Dialog setup goes
 * through static setters on MessageDialogFragment, so that state is shared across every call.
 */
package com.dorronia.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorronia.pro.R;
import com.google.android.gms.common.ConnectionResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class BaseAlertActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Whether the sign-in's location request gave a fix, so that the device init sends the
     * location.
     */
    protected boolean hasLocationFix;
    /**
     * True between onResume and onPause; showAlertDialog does nothing while it is false.
     */
    protected boolean resumed;
    /**
     * Set when showAlertDialog shows a fragment; cleared only when dismissDialogByTag finds a
     * fragment to dismiss.
     */
    protected boolean dialogShowing = false;
    /**
     * Tag of the last dialog shown, which the button handlers use to find it; it goes back to this
     * default after a dismissal.
     */
    protected String currentDialogTag = "AlertDialogFragment";

    protected double lastLatitude = 0.0;
    protected double lastLongitude = 0.0;

    /**
     * Looks up the platform dimension by name; getIdentifier gives 0 when none exists, and the
     * method then returns 0 instead of a pixel size.
     */
    public int getStatusBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public String getStringById(int resId, Resources res) {
        return res.getString(resId);
    }

    /**
     * Reads the private file wus_config and joins its lines with no separator, because readLine
     * strips line endings: lines "a" and "b" give "ab". A missing file or a read error is logged,
     * and the result is then an empty string.
     */
    protected String readConfig(Context ctx) {
        String content = "";
        InputStream is = null;
        try {
            is = ctx.openFileInput("wus_config");
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                content = sb.toString();
            }
        } catch (FileNotFoundException e) {
            LogUtils.logException(e);
        } catch (IOException e) {
            LogUtils.logException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.logException(e);
                }
            }
        }
        return content;
    }

    /**
     * The view itself, then each view below it once, depth first. A view that is not a ViewGroup
     * yields a one-element list containing itself.
     */
    public ArrayList<View> getAllViews(View view) {
        ArrayList<View> list;
        if (!(view instanceof ViewGroup)) {
            list = new ArrayList<>();
            list.add(view);
        } else {
            list = new ArrayList<>();
            list.add(view);
            ViewGroup vGroup = (ViewGroup) view;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                View child = vGroup.getChildAt(i);
                // Each child's whole subtree is appended before the next sibling, so a group G
                // holding A (which holds A1) and B yields G, A, A1, B.
                list.addAll(getAllViews(child));
            }
        }

        return list;
    }

    /**
     * Takes effect only on Lollipop and later. It makes the status bar translucent, raises baseId
     * by 4 dp and pads cordId at the top by the status bar height so its content clears the bar.
     * It also gives each of viewIds the theme's borderless selectable background. Every id must
     * name a view in the current layout.
     */
    public void setupToolbarStyle(int baseId, int cordId, int[] viewIds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 4 dp in pixels; at density 2.0 this is 8 px.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

            findViewById(baseId).setElevation(pixels);

            findViewById(cordId).setPadding(0, this.getStatusBarHeight(), 0 ,0);

            // Resolves the theme attribute to a resource id, or 0 if it is unset, and recycles the
            // TypedArray once the value has been read.
            TypedArray typedArray= this.obtainStyledAttributes(new int[] {R.attr.selectableItemBackgroundBorderless});
            int resourceId = typedArray.getResourceId(0, 0);
            typedArray.recycle();

            for (int viewId : viewIds) {
                findViewById(viewId).setBackgroundResource(resourceId);
            }
        }
    }

    /**
     * dialogMode selects the factory: 0 shows a message with OK, 1 a positive button only, 2 two
     * buttons, 3 a loader, and 4 and 5 an edit text. requestCode becomes the dialog's request code. Nothing
     * happens when the activity is not resumed or a fragment with tagToShow already exists. Any
     * other dialog still showing is dismissed first.
     */
    public void showAlertDialog(String tagToShow, int requestCode, int dialogMode, String message,
                                 String posButton, String negButton) {
        MessageDialogFragment alertDialogFragment = null;
        if (resumed) {
            try {
                // A fragment already under tagToShow means this dialog is up, so the call is
                // ignored and no duplicate is stacked.
                if (getSupportFragmentManager().findFragmentByTag(tagToShow) == null) {
                    // Only one dialog is tracked, so the previous one is dismissed by its stored
                    // tag. Its dismiss also resets MessageDialogFragment's static state before the
                    // new setup is written.
                    if (this.dialogShowing) {
                        this.dismissDialogByTag(currentDialogTag);
                    }
                    this.dialogShowing = true;
                    this.currentDialogTag = tagToShow;
                    // Mode and request code are static fields that MessageDialogFragment reads
                    // when it builds the dialog, so they apply to whichever dialog is shown next.
                    MessageDialogFragment.setMode(dialogMode);
                    switch (dialogMode) {
                        case 0:
                            alertDialogFragment =
                                    MessageDialogFragment.createMessage(message);
                            break;
                        case 1:
                            alertDialogFragment =
                                    MessageDialogFragment.createTwoButtons(message, posButton, null);
                            break;
                        case 2:
                            alertDialogFragment =
                                    MessageDialogFragment.createTwoButtons(message, posButton, negButton);
                            break;
                        case 3:
                            alertDialogFragment =
                                    MessageDialogFragment.createLoader(message, posButton);
                            break;
                        case 4:
                            alertDialogFragment =
                                    MessageDialogFragment.createEditText(false, message, posButton, negButton);
                            break;
                        case 5:
                            alertDialogFragment =
                                    MessageDialogFragment.createEditText(false, message, posButton, negButton);
                            break;
                    }

                    MessageDialogFragment.setRequestCode(requestCode);
                    // Back presses and outside taps do not close it; it closes only through a
                    // dismissal in code.
                    alertDialogFragment.setCancelable(false);
                    alertDialogFragment.show(getSupportFragmentManager(), tagToShow);
                }
            } catch (IllegalStateException e) {
                LogUtils.logException(e);
            }
        }
    }

    /**
     * Builds a non-cancelable plain AlertDialog with allow and deny buttons. Each button dismisses
     * the dialog first and then runs its runnable when that runnable is not null. The dialog does
     * not check resumed and is not recorded in dialogShowing.
     */
    public void showPermissionDialog(String message,
                                     final Runnable allowClickRunnable,
                                     final Runnable disallowClickRunnable ) {
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.alert_dialog_with_two_buttons, null);

        TextView textMsg = alertLayout.findViewById(R.id.alert_dialog_message2);
        textMsg.setText(message);

        final Resources res = getResources();
        Button negativeBtn = alertLayout.findViewById(R.id.negative_button2);
        negativeBtn.setText(res.getString(R.string.deny_button_text));

        Button positiveBtn = alertLayout.findViewById(R.id.positive_button2);
        positiveBtn.setText(res.getString(R.string.allow_button_text));

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The dialog is created before the listeners are attached so that each listener can
        // capture this final reference.
        final AlertDialog dialog;
        dialog = alertBuilder.setCancelable(false).setView(alertLayout).create();
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (allowClickRunnable != null) {
                    allowClickRunnable.run();
                }
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (disallowClickRunnable != null) {
                    disallowClickRunnable.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests the whole
     * array, not only the missing permissions, and returns false; the answer arrives later under
     * permissionCode. An empty array returns true with no request.
     */
    public boolean checkAndRequestPermissions(String[] permissions, int permissionCode) {
        int numPermissions = permissions.length;
        int numPermissionsGranted = 0;
        for (String permission :
                permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                numPermissionsGranted++;
            }
        }
        if (numPermissionsGranted == numPermissions) {
            return true;
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, permissionCode);
            return false;
        }
    }

    /**
     * Returns true only on SUCCESS. When needCheck is set, a failure also shows a dialog: the
     * library's own error dialog, with request code 9000, for errors the user can resolve, or
     * otherwise a one-button notice that OK simply closes.
     */
    public boolean checkPlayServices(boolean needCheck) {
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (needCheck) {
                if (googleApiAvailability.isUserResolvableError(status)) {
                    googleApiAvailability.getErrorDialog(this, status, 9000).show();
                } else {
                    AlertDialog.Builder build;
                    AlertDialog alert;
                    TextView textMsg;
                    Button btn;
                    View alertLayout;
                    LayoutInflater inflater = LayoutInflater.from(this);
                    Resources res = this.getResources();

                    alertLayout = inflater.inflate(R.layout.alert_dialog_with_one_button, null);
                    textMsg = alertLayout.findViewById(R.id.alert_dialog_message1);
                    textMsg.setText(res.getString(R.string.PLAY_SERVICES_NOT_SUPPORTED));

                    btn = alertLayout.findViewById(R.id.positive_button1);
                    btn.setText(res.getString(R.string.ok_button_text));

                    build = new AlertDialog.Builder(this);
                    build.setView(alertLayout);
                    build.setCancelable(false);
                    alert = build.create();

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.dismiss();
                        }
                    });

                    alert.show();
                }
            }
            return false;
        }
        return true;
    }

    public boolean fileExists(String fileName) {
        File file = getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * When no fragment has the tag, nothing changes, and dialogShowing and currentDialogTag keep
     * their values. The cast requires that the fragment under tag is a MessageDialogFragment.
     */
    protected void dismissDialogByTag(String tag) {
        MessageDialogFragment prevDialog =
                (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (prevDialog != null) {
            prevDialog.dismiss();
            this.dialogShowing = false;
            this.currentDialogTag = "AlertDialogFragment";
        }
    }

    /**
     * Sets the screen name on the application's shared tracker and sends a screen view. The
     * application must be a DorroNiaApp.
     */
    public void sendScreenAnalytics(String screenName) {
        DorroNiaApp application = (DorroNiaApp) getApplication();
        com.google.android.gms.analytics.Tracker tracker = application.getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Both handlers take a View, the signature that layout onClick attributes require, and both
     * dismiss whichever dialog currentDialogTag names.
     */
    public void onClickNegativeButton(View view) {
        dismissDialogByTag(currentDialogTag);
    }

    public void onClickPositiveButton(View view) {
        dismissDialogByTag(currentDialogTag);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so no dialog starts once pausing has begun.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so dialogs are allowed only once resuming has finished.
        resumed = true;
    }
}
