#!/usr/bin/env python3
"""Generates View Binding classes from src/main/res/layout, as the Android Gradle plugin does.

Usage: build/viewbinding.py <out-dir>. One class per layout, named by AGP's rule (activity_splash.xml ->
ActivitySplashBinding), in the package the sources import it from (default cn.calnovo.karaoke.box.databinding).
Fields are the views with an id (camelCase of the id, typed by the view's tag; an <include> with an id gives the
included layout's binding), plus getRoot(), inflate(...) and bind(View), which throws
NullPointerException("Missing required view with ID: ...") like AGP. Layouts whose binding class is written by
hand in src/main/java are skipped. A project view class that is not in the build yet (no source, or listed in
build/out-of-build.txt) is typed android.view.View, so that the binding itself always compiles."""
import glob
import os
import re
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = '{http://schemas.android.com/apk/res/android}'
R_CLASS = 'cn.calnovo.karaoke.box.open.R'
DEFAULT_PACKAGE = 'cn.calnovo.karaoke.box.databinding'
VIEW_PACKAGES = {'View': 'android.view', 'ViewGroup': 'android.view', 'SurfaceView': 'android.view',
                 'TextureView': 'android.view', 'ViewStub': 'android.view', 'WebView': 'android.webkit'}
root = os.getcwd()
out_dir = sys.argv[1]
layout_dir = os.path.join(root, 'src/main/res/layout')
java_dir = os.path.join(root, 'src/main/java')


def class_name(layout):
    return ''.join(p[:1].upper() + p[1:] for p in layout.split('_') if p) + 'Binding'


def field_name(view_id):
    parts = [p for p in view_id.split('_') if p]
    return parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])


def sources():
    for base in (java_dir, os.path.join(root, 'stubs')):
        for d, _, files in os.walk(base):
            for f in files:
                if f.endswith(('.java', '.kt')):
                    yield base, os.path.relpath(os.path.join(d, f), base)


out_of_build = set()
if os.path.exists(os.path.join(root, 'build/out-of-build.txt')):
    out_of_build = {l.strip() for l in open(os.path.join(root, 'build/out-of-build.txt')) if l.strip()}
project_classes, imports = set(), {}
for base, rel in sources():
    text = open(os.path.join(base, rel), encoding='utf-8', errors='replace').read()
    for pkg, name in re.findall(r'import\s+([\w.]+\.databinding)\.(\w+Binding)\b', text):
        imports.setdefault(name, pkg)
    if not (base == java_dir and rel in out_of_build):
        project_classes.add(os.path.splitext(rel)[0].replace('/', '.'))
library_classes, not_in_build = set(), set()
aar_dir = os.path.join(root, 'target/aar')
for d in os.listdir(aar_dir) if os.path.isdir(aar_dir) else []:
    jar = os.path.join(aar_dir, d, 'classes.jar')
    if os.path.isfile(jar):
        with zipfile.ZipFile(jar) as z:
            library_classes.update(n[:-6].replace('/', '.') for n in z.namelist() if n.endswith('.class'))


_android = []


def android_classes():
    """Class names of the android-all jar in the local Maven repository (empty if it is not there)."""
    if not _android:
        jars = glob.glob(os.path.expanduser('~/.m2/repository/org/robolectric/android-all/*/android-all-*.jar'))
        names = set()
        if jars:
            with zipfile.ZipFile(sorted(jars)[-1]) as z:
                names = {n[:-6].replace('/', '.') for n in z.namelist() if n.startswith('android/') and n.endswith('.class')}
        _android.append(names)
    return _android[0]


def source_of(fqn):
    for base in (java_dir, os.path.join(root, 'stubs')):
        for ext in ('.java', '.kt'):
            rel = fqn.replace('.', '/') + ext
            if os.path.isfile(os.path.join(base, rel)) and not (base == java_dir and rel in out_of_build):
                return os.path.join(base, rel)
    return None


def in_build(fqn, depth=0):
    """True when fqn and each of its superclasses up to a library class can be found (a view class whose
    superclass is missing does not compile as a View)."""
    if fqn.startswith('java.') or fqn in library_classes:
        return True
    if fqn.startswith('android.'):
        return not android_classes() or fqn in android_classes()
    path = source_of(fqn)
    if path is None or depth > 20:
        return False
    text = open(path, encoding='utf-8', errors='replace').read()
    name = fqn.rsplit('.', 1)[1]
    header = re.search(r'\bclass\s+%s\b([^{]*)' % name, text)
    if not header:
        return False
    sup = re.search(r'\bextends\s+([\w.]+)', header.group(1)) if path.endswith('.java') else \
        re.search(r':\s*([\w.]+)\s*(?:<[^>]*>)?\s*\(', header.group(1))
    if not sup:
        return True
    sup = sup.group(1)
    if '.' not in sup:
        imported = re.search(r'^import\s+([\w.]+\.%s)\s*;?\s*$' % sup, text, re.M)
        pkg = fqn.rsplit('.', 1)[0]
        if imported:
            sup = imported.group(1)
        elif source_of(pkg + '.' + sup):
            sup = pkg + '.' + sup
        else:
            wildcards = re.findall(r'^import\s+([\w.]+)\.\*\s*;?\s*$', text, re.M)
            return any(in_build(p + '.' + sup, depth + 1) for p in wildcards)
    return in_build(sup, depth + 1)


def view_class(tag):
    if '.' not in tag:
        return VIEW_PACKAGES.get(tag, 'android.widget') + '.' + tag
    if in_build(tag):
        return tag
    if tag not in not_in_build:
        not_in_build.add(tag)
        print('viewbinding: %s is not in the build yet, typed View' % tag, file=sys.stderr)
    return 'android.view.View'


def tag_of(el):
    return el.get('class') if el.tag == 'view' else el.tag


def layout_views(layout):
    tree = ET.parse(os.path.join(layout_dir, layout + '.xml')).getroot()
    fields, seen = [], set()

    def visit(el, is_root):
        vid = el.get(ANDROID + 'id', '')
        if vid.startswith('@+id/') or vid.startswith('@id/'):
            vid = vid.split('/', 1)[1]
            if vid not in seen:
                seen.add(vid)
                if el.tag == 'include':
                    included = el.get('layout').split('/', 1)[1]
                    fields.append((vid, None, included, is_root))
                elif el.tag not in ('merge', 'fragment', 'requestFocus'):
                    fields.append((vid, view_class(tag_of(el)), None, is_root))
        for child in el:
            visit(child, False)

    visit(tree, True)
    return tree.tag == 'merge', view_class(tag_of(tree)) if tree.tag != 'merge' else 'android.view.View', fields


def binding_package(name):
    return imports.get(name, DEFAULT_PACKAGE)


def generate(layout):
    name = class_name(layout)
    pkg = binding_package(name)
    merge, root_type, fields = layout_views(layout)
    decls, params, assigns, lookups, args = [], [], [], [], []
    for vid, vtype, included, is_root in fields:
        fname = field_name(vid)
        ftype = vtype or binding_package(class_name(included)) + '.' + class_name(included)
        decls.append('  public final %s %s;\n' % (ftype, fname))
        params.append('%s %s' % (ftype, fname))
        assigns.append('    this.%s = %s;\n' % (fname, fname))
        args.append(fname)
        if is_root:
            lookups.append('      %s %s = (%s) rootView;\n' % (ftype, fname, ftype))
        elif included:
            lookups.append('      id = R.id.%s;\n      View %s_ = rootView.findViewById(id);\n'
                           '      if (%s_ == null) {\n        break missingId;\n      }\n'
                           '      %s %s = %s.bind(%s_);\n' % (vid, fname, fname, ftype, fname, ftype, fname))
        else:
            lookups.append('      id = R.id.%s;\n      %s %s = (%s) rootView.findViewById(id);\n'
                           '      if (%s == null) {\n        break missingId;\n      }\n'
                           % (vid, ftype, fname, ftype, fname))
    src = ['// Generated by build/viewbinding.py from res/layout/%s.xml. Do not edit.\n' % layout,
           'package %s;\n\n' % pkg,
           'import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n',
           'import androidx.viewbinding.ViewBinding;\nimport %s;\n\n' % R_CLASS,
           'public final class %s implements ViewBinding {\n' % name,
           '  private final %s rootView;\n' % root_type] + decls
    src.append('\n  private %s(%s) {\n    this.rootView = rootView;\n' % (name, ', '.join(['%s rootView' % root_type] + params)))
    src += assigns
    src.append('  }\n\n  @Override\n  public %s getRoot() {\n    return rootView;\n  }\n\n' % root_type)
    if merge:
        src.append('  public static %s inflate(LayoutInflater inflater, ViewGroup parent) {\n'
                   '    if (parent == null) {\n      throw new NullPointerException("parent");\n    }\n'
                   '    inflater.inflate(R.layout.%s, parent);\n    return bind(parent);\n  }\n\n' % (name, layout))
    else:
        src.append('  public static %s inflate(LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n'
                   '  public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n'
                   '    View root = inflater.inflate(R.layout.%s, parent, false);\n'
                   '    if (attachToParent) {\n      parent.addView(root);\n    }\n    return bind(root);\n  }\n\n'
                   % (name, name, layout))
    src.append('  public static %s bind(View rootView) {\n' % name)
    construct = 'return new %s(%s);\n' % (name, ', '.join(['(%s) rootView' % root_type] + args))
    if any(l.startswith('      id = ') for l in lookups):
        src.append('    int id;\n    missingId: {\n')
        src += lookups
        src.append('      %s    }\n' % construct)
        src.append('    String missingId = rootView.getResources().getResourceName(id);\n'
                   '    throw new NullPointerException("Missing required view with ID: ".concat(missingId));\n  }\n}\n')
    else:
        src += [l[2:] for l in lookups]
        src.append('    %s  }\n}\n' % construct)
    path = os.path.join(out_dir, pkg.replace('.', '/'), name + '.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(''.join(src))


for f in sorted(os.listdir(layout_dir)) if os.path.isdir(layout_dir) else []:
    if not f.endswith('.xml'):
        continue
    layout = f[:-4]
    name = class_name(layout)
    if os.path.exists(os.path.join(java_dir, binding_package(name).replace('.', '/'), name + '.java')):
        continue
    generate(layout)
