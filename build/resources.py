#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
puts their classes on the class path (target/classes, target/test-aar-classes), makes aapt v1 accept
their resources, links the app's resources with Debian's aapt into target/resources.ap_ and the R
classes, and writes Robolectric's test_config.properties.

Usage: python3 build/resources.py PROJECT_DIR [BUILD_DIR]
"""
import glob, os, re, shutil, subprocess, sys, zipfile

top = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(top, 'target')
APP_PACKAGE = 'com.calvimex.codeeditor'
# every package whose classes use their own R
EXTRA_PACKAGES = [
    'androidx.activity', 'androidx.appcompat', 'androidx.appcompat.resources', 'androidx.cardview',
    'androidx.constraintlayout.widget', 'androidx.coordinatorlayout', 'androidx.core', 'androidx.drawerlayout',
    'androidx.fragment', 'androidx.lifecycle.runtime', 'androidx.lifecycle.viewmodel', 'androidx.preference',
    'androidx.recyclerview', 'androidx.savedstate', 'androidx.startup', 'androidx.transition', 'androidx.viewpager2',
    'androidx.window', 'com.google.android.material', 'com.google.android.gms.base', 'com.google.android.gms.common',
    'com.solvelin.appsupport', 'com.solvelin.fileeditor', 'com.solvelin.selfadview', 'com.solvelin.ads_admob',
    'com.zalvotec.ads', 'com.zalvotec.debug', 'com.zalvotec.appchooser']


def unpack_classes(zf, dest):
    for name in zf.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(zf.open(name)) as jar:
                for entry in jar.infolist():
                    if not entry.is_dir() and not entry.filename.startswith('META-INF/'):
                        jar.extract(entry, dest)


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    return text


def fix_res(res):
    """aapt v1 reads no aapt2-only forms: rewrites them in place (idempotent)."""
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value.strip()

    def resolve(value):
        while value.startswith('@macro/'):
            value = macros[value[len('@macro/'):]]
        return value

    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: resolve(m.group(0)), text)
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = fix_values(new, macros)
        else:
            new = re.sub(r'="@id/', '="@+id/', new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def main():
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-aar-classes')
    aar_res = os.path.join(target, 'aar-res')
    stamp = os.path.join(target, 'aar.stamp')
    aars = sorted(glob.glob(os.path.join(target, 'aar', '*.aar')))
    if not os.path.exists(stamp):
        shutil.rmtree(aar_res, ignore_errors=True)
        for aar in aars:
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as zf:
                unpack_classes(zf, classes)
                if any(n.startswith('res/') and not n.endswith('/') for n in zf.namelist()):
                    for n in zf.namelist():
                        if n.startswith('res/') and not n.endswith('/'):
                            zf.extract(n, os.path.join(aar_res, name))
                    fix_res(os.path.join(aar_res, name, 'res'))
        for aar in glob.glob(os.path.join(target, 'test-aar', '*.aar')):
            with zipfile.ZipFile(aar) as zf:
                unpack_classes(zf, test_classes)
        open(stamp, 'w').close()

    # Debian's framework-res.apk is API 29 (no android:lStar), and aapt cannot read the API 35 jar:
    # it links against the API 34 framework table, a zip of that jar's resources.arsc and manifest
    framework = os.path.join(target, 'platform', 'framework.zip')
    if not os.path.exists(framework):
        with zipfile.ZipFile(glob.glob(os.path.join(target, 'platform', 'android-all-*.jar'))[0]) as jar, \
                zipfile.ZipFile(framework, 'w') as out:
            for name in ('resources.arsc', 'AndroidManifest.xml'):
                out.writestr(name, jar.read(name))

    gen = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    manifest = os.path.join(top, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-I', framework, '-J', gen, '-F', apk, '--extra-packages', ':'.join(EXTRA_PACKAGES),
           '-S', os.path.join(top, 'src', 'main', 'res')]
    for d in sorted(glob.glob(os.path.join(aar_res, '*', 'res'))):
        cmd += ['-S', d]
    assets = os.path.join(top, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
