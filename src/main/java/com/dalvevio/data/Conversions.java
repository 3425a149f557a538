/*
 * Gives callers one shared object whose methods run in the native "conversions" library, loaded
 * when the class initializes.
 */
package com.dalvevio.data;

public class Conversions {
	static{
		// A missing library makes class initialization fail with UnsatisfiedLinkError.
		System.loadLibrary("conversions");
	}
	
	private static Conversions instance = null; 
	
	public static Conversions getInstance(){
		// Created on the first call; later calls return the same object.
		if(instance==null)
			instance = new Conversions();
		return instance;
	}
	
	public native int GetDataType(byte[] data);
	public native int IsoToStd(int flg, byte[] iso, byte[] std);
	public native int StdToIso(int flg, byte[] std, byte[] iso);
	public native int StdChangeCoord(byte[] std1, int flg, byte[] std2, int type);
}
