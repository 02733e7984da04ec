// Build step run by the pom before compiling: Maven puts no AAR on a class path and has no aapt.
// It unpacks each AAR that dependency:copy left in target/aar/{main,test}, runs Debian's aapt over
// the app's res and the AARs' res (R classes and the resource apk) with the assets (src/main/assets
// and the promo pages' fetched libraries), and points Robolectric at them.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The static fields base and target are set at the start of main and read by every other method,
 * so main must run before any of them.
 */
public class Prep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Main AARs unpack into classes and feed the package and res lists. Test AARs pass null
        // lists, so only their jars are unpacked, into test-classes.
        for (String kind : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar").resolve(kind);
            if (!Files.isDirectory(dir)) continue;
            Path out = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            try (Stream<Path> s = Files.list(dir)) {
                // The AARs unpack in sorted name order. When two AARs hold a class file at the
                // same path, the later one overwrites it, because unzipClasses copies with
                // REPLACE_EXISTING.
                for (Path aar : s.sorted().collect(Collectors.toList())) {
                    unpackAar(aar, out, kind.equals("main") ? packages : null, kind.equals("main") ? resDirs : null);
                }
            }
        }
        // aapt runs only after every AAR is unpacked, since it needs all the collected library
        // packages and res directories at once.
        runAapt(packages, resDirs);
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The file sits under test-classes so that it is on the test class path. It points at the
        // resource apk that runAapt just wrote, the source manifest and the app package.
        Files.writeString(cfg, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=pro.lorsavel.app\n");
    }

    static void unpackAar(Path aar, Path out, List<String> packages, List<Path> resDirs) throws IOException {
        // The file name without ".aar" names a separate folder under aar-res, so resources from
        // different AARs never mix.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resOut = target.resolve("aar-res").resolve(name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Both the top-level classes.jar and any jar under libs/ are unpacked into the
                // same output directory.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipClasses(in, out); }
                } else if (resDirs != null && n.startsWith("res/") && !e.isDirectory()) {
                    Path p = resOut.resolve(n);
                    Files.createDirectories(p.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // The prefix also matches qualified folders such as res/values-v21. Every
                    // other resource is copied byte for byte.
                    if (n.startsWith("res/values")) data = fixValues(new String(data, "UTF-8")).getBytes("UTF-8");
                    Files.write(p, data);
                } else if (packages != null && n.equals("AndroidManifest.xml")) {
                    // Only the first package attribute in the manifest text is taken, and a
                    // manifest without one adds nothing.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // A res directory is listed only when the AAR actually had res entries, so aapt never
        // receives an empty -S path.
        if (resDirs != null && Files.isDirectory(resOut.resolve("res"))) resDirs.add(resOut.resolve("res"));
    }

    // aapt v1 knows neither <id name="x"/> in values nor the API 31 attribute android:lStar.
    static String fixValues(String xml) {
        // For example, <id name="x"/> becomes <item name="x" type="id"/>. Both the lStar attr
        // declaration and any item giving it a value are removed outright.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
    }

    static void unzipClasses(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // META-INF keeps the .kotlin_module files that kotlinc needs to see top-level functions.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // Files.copy reads only the current entry from the zip stream, and the next
            // getNextEntry call moves past it.
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void runAapt(List<String> packages, List<Path> resDirs) throws Exception {
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // -m makes package directories for the R sources under -J, and -F writes the resource apk
        // that the test config names.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        // The app's res is the first -S given, so it comes before every AAR directory on the
        // command line.
        if (Files.isDirectory(base.resolve("src/main/res"))) {
            cmd.add("-S");
            cmd.add(base.resolve("src/main/res").toString());
        }
        Path assets = assets();
        if (assets != null) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.add("--extra-packages");
        // Duplicates and the app's own package are dropped before joining with colons, so an R
        // class is generated for each library package. With no AARs the argument is an empty
        // string.
        cmd.add(packages.stream().distinct().filter(p -> !p.equals("pro.lorsavel.app")).collect(Collectors.joining(":")));
        // The aapt output goes to the build log, and a non-zero exit throws and stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    // The promo pages' libraries that the pom fetched into target/promo-vendor (WebJars unpacked,
    // npm tarballs), by the names PromoRoutes serves from promos/vendor/.
    static final Set<String> VENDOR = Set.of("d3-array.min.js", "d3-geo.min.js", "topojson-client.min.js",
            "countries-110m.json", "countries-50m.json");

    // src/main/assets and the vendor files together in target/assets; null when there are none.
    static Path assets() throws Exception {
        Path src = base.resolve("src/main/assets");
        Path vendor = target.resolve("promo-vendor");
        // Null is returned only when both source folders are missing.
        if (!Files.isDirectory(src) && !Files.isDirectory(vendor)) return null;
        Path out = target.resolve("assets");
        // The walk is sorted in reverse so that children are deleted before their parents, which
        // clears files left by the previous run. Failed deletes are ignored.
        if (Files.isDirectory(out)) try (Stream<Path> s = Files.walk(out)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(out);
        if (Files.isDirectory(src)) try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path to = out.resolve(src.relativize(f).toString());
                Files.createDirectories(to.getParent());
                // A plain copy is enough here because the output tree was emptied just above.
                Files.copy(f, to);
            }
        }
        if (!Files.isDirectory(vendor)) return out;
        try (Stream<Path> s = Files.list(vendor)) {
            for (Path tgz : s.filter(p -> p.toString().endsWith(".tgz")).collect(Collectors.toList())) {
                // Each tarball extracts into a folder named after it, for example foo.tgz into
                // vendor/foo.
                Path dir = vendor.resolve(tgz.getFileName().toString().replaceAll("\\.tgz$", ""));
                Files.createDirectories(dir);
                Process p = new ProcessBuilder("tar", "xzf", tgz.toString(), "-C", dir.toString()).inheritIO().start();
                // A failed tar extraction aborts the build and names the tarball.
                if (p.waitFor() != 0) throw new IllegalStateException("tar failed: " + tgz);
            }
        }
        Path to = out.resolve("promos/vendor");
        Files.createDirectories(to);
        try (Stream<Path> s = Files.walk(vendor)) {
            // The walk also covers the folders just extracted. Files are matched by name alone and
            // flattened into promos/vendor, so if two files share a name, the one walked last
            // wins.
            for (Path f : s.filter(p -> VENDOR.contains(p.getFileName().toString())).collect(Collectors.toList())) {
                Files.copy(f, to.resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return out;
    }
}
