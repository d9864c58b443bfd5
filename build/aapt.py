#!/usr/bin/env python3
"""The build's resource step (run by Maven in generate-sources, from the project folder).
Unpacks the AARs that Maven copied to target/aars (classes onto target/classes, res/ into
target/libres), rewrites the libraries' res/ into what Debian's aapt (aapt1) links, then runs
aapt: R.java for the app and every library package, and target/resources.ap_ with the assets.
Last, the file through which Robolectric finds the app."""
import glob, io, os, re, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Public framework attrs newer than the API 29 framework-res.apk, with their real ids (android.R.attr).
NEWER_ATTRS = {'lStar': ('0x01010647', 'float'), 'localeConfig': ('0x0101065b', 'reference')}


def read(p):
    with open(p, encoding='utf-8') as f:
        return f.read()


def write(p, s):
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'w', encoding='utf-8') as f:
        f.write(s)


def unpack():
    """AAR classes onto the class path, res/ under target/libres/<aar>; returns their packages."""
    packages = []
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        z = zipfile.ZipFile(aar)
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(T + '/classes')
            elif entry.startswith('res/') and not entry.endswith('/'):
                z.extract(entry, T + '/libres/' + name)
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode())
        if os.path.isdir(T + '/libres/' + name):
            packages.append((name, pkg.group(1)))
    return packages


def api_above_29(folder):
    m = re.search(r'-v(\d+)', folder)
    return m and int(m.group(1)) > 29


def fix_values(s):
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return re.sub(r'\s+format="[^"]*"', '', a.group(0)) if name.startswith('android:') else a.group(0)
        return re.sub(r'<attr\b[^>]*/>', attr, m.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, s, flags=re.S)


def inline_attrs(path, s, counter):
    """Moves each <aapt:attr> inline resource into a file of its own, as aapt2 does (innermost first)."""
    pat = re.compile(r'<aapt:attr\s+name="([^"]+)"\s*>((?:(?!<aapt:attr).)*?)</aapt:attr>', re.S)
    while True:
        m = pat.search(s)
        if not m:
            return s
        counter[0] += 1
        body = m.group(2).strip()
        tag = re.match(r'<([\w-]+)', body).group(1)
        kind = 'color' if tag == 'gradient' else 'animator' if tag in ('objectAnimator', 'set', 'animator') else 'drawable'
        folder = os.path.basename(os.path.dirname(path))
        name = '%s_inline_%d' % (os.path.basename(path)[:-4], counter[0])
        first = len(tag) + 1
        body = body[:first] + ' xmlns:android="http://schemas.android.com/apk/res/android"' \
            ' xmlns:app="http://schemas.android.com/apk/res-auto"' + body[first:]
        target = os.path.join(os.path.dirname(os.path.dirname(path)), kind + folder[len(folder.split('-')[0]):], name + '.xml')
        write(target, '<?xml version="1.0" encoding="utf-8"?>\n' + body)
        # the attribute goes on the start tag of the element that encloses the <aapt:attr>
        stack = []
        for t in re.finditer(r'<(/?)([\w:.-]+)[^>]*?(/?)>', s[:m.start()]):
            if t.group(1):
                stack.pop()
            elif not t.group(3):
                stack.append(t)
        end = stack[-1].end() - 1
        s = s[:end] + ' %s="@%s/%s"' % (m.group(1), kind, name) + s[end:m.start()] + s[m.end():]


def fix_library_res(packages):
    macros, files = {}, []
    for name, _ in packages:
        for path in glob.glob('%s/libres/%s/res/*/*' % (T, name)):
            folder = os.path.basename(os.path.dirname(path))
            if api_above_29(folder):
                os.remove(path)
            elif path.endswith('.xml'):
                files.append(path)
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', read(path)):
                    macros[m.group(1)] = m.group(2)
    counter = [0]
    for path in files:
        s = read(path)
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        for _ in range(3):
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            s = fix_values(s)
        else:
            s = s.replace('"@id/', '"@+id/')
            s = inline_attrs(path, s, counter)
        write(path, s)


def supplement():
    """A small APK of package android declaring the public attrs newer than framework-res.apk."""
    d = T + '/supplement'
    write(d + '/AndroidManifest.xml', '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    write(d + '/res/values/attrs.xml', '<resources>\n%s</resources>\n' % ''.join(
        '  <attr name="%s" format="%s"/>\n  <public type="attr" name="%s" id="%s"/>\n' % (n, f, n, i)
        for n, (i, f) in NEWER_ATTRS.items()))
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', d + '/AndroidManifest.xml', '-S', d + '/res',
                    '-I', FRAMEWORK, '-F', d + '/supplement.apk'], check=True)
    return d + '/supplement.apk'


def main():
    stamp = T + '/libres/packages.txt'
    if os.path.exists(stamp):
        packages = [tuple(l.split()) for l in read(stamp).splitlines()]
    else:
        packages = unpack()
        fix_library_res(packages)
        write(stamp, ''.join('%s %s\n' % p for p in packages))
    # material first: of the one resource defined twice (SearchView), its copy is the fuller
    packages.sort(key=lambda p: not p[0].startswith('material-'))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-I', supplement(),
           '-J', T + '/generated-sources/r', '-F', T + '/resources.ap_', '-S', 'src/main/res']
    for name, _ in packages:
        cmd += ['-S', '%s/libres/%s/res' % (T, name)]
    cmd += ['-A', 'src/main/assets', '--extra-packages', ':'.join(sorted({p for _, p in packages}))]
    os.makedirs(T + '/generated-sources/r', exist_ok=True)
    r = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    print('\n'.join(l for l in r.stderr.splitlines() if 'entry count inconsistent' not in l))
    if r.returncode:
        raise SystemExit(r.returncode)
    here = os.getcwd()
    write(T + '/test-classes/com/android/tools/test_config.properties',
          'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/%s/resources.ap_\n'
          'android_custom_package=ma.achamel\n' % (here, here, T))


main()
