/*
 * Reads a whole file into a String decoded as UTF-8, copying 4 KB at a time and closing the stream
 * even when reading fails.
 */
package cn.com.fentara.pcauto.tvmagazine.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class Name: IOUtil <br>
 * Description:文件读取工具<br>
 */
public class IOUtil {

	/**
	 * 读取文件内容(UTF-8),文件不存在时抛出FileNotFoundException
	 */
	public static String getString(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding happens once, after all the bytes are read, so a multi-byte character split
			// across two reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
