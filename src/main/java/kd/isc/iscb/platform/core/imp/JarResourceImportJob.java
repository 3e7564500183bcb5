/*
 * Imports help items from class path resources. run lists every .md resource under the path given
 * as the job's params, sorted by name, and imports them one by one. importItem parses the header,
 * resolves the category through getCategory, and saves the item, either creating it or updating
 * the one with the same number. listFiles reads jar entries directly and walks plain directories
 * through listDir, giving both as class path resource names that getResourceAsStream can open.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Imports the help items shipped as class path resources (a directory or a jar) under a path into
 * isc_help_item. Each item is a file &lt;number&gt;.md: header lines "name: ...", "category: a/b"
 * (category names from the root, created when missing), "scens: ALL,API", then a line "---" and the
 * Markdown text. An item with the same number is updated.
 */
public class JarResourceImportJob extends Job {

    public JarResourceImportJob(String title, String path) {
        super(title, path);
    }

    @Override
    public long getOwnerId() {
        // The owner id hashes the resource path, so JobEngine refuses a second import of the same
        // path while one is running.
        return ("JarResourceImportJob:" + getParams()).hashCode();
    }

    @Override
    protected void run() throws Exception {
        for (String file : listFiles(getParams())) {
            importItem(file);
        }
    }

    private static List<String> listFiles(String path) throws Exception {
        List<String> files = new ArrayList<>();
        // getResources returns one URL per class path entry holding the path, so items from
        // several jars or directories are gathered together.
        Enumeration<URL> urls = JarResourceImportJob.class.getClassLoader().getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (JarEntry e : Collections.list(jar.entries())) {
                    // A jar's entries cover the whole jar, so only names under path/ that end in
                    // .md are kept, including those in subdirectories.
                    if (e.getName().startsWith(path + "/") && e.getName().endsWith(".md")) {
                        files.add(e.getName());
                    }
                }
            } else {
                // A directory on disk is walked recursively by listDir, which extends the resource
                // name with each subdirectory.
                listDir(new File(url.toURI()), path, files);
            }
        }
        // Sorting gives the same import order whatever order the class path yields.
        Collections.sort(files);
        return files;
    }

    private static void listDir(File dir, String path, List<String> files) {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read; it is then skipped.
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                listDir(f, path + "/" + f.getName(), files);
            } else if (f.getName().endsWith(".md")) {
                files.add(path + "/" + f.getName());
            }
        }
    }

    private static void importItem(String file) {
        InputStream in = JarResourceImportJob.class.getClassLoader().getResourceAsStream(file);
        String text;
        try {
            // Windows line endings are normalized so that the "\n---\n" separator is found.
            text = NetUtil.readText(in).replace("\r\n", "\n");
        } finally {
            DbUtil.close(in);
        }
        // Strips the directory and the 3-character ".md": "help/api/intro.md" gives "intro".
        String number = file.substring(file.lastIndexOf('/') + 1, file.length() - 3);
        int sep = text.indexOf("\n---\n");
        // With no separator the header is empty, so every field takes its default and the whole
        // text becomes the content.
        String head = sep < 0 ? "" : text.substring(0, sep);
        DynamicObject item = BusinessDataServiceHelper.loadSingle("isc_help_item", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        if (item == null) {
            item = BusinessDataServiceHelper.newDynamicObject("isc_help_item");
            item.set("id", IDService.get().genLongId());
        } else {
            // The lookup above fetched only the id; the item is loaded again in full before its
            // fields are set.
            item = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "isc_help_item");
        }
        item.set("number", number);
        item.set("name", header(head, "name", number));
        item.set("group", getCategory(header(head, "category", "")));
        item.set("target_scens", header(head, "scens", "ALL"));
        // sep + 5 skips the 5 characters of "\n---\n".
        item.set("help_content_tag", sep < 0 ? text : text.substring(sep + 5));
        SaveServiceHelper.save(new DynamicObject[]{item});
    }

    private static String header(String head, String key, String defaultValue) {
        // The first line that starts with the key followed by a colon wins, and its value is
        // trimmed; a line "names: x" does not match the key name.
        for (String line : head.split("\n")) {
            if (line.startsWith(key + ":")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return defaultValue;
    }

    /**
     * The id of the category path (names joined by "/"), creating the missing levels; 0 for none.
     */
    private static long getCategory(String path) {
        // Each level is matched by name under the previous level, starting at parent 0; blank
        // segments are skipped, so "" or "/" gives 0.
        long parent = 0;
        String longNumber = null;
        for (String name : path.split("/")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            DynamicObject cat = BusinessDataServiceHelper.loadSingle("isc_help_category", "id,number,longnumber",
                    new QFilter[]{new QFilter("parent", "=", parent), new QFilter("name", "=", name.trim())});
            if (cat == null) {
                cat = BusinessDataServiceHelper.newDynamicObject("isc_help_category");
                long id = IDService.get().genLongId();
                cat.set("id", id);
                cat.set("number", String.valueOf(id));
                cat.set("name", name.trim());
                cat.set("parent", parent);
                // A new level's number is its own id, and its longnumber extends the parent's with
                // a dot: ids 11 then 12 give "11" and "11.12".
                cat.set("longnumber", longNumber == null ? String.valueOf(id) : longNumber + "." + id);
                SaveServiceHelper.save(new DynamicObject[]{cat});
            }
            parent = D.l(cat.getPkValue());
            longNumber = cat.getString("longnumber");
        }
        return parent;
    }
}
