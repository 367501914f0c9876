import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's
 * single-file source launcher: java tools/PrepareAndroid.java key=value ... (see the pom).
 * Maven has already copied the AAR dependencies to aars/main/*.aar (compile scope) and
 * aars/test/*.aar (test scope only). This step
 *  1. unpacks each AAR next to it and puts the classes of its classes.jar (and libs/*.jar)
 *     into classes/ (main) or testClasses/ (test), where kotlinc, javac and surefire see them;
 *  2. runs Debian's aapt over the app's res/ and every AAR's res/, giving R.java for the app
 *     package and for every library package with resources (--extra-packages), and the
 *     binary resource package (apk);
 *  0. copies the Kotlin sources to compile (src/main/java less the pom's exclude list) to srcOut;
 *  3. writes com/android/tools/test_config.properties into testClasses/, which makes
 *     Robolectric load that resource package and the manifest.
 * Needs the Debian packages aapt and android-framework-res.
 */
public class PrepareAndroid {
  public static void main(String[] argv) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : argv) {
      int i = s.indexOf('=');
      a.put(s.substring(0, i), s.substring(i + 1));
    }
    String aapt = a.getOrDefault("aapt", "aapt");
    Path framework = Path.of(a.get("framework"));
    Path manifest = Path.of(a.get("manifest"));
    String appPackage = a.get("package");
    if (!Files.isRegularFile(manifest)) fail("no Android manifest at " + manifest);
    if (!Files.isRegularFile(framework)) fail("no " + framework + ": apt-get install aapt android-framework-res");
    Set<String> frameworkAttrs = frameworkAttrs(aapt, framework);
    copySources(Path.of(a.get("src")), Path.of(a.get("srcOut")), a.getOrDefault("exclude", ""));

    List<Path> resDirs = new ArrayList<>();
    Path appRes = Path.of(a.get("res"));
    if (Files.isDirectory(appRes)) resDirs.add(appRes); // first, so the app's resources win
    Set<String> packages = new TreeSet<>();
    for (String scope : List.of("main", "test")) {
      Path classes = Path.of(a.get(scope.equals("main") ? "classes" : "testClasses"));
      Path dir = Path.of(a.get("aars")).resolve(scope);
      if (!Files.isDirectory(dir)) continue;
      for (Path aar : list(dir, ".aar")) {
        String name = aar.getFileName().toString();
        Path out = dir.resolve(name.substring(0, name.length() - 4));
        unzip(aar, out);
        if (Files.exists(out.resolve("classes.jar"))) unzip(out.resolve("classes.jar"), classes);
        if (Files.isDirectory(out.resolve("libs"))) {
          for (Path jar : list(out.resolve("libs"), ".jar")) unzip(jar, classes);
        }
        if (Files.isDirectory(out.resolve("res"))) {
          fixForAapt1(out.resolve("res"), frameworkAttrs);
          resDirs.add(out.resolve("res"));
        }
        // an empty R.txt means the library has no resources and so no R class
        Path rTxt = out.resolve("R.txt");
        if (Files.exists(out.resolve("AndroidManifest.xml")) && (!Files.exists(rTxt) || Files.size(rTxt) > 0)) {
          packages.add(packageOf(out.resolve("AndroidManifest.xml")));
        }
      }
    }
    packages.remove(appPackage);

    Path rDir = Path.of(a.get("rDir"));
    Path apk = Path.of(a.get("apk"));
    Files.createDirectories(rDir);
    Files.createDirectories(apk.getParent());
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", framework.toString(), "--custom-package", appPackage,
        "-J", rDir.toString(), "-F", apk.toString()));
    for (Path r : resDirs) {
      cmd.add("-S");
      cmd.add(r.toString());
    }
    if (!packages.isEmpty()) {
      cmd.add("--extra-packages");
      cmd.add(String.join(":", packages));
    }
    int rc = start(new ProcessBuilder(cmd).inheritIO()).waitFor();
    if (rc != 0) fail("aapt failed (" + rc + "): " + String.join(" ", cmd));

    Path cfg = Path.of(a.get("testClasses")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + appPackage + "\n");
    System.out.println("[android] " + resDirs.size() + " res dirs; R for " + appPackage + " and "
        + packages.size() + " library packages; " + apk);
  }

  /** Copies the sources to compile: all of src but the files that the pom's list still leaves out. */
  static void copySources(Path src, Path out, String exclude) throws IOException {
    Set<String> left = Arrays.stream(exclude.split("[\\s,]+")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    if (Files.isDirectory(out)) {
      try (Stream<Path> s = Files.walk(out)) {
        for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
      }
    }
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        String rel = src.relativize(f).toString();
        if (left.remove(rel)) continue;
        Files.createDirectories(out.resolve(rel).getParent());
        Files.copy(f, out.resolve(rel));
      }
    }
    if (!left.isEmpty()) fail("left out in the pom but not in " + src + ": " + left);
  }

  /** The android:attr names that the framework-res.apk given to aapt defines. */
  static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
    Process p = start(new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true));
    Pattern spec = Pattern.compile("^\\s*spec resource 0x\\w+ android:attr/(\\w+):");
    Set<String> attrs = new HashSet<>();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (m.find()) attrs.add(m.group(1));
      }
    }
    if (p.waitFor() != 0 || attrs.isEmpty()) fail("cannot list the attributes of " + framework);
    return attrs;
  }

  /**
   * Library res/ is written for aapt2 and a newer framework than Debian's framework-res.apk
   * (API 29). Rewrite the short form <id name="x"/>, which aapt (v1) does not know, and turn a
   * declare-styleable entry <attr name="android:x"/> whose framework attribute is newer (e.g.
   * android:lStar of API 31 in androidx.core) into a local attribute android_x: the R.styleable
   * index field keeps its name (no NoSuchFieldError in library code), but a value given as
   * android:x in XML is not seen through it.
   */
  static void fixForAapt1(Path res, Set<String> frameworkAttrs) throws IOException {
    Pattern fwAttr = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*/>");
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String x = Files.readString(f);
        String y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = fwAttr.matcher(y);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          String r = m.group();
          if (!frameworkAttrs.contains(m.group(1))) {
            System.out.println("[android] android:" + m.group(1) + " is newer than the framework-res: made local in " + f);
            r = "<attr name=\"android_" + m.group(1)
                + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>";
          }
          m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        if (!sb.toString().equals(x)) Files.writeString(f, sb.toString());
      }
    }
  }

  static String packageOf(Path manifest) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.toFile())
        .getDocumentElement().getAttribute("package");
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
    }
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || e.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
        Path t = dest.resolve(e.getName()).normalize();
        if (!t.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        Files.createDirectories(t.getParent());
        Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static Process start(ProcessBuilder pb) throws IOException {
    try {
      return pb.start();
    } catch (IOException e) {
      fail("cannot run " + pb.command().get(0) + " (" + e.getMessage() + "): apt-get install aapt android-framework-res");
      return null;
    }
  }

  static void fail(String message) {
    System.err.println("[android] " + message);
    System.exit(1);
  }
}
