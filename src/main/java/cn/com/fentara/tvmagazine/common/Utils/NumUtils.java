package cn.com.fentara.tvmagazine.common.Utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NumUtils {
	
	/**
	 * Rounds d1/d2 to a whole percent and drops the % sign: 1/3 gives 33. The format has no
	 * locale's spaces or digit grouping, so 12 gives 1200.
	 */
	public static int computePercent(double d1,double d2) {
		double d3 = d1/d2;
		NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
		nf.setGroupingUsed(false);
		String str = nf.format(d3);
		return Integer.parseInt(str.substring(0, str.length()-1));
	}
}
