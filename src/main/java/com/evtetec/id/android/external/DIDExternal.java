package com.evtetec.id.android.external;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A social login provider. It fetches the guest's data from the provider and hands it to the
 * callback. Instances are made by {@link DIDExternalFactory} through a no-arg constructor.
 */
public abstract class DIDExternal {

    protected Context mContext;
    protected DIDExternalCallback mCallback;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setCallback(DIDExternalCallback callback) {
        mCallback = callback;
    }

    public abstract boolean isAvailable();

    /**
     * False when the provider cannot start yet (for example it is resolving a problem first).
     */
    public boolean check() {
        return true;
    }

    public abstract void getExternalData();

    public abstract void logout();

    public abstract String getNamespace();

    public abstract int getRequestCode();

    public abstract void onStart();

    public abstract void onStop();

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onSaveInstanceState(Bundle outState);
}
