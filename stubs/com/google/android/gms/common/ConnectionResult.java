// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the reason
// a GoogleApiClient could not connect. The stand-in client always connects, so this only names
// the type that OnConnectionFailedListener receives.
package com.google.android.gms.common;

public class ConnectionResult {
}
