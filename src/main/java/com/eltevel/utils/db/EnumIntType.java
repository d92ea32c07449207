package com.eltevel.utils.db;

/**
 * An enum stored as an int.
 */
public interface EnumIntType<T> {

	/**
	 * The int under which this constant is stored.
	 */
	int toInt();

	/** 表示"无值"的标记 
	 */
	T getNull();
}
