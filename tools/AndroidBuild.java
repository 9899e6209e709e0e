// Build step run from Maven (exec-maven-plugin): Maven puts no AAR on a class path, so this unpacks
// each AAR's classes into a class folder and its res/ beside it, then runs Debian's aapt over the
// app's res/ and every library's res/ to write R.java and the resource APK that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        if (args[0].equals("unpack")) {
            unpack(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
        } else {
            aapt(Paths.get(args[1]), Paths.get(args[2]));
        }
    }

    static void unpack(Path aarDir, Path classesOut, Path resOut) throws IOException {
        // resOut is created before the early return, so aapt() can still list it when there is no
        // AAR folder.
        Files.createDirectories(resOut);
        if (!Files.isDirectory(aarDir)) return;
        Files.createDirectories(classesOut);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(aarDir, "*.aar")) {
            for (Path aar : aars) {
                // Only a trailing ".aar" is stripped, so "core.aar" gets the folder "core".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path libRes = resOut.resolve(name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // All archives share one class folder, so a class present in two AARs
                        // keeps whichever copy is written last.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) {
                                unzipClasses(in, classesOut);
                            }
                        } else if (!e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml"))) {
                            // The entry's own path is kept, so res/values/x.xml lands at
                            // resOut/name/res/values/x.xml, the layout aapt() reads.
                            Path to = libRes.resolve(n);
                            Files.createDirectories(to.getParent());
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
        }
    }

    static void unzipClasses(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path to = out.resolve(e.getName());
            Files.createDirectories(to.getParent());
            // ZipInputStream reports end of stream at the end of each entry, so each copy writes
            // exactly one class.
            Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void aapt(Path base, Path resOut) throws Exception {
        // -m writes R.java into package directories under the -J folder, and -f overwrites an
        // existing APK.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        List<Path> libs = new ArrayList<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(resOut)) {
            for (Path d : dirs) libs.add(d);
        }
        // Sorting fixes the order of the library -S options, whatever order the directory listing
        // returns.
        Collections.sort(libs);
        // The first package="..." attribute is read from the raw manifest text, without parsing
        // the XML.
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path manifest = lib.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = pkg.matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        // The TreeSet drops duplicates and sorts, so {"b.lib","a.lib"} becomes "a.lib:b.lib".
        cmd.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString(),
                "--extra-packages", String.join(":", packages),
                "-J", base.resolve("target/generated-sources/aapt").toString(),
                "-F", base.resolve("target/app-resources.apk").toString()));
        Files.createDirectories(base.resolve("target/generated-sources/aapt"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero aapt exit fails the build step; aapt's output already reached the console
        // through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }
}
