#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every resource that
exists under src/main/res the number the committed R.java gives it. Run after adding a resource."""
import os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
R = open(os.path.join(ROOT, 'src/main/java/com/gallania/viewer/excel/R.java')).read()

given = {}
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\}', R, re.S):
    given[kind] = dict(re.findall(r'int (\w+)=(0x[0-9a-f]+);', body))

found = {k: set() for k in given}
for d in sorted(os.listdir(RES)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(RES, d))):
        path = os.path.join(RES, d, f)
        text = open(path, encoding='utf-8', errors='ignore').read() if f.endswith('.xml') else ''
        if kind == 'values':
            if f in ('public.xml', 'ids.xml'):
                continue
            for tag, name in re.findall(r'<(string|color|string-array|array|integer-array|attr)\s+name="(\w+)"', text):
                found[{'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)].add(name)
        else:
            found[kind].add(os.path.splitext(f)[0].split('.')[0])
        found['id'].update(re.findall(r'@\+id/(\w+)', text))

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind in sorted(found):
    for name in sorted(found[kind]):
        if name not in given.get(kind, {}):
            raise SystemExit('%s/%s is not in R.java' % (kind, name))
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, given[kind][name]))
lines.append('</resources>')
open(os.path.join(RES, 'values/public.xml'), 'w').write('\n'.join(lines) + '\n')
ids = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
ids += ['    <item type="id" name="%s"/>' % n for n in sorted(found['id'])]
ids.append('</resources>')
open(os.path.join(RES, 'values/ids.xml'), 'w').write('\n'.join(ids) + '\n')
