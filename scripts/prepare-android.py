#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (no Android SDK or Gradle here).

Unpacks every androidx AAR that maven-dependency-plugin copied to target/aar/{main,test}: its
classes.jar goes to target/classes (test-only AARs to target/test-classes). Then Debian's aapt links
the app's res with every AAR's res into R.java sources (target/generated-sources/r) and a resource
apk, and Robolectric's test_config.properties is written so that it finds them.
"""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
target = os.path.abspath("target")
work = os.path.join(target, "aar", "unpacked")
shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)

main = {os.path.basename(p): p for p in glob.glob(os.path.join(target, "aar/main/*.aar"))}
test = {os.path.basename(p): p for p in glob.glob(os.path.join(target, "aar/test/*.aar"))
        if os.path.basename(p) not in main}

res_dirs, packages = [], []
for group, out in ((main, "classes"), (test, "test-classes")):
    for name, path in sorted(group.items()):
        dest = os.path.join(work, name[:-4])
        with zipfile.ZipFile(path) as aar:
            aar.extractall(dest)
        jar = os.path.join(dest, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as classes:
                for entry in classes.namelist():
                    if not entry.upper().startswith("META-INF/MANIFEST"):
                        classes.extract(entry, os.path.join(target, out))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            # aapt v1 reads neither <id name=".."/> in values nor android:lStar (API 31).
            for xml in glob.glob(os.path.join(res, "**/*.xml"), recursive=True):
                with open(xml, encoding="utf-8") as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
                fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
                if fixed != text:
                    with open(xml, "w", encoding="utf-8") as f:
                        f.write(fixed)
            res_dirs.append(res)
        if os.path.exists(os.path.join(dest, "R.txt")):
            with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

r_dir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", r_dir, "-F", os.path.join(target, "resources.ap_"),
           "-S", "src/main/res"]
for res in res_dirs:
    command += ["-S", res]
extra = sorted(set(packages) - {"com.tellelix.server"})
if extra:
    command += ["--extra-packages", ":".join(extra)]
subprocess.run(command, check=True)

# androidx.core reads ColorStateListItem_android_lStar, which the stripped attribute no longer
# makes: give it the index of the app-namespace lStar.
core_r = os.path.join(r_dir, "androidx", "core", "R.java")
with open(core_r, encoding="utf-8") as f:
    text = f.read()
index = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text).group(1)
text = text.replace("public static final int ColorStateListItem_lStar",
                    "public static final int ColorStateListItem_android_lStar=" + index + ";\n"
                    "        public static final int ColorStateListItem_lStar", 1)
with open(core_r, "w", encoding="utf-8") as f:
    f.write(text)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_custom_package=com.tellelix.server\n")
