package com.valvovel.flowmind;

import android.content.Context;

/** Local data access granted to the bound account; a new binding starts without any. */
final class StructuredDataAccess {
    /**
     * Static access only; no instance is ever made.
     */
    private StructuredDataAccess() {
    }

    /** Drops the document tree granted under the previous binding. */
    static void revoke(Context context) {
        SafFileBridge.clearTreeUri(context);
    }
}
