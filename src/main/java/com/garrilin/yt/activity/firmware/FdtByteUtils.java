/*
 * Compares two byte arrays element by element, returning false at the first length or value
 * mismatch and true otherwise.
 */
package com.garrilin.yt.activity.firmware;

/**
 * Byte 比较
 */
public abstract class FdtByteUtils {
    public static boolean arrayEquals(byte[] a,byte[]b){
        if(a.length != b.length){
            return false;
        }else{
            for(int i=0;i<a.length;i++){
                if(a[i] != b[i]){
                    return false;
                }
            }
        }
        return true;
    }
}
