package me.brivira.sendeeapp.util;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtil {

	/**
	 * Converts a file to a Base64 string of bytes.
	 *
	 * @param file
	 *            The file to convert.
	 * @return The file data converted to a Base64 string.
	 */
	public static String toBase64(final File file) {
		// Base64.DEFAULT breaks lines every 76 characters and ends with a newline. Any exception
		// gives an empty string. The file is closed either way.
		try (InputStream in = new FileInputStream(file.getAbsolutePath())) {
			byte[] buffer = new byte[10240];
			int read;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Base64OutputStream output = new Base64OutputStream(bos,
					Base64.DEFAULT);

			while ((read = in.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			output.close();
			return bos.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	public static byte[] fileToByteArray(File file) {
		try {
			// The whole file is read into memory. The loop repeats reads until the full length is
			// filled. Any exception gives null.
			int size = (int) file.length();
			byte[] bytes = new byte[size];
			byte[] tmpBuff = new byte[size];
			FileInputStream fis = new FileInputStream(file);
			int read = fis.read(bytes, 0, size);
			if (read < size) {
				int remain = size - read;
				while (remain > 0) {
					read = fis.read(tmpBuff, 0, remain);
					System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
					remain -= read;
				}
			}
			fis.close();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}
}
