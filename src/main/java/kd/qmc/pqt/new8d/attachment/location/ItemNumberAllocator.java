/*
 * Picks free three-digit item numbers for D steps whose LocationConfig marks them as detail type.
 * Both allocators reject other steps, turn the existing strings into a set of integers
 * (unparsable, zero and negative entries are skipped), scan the range 1 to 999 for a free value
 * and format it through LocationCodec. The count helpers use the list size, not the parsed set, so
 * duplicate or invalid entries still count as used there. isNumberExists compares raw strings,
 * unlike the allocators.
 */
package kd.qmc.pqt.new8d.attachment.location;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.new8d.attachment.model.DStep;

/**
 * 序号分配器
 * <p>
 * 为明细型D级分配明细序号（001-999）
 * 特性：智能补缺，优先使用最小可用序号
 * </p>
 */
public class ItemNumberAllocator {

	private ItemNumberAllocator() {
	}

	/** 最大序号 */
	private static final int MAX_ITEM_NUMBER = 999;

	/** 最小序号 */
	private static final int MIN_ITEM_NUMBER = 1;

	/**
	 * 分配下一个可用序号
	 * 智能补缺：优先使用最小的空闲序号
	 * 
	 * @param dStep D级
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 分配的序号（3位字符串，如"001"）
	 * @throws IllegalArgumentException 如果D级不支持明细序号
	 * @throws IllegalStateException 如果序号已满（达到999）
	 */
	public static String allocateNext(DStep dStep, List<String> existingItemNumbers) {
		// A null step also lands here, because supportsItemNumber returns false for null.
		if (!supportsItemNumber(dStep)) {
			throw new IllegalArgumentException(ResManager.loadKDString("D级 [{0}] 不支持明细序号分配，仅支持明细扩展型D级（D1/D2/D5-D8）",
					"ItemNumberAllocator_0", "qmc-pqt-8dcore", new Object[] { dStep != null ? dStep.getCode() : "null" }));
		}
		Set<Integer> usedNumbers = collectUsedNumbers(existingItemNumbers);
		// The lowest gap wins: existing ["001","003"] gives the set {1,3}, so "002" is returned.
		for (int i = MIN_ITEM_NUMBER; i <= MAX_ITEM_NUMBER; i++) {
			if (!usedNumbers.contains(Integer.valueOf(i))) {
				return LocationCodec.formatItemNumber(i);
			}
		}
		// Reached only when every value from 1 to 999 is in the set.
		throw new IllegalStateException(ResManager.loadKDString("D级 [{0}] 序号已用尽，最大支持 {1} 个明细项",
				"ItemNumberAllocator_1", "qmc-pqt-8dcore",
				new Object[] { dStep.getCode(), String.valueOf(MAX_ITEM_NUMBER) }));
	}

	/**
	 * 分配指定的序号（如果可用）
	 * 
	 * @param dStep D级
	 * @param desiredNumber 期望的序号（1-999）
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 如果期望序号可用则返回该序号，否则返回智能补缺的序号
	 */
	public static String allocateSpecific(DStep dStep, int desiredNumber, List<String> existingItemNumbers) {
		if (!supportsItemNumber(dStep)) {
			throw new IllegalArgumentException(ResManager.loadKDString("D级 [{0}] 不支持明细序号分配",
					"ItemNumberAllocator_2", "qmc-pqt-8dcore", new Object[] { dStep != null ? dStep.getCode() : "null" }));
		}
		if (desiredNumber < MIN_ITEM_NUMBER || desiredNumber > MAX_ITEM_NUMBER) {
			throw new IllegalArgumentException(ResManager.loadKDString("序号必须在 {0}-{1} 范围内，当前值：{2}",
					"ItemNumberAllocator_3", "qmc-pqt-8dcore",
					new Object[] { String.valueOf(MIN_ITEM_NUMBER), String.valueOf(MAX_ITEM_NUMBER),
							String.valueOf(desiredNumber) }));
		}
		Set<Integer> usedNumbers = collectUsedNumbers(existingItemNumbers);
		// Scanning goes upward from the desired number first: desired 5 with {5,6} used returns
		// "007".
		if (!usedNumbers.contains(Integer.valueOf(desiredNumber))) {
			return LocationCodec.formatItemNumber(desiredNumber);
		}
		for (int i = desiredNumber + 1; i <= MAX_ITEM_NUMBER; i++) {
			if (!usedNumbers.contains(Integer.valueOf(i))) {
				return LocationCodec.formatItemNumber(i);
			}
		}
		// Lower numbers are tried only when nothing above is free: desired 998 with {998,999} used
		// returns "001".
		for (int i = MIN_ITEM_NUMBER; i < desiredNumber; i++) {
			if (!usedNumbers.contains(Integer.valueOf(i))) {
				return LocationCodec.formatItemNumber(i);
			}
		}
		throw new IllegalStateException(ResManager.loadKDString("D级 [{0}] 序号已用尽，最大支持 {1} 个明细项",
				"ItemNumberAllocator_1", "qmc-pqt-8dcore",
				new Object[] { dStep.getCode(), String.valueOf(MAX_ITEM_NUMBER) }));
	}

	/**
	 * 检查指定序号是否已存在
	 * 
	 * @param itemNumber 要检查的序号
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 如果序号已存在返回true
	 */
	public static boolean isNumberExists(String itemNumber, List<String> existingItemNumbers) {
		if (itemNumber == null || itemNumber.isEmpty()) {
			return false;
		}
		if (existingItemNumbers == null || existingItemNumbers.isEmpty()) {
			return false;
		}
		// The match is an exact string match, so "1" does not match "001", although the allocators
		// treat them as the same number.
		return existingItemNumbers.contains(itemNumber);
	}

	/**
	 * 检查D级是否支持明细序号
	 * 仅明细扩展型D级支持序号机制
	 * 
	 * @param dStep D级
	 * @return 如果支持明细序号返回true
	 */
	public static boolean supportsItemNumber(DStep dStep) {
		if (dStep == null) {
			return false;
		}
		LocationConfig.DStepConfig config = LocationConfig.getConfig(dStep);
		return (config != null) && config.isDetailType();
	}

	/**
	 * 获取已使用的序号数量
	 * 
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 已使用的序号数量
	 */
	public static int getUsedCount(List<String> existingItemNumbers) {
		// This is the list size, so duplicates and unparsable entries are counted.
		return (existingItemNumbers == null) ? 0 : existingItemNumbers.size();
	}

	/**
	 * 获取剩余可用序号数量
	 * 
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 剩余可用序号数量
	 */
	public static int getRemainingCount(List<String> existingItemNumbers) {
		// This can go negative when the list holds more than 999 entries.
		return MAX_ITEM_NUMBER - getUsedCount(existingItemNumbers);
	}

	/**
	 * 检查是否还有可用序号
	 * 
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 如果还有可用序号返回true
	 */
	public static boolean hasAvailableNumber(List<String> existingItemNumbers) {
		return getUsedCount(existingItemNumbers) < MAX_ITEM_NUMBER;
	}

	/**
	 * 解析列表中所有已使用的序号
	 * 
	 * @param existingItemNumbers 已存在的序号列表
	 * @return 已使用的序号集合（整数形式）
	 */
	private static Set<Integer> collectUsedNumbers(List<String> existingItemNumbers) {
		Set<Integer> usedNumbers = new HashSet<>();
		if ((existingItemNumbers != null) && !existingItemNumbers.isEmpty()) {
			for (String itemNumber : existingItemNumbers) {
				if (itemNumber != null) {
					int number = parseItemNumber(itemNumber);
					// Zero and the -1 failure value are skipped; values above 999 are kept but
					// never reached by the scans.
					if (number > 0) {
						usedNumbers.add(Integer.valueOf(number));
					}
				}
			}
		}
		return usedNumbers;
	}

	/**
	 * 解析序号字符串为整数
	 * 
	 * @param itemNumber 序号字符串（如"001"）
	 * @return 序号整数，解析失败返回-1
	 */
	public static int parseItemNumber(String itemNumber) {
		if (itemNumber == null || itemNumber.isEmpty()) {
			return -1;
		}
		try {
			// parseInt accepts leading zeros and a sign, so "007" gives 7 and "-3" gives -3
			// (filtered by callers); surrounding spaces make it fail with -1.
			return Integer.parseInt(itemNumber);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
