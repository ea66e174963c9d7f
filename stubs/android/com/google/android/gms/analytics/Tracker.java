// Stand-in for Google Play services Analytics: Tracker (sends nothing).
package com.google.android.gms.analytics;

public class Tracker {
}
