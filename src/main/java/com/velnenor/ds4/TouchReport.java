/*
 * Carries one touch pad sample across Android Parcel boundaries: a contact count, two touch points
 * that each have an id and an x, y position, and a timestamp. The Parcel constructor reads seven
 * ints and then a long in exactly the order writeToParcel writes them, count first, so the two
 * methods must change together. Both touch points are written and read every time, whatever
 * contactCount holds.
 */
package com.velnenor.ds4;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a report received from the DualShock 4 touch pad.
 */
public class TouchReport implements Parcelable {
    public TouchPoint touchPoint1;
    public TouchPoint touchPoint2;

    /** Number of contacts. */
    public int contactCount;

    /** Report timestamp. */
    public long timestamp;

    public TouchReport(Parcel in) {
        touchPoint1 = new TouchPoint();
        touchPoint2 = new TouchPoint();
        contactCount = in.readInt();
        touchPoint1.id = in.readInt();
        touchPoint1.x = in.readInt();
        touchPoint1.y = in.readInt();
        touchPoint2.id = in.readInt();
        touchPoint2.x = in.readInt();
        touchPoint2.y = in.readInt();
        timestamp = in.readLong();
    }

    /**
     * Zero means no flattened content holds file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(contactCount);
        out.writeInt(touchPoint1.id);
        out.writeInt(touchPoint1.x);
        out.writeInt(touchPoint1.y);
        out.writeInt(touchPoint2.id);
        out.writeInt(touchPoint2.x);
        out.writeInt(touchPoint2.y);
        out.writeLong(timestamp);
    }

    public static final Creator<TouchReport> CREATOR = new Creator<TouchReport>() {
        @Override
        public TouchReport createFromParcel(Parcel parcel) {
            return new TouchReport(parcel);
        }

        @Override
        public TouchReport[] newArray(int i) {
            return new TouchReport[i];
        }
    };

    /**
     * Declared non-static, so each instance needs an enclosing TouchReport, which the constructor
     * supplies implicitly.
     */
    public class TouchPoint {
        public int id, x, y;
    }
}
