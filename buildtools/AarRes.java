/*
 * AarRes: turns the project's AAR dependencies into something javac, kotlinc and Robolectric can use,
 * with Debian's aapt (v1, Android 10) and its API 29 framework-res.apk.  Run by exec-maven-plugin
 * in generate-sources as a Java single-file program (`java buildtools/AarRes.java key=value ...`).
 *
 *  1. unzips every AAR listed (in Maven's order, which is the pom's declaration order) into
 *     target/aar/NNN-name/ and copies its classes.jar (+ libs/*.jar) classes into target/classes
 *     (AARs only reachable in test scope go to target/test-classes);
 *     AARs whose path contains an entry of classOnlyAars= give classes only (no res, no R);
 *  2. copies each AAR's res/ into target/aar-res/NNN-name/, making it digestible for aapt 1:
 *       - drops qualifier folders for API levels above the framework's (-v30 and up for API 29),
 *       - <id name=".."/>                  -> <item type="id" name=".."/>
 *       - <macro name="..">v</macro>        -> removed; every @macro/.. reference replaced by v
 *       - <dimen name="..">30%</dimen>      -> <item type="dimen" format="fraction" ..>30%</item>
 *       - <attr format=".." name="android:.."/> -> format removed (aapt1: "already defined")
 *       - @+id/.. first seen in layouts etc.  -> declared up front in values/aapt1_ids.xml
 *         (aapt1 cannot forward-reference an id declared later in the same file)
 *  3. android: attributes that the kept resources use but API 29 lacks (e.g. android:lStar, used by
 *     androidx.core's ColorStateListItem styleable) are declared in a tiny supplementary "android"
 *     package with the IDs that android.R.attr has in the android-all jar, passed as a second -I;
 *  4. runs aapt package once for own res + all AAR res, writing R.java for the app package, the
 *     extra own packages and every AAR package that has a non-empty R.txt, plus the resource APK
 *     that Robolectric loads (android_resource_apk).
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All state is static and shared by the helpers: main fills opt, build and fwApi before any helper
 * reads them, and log gathers lines from prepareRes that main writes out at the end.
 */
public class AarRes {
    static Map<String, String> opt = new HashMap<>();
    static Path build;
    static int fwApi;
    /**
     * prepareRes appends one or two lines per library, and main inserts its summary at index 0, so
     * the summary heads aar-res.log and is also what gets printed.
     */
    static final List<String> log = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=', so values may contain '='. An argument with no
        // '=' makes substring(0, -1) throw, so every argument must be key=value. A repeated key
        // keeps its last value.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        build = Paths.get(req("buildDir"));
        // prepareRes drops any resource folder whose -vNN qualifier is above this number.
        fwApi = Integer.parseInt(opt.getOrDefault("frameworkApi", "29"));
        String aapt = opt.getOrDefault("aapt", "aapt");
        Path framework = Paths.get(req("frameworkRes"));
        // die exits the JVM with status 1, so nothing below runs without the framework APK.
        if (!Files.isRegularFile(framework))
            die(framework + " missing: apt-get install -y aapt android-framework-res");

        // up-to-date check: same options, same AAR list, same own res/manifest, same tool -> nothing to do
        Path stamp = build.resolve("aar-res.stamp");
        // The fingerprint is computed before anything is deleted, so it can be compared with the
        // stamp of the last successful run.
        String fingerprint = fingerprint(args);
        if (Files.exists(stamp) && read(stamp).equals(fingerprint)) {
            System.out.println("AarRes: up to date (" + stamp + ")");
            return;
        }
        // The stamp is removed before any work and written again only after the final step. A run
        // that fails midway therefore leaves no stamp, and the next run starts over.
        Files.deleteIfExists(stamp);

        List<Path> mainAars = readList(Paths.get(req("mainAars")));
        List<Path> allAars = readList(Paths.get(req("allAars")));
        Set<Path> mainSet = new HashSet<>(mainAars);
        // Main-scope AARs come first, in their listed order. Entries of allAars already in
        // mainAars are skipped, so the NNN numbering and the later -S order follow this combined
        // list.
        List<Path> order = new ArrayList<>(mainAars);
        for (Path p : allAars) if (!mainSet.contains(p)) order.add(p);

        Path aarDir = build.resolve("aar"), resDir = build.resolve("aar-res");
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        // The unpacked AARs and the prepared res are wiped because the numbered names can shift
        // between runs. The class output folders are only added to, never cleared.
        deleteTree(aarDir); deleteTree(resDir);
        Files.createDirectories(classes); Files.createDirectories(testClasses);

        List<Path> libRes = new ArrayList<>();
        LinkedHashSet<String> extraPackages = new LinkedHashSet<>();
        // ownPackages may be separated by ':' or ','.
        for (String p : opt.getOrDefault("ownPackages", "").split("[:,]")) if (!p.isBlank()) extraPackages.add(p.trim());
        // Each entry is matched as a substring of the AAR path. Blank entries, including the one
        // produced by an empty option, are ignored when matched.
        List<String> classOnly = Arrays.asList(opt.getOrDefault("classOnlyAars", "").split(","));
        int n = 0;
        for (Path aar : order) {
            // Example: the third AAR in order, foo.aar, gives n = 2 and the folder name 002-foo.
            String name = String.format("%03d-%s", n++, aar.getFileName().toString().replaceAll("\\.aar$", ""));
            Path dir = aarDir.resolve(name);
            // A null filter keeps every entry of the AAR.
            unzip(aar, dir, null);
            Path dest = mainSet.contains(aar) ? classes : testClasses;
            Path cj = dir.resolve("classes.jar");
            // keepClassEntry leaves out manifests, signature files, module-info and multi-release
            // entries. Classes of different jars with the same name overwrite one another.
            if (Files.exists(cj)) unzip(cj, dest, AarRes::keepClassEntry);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs))
                try (Stream<Path> s = Files.list(libs)) {
                    // The jars are sorted so that, when two of them hold the same entry, the later
                    // one in name order always wins.
                    for (Path j : s.filter(x -> x.toString().endsWith(".jar")).sorted().collect(Collectors.toList()))
                        unzip(j, dest, AarRes::keepClassEntry);
                }
            // A class-only AAR skips both its res and its R.txt, so it adds no -S folder and no
            // extra R package.
            if (classOnly.stream().anyMatch(c -> !c.isBlank() && aar.toString().contains(c))) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path out = resDir.resolve(name);
                prepareRes(res, out);
                // The prepared folder can end up empty when every file sat in a dropped -vNN
                // folder. aapt then gets no -S for it.
                if (hasFiles(out)) libRes.add(out);
            }
            Path rtxt = dir.resolve("R.txt");
            Path man = dir.resolve("AndroidManifest.xml");
            // A library gets an R class only if its R.txt is non-empty and its manifest has a
            // package attribute. The first package="..." in the manifest text is taken.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(man));
                if (m.find()) extraPackages.add(m.group(1));
            }
        }

        Path manifest = Paths.get(req("manifest"));
        Matcher mp = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
        // The app's own package is removed from the extras, because aapt already writes its R from
        // the -M manifest.
        if (mp.find()) extraPackages.remove(mp.group(1));

        List<Path> ownRes = new ArrayList<>();
        // resDirs is a comma list. Entries that are not existing folders are skipped here, while
        // fingerprint still records them as missing.
        for (String s : opt.getOrDefault("resDirs", "").split(",")) if (!s.isBlank() && Files.isDirectory(Paths.get(s.trim()))) ownRes.add(Paths.get(s.trim()));

        // android: attributes used but unknown to the API-level framework-res: supplementary package
        Set<String> fwAttrs = frameworkAttrs(aapt, framework);
        Set<String> used = new TreeSet<>();
        for (Path r : concat(ownRes, libRes)) collectAndroidAttrs(r, used);
        // What remains after removing the framework's names are the android: attributes that
        // framework-res lacks, kept in sorted order by the TreeSet.
        used.removeAll(fwAttrs);
        List<String> includes = new ArrayList<>(List.of(framework.toString()));
        // The supplement is built and passed as a second -I only when some attribute is missing,
        // so androidAllJar is needed only then.
        if (!used.isEmpty()) includes.add(buildSupplement(aapt, used).toString());

        Path gen = build.resolve(opt.getOrDefault("genDir", "generated-sources/r"));
        // The generated sources are wiped so that R.java files of packages no longer present do
        // not linger.
        deleteTree(gen); Files.createDirectories(gen);
        Path apk = build.resolve(opt.getOrDefault("apk", "resources.ap_"));
        // -f overwrites existing outputs. -m creates package folders under the -J directory.
        // --auto-add-overlay lets a later -S folder add resources that earlier folders lack,
        // instead of rejecting them.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString()));
        // Own res folders come first, then the library folders in AAR order.
        for (Path r : concat(ownRes, libRes)) { cmd.add("-S"); cmd.add(r.toString()); }
        for (String i : includes) { cmd.add("-I"); cmd.add(i); }
        Path assets = Paths.get(opt.getOrDefault("assets", "-"));
        // The "-" default is not a directory, so -A is added only when an assets folder is given
        // and exists.
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // The exact command is saved so it can be rerun by hand against aapt.log.
        Files.writeString(build.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd, build.resolve("aapt.log"));
        // The generated R sources are compiled straight into the main classes folder.
        compileR(gen, classes);
        log.add(0, String.format("AarRes: %d AARs (%d with res), R for %d extra packages, supplement attrs %s -> %s",
                order.size(), libRes.size(), extraPackages.size(), used, apk));
        Files.write(build.resolve("aar-res.log"), log);
        // The stamp is written last, after aapt and javac have both succeeded.
        Files.writeString(stamp, fingerprint);
        System.out.println(log.get(0));
    }

    /** Options, AAR lists, and size+mtime of the manifest, own res, framework-res and this tool; plus "outputs exist". */
    static String fingerprint(String[] args) throws IOException {
        // Every argument is part of the fingerprint, so changing any option forces a rerun.
        StringBuilder sb = new StringBuilder(String.join("\n", args)).append('\n');
        List<Path> inputs = new ArrayList<>();
        for (String k : List.of("manifest", "frameworkRes", "self", "assets"))
            if (opt.containsKey(k)) inputs.add(Paths.get(opt.get(k)));
        for (String s : opt.getOrDefault("resDirs", "").split(",")) if (!s.isBlank()) inputs.add(Paths.get(s.trim()));
        for (Path in : inputs) {
            if (!Files.exists(in)) { sb.append(in).append(" missing\n"); continue; }
            // Each input is walked and its files are listed in sorted order with size and
            // modification time. A directory input therefore changes the fingerprint when any file
            // under it is added, removed or touched.
            try (Stream<Path> s = Files.walk(in)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                    sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            }
        }
        for (String k : List.of("mainAars", "allAars")) {
            Path p = Paths.get(opt.getOrDefault(k, "-"));
            // The AAR lists are compared by their contents, the joined paths, not by the files'
            // timestamps.
            sb.append(Files.exists(p) ? read(p).trim() : "none").append('\n');
        }
        Path apk = build.resolve(opt.getOrDefault("apk", "resources.ap_"));
        Path gen = build.resolve(opt.getOrDefault("genDir", "generated-sources/r"));
        boolean r = Files.exists(build.resolve("classes/" + opt.getOrDefault("rClass", "R.class")));
        // If the APK, the generated folder or the chosen R class is gone, this line reads false.
        // The fingerprint then no longer matches a stamp that recorded true.
        sb.append("outputs ").append(Files.exists(apk) && Files.isDirectory(gen) && r).append('\n');
        return sb.toString();
    }

    /** R classes are compiled here, once per resource change, so that javac's module builds skip their ~89 MB. */
    static void compileR(Path gen, Path classes) throws IOException {
        // Every .java file under gen is passed to the in-process system compiler. The null streams
        // leave its output on the standard streams, and a nonzero result stops the build.
        List<String> a = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> s = Files.walk(gen)) {
            s.filter(f -> f.toString().endsWith(".java")).forEach(f -> a.add(f.toString()));
        }
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, a.toArray(new String[0])) != 0)
            die("javac failed on the R classes in " + gen);
    }

    // ---------------------------------------------------------------- resources

    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");
    /**
     * DOTALL with a lazy body lets a value span lines and stop at the first </macro>. The trailing
     * whitespace is swallowed, so removing a definition leaves no blank line.
     */
    static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * Only empty <id> elements match, whether self-closing or with a blank body. An <id> with text
     * inside is left unchanged.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
    /**
     * Only a number followed by % or %p matches, for example 30% or -12.5%p. Ordinary dimens such
     * as 16dp are left alone.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    /**
     * The format may come before or after the name. Only a self-closing tag with exactly these
     * attributes matches, and the replacement keeps the name alone.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"(android:[^\"]+)\"(?:\\s+format=\"[^\"]*\")?\\s*/>");
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    /**
     * The first pass reads macro definitions from every values*.xml, including folders that the
     * second pass drops. A reference can therefore use a macro defined in any values file of the
     * library. When a name is defined twice, the later file in sorted path order wins.
     */
    static void prepareRes(Path src, Path dst) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            // The top segment is the type folder, such as values-night or layout.
            String top = src.relativize(f).getName(0).toString();
            if (top.startsWith("values") && f.toString().endsWith(".xml")) {
                Matcher m = MACRO_DEF.matcher(read(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        Set<String> dropped = new TreeSet<>();
        Set<String> plusIds = new TreeSet<>();
        int[] fixes = new int[5]; // id tags, macro refs, fraction dimens, android attr formats, files changed
        for (Path f : files) {
            Path rel = src.relativize(f);
            String top = rel.getName(0).toString();
            Matcher vq = VERSION_QUALIFIER.matcher(top);
            // A too-new folder is skipped file by file. Its name is recorded once for the log.
            if (vq.find() && Integer.parseInt(vq.group(1)) > fwApi) { dropped.add(top); continue; }
            Path out = dst.resolve(rel.toString());
            Files.createDirectories(out.getParent());
            // Non-XML files such as images are copied unchanged.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
            String t = read(f), o = t;
            if (top.startsWith("values")) {
                // Definitions are stripped first, so the @macro references counted and replaced
                // below are only those outside definitions.
                t = MACRO_DEF.matcher(t).replaceAll("");
                fixes[0] += count(ID_TAG, t);
                t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                fixes[2] += count(FRACTION_DIMEN, t);
                t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                String before = t;
                t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("<attr name=\"$1\"/>");
                // The count is taken on the text before the rewrite, with a pattern that matches
                // an attr carrying both a format and an android: name.
                if (!t.equals(before)) fixes[3] += count(Pattern.compile("<attr\\s+[^>]*format=\"[^\"]*\"[^>]*name=\"android:|<attr\\s+name=\"android:[^\"]+\"\\s+format="), before);
            } else {
                // @+id names are gathered from all non-values XML files of this library into one
                // sorted set.
                Matcher m = PLUS_ID.matcher(t);
                while (m.find()) plusIds.add(m.group(1));
            }
            // The count is taken before substitution, so it counts only first-level references.
            fixes[1] += count(MACRO_REF, t);
            // Up to 8 rounds are run, so a macro whose value is itself a @macro reference is
            // resolved through up to 8 levels. An undefined name aborts with the macro and the
            // file in the message.
            for (int i = 0; i < 8 && t.contains("@macro/"); i++) {
                t = MACRO_REF.matcher(t).replaceAll(r -> {
                    String v = macros.get(r.group(1));
                    if (v == null) throw new IllegalStateException("undefined macro " + r.group() + " in " + f);
                    return Matcher.quoteReplacement(v);
                });
            }
            // Untouched files are copied byte for byte. Rewritten ones are written as UTF-8 text
            // and counted in fixes[4].
            if (t.equals(o)) Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            else { Files.writeString(out, t); fixes[4]++; }
        }
        // Every collected id is declared once, in sorted order, in a values file of the prepared
        // folder. aapt then knows the ids before any layout uses them.
        if (!plusIds.isEmpty()) {
            Files.createDirectories(dst.resolve("values"));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : plusIds) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.writeString(dst.resolve("values/aapt1_ids.xml"), sb.append("</resources>\n"));
        }
        // src is the library's res folder, so its parent's name is the NNN-name folder used in the
        // log.
        String lib = src.getParent().getFileName().toString();
        if (!dropped.isEmpty()) log.add(lib + ": dropped " + dropped);
        if (fixes[4] > 0 || !plusIds.isEmpty())
            log.add(String.format("%s: %d files rewritten: <id> tags %d, @macro refs %d (macros %d), %% dimens %d, android attr formats %d; %d @+id declared up front",
                    lib, fixes[4], fixes[0], fixes[1], macros.size(), fixes[2], fixes[3], plusIds.size()));
    }

    /**
     * Exactly one of four groups is set per match: an attr in a styleable, a style item name, an
     * android:x= attribute on an element, or a ?android:x or ?android:attr/x theme reference.
     */
    static final Pattern ANDROID_ATTR_USE = Pattern.compile(
            "(?:<attr\\s+name=\"android:([A-Za-z0-9_]+)\"|<item\\s+name=\"android:([A-Za-z0-9_]+)\"|\\sandroid:([A-Za-z0-9_]+)\\s*=|\\?android:(?:attr/)?([A-Za-z0-9_]+))");

    /**
     * Every XML file under the folder is scanned, not only values files. Names are added to the
     * caller's shared set.
     */
    static void collectAndroidAttrs(Path res, Set<String> out) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = ANDROID_ATTR_USE.matcher(read(f));
                while (m.find()) for (int g = 1; g <= 4; g++) if (m.group(g) != null) out.add(m.group(g));
            }
        }
    }

    static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
        Path dump = build.resolve("framework-res-dump.txt");
        run(List.of(aapt, "dump", "resources", framework.toString()), dump);
        Set<String> names = new HashSet<>();
        // 0x0101xxxx are the IDs of the android package's attr type, so only framework attribute
        // names are collected from the dump.
        Matcher m = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_]+)").matcher(read(dump));
        while (m.find()) names.add(m.group(1));
        // Fewer than 1000 names means the dump could not be read as expected. The build stops
        // instead of treating nearly every attribute as missing.
        if (names.size() < 1000) die("could not read attrs of " + framework + " (found " + names.size() + ")");
        return names;
    }

    /** Declares the missing android:attr names, with android.R.attr's IDs from the android-all jar, as package "android". */
    static Path buildSupplement(String aapt, Set<String> attrs) throws Exception {
        Path jar = Paths.get(req("androidAllJar"));
        Path dir = build.resolve("android-supplement");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The null parent means classes resolve only from the jar and the bootstrap loader.
        // forName with false loads R$attr without running its initializer.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            Class<?> rAttr = Class.forName("android.R$attr", false, cl);
            for (String a : attrs) {
                Field f;
                try { f = rAttr.getField(a); } catch (NoSuchFieldException e) {
                    die("android:" + a + " is used by a library resource but is neither in " + opt.get("frameworkRes") + " nor in android.R.attr of " + jar);
                    // die never returns; the return is only there for the compiler.
                    return null;
                }
                // format unknown from R.attr: allow anything a value can be (only the ID matters in styleables)
                sb.append(String.format("  <attr name=\"%s\" format=\"reference|color|boolean|integer|float|dimension|fraction|string\"/>\n", a));
                // getField finds the public static int constant, and getInt(null) reads its value.
                // The public tag pins the attribute to that ID, written as 8 hex digits.
                sb.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", a, f.getInt(null)));
            }
        }
        Files.writeString(dir.resolve("res/values/attrs.xml"), sb.append("</resources>\n"));
        // The package is named android so that the library resources resolve these names as
        // android: attributes.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("android-supplement.apk");
        // -x builds the package with the framework's package ID rather than the application ID,
        // which matches the 0x0101 IDs pinned above.
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), dir.resolve("aapt.log"));
        return apk;
    }

    // ---------------------------------------------------------------- helpers

    static boolean keepClassEntry(String name) {
        return !(name.equals("META-INF/MANIFEST.MF") || name.startsWith("META-INF/versions/")
                || name.endsWith("module-info.class") || name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"));
    }

    interface Filter { boolean keep(String name); }

    static void unzip(Path zip, Path dest, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (filter != null && !filter.keep(e.getName())) continue;
                // The entry path is normalized before the check, so a name that climbs out of dest
                // with .. is rejected with an IOException.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + zip);
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry from the zip stream. REPLACE_EXISTING
                // lets later archives overwrite files of the same name.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> cmd, Path logFile) throws Exception {
        Process p;
        try {
            // Output and error are merged into one log file.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
        } catch (IOException e) {
            die("cannot run " + cmd.get(0) + " (" + e.getMessage() + "): apt-get install -y aapt android-framework-res");
            return;
        }
        int rc = p.waitFor();
        if (rc != 0) {
            // On a nonzero exit the whole log is echoed to stderr before stopping.
            System.err.println(read(logFile));
            die("failed (" + rc + "): " + String.join(" ", cmd) + "\n(see " + logFile + ")");
        }
    }

    static List<Path> readList(Path f) throws IOException {
        List<Path> r = new ArrayList<>();
        if (!Files.exists(f)) return r;
        // Entries are separated by File.pathSeparator. A missing list file gives an empty list
        // rather than an error.
        for (String s : read(f).trim().split(File.pathSeparator)) if (!s.isBlank()) r.add(Paths.get(s.trim()));
        return r;
    }

    static boolean hasFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    static <T> List<T> concat(List<T> a, List<T> b) { List<T> r = new ArrayList<>(a); r.addAll(b); return r; }

    static int count(Pattern p, String s) { Matcher m = p.matcher(s); int n = 0; while (m.find()) n++; return n; }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /**
     * A missing option stops the program, so callers never get null.
     */
    static String req(String k) { String v = opt.get(k); if (v == null) die("missing option " + k + "="); return v; }

    static void die(String msg) { System.err.println("AarRes: " + msg); System.exit(1); }
}
