#!/usr/bin/env python3
"""Staged build: writes target/AndroidManifest.xml, the manifest that aapt and Robolectric read, without the components (and the
application class) whose source is not in the build yet (build/out-of-build.txt). At the end nothing is left out."""
import os, re, sys
root = sys.argv[1]
out_list = {l.strip() for l in open(os.path.join(root, 'build/out-of-build.txt')) if l.strip()}
text = open(os.path.join(root, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
package = re.search(r'package="([^"]+)"', text).group(1)

def built(name):
    if name.startswith('.'):
        name = package + name
    base = name.replace('.', '/')
    for ext in ('.java', '.kt'):
        rel = base + ext
        if os.path.exists(os.path.join(root, 'src/main/java', rel)):
            return rel not in out_list
        if os.path.exists(os.path.join(root, 'stubs', rel)):
            return True
    return True  # a framework or library class

def component(m):
    name = re.search(r'android:name="([^"]+)"', m.group(0)).group(1)
    return m.group(0) if built(name) else ''

text = re.sub(r'<(activity|service|receiver|provider)\b[^>]*?/>|<(activity|service|receiver|provider)\b.*?</\2>',
              component, text, flags=re.S)
app = re.search(r'<application\b[^>]*>', text, flags=re.S)
if app:
    name = re.search(r'android:name="([^"]+)"', app.group(0))
    if name and not built(name.group(1)):
        text = text.replace(app.group(0), app.group(0).replace(name.group(0), ''))
target = os.path.join(root, 'target/AndroidManifest.xml')
if not os.path.exists(target) or open(target, encoding='utf-8').read() != text:
    open(target, 'w', encoding='utf-8').write(text)
