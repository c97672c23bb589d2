/*
 * A command-line build helper with two commands. explode-aars unpacks each AAR into its own folder
 * (res, assets, manifest, R.txt) and merges the class jars of every AAR into one classes
 * directory, skipping any AAR whose stamp file is at least as new as the archive. aapt fills the
 * static opt map from key=value arguments, and the helpers o and list read that map afterwards. It
 * then stages the app and library res dirs, builds a merged manifest and a small "android" shim
 * apk, and can pin the ids of committed R classes through a symbol pass plus generated public.xml
 * files. Next it runs the final aapt, swaps the type ids back in the binary output and in R.java
 * when attr had to be moved to type 0x01, verifies the pinned ids against an aapt dump, and
 * finally writes a Robolectric config file.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin) with plain `java AndroidBuild.java <command> ...`
 * (JDK 11+ single-file launch; needs nothing but the JDK).
 *
 *   explode-aars <dir with *.aar> <out dir> <classes dir>
 *       every AAR -> <out dir>/<aar name without .aar>/{res,assets,AndroidManifest.xml,R.txt}
 *       classes.jar + libs/*.jar of every AAR -> merged into <classes dir>
 *
 *   aapt key=value...   (see Aapt below) compile app + library resources with Debian's aapt (aapt1)
 */
public class AndroidBuild {
    /**
     * args[0] chooses the command. Calling with no arguments throws
     * ArrayIndexOutOfBoundsException, and an unknown command throws IllegalArgumentException.
     */
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "explode-aars" -> explodeAars(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
            case "aapt" -> Aapt.run(args);
            default -> throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    static void explodeAars(Path aarDir, Path outDir, Path classesDir) throws IOException {
        Files.createDirectories(classesDir);
        List<Path> aars = new ArrayList<>();
        // A missing AAR directory gives an empty list. Sorting fixes the merge order, and since
        // jar entries are copied with REPLACE_EXISTING, a later AAR overwrites any class file path
        // it shares with an earlier one.
        if (Files.isDirectory(aarDir)) try (var s = Files.list(aarDir)) {
            s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        int classes = 0, fresh = 0;
        boolean classesEmpty;
        // If the classes directory is empty, for example after a clean that kept the exploded
        // folders, the stamps are ignored so that every AAR's classes are merged again.
        try (var s = Files.list(classesDir)) { classesEmpty = s.findAny().isEmpty(); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dest = outDir.resolve(name);
            Path stamp = dest.resolve(".exploded");
            // An AAR is skipped when its stamp is at least as new as the archive. If the stamp's
            // mtime equals or follows the AAR's, nothing is redone; if the AAR is touched
            // afterwards, it is exploded again.
            if (!classesEmpty && Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) continue;
            // The destination folder is removed first, so no resource from an older copy of the
            // AAR stays behind.
            deleteTree(dest);
            Files.createDirectories(dest);
            fresh++;
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ are merged into the classes directory,
                    // and only their .class entries are counted.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zf.getInputStream(e)) { classes += unjar(in, classesDir); }
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        Path t = safe(dest, n);
                        Files.createDirectories(t.getParent());
                        try (InputStream in = zf.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            // The stamp is written only after every entry has been copied, so an exception
            // part-way through leaves no stamp and the next run repeats this AAR.
            Files.writeString(stamp, "");
        }
        System.out.println("[AndroidBuild] " + aars.size() + " AARs (" + fresh + " exploded now), " + classes + " class files merged into " + classesDir);
    }

    /**
     * Copies every file entry of a jar stream under dest and returns the number of .class entries.
     * The jar manifest and module-info.class are skipped so that no single jar's manifest or
     * module descriptor lands in the merged directory.
     */
    static int unjar(InputStream in, Path dest) throws IOException {
        int n = 0;
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
            Path t = safe(dest, name);
            Files.createDirectories(t.getParent());
            // Files.copy reads the ZipInputStream only up to the end of the current entry. The
            // caller owns and closes the underlying stream.
            Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            if (name.endsWith(".class")) n++;
        }
        return n;
    }

    /**
     * Resolves an entry name under root and rejects it if, after normalization, it leaves root.
     * For example, "../x" gives a path outside root and throws.
     */
    static Path safe(Path root, String entry) {
        Path p = root.resolve(entry).normalize();
        if (!p.startsWith(root)) throw new IllegalStateException("bad zip entry " + entry);
        return p;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Paths are deleted in reverse sorted order, so files and children go before their parent
        // directories. The result of File.delete is not checked.
        try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }

    // ------------------------------------------------------------------------------------------------
    static class Aapt {
        /**
         * Shared option map, filled once by run and read by o, list and the option checks
         * throughout run.
         */
        static Map<String, String> opt = new LinkedHashMap<>();
        static String o(String k) { String v = opt.get(k); if (v == null) throw new IllegalArgumentException("missing " + k + "="); return v; }
        /**
         * Splits an option on commas and/or whitespace. For example, "a, b c" gives [a, b, c]. An
         * absent or blank option gives an empty list.
         */
        static List<String> list(String k) {
            String v = opt.getOrDefault(k, "").trim();
            return v.isEmpty() ? List.of() : Arrays.asList(v.split("[,\\s]+"));
        }

        /** Framework attrs newer than the API 29 framework-res.apk that AAR resources reference (name=id). */
        static final String DEFAULT_SHIM = "lStar=0x0101063b:float";

        static void run(String[] args) throws Exception {
            // Each argument splits at its first '=', so a value may itself contain '='. An
            // argument with no '=' makes substring(0, -1) throw. A repeated key keeps its last
            // value.
            for (int i = 1; i < args.length; i++) { int e = args[i].indexOf('='); opt.put(args[i].substring(0, e), args[i].substring(e + 1)); }
            String aapt = opt.getOrDefault("aapt", "aapt");
            Path work = Path.of(o("work"));            // target/android
            Path gen = Path.of(o("gen"));              // target/generated-sources/aapt
            // The work and output dirs are wiped first, so no staged resource or R.java from an
            // earlier run survives.
            deleteTree(work); deleteTree(gen);
            Files.createDirectories(work); Files.createDirectories(gen);

            // 1. stage resources: app res first (first -S wins in aapt1), then every AAR's res with aapt2->aapt1 fixups
            List<Path> resDirs = new ArrayList<>();
            // The staged directory names carry their position: 0 for the app, then 1, 2 and so on
            // for each library res dir. The resDirs list keeps the same order for the -S flags.
            Path appRes = work.resolve("res/0-app");
            // App resources are copied without the values rewrite. A missing res dir still
            // produces an empty staged directory.
            copyTree(Path.of(o("res")), appRes, false);
            resDirs.add(appRes);
            Set<String> libPackages = new TreeSet<>();
            List<Path> testManifests = new ArrayList<>();
            int n = 1;
            for (String libsDir : list("libs")) {
                List<Path> aars = new ArrayList<>();
                if (Files.isDirectory(Path.of(libsDir))) try (var s = Files.list(Path.of(libsDir))) { s.filter(Files::isDirectory).sorted().forEach(aars::add); }
                for (Path aar : aars) {
                    Path mf = aar.resolve("AndroidManifest.xml");
                    if (Files.exists(mf)) {
                        String pkg = attr(Files.readString(mf), "package");
                        // A library gets an R class only if its manifest names a package and its
                        // R.txt is non-empty.
                        if (pkg != null && Files.exists(aar.resolve("R.txt")) && Files.size(aar.resolve("R.txt")) > 0) libPackages.add(pkg);
                        // Manifests are merged only from libs dirs whose path string appears
                        // exactly in mergeManifestsFrom.
                        if (list("mergeManifestsFrom").contains(libsDir)) testManifests.add(mf);
                    }
                    if (Files.isDirectory(aar.resolve("res"))) {
                        // n advances only for libraries that actually have a res dir.
                        Path d = work.resolve("res/" + (n++) + "-" + aar.getFileName());
                        copyTree(aar.resolve("res"), d, true);
                        resDirs.add(d);
                    }
                }
            }

            // 2. manifest: app manifest + <application> children of selected library manifests (e.g. ui-test-manifest's
            //    ComponentActivity) -> used both for aapt -M and as Robolectric's android_merged_manifest
            String manifest = Files.readString(Path.of(o("manifest")));
            String appPkg = attr(manifest, "package");
            StringBuilder extra = new StringBuilder();
            for (Path mf : testManifests) {
                String m = Files.readString(mf), pkg = attr(m, "package");
                // Group 2 is the body of a non-self-closing <application>. A self-closing one
                // leaves it null and adds nothing. Relative class names are made absolute with the
                // library's package, because in the merged file they would otherwise resolve
                // against the app package. For example, with package com.example.lib, ".Foo"
                // becomes "com.example.lib.Foo".
                var mm = java.util.regex.Pattern.compile("<application[^>]*?(/>|>(.*?)</application>)", java.util.regex.Pattern.DOTALL).matcher(m);
                if (mm.find() && mm.group(2) != null) extra.append(mm.group(2).replace("android:name=\".", "android:name=\"" + pkg + "."));
            }
            if (extra.length() > 0) {
                // When the app's <application> is self-closing, it is opened and closed around the
                // extra children. quoteReplacement keeps any '$' or '\' in them from being read as
                // group references.
                if (manifest.contains("</application>")) manifest = manifest.replace("</application>", extra + "</application>");
                else manifest = manifest.replaceFirst("(<application[^>]*?)/>", "$1>" + java.util.regex.Matcher.quoteReplacement(extra.toString()) + "</application>");
            }
            Path mergedManifest = work.resolve("AndroidManifest.xml");
            Files.writeString(mergedManifest, manifest);

            // 3. framework shim: a tiny package "android" (id 0x01) defining attrs that API 29 lacks, passed as 2nd -I
            Path shim = work.resolve("framework-shim");
            Files.createDirectories(shim.resolve("res/values"));
            Files.writeString(shim.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
            StringBuilder sa = new StringBuilder("<resources>\n"), sp = new StringBuilder("<resources>\n");
            for (String kv : opt.getOrDefault("frameworkShim", DEFAULT_SHIM).split(",")) {
                // Each entry has the form name=id[:format]. Splitting the default on '=' or ':'
                // gives ["lStar", "0x0101063b", "float"]. Without a third part, the attr accepts
                // the long list of formats below.
                String[] p = kv.trim().split("[=:]");   // name=id[:format]
                sa.append("  <attr name=\"").append(p[0]).append("\" format=\"").append(p.length > 2 ? p[2] : "reference|string|integer|boolean|color|float|dimension|fraction").append("\"/>\n");
                // public.xml fixes each shim attr at the given id, so library resources that
                // reference it get that exact id.
                sp.append("  <public type=\"attr\" name=\"").append(p[0]).append("\" id=\"").append(p[1]).append("\"/>\n");
            }
            Files.writeString(shim.resolve("res/values/attrs.xml"), sa + "</resources>\n");
            Files.writeString(shim.resolve("res/values/public.xml"), sp + "</resources>\n");
            Path shimApk = work.resolve("framework-shim.apk");
            exec(List.of(aapt, "package", "-f", "-x", "-M", shim.resolve("AndroidManifest.xml").toString(),
                    "-S", shim.resolve("res").toString(), "-F", shimApk.toString()));

            // The base command is shared by pass 1 and the final pass. It holds the merged
            // manifest, the framework jar, then the shim apk, followed by every staged res dir in
            // order.
            List<String> base = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                    "-M", mergedManifest.toString(), "-I", o("framework"), "-I", shimApk.toString()));
            for (Path d : resDirs) { base.add("-S"); base.add(d.toString()); }
            if (opt.containsKey("assets") && Files.isDirectory(Path.of(opt.get("assets")))) { base.add("-A"); base.add(opt.get("assets")); }

            // 4. committed R classes -> public.xml (pass 1 lists the symbols that exist; pass 2 pins them)
            Map<String, Integer> committed = new TreeMap<>();   // "type/name" -> id
            Set<String> committedPkgs = new TreeSet<>();
            for (String r : list("committedR")) {
                String src = Files.readString(Path.of(r));
                var pm = java.util.regex.Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(src);
                if (pm.find()) committedPkgs.add(pm.group(1));
                // Collects "type/name" to id from every committed R file. parseR throws if the
                // same key appears with two different ids.
                parseR(src, committed, r);
            }
            // Equal swap values (both 1) mean that no swap happens, because swapType returns ids
            // unchanged when a == b.
            int swapA = 1, swapB = 1;
            if (!committed.isEmpty()) {
                Path symDir = work.resolve("pass1");
                Files.createDirectories(symDir);
                List<String> p1 = new ArrayList<>(base);
                // Pass 1 is only used to read the R.txt symbol list of every resource that
                // actually exists. Its apk is not used afterwards.
                p1.addAll(List.of("-m", "-J", symDir.toString(), "--output-text-symbols", symDir.toString(), "-F", work.resolve("pass1.ap_").toString()));
                exec(p1);
                Set<String> exists = new HashSet<>();
                for (String line : Files.readAllLines(symDir.resolve("R.txt"))) {
                    String[] f = line.split(" ");
                    // Keeps lines of the form "int <type> <name> <id>". Styleable ints and the
                    // "int[]" array lines are excluded.
                    if (f.length >= 4 && f[0].equals("int") && !f[1].equals("styleable")) exists.add(f[1] + "/" + f[2]);
                }
                // aapt1 aborts ("First type is not attr!") unless attr is type 0x01. If the committed table (aapt2
                // layout: anim=0x01, attr=0x04...) puts another type at 0x01, compile that type at attr's committed
                // type id instead, and swap the two type ids back in the binary output (step 6).
                Map<String, Integer> typeIds = new TreeMap<>();
                // Maps each type to the type byte its committed ids use, counting only resources
                // that exist. For example, 0x7f040012 gives type byte 0x04.
                committed.forEach((k, id) -> { if (exists.contains(k)) typeIds.put(k.substring(0, k.indexOf('/')), (id >> 16) & 0xff); });
                String first = null;
                for (var e : typeIds.entrySet()) if (e.getValue() == 1) first = e.getKey();
                if (first != null && !first.equals("attr")) {
                    swapA = 1;
                    // Example: if anim is committed at 0x01 and attr at 0x04, swapB becomes 4,
                    // anim is pinned at 0x04 and attr at 0x01. If attr has no committed ids, the
                    // first unused type byte from 0x40 up is taken.
                    swapB = typeIds.containsKey("attr") ? typeIds.get("attr") : freeType(typeIds);
                }
                StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
                List<String> missing = new ArrayList<>();
                for (var e : committed.entrySet()) {
                    String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
                    // Committed entries with no resource are reported and left unpinned. Step 7
                    // ignores them too, because they are absent from the table.
                    if (!exists.contains(e.getKey())) { missing.add(e.getKey()); continue; }
                    // The pinned id uses the swapped type byte. For example, with a=1 and b=4,
                    // 0x7f010003 is written as 0x7f040003.
                    int id = swapType(e.getValue(), swapA, swapB);
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
                    // aapt1 checks public ids before it sees @+id in layouts: declare pinned ids explicitly
                    if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                }
                Files.createDirectories(appRes.resolve("values"));
                Files.writeString(appRes.resolve("values/zz_committed_public.xml"), pub + "</resources>\n");
                Files.writeString(appRes.resolve("values/zz_committed_ids.xml"), ids + "</resources>\n");
                if (!missing.isEmpty()) System.out.println("[AndroidBuild] WARNING: " + missing.size() + " committed R entries have no resource (left unpinned): " + missing);
                System.out.println("[AndroidBuild] pinned " + (committed.size() - missing.size()) + " committed ids" + (swapB != 1 ? String.format(" (type 0x%02x compiled as 0x%02x, attr as 0x01, swapped back after aapt)", 1, swapB) : ""));
            }

            // 5. the real aapt run: resources.ap_ + R.java for the app package and every library package
            Set<String> extraPkgs = new TreeSet<>(libPackages);
            // The app package is removed because its R class is generated anyway. The remaining
            // packages go to --extra-packages, joined with ':'.
            extraPkgs.addAll(list("extraPackages"));
            extraPkgs.remove(appPkg);
            Path ap = Path.of(o("apk"));
            Files.createDirectories(ap.toAbsolutePath().getParent());
            List<String> p2 = new ArrayList<>(base);
            p2.addAll(List.of("-m", "-J", gen.toString(), "-F", ap.toString()));
            if (!extraPkgs.isEmpty()) { p2.add("--extra-packages"); p2.add(String.join(":", extraPkgs)); }
            exec(p2);

            // 6. undo the attr/type-0x01 swap in resources.arsc, every compiled XML, and the generated R.java files
            if (swapB != 1) {
                rewriteApk(ap, swapA, swapB);
                try (var s = Files.walk(gen)) {
                    for (Path r : s.filter(p -> p.toString().endsWith("R.java")).toList()) {
                        final int a = swapA, b = swapB;
                        // R.java literals of the form 0x7f plus six lowercase hex digits have
                        // their type byte swapped back, so the constants match the rewritten
                        // table.
                        var m = java.util.regex.Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})").matcher(Files.readString(r));
                        Files.writeString(r, m.replaceAll(mr -> String.format("0x%08x", swapType(Integer.parseUnsignedInt("7f" + mr.group(1) + mr.group(2), 16), a, b))));
                    }
                }
            }
            // committed R classes win: drop the generated duplicates
            for (String p : committedPkgs) Files.deleteIfExists(gen.resolve(p.replace('.', '/') + "/R.java"));

            // 7. verify: every pinned committed id is now the id of that resource in the table
            if (!committed.isEmpty()) {
                String dump = execOut(List.of(aapt, "dump", "resources", ap.toString()));
                Map<String, Integer> table = new HashMap<>();
                // Reads "spec resource 0x<id> <pkg>:<type>/<name>:" lines from the aapt dump into
                // a "type/name" to id table.
                var m = java.util.regex.Pattern.compile("spec resource 0x([0-9a-f]{8}) [\\w.]+:(\\w+)/(\\w+):").matcher(dump);
                while (m.find()) table.put(m.group(2) + "/" + m.group(3), Integer.parseUnsignedInt(m.group(1), 16));
                List<String> bad = new ArrayList<>();
                // Only keys present in the table are compared, and any mismatch fails the build
                // with every difference listed.
                committed.forEach((k, id) -> { Integer t = table.get(k); if (t != null && t.intValue() != id) bad.add(String.format("%s committed 0x%08x table 0x%08x", k, id, t)); });
                if (!bad.isEmpty()) throw new IllegalStateException("committed R ids not honoured: " + bad);
                System.out.println("[AndroidBuild] verified committed ids against " + ap.getFileName());
            }

            // 8. Robolectric (binary resources) config, read from the test classpath
            if (opt.containsKey("testConfig")) {
                Path tc = Path.of(o("testConfig"));
                Files.createDirectories(tc.getParent());
                // A properties file with the merged manifest, the resource apk and the app
                // package, all written as absolute paths.
                Files.writeString(tc, "android_merged_manifest=" + mergedManifest.toAbsolutePath() + "\n"
                        + "android_resource_apk=" + ap.toAbsolutePath() + "\n"
                        + "android_custom_package=" + appPkg + "\n");
            }
            System.out.println("[AndroidBuild] aapt: " + resDirs.size() + " res dirs, R for " + appPkg + " + " + extraPkgs.size() + " extra packages -> " + ap);
        }

        /**
         * Returns the first type byte from 0x40 to 0xfe that is not yet in use, and throws if all
         * of them are taken.
         */
        static int freeType(Map<String, Integer> used) {
            for (int t = 0x40; t < 0xff; t++) if (!used.containsValue(t)) return t;
            throw new IllegalStateException();
        }

        /**
         * Swaps type byte a and type byte b in ids of package 0x7f and leaves every other id
         * unchanged. For example, with a=1 and b=4, 0x7f04000a becomes 0x7f01000a.
         */
        static int swapType(int id, int a, int b) {
            if (a == b || (id >>> 24) != 0x7f) return id;
            int t = (id >> 16) & 0xff;
            if (t == a) return (id & 0xff00ffff) | (b << 16);
            if (t == b) return (id & 0xff00ffff) | (a << 16);
            return id;
        }

        static void parseR(String src, Map<String, Integer> out, String file) {
            // "public static final class <type> {" ... "public static final int <name> = 0x7f......;"
            var cls = java.util.regex.Pattern.compile("class\\s+(\\w+)\\s*\\{([^}]*)\\}").matcher(src);
            while (cls.find()) {
                String type = cls.group(1);
                if (type.equals("styleable") || type.equals("R")) continue;
                var f = java.util.regex.Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(cls.group(2));
                while (f.find()) {
                    int id = Integer.parseUnsignedInt(f.group(2).substring(2), 16);
                    Integer prev = out.put(type + "/" + f.group(1), id);
                    if (prev != null && prev != id) throw new IllegalStateException(file + ": " + type + "/" + f.group(1) + " has two ids");
                }
            }
        }

        /**
         * Returns the first quoted value of name="...", or null when it is absent. It is a plain
         * text match, not an XML parse.
         */
        static String attr(String xml, String name) {
            var m = java.util.regex.Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
            return m.find() ? m.group(1) : null;
        }

        static void copyTree(Path from, Path to, boolean fixValues) throws IOException {
            if (!Files.isDirectory(from)) { Files.createDirectories(to); return; }
            try (var s = Files.walk(from)) {
                for (Path p : s.toList()) {
                    Path t = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) { Files.createDirectories(t); continue; }
                    // Only .xml files directly inside a values* folder are rewritten. Every other
                    // file is copied byte for byte.
                    if (fixValues && p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
                        // aapt2-only shorthand "<id name=.../>" -> aapt1 "<item type="id" name=.../>"
                        String x = Files.readString(p).replaceAll("<id\\s+name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
                        Files.writeString(t, x);
                    } else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        static void exec(List<String> cmd) throws Exception {
            String out = execOut(cmd);
            for (String l : out.split("\n")) {
                // noise from loading the shim next to framework-res.apk (two packages with id 0x01)
                if (l.isBlank() || l.contains("ResTable_typeSpec entry count inconsistent") || l.contains("is beyond type entryCount")) continue;
                System.out.println("[aapt] " + l);
            }
        }

        static String execOut(List<String> cmd) throws Exception {
            // stderr is merged into stdout, and all output is read before waitFor, so a full pipe
            // cannot stall the process.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            // A non-zero exit throws with the full command line and its output.
            if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd) + "\n" + out);
            return out;
        }

        // ---- binary rewrite of type ids (resources.arsc + compiled XML), see step 6 ----
        static void rewriteApk(Path apk, int a, int b) throws IOException {
            // The apk is rewritten into a sibling .tmp file that replaces it only after all
            // entries are written. If an exception occurs first, the apk itself is untouched.
            Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
            try (ZipFile zf = new ZipFile(apk.toFile()); ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(tmp))) {
                for (ZipEntry e : Collections.list(zf.entries())) {
                    byte[] data;
                    try (InputStream in = zf.getInputStream(e)) { data = in.readAllBytes(); }
                    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    if (e.getName().equals("resources.arsc")) rewriteTable(bb, a, b);
                    else if (data.length >= 8 && bb.getShort(0) == 0x0003 && bb.getShort(2) == 8) rewriteXml(bb, a, b);
                    ZipEntry ne = new ZipEntry(e.getName());
                    ne.setMethod(e.getMethod());
                    // A STORED entry needs its size and CRC set before putNextEntry, whereas
                    // DEFLATED entries get them from the stream.
                    if (e.getMethod() == ZipEntry.STORED) {
                        CRC32 crc = new CRC32(); crc.update(data);
                        ne.setSize(data.length); ne.setCompressedSize(data.length); ne.setCrc(crc.getValue());
                    }
                    zo.putNextEntry(ne); zo.write(data); zo.closeEntry();
                }
            }
            Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
        }

        /**
         * For the four listed data types, the 32-bit data at offset 4 is passed through swapType.
         * All other values are left as they are.
         */
        static void fixValue(java.nio.ByteBuffer bb, int resValue, int a, int b) {   // Res_value{size u16,res0 u8,type u8,data u32}
            int type = bb.get(resValue + 3) & 0xff;
            if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) bb.putInt(resValue + 4, swapType(bb.getInt(resValue + 4), a, b));
        }

        static void rewriteTable(java.nio.ByteBuffer bb, int a, int b) {
            // Walks the top-level chunks after the table header by their size fields and rewrites
            // each package chunk.
            int pos = bb.getShort(2) & 0xffff;                 // skip RES_TABLE header
            while (pos < bb.limit()) {
                int type = bb.getShort(pos) & 0xffff, size = bb.getInt(pos + 4);
                if (type == 0x0200) rewritePackage(bb, pos, a, b);
                pos += size;
            }
        }

        static void rewritePackage(java.nio.ByteBuffer bb, int pkg, int a, int b) {
            // Only package id 0x7f is changed.
            if (bb.getInt(pkg + 8) != 0x7f) return;
            int headerSize = bb.getShort(pkg + 2) & 0xffff, pkgSize = bb.getInt(pkg + 4);
            // type name string pool: swap the offsets of names #a and #b (index = type id - 1)
            int ts = pkg + bb.getInt(pkg + 8 + 4 + 256);
            int count = bb.getInt(ts + 8), offs = ts + (bb.getShort(ts + 2) & 0xffff);
            if (Math.max(a, b) > count) throw new IllegalStateException("type string pool too small: " + count);
            // Type name n sits at string index n-1. Swapping the two offsets keeps the names
            // matched to the swapped type ids.
            int oa = bb.getInt(offs + 4 * (a - 1)), ob = bb.getInt(offs + 4 * (b - 1));
            bb.putInt(offs + 4 * (a - 1), ob); bb.putInt(offs + 4 * (b - 1), oa);
            int pos = pkg + headerSize;
            while (pos < pkg + pkgSize) {
                int type = bb.getShort(pos) & 0xffff, hs = bb.getShort(pos + 2) & 0xffff, size = bb.getInt(pos + 4);
                if (type == 0x0202 || type == 0x0201) {           // typeSpec / type: id byte at +8
                    int id = bb.get(pos + 8) & 0xff;
                    if (id == a) bb.put(pos + 8, (byte) b); else if (id == b) bb.put(pos + 8, (byte) a);
                }
                if (type == 0x0201) {
                    int entryCount = bb.getInt(pos + 12), entriesStart = bb.getInt(pos + 16);
                    if ((bb.get(pos + 9) & 0x01) != 0) throw new IllegalStateException("sparse type chunks not supported");
                    for (int i = 0; i < entryCount; i++) {
                        // Entry offsets follow the chunk header, and -1 marks a missing entry.
                        int off = bb.getInt(pos + hs + 4 * i);
                        if (off == -1) continue;
                        int e = pos + entriesStart + off;
                        int esize = bb.getShort(e) & 0xffff, flags = bb.getShort(e + 2) & 0xffff;
                        // A complex entry holds a parent reference at +8 and a map count at +12.
                        // Its 12-byte map items each hold a name id followed by a Res_value, and
                        // both are swapped.
                        if ((flags & 0x0001) != 0) {                // complex: parent + count maps
                            bb.putInt(e + 8, swapType(bb.getInt(e + 8), a, b));
                            int cnt = bb.getInt(e + 12), m = e + esize;
                            for (int j = 0; j < cnt; j++, m += 12) {
                                bb.putInt(m, swapType(bb.getInt(m), a, b));
                                fixValue(bb, m + 4, a, b);
                            }
                        } else fixValue(bb, e + esize, a, b);
                    }
                }
                pos += size;
            }
        }

        static void rewriteXml(java.nio.ByteBuffer bb, int a, int b) {
            // Skips the 8-byte XML file header.
            int pos = 8;
            while (pos < bb.limit()) {
                int type = bb.getShort(pos) & 0xffff, hs = bb.getShort(pos + 2) & 0xffff, size = bb.getInt(pos + 4);
                if (type == 0x0180) {                               // resource map
                    // The resource map lists an attribute resource id for each attribute name, and
                    // each of those ids is swapped.
                    for (int p = pos + hs; p < pos + size; p += 4) bb.putInt(p, swapType(bb.getInt(p), a, b));
                } else if (type == 0x0102) {                        // start element
                    int ext = pos + hs;
                    // attributeStart, attributeSize and attributeCount are read from the element
                    // extension. Each attribute's typed value sits 12 bytes into its record.
                    int attrStart = bb.getShort(ext + 8) & 0xffff, attrSize = bb.getShort(ext + 10) & 0xffff, attrCount = bb.getShort(ext + 12) & 0xffff;
                    for (int i = 0; i < attrCount; i++) fixValue(bb, ext + attrStart + i * attrSize + 12, a, b);
                } else if (type == 0x0104) {                        // CDATA
                    // The CDATA typed value follows its 4-byte data string index.
                    fixValue(bb, pos + hs + 4, a, b);
                }
                pos += size;
            }
        }
    }
}
