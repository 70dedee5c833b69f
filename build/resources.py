#!/usr/bin/env python3
"""The resource step of the Maven build (run from the project's root).

1. Every AAR that Maven copied to target/aar-files is unpacked under target/aars, and its classes go into target/classes, where javac and Surefire see them.
2. Each AAR's res is copied with the transforms that Debian's aapt (Android 10's) needs.
3. src/main/res is copied with a values/public.xml written from R.java, so that each resource keeps R.java's id.
4. aapt packs everything into target/resources.ap_ and writes the R classes of the libraries' packages.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = 'target'
AARS = os.path.join(TARGET, 'aars')
WORK = os.path.join(TARGET, 'aapt')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes():
    out = os.path.join(TARGET, 'classes')
    os.makedirs(out, exist_ok=True)
    for aar in glob.glob(os.path.join(TARGET, 'aar-files', '*.aar')):
        dest = os.path.join(AARS, os.path.basename(aar)[:-4])
        done = os.path.join(out, 'META-INF', 'aar', os.path.basename(aar))
        if os.path.isfile(done):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if not os.path.isfile(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith('.class') and not name.startswith('META-INF/'):
                        z.extract(name, out)
        os.makedirs(os.path.dirname(done), exist_ok=True)
        open(done, 'w').close()


def macros_of(res):
    macros = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[name] = value
    return macros


def expand(text, macros):
    for _ in range(10):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def styleable(block):
    block = re.sub(r'<attr\b[^>]*\bname="(android:[^"]+)"[^>]*/>', r'<attr name="\1"/>', block)
    block = block.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    seen, out = set(), []
    for line in block.split('\n'):
        m = re.match(r'\s*<attr name="([^"]+)"[^>]*/>\s*$', line)
        if m:
            if m.group(1) in seen:
                continue
            seen.add(m.group(1))
        out.append(line)
    return '\n'.join(out)


def transform_values(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = expand(text, macros)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', lambda m: styleable(m.group(0)), text, flags=re.S)
    text = re.sub(r'[ \t]*<item name="android:lStar">[^<]*</item>\n?', '', text)
    return text


def copy_library_res(aar, dest):
    res = os.path.join(aar, 'res')
    macros = macros_of(res)
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)(-|$)', folder)
        if m and int(m.group(1)) >= 30:
            continue
        for name in os.listdir(os.path.join(res, folder)):
            src, out = os.path.join(res, folder, name), os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copyfile(src, out)
                continue
            text = open(src, encoding='utf-8').read()
            text = expand(text, macros)
            if folder.startswith('values'):
                text = transform_values(text, macros)
            elif folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)


def r_java_ids():
    """(type, name) -> id, from the app's R.java."""
    ids, kind = {}, None
    for line in open('src/main/java/com/cyronix/messenger/R.java', encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*(\w+) = (-?\d+);', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined_names(res):
    """(type, name) pairs that the app's res defines, names as R writes them."""
    names = set()
    for folder in os.listdir(res):
        kind = folder.split('-')[0]
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
            if kind == 'values':
                for tag, name in re.findall(r'<(string-array|integer-array|string|color|dimen|style|plurals|bool|integer|attr|declare-styleable|array|item)\b[^>]*?\bname="([^"]+)"', text):
                    if tag == 'item':
                        t = re.search(r'<item\b[^>]*\bname="%s"[^>]*\btype="(\w+)"|<item\b[^>]*\btype="(\w+)"[^>]*\bname="%s"' % (re.escape(name), re.escape(name)), text)
                        if not t:
                            continue
                        tag = t.group(1) or t.group(2)
                    tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                    names.add((tag, name.replace('.', '_')))
            else:
                names.add((kind, f.split('.')[0]))
            for name in re.findall(r'"@\+id/([^"]+)"', text):
                names.add(('id', name))
    return names


def copy_app_res(dest):
    shutil.copytree('src/main/res', dest)
    ids = r_java_ids()
    style_names = {}
    for f in glob.glob('src/main/res/values*/*.xml'):
        for name in re.findall(r'<style\b[^>]*\bname="([^"]+)"', open(f, encoding='utf-8').read()):
            style_names[name.replace('.', '_')] = name
    lines = []
    for kind, name in sorted(defined_names('src/main/res')):
        if (kind, name) in ids:
            real = style_names.get(name, name) if kind == 'style' else name
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, real, ids[(kind, name)] & 0xffffffff))
            if kind == 'id':  # ids made by "@+id/" count as defined only once declared in values
                lines.append('    <item type="id" name="%s"/>' % name)
    os.makedirs(os.path.join(dest, 'values'), exist_ok=True)
    with open(os.path.join(dest, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def main():
    unpack_classes()
    shutil.rmtree(WORK, ignore_errors=True)
    copy_app_res(os.path.join(WORK, 'app'))
    os.makedirs(os.path.join(WORK, 'r'))
    dirs, packages = [os.path.join(WORK, 'app')], []
    for aar in sorted(glob.glob(os.path.join(AARS, '*'))):
        manifest = os.path.join(aar, 'AndroidManifest.xml')
        if os.path.isfile(manifest):
            package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
            if package not in packages:
                packages.append(package)
        if os.path.isdir(os.path.join(aar, 'res')) and os.listdir(os.path.join(aar, 'res')):
            dest = os.path.join(WORK, 'lib', os.path.basename(aar))
            copy_library_res(aar, dest)
            dirs.append(dest)
    # This aapt's framework lacks android:localeConfig (Android 13); Robolectric reads the manifest itself.
    manifest = os.path.join(WORK, 'AndroidManifest.xml')
    with open(manifest, 'w', encoding='utf-8') as out:
        out.write(re.sub(r'\s*android:localeConfig="[^"]*"', '', open('src/main/AndroidManifest.xml', encoding='utf-8').read()))
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
               '-I', FRAMEWORK, '-F', os.path.join(TARGET, 'resources.ap_'), '-J', os.path.join(WORK, 'r'),
               '--extra-packages', ':'.join(packages)]
    if os.path.isdir('src/main/assets'):
        command += ['-A', 'src/main/assets']
    for d in dirs:
        command += ['-S', d]
    if subprocess.run(command).returncode != 0:
        sys.exit('aapt failed')
    os.remove(os.path.join(WORK, 'r', 'com', 'cyronix', 'messenger', 'R.java'))
    # Rewrite only the R classes that changed, so that javac's stale check leaves the others alone.
    for path in glob.glob(os.path.join(WORK, 'r', '**', 'R.java'), recursive=True):
        dest = os.path.join(GEN, os.path.relpath(path, os.path.join(WORK, 'r')))
        if not os.path.isfile(dest) or open(dest, 'rb').read() != open(path, 'rb').read():
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copyfile(path, dest)


if __name__ == '__main__':
    main()
