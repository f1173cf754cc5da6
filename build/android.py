#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in the initialize phase).

1. Unpacks each AAR in target/aars: its classes.jar and libs/*.jar into target/classes, its res/ (with the
   rewrites Debian's aapt v1 needs) into target/aar-res/<name>, its R.txt and package name kept.
2. Runs aapt once over the app's res and every library's res: target/resources.ap_ (with the app's and the
   libraries' assets) for
   Robolectric, target/R.txt, and the app's R.java.
3. Writes an R class for each library package from that AAR's own R.txt with the app's ids, and javac's all
   R classes into target/classes.
4. Writes Robolectric's com/android/tools/test_config.properties (binary resources).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
CLASSES = os.path.join(T, "classes")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "pl.alretix.videopoint"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
APP_ASSETS = os.path.join(ROOT, "src/main/assets")


def unpack(aar, out):
    """Unpacks one AAR; returns its package name."""
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(T, "aar-res", name)
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for c in j.namelist():
                        if not c.endswith("/") and c != "META-INF/MANIFEST.MF" \
                                and not re.search(r"\.(SF|RSA|DSA)$", c):
                            j.extract(c, out)
            elif entry.startswith("res/") or entry == "R.txt" or entry.startswith("assets/"):
                z.extract(entry, dest)
    fix_res(os.path.join(dest, "res"))
    return package


def fix_res(res):
    """Rewrites the parts of library res that aapt v1 against the API 29 framework rejects."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
        new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        if "/color" in os.path.dirname(f).replace("\\", "/").split("res")[-1]:
            new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
        new = new.replace('<attr name="android:lStar"', '<attr name="android_lStar"')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def declared_ids(res_dirs):
    ids = set()
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, "*", "*.xml")):
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', open(f, encoding="utf-8").read()))
    return ids


def parse_rtxt(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    rows = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            rows.append(tuple(parts))
    return rows


def r_java(package, rows, values):
    by_type = {}
    for kind, typ, name, value in rows:
        by_type.setdefault(typ, []).append((kind, name, value))
    out = ["package %s;" % package, "public final class R {"]
    for typ, entries in sorted(by_type.items()):
        out.append("  public static final class %s {" % typ)
        for kind, name, value in entries:
            v = values.get((typ, name))
            if v is None:
                v = "{}" if kind == "int[]" else "0"
                if kind == "int[]":
                    v = "{ %s }" % ", ".join("0" for _ in value.strip("{} \n").split(",") if _.strip())
            if kind == "int[]":
                out.append("    public static final int[] %s = %s;" % (name, v))
            else:
                out.append("    public static final int %s = %s;" % (name, v))
        out.append("  }")
    out.append("}")
    return "\n".join(out) + "\n"


def main():
    os.makedirs(CLASSES, exist_ok=True)
    stamp = os.path.join(T, "aar-res", ".unpacked")
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    packages = {}
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= max(os.path.getmtime(a) for a in aars) \
            and os.path.exists(os.path.join(CLASSES, "androidx")):
        for line in open(stamp):
            name, package = line.split()
            packages[name] = package
    else:
        for aar in aars:
            packages[os.path.basename(aar)[:-4]] = unpack(aar, CLASSES)
        with open(stamp, "w") as f:
            f.writelines("%s %s\n" % kv for kv in packages.items())

    lib_res = [os.path.join(T, "aar-res", n, "res") for n in packages
               if os.path.isdir(os.path.join(T, "aar-res", n, "res"))]
    overlay = os.path.join(T, "ids-res")
    os.makedirs(os.path.join(overlay, "values"), exist_ok=True)
    with open(os.path.join(overlay, "values", "ids.xml"), "w") as f:
        f.write('<resources>\n  <attr name="android_lStar" format="float"/>\n%s</resources>\n' % "".join(
            '  <item type="id" name="%s"/>\n' % i for i in sorted(declared_ids([APP_RES] + lib_res))))
    gen = os.path.join(T, "r-src")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", T, "-F", os.path.join(T, "resources.ap_")]
    assets = os.path.join(T, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    for src in [APP_ASSETS] + [os.path.join(T, "aar-res", n, "assets") for n in packages]:
        if os.path.isdir(src):
            shutil.copytree(src, assets, dirs_exist_ok=True)
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for res in ([APP_RES] if os.path.isdir(APP_RES) else []) + [overlay] + lib_res:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)

    rows = parse_rtxt(os.path.join(T, "R.txt"))
    values = {(typ, name): value.strip() for kind, typ, name, value in rows}
    for name, package in packages.items():
        rtxt = os.path.join(T, "aar-res", name, "R.txt")
        if package == APP_PACKAGE or not os.path.exists(rtxt):
            continue
        d = os.path.join(gen, *package.split("."))
        os.makedirs(d, exist_ok=True)
        if not os.path.exists(os.path.join(d, "R.java")):
            with open(os.path.join(d, "R.java"), "w") as f:
                f.write(r_java(package, parse_rtxt(rtxt), values))
    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", CLASSES] + sources, check=True)

    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(T, "resources.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    sys.exit(main())
