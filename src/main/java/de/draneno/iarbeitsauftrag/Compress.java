package de.draneno.iarbeitsauftrag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	private static final int BUFFER = 2048;

	private String[] _files;
	private String _zipFile;

	public Compress(String[] files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
	}

	/**
	 * Every failure is only printed; the caller gets no signal and the zip may be incomplete.
	 * The streams are closed in every case, so the zip holds the entries written before a failure.
	 */
	public void zip() {
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(_zipFile)))) {
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < _files.length; i++) {
				try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(_files[i]), BUFFER)) {
					// Entries are named by the last path segment, e.g. "/a/b/x.txt" becomes "x.txt";
					// two inputs with the same name make putNextEntry throw ZipException.
					ZipEntry entry = new ZipEntry(_files[i].substring(_files[i]
							.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
