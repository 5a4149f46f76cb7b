/*
 * Holds a single string result on a GoAsyncResult; it stays null until setResult is called.
 */
package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.async.GoAsyncResult;

public class StringModel extends GoAsyncResult {

    String mResult;

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        this.mResult = result;
    }
}
