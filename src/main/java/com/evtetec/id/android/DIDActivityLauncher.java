package com.evtetec.id.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.evtetec.id.android.webviewinteraction.DIDLightBoxInteractionStatus;

public class DIDActivityLauncher {
    private static final String TAG = DIDActivityLauncher.class.getSimpleName();

    private final Context context;
    private final Class<? extends FragmentActivity> classToLaunch;

    public DIDActivityLauncher(Context context, Class<? extends FragmentActivity> classToLaunch) {
        this.context = context;
        this.classToLaunch = classToLaunch;
    }

    public void attemptLaunch(DIDRequest request) {
        attemptLaunch(request, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void attemptLaunchAndSaveCurrentActivity(DIDRequest request) {
        attemptLaunch(request, 0);
    }

    /**
     * While the lightbox is loading a page, the request is dropped with only a log line. The
     * caller gets no callback or error.
     */
    private void attemptLaunch(DIDRequest request, int flags) {
        if (alreadyBusyLaunching()) {
            Log.i("PRELOAD_INFO",
                    "already busy launching an activity, abort attempt to launch " + classToLaunch
                            .getSimpleName());
            Log.i(TAG, "Attempt to launch activity cancelled, already busy ");

        } else {
            Log.i("PRELOAD_INFO", "no current attempts to launch, load " + classToLaunch
                    .getSimpleName());
            Intent intent = new Intent(context, classToLaunch);
            intent.putExtra("com.evtetec.id.android.REQUEST", request);

            // With flags 0 the intent keeps its default flags, so the new activity stacks on the
            // current one.
            if (flags != 0) {
                intent.setFlags(flags);
            }

            // Only an Activity context can receive a result. The request's code becomes the result
            // key.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, request.getRequestCode());
            } else {
                // NEW_TASK is added to the flags set above. Starting an activity from a
                // non-Activity context requires that flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Determines if an attempt to launch a DID SDK activity is appropriate with the current
     * status of the lightbox
     *
     * @return true if the lightbox is loading a page and therefore not appropriate to
     * launch another activity, false otherwise
     */
    private boolean alreadyBusyLaunching() {
        DIDLightBoxInteractionStatus status =
                DIDLightBoxInteractionFactory.getInstance().getLightBoxInteractionStatus();

        return status.isLoadingPage();
    }
}
