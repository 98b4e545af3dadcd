// Stand-in for Google Play services (com.google.android.gms.common.api.Api): names a service API
// that GoogleApiClient.Builder.addApi adds to a client (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
