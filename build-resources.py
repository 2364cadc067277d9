#!/usr/bin/env python3
"""Builds the app's Android resources for Robolectric with Debian's aapt (v1, API 29 framework-res).
Each androidx AAR in target/aars gives its classes to target/classes and a copy of its res, rewritten
for aapt v1; aapt compiles the manifest and all res into target/resources.ap_ and writes the
libraries' R classes (the app's own R.java is committed); test_config.properties points Robolectric
at the result. Run by Maven in generate-sources."""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TARGET = os.path.abspath("target")
LSTAR = "0x01010647"

dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/(\w+):", dump))

def unknown(match):
    return match.group(1) not in known

def rewrite(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    drop = lambda m: "" if unknown(m) else m.group(0)
    text = re.sub(r'<item name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', drop, text, flags=re.S)
    text = re.sub(r'<attr name="android:(\w+)"[^>]*?/>', drop, text)
    text = re.sub(r'<item name="[^"]*"[^>]*>\s*\?android:(?:attr/)?(\w+)\s*</item>', drop, text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"', drop, text)
    return re.sub(r'\s+[\w:]+="\?android:(?:attr/)?(\w+)"', drop, text)

shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
os.makedirs(os.path.join(TARGET, "classes"), exist_ok=True)
overlays, packages = [], []
for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        packages += re.findall(r'package="([\w.]+)"', z.read("AndroidManifest.xml").decode())[:1]
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(TARGET, "aar-jars", name, entry)
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as out:
                    out.write(z.read(entry))
                with zipfile.ZipFile(jar) as classes:
                    classes.extractall(os.path.join(TARGET, "classes"))
            elif entry.startswith("res/") and not entry.endswith("/"):
                path = os.path.join(TARGET, "aar-res", name, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    data = rewrite(data.decode()).encode()
                with open(path, "wb") as out:
                    out.write(data)
    if os.path.isdir(os.path.join(TARGET, "aar-res", name, "res")):
        overlays += ["-S", os.path.join(TARGET, "aar-res", name, "res")]

gen = os.path.join(TARGET, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(TARGET, "AndroidManifest.xml")
with open("src/main/AndroidManifest.xml") as src, open(manifest, "w") as out:
    # API 29 knows no specialUse foreground type; Robolectric does not need it in the compiled copy.
    out.write(rewrite(src.read()).replace(' android:foregroundServiceType="specialUse"', ""))
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
                "-S", "src/main/res", *overlays, "-J", gen, "--extra-packages", ":".join(packages),
                "-F", os.path.join(TARGET, "resources.ap_")], check=True)
os.remove(os.path.join(gen, "dev", "wyvern", "vpn", "R.java"))

# core's ColorStateListItem names android:lStar, which API 29's aapt can't see: put it back.
for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    with open(r) as f:
        text = f.read()
    match = re.search(r"(int\[\] ColorStateListItem = \{)([^}]*)\}", text)
    if match:
        count = len(match.group(2).split(","))
        text = text.replace(match.group(0), match.group(1) + match.group(2).rstrip() + ", " + LSTAR + " }")
        text = text.replace("public static final int ColorStateListItem_alpha",
                            f"public static final int ColorStateListItem_android_lStar = {count};\n"
                            "        public static final int ColorStateListItem_alpha")
        with open(r, "w") as f:
            f.write(text)

config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={TARGET}/resources.ap_\n"
            f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\nandroid_custom_package=dev.wyvern.vpn\n")
