// Stand-in for the helper class of AMap's location demo (com.amap.location.demo.Utils), which no
// registry serves: it turns an AMapLocation into readable multi-line text.
package com.amap.location.demo;

import com.amap.api.location.AMapLocation;

public class Utils {

	public static String getLocationStr(AMapLocation location) {
		if (location == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (location.getErrorCode() != 0) {
			sb.append("定位失败\n");
			sb.append("错误码: ").append(location.getErrorCode()).append("\n");
			sb.append("原因: ").append(location.getErrorInfo()).append("\n");
			return sb.toString();
		}
		sb.append("经度: ").append(location.getLongitude()).append("\n");
		sb.append("纬度: ").append(location.getLatitude()).append("\n");
		sb.append("精度: ").append(location.getAccuracy()).append(" 米\n");
		sb.append("省份: ").append(location.getProvince()).append("\n");
		sb.append("城市: ").append(location.getCity()).append("\n");
		sb.append("区县: ").append(location.getDistrict()).append("\n");
		sb.append("地址: ").append(location.getAddress()).append("\n");
		return sb.toString();
	}
}
