/*
 * Build step run by the pom (maven-antrun-plugin) in generate-sources: what the Android Gradle
 * plugin would do for a plain Maven build.
 *
 * Arguments: project dir, target dir, framework-res.apk, runtime AARs, test AARs (path lists).
 * 1. Jetifies the AARs that still name the old support library.
 * 2. Unpacks each AAR; its classes go to target/classes (test AARs: target/test-classes).
 * 3. Patches library resources for Debian's aapt1.
 * 4. Runs aapt: target/resources.ap_ and the app's R, then writes each library's R from its
 *    R.txt with the app's values.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member is static and main is the only entry point, so the steps share state only through
 * the folder layout under target: aars holds the unpacked and jetified AARs, library-ids holds the
 * generated id resources, aapt holds R.txt, and generated-sources/r holds every R.java.
 */
public class AndroidBuild {

  /**
   * Matches an attr that gives a format to a framework android: attribute, in either attribute
   * order, and captures the name part in group 1 or 2; the unmatched group becomes empty, so
   * "<attr $1$2" drops the format, e.g. <attr format="string" name="android:text" becomes <attr
   * name="android:text".
   */
  static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile(
      "<attr format=\"[^\"]*\" (name=\"android:)|<attr (name=\"android:[^\"]+\") format=\"[^\"]*\"");
  /**
   * Rewrites the id shorthand to the generic item form, e.g. <id name="x"/> becomes <item
   * type="id" name="x"/>.
   */
  static final Pattern ID_SHORTHAND = Pattern.compile("<id name=");
  /**
   * Group 1 is the id name after @+id/, so @+id/toolbar yields toolbar.
   */
  static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
  static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    Path project = Path.of(args[0]);
    Path target = Path.of(args[1]);
    String framework = args[2];
    List<String> runtime = paths(args[3]);
    List<String> test = paths(args.length > 4 ? args[4] : "");
    // An AAR on both lists stays runtime only, so it is not also unpacked into test-classes.
    test.removeAll(runtime);

    Path apk = target.resolve("resources.ap_");
    Path stamp = target.resolve("android-build.stamp");
    // The stamp is skipped only when it and the APK exist and every file under these four project
    // paths is older than it.
    if (Files.exists(stamp) && Files.exists(apk) && newest(project.resolve("src/main/res"),
        project.resolve("src/main/AndroidManifest.xml"), project.resolve("pom.xml"),
        project.resolve("tools")) < Files.getLastModifiedTime(stamp).toMillis()) {
      System.out.println("android resources are up to date");
      return;
    }

    Path aarDir = target.resolve("aars");
    Path classes = target.resolve("classes");
    Path testClasses = target.resolve("test-classes");
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    List<Path> libraries = new ArrayList<>();
    for (String aar : runtime) {
      // Jetifying runs before unpacking, so the unpacked folder comes from the rewritten copy; the
      // order of libraries also sets the order of the -S arguments below.
      libraries.add(unpack(jetifyIfNeeded(Path.of(aar), aarDir), aarDir, classes));
    }
    for (String aar : test) {
      // Test AARs are not jetified and not added to libraries, so aapt never sees their resources.
      unpack(Path.of(aar), aarDir, testClasses);
    }

    // Library resources patched for aapt1, and every library @+id declared up front.
    Set<String> ids = new TreeSet<>();
    for (Path library : libraries) {
      Path res = library.resolve("res");
      if (!Files.isDirectory(res)) {
        continue;
      }
      try (Stream<Path> files = Files.walk(res)) {
        // The stream is cast to an Iterable so a plain loop can call methods that throw
        // IOException, which a forEach lambda cannot.
        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
          String xml = Files.readString(file, StandardCharsets.UTF_8);
          // Ids are taken from every XML file, layouts included, not only from values folders.
          Matcher m = NEW_ID.matcher(xml);
          while (m.find()) {
            ids.add(m.group(1));
          }
          // Only files directly in a values folder or a qualified one such as values-v21 are
          // patched.
          if (file.getParent().getFileName().toString().startsWith("values")) {
            String patched = ID_SHORTHAND.matcher(
                ANDROID_ATTR_FORMAT.matcher(xml).replaceAll("<attr $1$2")).replaceAll("<item type=\"id\" name=");
            // A file whose text no pattern changed is not rewritten.
            if (!patched.equals(xml)) {
              Files.writeString(file, patched, StandardCharsets.UTF_8);
            }
          }
        }
      }
    }
    // The collected ids are sorted and unique, and they go into their own res folder, which is
    // passed to aapt as the last -S.
    Path idRes = target.resolve("library-ids/res/values");
    Files.createDirectories(idRes);
    StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    ids.forEach(id -> idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n"));
    Files.writeString(idRes.resolve("ids.xml"), idXml.append("</resources>\n"));

    Path gen = target.resolve("generated-sources/r");
    Path symbols = target.resolve("aapt");
    Files.createDirectories(gen);
    Files.createDirectories(symbols);
    // -m makes aapt create the package folders under -J, and --auto-add-overlay lets later -S
    // folders add resources the app's res lacks.
    List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
        "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString(),
        "-S", project.resolve("src/main/res").toString()));
    for (Path library : libraries) {
      if (Files.isDirectory(library.resolve("res"))) {
        aapt.add("-S");
        aapt.add(library.resolve("res").toString());
      }
    }
    aapt.add("-S");
    aapt.add(idRes.getParent().toString());
    // aapt output goes straight to the build log; a nonzero exit throws before the stamp is
    // written, so the next run tries again.
    Process process = new ProcessBuilder(aapt).inheritIO().start();
    if (process.waitFor() != 0) {
      throw new IllegalStateException("aapt failed");
    }

    writeLibraryRs(symbols.resolve("R.txt"), libraries, gen);
    // The stamp is written last, so it exists only after a complete run.
    Files.writeString(stamp, "");
  }

  /**
   * Splits on the platform path separator and drops blank entries, so "" gives an empty list and
   * "a.aar::b.aar" on Unix gives [a.aar, b.aar].
   */
  static List<String> paths(String list) {
    List<String> result = new ArrayList<>();
    for (String path : list.split(File.pathSeparator)) {
      if (!path.isBlank()) {
        result.add(path);
      }
    }
    return result;
  }

  /**
   * Returns the largest modification time of any file or folder under the roots, skips missing
   * roots, and returns 0 when nothing exists.
   */
  static long newest(Path... roots) throws IOException {
    long newest = 0;
    for (Path root : roots) {
      if (!Files.exists(root)) {
        continue;
      }
      try (Stream<Path> files = Files.walk(root)) {
        for (Path file : (Iterable<Path>) files::iterator) {
          newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
        }
      }
    }
    return newest;
  }

  /** Libraries outside androidx and material that still name android.support get jetified. */
  static Path jetifyIfNeeded(Path aar, Path aarDir) throws IOException {
    // Backslashes become slashes so the repository path checks also match Windows paths.
    String path = aar.toString().replace('\\', '/');
    if (path.contains("/androidx/") || path.contains("/com/google/android/material/")
        || !mentionsSupportLibrary(Files.newInputStream(aar))) {
      return aar;
    }
    Path out = aarDir.resolve("jetified").resolve(aar.getFileName());
    Files.createDirectories(out.getParent());
    Processor processor = Processor.Companion.createProcessor3(
        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
    processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
    System.out.println("jetified " + aar.getFileName());
    return out;
  }

  /**
   * Stops at the first hit; a nested jar is read into memory and scanned the same way.
   */
  static boolean mentionsSupportLibrary(InputStream in) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.getName().endsWith(".jar")) {
          if (mentionsSupportLibrary(new java.io.ByteArrayInputStream(zip.readAllBytes()))) {
            return true;
          }
          continue;
        }
        // ISO-8859-1 maps each byte to exactly one char, so ASCII names inside binary class files
        // still match.
        String text = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
        if (text.contains("android/support/") || text.contains("android.support.")) {
          return true;
        }
      }
    }
    return false;
  }

  /** Unpacks the AAR and copies its classes.jar and libs/*.jar contents into classes. */
  static Path unpack(Path aar, Path aarDir, Path classes) throws IOException {
    // The folder name is the file name without .aar, e.g. foo-1.0.aar unpacks to aarDir/foo-1.0.
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = aarDir.resolve(name);
    // The AAR is unpacked whole, META-INF included; only the class jars below skip META-INF.
    extract(Files.newInputStream(aar), dir, false);
    List<Path> jars = new ArrayList<>();
    jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs"))) {
      try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
        libs.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
      }
    }
    for (Path jar : jars) {
      // A jar that is absent, such as classes.jar in an AAR without code, is skipped.
      if (Files.exists(jar)) {
        extract(Files.newInputStream(jar), classes, true);
      }
    }
    return dir;
  }

  static void extract(InputStream in, Path dir, boolean skipMetaInf) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.isDirectory() || (skipMetaInf && entry.getName().startsWith("META-INF/"))) {
          continue;
        }
        // The normalize and startsWith check skip entries such as ../x that would land outside
        // dir.
        Path out = dir.resolve(entry.getName()).normalize();
        if (!out.startsWith(dir)) {
          continue;
        }
        Files.createDirectories(out.getParent());
        // Files.copy reads only the current entry, and existing files are overwritten, so reruns
        // and later jars replace earlier copies.
        Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Each library package's R holds its own R.txt symbols with the app's values (as AGP does). */
  static void writeLibraryRs(Path appSymbols, List<Path> libraries, Path gen) throws IOException {
    // R.txt lines look like "int id foo 0x7f0b0001"; the limit of 4 keeps a styleable value like
    // "{ 0x1, 0x2 }" whole, and the key "id foo" maps to the full app line.
    Map<String, String> values = new LinkedHashMap<>();
    for (String line : Files.readAllLines(appSymbols)) {
      String[] parts = line.split(" ", 4);
      if (parts.length == 4) {
        values.put(parts[1] + " " + parts[2], line);
      }
    }
    Map<String, Map<String, Set<String>>> packages = new TreeMap<>();
    for (Path library : libraries) {
      Path rTxt = library.resolve("R.txt");
      Path manifest = library.resolve("AndroidManifest.xml");
      if (!Files.exists(rTxt) || !Files.exists(manifest)) {
        continue;
      }
      Matcher m = PACKAGE.matcher(Files.readString(manifest));
      if (!m.find()) {
        continue;
      }
      // Libraries that share a package merge into one R, with types and names sorted.
      Map<String, Set<String>> types = packages.computeIfAbsent(m.group(1), p -> new TreeMap<>());
      for (String line : Files.readAllLines(rTxt)) {
        String[] parts = line.split(" ", 4);
        // Only symbols that the app's R.txt also defines are kept, so each one has a value below.
        if (parts.length == 4 && values.containsKey(parts[1] + " " + parts[2])) {
          types.computeIfAbsent(parts[1], t -> new TreeSet<>()).add(parts[2]);
        }
      }
    }
    String appPackage = "pl.valsavio.mojlicznik";
    for (Map.Entry<String, Map<String, Set<String>>> pkg : packages.entrySet()) {
      // The app's own R is skipped because aapt already wrote it through -J.
      if (pkg.getKey().equals(appPackage)) {
        continue;
      }
      StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
      for (Map.Entry<String, Set<String>> type : pkg.getValue().entrySet()) {
        java.append("  public static final class ").append(type.getKey()).append(" {\n");
        for (String name : type.getValue()) {
          // parts[0] is the Java type (int or int[]) and parts[3] the app's value, e.g. "public
          // static final int foo = 0x7f0b0001;"; a brace list is a valid int[] initializer.
          String[] parts = values.get(type.getKey() + " " + name).split(" ", 4);
          java.append("    public static final ").append(parts[0]).append(' ').append(name)
              .append(" = ").append(parts[3]).append(";\n");
        }
        java.append("  }\n");
      }
      // The file path follows the package, e.g. a.b becomes gen/a/b/R.java.
      Path file = gen.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, java.append("}\n"));
    }
  }
}
