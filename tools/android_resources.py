#!/usr/bin/env python3
"""Does for the Maven build what the Android Gradle plugin does with AARs and resources.

Each AAR that Maven copied to target/aar-files/{main,test} is unpacked to target/aar/<name>, and its
classes.jar into target/classes (test AARs: target/test-classes). Debian's aapt (v1) then links the
app's res/, Capacitor's and local-notifications' res/ and every AAR's res/ against Debian's
framework-res into target/app.ap_, with R classes for the app and each library package, and the
merged assets (src/main/assets and Capacitor's native-bridge.js) in target/assets.
"""
import glob, os, re, shutil, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
TARGET = "target"
CAPACITOR = "node_modules/@capacitor"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

for path in ("aar", "assets", "generated-sources/r"):
    shutil.rmtree(os.path.join(TARGET, path), ignore_errors=True)

resources = ["src/main/res", CAPACITOR + "/android/capacitor/src/main/res",
             CAPACITOR + "/local-notifications/android/src/main/res"]
packages = ["com.getcapacitor.android", "com.capacitorjs.plugins.localnotifications"]
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar-files", scope, "*.aar"))):
        out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as archive:
                archive.extractall(os.path.join(TARGET, classes))
        res = os.path.join(out, "res")
        if scope == "main" and os.path.isdir(res):
            # aapt v1 knows no <id name="x"/> and no android:lStar (API 31; framework-res is 29).
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                with open(values, encoding="utf-8") as f:
                    text = f.read()
                text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
                with open(values, "w", encoding="utf-8") as f:
                    f.write(text)
            resources.append(res)
        r_txt = os.path.join(out, "R.txt")
        if scope == "main" and os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

assets = os.path.join(TARGET, "assets")
shutil.copytree("src/main/assets", assets)
shutil.copy(CAPACITOR + "/android/capacitor/src/main/assets/native-bridge.js", assets)

r_dir = os.path.join(TARGET, "generated-sources", "r")
os.makedirs(r_dir)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-A", assets, "-J", r_dir, "--extra-packages", ":".join(packages),
           "-F", os.path.join(TARGET, "app.ap_")]
for res in resources:
    command += ["-S", res]
subprocess.run(command, check=True)
