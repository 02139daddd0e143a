/*
 * Holds a few static helpers: string error codes, reading the text of the first matching entry in
 * a zip archive, and loading a typeface from a fixed system font path. The helpers share no state,
 * and only the typeface is kept between calls, in a static field.
 */
package com.xiaomi.mitv.shop2.util;

import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FinanceUtil {

	public static final String ERROR_CODE_VERIFY_BUILD = "SF000001";
	public static final String ERROR_CODE_NORLATIX = "SF000101";
	public static final String ERROR_CODE_VERIFY_RESPONSE = "SF000201";
	public static final String ERROR_CODE_PURCHASE = "SF000301";
	public static final String ERROR_CODE_PURCHASE_NULL = "SF000302";
	
	/**
	 * Walks the entries in archive order, skipping directories, and returns the first entry whose
	 * name ends in "txt", so both "notes.txt" and "bigtxt" match. Line breaks are dropped when
	 * joining, so "a\nb" comes back as "ab". Returns null when no entry matches or an IOException
	 * is thrown.
	 */
	public static String unzipFirstText(File file) {
		try {
			ZipFile zipFile = new ZipFile(file);
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}

				String name = entry.getName();
				if (!TextUtils.isEmpty(name) && name.endsWith("txt")) {
					InputStream is = zipFile.getInputStream(entry);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "utf-8"));
					StringBuffer sb = new StringBuffer();
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					return sb.toString();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Typeface mMiuiExLightTypeface = null;

	/**
	 * The typeface is cached after the first successful load. If creation throws, the field stays
	 * null and the next call tries again.
	 */
	public static Typeface getMiuiExLightTypeface() {
		if (mMiuiExLightTypeface == null) {
			try {
				mMiuiExLightTypeface = Typeface
						.createFromFile("/system/fonts/MIUI_EX_Light.ttf");
			} catch (Exception e) {
			}
		}
		return mMiuiExLightTypeface;
	}
}
