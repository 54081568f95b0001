// Stand-in for the Google Mobile Ads SDK (InitializationStatus): carries no state.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
