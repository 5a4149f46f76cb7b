package com.evtetec.id.android.external;

import android.content.Context;

import com.evtetec.id.android.constants.DIDRequestCode;

/**
 * Maps provider namespaces to request codes and lists the providers present in the build.
 */
public final class DIDExternalUtils {

    private static final int[] EXTERNALS = {DIDRequestCode.REQUEST_FACEBOOK_LOGIN, DIDRequestCode.REQUEST_GOOGLE_LOGIN};

    private DIDExternalUtils() {
    }

    /**
     * The request code of the provider with this namespace, or -1 when no such provider is present.
     */
    public static int getRequestCode(String namespace) {
        for (int code : EXTERNALS) {
            DIDExternal external = DIDExternalFactory.instance().createExternal(code);
            if (external != null && external.getNamespace().equals(namespace)) {
                return code;
            }
        }
        return -1;
    }

    /**
     * "externals=" and the namespaces of the available providers, comma separated.
     */
    public static String getSupportedExternalsQuery(Context context) {
        StringBuilder namespaces = new StringBuilder();
        for (int code : EXTERNALS) {
            DIDExternal external = DIDExternalFactory.instance().createExternal(code);
            if (external != null) {
                external.setContext(context);
                if (external.isAvailable()) {
                    namespaces.append(namespaces.length() > 0 ? "," : "").append(external.getNamespace());
                }
            }
        }
        return "externals=" + namespaces;
    }
}
