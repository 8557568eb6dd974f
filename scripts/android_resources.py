#!/usr/bin/env python3
"""Android build steps Maven lacks, run by maven-antrun-plugin in the initialize phase (from the project root).

1. Unpacks the classes (classes.jar, libs/*.jar) of every AAR that maven-dependency-plugin copied to
   target/aars/main into target/classes, and of target/aars/test into target/test-classes.
2. Links src/main/res with every AAR's res using aapt (v1, Debian) against the platform's framework-res.apk:
   target/resources.ap_ plus one R.java per package (the app's and each AAR's with resources), compiled with
   javac into target/classes, so kotlinc sees R.
3. Writes target/test-classes/com/android/tools/test_config.properties, which tells Robolectric where the
   manifest and the linked resources are.
"""
import glob, io, os, re, shutil, subprocess, zipfile

APP_PACKAGE = "id.torledex.exam"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
LSTAR = "0x01010647"  # android:lStar (API 31): unknown to this aapt and framework-res, put back into R by hand


def unpack(aar_dir, classes_dir, res_dirs, packages):
    for aar in sorted(glob.glob(f"{aar_dir}/*.aar")):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", name):
                    zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(classes_dir)
            res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not res:
                continue
            out = f"{T}/aar-res/{os.path.basename(aar)[:-4]}"
            for name in res:
                data = z.read(name)
                if "/values" in name:  # aapt v1 gaps: <id name=".."/> and android:lStar
                    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item \1 type="id"/>', data.decode("utf-8"))
                    text = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)
                    data = text.encode("utf-8")
                data = re.sub(rb'\s+android:lStar="[^"]*"', b"", data)
                os.makedirs(os.path.dirname(f"{out}/{name}"), exist_ok=True)
                with open(f"{out}/{name}", "wb") as f:
                    f.write(data)
            res_dirs.append(f"{out}/res")
            packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))


def add_lstar(java):
    """Puts android:lStar back into the ColorStateListItem styleable (sorted by attribute id)."""
    m = re.search(r"int\[\] ColorStateListItem\s*=\s*\{([^}]*)\}", java)
    if not m:
        return java
    ids = [s.strip() for s in m.group(1).split(",") if s.strip()]
    at = sorted(ids + [LSTAR], key=lambda s: int(s, 16)).index(LSTAR)
    ids.insert(at, LSTAR)
    java = java[:m.start(1)] + ", ".join(ids) + java[m.end(1):]
    java = re.sub(r"(int ColorStateListItem_\w+\s*=\s*)(\d+);",
                  lambda f: f"{f.group(1)}{int(f.group(2)) + (int(f.group(2)) >= at)};", java)
    return java.replace("int ColorStateListItem_android_alpha",
                        f"int ColorStateListItem_android_lStar = {at};\n        public static final int ColorStateListItem_android_alpha", 1)


def main():
    for d in (f"{T}/aar-res", f"{T}/generated-sources/r"):
        shutil.rmtree(d, ignore_errors=True)
    res_dirs, packages = ["src/main/res"], []
    unpack(f"{T}/aars/main", f"{T}/classes", res_dirs, packages)
    unpack(f"{T}/aars/test", f"{T}/test-classes", res_dirs, packages)
    gen = f"{T}/generated-sources/r"
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen, "-F", f"{T}/resources.ap_",
           "--extra-packages", ":".join(sorted(set(packages)))]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    subprocess.run(cmd, check=True)
    sources = glob.glob(f"{gen}/**/R.java", recursive=True)
    for path in sources:
        with open(path, encoding="utf-8") as f:
            java = f.read()
        with open(path, "w", encoding="utf-8") as f:
            f.write(add_lstar(java))
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", f"{T}/classes"] + sources, check=True)
    root = os.getcwd()
    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
                f"android_merged_resources={root}/src/main/res\n"
                f"android_merged_assets={root}/src/main/assets\n"
                f"android_resource_apk={root}/{T}/resources.ap_\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
