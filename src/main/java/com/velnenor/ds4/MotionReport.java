/*
 * Carries one motion sample from the controller across Android Parcel boundaries: an orientation
 * quaternion, acceleration and angular velocity vectors, and a timestamp. The Parcel constructor
 * and writeToParcel are a matched pair that move ten floats and then one long in the same fixed
 * order, so any field that is added or reordered must change in both. CREATOR passes the Parcel to
 * that constructor when the framework rebuilds an instance.
 */
package com.velnenor.ds4;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a report received from the DualShock 4 motion sensors.
 */
public class MotionReport implements Parcelable {

    /** Orientation quaternion. */
    public Quaternion orientation;

    /** Acceleration vector. */
    public Vector3 acceleration;

    /** Angular velocity vector. */
    public Vector3 angularVelocity;

    /** Report timestamp. */
    public long timestamp;

    /**
     * Allocates the three holders before filling them because the fields start null. The reads
     * must follow writeToParcel exactly, taking the quaternion's w first and then x, y and z.
     */
    public MotionReport(Parcel in) {
        orientation = new Quaternion();
        acceleration = new Vector3();
        angularVelocity = new Vector3();
        orientation.w = in.readFloat();
        orientation.x = in.readFloat();
        orientation.y = in.readFloat();
        orientation.z = in.readFloat();
        acceleration.x = in.readFloat();
        acceleration.y = in.readFloat();
        acceleration.z = in.readFloat();
        angularVelocity.x = in.readFloat();
        angularVelocity.y = in.readFloat();
        angularVelocity.z = in.readFloat();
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
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(orientation.w);
        parcel.writeFloat(orientation.x);
        parcel.writeFloat(orientation.y);
        parcel.writeFloat(orientation.z);
        parcel.writeFloat(acceleration.x);
        parcel.writeFloat(acceleration.y);
        parcel.writeFloat(acceleration.z);
        parcel.writeFloat(angularVelocity.x);
        parcel.writeFloat(angularVelocity.y);
        parcel.writeFloat(angularVelocity.z);
        parcel.writeLong(timestamp);
    }

    public static final Creator<MotionReport> CREATOR = new Creator<MotionReport>() {
        @Override
        public MotionReport createFromParcel(Parcel parcel) {
            return new MotionReport(parcel);
        }

        @Override
        public MotionReport[] newArray(int i) {
            // The slots start null until the framework fills them.
            return new MotionReport[i];
        }
    };

    /**
     * Declared non-static, so creating one needs an enclosing MotionReport, which the constructor
     * supplies implicitly.
     */
    public class Vector3 {
        public float x, y, z;
    }

    public class Quaternion {
        public float x, y, z, w;
    }
}
