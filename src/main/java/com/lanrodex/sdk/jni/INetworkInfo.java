/*
 * Java side of a native network-information object: each instance holds a native pointer and an
 * ownership flag, and the constructor connects this Java object to the native one. Each of the
 * four getters calls a native entry, choosing the SwigExplicit variant whenever the runtime class
 * is a subclass rather than INetworkInfo itself. delete frees the native memory only when this
 * object owns it.
 */
package com.lanrodex.sdk.jni;

/** General interface for network information object. */
public class INetworkInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected INetworkInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Yields 0 for null, so native code receives a null pointer.
   */
  protected static long getCPtr(INetworkInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag and zeroing the pointer make repeated calls, including from finalize, free
   * the native object at most once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        androidsdkJNI.delete_INetworkInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public byte[] getCarrier() {
    return (getClass() == INetworkInfo.class) ? androidsdkJNI.INetworkInfo_getCarrier(swigCPtr, this) : androidsdkJNI.INetworkInfo_getCarrierSwigExplicitINetworkInfo(swigCPtr, this);
  }

  public byte[] getCountry() {
    return (getClass() == INetworkInfo.class) ? androidsdkJNI.INetworkInfo_getCountry(swigCPtr, this) : androidsdkJNI.INetworkInfo_getCountrySwigExplicitINetworkInfo(swigCPtr, this);
  }

  public byte[] getMacAddress(byte[] adapterName) {
    return (getClass() == INetworkInfo.class) ? androidsdkJNI.INetworkInfo_getMacAddress(swigCPtr, this, adapterName) : androidsdkJNI.INetworkInfo_getMacAddressSwigExplicitINetworkInfo(swigCPtr, this, adapterName);
  }

  public byte[] getNetworkType() {
    return (getClass() == INetworkInfo.class) ? androidsdkJNI.INetworkInfo_getNetworkType(swigCPtr, this) : androidsdkJNI.INetworkInfo_getNetworkTypeSwigExplicitINetworkInfo(swigCPtr, this);
  }

  public INetworkInfo() {
    this(androidsdkJNI.new_INetworkInfo(), true);
    androidsdkJNI.INetworkInfo_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    androidsdkJNI.INetworkInfo_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    androidsdkJNI.INetworkInfo_change_ownership(this, swigCPtr, true);
  }

  /**
   * Ownership is dropped first, so delete only zeroes the pointer without freeing native memory.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

}
