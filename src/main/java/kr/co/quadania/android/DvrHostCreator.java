/*
 * Rebuilds DvrHost objects from a Parcel through DvrHost's Parcel constructor and allocates typed
 * arrays for them.
 */
package kr.co.quadania.android;

import android.os.Parcel;
import android.os.Parcelable;

class DvrHostCreator implements Parcelable.Creator<DvrHost> {

    @Override
    public DvrHost createFromParcel(Parcel parcel) {
        return new DvrHost(parcel);
    }

    @Override
    public DvrHost[] newArray(int size) {
        return new DvrHost[size];
    }
}
