package cn.com.fentara.tvmagazine.common.Utils;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	/**
	 * 在新线程中把 zipPath 解压到 destDir，结束后给 handler 发消息：0 解压完成，1 解压异常，2 压缩包不存在
	 */
	public static void unzipFile(final String zipPath, final String destDir, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				File zip = new File(zipPath);
				if (!zip.exists()) {
					handler.sendEmptyMessage(2);
					return;
				}
				try {
					ZipFile zipFile = new ZipFile(zip);
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						File target = new File(destDir, entry.getName());
						if (entry.isDirectory()) {
							target.mkdirs();
							continue;
						}
						target.getParentFile().mkdirs();
						InputStream in = zipFile.getInputStream(entry);
						OutputStream out = new FileOutputStream(target);
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.close();
						in.close();
					}
					zipFile.close();
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
}
