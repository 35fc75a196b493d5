/*
 * Three fixed integer text sizes for large, normal and small text.
 */
package com.lorberen.util;

/**
 * 文字的大小
 * 
 */
public class Const {

	public static final int mBigTextSize = 23;
	public static final int mNormalTextSize = 17;
	public static final int mSmallTextSize = 13;

}
