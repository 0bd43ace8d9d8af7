// Stand-in for the Amazon In-App Purchasing client, which cannot be had here: it answers unpaid.
package com.amazon.inapp.purchasing;

/** A position in the list of purchase updates: the index of the next receipt. */
public final class Offset {
    public static final Offset BEGINNING = new Offset(0);

    final int index;

    public Offset(int index) {
        this.index = index;
    }
}
