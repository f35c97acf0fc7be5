package app.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip file: files added with addFile/addFileAs are written into it until close(), and unzip
 * extracts it into a directory. getEntries lists the files written or extracted so far, each with
 * its size and the CRC32 of its content.
 */
public class ZipArchive extends File {

	public static class ZipEntryInfo {
		public String name;
		public long size;
		/** CRC32 of the content as hex text */
		public String crc;
	}

	private ZipOutputStream output = null;

	private List entries = new ArrayList();

	public ZipArchive(String path) {
		super(path);
	}

	public List getEntries() {
		return entries;
	}

	public void addFile(File file) {
		addFileAs(file, file.getName());
	}

	public void addFileAs(File file, String entryName) {
		try {
			if (output == null) {
				output = new ZipOutputStream(new FileOutputStream(this));
			}
			output.putNextEntry(new ZipEntry(entryName));
			InputStream in = new FileInputStream(file);
			try {
				entries.add(copy(in, output, entryName));
			} finally {
				in.close();
			}
			output.closeEntry();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extracts every file of the archive into the target directory.
	 */
	public void unzip(String targetDir) throws IOException {
		entries.clear();
		ZipInputStream in = new ZipInputStream(new FileInputStream(this));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(targetDir, entry.getName());
				String base = new File(targetDir).getCanonicalPath();
				String path = target.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					entries.add(copy(in, out, entry.getName()));
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	public void close() throws IOException {
		if (output != null) {
			output.close();
			output = null;
		}
	}

	private static ZipEntryInfo copy(InputStream in, OutputStream out, String name) throws IOException {
		CRC32 crc = new CRC32();
		ZipEntryInfo info = new ZipEntryInfo();
		byte[] buffer = new byte[16384];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
			crc.update(buffer, 0, count);
			info.size += count;
		}
		info.name = name;
		info.crc = Long.toHexString(crc.getValue());
		return info;
	}
}
