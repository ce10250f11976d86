package cn.com.fentara.tvmagazine.common.Utils;

import java.text.NumberFormat;

public class NumUtils {
	
	/**
	 * Rounds d1/d2 to a whole percent and drops the % sign: 1/3 gives 33.
	 */
	public static int computePercent(double d1,double d2) {
		double d3 = d1/d2;
		NumberFormat nf = NumberFormat.getPercentInstance();
		String str = nf.format(d3);
		return Integer.parseInt(str.substring(0, str.length()-1));
	}
}
