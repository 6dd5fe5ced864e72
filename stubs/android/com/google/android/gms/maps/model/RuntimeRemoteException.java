// Stand-in for Google Play services maps' RuntimeRemoteException (the maps library and its host,
// Google Play services on a device, are not here): a failed call to the remote map service.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
