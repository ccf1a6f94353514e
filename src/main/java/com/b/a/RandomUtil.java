package com.b.a;

import android.graphics.Point;

import java.util.Random;

/**
 * 随机数生成工具类
 *
 */
public final class RandomUtil {
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * 返回指定范围内的随机数
	 * @param lowerLimit 下限,包括该数
	 * @param upperLimit 上限,不包括该数
	 */
	public static int randomInt(int lowerLimit,int upperLimit) {
		// upperLimit must exceed lowerLimit; an interval of 0 divides by zero.
		int interval = upperLimit-lowerLimit;
		int randomInt = random.nextInt();
		// The remainder keeps the sign of randomInt, so its absolute value keeps the result in range.
		return Math.abs(randomInt%interval)+lowerLimit;
	}
	public static Point toPoint(float x,float y) {
		return new Point((int) x,(int) y);
	}
}
