/*
 * Renders a throwable's stack trace, in the form printStackTrace writes it, as one String.
 */
package com.eltevel.utils.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StrUtils {

	/** 异常的完整堆栈 
	 */
	public static String ex2Str(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
