package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Export files: written under the folder of setting ISC_EXPORT_DIR (default java.io.tmpdir/isc_export),
 * reached by their file URL once the download permission is added.
 */
public class FileUtil {

	private static final Map<String, String> DOWNLOAD_PERMISSIONS = new ConcurrentHashMap<>();

	public static File getExportDir() {
		File dir = new File(System.getProperty("ISC_EXPORT_DIR", System.getProperty("java.io.tmpdir") + "/isc_export"));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IscBizException(String.format(ResManager.loadKDString("无法创建导出目录%s", "FileUtil_0", "isc-iscb-platform-core"), dir));
		}
		return dir;
	}

	/**
	 * A new empty file in the export folder, named prefix + unique part + suffix.
	 */
	public static File newExportFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix + "_", suffix, getExportDir());
	}

	public static String toUrl(File file) {
		return file.toURI().toString();
	}

	public static void writeText(File file, String text) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Writes a zip whose entries are the texts by entry name.
	 */
	public static void writeZip(File file, Map<String, String> entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	/**
	 * Lets the form (of the app) download the file at url.
	 */
	public static void addDownloadPermission(String formId, String url, String appId) {
		DOWNLOAD_PERMISSIONS.put(url, appId + "/" + formId);
	}

	/**
	 * Refuses a resource path that climbs out of its folder or is absolute.
	 */
	public static void checkFilePath(String path) {
		if (path == null || path.contains("..") || path.startsWith("/") || path.startsWith("\\") || path.contains(":")) {
			throw new IscBizException(String.format(ResManager.loadKDString("文件路径不合法：%s", "FileUtil_1", "isc-iscb-platform-core"), path));
		}
	}
}
