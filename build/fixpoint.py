#!/usr/bin/env python3
"""Staged build helper. Usage: python3 build/fixpoint.py [ROOT] [--reset]
Compiles ROOT (default: cwd) with `mvn -q -o compile`; every first-commit file (under src/main/java) that has a compile
error is added to build/out-of-build.txt; repeats until the build is green. --reset empties the list first, so that
every file that compiles now comes back in. New files under src/main/java that fail (waiting for a class
not written yet) are put out too; errors in stubs/ stop the loop: fix them. The last compiler log is in ROOT/target/fixpoint.log, the first error of each file
put out in ROOT/target/out-reasons.tsv."""
import re, subprocess, os, sys
args=[a for a in sys.argv[1:] if not a.startswith('--')]
root=os.path.abspath(args[0] if args else '.')
staged=root+'/target/staged-java/'; out=root+'/build/out-of-build.txt'
first=set(subprocess.run(['git','-C',root,'ls-tree','-r','--name-only','d3e97e7','src/main/java'],capture_output=True,text=True).stdout.split())
first={p[len('src/main/java/'):] for p in first}
subprocess.run(['mvn','-q','-f','build/aars/pom.xml'],cwd=root,capture_output=True)
if '--reset' in sys.argv:
    open(out,'w').write('')
    if os.path.exists(root+'/target/out-reasons.tsv'): os.remove(root+'/target/out-reasons.tsv')
def excluded(): return [l.strip() for l in open(out) if l.strip()]
for it in range(80):
    r=subprocess.run(['mvn','-q','-o','compile'],cwd=root,capture_output=True,text=True)
    log=re.sub(r'\x1b\[[0-9;]*m','',r.stdout+r.stderr)
    os.makedirs(root+'/target',exist_ok=True); open(root+'/target/fixpoint.log','w').write(log)
    if r.returncode==0: print('GREEN after',it,'rounds;',len(excluded()),'files out'); sys.exit(0)
    files=set(re.findall(re.escape(staged)+r'([^\s:]+\.(?:kt|java))',log))
    for m in re.finditer(r'class ([\w.]+), unresolved supertypes',log):
        fq=m.group(1).split('.')
        for i in range(len(fq),0,-1):
            for ext in ('java','kt'):
                p='/'.join(fq[:i])+'.'+ext
                if p in first: files.add(p)
    bad={f for f in files if os.path.exists(root+'/src/main/java/'+f)}
    other=files-bad
    if other:
        print('errors in stubs/ or generated files (fix them):'); [print('  ',o) for o in sorted(other)]
        print('see',root+'/target/fixpoint.log'); sys.exit(1)
    if not bad: print('no file to exclude; see',root+'/target/fixpoint.log'); sys.exit(1)
    reasons_file=root+'/target/out-reasons.tsv'
    reasons=dict(l.rstrip('\n').split('\t',1) for l in open(reasons_file)) if os.path.exists(reasons_file) else {}
    lines=log.splitlines()
    for b in bad:
        for i,l in enumerate(lines):
            if staged+b in l:
                msg=re.sub(r'^.*?'+re.escape(staged+b)+r'[^ ]*\s*','',l).strip()
                for k in (1,2):
                    if i+k<len(lines) and 'symbol:' in lines[i+k]:
                        msg+=' '+re.sub(r'^\[ERROR\]\s*','',lines[i+k]).strip().replace('symbol:','').strip()
                        break
                reasons.setdefault(b,msg); break
        else:
            reasons.setdefault(b,'unresolved supertype')
    open(reasons_file,'w').write(''.join(f'{k}\t{v}\n' for k,v in sorted(reasons.items())))
    ex=sorted(set(excluded())|bad)
    open(out,'w').write('\n'.join(ex)+'\n')
    print('round',it,': +',len(bad),'out, total',len(ex),flush=True)
sys.exit(1)
