/*
 * Action-bar provider whose view is an ImageView showing the active audio route's icon. Tapping it
 * fetches the available routes from AudioRouteManager and shows them in a single-choice dialog
 * with the active one checked. Choosing an entry applies that route through updateAudioRoute. The
 * list fetched in buildDialog is kept in mAvailableAudioRoutes so the dialog click can map its
 * index back to a route, then it is cleared. With no route manager, no icon is set and no dialog
 * opens.
 */
package com.cisco.jabber.guest.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.cisco.jabber.guest.sdk.util.Log;

import java.util.List;

class AudioOutputActionProvider extends ActionProvider implements DialogInterface.OnClickListener, View.OnClickListener {
    private final Context mContext;
    private ImageView mActionView = null;
    private AudioRouteManager mRouteMgr = null;
    private List<AudioRouteManager.AudioRoute> mAvailableAudioRoutes = null;

    public AudioOutputActionProvider(final Context context) {
        super(context);
        mContext = context;
        // Fetched once here; may be null, which every later use checks.
        mRouteMgr = JabberGuestCall.getAudioRouteManager();
    }

    @Deprecated
    public View onCreateActionView() {
        return null;
    }

    @Override
    public View onCreateActionView(MenuItem forItem) {
        mActionView = new ImageView(mContext);
        if (null != mRouteMgr) {
            final JabberGuestCall.AudioRouteType audioRouteType = mRouteMgr.getActiveAudioRouteType();
            this.updateAudioIcon(audioRouteType);
        }
        mActionView.setOnClickListener(this);
        return mActionView;
    }

    /**
     * Dismisses at once, so picking an entry both applies it and closes the dialog. An index
     * outside the list is caught and logged. The list is then cleared so the next tap fetches a
     * fresh one.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (null != mAvailableAudioRoutes && mAvailableAudioRoutes.size() > 0) {
            try {
                final AudioRouteManager.AudioRoute audioRoute = mAvailableAudioRoutes.get(which);

                Log.d(JabberGuestCall.TAG, "Audio route selected: " + audioRoute.getName());
                if (null != mRouteMgr && null != audioRoute.getAudioRouteType()) {
                    mRouteMgr.updateAudioRoute(audioRoute.getAudioRouteType());
                }
            } catch (IndexOutOfBoundsException e) {
                Log.d(JabberGuestCall.TAG, "Audio route not set. Index out of bounds: " + which);
            }
        } else {
            Log.e(JabberGuestCall.TAG, "List of available audio routes is null or empty.");
        }
        mAvailableAudioRoutes = null;
    }

    public void onClick(final View view) {
        final AlertDialog.Builder dialogBuilder = this.buildDialog();
        if (null != dialogBuilder) {
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Does nothing for a null type or before onCreateActionView has created the view.
     */
    void updateAudioIcon(JabberGuestCall.AudioRouteType audioRouteType) {
        if (null != audioRouteType && null != mActionView) {
            final Drawable drawable = mContext.getResources().getDrawable(audioRouteType.drawable);
            mActionView.setImageDrawable(drawable);
        }
    }

    private AlertDialog.Builder buildDialog() {
        if (null == mRouteMgr) {
            return null;
        }
        mAvailableAudioRoutes = mRouteMgr.getAvailableAudioRoutes();

        if (mAvailableAudioRoutes == null || mAvailableAudioRoutes.isEmpty())
            return null;

        // An activeIndex of -1 leaves no entry checked; if several routes report active, the last
        // one is checked.
        int index = 0;
        int activeIndex = -1;
        String[] audioRouteNames = new String[mAvailableAudioRoutes.size()];

        for (AudioRouteManager.AudioRoute route : mAvailableAudioRoutes) {
            audioRouteNames[index] = route.getName();
            if (route.isActiveRoute()) {
                activeIndex = index;
            }

            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Cancel only dismisses, so the stored list stays until the next buildDialog replaces it.
        builder.setSingleChoiceItems(audioRouteNames, activeIndex, this)
                .setNegativeButton(android.R.string.cancel, null /*on cancel, just dismiss*/)
                .setTitle(R.string.jgsdk_available_audio_ouputs);
        return builder;
    }
}
