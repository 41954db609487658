#!/usr/bin/env python3
"""Prepares the Android libraries for the Maven build (run before mvn; see README.md).

Maven puts no AAR on a class path, so this step
1. fetches the exact library closure in build/deps.txt (non-transitively),
2. unpacks each AAR's classes.jar (and libs/*.jar) and res/,
3. runs Debian's aapt over the app's and the libraries' res/ folders: it writes the resources APK that
   Robolectric loads and one R.java per library package (only the symbols of that library),
4. writes two POMs (local.checktv:deps-main and deps-test) into the local Maven repository that name every
   jar, so that pom.xml can depend on them.
"""
import os, re, subprocess, sys, zipfile, hashlib, shutil
from xml.sax.saxutils import escape

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target", "android")
M2 = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def read_deps():
    scopes, scope = {"main": [], "test": []}, "main"
    for line in open(os.path.join(ROOT, "build", "deps.txt")):
        line = line.strip()
        if line in ("[main]", "[test]"):
            scope = line[1:-1]
        elif line:
            parts = line.split(":")
            scopes[scope].append((parts[0], parts[1], parts[2], parts[3] if len(parts) > 3 else "jar"))
    return scopes


def path_of(g, a, v, ext):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.{ext}")


def pom(group, artifact, deps, packaging="pom"):
    rows = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in deps)
    return (f'<project><modelVersion>4.0.0</modelVersion><groupId>{group}</groupId><artifactId>{artifact}</artifactId>'
            f"<version>1</version><packaging>{packaging}</packaging><dependencies>{rows}</dependencies></project>")


def fetch(scopes):
    missing = [d for s in scopes.values() for d in s if not os.path.exists(path_of(*d))]
    if not missing:
        return
    os.makedirs(TARGET, exist_ok=True)
    rows = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v, t in missing)
    with open(os.path.join(TARGET, "fetch-pom.xml"), "w") as f:
        f.write(f'<project><modelVersion>4.0.0</modelVersion><groupId>local.checktv</groupId><artifactId>fetch</artifactId>'
                f"<version>1</version><packaging>pom</packaging><dependencies>{rows}</dependencies></project>")
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(TARGET, "fetch-pom.xml"), "dependency:resolve"], check=True)


def write_jar_artifact(a, v, src):
    """Puts a jar unpacked from an AAR into the local repository as local.aar:<a>:<v>."""
    folder = os.path.join(M2, "local", "aar", a, v)
    os.makedirs(folder, exist_ok=True)
    dst = os.path.join(folder, f"{a}-{v}.jar")
    with open(dst, "wb") as f:
        f.write(src)
    with open(os.path.join(folder, f"{a}-{v}.pom"), "w") as f:
        f.write(pom("local.aar", a, [], "jar").replace("<version>1</version>", f"<version>{v}</version>"))
    return ("local.aar", a, v)


def unpack(g, a, v):
    """Unpacks one AAR: its jars go to the local repository, res/, R.txt and the manifest to target."""
    out = os.path.join(TARGET, "aar", f"{g}.{a}")
    shutil.rmtree(out, ignore_errors=True)
    jars = []
    with zipfile.ZipFile(path_of(g, a, v, "aar")) as z:
        for name in z.namelist():
            if name == "classes.jar":
                jars.append(write_jar_artifact(f"{g}.{a}", v, z.read(name)))
            elif name.startswith("libs/") and name.endswith(".jar"):
                jars.append(write_jar_artifact(f"{g}.{a}-" + os.path.basename(name)[:-4], v, z.read(name)))
            elif name.startswith("res/") or name in ("R.txt", "AndroidManifest.xml"):
                z.extract(name, out)
    res = os.path.join(out, "res")
    for values in (os.path.join(res, d, f) for d in (os.listdir(res) if os.path.isdir(res) else [])
                   if d.startswith("values") for f in os.listdir(os.path.join(res, d))):
        # aapt1 knows framework attributes up to API 29 only (android:lStar is API 31), and wants
        # ids written as items.
        text = open(values, encoding="utf-8").read().replace('<attr name="android:lStar"/>', "")
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        open(values, "w", encoding="utf-8").write(text)
    return out, jars


def read_symbols(path):
    """R.txt rows -> {(type, name): (java type, value)}, in file order."""
    rows = {}
    if os.path.exists(path):
        for line in open(path):
            m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
            if m:
                rows[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return rows


def write_r(package, own, merged, folder):
    classes = {}
    for (rtype, name), (jtype, _) in own.items():
        value = merged.get((rtype, name))
        if value is None and "_android_" in name:
            # Dropped framework attribute (android:lStar): point it at the library's own attribute.
            value = merged.get((rtype, name.replace("_android_", "_")))
        if value is None:
            continue
        classes.setdefault(rtype, []).append(f"    public static final {jtype} {name} = {value[1]};")
    body = "".join(f"  public static final class {t} {{\n" + "\n".join(rows) + "\n  }\n" for t, rows in classes.items())
    pkg_dir = os.path.join(folder, *package.split("."))
    os.makedirs(pkg_dir, exist_ok=True)
    with open(os.path.join(pkg_dir, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def resources(aars):
    """aapt over the app's and the libraries' res/: the resources APK and the library R classes."""
    gen = os.path.join(TARGET, "gen")
    r_src = os.path.join(TARGET, "r-src")
    shutil.rmtree(r_src, ignore_errors=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    cmd += [x for out in aars if os.path.isdir(os.path.join(out, "res")) for x in ("-S", os.path.join(out, "res"))]
    cmd += ["-J", gen, "--output-text-symbols", TARGET, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)
    merged = {k: v for k, v in read_symbols(os.path.join(TARGET, "R.txt")).items()}
    by_package = {}
    for out in aars:
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        by_package.setdefault(package, {}).update(read_symbols(os.path.join(out, "R.txt")))
    for package, own in by_package.items():
        if own:
            write_r(package, own, merged, r_src)


if __name__ == "__main__":
    deps = read_deps()
    fetch(deps)
    if sys.argv[1:] == ["fetch"]:
        sys.exit(0)
    aars, lists = [], {}
    for scope, items in deps.items():
        lists[scope] = []
        for g, a, v, t in items:
            if t == "aar":
                out, jars = unpack(g, a, v)
                aars.append(out)
                lists[scope] += jars
            else:
                lists[scope].append((g, a, v))
    resources(aars)
    for scope, items in lists.items():
        folder = os.path.join(M2, "local", "checktv", "deps-" + scope, "1")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, f"deps-{scope}-1.pom"), "w") as f:
            f.write(pom("local.checktv", "deps-" + scope, items))
