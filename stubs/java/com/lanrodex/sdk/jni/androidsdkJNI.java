/*
 * Stand-in for the Java half of the native network SDK, which can't be had here. It hands out
 * handles for new objects, has nothing to do for connect, ownership and delete, and the base
 * class's own getters answer empty.
 */
package com.lanrodex.sdk.jni;

import java.util.concurrent.atomic.AtomicLong;

public class androidsdkJNI {
  private static final byte[] EMPTY = new byte[0];
  private static final AtomicLong nextHandle = new AtomicLong();

  public static long new_INetworkInfo() {
    return nextHandle.incrementAndGet();
  }

  public static void delete_INetworkInfo(long cPtr) {
  }

  public static void INetworkInfo_director_connect(INetworkInfo self, long cPtr, boolean memOwn, boolean weakGlobal) {
  }

  public static void INetworkInfo_change_ownership(INetworkInfo self, long cPtr, boolean takeOrRelease) {
  }

  public static byte[] INetworkInfo_getCarrier(long cPtr, INetworkInfo self) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getCarrierSwigExplicitINetworkInfo(long cPtr, INetworkInfo self) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getCountry(long cPtr, INetworkInfo self) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getCountrySwigExplicitINetworkInfo(long cPtr, INetworkInfo self) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getMacAddress(long cPtr, INetworkInfo self, byte[] adapterName) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getMacAddressSwigExplicitINetworkInfo(long cPtr, INetworkInfo self, byte[] adapterName) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getNetworkType(long cPtr, INetworkInfo self) {
    return EMPTY;
  }

  public static byte[] INetworkInfo_getNetworkTypeSwigExplicitINetworkInfo(long cPtr, INetworkInfo self) {
    return EMPTY;
  }
}
