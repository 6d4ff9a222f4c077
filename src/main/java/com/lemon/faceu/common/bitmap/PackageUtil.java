/*
 * Reports whether a package is installed by scanning the full installed-package list for its name.
 * When that list holds exactly one entry and it is the calling app itself, the answer comes from a
 * direct getPackageInfo lookup instead. There, NameNotFoundException means not installed. A null
 * list returns false.
 */
package com.lemon.faceu.common.bitmap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageUtil {

	public PackageUtil() {

	}

	/**
	 * <p>
	 * 根据包名判断该包是否安装
	 * 
	 * @param packageName
	 * @return true：已安装， false：未安装
	 * 
	 */

	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean packageState = false;
		PackageManager pManager = context.getPackageManager();
		List<PackageInfo> packageInfos = pManager.getInstalledPackages(0);

		if ((packageInfos != null)
				&& (packageInfos.size() == 1)
				&& (packageInfos.get(0).packageName
						.equals(context.getPackageName()))) {
			packageState = hasPackageInfo(context, packageName);
		} else if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				if (packageInfos.get(i).packageName.equals(packageName)) {
					return true;
				}
			}
		}

		return packageState;
	}

	private static boolean hasPackageInfo(Context context, String packageName) {
		boolean bResult = false;
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			bResult = true;
			return bResult;
		} catch (PackageManager.NameNotFoundException e) {
			return bResult;
		}
	}
}
