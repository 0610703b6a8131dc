#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unzips the AAR libraries' classes into
target/classes, gathers their res/ folders in a form Debian's aapt reads, and runs aapt to make
the R classes and the resource package that Robolectric loads (test_config.properties)."""
import glob, io, os, re, shutil, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
shutil.rmtree(res_root, ignore_errors=True)
res_dirs, packages = [], []

for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
    res_dir = os.path.join(res_root, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(classes)
            elif entry.startswith("res/") and not entry.endswith("/"):
                folder = entry.split("/")[1]
                version = re.search(r"-v(\d+)", folder)
                if version and int(version.group(1)) >= 30:
                    continue  # aapt 10 knows no attributes of SDK 30 and up
                data = z.read(entry)
                if folder.startswith("values"):
                    data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
                path = os.path.join(res_dir, entry[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                open(path, "wb").write(data)
        if "R.txt" in names and z.read("R.txt").strip():
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    if os.path.isdir(res_dir):
        res_dirs.append(res_dir)

generated = os.path.join(target, "generated-sources", "r")
os.makedirs(generated, exist_ok=True)
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-S", os.path.join(root, "src", "main", "res")]
for res_dir in res_dirs:
    command += ["-S", res_dir]
command += ["--extra-packages", ":".join(sorted(set(packages))), "-J", generated, "-F", apk]
subprocess.run(command, check=True)

assets = os.path.join(target, "assets")
os.makedirs(assets, exist_ok=True)
config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
            "android_custom_package=com.meltalio.beautifulwallpapershdfree\n" % (manifest, apk, assets))
