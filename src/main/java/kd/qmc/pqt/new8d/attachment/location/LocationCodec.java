/*
 * Formats item numbers as fixed three-digit strings, rejecting values outside 1 to 999.
 */
package kd.qmc.pqt.new8d.attachment.location;

import kd.bos.dataentity.resource.ResManager;

/**
 * 位置编解码器
 */
public class LocationCodec {

	private LocationCodec() {
	}

	/**
	 * 将序号格式化为3位数字字符串（如 001）
	 * 
	 * @param number 序号（1-999）
	 * @return 3位序号字符串
	 * @throws IllegalArgumentException 如果序号不在1-999范围内
	 */
	public static String formatItemNumber(int number) {
		if (number < 1 || number > 999) {
			throw new IllegalArgumentException(ResManager.loadKDString("序号必须在1-999范围内，当前值：{0}", "LocationCodec_0",
					"qmc-pqt-8dcore", new Object[] { String.valueOf(number) }));
		}
		// The range check guarantees exactly three digits after zero padding: 7 becomes "007" and
		// 42 becomes "042".
		return String.format("%03d", Integer.valueOf(number));
	}
}
