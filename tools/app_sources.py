#!/usr/bin/env python3
"""Copies src/main/java into target/app-src, the Kotlin and Java source root of the build,
leaving out the files named in tools/build-excludes.txt (one path under src/main/java per
line; '#' starts a comment). The README says why each of them stays out."""
import os, shutil, sys

base, target = sys.argv[1], sys.argv[2]
src = os.path.join(base, 'src/main/java')
out = os.path.join(target, 'app-src')
excluded = set()
for line in open(os.path.join(base, 'tools/build-excludes.txt'), encoding='utf-8'):
    line = line.split('#', 1)[0].strip()
    if line:
        excluded.add(line)
shutil.rmtree(out, ignore_errors=True)
copied = 0
for root, dirs, files in os.walk(src):
    for fn in files:
        rel = os.path.relpath(os.path.join(root, fn), src)
        if rel in excluded:
            continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(root, fn), os.path.join(out, rel))
        copied += 1
print(f'app_sources.py: {copied} files in {out}, {len(excluded)} left out')
